/*
 * Keeps one context per thread in a ThreadLocal. Saving overwrites it, and loading or existence
 * checks match it by machine id and trade number, so a second trade saved on the same thread
 * replaces the first. Lock and unlock do nothing and return true. A separate ThreadLocal holds the
 * last transition error text, which setError stores and getError reads.
 */
package cn.org.dalnonia.fluentmachine.saver;

import cn.org.dalnonia.fluentmachine.context.Context;
import cn.org.dalnonia.fluentmachine.context.FireContext;

import java.util.Objects;

/**
 * 默认存盘器: 每个线程保存最后存盘的上下文和最后的流转错误, 因此同一线程内可以启动交易并触发事件
 */
public class DefaultContextSaver implements ContextSaver {
    private static final ThreadLocal<Context> CONTEXT = new ThreadLocal<>();

    private static final ThreadLocal<String> ERROR = new ThreadLocal<>();

    /**
     * 清除当前线程记录的流转错误; the saved context stays, so its trade number is still refused by start.
     */
    public static void reset() {
        ERROR.remove();
    }

    public static void setError(String error) {
        ERROR.set(error);
    }

    /**
     * @return 当前线程最后的流转错误
     */
    public static String getError() {
        return ERROR.get();
    }

    @Override
    public boolean isExistContext(String machineId, String tradeNo) {
        return this.find(machineId, tradeNo) != null;
    }

    @Override
    public void saveContext(Context ctx, FireContext fire, boolean isNew) {
        CONTEXT.set(ctx);
    }

    @Override
    public boolean lock(Context ctx, String lockVersion, Object event) {
        return true;
    }

    @Override
    public boolean unlock(Context ctx) {
        return true;
    }

    @Override
    public <DATA> Context<DATA> loadContext(String machineId, String tradeNo, boolean ignoreLock, Class<DATA> klass) {
        return this.find(machineId, tradeNo);
    }

    /**
     * Returns null when nothing was saved on this thread or when either id differs; Objects.equals
     * lets two null ids match.
     */
    private Context find(String machineId, String tradeNo) {
        Context ctx = CONTEXT.get();
        if (ctx != null && Objects.equals(ctx.getMachineId(), machineId) && Objects.equals(ctx.getTradeNo(), tradeNo)) {
            return ctx;
        }
        return null;
    }
}
