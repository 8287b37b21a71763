package cn.org.dalnonia.fluentmachine.transition;

/**
 * Transition类型
 */
public enum TransitionType {
    /**
     * 内部转换，源状态和目标状态不变
     */
    INTERNAL,
    /**
     * 外部转换
     */
    EXTERNAL,
    /**
     * 判断转换
     */
    CHOICE
}
