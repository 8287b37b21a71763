/*
 * Defines the machine's reserved events as a value type whose equality and hash use only the name.
 * It keeps two shared instances, for the automatic and the start events. isAutoEvent treats a
 * resolved name that is null, empty or the auto name as automatic. validateNameSameAsBuildIn
 * rejects user events that reuse any of the three reserved names. The constructor is
 * package-private, so only this package can create instances.
 */
package cn.org.dalnonia.fluentmachine.transition;

import cn.org.dalnonia.fluentmachine.exception.StateMachineException;
import cn.org.dalnonia.fluentmachine.state.IName;
import lombok.EqualsAndHashCode;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * 内置Event
 */
@EqualsAndHashCode(of = {"name"})
public final class BuildInEvent implements IName {
    private final String name;

    BuildInEvent(String name) {
        this.name = name;
    }

    @Override
    public String name() {
        return this.name;
    }

    @Override
    public String toString() {
        return this.name;
    }

    /**
     * 机器内置的自动事件名称
     */
    public static final String Auto_Event_Name = "AutoEvent";

    /**
     * 机器内置的自动事件
     */
    public static final BuildInEvent Auto_Event = new BuildInEvent(Auto_Event_Name);

    /**
     * 内置手动触发事件
     */
    public static final String Manual_Op_Name = "ManualOp";

    /**
     * 启动状态机事件
     */
    public static final String Start_Event_Name = "StartEvent";

    // Shared instance that StartTransition uses as its event, so every start transition carries
    // the same value.
    public static final BuildInEvent Start_Event = new BuildInEvent(Start_Event_Name);

    /**
     * system build event names
     */
    private static final List<String> System_BuildIns = Arrays.asList(Auto_Event_Name, Manual_Op_Name, Start_Event_Name);

    /**
     * is auto event
     *
     * @param event event
     * @return 事件名称为空或为自动事件名称时返回true
     */
    public static boolean isAutoEvent(Object event) {
        // An event whose name is "" also counts as automatic, so ChoiceTransition.doAction hands
        // actions a null event for it.
        String eventName = IName.name(event);
        return eventName == null || eventName.isEmpty() || Objects.equals(Auto_Event_Name, eventName);
    }

    /**
     * 校验事件名称是否与系统保留事件名称冲突
     *
     * @param event event
     */
    public static void validateNameSameAsBuildIn(Object event) {
        // Built-in instances skip the check because their names are reserved by definition.
        if (event instanceof BuildInEvent) {
            return;
        }
        String name = IName.name(event);
        // ManualOp has no shared instance here but is still reserved, so a user event named
        // "ManualOp" is rejected.
        if (System_BuildIns.contains(name)) {
            // The message lists every reserved name joined by ", ", for example "AutoEvent,
            // ManualOp, StartEvent".
            throw new StateMachineException(
                "the event name can't be same as BuildIn[%s]",
                System_BuildIns.stream().collect(Collectors.joining(", "))
            );
        }
    }
}
