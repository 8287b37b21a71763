/*
 * Builds the SQL strings used by ContextRepositoryImpl for the context table and the log table.
 * The SQL uses the date functions DATE_ADD, now() and LIMIT paging. Table names and state names
 * are concatenated into the text, while every other value is a ? placeholder whose position
 * callers must match. CTX_ALL_FIELDS and LOG_ALL_FIELDS supply both the column list and the
 * placeholder count of the inserts and of the select, so reordering them changes the order of the
 * bound parameters.
 */
package cn.org.dalnonia.fluentmachine.persistence;

import cn.org.dalnonia.fluentmachine.state.IName;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * ContextRepositorySql: ContextRepository的sql语句定义
 **/
public interface ContextRepositorySql {
    //字段列表
    String F_ID                = "id";
    String F_MACHINE_ID        = "machine_id";
    String F_TRADE_NO          = "trade_no";
    String F_CTX_STATE         = "ctx_state";
    String F_LOCK_VERSION      = "lock_version";
    String F_LOCK_EXPIRE_TIME  = "lock_expire_time";
    String F_REGION_STATES     = "region_states";
    String F_CONTEXT           = "context";
    String F_ERRORS            = "action_errors";
    String F_SWITCHER          = "switcher";
    String F_FIRE_EVENT        = "fire_event";
    String F_SOURCE_STATE      = "source_state";
    String F_TARGET_STATE      = "target_state";
    String F_ENV               = "env";
    String F_IS_DELETED        = "is_deleted";
    String F_GMT_MODIFIED      = "gmt_modified";
    String F_GMT_CREATE        = "gmt_create";
    /**
     * Insert and select column order for the context table. lock_expire_time, is_deleted and the
     * gmt timestamps are filled by the SQL itself, not by bound parameters.
     */
    List<String> CTX_ALL_FIELDS = Arrays.asList(
            F_MACHINE_ID,
            F_TRADE_NO,
            F_CTX_STATE,
            F_REGION_STATES,
            F_CONTEXT,
            F_ERRORS,
            F_SWITCHER,
            F_LOCK_VERSION,
            F_ENV
    );
    List<String> LOG_ALL_FIELDS = Arrays.asList(
            F_MACHINE_ID,
            F_TRADE_NO,
            F_CTX_STATE,
            F_REGION_STATES,
            F_CONTEXT,
            F_ERRORS,
            F_SWITCHER,
            F_FIRE_EVENT,
            F_SOURCE_STATE,
            F_TARGET_STATE,
            F_ENV
    );

    /**
     * 更新交易状态、交易数据Sql
     *
     * @param table
     * @return
     */
    static String SQL_UPDATE_CONTEXT_STATUS(String table) {
        // Neither lock_version nor any lock condition appears here. The row is rewritten by key,
        // and its expiry is set to now plus the bound number of seconds.
        return " UPDATE " + table + " SET "
                + F_CTX_STATE + "=?, "
                + F_REGION_STATES + "=?, "
                + F_CONTEXT + "=?, "
                + F_ERRORS + "=?, "
                + F_SWITCHER + "=?, "
                + F_LOCK_EXPIRE_TIME + "=DATE_ADD(now(), INTERVAL ? SECOND), "
                + F_GMT_MODIFIED + "=now() "
                + "WHERE " + F_TRADE_NO + "=? AND " + F_MACHINE_ID + "=? AND " + F_ENV + "=?";
    }

    /**
     * 更新锁Sql
     *
     * @param table
     * @return
     */
    static String SQL_UPDATE_CONTEXT_LOCK(String table) {
        // A row can be taken when its lock has expired, when the caller presents the current
        // version (which renews its own lock), or when the version is '0' (released).
        return "UPDATE " + table + " SET "
                + F_LOCK_VERSION + "=?, "
                + F_LOCK_EXPIRE_TIME + "=DATE_ADD(now(), INTERVAL ? SECOND), "
                + F_GMT_MODIFIED + "=now()  "
                + "WHERE " + F_TRADE_NO + "=? AND " + F_MACHINE_ID + "=? AND " + F_ENV + "=?  AND ("
                + F_LOCK_EXPIRE_TIME + " < now() OR " + F_LOCK_VERSION + "=? OR " + F_LOCK_VERSION + "='0')";
    }

    /**
     * 新增交易状态Sql
     *
     * @param table
     * @return
     */
    static String SQL_INSERT_CONTEXT_STATUS(String table) {
        // CTX_ALL_FIELDS has nine fields, giving nine placeholders, plus one for the expiry
        // interval: ten parameters in all, with the expiry seconds last.
        return "INSERT INTO " + table + " ("
                + String.join(", ", CTX_ALL_FIELDS)
                + ", " + F_LOCK_EXPIRE_TIME
                + ", " + F_IS_DELETED
                + ", " + F_GMT_CREATE
                + ", " + F_GMT_MODIFIED
                + ") VALUES"
                + "("
                + CTX_ALL_FIELDS.stream().map(f -> "?").collect(Collectors.joining(", "))
                + ",  DATE_ADD(now(), INTERVAL ? SECOND),  0,  now(),  now()"
                + ")";
    }

    /**
     * 新增交易日志处理SQL
     *
     * @param table
     * @return
     */
    static String SQL_INSERT_CONTEXT_LOG(String table) {
        // LOG_ALL_FIELDS has eleven fields, so the caller binds eleven values in the same order.
        // is_deleted and the timestamps are constants in the SQL.
        return "INSERT INTO " + table + " ("
                + String.join(", ", LOG_ALL_FIELDS)
                + ", " + F_IS_DELETED
                + ", " + F_GMT_CREATE
                + ", " + F_GMT_MODIFIED
                + ") VALUES ("
                + LOG_ALL_FIELDS.stream().map(f -> "?").collect(Collectors.joining(", "))
                + ",  0,  now(),  now())";
    }

    /**
     * 交易信息是否存在
     *
     * @param table
     * @return
     */
    static String SQL_IS_EXISTS_CONTEXT(String table) {
        // Soft-deleted rows (is_deleted not 0) do not count as existing.
        return "SELECT 1 FROM " + table + " WHERE "
                + F_MACHINE_ID + "=? AND "
                + F_TRADE_NO + "=? AND "
                + F_ENV + "=?  AND "
                + F_IS_DELETED + "=0";
    }

    /**
     * 根据交易号，查询交易信息
     *
     * @param table
     * @param ignoreLock 是否忽略锁
     * @return
     */
    static String SQL_FIND_CONTEXT_BY_TRADE_NO(String table, boolean ignoreLock) {
        String sql = "SELECT "
                + String.join(", ", CTX_ALL_FIELDS) + " FROM  " + table + " WHERE "
                + F_IS_DELETED + "=0  AND "
                + F_MACHINE_ID + "=?  AND "
                + F_TRADE_NO + "=?  AND "
                + F_ENV + "=? ";
        if (ignoreLock) {
            return sql;
        } else {
            // Unlike the lock update, a matching lock_version is not accepted here, so even the
            // holder of an unexpired lock gets no row unless ignoreLock is true.
            return sql + " AND (" + F_LOCK_EXPIRE_TIME + " < now() OR " + F_LOCK_VERSION + "='0')";
        }
    }

    //查询交易状态的返回字段
    String TRADE_STATUS_FIELDS = String.join(
            ", ",
            F_ID, F_MACHINE_ID, F_TRADE_NO, F_CTX_STATE, F_REGION_STATES,
            F_GMT_CREATE, F_GMT_MODIFIED
    );

    /**
     * 根据交易状态，查询交易状态信息
     *
     * @param table
     * @return
     */
    static String SQL_FIND_CONTEXT_BY_STATUS(String table) {
        // The id > ? with ORDER BY id and LIMIT gives keyset paging; parameters are machine_id,
        // env, ctx_state, last id, and row count.
        return "SELECT "
                + TRADE_STATUS_FIELDS + " FROM " + table + " WHERE "
                + F_IS_DELETED + "=0 AND "
                + F_MACHINE_ID + "=? AND "
                + F_ENV + "=? AND "
                + F_CTX_STATE + "=? AND " + F_ID + " > ?  ORDER BY " + F_ID + " LIMIT ?";
    }

    /**
     * 查询超时交易
     *
     * @param table
     * @param isIn   状态过滤方式, true: IN, false: NOT IN
     * @param states 过滤状态
     * @return
     */
    static String SQL_FIND_CONTEXT_TIMEOUT(String table, boolean isIn, Object[] states) {
        // A null or empty states array adds no state filter, so all states match.
        String inOrNotStr = "";
        if (states != null && states.length != 0) {
            inOrNotStr = " AND ctx_state"
                    + (isIn ? " IN" : " NOT IN")
                    + " (" + joinStates(states) + ")";
        }

        // BETWEEN takes the lower bound first, so the first interval parameter must be the more
        // negative offset.
        return "SELECT "
                + TRADE_STATUS_FIELDS + " FROM " + table + " WHERE "
                + F_IS_DELETED + "=0 AND "
                + F_MACHINE_ID + "=? AND "
                + F_ENV + "=?" + inOrNotStr + " AND "
                + F_GMT_MODIFIED + " BETWEEN DATE_ADD(NOW(), INTERVAL ? SECOND) AND DATE_ADD(NOW(), INTERVAL ? SECOND) AND "
                + F_ID + " > ?  ORDER BY " + F_ID + " LIMIT ?";
    }

    static String joinStates(Object[] states) {
        // Each state passes through IName.name, and each resulting name is wrapped in single
        // quotes: names A and B give 'A', 'B'. The names go into the SQL text itself rather than
        // as parameters.
        return Stream.of(states).map(IName::name).collect(Collectors.joining("', '", "'", "'"));
    }
}
