package cn.org.dalnonia.fluentmachine;

import cn.org.dalnonia.fluentmachine.builder.StateMachineImpl;
import cn.org.dalnonia.fluentmachine.builder.UnTypeBuilder;
import cn.org.dalnonia.fluentmachine.builder.UnTypeBuilderImpl;
import cn.org.dalnonia.fluentmachine.utils.MachineClassUtil;

/**
 * 状态机定义基类, 子类的泛型参数C即上下文的数据业务类型
 *
 * @param <C> 上下文的数据业务类型
 */
public abstract class AMachine<C> {
    /**
     * @return 状态机标识
     */
    public abstract String machineId();

    /**
     * 定义状态和流转
     *
     * @param builder 构造器
     */
    public abstract void build(UnTypeBuilder<C> builder);

    /**
     * Builds and registers the machine; its context class is read from this subclass's C.
     */
    public StateMachine<Object, Object, C> create() {
        UnTypeBuilderImpl<C> builder = new UnTypeBuilderImpl<>(this.machineId());
        this.build(builder);
        StateMachineImpl<C> machine = (StateMachineImpl<C>) builder.create();
        machine.setContextClass(MachineClassUtil.extractedDataClass(this.getClass()));
        return machine;
    }
}
