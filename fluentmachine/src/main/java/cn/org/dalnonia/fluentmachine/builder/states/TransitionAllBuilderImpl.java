/*
 * Builds one transition chain and registers it on its source state. The constructor fixes the
 * source and type, and to() sets the target. on() creates one Transition per event from the
 * current source and target. guard, when and action decorate those transitions, and performAndFire
 * or last attach them to the source. Until one of those two ends the chain, nothing reaches the
 * state.
 */
package cn.org.dalnonia.fluentmachine.builder.states;

import cn.org.dalnonia.fluentmachine.builder.MachineDefinition;
import cn.org.dalnonia.fluentmachine.builder.choice.ChoiceActionBuilder;
import cn.org.dalnonia.fluentmachine.builder.choice.ChoiceOnBuilder;
import cn.org.dalnonia.fluentmachine.builder.exinboth.PerformBuilder;
import cn.org.dalnonia.fluentmachine.builder.external.ExternalToBuilder;
import cn.org.dalnonia.fluentmachine.context.Context;
import cn.org.dalnonia.fluentmachine.interfaces.EventAction;
import cn.org.dalnonia.fluentmachine.interfaces.Guard;
import cn.org.dalnonia.fluentmachine.state.State;
import cn.org.dalnonia.fluentmachine.transition.BuildInEvent;
import cn.org.dalnonia.fluentmachine.transition.ChoiceTransition;
import cn.org.dalnonia.fluentmachine.transition.Transition;
import cn.org.dalnonia.fluentmachine.transition.TransitionType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * 一条流转定义链: from ... perform/last
 */
public class TransitionAllBuilderImpl<S, E, C> implements TransitionAllBuilder<S, E, C> {
    /**
     * The shared definition, in which every state named by the chain is created if missing.
     */
    private final MachineDefinition states;

    private final TransitionType type;

    private final State<S, C> source;

    /**
     * An internal transition's target is the source state object itself.
     */
    private State<S, C> target;

    /**
     * 每个事件一个流转
     */
    private final List<Transition<S, C>> transitions = new ArrayList<>();

    public TransitionAllBuilderImpl(MachineDefinition states, TransitionType type, S from) {
        this.states = states;
        this.type = type;
        this.source = states.state(from);
        // Internal chains never call to(), so the target has to be set here.
        if (type == TransitionType.INTERNAL) {
            this.target = this.source;
        }
    }

    @Override
    public ExternalToBuilder<S, E, C> to(S state) {
        this.target = this.states.state(state);
        return this;
    }

    @Override
    public TransitionAllBuilder<S, E, C> on(E... events) {
        // Each Transition gets the target current at this call, so for choice chains it is null
        // until last() sets it.
        for (E event : events) {
            BuildInEvent.validateNameSameAsBuildIn(event);
            this.transitions.add(new Transition<>(this.type, this.source, this.target, event));
        }
        return this;
    }

    /**
     * Without on(), the chain makes one automatic transition.
     */
    private List<Transition<S, C>> transitions() {
        // The automatic transition is added once, with a null event, by whichever step first needs
        // the list.
        if (this.transitions.isEmpty()) {
            this.transitions.add(new Transition<>(this.type, this.source, this.target, null));
        }
        return this.transitions;
    }

    @Override
    public PerformBuilder<E, C> guard(Guard<C> guard) {
        // The same guard object is set on every event's transition.
        this.transitions().forEach(transition -> transition.setGuard(guard));
        return this;
    }

    @Override
    public Void performAndFire(Function<Context<C>, E> eventFunction, EventAction<C>... actions) {
        for (Transition<S, C> transition : this.transitions()) {
            transition.addAction(actions);
            // A null function leaves the transitions without a forced follow-up event.
            if (eventFunction != null) {
                transition.setForceFireEvent(eventFunction);
            }
            // Registration happens only here and in last(), so a chain that ends in neither adds
            // nothing to the state.
            this.source.addTransition(transition);
        }
        return null;
    }

    @Override
    public ChoiceActionBuilder<S, E, C> when(Guard<C> guard, S to) {
        State<S, C> state = this.states.state(to);
        // Each call appends one branch to every transition of the chain, creating the branch's
        // target state if it is missing.
        this.transitions().forEach(transition -> transition.addChoice(guard, state, null));
        return this;
    }

    @Override
    public ChoiceOnBuilder<S, E, C> action(EventAction<C> action) {
        for (Transition<S, C> transition : this.transitions()) {
            List<ChoiceTransition<S, C>> choices = transition.getChoices();
            // The action goes to the most recent branch, which when() has just added, since
            // ChoiceActionBuilder is only returned by when().
            choices.get(choices.size() - 1).addAction(action);
        }
        return this;
    }

    @Override
    public Void last(S to, EventAction<C>... actions) {
        // The fallback target replaces the null target that on() gave each transition, and the
        // chain's transitions are then registered on the source.
        this.target = this.states.state(to);
        for (Transition<S, C> transition : this.transitions()) {
            transition.setTarget(this.target);
            transition.addAction(actions);
            this.source.addTransition(transition);
        }
        return null;
    }
}
