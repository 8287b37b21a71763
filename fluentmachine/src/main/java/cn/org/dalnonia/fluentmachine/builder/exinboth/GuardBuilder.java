package cn.org.dalnonia.fluentmachine.builder.exinboth;

import cn.org.dalnonia.fluentmachine.interfaces.Guard;

/**
 * EP的进阶逻辑builder进行辅助
 */
public interface GuardBuilder<E, C> extends PerformBuilder<E, C> {
    /**
     * guard逻辑
     *
     * @param guard 条件
     */
    PerformBuilder<E, C> guard(Guard<C> guard);
}
