package cn.org.dalnonia.fluentmachine.builder.external;

import cn.org.dalnonia.fluentmachine.builder.exinboth.PerformBuilder;

/**
 * 外部流转: 目标状态之后; 不设事件直接perform时为自动流转
 */
public interface ExternalToBuilder<S, E, C> extends PerformBuilder<E, C> {
    /**
     * @param events 触发事件, 每个事件一个流转
     */
    ExternalOnBuilder<E, C> on(E... events);
}
