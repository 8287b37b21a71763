/*
 * Serializable action run on entering or leaving a state; it receives a StateContext and may throw
 * any Exception.
 */
package cn.org.dalnonia.fluentmachine.interfaces;

import cn.org.dalnonia.fluentmachine.context.StateContext;

import java.io.Serializable;

/**
 * 进入或离开状态时执行的动作
 *
 * @param <C> 上下文的数据业务类型
 */
@FunctionalInterface
public interface StateAction<C> extends Serializable {
    void execute(StateContext<C> ctx) throws Exception;
}
