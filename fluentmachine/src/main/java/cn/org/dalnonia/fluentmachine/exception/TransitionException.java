/*
 * Failure of a transition, constructed from a formatted message and the cause behind it.
 */
package cn.org.dalnonia.fluentmachine.exception;

/**
 * 流转执行异常
 */
public class TransitionException extends StateMachineException {
    public TransitionException(String format, Throwable cause, Object... args) {
        super(format, cause, args);
    }
}
