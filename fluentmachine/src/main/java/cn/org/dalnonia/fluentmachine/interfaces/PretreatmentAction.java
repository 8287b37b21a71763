package cn.org.dalnonia.fluentmachine.interfaces;

import java.io.Serializable;
import java.util.function.Supplier;

/**
 * 事件触发前的前处理动作
 */
@FunctionalInterface
public interface PretreatmentAction extends Serializable {
    /**
     * @param producer 前处理参数生成器
     */
    void execute(Supplier producer) throws Exception;
}
