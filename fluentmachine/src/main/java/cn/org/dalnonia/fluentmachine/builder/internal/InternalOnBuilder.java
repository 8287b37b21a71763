package cn.org.dalnonia.fluentmachine.builder.internal;

import cn.org.dalnonia.fluentmachine.builder.exinboth.GuardBuilder;

/**
 * 内部流转: 事件之后
 */
public interface InternalOnBuilder<E, C> extends GuardBuilder<E, C> {
}
