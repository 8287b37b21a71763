package cn.org.dalnonia.fluentmachine;

import cn.org.dalnonia.fluentmachine.context.Context;

import java.util.function.Supplier;

/**
 * 状态机
 *
 * @param <S> 状态类型
 * @param <E> 事件类型
 * @param <C> 上下文的数据业务类型
 */
public interface StateMachine<S, E, C> {
    /**
     * @return 状态机标识
     */
    String getMachineId();

    /**
     * 启动一个交易: 进入第一个根状态, 存盘, 然后执行自动流转
     *
     * @param ctx 上下文
     * @return 最终到达的状态
     */
    S start(Context<C> ctx);

    /**
     * 在指定上下文上触发事件
     *
     * @param stateId 触发的状态, 为null时从上下文和根状态上查找
     * @param ctx     上下文
     * @param event   事件, 为null时为自动事件
     * @return 最终到达的状态
     */
    S fire(S stateId, Context<C> ctx, E event);

    /**
     * 根据交易号依次触发事件
     *
     * @param tradeNo 交易号
     * @param events  事件列表
     * @return 最终到达的状态
     */
    S fire(String tradeNo, E... events);

    /**
     * 前处理 + fire
     *
     * @param tradeNo  交易号
     * @param event    事件
     * @param producer 前处理参数生成器
     * @return 最终到达的状态, 前处理guard不通过时为null
     */
    S fireByPretreatment(String tradeNo, E event, Supplier producer);

    /**
     * 根据交易号触发自动事件
     *
     * @param tradeNo 交易号
     * @return 最终到达的状态
     */
    S fireAutoEvents(String tradeNo);

    /**
     * 加载交易上下文
     *
     * @param tradeNo 交易号
     * @param <DATA>  业务数据类型
     * @return 上下文
     */
    <DATA> Context<DATA> loadContext(String tradeNo);

    /**
     * 加载交易上下文, 业务数据类型为dataClass
     *
     * @param tradeNo   交易号
     * @param dataClass 业务数据类型
     * @param <DATA>    业务数据类型
     * @return 上下文
     */
    <DATA> Context<DATA> loadContext(String tradeNo, Class<DATA> dataClass);

    /**
     * @param env     环境名
     * @param tradeNo 交易号
     * @return 交易是否已存在
     */
    boolean isExistContext(String env, String tradeNo);

    /**
     * @return PlantUML活动图文本
     */
    String plantUml();
}
