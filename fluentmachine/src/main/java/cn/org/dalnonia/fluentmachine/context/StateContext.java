/*
 * Immutable carrier handed to state enter and exit actions: the state, the event that led into it
 * and the trade context, set once in the constructor.
 */
package cn.org.dalnonia.fluentmachine.context;

/**
 * 状态进入、离开动作的上下文
 *
 * @param <C> 上下文的数据业务类型
 */
public class StateContext<C> {
    private final Object state;

    /**
     * 进入状态的事件, 离开时为null
     */
    private final Object event;

    private final Context<C> context;

    public StateContext(Object state, Object event, Context<C> context) {
        this.state = state;
        this.event = event;
        this.context = context;
    }

    public Object getState() {
        return state;
    }

    public Object getEvent() {
        return event;
    }

    public Context<C> getContext() {
        return context;
    }
}
