/*
 * Collects states into a single MachineDefinition named by the machine id. create wraps that
 * definition in a StateMachineImpl, marks it ready and registers it with Machines before returning
 * it.
 */
package cn.org.dalnonia.fluentmachine.builder;

import cn.org.dalnonia.fluentmachine.Machines;
import cn.org.dalnonia.fluentmachine.StateMachine;

/**
 * 无数据类型的状态机实例构造器
 *
 * @param <C>     上下文的数据业务类型
 */
public class UnTypeBuilderImpl<C> implements UnTypeBuilder<C> {
    /**
     * 状态机设定
     */
    private final MachineDefinition states;

    /**
     * 初始化构造器
     *
     * @param machineId: 状态机标识
     */
    public UnTypeBuilderImpl(String machineId) {
        this.states = new MachineDefinition(machineId);
    }

    @Override
    public StateMachine<Object, Object, C> create() {
        // Each create call passes the same definition object to a new machine.
        StateMachineImpl<C> stateMachine = new StateMachineImpl<>(this.states);
        stateMachine.setReady();
        Machines.register(stateMachine);
        return stateMachine;
    }

    @Override
    public MachineDefinition getStates() {
        return this.states;
    }
}
