package cn.org.dalnonia.fluentmachine.state;

import cn.org.dalnonia.fluentmachine.context.Context;
import cn.org.dalnonia.fluentmachine.transition.Transition;

import java.util.Collection;
import java.util.Map;

/**
 * 状态
 *
 * @param <S> 状态类型
 * @param <C> 上下文的数据业务类型
 */
public interface IState<S, C> {
    S getStateId();

    StateType getStateType();

    boolean isRegion();

    /**
     * @return 各区域的起始状态 -> 结束状态
     */
    Map<S, S> getRegions();

    boolean hasEvent(Object event);

    Transition<S, C> getTransition(Object event);

    Collection<Transition<S, C>> getTransitions();

    boolean hasChoice();

    /**
     * 进入状态
     *
     * @param source 源状态, 启动时为null
     * @param event  触发的事件
     * @param ctx    上下文
     */
    void doEnter(IState source, Object event, Context<C> ctx);

    /**
     * 离开状态
     *
     * @param ctx 上下文
     */
    void doExit(Context<C> ctx);
}
