-- Tables of ContextRepository (ContextRepositorySql names every column), for MySQL or MariaDB.
CREATE TABLE IF NOT EXISTS fluent_machine_ctx (
    id               BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    machine_id       VARCHAR(128) NOT NULL,
    trade_no         VARCHAR(128) NOT NULL,
    ctx_state        VARCHAR(128),
    region_states    LONGTEXT,
    context          LONGTEXT,
    action_errors    LONGTEXT,
    switcher         VARCHAR(128),
    lock_version     VARCHAR(128),
    lock_expire_time DATETIME,
    env              VARCHAR(64)  NOT NULL,
    is_deleted       TINYINT      NOT NULL DEFAULT 0,
    gmt_create       DATETIME     NOT NULL,
    gmt_modified     DATETIME     NOT NULL
);

CREATE TABLE IF NOT EXISTS fluent_machine_log (
    id               BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    machine_id       VARCHAR(128) NOT NULL,
    trade_no         VARCHAR(128) NOT NULL,
    ctx_state        VARCHAR(128),
    region_states    LONGTEXT,
    context          LONGTEXT,
    action_errors    LONGTEXT,
    switcher         VARCHAR(128),
    fire_event       VARCHAR(128),
    source_state     VARCHAR(128),
    target_state     VARCHAR(128),
    env              VARCHAR(64)  NOT NULL,
    is_deleted       TINYINT      NOT NULL DEFAULT 0,
    gmt_create       DATETIME     NOT NULL,
    gmt_modified     DATETIME     NOT NULL
);
