package cn.org.dalnonia.fluentmachine.builder.choice;

import cn.org.dalnonia.fluentmachine.interfaces.EventAction;

/**
 * 选择流转: 分支之后
 */
public interface ChoiceActionBuilder<S, E, C> extends ChoiceOnBuilder<S, E, C> {
    /**
     * @param action 上一分支的动作
     */
    ChoiceOnBuilder<S, E, C> action(EventAction<C> action);
}
