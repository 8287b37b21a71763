/*
 * Starts a machine with an external transition that has no source and carries Start_Event. transit
 * validates the context and enters the target with a null source. It then saves the context as new
 * or existing and continues through any automatic transitions from the target.
 */
package cn.org.dalnonia.fluentmachine.transition;

import cn.org.dalnonia.fluentmachine.StateMachine;
import cn.org.dalnonia.fluentmachine.context.Context;
import cn.org.dalnonia.fluentmachine.state.IState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 状态机启动
 */
public class StartTransition extends Transition {
    private static final Logger log = LoggerFactory.getLogger(StartTransition.class);

    public StartTransition(IState target) {
        super(TransitionType.EXTERNAL, null, target, BuildInEvent.Start_Event);
    }

    /**
     * 转换
     *
     * @param stateMachine 当前状态机定义
     * @param ctx          上下文
     * @param isNew        是否新状态机
     * @return 转换后的状态
     */
    @Override
    public Object transit(StateMachine stateMachine, Context ctx, boolean isNew) {
        log.debug("Do Start StateMachine: " + stateMachine.getMachineId());
        this.verify(stateMachine, ctx);
        // No source is exited here, because a starting machine has no previous state.
        this.target.doEnter(null, this.event, ctx);
        this.saveMachineContext(stateMachine, ctx, this.target, isNew);
        return this.fireNextAutoEvent(stateMachine, ctx, this.target);
    }
}
