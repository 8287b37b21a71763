/*
 * Pretreatment failure, built either from a formatted message alone or together with an underlying
 * cause.
 */
package cn.org.dalnonia.fluentmachine.exception;

/**
 * 前处理异常
 */
public class PretreatmentException extends StateMachineException {
    public PretreatmentException(String format, Object... args) {
        super(format, args);
    }

    public PretreatmentException(String format, Throwable cause, Object... args) {
        super(format, cause, args);
    }
}
