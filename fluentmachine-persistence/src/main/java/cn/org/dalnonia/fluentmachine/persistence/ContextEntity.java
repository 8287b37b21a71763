/*
 * Holds one state machine context as plain strings, one per stored column, so a saver can bind
 * them directly as SQL parameters. ContextRepositoryImpl gets one from ContextHelper.toSaveContext
 * and reads the state, region states, context data, errors and switcher values from it for both
 * the context table and the log table. The setters return this, so an entity can be filled in a
 * single chained expression.
 */
package cn.org.dalnonia.fluentmachine.persistence;

import java.io.Serializable;

/**
 * ContextEntity: Context json 表达存储实体
 **/
public class ContextEntity implements Serializable {
    private String machineId;

    /**
     * 交易号
     */
    private String tradeNo;

    private String fireTransit;

    /**
     * 整体状态机状态
     */
    private String ctxState;

    /**
     * 各区子状态机状态
     */
    private String regionStates;

    /**
     * 交易数据
     */
    private String context;

    /**
     * 执行Action错误信息
     */
    private String errors;

    /**
     * 状态机切换器
     */
    private String switcher;

    public String getMachineId() {
        return machineId;
    }

    public String getTradeNo() {
        return tradeNo;
    }

    public String getFireTransit() {
        return fireTransit;
    }

    public String getCtxState() {
        return ctxState;
    }

    public String getRegionStates() {
        return regionStates;
    }

    public String getContext() {
        return context;
    }

    public String getErrors() {
        return errors;
    }

    public String getSwitcher() {
        return switcher;
    }

    /**
     * Each setter returns this rather than void so calls can be chained, for example new
     * ContextEntity().setMachineId(m).setTradeNo(t).
     */
    public ContextEntity setMachineId(String machineId) {
        this.machineId = machineId;
        return this;
    }

    public ContextEntity setTradeNo(String tradeNo) {
        this.tradeNo = tradeNo;
        return this;
    }

    public ContextEntity setFireTransit(String fireTransit) {
        this.fireTransit = fireTransit;
        return this;
    }

    public ContextEntity setCtxState(String ctxState) {
        this.ctxState = ctxState;
        return this;
    }

    public ContextEntity setRegionStates(String regionStates) {
        this.regionStates = regionStates;
        return this;
    }

    public ContextEntity setContext(String context) {
        this.context = context;
        return this;
    }

    public ContextEntity setErrors(String errors) {
        this.errors = errors;
        return this;
    }

    public ContextEntity setSwitcher(String switcher) {
        this.switcher = switcher;
        return this;
    }
}
