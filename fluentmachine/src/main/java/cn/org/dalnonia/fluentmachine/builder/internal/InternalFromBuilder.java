package cn.org.dalnonia.fluentmachine.builder.internal;

/**
 * 内部流转: 源状态之后
 */
public interface InternalFromBuilder<S, E, C> {
    /**
     * @param events 触发事件, 每个事件一个流转
     */
    InternalOnBuilder<E, C> on(E... events);
}
