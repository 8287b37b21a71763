package cn.org.dalnonia.fluentmachine.builder.external;

import cn.org.dalnonia.fluentmachine.builder.exinboth.GuardBuilder;

/**
 * 外部流转: 事件之后
 */
public interface ExternalOnBuilder<E, C> extends GuardBuilder<E, C> {
}
