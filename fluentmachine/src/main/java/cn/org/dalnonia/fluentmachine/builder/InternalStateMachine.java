package cn.org.dalnonia.fluentmachine.builder;

import cn.org.dalnonia.fluentmachine.state.IState;

/**
 * 状态机内部查询
 */
public interface InternalStateMachine {
    /**
     * @param stateId 状态
     * @return 状态定义, 不存在时为null
     */
    IState getState(Object stateId);
}
