package cn.org.dalnonia.fluentmachine.saver;

import cn.org.dalnonia.fluentmachine.context.Context;
import cn.org.dalnonia.fluentmachine.context.FireContext;

/**
 * 上下文存盘器
 */
public interface ContextSaver {
    /**
     * 未指定存盘器时使用的默认存盘器
     */
    ContextSaver DEFAULT_SAVER = new DefaultContextSaver();

    boolean isExistContext(String machineId, String tradeNo);

    /**
     * @param ctx   上下文
     * @param fire  本次流转
     * @param isNew 是否新交易
     */
    void saveContext(Context ctx, FireContext fire, boolean isNew);

    /**
     * 乐观锁
     *
     * @param ctx         上下文, 带当前锁版本
     * @param lockVersion 新锁版本
     * @param event       触发的事件
     * @return 是否加锁成功
     */
    boolean lock(Context ctx, String lockVersion, Object event);

    boolean unlock(Context ctx);

    /**
     * @param ignoreLock 是否忽略锁
     * @param klass      业务数据类型
     */
    <DATA> Context<DATA> loadContext(String machineId, String tradeNo, boolean ignoreLock, Class<DATA> klass);
}
