/*
 * Accumulates PlantUML text for PlantUml and turns states and ids into diagram names. activity
 * picks one of three arrow templates and writes each distinct arrow only once. getStateId declares
 * a State as "desc" as name the first time it is seen, and returns only the short name after that.
 */
package cn.org.dalnonia.fluentmachine.utils;

import cn.org.dalnonia.fluentmachine.state.IName;
import cn.org.dalnonia.fluentmachine.state.IState;
import cn.org.dalnonia.fluentmachine.state.State;
import cn.org.dalnonia.fluentmachine.transition.BuildInEvent;
import cn.org.dalnonia.fluentmachine.transition.Transition;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public class UmlBuilder {
    private final StringBuilder buff = new StringBuilder();

    /**
     * Arrows already written. The same arrow requested again is dropped.
     */
    private final Set<String> exists = new HashSet<>();

    /**
     * Maps a state's sanitized display text to its short name once its declaration has been
     * emitted.
     */
    private final Map<String, String> stateDesc = new HashMap<>();

    public final static String PlantUml_Activity = "%s -->[%s] %s\n";

    public final static String PlantUml_Activity_Auto = "%s -[#blue]->[%s] %s\n";

    public final static String PlantUml_Activity_NoEvent = "%s --> %s\n";

    public UmlBuilder(String text) {
        this.buff.append(text);
    }

    public UmlBuilder append(String text, Object... args) {
        // Without arguments the text is appended raw, so % is not read as a format sign. Otherwise
        // every argument, labels included, goes through getStateId, so a label's quotes and
        // whitespace become underscores.
        if (args == null || args.length == 0) {
            this.buff.append(text);
        } else {
            Object[] arr = Stream.of(args).map(arg -> this.getStateId(arg)).toArray();
            this.buff.append(String.format(text, arr));
        }
        return this;
    }

    public UmlBuilder activity(Object source, Object target, Transition transition) {
        String sourceId = this.getStateId(source);
        String targetId = this.getStateId(target);
        String text;
        String eventStr = PlantUml.getGuardAction(false, transition);
        // A missing transition or empty label gives a plain arrow, and an automatic event gives a
        // blue arrow.
        if (eventStr == null || eventStr.isEmpty() || transition == null) {
            text = String.format(PlantUml_Activity_NoEvent, sourceId, targetId);
        } else if (BuildInEvent.isAutoEvent(transition.getEvent())) {
            text = String.format(PlantUml_Activity_Auto, sourceId, eventStr, targetId);
        } else {
            text = String.format(PlantUml_Activity, sourceId, eventStr, targetId);
        }
        // Keyed by the short ids, which later requests render, so an arrow whose first text
        // declared a state is still found again.
        String key = this.getStateId(source) + "-[" + eventStr + "]->" + this.getStateId(target);
        if (!this.exists.contains(key)) {
            this.buff.append(text);
            this.exists.add(key);
        }
        return this;
    }

    public String getStateId(Object stateId) {
        String text = IName.getDisplay(stateId instanceof IState ? ((IState) stateId).getStateId() : stateId);
        // Quotes and whitespace runs become underscores, so a state named my "big" state becomes
        // my__big__state.
        text = text.replace('"', '_').replaceAll("\\s+", "_");
        // The start node and fork bars are returned as they are and never recorded as declared
        // states.
        if ("(*)".equals(text)) {
            return text;
        }
        if (text.startsWith("===") && text.endsWith("===")) {
            return text;
        }
        if (this.stateDesc.containsKey(text)) {
            return this.stateDesc.get(text);
        }
        // The first call for a State returns its declaration and records its short name, and later
        // calls return that name. Any value that is not a State is returned as sanitized text.
        if (stateId instanceof State) {
            String name = IName.name(((State) stateId).getStateId());
            String desc = "\"" + ((State) stateId).desc().replace('"', '_') + "\" as " + name;
            this.stateDesc.put(text, name);
            return desc;
        } else {
            return text;
        }
    }

    @Override
    public String toString() {
        return this.buff.toString();
    }
}
