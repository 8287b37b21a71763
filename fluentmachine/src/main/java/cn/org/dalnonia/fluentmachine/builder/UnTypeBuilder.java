/*
 * Narrows MachineBuilder to Object state and event types. Each fluent step calls the
 * MachineBuilder default and casts the result back to UnTypeBuilder, so a chain of calls keeps
 * this type. The casts rely on the inherited defaults returning the builder they were called on.
 */
package cn.org.dalnonia.fluentmachine.builder;

import cn.org.dalnonia.fluentmachine.builder.states.RootRouterBuilder;
import cn.org.dalnonia.fluentmachine.interfaces.ChoiceBuildFunc;
import cn.org.dalnonia.fluentmachine.interfaces.ExternalBuildFunc;
import cn.org.dalnonia.fluentmachine.interfaces.InternalBuildFunc;

import java.util.function.Consumer;

/**
 * 无数据类型的状态机实例构造器
 *
 * @param <C>     上下文的数据业务类型
 */
public interface UnTypeBuilder<C> extends MachineBuilder<Object, Object, C> {
    @Override
    default UnTypeBuilder<C> states(Consumer<RootRouterBuilder<Object, Object, C>>... router) {
        return (UnTypeBuilder<C>) MachineBuilder.super.states(router);
    }

    @Override
    default UnTypeBuilder<C> external(ExternalBuildFunc<Object, Object, C> builder) {
        return ((UnTypeBuilder<C>) MachineBuilder.super.external(builder));
    }

    @Override
    default UnTypeBuilder<C> internal(InternalBuildFunc<Object, Object, C> builder) {
        return ((UnTypeBuilder<C>) MachineBuilder.super.internal(builder));
    }

    @Override
    default UnTypeBuilder<C> choices(ChoiceBuildFunc<Object, Object, C> builder) {
        return ((UnTypeBuilder<C>) MachineBuilder.super.choices(builder));
    }
}
