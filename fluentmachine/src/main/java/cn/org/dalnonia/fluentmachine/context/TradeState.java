/*
 * Mutable bean for one trade's stored record: an id, the machine and trade numbers, the current
 * top-level state name, the full StatusMap of states and regions, and creation and modification
 * times, all exposed through plain getters and setters.
 */
package cn.org.dalnonia.fluentmachine.context;

import java.util.Date;

/**
 * 交易状态信息
 */
public class TradeState {
    /**
     * A primitive long, so an unset id reads as 0, never null.
     */
    private long id;

    private String machineId;

    private String tradeNo;

    private String stateId;

    /**
     * Stays null until setStates is called; nothing here creates a StatusMap.
     */
    private StatusMap states;

    private Date gmtCreated;

    private Date gmtModified;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMachineId() {
        return machineId;
    }

    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }

    public String getTradeNo() {
        return tradeNo;
    }

    public void setTradeNo(String tradeNo) {
        this.tradeNo = tradeNo;
    }

    public String getStateId() {
        return stateId;
    }

    public void setStateId(String stateId) {
        this.stateId = stateId;
    }

    public StatusMap getStates() {
        return states;
    }

    public void setStates(StatusMap states) {
        this.states = states;
    }

    public Date getGmtCreated() {
        return gmtCreated;
    }

    public void setGmtCreated(Date gmtCreated) {
        this.gmtCreated = gmtCreated;
    }

    public Date getGmtModified() {
        return gmtModified;
    }

    public void setGmtModified(Date gmtModified) {
        this.gmtModified = gmtModified;
    }
}
