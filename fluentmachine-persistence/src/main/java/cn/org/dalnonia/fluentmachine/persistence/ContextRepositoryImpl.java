/*
 * Stores state machine contexts in a relational table through Spring's JdbcTemplate, and writes
 * one log row on every saveContext call. A lock is kept in the database as a lock_version and a
 * lock_expire_time column: lock and updateLock set a version and push the expiry forward,
 * saveContext pushes the expiry forward again, and unlock sets the version back to "0". Every
 * statement is filtered by the env given at construction, so rows of different environments can
 * share the same tables without seeing each other. The SQL text comes from ContextRepositorySql,
 * with the configured table names placed into it.
 */
package cn.org.dalnonia.fluentmachine.persistence;

import cn.org.dalnonia.fluentmachine.context.Context;
import cn.org.dalnonia.fluentmachine.context.FireContext;
import cn.org.dalnonia.fluentmachine.context.StatusMap;
import cn.org.dalnonia.fluentmachine.context.TradeState;
import cn.org.dalnonia.fluentmachine.exception.LockException;
import cn.org.dalnonia.fluentmachine.utils.Utils;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.springframework.jdbc.core.support.JdbcDaoSupport;

/**
 * ContextRepositoryImpl: 上下文存盘实现
 **/
public class ContextRepositoryImpl extends JdbcDaoSupport implements ContextRepository {
    /**
     * 最小锁定时间，单位秒
     */
    private long lockDuration = 30;
    /**
     * 环境名
     */
    private final String env;
    /**
     * 模型表名
     */
    private final String ctxTable;
    /**
     * 日志表名
     */
    private final String logTable;

    /**
     * 一年时长（单位：秒）
     */
    private static final long aYear = 60 * 60 * 24 * 365;

    /**
     * JdbcDaoSupport.setDataSource creates the JdbcTemplate that every method later fetches with
     * getJdbcTemplate; the assertNotNull calls check that it exists.
     */
    public ContextRepositoryImpl(String env, DataSource dataSource, String ctxTable, String logTable) {
        super.setDataSource(dataSource);
        this.env = env;
        this.ctxTable = ctxTable;
        this.logTable = logTable;
    }

    @Override
    public void saveContext(Context ctx, FireContext fire, boolean isNew) {
        Utils.assertNotNull("JdbcTemplate", super.getJdbcTemplate());
        ContextEntity bean = ContextHelper.toSaveContext(ctx);
        if (!isNew) {
            super.getJdbcTemplate().update(
                    ContextRepositorySql.SQL_UPDATE_CONTEXT_STATUS(this.ctxTable),
                    bean.getCtxState(),
                    bean.getRegionStates(),
                    bean.getContext(),
                    bean.getErrors(),
                    bean.getSwitcher(),
                    this.lockDuration,
                    ctx.getTradeNo(),
                    ctx.getMachineId(),
                    this.env
            );
        } else {
            super.getJdbcTemplate().update(
                    ContextRepositorySql.SQL_INSERT_CONTEXT_STATUS(this.ctxTable),
                    ctx.getMachineId(),
                    ctx.getTradeNo(),
                    bean.getCtxState(),
                    bean.getRegionStates(),
                    bean.getContext(),
                    bean.getErrors(),
                    bean.getSwitcher(),
                    ctx.getLockVersion(),
                    this.env,
                    ctx.getLockExpireSecond()
            );
        }
        // Runs after either branch, so every save, whether it inserts or updates, adds one history
        // row with the firing event and its source and target states.
        super.getJdbcTemplate().update(
                ContextRepositorySql.SQL_INSERT_CONTEXT_LOG(this.logTable),
                ctx.getMachineId(),
                ctx.getTradeNo(),
                bean.getCtxState(),
                bean.getRegionStates(),
                bean.getContext(),
                bean.getErrors(),
                bean.getSwitcher(),
                fire.getFireEvent(),
                fire.getSourceState(),
                fire.getTargetState(),
                this.env);
    }

    @Override
    public boolean lock(Context ctx, String lockVersion, Object event) {
        boolean exist = this.isExistContext(ctx.getMachineId(), ctx.getTradeNo());
        if (exist) {
            return this.updateLock(ctx, lockVersion, this.lockDuration);
        } else {
            return true;
        }
    }

    @Override
    public boolean unlock(Context ctx) {
        return this.updateLock(ctx, "0", -aYear);
    }

    /**
     * 更新上下文锁状态
     *
     * @param ctx           上下文
     * @param newLock       新锁值
     * @param expireSeconds 锁失效时间
     * @return
     */
    private boolean updateLock(Context ctx, String newLock, long expireSeconds) {
        Utils.assertNotNull("JdbcTemplate", super.getJdbcTemplate());
        int result = super.getJdbcTemplate().update(
                ContextRepositorySql.SQL_UPDATE_CONTEXT_LOCK(this.ctxTable),
                newLock,
                expireSeconds,
                ctx.getTradeNo(),
                ctx.getMachineId(),
                this.env,
                ctx.getLockVersion());
        if (result > 0) {
            ctx.setLockVersion(newLock);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isExistContext(String machineId, String tradeNo) {
        Utils.assertNotNull("JdbcTemplate", super.getJdbcTemplate());
        List<Map<String, Object>> list = super.getJdbcTemplate().queryForList(
                ContextRepositorySql.SQL_IS_EXISTS_CONTEXT(this.ctxTable), machineId, tradeNo, env);
        return list.size() > 0;
    }

    /**
     * klass must be a concrete type because ContextHelper.toContext builds the data object from
     * it; Object.class is rejected. When ignoreLock is false, a locked row is filtered out by the
     * SQL, so a missing row and a locked row both end in the same LockException. Only the first
     * row is used.
     */
    @Override
    public <DATA> Context<DATA> loadContext(String machineId, String tradeNo, boolean ignoreLock, Class<DATA> klass) {
        if (klass == null || Objects.equals(Object.class, klass)) {
            throw new RuntimeException("The context type is not specified.");
        }
        Utils.assertNotNull("JdbcTemplate", super.getJdbcTemplate());
        List<Map<String, Object>> list = super.getJdbcTemplate().queryForList(
                ContextRepositorySql.SQL_FIND_CONTEXT_BY_TRADE_NO(this.ctxTable, ignoreLock),
                machineId,
                tradeNo,
                env
        );
        Context<DATA> ctx = list.size() == 0 ? null : ContextHelper.toContext(list.get(0), klass);
        if (ctx == null) {
            throw new LockException(
                    "The context[ignoreLock=%s, machineId=%s, tradeNo=%s, env=%s] not found or is locked.",
                    ignoreLock, machineId, tradeNo, env
            );
        } else {
            return ctx;
        }
    }

    @Override
    public List<TradeState> findTradesByStatus(String machineId, String stateId, long id, int rows) {
        Utils.assertNotNull("JdbcTemplate", super.getJdbcTemplate());
        List<Map<String, Object>> list = super.getJdbcTemplate().queryForList(
                ContextRepositorySql.SQL_FIND_CONTEXT_BY_STATUS(this.ctxTable),
                machineId,
                this.env,
                stateId,
                id,
                rows);
        return list.stream().map(this::toTradeStatus).collect(Collectors.toList());
    }

    @Override
    public List<TradeState> findTimeoutTradeNo(
            String machineId, long minTimeout, long maxTimeout, boolean isIn,
            Object[] states, long id, int rows) {
        Utils.assertNotNull("JdbcTemplate", super.getJdbcTemplate());
        minTimeout = Math.max(10, Math.abs(minTimeout)) * (-1);
        maxTimeout = (maxTimeout <= 0 ? aYear : Math.max(60, maxTimeout)) * (-1);
        if (maxTimeout >= minTimeout) {
            maxTimeout = minTimeout - 60;
        }
        List<Map<String, Object>> list = super.getJdbcTemplate().queryForList(
                ContextRepositorySql.SQL_FIND_CONTEXT_TIMEOUT(ctxTable, isIn, states),
                machineId, env, maxTimeout, minTimeout, id, rows
        );
        return list.stream().map(this::toTradeStatus).collect(Collectors.toList());
    }

    /**
     * id is read through Number because the JDBC driver decides the boxed type of the column.
     * region_states holds JSON and is parsed into a StatusMap with the current JsonKit.kit.
     */
    private TradeState toTradeStatus(Map<String, Object> row) {
        TradeState trade = new TradeState();
        trade.setId(((Number) row.get(ContextRepositorySql.F_ID)).longValue());
        trade.setMachineId((String) row.get(ContextRepositorySql.F_MACHINE_ID));
        trade.setTradeNo((String) row.get(ContextRepositorySql.F_TRADE_NO));
        trade.setStateId((String) row.get(ContextRepositorySql.F_CTX_STATE));
        trade.setStates(JsonKit.kit.fromJson((String) row.get(ContextRepositorySql.F_REGION_STATES), StatusMap.class));
        trade.setGmtCreated((Date) row.get(ContextRepositorySql.F_GMT_CREATE));
        trade.setGmtModified((Date) row.get(ContextRepositorySql.F_GMT_MODIFIED));
        return trade;
    }

    /**
     * The lock duration is in seconds. It is used by lock and by the update path of saveContext,
     * so a change affects only calls made after it.
     */
    public long getLockDuration() {
        return lockDuration;
    }

    public void setLockDuration(long lockDuration) {
        this.lockDuration = lockDuration;
    }
}
