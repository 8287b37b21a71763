package cn.org.dalnonia.fluentmachine.state;

/**
 * 状态类型
 */
public enum StateType {
    /**
     * 普通状态
     */
    NORMAL,
    /**
     * 并行区域状态, 进入时启动各个区域
     */
    REGION
}
