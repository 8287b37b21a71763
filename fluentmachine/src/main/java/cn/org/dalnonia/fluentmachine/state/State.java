/*
 * Holds one state's definition and runs its entry and exit. Transitions are indexed by event name,
 * and every automatic event shares one built-in key, so a state has at most one transition per
 * event. doEnter records the state in the context's StatusMap, either in place of a region's
 * current state or as a new top-level entry, and then runs the enter actions. doExit runs the exit
 * actions and then drops the top-level entry.
 */
package cn.org.dalnonia.fluentmachine.state;

import cn.org.dalnonia.fluentmachine.context.Context;
import cn.org.dalnonia.fluentmachine.context.StateContext;
import cn.org.dalnonia.fluentmachine.exception.ActionException;
import cn.org.dalnonia.fluentmachine.interfaces.StateAction;
import cn.org.dalnonia.fluentmachine.transition.BuildInEvent;
import cn.org.dalnonia.fluentmachine.transition.Transition;
import cn.org.dalnonia.fluentmachine.utils.LambdaUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * 状态
 *
 * @param <S> 状态类型
 * @param <C> 上下文的数据业务类型
 */
public class State<S, C> implements IState<S, C> {
    private final S stateId;

    private String desc;

    private StateType stateType = StateType.NORMAL;

    /**
     * 各区域的起始状态 -> 结束状态, 按定义顺序
     */
    private final Map<S, S> regions = new LinkedHashMap<>();

    /**
     * 流转, 以事件名称为键; 自动事件(包括null)为"AutoEvent"
     */
    private final Map<String, Transition<S, C>> transitions = new LinkedHashMap<>();

    private final List<StateAction<C>> enterActions = new ArrayList<>();

    private final List<StateAction<C>> exitActions = new ArrayList<>();

    public State(S stateId, String desc) {
        this.stateId = stateId;
        this.desc = desc;
    }

    public String desc() {
        return this.desc;
    }

    public State<S, C> setDesc(String desc) {
        this.desc = desc;
        return this;
    }

    /**
     * Makes this a REGION state with the given region start -> end states.
     */
    public State<S, C> setRegions(Map<S, S> regions) {
        this.stateType = StateType.REGION;
        // putAll merges, so a second call adds or overwrites region pairs rather than replacing
        // them; even an empty map makes the state REGION.
        this.regions.putAll(regions);
        return this;
    }

    public void addEnterActions(StateAction<C>... actions) {
        this.enterActions.addAll(Arrays.asList(actions));
    }

    public void addExitActions(StateAction<C>... actions) {
        this.exitActions.addAll(Arrays.asList(actions));
    }

    public void addTransition(Transition<S, C> transition) {
        // A later transition on the same event replaces the earlier one but keeps its original
        // position in the LinkedHashMap.
        this.transitions.put(key(transition.getEvent()), transition);
    }

    @Override
    public S getStateId() {
        return this.stateId;
    }

    @Override
    public StateType getStateType() {
        return this.stateType;
    }

    @Override
    public boolean isRegion() {
        return this.stateType == StateType.REGION;
    }

    @Override
    public Map<S, S> getRegions() {
        return this.regions;
    }

    @Override
    public boolean hasEvent(Object event) {
        return this.transitions.containsKey(key(event));
    }

    @Override
    public Transition<S, C> getTransition(Object event) {
        return this.transitions.get(key(event));
    }

    private static String key(Object event) {
        return BuildInEvent.isAutoEvent(event) ? BuildInEvent.Auto_Event_Name : IName.name(event);
    }

    @Override
    public Collection<Transition<S, C>> getTransitions() {
        return this.transitions.values();
    }

    @Override
    public boolean hasChoice() {
        return this.transitions.values().stream().anyMatch(Transition::isChoice);
    }

    /**
     * Entered from the current state of a region, this state takes that region's place;
     * otherwise it becomes a top-level state of the context, a REGION state with each region on
     * its start state.
     */
    @Override
    public void doEnter(IState source, Object event, Context<C> ctx) {
        String name = IName.name(this.stateId);
        // Searches every region map of every top-level state for an entry whose current value is
        // the source's name; the first match is the region the source was running in. A null
        // source, as on start, skips the search.
        Map.Entry<String, String> region = source == null ? null : ctx.getStates().values().stream()
            .flatMap(subs -> subs.entrySet().stream())
            .filter(sub -> Objects.equals(sub.getValue(), IName.name(source.getStateId())))
            .findFirst()
            .orElse(null);
        if (region != null) {
            // Only that region's current state moves; stateId and the top-level keys stay.
            // Example: {P={A1=A1}} entering A2 from A1 becomes {P={A1=A2}}.
            region.setValue(name);
        } else {
            Map<String, String> subs = new LinkedHashMap<>();
            // Each region begins on its own start state, so a REGION state with regions A1->A2
            // gets {A1=A1}, while a NORMAL state gets an empty map.
            this.regions.keySet().forEach(start -> subs.put(IName.name(start), IName.name(start)));
            ctx.getStates().put(name, subs);
            ctx.setStateId(name);
        }
        // Enter actions run after the StatusMap update, so they already see this state recorded.
        this.execute(this.enterActions, event, ctx);
    }

    @Override
    public void doExit(Context<C> ctx) {
        // Exit actions run before removal and still see this state. Removal only matches a
        // top-level key, so a state inside a region removes nothing.
        this.execute(this.exitActions, null, ctx);
        ctx.getStates().remove(IName.name(this.stateId));
    }

    private void execute(List<StateAction<C>> actions, Object event, Context<C> ctx) {
        for (StateAction<C> action : actions) {
            try {
                // Each action gets a fresh StateContext; the first one that fails stops the rest
                // and is wrapped with the state and action names.
                action.execute(new StateContext<>(this.stateId, event, ctx));
            } catch (Exception e) {
                throw new ActionException("execute state[%s] action[%s] error.", e, IName.name(this.stateId), LambdaUtil.resolve(action));
            }
        }
    }

    @Override
    public String toString() {
        return IName.name(this.stateId);
    }
}
