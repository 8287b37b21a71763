package cn.org.dalnonia.fluentmachine.persistence;

import cn.org.dalnonia.fluentmachine.context.TradeState;
import cn.org.dalnonia.fluentmachine.saver.ContextSaver;

import java.util.List;

import javax.sql.DataSource;

/**
 * ContextRepository: 上下文存盘处理接口
 **/
public interface ContextRepository extends ContextSaver {
    /**
     * Used by the one-argument factory. Every query also filters on env, so a repository built for
     * another env cannot see these contexts.
     */
    String ENV_DEFAULT                 = "default";
    /**
     * Both the one- and two-argument factories use these default table names. Only the
     * four-argument factory can point at other tables.
     */
    String T_FLUENT_MACHINE_CTX = "fluent_machine_ctx";
    String T_FLUENT_MACHINE_LOG = "fluent_machine_log";

    /**
     * 获取默认的上下文持久化对像
     *
     * @param dataSource
     * @return
     */
    static ContextRepository repository(DataSource dataSource) {
        return new ContextRepositoryImpl(ENV_DEFAULT, dataSource, T_FLUENT_MACHINE_CTX, T_FLUENT_MACHINE_LOG);
    }

    /**
     * 获取指定环境的上下文持久化对像
     *
     * @param env        指定环境名
     * @param dataSource
     * @return
     */
    static ContextRepository repository(String env, DataSource dataSource) {
        return new ContextRepositoryImpl(env, dataSource, T_FLUENT_MACHINE_CTX, T_FLUENT_MACHINE_LOG);
    }

    /**
     * 获取指定环境和指定存储表名的上下文持久化对像
     *
     * @param env        指定环境名
     * @param dataSource
     * @param ctxTable   上下文表名
     * @param logTable   上下文状态日志表名
     * @return
     */
    static ContextRepository repository(String env, DataSource dataSource, String ctxTable, String logTable) {
        // The table names are joined straight into the SQL text, so they must be plain
        // identifiers.
        return new ContextRepositoryImpl(env, dataSource, ctxTable, logTable);
    }

    /**
     * 根据状态获取交易信息
     *
     * @param machineId 待查的状态机id
     * @param stateId   待查的交易状态
     * @param id        分页查询id
     * @param rows      分页查询限制个数
     * @return
     */
    List<TradeState> findTradesByStatus(String machineId, String stateId, long id, int rows);

    /**
     * 扫描超时交易号
     * <p>
     * 支持指定要查找的状态;未指定的情况下，默认为所有状态
     *
     * @param machineId  状态机id
     * @param minTimeout 最小扫描时间，单位秒
     * @param maxTimeout 最大扫描时间，单位秒
     * @param isIn       要过虑的状态是否为IN的方式, true：状态在states内, false: 状态不在states内
     * @param states     要过虑的状态， 未指定的情况下查询所有状态
     * @param id         分页查询id
     * @param rows       分页查询限制个数
     */
    List<TradeState> findTimeoutTradeNo(String machineId, long minTimeout, long maxTimeout,
                                        boolean isIn, Object[] states, long id, int rows);
}
