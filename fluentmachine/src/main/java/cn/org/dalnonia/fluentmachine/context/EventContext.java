/*
 * Immutable carrier handed to a transition action. It holds the source and target states, the
 * firing event and the trade context, all fixed at construction and read back through getters.
 */
package cn.org.dalnonia.fluentmachine.context;

/**
 * 转换动作的上下文
 *
 * @param <C> 上下文的数据业务类型
 */
public class EventContext<C> {
    /**
     * States and event are typed as plain Object, not by the machine's type parameters; only the
     * business data keeps its type C.
     */
    private final Object source;

    private final Object target;

    /**
     * 触发的事件, 自动事件为null
     */
    private final Object event;

    private final Context<C> context;

    public EventContext(Object source, Object target, Object event, Context<C> context) {
        this.source = source;
        this.target = target;
        this.event = event;
        this.context = context;
    }

    public Object getSource() {
        return source;
    }

    public Object getTarget() {
        return target;
    }

    public Object getEvent() {
        return event;
    }

    public Context<C> getContext() {
        return context;
    }
}
