package cn.org.dalnonia.fluentmachine.builder.external;

/**
 * 外部流转: 源状态之后
 */
public interface ExternalFromBuilder<S, E, C> {
    /**
     * @param state 目标状态
     */
    ExternalToBuilder<S, E, C> to(S state);
}
