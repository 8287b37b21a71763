/*
 * Callback given a from-builder of external transitions; its Void result lets a lambda end on the
 * chain's final call.
 */
package cn.org.dalnonia.fluentmachine.interfaces;

import cn.org.dalnonia.fluentmachine.builder.FromBuilder;
import cn.org.dalnonia.fluentmachine.builder.external.ExternalFromBuilder;

/**
 * external流转的构造函数, 例如 t -> t.from(A)...
 */
@FunctionalInterface
public interface ExternalBuildFunc<S, E, C> {
    Void apply(FromBuilder<S, ExternalFromBuilder<S, E, C>> builder);
}
