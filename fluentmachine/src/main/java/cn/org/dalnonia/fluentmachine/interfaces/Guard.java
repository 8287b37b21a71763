package cn.org.dalnonia.fluentmachine.interfaces;

import cn.org.dalnonia.fluentmachine.context.Context;
import cn.org.dalnonia.fluentmachine.utils.LambdaUtil;

import java.io.Serializable;

/**
 * 转换守卫
 *
 * @param <C> 上下文的数据业务类型
 */
@FunctionalInterface
public interface Guard<C> extends Serializable {
    /**
     * @param ctx 上下文
     * @return false: 不执行转换
     */
    boolean test(Context<C> ctx) throws Exception;

    default String name() {
        return LambdaUtil.resolve(this);
    }
}
