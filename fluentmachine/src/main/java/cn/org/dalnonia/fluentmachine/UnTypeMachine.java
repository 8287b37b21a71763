package cn.org.dalnonia.fluentmachine;

/**
 * 无数据类型的状态机: 状态和事件均为Object
 *
 * @param <C> 上下文的数据业务类型
 */
public interface UnTypeMachine<C> extends StateMachine<Object, Object, C> {
}
