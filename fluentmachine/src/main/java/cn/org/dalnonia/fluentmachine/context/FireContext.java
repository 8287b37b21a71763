/*
 * Records one transition as three names, each converted once in the constructor by IName.name, so
 * null stays null and an enum gives its constant name.
 */
package cn.org.dalnonia.fluentmachine.context;

import cn.org.dalnonia.fluentmachine.state.IName;

/**
 * 一次流转: 事件, 源状态, 目标状态的名称
 */
public class FireContext {
    private final String fireEvent;

    private final String sourceState;

    private final String targetState;

    public FireContext(Object event, Object sourceState, Object targetState) {
        this.fireEvent = IName.name(event);
        this.sourceState = IName.name(sourceState);
        this.targetState = IName.name(targetState);
    }

    public String getFireEvent() {
        return fireEvent;
    }

    public String getSourceState() {
        return sourceState;
    }

    public String getTargetState() {
        return targetState;
    }

    @Override
    public String toString() {
        // Example: source NEW, event pay and target PAID give NEW-[pay]->PAID; a null event prints
        // as null.
        return this.sourceState + "-[" + this.fireEvent + "]->" + this.targetState;
    }
}
