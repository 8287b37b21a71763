package cn.org.dalnonia.fluentmachine.builder.choice;

/**
 * 选择流转: 源状态之后; 不设事件时为自动选择
 */
public interface ChoiceFromBuilder<S, E, C> extends ChoiceOnBuilder<S, E, C> {
    /**
     * @param events 触发事件, 每个事件一个流转
     */
    ChoiceOnBuilder<S, E, C> on(E... events);
}
