/*
 * Models one guarded branch as a target state, an optional guard and an ordered list of actions.
 * Transition extends this class and also keeps a list of these branches for choice transitions.
 * test decides whether a branch applies. doAction runs its actions in insertion order and then
 * returns the target. Exceptions from a guard or an action are wrapped in ActionException together
 * with machine and trade identifiers.
 */
package cn.org.dalnonia.fluentmachine.transition;

import cn.org.dalnonia.fluentmachine.context.Context;
import cn.org.dalnonia.fluentmachine.context.EventContext;
import cn.org.dalnonia.fluentmachine.exception.ActionException;
import cn.org.dalnonia.fluentmachine.interfaces.EventAction;
import cn.org.dalnonia.fluentmachine.interfaces.Guard;
import cn.org.dalnonia.fluentmachine.state.IName;
import cn.org.dalnonia.fluentmachine.state.IState;
import cn.org.dalnonia.fluentmachine.utils.LambdaUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * 选择分支转换
 */
public class ChoiceTransition<S, C> {
    /**
     * 目标状态
     */
    protected IState<S, C> target;
    /**
     * 转换守卫，返回false，则不执行转换
     */
    protected Guard<C> guard;
    /**
     * 转换时执行的动作
     */
    protected List<EventAction<C>> actions = new ArrayList<>();

    /**
     * Transition's constructors call this one implicitly and fill the inherited target themselves.
     */
    ChoiceTransition() {
    }

    /**
     * A null action is dropped, so this constructor never puts null into the action list.
     */
    ChoiceTransition(IState<S, C> target, Guard<C> guard, EventAction<C> action) {
        this.target = target;
        this.guard = guard;
        if (action != null) {
            this.actions.add(action);
        }
    }

    /**
     * 添加动作
     *
     * @param actions actions
     * @return 当前对象
     */
    public ChoiceTransition<S, C> addAction(EventAction<C>... actions) {
        // A null array and null elements are both skipped; for example addAction(a, null, b)
        // appends a then b.
        if (actions != null) {
            Stream.of(actions)
                .filter(Objects::nonNull)
                .forEach(this.actions::add);
        }
        return this;
    }

    protected IState doAction(IState source, Object event, Context<C> ctx) {
        for (EventAction action : actions) {
            // Each action gets a fresh EventContext. The built-in auto event is passed as null, so
            // actions never see the auto marker.
            EventContext context = new EventContext<>(
                source.getStateId(),
                target.getStateId(),
                (BuildInEvent.isAutoEvent(event) ? null : event),
                ctx
            );

            // The first failing action stops the remaining ones, and nothing here reverts actions
            // that already ran.
            try {
                action.execute(context);
            } catch (Exception e) {
                throw new ActionException("do transition[machineId=%s, tradeNo=%s] action[source=%s, event=%s]", e
                    , ctx.getMachineId(), ctx.getTradeNo(), IName.name(source), IName.name(event));
            }
        }

        // The result is this branch's own target whatever the actions did; the caller enters it
        // next.
        return this.target;
    }

    /**
     * 测试是否可以转换
     */
    protected boolean test(Context<C> ctx) {
        // With no guard the branch always applies, which makes a guardless branch a catch-all in
        // Transition.findChoiceTransition.
        if (this.guard == null) {
            return true;
        }
        try {
            return this.guard.test(ctx);
        } catch (Exception e) {
            // The guard is named through LambdaUtil.resolve so the message can point at the lambda
            // or method that failed.
            throw new ActionException(
                "execute pretreatment[tradeNo=%s] guard[%s] test error",
                e,
                ctx.getTradeNo(), LambdaUtil.resolve(this.guard)
            );
        }
    }

    public IState<S, C> getTarget() {
        return this.target;
    }

    @SuppressWarnings("unused")
    public Guard<C> getGuard() {
        return this.guard;
    }

    @SuppressWarnings("unused")
    public List<EventAction<C>> getActions() {
        // Returns the live list, so changes to it alter what doAction runs.
        return this.actions;
    }

    public ChoiceTransition<S, C> setTarget(IState<S, C> target) {
        this.target = target;
        return this;
    }

    public ChoiceTransition<S, C> setGuard(Guard<C> guard) {
        this.guard = guard;
        return this;
    }
}
