/*
 * Renders a state machine as PlantUML activity-diagram text by walking its states depth-first.
 * print links each root state from the start node "(*)" and pushes it on a stack. It then pops
 * states until the stack is empty, printing each unfinished state's fork bars and outgoing arrows
 * and pushing their targets. The stack, the finished set and the UmlBuilder are shared by all the
 * print helpers. Pretreatment arrows are written after the graph, and the text is closed with
 * @enduml.
 */
package cn.org.dalnonia.fluentmachine.utils;

import cn.org.dalnonia.fluentmachine.StateMachine;
import cn.org.dalnonia.fluentmachine.builder.InternalStateMachine;
import cn.org.dalnonia.fluentmachine.builder.StateMachineImpl;
import cn.org.dalnonia.fluentmachine.context.PretreatmentActions;
import cn.org.dalnonia.fluentmachine.interfaces.EventAction;
import cn.org.dalnonia.fluentmachine.interfaces.MachineStatus;
import cn.org.dalnonia.fluentmachine.state.IName;
import cn.org.dalnonia.fluentmachine.state.IState;
import cn.org.dalnonia.fluentmachine.transition.BuildInEvent;
import cn.org.dalnonia.fluentmachine.transition.ChoiceTransition;
import cn.org.dalnonia.fluentmachine.transition.Transition;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * uml输出工具
 *
 */
public class PlantUml {
    static final String NL = "\n";

    static final String START_UML = "@startuml" + NL;

    static final String END_UML = "@enduml";

    private final StateMachine sm;

    /**
     * A new instance per call, so the stack, finished set and builder start empty.
     */
    public static String activity(StateMachine sm) {
        return new PlantUml(sm).print();
    }

    /**
     * States still waiting to be printed. A state can be pushed twice before it is printed, so
     * print checks finished again after each pop.
     */
    private final Stack<IState> stack = new Stack<>();

    /**
     * States whose arrows are already written, including choice targets expanded inline. push
     * skips these.
     */
    private final Set<IState> finished = new HashSet<>();

    private UmlBuilder buff;

    public PlantUml(StateMachine sm) {
        this.sm = sm;
    }

    public String print() {
        // A new builder also starts with an empty arrow-deduplication set.
        this.buff = new UmlBuilder(START_UML);
        this.buff.append("title ").append(this.sm.getMachineId()).append(NL);

        for (IState init : (Set<IState>) ((MachineStatus) this.sm).getRootStates()) {
            this.buff.activity("(*)", init, null);
            this.push(init);
        }

        while (!this.stack.isEmpty()) {
            IState source = this.pop();

            // Skips a state that was pushed more than once or already printed by a region or
            // choice expansion.
            if (this.finished.contains(source)) {
                continue;
            }

            this.printState(source);
        }
        Map<String, PretreatmentActions> pretreatmentsMap = ((MachineStatus) sm).getPretreatments();
        // Each pretreatment is drawn as a green arrow from its own node, named stateName plus
        // "_Pretreatment", into the state. Empty action text gets the label "x", and newlines
        // become literal \n escapes so the label stays on one line.
        for (PretreatmentActions actions : pretreatmentsMap.values()) {
            String actionStr = actions.toString();
            String stateName = actions.stateName();
            this.buff.append(stateName + "_Pretreatment")
                    .append(" -[#green]->[").append(actionStr.isEmpty() ? "x" : actionStr.replace("\n", "\\n")).append("] ")
                    .append(stateName).append(NL);
        }
        return this.buff.append(END_UML).toString();
    }

    private void printState(IState source) {
        // Marked before its regions and transitions are printed, so pushes of it made during that
        // work are ignored.
        this.finished.add(source);

        if (source.isRegion()) {
            this.printRegions(source);
        }

        // 状态转移
        this.printTransitions(source);
    }

    private void printRegions(IState source) {
        // Draws source to its START bar, the bar to each region's start state, and each region's
        // end state to the END bar. A region source's own transitions then leave from the END bar
        // in printTransition.
        String forkStart = this.getForkName(source, true),
                forkEnd = this.getForkName(source, false);

        this.buff.activity(source, forkStart, null);

        for (Map.Entry entry : (Set<Map.Entry>) source.getRegions().entrySet()) {

            Object regionStartId = entry.getKey(),
                    regionEndId = entry.getValue();

            // Each entry's key is looked up as the region start state and its value as the region
            // end state.
            IState regionStartState = ((InternalStateMachine) this.sm).getState(regionStartId),
                    regionEndState = ((InternalStateMachine) this.sm).getState(regionEndId);

            this.buff.activity(forkStart, regionStartState, null);

            // The start state is printed at once. The push below is then skipped for it because it
            // is finished, and only the end state is queued.
            this.printState(regionStartState);

            this.buff.activity(regionEndState, forkEnd, null);

            this.push(regionStartState);

            this.push(regionEndState);
        }
    }

    private void printTransitions(
            IState source) {
        Collection<Transition> transitions = source.getTransitions();

        for (Transition transition : transitions) {
            this.printTransition(source, transition);
        }
    }

    private void printTransition(IState source, Transition transition) {
        IState target = transition.getTarget();

        // The target is queued before its arrow is written. For a choice, only the first branch's
        // target is queued here, and printChoice handles the else branches.
        this.push(target);

        String forkEnd = this.getForkName(source, false);

        if (transition.isChoice()) {
            this.printChoice(transition);
        } else if (source.isRegion()) {
            this.buff.activity(forkEnd, target, transition);
        } else {
            this.buff.activity(source, target, transition);
        }
    }

    private void printChoice(Transition transition) {
        Object event = transition.getEvent();

        // An automatic event gets a blue first-branch arrow. Any other event names its trigger in
        // the if condition.
        if (BuildInEvent.isAutoEvent(event)) {
            this.buff.append("if \"FiredBy <<AUTO>>\" then" + NL);

            this.buff.append(UmlBuilder.PlantUml_Activity_Auto,
                    "", getGuardAction(true, transition), transition.getTarget());
        } else {
            this.buff.append("if \"FiredBy %s\" then" + NL, IName.getDisplay(event));

            this.buff.append(UmlBuilder.PlantUml_Activity,
                    "", getGuardAction(true, transition), transition.getTarget());
        }

        for (ChoiceTransition choice : (List<ChoiceTransition>) transition.getChoices()) {
            this.buff.append("else" + NL);
            this.buff.append(UmlBuilder.PlantUml_Activity,
                    "", getGuardAction(true, choice), choice.getTarget());

            IState target = choice.getTarget();
            // A target with its own choices that is not printed yet is expanded inline as a nested
            // if block. Any other target is queued.
            if (target.hasChoice() && !this.finished.contains(target)) {
                // Marked before expanding, so a choice cycle leading back here queues the state
                // instead of recursing forever.
                this.finished.add(target);
                this.printTransitions(target);
            } else {
                this.push(target);
            }
        }
        this.buff.append("endif" + NL);
    }

    private String getForkName(IState state, boolean start) {
        // For example, a state whose name is A gives "===FORK_A_START===" or "===FORK_A_END===".
        // Such names are PlantUML sync bars and pass unchanged through UmlBuilder.getStateId.
        String stateId = IName.name(state.getStateId());
        return String.format("===FORK_%s_%s===", stateId, start ? "START" : "END");
    }

    /**
     * @param transition transition information
     * @return plantuml transition label
     */
    public static String getGuardAction(boolean choice, ChoiceTransition transition) {
        // Builds the label as parts joined by literal \n escapes: guard, then the event for
        // non-choice arrows, then the actions. For example, a non-choice transition with guard g,
        // one action a and an automatic event gives if(g)\n<<AUTO>>\nDo a(). With no guard, a
        // choice branch reads "last" and any other arrow reads "<<TRUE>>".
        if (transition == null) {
            return null;
        }
        String guard = (transition.getGuard() == null)
                ? (choice ? "last" : "<<TRUE>>")
                : "if(" + transition.getGuard().name() + ")";

        StringBuilder action = new StringBuilder();
        for (EventAction a : (List<EventAction>) transition.getActions()) {
            if (action.length() > 0) {
                action.append("\\n");
            }
            action.append("Do ").append(a.name()).append("()");
        }
        if (action.length() == 0) {
            action.append("Do nothing()");
        }

        Object event = null;
        // A plain ChoiceTransition carries no event. Its event stays null and is used only on the
        // non-choice paths.
        if (transition instanceof Transition) {
            event = ((Transition) transition).getEvent();
        }
        if (choice) {
            return guard + nl(action.toString());
        } else if (!BuildInEvent.isAutoEvent(event)) {
            return guard + nl("FiredBy " + IName.getDisplay(event)) + nl(action.toString());
        } else {
            return guard + nl("<<AUTO>>") + nl(action.toString());
        }
    }

    /**
     * "\\n" + item
     *
     * @param item 字串
     * @return 经处理字串
     */
    private static String nl(String item) {
        // Null or blank parts add nothing, so no empty \n segment appears in a label.
        if (item == null || "".equals(item.trim())) {
            return "";
        }
        return "\\n" + item;
    }

    private IState pop() {
        return this.stack.pop();
    }

    private void push(IState state) {
        // Finished states are never queued again, so the traversal ends even when the graph has
        // cycles.
        if (!this.finished.contains(state)) {
            this.stack.push(state);
        }
    }

    /**
     * generate SM information
     */
    public static String text(StateMachineImpl sm) {
        // Gives a plain-text listing of every state, prefixed "Fork " when it is a region. Each of
        // its transitions follows on a tab-indented line using the transition's toString.
        StringBuilder buff = new StringBuilder();

        buff.append("-----StateMachine:").append(sm.getMachineId()).append("-------").append(NL);
        for (IState state : sm.getStates()) {
            buff.append(String.format("%sState:%s\n", state.isRegion() ? "Fork " : "", state.getStateId()));
            for (Transition transition : (Collection<Transition>) state.getTransitions()) {
                buff.append(String.format("\t\tTransition:%s\n", transition));
            }
        }
        return buff.append("------------------------").toString();
    }
}
