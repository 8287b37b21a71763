/*
 * Represents one transition from a source state on an event, typed as internal, external or
 * choice. transit verifies the context and tests the guard, then exits the source unless the
 * transition is internal. Next it runs either the first passing choice branch or itself, enters
 * the reached state, and saves the context. Finally it either fires a forced event or chains
 * automatic events, and returns the resulting state id. Equality and hash use only source and
 * event, so transitions that differ only in target or type count as the same.
 */
package cn.org.dalnonia.fluentmachine.transition;

import cn.org.dalnonia.fluentmachine.StateMachine;
import cn.org.dalnonia.fluentmachine.builder.StateMachineImpl;
import cn.org.dalnonia.fluentmachine.context.Context;
import cn.org.dalnonia.fluentmachine.context.FireContext;
import cn.org.dalnonia.fluentmachine.exception.StateMachineException;
import cn.org.dalnonia.fluentmachine.interfaces.EventAction;
import cn.org.dalnonia.fluentmachine.interfaces.Guard;
import cn.org.dalnonia.fluentmachine.state.IName;
import cn.org.dalnonia.fluentmachine.state.IState;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 状态转换
 */
public class Transition<S, C> extends ChoiceTransition<S, C> {
    private static final Logger log = LoggerFactory.getLogger(Transition.class);
    /**
     * 源状态
     */
    protected final IState<S, C> source;
    /**
     * 转换的事件
     */
    protected Object event;
    /**
     * 选择分支转换
     */
    private final List<ChoiceTransition<S, C>> choices = new ArrayList<>();
    /**
     * 转换类型
     */
    private final TransitionType type;
    /**
     * 转换结束后，直接触发的事件
     */
    private Function forceFireEvent;

    /**
     * 构造函数
     *
     * @param type   转换类型
     * @param source 源状态
     */
    public Transition(TransitionType type, IState<S, C> source) {
        this.type = type;
        this.source = source;
    }

    /**
     * 构造函数
     *
     * @param type   Transition类型
     * @param source 源状态
     * @param target 目标状态
     * @param event  事件
     */
    public Transition(TransitionType type, IState<S, C> source, IState<S, C> target, Object event) {
        this.type = type;
        this.source = source;
        this.target = target;
        // A null event becomes Auto_Event, so such a transition is triggered by automatic firing.
        // The two-argument constructor leaves the event null until setEvent is called.
        this.event = event == null ? BuildInEvent.Auto_Event : event;
    }

    /**
     * 添加选择分支转换
     *
     * @param guard  守卫
     * @param to     目标状态
     * @param action 动作
     */
    public void addChoice(Guard<C> guard, IState<S, C> to, EventAction<C> action) {
        // Only CHOICE transitions accept branches; any other type throws, so misuse shows up while
        // the machine is being built.
        if (this.isChoice()) {
            this.choices.add(new ChoiceTransition<>(to, guard, action));
            return;
        }
        throw new StateMachineException("only choice transition can add choice.");
    }

    public boolean isChoice() {
        return TransitionType.CHOICE.equals(this.type);
    }

    /**
     * 转换
     *
     * @param stateMachine 当前状态机定义
     * @param ctx          上下文
     * @param isNew        是否新状态机
     * @return 转换后的状态
     */
    public S transit(StateMachine stateMachine, Context<C> ctx, boolean isNew) {
        log.debug("Do transition: " + this.toString());

        this.verify(stateMachine, ctx);

        // The transition's own guard runs before anything changes. When it fails, the source id is
        // returned with no exit, no action and no save.
        if (!this.test(ctx)) {
            log.debug("Condition is not satisfied, stay at the " + IName.name(this.source.getStateId()) + " state ");
            return this.source.getStateId();
        }

        // Internal transitions skip both the exit and the entry hooks.
        if (this.type != TransitionType.INTERNAL) {
            this.source.doExit(ctx);
        }

        // For a choice transition, the first branch whose guard passes wins, in insertion order.
        // If none passes, or the type is not CHOICE, this transition's own actions and target are
        // used. Example: branches [g1→A, g2→B] with g1 false and g2 true run B's actions and enter
        // B.
        IState<S, C> targetState = this.findChoiceTransition(ctx).doAction(this.source, this.event, ctx);

        if (this.type != TransitionType.INTERNAL) {
            targetState.doEnter(this.source, this.event, ctx);
        }
        // The saved context records the state actually reached, which can be a branch target
        // rather than this.target.
        this.saveMachineContext(stateMachine, ctx, targetState, isNew);

        // forceFireEvent is evaluated only after the context is saved. A non-null result is fired
        // on this context, under the lock version it already holds, in place of the auto event chain.
        Object forceEvent = this.forceFireEvent == null ? null : this.forceFireEvent.apply(ctx);
        if (forceEvent == null) {
            return this.fireNextAutoEvent(stateMachine, ctx, targetState);
        } else {
            return (S) stateMachine.fire(null, ctx, forceEvent);
        }
    }

    /**
     * The FireContext holds the event, the source id (the text "<null>" when there is no source,
     * as in a start transition) and the reached target id.
     */
    protected void saveMachineContext(StateMachine stateMachine, Context<C> ctx, IState target, boolean isNew) {
        FireContext fireCtx = new FireContext(
            this.event,
            this.source == null ? "<null>" : this.source.getStateId(),
            target.getStateId()
        );
        ((StateMachineImpl) stateMachine).saveContext(ctx, fireCtx, isNew);
    }

    protected S fireNextAutoEvent(StateMachine stateMachine, Context<C> ctx, IState targetState) {
        // Fires the built-in auto event without taking the lock. A null result means no automatic
        // transition applied, so the machine stays at the target.
        Object next = ((StateMachineImpl) stateMachine).fireEventsNotLock(ctx, BuildInEvent.Auto_Event);
        return next == null ? (S) targetState.getStateId() : (S) next;
    }

    private ChoiceTransition<S, C> findChoiceTransition(Context<C> ctx) {
        if (this.isChoice()) {
            for (ChoiceTransition<S, C> choice : this.choices) {
                if (choice.test(ctx)) {
                    return choice;
                }
            }
        }
        return this;
    }

    /**
     * The context is validated first. An internal transition needs source and target to be the
     * same instance, because this is a reference comparison.
     */
    protected void verify(StateMachine stateMachine, Context ctx) {
        ((StateMachineImpl) stateMachine).validateContext(ctx);

        if (this.type == TransitionType.INTERNAL && this.source != this.target) {
            throw new StateMachineException(
                "Internal transition source state '%s' and target state '%s' must be same."
                , this.source, this.target
            );
        }
    }

    @Override
    public final String toString() {
        // Produces text such as "S1-[Pay, EXTERNAL]->S2".
        return this.source + "-[" + this.event + ", " + this.type + "]->" + this.target;
    }

    public IState<S, C> getSource() {
        return this.source;
    }

    @SuppressWarnings("unused")
    public Object getEvent() {
        return this.event;
    }

    public List<ChoiceTransition<S, C>> getChoices() {
        return this.choices;
    }

    @SuppressWarnings("unused")
    public Function getForceFireEvent() {
        return this.forceFireEvent;
    }

    public Transition<S, C> setEvent(Object event) {
        this.event = event;
        return this;
    }

    public Transition<S, C> setForceFireEvent(Function forceFireEvent) {
        this.forceFireEvent = forceFireEvent;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Transition)) {
            return false;
        }
        Transition<?, ?> other = (Transition<?, ?>) o;
        // canEqual lets a subclass that overrides it refuse equality in both directions. Target,
        // type, choices and forceFireEvent never take part.
        if (!other.canEqual(this)) {
            return false;
        }
        Object thisSource = this.getSource();
        Object otherSource = other.getSource();
        if (thisSource == null ? otherSource != null : !thisSource.equals(otherSource)) {
            return false;
        }
        Object thisEvent = this.getEvent();
        Object otherEvent = other.getEvent();
        if (thisEvent == null ? otherEvent != null : !thisEvent.equals(otherEvent)) {
            return false;
        }
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof Transition;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields as equals, using 59 as the multiplier and 43 for null, so
        // equal transitions always share a hash.
        int PRIME = 59;
        int result = 1;
        Object thisSource = this.getSource();
        result = result * PRIME + (thisSource == null ? 43 : thisSource.hashCode());
        Object thisEvent = this.getEvent();
        result = result * PRIME + (thisEvent == null ? 43 : thisEvent.hashCode());
        return result;
    }
}
