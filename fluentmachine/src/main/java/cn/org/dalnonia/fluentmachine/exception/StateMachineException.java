package cn.org.dalnonia.fluentmachine.exception;

/**
 * 状态机异常
 */
public class StateMachineException extends RuntimeException {
    /**
     * @param format 消息, 有args时为String.format的格式
     * @param args   格式参数
     */
    public StateMachineException(String format, Object... args) {
        super(format(format, args));
    }

    public StateMachineException(String format, Throwable cause, Object... args) {
        super(format(format, args), cause);
    }

    /**
     * A message without args is kept as it is, so a built message may hold '%'.
     */
    private static String format(String format, Object... args) {
        return args == null || args.length == 0 ? format : String.format(format, args);
    }
}
