package cn.org.dalnonia.fluentmachine.builder.choice;

import cn.org.dalnonia.fluentmachine.interfaces.EventAction;
import cn.org.dalnonia.fluentmachine.interfaces.Guard;

/**
 * 选择流转: 分支
 */
public interface ChoiceOnBuilder<S, E, C> {
    /**
     * 添加分支, 按添加顺序测试
     *
     * @param guard 分支条件
     * @param to    目标状态
     */
    ChoiceActionBuilder<S, E, C> when(Guard<C> guard, S to);

    /**
     * 没有分支通过时的目标状态和动作, 结束流转定义
     *
     * @param to      目标状态
     * @param actions 动作
     * @return Void
     */
    Void last(S to, EventAction<C>... actions);
}
