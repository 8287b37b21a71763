/*
 * Tests the trade lifecycle on machines built with UnTypeBuilderImpl. It covers start, fire by
 * trade number or by context, automatic transitions chained after a move, follow-up events fired
 * by an action, and retries of failed automatic transitions. It also covers loading saved trades
 * and how failures are wrapped and reported. The shared log records which actions ran.
 */
package cn.org.dalnonia.fluentmachine;

import cn.org.dalnonia.fluentmachine.builder.UnTypeBuilderImpl;
import cn.org.dalnonia.fluentmachine.context.Context;
import cn.org.dalnonia.fluentmachine.exception.ActionException;
import cn.org.dalnonia.fluentmachine.exception.ExistedTradeException;
import cn.org.dalnonia.fluentmachine.exception.StateMachineException;
import cn.org.dalnonia.fluentmachine.exception.TransitionException;
import cn.org.dalnonia.fluentmachine.saver.DefaultContextSaver;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TradeTest {
    /**
     * An instance field, so each test starts with an empty log under JUnit's default per-method
     * lifecycle.
     */
    private final List<String> log = new ArrayList<>();

    /**
     * NEW -pay[amount > 0]-> PAID -auto-> SHIPPED -return-> RETURNED, then forces "refund": RETURNED -refund-> REFUNDED.
     */
    private StateMachine<Object, Object, Map<String, Integer>> orderMachine(String machineId) {
        return new UnTypeBuilderImpl<Map<String, Integer>>(machineId)
            .states(s -> s.root("NEW", "new").state("PAID", "paid").state("SHIPPED", "shipped")
                .state("RETURNED", "returned").state("REFUNDED", "refunded"))
            .external(t -> t.from("NEW").to("PAID").on("pay")
                .guard(ctx -> ctx.getData().get("amount") > 0)
                .perform(e -> log.add(e.getSource() + "-" + e.getEvent() + "->" + e.getTarget())))
            .external(t -> t.from("PAID").to("SHIPPED").perform(e -> log.add("ship on " + e.getEvent())))
            .external(t -> t.from("SHIPPED").to("RETURNED").on("return").performAndFire("refund"))
            .external(t -> t.from("RETURNED").to("REFUNDED").on("refund").perform(e -> log.add("refunded")))
            .create();
    }

    private static Map<String, Integer> amount(int amount) {
        Map<String, Integer> data = new HashMap<>();
        data.put("amount", amount);
        return data;
    }

    @Test
    void startEntersTheFirstRootAndRefusesExistingOrBlankTradeNumbers() {
        StateMachine<Object, Object, Map<String, Integer>> machine = orderMachine("trade-start");
        Context<Map<String, Integer>> ctx = new Context<>("T1", amount(0));

        // start enters the first root, NEW, and also writes the machine id onto the context it was
        // given.
        assertEquals("NEW", machine.start(ctx));
        assertEquals("trade-start", ctx.getMachineId());
        assertEquals("NEW", machine.loadContext("T1").getStateId());
        // Reusing a trade number gives ExistedTradeException; an empty trade number fails with a
        // StateMachineException.
        assertThrows(ExistedTradeException.class, () -> machine.start(new Context<>("T1", amount(0))));
        assertThrows(StateMachineException.class, () -> machine.start(new Context<>("", amount(0))));
    }

    @Test
    void fireByTradeNumberRunsGuardActionsAutoChainAndFollowUpEvents() {
        StateMachine<Object, Object, Map<String, Integer>> machine = orderMachine("trade-fire");
        Context<Map<String, Integer>> ctx = new Context<>("T2", amount(0));
        machine.start(ctx);

        // An amount of 0 fails the guard, so the trade stays in NEW, fire returns NEW and no
        // action logs.
        assertEquals("NEW", machine.fire("T2", "pay"));
        assertTrue(log.isEmpty());

        // The next fire sees 10, so the saved trade shares this data map.
        ctx.getData().put("amount", 10);
        // pay reaches PAID, and the automatic PAID->SHIPPED follows in the same call, so fire
        // returns SHIPPED.
        assertEquals("SHIPPED", machine.fire("T2", "pay"));
        // return reaches RETURNED, then the follow-up refund event carries the trade on to
        // REFUNDED.
        assertEquals("REFUNDED", machine.fire("T2", "return"));
        // The automatic transition's action receives a null event, hence the entry ship on null.
        assertEquals("[NEW-pay->PAID, ship on null, refunded]", log.toString());
        assertEquals("REFUNDED", machine.loadContext("T2").getStateId());
        // Only REFUNDED remains as a top-level entry; its empty map means it has no regions.
        assertEquals("{REFUNDED={}}", machine.loadContext("T2").getStates().toString());
    }

    @Test
    void fireOnAContextFindsTheStateAndTakesNullAsTheAutomaticEvent() {
        StateMachine<Object, Object, Map<String, Integer>> machine = orderMachine("trade-context");
        Context<Map<String, Integer>> ctx = new Context<>("T3", amount(3));
        machine.start(ctx);
        // Fires on the context object itself: an amount of 3 passes the guard and the automatic
        // step again ends in SHIPPED.
        assertEquals("SHIPPED", machine.fire(null, ctx, "pay"));

        StateMachine<Object, Object, Object> auto = new UnTypeBuilderImpl<>("trade-auto")
            .states(s -> s.root("R", "root"))
            .external(t -> t.from("R").to("S").perform())
            .create();
        // T4 was never started. With a null event the automatic R->S transition runs, and the
        // trade ends saved in S, a state named only by the transition.
        assertEquals("S", auto.fire(null, new Context<>("T4", null), null));
        assertEquals("S", auto.loadContext("T4").getStateId());
    }

    @Test
    void fireAutoEventsRetriesAnAutomaticTransitionThatFailed() {
        int[] calls = {0};
        StateMachine<Object, Object, Object> machine = new UnTypeBuilderImpl<>("trade-retry")
            .states(s -> s.root("A", "a"))
            .external(t -> t.from("A").to("B").perform(e -> {
                // Fails only on the first call: calls goes from 0 to 1 with an exception, then
                // from 1 to 2 on success.
                if (calls[0]++ == 0) {
                    throw new IllegalStateException("not yet");
                }
            }))
            .create();

        // The automatic A->B runs inside start and fails there as a TransitionException.
        assertThrows(TransitionException.class, () -> machine.start(new Context<>("T5", null)));
        // fireAutoEvents runs the automatic transition again on the saved trade; the second
        // attempt succeeds, leaving B with calls at 2.
        assertEquals("B", machine.fireAutoEvents("T5"));
        assertEquals(2, calls[0]);
    }

    @Test
    void loadContextAndIsExistContextReadTheSavedTrade() {
        StateMachine<Object, Object, Map<String, Integer>> machine = orderMachine("trade-load");
        machine.start(new Context<>("T6", amount(7)));

        Context<Map> loaded = machine.loadContext("T6", Map.class);
        assertEquals(7, loaded.getData().get("amount"));
        assertTrue(machine.isExistContext("default", "T6"));
        // T7 was never started, so it is reported missing and loadContext returns null.
        assertFalse(machine.isExistContext("default", "T7"));
        assertNull(machine.loadContext("T7"));
    }

    @Test
    void anUnknownEventIsRefused() {
        StateMachine<Object, Object, Map<String, Integer>> machine = orderMachine("trade-unknown");
        machine.start(new Context<>("T8", amount(1)));
        // Both events are refused: fly has no transition at all, and return leaves only SHIPPED
        // while the trade is still in NEW.
        assertThrows(StateMachineException.class, () -> machine.fire("T8", "fly"));
        assertThrows(StateMachineException.class, () -> machine.fire("T8", "return"));
    }

    @Test
    void failingActionsAndGuardsEndInTransitionExceptionWithTheErrorKept() {
        StateMachine<Object, Object, Object> machine = new UnTypeBuilderImpl<>("trade-error")
            .states(s -> s.root("A", "a").onEnter("C", ctx -> {
                throw new IllegalStateException("cannot enter");
            }))
            .external(t -> t.from("A").to("B").on("boom").perform(e -> {
                throw new IllegalStateException("100% broken");
            }))
            .external(t -> t.from("A").to("B").on("check").guard(ctx -> {
                throw new IllegalStateException("guard broken");
            }).perform())
            .external(t -> t.from("A").to("C").on("enter").perform())
            .create();
        machine.start(new Context<>("T9", null));

        // The action's failure arrives as an ActionException inside a TransitionException, and the
        // same message is kept as the thread's last error.
        TransitionException action = assertThrows(TransitionException.class, () -> machine.fire("T9", "boom"));
        assertInstanceOf(ActionException.class, action.getCause());
        assertEquals(action.getMessage(), DefaultContextSaver.getError());
        assertTrue(action.getMessage().contains("from[A] to[B] by event[boom] error[ActionException]"), action.getMessage());

        TransitionException guard = assertThrows(TransitionException.class, () -> machine.fire("T9", "check"));
        // A guard failure sits two levels deep: the TransitionException's cause in turn has the
        // guard's exception as its cause.
        assertTrue(guard.getCause().getCause().getMessage().contains("guard broken"));
        TransitionException enter = assertThrows(TransitionException.class, () -> machine.fire("T9", "enter"));
        // The transition to C succeeds, but C's enter action fails, and the cause is the
        // ActionException that State builds, naming state C.
        assertTrue(enter.getCause().getMessage().startsWith("execute state[C] action["), enter.getCause().getMessage());
    }

    @Test
    void userEventsMayNotUseBuiltInNames() {
        UnTypeBuilderImpl<Object> builder = new UnTypeBuilderImpl<>("trade-reserved");
        // AutoEvent and ManualOp are built-in names, rejected while the builder is configured,
        // before create is called.
        assertThrows(StateMachineException.class, () -> builder.external(t -> t.from("A").to("B").on("AutoEvent").perform()));
        assertThrows(StateMachineException.class, () -> builder.states(s -> s.pretreatment("A", "ManualOp", null)));
    }
}
