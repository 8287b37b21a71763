/*
 * Callback given a from-builder of internal transitions; its Void result lets a lambda end on the
 * chain's final call.
 */
package cn.org.dalnonia.fluentmachine.interfaces;

import cn.org.dalnonia.fluentmachine.builder.FromBuilder;
import cn.org.dalnonia.fluentmachine.builder.internal.InternalFromBuilder;

/**
 * internal流转的构造函数, 例如 t -> t.from(A)...
 */
@FunctionalInterface
public interface InternalBuildFunc<S, E, C> {
    Void apply(FromBuilder<S, InternalFromBuilder<S, E, C>> builder);
}
