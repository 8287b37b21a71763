package cn.org.dalnonia.fluentmachine.builder.exinboth;

import cn.org.dalnonia.fluentmachine.context.Context;
import cn.org.dalnonia.fluentmachine.interfaces.EventAction;

import java.util.function.Function;

/**
 * EP的构造器（外部、内部、双方共同）
 */
public interface PerformBuilder<E, C> {
    /**
     * 构造EP方法
     *
     * @param actions EP方法
     * @return Void
     */
    default Void perform(EventAction<C>... actions) {
        // The cast selects the Function overload, since a bare null would match both
        // performAndFire signatures.
        return this.performAndFire((Function<Context<C>, E>) null, actions);
    }

    /**
     * 构造EP方法
     * 该方法没有强制事件参数（但函数Function内逻辑可以获得当前上下文）
     * 允许EP逻辑修改当前事件（包含设置为null）
     *
     * @param eventFunction 根据上下文得出事件
     * @param actions       EP方法
     * @return Void
     */
    Void performAndFire(Function<Context<C>, E> eventFunction, EventAction<C>... actions);

    /**
     * 构造EP方法
     * 强制触发某个事件
     *
     * @param forceEvent 触发的目标事件，即无论初始事件是什么，强制都执行到这个事件
     * @param actions    EP方法
     * @return Void
     */
    default Void performAndFire(E forceEvent, EventAction<C>... actions) {
        // Wraps the fixed event in a function that ignores the context, so every call yields
        // forceEvent.
        return this.performAndFire((ctx) -> forceEvent, actions);
    }
}
