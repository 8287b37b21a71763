package cn.org.dalnonia.fluentmachine.builder.states;

import cn.org.dalnonia.fluentmachine.builder.choice.ChoiceActionBuilder;
import cn.org.dalnonia.fluentmachine.builder.choice.ChoiceFromBuilder;
import cn.org.dalnonia.fluentmachine.builder.choice.ChoiceOnBuilder;
import cn.org.dalnonia.fluentmachine.builder.exinboth.GuardBuilder;
import cn.org.dalnonia.fluentmachine.builder.exinboth.PerformBuilder;
import cn.org.dalnonia.fluentmachine.builder.external.ExternalFromBuilder;
import cn.org.dalnonia.fluentmachine.builder.external.ExternalOnBuilder;
import cn.org.dalnonia.fluentmachine.builder.external.ExternalToBuilder;
import cn.org.dalnonia.fluentmachine.builder.internal.InternalFromBuilder;
import cn.org.dalnonia.fluentmachine.builder.internal.InternalOnBuilder;

/**
 * 流转（选择、外部、内部）的组合构造器
 */
public interface TransitionAllBuilder<S, E, C> extends
    ChoiceActionBuilder<S, E, C>,
    ChoiceFromBuilder<S, E, C>, ChoiceOnBuilder<S, E, C>,
    ExternalFromBuilder<S, E, C>, ExternalToBuilder<S, E, C>, ExternalOnBuilder<E, C>,
    InternalFromBuilder<S, E, C>, InternalOnBuilder<E, C>,
    GuardBuilder<E, C>, PerformBuilder<E, C> {
    /**
     * 设置触发事件
     *
     * @param events 事件列表
     */
    @Override
    TransitionAllBuilder<S, E, C> on(E... events);
}
