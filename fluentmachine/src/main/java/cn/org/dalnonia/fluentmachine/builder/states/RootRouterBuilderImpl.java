/*
 * Writes state declarations into a shared MachineDefinition. Each call creates or reuses the named
 * state through states.state(), then sets its description, regions, enter or exit actions, or a
 * pretreatment.
 */
package cn.org.dalnonia.fluentmachine.builder.states;

import cn.org.dalnonia.fluentmachine.builder.MachineDefinition;
import cn.org.dalnonia.fluentmachine.context.PretreatmentActions;
import cn.org.dalnonia.fluentmachine.interfaces.Guard;
import cn.org.dalnonia.fluentmachine.interfaces.PretreatmentAction;
import cn.org.dalnonia.fluentmachine.interfaces.StateAction;
import cn.org.dalnonia.fluentmachine.state.IName;
import cn.org.dalnonia.fluentmachine.transition.BuildInEvent;

import java.util.Arrays;
import java.util.Map;

/**
 * 状态定义构造器, 写入状态机设定
 */
public class RootRouterBuilderImpl<S, E, C> implements RootRouterBuilder<S, E, C> {
    private final MachineDefinition states;

    public RootRouterBuilderImpl(MachineDefinition states) {
        this.states = states;
    }

    @Override
    public RootRouterBuilder<S, E, C> root(S state, String desc) {
        // The state is made before its name joins the roots, so getRootStates finds an entry for
        // it.
        this.state(state, desc);
        this.states.addRoot(state);
        return this;
    }

    @Override
    public RootRouterBuilder<S, E, C> state(S state, String desc) {
        // Calling this again for the same state overwrites its description.
        this.states.state(state).setDesc(desc);
        return this;
    }

    @Override
    public RootRouterBuilder<S, E, C> region(S state, String desc, Map<S, S> regions) {
        this.states.<S, C>state(state).setDesc(desc).setRegions(regions);
        // The start and end states of every region are registered too, keeping their default
        // descriptions unless they are declared elsewhere.
        regions.forEach((start, end) -> {
            this.states.state(start);
            this.states.state(end);
        });
        return this;
    }

    @Override
    public RootRouterBuilder<S, E, C> onEnter(S state, StateAction<C>... actions) {
        this.states.<S, C>state(state).addEnterActions(actions);
        return this;
    }

    @Override
    public RootRouterBuilder<S, E, C> onExit(S state, StateAction<C>... actions) {
        this.states.<S, C>state(state).addExitActions(actions);
        return this;
    }

    @Override
    public RootRouterBuilder<S, E, C> pretreatment(S state, E event, Guard<C> guard, PretreatmentAction... actions) {
        BuildInEvent.validateNameSameAsBuildIn(event);
        // The check runs before the put, so if it throws nothing is stored. The state name is kept
        // inside PretreatmentActions because the map is keyed by event name alone.
        this.states.putPretreatment(IName.name(event), new PretreatmentActions(IName.name(state), guard, Arrays.asList(actions)));
        return this;
    }
}
