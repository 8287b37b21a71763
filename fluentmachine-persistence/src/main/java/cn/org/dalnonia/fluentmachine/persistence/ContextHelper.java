/*
 * Converts a Context to and from its stored form, with every conversion going through the shared
 * JsonKit.kit so that JSON written by one method is read back by the others. toSaveContext
 * flattens a context into a ContextEntity, storing the state name plus JSON text for the region
 * states and the trade data. toContext rebuilds a context from a database row, reading each column
 * by its ContextRepositorySql name. copy makes an independent context by sending the states and
 * the data through a JSON round trip.
 */
package cn.org.dalnonia.fluentmachine.persistence;

import cn.org.dalnonia.fluentmachine.context.Context;
import cn.org.dalnonia.fluentmachine.context.StatusMap;
import cn.org.dalnonia.fluentmachine.state.IName;

import java.util.Map;

/**
 * ContextHelper: Context与存储实体、数据行之间的转换
 **/
public class ContextHelper {
    /**
     * 转换为存储实体, 状态和交易数据为json
     *
     * @param ctx 上下文
     * @return 存储实体
     */
    public static ContextEntity toSaveContext(Context ctx) {
        // The lock version and lock expiry are not carried into the entity here.
        return new ContextEntity()
                .setMachineId(ctx.getMachineId())
                .setTradeNo(ctx.getTradeNo())
                .setCtxState(IName.name(ctx.getStateId()))
                .setRegionStates(JsonKit.kit.toJson(ctx.getStates()))
                .setContext(JsonKit.kit.toJson(ctx.getData()))
                .setErrors(ctx.getErrors())
                .setSwitcher(ctx.getSwitcher());
    }

    /**
     * 由CTX_ALL_FIELDS字段的数据行得到上下文
     *
     * @param row   数据行
     * @param klass 交易数据类型
     * @return 上下文, 保留锁版本
     */
    public static <DATA> Context<DATA> toContext(Map<String, Object> row, Class<DATA> klass) {
        // Every column is cast to String, so a non-text value in any of them fails with
        // ClassCastException. Lock expiry is not read from the row and stays 0.
        return new Context<DATA>()
                .setMachineId((String) row.get(ContextRepositorySql.F_MACHINE_ID))
                .setTradeNo((String) row.get(ContextRepositorySql.F_TRADE_NO))
                .setStateId((String) row.get(ContextRepositorySql.F_CTX_STATE))
                .setStates(JsonKit.kit.fromJson((String) row.get(ContextRepositorySql.F_REGION_STATES), StatusMap.class))
                .setData(JsonKit.kit.fromJson((String) row.get(ContextRepositorySql.F_CONTEXT), klass))
                .setErrors((String) row.get(ContextRepositorySql.F_ERRORS))
                .setSwitcher((String) row.get(ContextRepositorySql.F_SWITCHER))
                .setLockVersion((String) row.get(ContextRepositorySql.F_LOCK_VERSION));
    }

    /**
     * 深拷贝: 状态和交易数据经json复制, 保留锁字段
     *
     * @param ctx 上下文
     * @return 拷贝, ctx为null时为null
     */
    public static <DATA> Context<DATA> copy(Context<DATA> ctx) {
        if (ctx == null) {
            return null;
        }
        // The data is rebuilt as its own runtime class rather than the declared type, so a
        // subclass instance copies as that subclass. Null data skips the round trip, because
        // data.getClass() would fail on null.
        Object data = ctx.getData();
        return new Context<DATA>()
                .setMachineId(ctx.getMachineId())
                .setTradeNo(ctx.getTradeNo())
                .setStateId(ctx.getStateId())
                .setStates(JsonKit.kit.fromJson(JsonKit.kit.toJson(ctx.getStates()), StatusMap.class))
                .setData(data == null ? null : (DATA) JsonKit.kit.fromJson(JsonKit.kit.toJson(data), data.getClass()))
                .setErrors(ctx.getErrors())
                .setSwitcher(ctx.getSwitcher())
                .setLockVersion(ctx.getLockVersion())
                .setLockExpireSecond(ctx.getLockExpireSecond());
    }
}
