/*
 * Callback given a from-builder of choice transitions; its Void result lets a lambda end on the
 * chain's final call.
 */
package cn.org.dalnonia.fluentmachine.interfaces;

import cn.org.dalnonia.fluentmachine.builder.FromBuilder;
import cn.org.dalnonia.fluentmachine.builder.choice.ChoiceFromBuilder;

/**
 * choice流转的构造函数, 例如 t -> t.from(A)...
 */
@FunctionalInterface
public interface ChoiceBuildFunc<S, E, C> {
    Void apply(FromBuilder<S, ChoiceFromBuilder<S, E, C>> builder);
}
