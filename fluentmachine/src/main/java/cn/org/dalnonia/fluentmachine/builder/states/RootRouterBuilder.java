/*
 * Declares the state side of a machine definition: roots, plain and region states, enter and exit
 * actions, and pretreatments tied to an event.
 */
package cn.org.dalnonia.fluentmachine.builder.states;

import cn.org.dalnonia.fluentmachine.interfaces.Guard;
import cn.org.dalnonia.fluentmachine.interfaces.PretreatmentAction;
import cn.org.dalnonia.fluentmachine.interfaces.StateAction;

import java.util.Map;

/**
 * 状态定义构造器
 */
public interface RootRouterBuilder<S, E, C> {
    /**
     * 根状态, 第一个根状态是交易启动时进入的状态
     */
    RootRouterBuilder<S, E, C> root(S state, String desc);

    /**
     * Declares a non-root state with a description.
     */
    RootRouterBuilder<S, E, C> state(S state, String desc);

    /**
     * 并行区域状态
     *
     * @param regions 各区域的起始状态 -> 结束状态
     */
    RootRouterBuilder<S, E, C> region(S state, String desc, Map<S, S> regions);

    /**
     * Attaches actions to entering the state.
     */
    RootRouterBuilder<S, E, C> onEnter(S state, StateAction<C>... actions);

    /**
     * Attaches actions to leaving the state.
     */
    RootRouterBuilder<S, E, C> onExit(S state, StateAction<C>... actions);

    /**
     * 事件的前处理, 交易处于state时可用
     *
     * @param guard   为null或返回true时, 执行动作后触发event
     * @param actions 前处理动作
     */
    RootRouterBuilder<S, E, C> pretreatment(S state, E event, Guard<C> guard, PretreatmentAction... actions);
}
