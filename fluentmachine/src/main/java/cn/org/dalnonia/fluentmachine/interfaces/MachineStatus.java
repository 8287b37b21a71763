/*
 * Runtime settings of a built machine: the business data class, a replaceable context saver, the
 * root states, and the pretreatments looked up by event name.
 */
package cn.org.dalnonia.fluentmachine.interfaces;

import cn.org.dalnonia.fluentmachine.context.PretreatmentActions;
import cn.org.dalnonia.fluentmachine.saver.ContextSaver;
import cn.org.dalnonia.fluentmachine.state.IState;

import java.util.Map;
import java.util.Set;

/**
 * 状态机的运行设定
 *
 * @param <C> 上下文的数据业务类型
 */
public interface MachineStatus<C> {
    Class<C> getContextClass();

    ContextSaver getSaver();

    void setSaver(ContextSaver saver);

    Set<IState> getRootStates();

    /**
     * @return 前处理, 以事件名称为键
     */
    Map<String, PretreatmentActions> getPretreatments();
}
