/*
 * Transition action that receives an EventContext and may throw any Exception; name() defaults to
 * what LambdaUtil.resolve returns for this instance.
 */
package cn.org.dalnonia.fluentmachine.interfaces;

import cn.org.dalnonia.fluentmachine.context.EventContext;
import cn.org.dalnonia.fluentmachine.utils.LambdaUtil;

import java.io.Serializable;

/**
 * 转换时执行的动作
 *
 * @param <C> 上下文的数据业务类型
 */
@FunctionalInterface
public interface EventAction<C> extends Serializable {
    void execute(EventContext<C> ctx) throws Exception;

    default String name() {
        return LambdaUtil.resolve(this);
    }
}
