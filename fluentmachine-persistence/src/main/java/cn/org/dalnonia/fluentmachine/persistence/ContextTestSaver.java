/*
 * Keeps a single context in memory for tests, whatever machineId or tradeNo is asked for. Each
 * save stores a copy and appends fire.toString() to paths, so a test can check the order of
 * transitions with getPaths. Lock state lives on the cached copy as a version plus an expiry time
 * in epoch milliseconds. Threads synchronize on one shared string per machineId+tradeNo key, and
 * cleanup drops the cached context.
 */
package cn.org.dalnonia.fluentmachine.persistence;

import cn.org.dalnonia.fluentmachine.context.Context;
import cn.org.dalnonia.fluentmachine.context.FireContext;
import cn.org.dalnonia.fluentmachine.exception.LockException;
import cn.org.dalnonia.fluentmachine.saver.ContextSaver;
import cn.org.dalnonia.fluentmachine.state.IName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * ContextTestSaver: 测试用数据存盘器
 **/
public class ContextTestSaver implements ContextSaver {
    /**
     * 锁持续时长
     */
    private long lockDuration = 100;
    /**
     * 缓存的交易上下文
     */
    private volatile Context context = null;
    /**
     * 事务执行路径
     */
    private final List<String> paths = Collections.synchronizedList(new ArrayList<>());
    /**
     * 锁定者描述
     */
    private String lockBy = null;

    /**
     * Maps each key to one string instance, so synchronized blocks on the same key share a
     * monitor. The map is touched only inside the static synchronized getLock.
     */
    private static Map<String, String> locks = new HashMap<>();

    @Override
    public boolean isExistContext(String machineId, String tradeNo) {
        return this.context != null;
    }

    public void cleanup() {
        this.context = null;
    }

    @Override
    public void saveContext(Context ctx, FireContext fire, boolean isNew) {
        synchronized (getLock(ctx.getMachineId(), ctx.getTradeNo())) {
            this.context = ContextHelper.copy(ctx);
            this.paths.add(fire.toString());
        }
    }

    @Override
    public boolean lock(Context ctx, String lockVersion, Object event) {
        synchronized (getLock(ctx.getMachineId(), ctx.getTradeNo())) {
            if (this.context == null) {
                return true;
            }
            if (this.canLock(ctx)) {
                this.context.setLockVersion(lockVersion);
                this.context.setLockExpireSecond(new Date().getTime() + this.getLockDuration());
                this.lockBy = IName.name(event) + ":" + ctx.getStates();
                return true;
            } else {
                throw new LockException(
                        "The context[machineId=%s, tradeNo=%s] is locked and not expired, lock by:%s",
                        ctx.getMachineId(), ctx.getTradeNo(), lockBy
                );
            }
        }
    }

    @Override
    public boolean unlock(Context ctx) {
        synchronized (getLock(ctx.getMachineId(), ctx.getTradeNo())) {
            if (this.context == null) {
                return true;
            }
            if (this.canLock(ctx)) {
                this.context.setLockVersion(null);
                this.context.setLockExpireSecond(0);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Allowed when the cached lock is free, or when the caller's ctx carries the same version as
     * the cache.
     */
    private boolean canLock(Context context) {
        String oldLock = this.context.getLockVersion();
        return this.expiredLock() || Objects.equals(oldLock, context.getLockVersion());
    }

    /**
     * A version that is null, blank or "0" counts as unlocked, whatever the expiry. Otherwise the
     * lock is free once its expiry is at or before the current time in milliseconds.
     */
    private boolean expiredLock() {
        String oldLock = this.context.getLockVersion();
        if (oldLock == null || oldLock.trim().isEmpty() || Objects.equals(oldLock, "0")) {
            return true;
        } else {
            return this.context.getLockExpireSecond() <= new Date().getTime();
        }
    }

    @Override
    public <DATA> Context<DATA> loadContext(String machineId, String tradeNo, boolean ignoreLock, Class<DATA> klass) {
        synchronized (getLock(machineId, tradeNo)) {
            if (ignoreLock) {
                return ContextHelper.copy(context);
            } else if (!this.expiredLock()) {
                throw new LockException("The lock of context[machineId=%s, tradeNo=%s] not expired.", machineId, tradeNo);
            } else {
                return ContextHelper.copy(context);
            }
        }
    }

    public String getPaths(String delimiter) {
        return this.getPaths().stream().collect(Collectors.joining(delimiter));
    }

    /**
     * The key is the plain concatenation machineId + tradeNo. The first caller's string is stored
     * and returned to every later caller with an equal key.
     */
    private static synchronized String getLock(String machineId, String tradeNo) {
        String lock = machineId + tradeNo;
        if (!locks.containsKey(lock)) {
            locks.put(lock, lock);
        }
        return locks.get(lock);
    }

    public long getLockDuration() {
        return lockDuration;
    }

    public void setLockDuration(long lockDuration) {
        this.lockDuration = lockDuration;
    }

    public List<String> getPaths() {
        return paths;
    }
}
