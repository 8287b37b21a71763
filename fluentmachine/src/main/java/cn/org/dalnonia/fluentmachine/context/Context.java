/*
 * Carries one trade through the machine: its machine id and trade number, the overall state name,
 * the per-region states, the business data, error text, a switcher value, and the lock version and
 * expiry used by savers. Setters return this so that a context can be built in one chain, as
 * ContextHelper does.
 */
package cn.org.dalnonia.fluentmachine.context;

import java.util.ArrayList;
import java.util.List;

/**
 * 交易上下文
 *
 * @param <C> 上下文的数据业务类型
 */
public class Context<C> {
    private String machineId;

    /**
     * 交易号
     */
    private String tradeNo;

    /**
     * 整体状态机状态
     */
    private String stateId;

    /**
     * 顶层状态及各区子状态
     */
    private StatusMap states = new StatusMap();

    /**
     * 交易数据
     */
    private C data;

    /**
     * 执行Action错误信息
     */
    private String errors;

    /**
     * 状态机切换器
     */
    private String switcher;

    /**
     * "0" is the unlocked version for both savers and the SQL.
     */
    private String lockVersion = "0";

    /**
     * Defaults to 0. ContextHelper.copy keeps it, while toContext does not read it.
     */
    private long lockExpireSecond;

    public Context() {
    }

    /**
     * Leaves the machine id and state id null and the states map empty, and the lock version
     * starts at "0".
     */
    public Context(String tradeNo, C data) {
        this.tradeNo = tradeNo;
        this.data = data;
    }

    /**
     * @return 顶层状态, 然后各区域的当前状态
     */
    public List<String> findAllStateIds() {
        // Keys of the states map come first, then every value of each inner map in map order; e.g.
        // states {PAID={}} give [PAID].
        List<String> ids = new ArrayList<>(this.states.keySet());
        this.states.values().forEach(subs -> ids.addAll(subs.values()));
        return ids;
    }

    public boolean isOnState(String stateId) {
        // True when the name is a key of the states map or a value in any of its inner maps.
        return this.findAllStateIds().contains(stateId);
    }

    public String getMachineId() {
        return machineId;
    }

    public String getTradeNo() {
        return tradeNo;
    }

    public String getStateId() {
        return stateId;
    }

    public StatusMap getStates() {
        return states;
    }

    public C getData() {
        return data;
    }

    public String getErrors() {
        return errors;
    }

    public String getSwitcher() {
        return switcher;
    }

    public String getLockVersion() {
        return lockVersion;
    }

    public long getLockExpireSecond() {
        return lockExpireSecond;
    }

    /**
     * Setters return this, as in ContextEntity.
     */
    public Context<C> setMachineId(String machineId) {
        this.machineId = machineId;
        return this;
    }

    public Context<C> setTradeNo(String tradeNo) {
        this.tradeNo = tradeNo;
        return this;
    }

    public Context<C> setStateId(String stateId) {
        this.stateId = stateId;
        return this;
    }

    public Context<C> setStates(StatusMap states) {
        this.states = states;
        return this;
    }

    public Context<C> setData(C data) {
        this.data = data;
        return this;
    }

    public Context<C> setErrors(String errors) {
        this.errors = errors;
        return this;
    }

    public Context<C> setSwitcher(String switcher) {
        this.switcher = switcher;
        return this;
    }

    public Context<C> setLockVersion(String lockVersion) {
        this.lockVersion = lockVersion;
        return this;
    }

    public Context<C> setLockExpireSecond(long lockExpireSecond) {
        this.lockExpireSecond = lockExpireSecond;
        return this;
    }
}
