/*
 * Groups what runs before an event is fired: the state name it belongs to, an optional guard and
 * the list of pretreatment actions. toString lists the resolved action names one per line.
 */
package cn.org.dalnonia.fluentmachine.context;

import cn.org.dalnonia.fluentmachine.interfaces.Guard;
import cn.org.dalnonia.fluentmachine.interfaces.PretreatmentAction;
import cn.org.dalnonia.fluentmachine.utils.LambdaUtil;

import java.util.List;
import java.util.stream.Collectors;

/**
 * 一个事件的前处理: 所在状态, 守卫和动作
 */
public class PretreatmentActions {
    private final String stateName;

    /**
     * null: 前处理后总是触发事件
     */
    private final Guard<?> guard;

    private final List<PretreatmentAction> actions;

    public PretreatmentActions(String stateName, Guard<?> guard, List<PretreatmentAction> actions) {
        this.stateName = stateName;
        this.guard = guard;
        // The list reference is stored as given, so changes the caller makes to it later show
        // through getActions.
        this.actions = actions;
    }

    public String stateName() {
        return this.stateName;
    }

    public Guard<?> getGuard() {
        return this.guard;
    }

    public List<PretreatmentAction> getActions() {
        return this.actions;
    }

    /**
     * @return 各动作的名称, 以换行分隔
     */
    @Override
    public String toString() {
        // Each name comes from LambdaUtil.resolve; an empty action list yields an empty string.
        return this.actions.stream().map(LambdaUtil::resolve).collect(Collectors.joining("\n"));
    }
}
