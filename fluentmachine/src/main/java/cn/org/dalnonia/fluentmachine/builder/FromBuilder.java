package cn.org.dalnonia.fluentmachine.builder;

/**
 * 流转的起点
 *
 * @param <S> 状态类型
 * @param <B> 下一步构造器
 */
@FunctionalInterface
public interface FromBuilder<S, B> {
    B from(S state);
}
