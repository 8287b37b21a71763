package cn.org.dalnonia.fluentmachine.state;

/**
 * 具有名称的状态或事件
 */
public interface IName {
    String name();

    /**
     * @param obj 状态或事件
     * @return null: null, IName和Enum: name(), 其它: toString()
     */
    static String name(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof IName) {
            return ((IName) obj).name();
        }
        if (obj instanceof Enum) {
            return ((Enum) obj).name();
        }
        return obj.toString();
    }

    /**
     * @param obj 状态或事件
     * @return 显示文本
     */
    static String getDisplay(Object obj) {
        return String.valueOf(obj);
    }
}
