/*
 * Runs OrderMachine on the in-memory ContextTestSaver. It checks the recorded transition paths and
 * that a second start for the same trade is refused. It also checks that a held lock blocks both
 * another lock and firing until the holder unlocks.
 */
package cn.org.dalnonia.fluentmachine.persistence;

import cn.org.dalnonia.fluentmachine.StateMachine;
import cn.org.dalnonia.fluentmachine.context.Context;
import cn.org.dalnonia.fluentmachine.exception.ExistedTradeException;
import cn.org.dalnonia.fluentmachine.exception.LockException;
import cn.org.dalnonia.fluentmachine.persistence.OrderMachine.Order;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ContextTestSaverTest {
    @Test
    void keepsThePathsAndRefusesALockWhileAnotherVersionHoldsIt() {
        ContextTestSaver saver = new ContextTestSaver();
        saver.setLockDuration(60_000);
        StateMachine<Object, Object, Order> machine = OrderMachine.create(saver);
        machine.start(new Context<>("S1", new Order(3)));
        assertEquals("PAID", machine.fire("S1", "pay"));
        // Each path reads source-[event]->target, with <null> as the source of the start.
        assertEquals("<null>-[StartEvent]->NEW, NEW-[pay]->PAID", saver.getPaths(", "));
        assertThrows(ExistedTradeException.class, () -> machine.start(new Context<>("S1", new Order(3))));

        Context<Order> first = machine.loadContext("S1");
        Context<Order> second = machine.loadContext("S1");
        assertEquals(3, first.getData().amount);
        assertTrue(saver.lock(first, "v1", "ship"));
        // Unlike the SQL repository, which returns false, this saver throws when another version
        // holds the lock.
        assertThrows(LockException.class, () -> saver.lock(second, "v2", "ship"));
        assertThrows(LockException.class, () -> machine.fire("S1", "ship"));

        // first is given the version it locked with before unlock is called.
        first.setLockVersion("v1");
        assertTrue(saver.unlock(first));
        assertEquals("SHIPPED", machine.fire("S1", "ship"));
        assertEquals("REFUNDED", machine.fire("S1", "return"));
    }
}
