/*
 * Wraps a failure thrown by an action or guard, keeping it as the cause.
 */
package cn.org.dalnonia.fluentmachine.exception;

/**
 * 动作或守卫执行异常
 */
public class ActionException extends StateMachineException {
    public ActionException(String format, Throwable cause, Object... args) {
        super(format, cause, args);
    }
}
