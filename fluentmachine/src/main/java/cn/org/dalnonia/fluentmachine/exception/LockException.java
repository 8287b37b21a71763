/*
 * Signals, with a formatted message, that a context is locked or not found.
 */
package cn.org.dalnonia.fluentmachine.exception;

/**
 * 上下文已被锁定或不存在
 */
public class LockException extends StateMachineException {
    public LockException(String format, Object... args) {
        super(format, args);
    }
}
