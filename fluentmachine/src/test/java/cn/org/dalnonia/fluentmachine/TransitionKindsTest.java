/*
 * Exercises the machine's transition kinds: internal, choice, region, enter and exit hooks, and
 * pretreatment. Each test builds a machine with the untyped builder, starts a context under a key,
 * fires events by that key, and checks the returned state id, the stored state map, the context
 * data, or the shared callback log.
 */
package cn.org.dalnonia.fluentmachine;

import cn.org.dalnonia.fluentmachine.builder.UnTypeBuilderImpl;
import cn.org.dalnonia.fluentmachine.context.Context;
import cn.org.dalnonia.fluentmachine.exception.PretreatmentException;
import cn.org.dalnonia.fluentmachine.exception.StateMachineException;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class TransitionKindsTest {
    /**
     * Callbacks append here, and tests compare its toString. JUnit Jupiter's default per-method
     * lifecycle gives each test a fresh list.
     */
    private final List<String> log = new ArrayList<>();

    @Test
    void internalTransitionRunsItsActionsAndKeepsTheState() {
        StateMachine<Object, Object, Map<String, Integer>> machine = new UnTypeBuilderImpl<Map<String, Integer>>("kind-internal")
            .states(s -> s.root("OPEN", "open").onExit("OPEN", ctx -> log.add("exit")).onEnter("OPEN", ctx -> log.add("enter")))
            .internal(t -> t.from("OPEN").on("add").perform(e -> e.getContext().getData().merge("count", 1, Integer::sum)))
            .create();
        machine.start(new Context<>("K1", new HashMap<>()));
        // Starting runs OPEN's enter action, as the enter-hook test shows, so the log is cleared
        // to leave only what the internal firing does.
        log.clear();

        // merge stores 1 on its first run and adds 1 after that, so the expected count of 2 means
        // the perform action ran twice during this call.
        assertEquals("OPEN", machine.fire("K1", "add", "add"));
        assertEquals(2, machine.loadContext("K1", Map.class).getData().get("count"));
        // The state map still shows OPEN with no sub-states, and the empty log shows no exit or
        // enter hook ran for the internal transition.
        assertEquals("{OPEN={}}", machine.loadContext("K1").getStates().toString());
        assertEquals("[]", log.toString());
    }

    @Test
    void choiceTakesTheFirstPassingBranchElseLast() {
        // Branches are tried in declaration order. 95 passes >=90 and gives A. 85 fails that but
        // passes >=60 and gives B, so the later >=80 branch never wins for it. 10 fails every
        // guard and falls to last, giving F.
        StateMachine<Object, Object, Map<String, Integer>> machine = new UnTypeBuilderImpl<Map<String, Integer>>("kind-choice")
            .states(s -> s.root("SCORE", "score"))
            .choices(t -> t.from("SCORE").on("grade")
                .when(ctx -> ctx.getData().get("score") >= 90, "A").action(e -> log.add("A"))
                .when(ctx -> ctx.getData().get("score") >= 60, "B").action(e -> log.add("B"))
                .when(ctx -> ctx.getData().get("score") >= 80, "X")
                .last("F", e -> log.add("F")))
            .create();
        // Each score gets its own context key, C0 to C2, on the same machine.
        int[] scores = {95, 85, 10};
        for (int i = 0; i < scores.length; i++) {
            Map<String, Integer> data = new HashMap<>();
            data.put("score", scores[i]);
            machine.start(new Context<>("C" + i, data));
            machine.fire("C" + i, "grade");
        }
        assertEquals("[A, B, F]", log.toString());
        assertEquals("F", machine.loadContext("C2").getStateId());
    }

    @Test
    void regionStateFiresOnlyWhenEveryRegionSitsOnItsEndState() {
        // Maps each region's start state to the state it must reach. LinkedHashMap keeps PAY
        // before PACK in the toString checks.
        Map<Object, Object> regions = new LinkedHashMap<>();
        regions.put("PAY", "PAID");
        regions.put("PACK", "PACKED");
        StateMachine<Object, Object, Object> machine = new UnTypeBuilderImpl<>("kind-region")
            .states(s -> s.root("NEW", "new").region("WORK", "work", regions))
            .external(t -> t.from("NEW").to("WORK").on("go").perform())
            .external(t -> t.from("PAY").to("PAID").on("pay").perform())
            .external(t -> t.from("PACK").to("PACKED").on("pack").perform())
            .external(t -> t.from("WORK").to("DONE").on("finish").perform())
            .create();
        machine.start(new Context<>("R1", null));

        assertEquals("WORK", machine.fire("R1", "go"));
        // Entering WORK places every region on its own start state.
        assertEquals("{WORK={PAY=PAY, PACK=PACK}}", machine.loadContext("R1").getStates().toString());
        // Firing inside a region returns that region's new state, not WORK.
        assertEquals("PAID", machine.fire("R1", "pay"));
        assertEquals("{WORK={PAY=PAID, PACK=PACK}}", machine.loadContext("R1").getStates().toString());
        // finish is refused while PACK has not reached PACKED.
        assertThrows(StateMachineException.class, () -> machine.fire("R1", "finish"));

        assertEquals("PACKED", machine.fire("R1", "pack"));
        assertEquals("DONE", machine.fire("R1", "finish"));
        // Leaving the region state drops its region entries.
        assertEquals("{DONE={}}", machine.loadContext("R1").getStates().toString());
    }

    @Test
    void enterAndExitActionsRunAroundTheTransitionAction() {
        StateMachine<Object, Object, Object> machine = new UnTypeBuilderImpl<>("kind-enter")
            .states(s -> s.root("A", "a")
                .onEnter("A", ctx -> log.add("enter " + ctx.getState() + " by " + ctx.getEvent()))
                .onExit("A", ctx -> log.add("exit " + ctx.getState()))
                .onEnter("B", ctx -> log.add("enter " + ctx.getState() + " by " + ctx.getEvent())))
            .external(t -> t.from("A").to("B").on("go").perform(e -> log.add("action")))
            .create();
        machine.start(new Context<>("E1", null));
        machine.fire("E1", "go");
        // Start enters A with the StartEvent event. Firing go then runs exit of A, the transition
        // action, and enter of B, in that order.
        assertEquals("[enter A by StartEvent, exit A, action, enter B by go]", log.toString());
    }

    @Test
    void pretreatmentRunsItsActionsThenFiresWhenTheGuardPasses() {
        StateMachine<Object, Object, Map<String, Integer>> machine = new UnTypeBuilderImpl<Map<String, Integer>>("kind-pre")
            .states(s -> s.root("WAIT", "wait")
                .pretreatment("WAIT", "pay", ctx -> ctx.getData().get("paid") >= 10,
                    producer -> log.add("got " + producer.get())))
            .external(t -> t.from("WAIT").to("PAID").on("pay").perform())
            .create();
        Map<String, Integer> data = new HashMap<>();
        data.put("paid", 5);
        machine.start(new Context<>("P1", data));

        // With paid at 5 the guard fails: the call returns null and the state stays WAIT, yet the
        // action still logs "got 5".
        assertNull(machine.fireByPretreatment("P1", "pay", () -> 5));
        assertEquals("WAIT", machine.loadContext("P1").getStateId());
        // Raising paid to 10 lets the guard pass on the next call.
        data.put("paid", 10);
        assertEquals("PAID", machine.fireByPretreatment("P1", "pay", () -> 10));
        assertEquals("[got 5, got 10]", log.toString());
        // Once in PAID, no pretreatment is registered for that state, so the call throws.
        assertThrows(PretreatmentException.class, () -> machine.fireByPretreatment("P1", "pay", () -> 1));
        // No pretreatment exists for the refund event either.
        assertThrows(PretreatmentException.class, () -> machine.fireByPretreatment("P1", "refund", () -> 1));
    }
}
