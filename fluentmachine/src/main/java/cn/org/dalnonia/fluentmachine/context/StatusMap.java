package cn.org.dalnonia.fluentmachine.context;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 交易的顶层状态; REGION状态的值为各区域起始状态 -> 区域当前状态, 其它状态的值为空
 */
public class StatusMap extends LinkedHashMap<String, Map<String, String>> {
}
