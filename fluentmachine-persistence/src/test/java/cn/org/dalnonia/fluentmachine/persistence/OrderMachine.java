/*
 * Builds the order machine shared by the persistence tests and plugs a given ContextSaver into it,
 * so the same transitions run on both the SQL repository and the in-memory saver.
 */
package cn.org.dalnonia.fluentmachine.persistence;

import cn.org.dalnonia.fluentmachine.AMachine;
import cn.org.dalnonia.fluentmachine.StateMachine;
import cn.org.dalnonia.fluentmachine.builder.UnTypeBuilder;
import cn.org.dalnonia.fluentmachine.interfaces.MachineStatus;
import cn.org.dalnonia.fluentmachine.saver.ContextSaver;

/**
 * NEW -pay-> PAID -ship-> SHIPPED -return-> RETURNED, which fires refund on to REFUNDED; its context
 * class read from AMachine's C.
 */
class OrderMachine extends AMachine<OrderMachine.Order> {
    /**
     * Stored as the machine id, and passed by the tests when they query the repository directly.
     */
    static final String ID = "persist-order";

    /**
     * Gson writes the single amount field, so Order(5) is stored as {"amount":5}.
     */
    public static class Order {
        int amount;

        Order(int amount) {
            this.amount = amount;
        }
    }

    @Override
    public String machineId() {
        return ID;
    }

    @Override
    public void build(UnTypeBuilder<Order> builder) {
        // Only NEW, PAID and SHIPPED get descriptions here. RETURNED and REFUNDED come into
        // existence when to() names them.
        builder.states(s -> s.root("NEW", "new").state("PAID", "paid").state("SHIPPED", "shipped"))
            .external(t -> t.from("NEW").to("PAID").on("pay").perform())
            .external(t -> t.from("PAID").to("SHIPPED").on("ship").perform())
            .external(t -> t.from("SHIPPED").to("RETURNED").on("return").performAndFire("refund"))
            .external(t -> t.from("RETURNED").to("REFUNDED").on("refund").perform());
    }

    /**
     * The cast assumes the built machine also implements MachineStatus, through which the saver is
     * set after the build.
     */
    static StateMachine<Object, Object, Order> create(ContextSaver saver) {
        StateMachine<Object, Object, Order> machine = new OrderMachine().create();
        ((MachineStatus) machine).setSaver(saver);
        return machine;
    }
}
