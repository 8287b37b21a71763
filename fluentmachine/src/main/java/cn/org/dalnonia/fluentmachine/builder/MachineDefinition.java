/*
 * Holds everything a machine is built from: its states by name, the ordered root names, and one
 * pretreatment per event name. Builders fill it through state(), addRoot() and putPretreatment().
 * Lookups go through IName.name, so a state object and its name reach the same entry.
 * Insertion-ordered collections keep the definition order, and that order decides the start state.
 */
package cn.org.dalnonia.fluentmachine.builder;

import cn.org.dalnonia.fluentmachine.context.PretreatmentActions;
import cn.org.dalnonia.fluentmachine.state.IName;
import cn.org.dalnonia.fluentmachine.state.IState;
import cn.org.dalnonia.fluentmachine.state.State;
import cn.org.dalnonia.fluentmachine.utils.Utils;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 状态机设定: 状态, 根状态和前处理
 */
public class MachineDefinition {
    /**
     * 状态机标识
     */
    protected final String machineId;

    /**
     * 状态机是否已准备好
     */
    protected boolean ready = false;

    /**
     * 状态, 以名称为键, 按定义顺序
     */
    private final Map<String, IState> states;

    /**
     * 根状态名称, 按定义顺序
     */
    private final Set<String> rootIds;

    /**
     * 前处理, 以事件名称为键
     */
    private final Map<String, PretreatmentActions> pretreatments;

    public MachineDefinition(String machineId) {
        Utils.assertNotBlank("machineId", machineId);
        this.machineId = machineId;
        this.states = new LinkedHashMap<>();
        this.rootIds = new LinkedHashSet<>();
        this.pretreatments = new LinkedHashMap<>();
    }

    /**
     * Shares the other definition's id and collections; the copy is not ready.
     */
    public MachineDefinition(MachineDefinition other) {
        this.machineId = other.machineId;
        this.states = other.states;
        this.rootIds = other.rootIds;
        this.pretreatments = other.pretreatments;
    }

    public String getMachineId() {
        return this.machineId;
    }

    public void setReady() {
        this.ready = true;
    }

    /**
     * @return 名称为IName.name(stateId)的状态, 不存在时为null
     */
    public IState getState(Object stateId) {
        // Returns null for an unknown name; unlike state(), it never adds an entry.
        return this.states.get(IName.name(stateId));
    }

    /**
     * 得到状态, 不存在时创建一个以名称为描述的普通状态
     */
    public <S, C> State<S, C> state(S stateId) {
        // computeIfAbsent keeps the first State made for a name, so a later call with the same
        // name returns that object with its description and actions.
        return (State<S, C>) this.states.computeIfAbsent(IName.name(stateId), name -> new State<>(stateId, name));
    }

    public void addRoot(Object stateId) {
        // A duplicate keeps its first position, so the order of the first root() calls decides the
        // start state.
        this.rootIds.add(IName.name(stateId));
    }

    public void putPretreatment(String eventName, PretreatmentActions actions) {
        // Keyed by event name only, so a second pretreatment for the same event replaces the first
        // even when it is given for another state.
        this.pretreatments.put(eventName, actions);
    }

    /**
     * @return 第一个根状态的名称, 没有时为null
     */
    public String getRoot() {
        // e.g. roots added as NEW and then X give NEW.
        return this.rootIds.stream().findFirst().orElse(null);
    }

    public Collection<String> getRootIds() {
        return this.rootIds;
    }

    public boolean isRoot(String stateId) {
        return this.rootIds.contains(stateId);
    }

    public Set<IState> getRootStates() {
        // A root name with no state entry maps to null here. root() in the builder always creates
        // the state first, so names added through it have an entry.
        return this.rootIds.stream().map(this.states::get).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    public Collection<IState> getStates() {
        // A live view, so states added later show up in it.
        return this.states.values();
    }

    public Map<String, PretreatmentActions> getPretreatments() {
        return this.pretreatments;
    }
}
