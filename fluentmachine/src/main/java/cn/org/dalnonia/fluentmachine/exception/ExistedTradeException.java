/*
 * Thrown with a formatted message when a trade number is already in use.
 */
package cn.org.dalnonia.fluentmachine.exception;

/**
 * 交易号已存在
 */
public class ExistedTradeException extends StateMachineException {
    public ExistedTradeException(String format, Object... args) {
        super(format, args);
    }
}
