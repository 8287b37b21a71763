/*
 * Turns the fluent definition calls into writes on the MachineDefinition returned by getStates().
 * states() hands each consumer a RootRouterBuilderImpl. external, internal and choices each hand
 * their build function a from-step that opens a TransitionAllBuilderImpl of the matching
 * TransitionType. Implementations supply the definition and create().
 */
package cn.org.dalnonia.fluentmachine.builder;

import cn.org.dalnonia.fluentmachine.StateMachine;
import cn.org.dalnonia.fluentmachine.builder.states.RootRouterBuilder;
import cn.org.dalnonia.fluentmachine.builder.states.RootRouterBuilderImpl;
import cn.org.dalnonia.fluentmachine.builder.states.TransitionAllBuilderImpl;
import cn.org.dalnonia.fluentmachine.interfaces.ChoiceBuildFunc;
import cn.org.dalnonia.fluentmachine.interfaces.ExternalBuildFunc;
import cn.org.dalnonia.fluentmachine.interfaces.InternalBuildFunc;
import cn.org.dalnonia.fluentmachine.transition.TransitionType;

import java.util.function.Consumer;

/**
 * 状态机构造器
 *
 * @param <S> 状态类型
 * @param <E> 事件类型
 * @param <C> 上下文的数据业务类型
 */
public interface MachineBuilder<S, E, C> {
    /**
     * 定义状态
     *
     * @param router 状态定义
     * @return this
     */
    default MachineBuilder<S, E, C> states(Consumer<RootRouterBuilder<S, E, C>>... router) {
        // Each consumer gets its own router, but all routers write into the same definition, so
        // later consumers can add to or overwrite what earlier ones declared.
        for (Consumer<RootRouterBuilder<S, E, C>> consumer : router) {
            consumer.accept(new RootRouterBuilderImpl<>(this.getStates()));
        }
        return this;
    }

    /**
     * 定义外部流转
     *
     * @return this
     */
    default MachineBuilder<S, E, C> external(ExternalBuildFunc<S, E, C> builder) {
        // Every from() call inside the build function starts a separate transition chain of type
        // EXTERNAL.
        builder.apply(state -> new TransitionAllBuilderImpl<>(this.getStates(), TransitionType.EXTERNAL, state));
        return this;
    }

    /**
     * 定义内部流转
     *
     * @return this
     */
    default MachineBuilder<S, E, C> internal(InternalBuildFunc<S, E, C> builder) {
        // Same as external, except the chains are marked INTERNAL.
        builder.apply(state -> new TransitionAllBuilderImpl<>(this.getStates(), TransitionType.INTERNAL, state));
        return this;
    }

    /**
     * 定义选择流转
     *
     * @return this
     */
    default MachineBuilder<S, E, C> choices(ChoiceBuildFunc<S, E, C> builder) {
        // CHOICE chains get their target only when last() is called.
        builder.apply(state -> new TransitionAllBuilderImpl<>(this.getStates(), TransitionType.CHOICE, state));
        return this;
    }

    /**
     * 创建并注册状态机
     */
    StateMachine<S, E, C> create();

    /**
     * @return 状态机设定
     */
    MachineDefinition getStates();
}
