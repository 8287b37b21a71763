package cn.org.dalnonia.fluentmachine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 状态机注册表, 以状态机标识为键
 */
public class Machines {
    private static final Map<String, StateMachine> MACHINES = new ConcurrentHashMap<>();

    /**
     * A later machine with the same id replaces the earlier one.
     */
    public static void register(StateMachine machine) {
        MACHINES.put(machine.getMachineId(), machine);
    }

    /**
     * @param machineId 状态机标识
     * @return 注册的状态机, 不存在时为null
     */
    public static StateMachine get(String machineId) {
        return MACHINES.get(machineId);
    }
}
