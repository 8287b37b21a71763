/*
 * Tests machine construction through the fluent builders. Building twice under one id leaves the
 * later machine registered. A subclass of AMachine takes its data class from its type argument.
 * plantUml and PlantUml.text render states, transitions, choices, regions and pretreatments.
 */
package cn.org.dalnonia.fluentmachine;

import cn.org.dalnonia.fluentmachine.builder.StateMachineImpl;
import cn.org.dalnonia.fluentmachine.builder.UnTypeBuilder;
import cn.org.dalnonia.fluentmachine.builder.UnTypeBuilderImpl;
import cn.org.dalnonia.fluentmachine.context.Context;
import cn.org.dalnonia.fluentmachine.interfaces.MachineStatus;
import cn.org.dalnonia.fluentmachine.utils.PlantUml;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MachineBuildTest {
    static class Order {
        int amount;
    }

    /**
     * An intermediate generic layer, so the test checks that Order is still found as the data
     * class through BaseMachine's own type variable.
     */
    static abstract class BaseMachine<T> extends AMachine<T> {
    }

    static class OrderMachine extends BaseMachine<Order> {
        @Override
        public String machineId() {
            return "order-machine";
        }

        @Override
        public void build(UnTypeBuilder<Order> builder) {
            // The guard reads Order.amount, so pay moves NEW to PAID only when the amount is
            // positive.
            builder.states(s -> s.root("NEW", "new order").state("PAID", "paid"))
                .external(t -> t.from("NEW").to("PAID").on("pay").guard(ctx -> ctx.getData().amount > 0).perform());
        }
    }

    @Test
    void builderCreatesAndRegistersTheMachine() {
        // A first machine under build-1, which the second build with the same id replaces in the
        // registry.
        StateMachine<Object, Object, Map<String, Object>> first = new UnTypeBuilderImpl<Map<String, Object>>("build-1")
            .states(s -> s.root("A", "start"))
            .create();
        StateMachine<Object, Object, Map<String, Object>> machine = new UnTypeBuilderImpl<Map<String, Object>>("build-1")
            .states(s -> s.root("A", "start").state("B", "end"))
            .external(t -> t.from("A").to("B").on("go").perform())
            .create();

        // Machines.get returns the latest machine built under the id.
        assertSame(machine, Machines.get("build-1"));
        // start enters the first root A and returns its name; fire by trade number then finds the
        // trade that start saved.
        assertEquals("A", machine.start(new Context<>("T1", new HashMap<>())));
        assertEquals("B", machine.fire("T1", "go"));
        assertTrue(first != machine);
    }

    @Test
    void subclassOfAMachineTakesItsContextClassFromC() {
        StateMachine<Object, Object, Order> machine = new OrderMachine().create();
        // The cast works because the built machine also implements MachineStatus.
        assertEquals(Order.class, ((MachineStatus) machine).getContextClass());

        Order order = new Order();
        order.amount = 5;
        // An amount of 5 passes the guard, and loadContext later returns the very Order instance
        // that start was given.
        machine.start(new Context<>("O1", order));
        assertEquals("PAID", machine.fire("O1", "pay"));
        assertSame(order, machine.loadContext("O1").getData());
    }

    @Test
    void plantUmlDrawsStatesTransitionsChoicesRegionsAndPretreatments() {
        // One region, starting at A1 and ending at A2, for the parallel state P.
        Map<Object, Object> regions = new HashMap<>();
        regions.put("A1", "A2");
        StateMachine<Object, Object, Object> machine = new UnTypeBuilderImpl<>("uml-1")
            .states(s -> s.root("S", "start here").state("D", "done").region("P", "parallel", regions)
                .pretreatment("S", "check", null, producer -> producer.get()))
            .external(t -> t.from("S").to("P").on("go").perform())
            .external(t -> t.from("A1").to("A2").on("a").perform())
            .choices(t -> t.from("P").when(ctx -> true, "D").last("S"))
            .create();

        String uml = machine.plantUml();
        assertTrue(uml.startsWith("@startuml\ntitle uml-1\n"), uml);
        assertTrue(uml.contains("(*) --> \"start here\" as S\n"), uml);
        // An external transition with no guard and no action is labelled <<TRUE>> and Do
        // nothing().
        assertTrue(uml.contains("S -->[<<TRUE>>\\nFiredBy go\\nDo nothing()] \"parallel\" as P\n"), uml);
        // Fork bars are named after the region state: FORK_P_START leads to each region's start,
        // and each region's end leads to FORK_P_END.
        assertTrue(uml.contains("P --> ===FORK_P_START===\n"), uml);
        assertTrue(uml.contains("===FORK_P_START=== --> \"A1\" as A1\n"), uml);
        assertTrue(uml.contains("A2 --> ===FORK_P_END===\n"), uml);
        // P's choice has no event, so it is labelled <<AUTO>>, and its last branch uses a blue
        // arrow, unlike the plain arrows of the named-event choices below.
        assertTrue(uml.contains("if \"FiredBy <<AUTO>>\" then\n -[#blue]->[last\\nDo_nothing()] S\nelse\n"), uml);
        // Pretreatments start from a node named after their state plus _Pretreatment, drawn with a
        // green arrow.
        assertTrue(uml.contains("S_Pretreatment -[#green]->["), uml);
        assertTrue(uml.endsWith("@enduml"), uml);

        // Choice arrows of a named event carry no <<AUTO>>, and two choice states that lead to each other end.
        StateMachine<Object, Object, Object> loop = new UnTypeBuilderImpl<>("uml-2")
            .states(s -> s.root("X", "x").state("Y", "y"))
            .choices(t -> t.from("X").on("go").when(ctx -> true, "Y").last("X"))
            .choices(t -> t.from("Y").on("back").when(ctx -> true, "X").last("Y"))
            .create();
        String loopUml = loop.plantUml();
        assertTrue(loopUml.contains("if \"FiredBy go\" then\n -->[last\\nDo_nothing()] X\nelse\n"), loopUml);
        assertTrue(loopUml.contains("if \"FiredBy back\" then\n -->[last\\nDo_nothing()] Y\nelse\n"), loopUml);

        // The text listing heads region states as Fork State and keys an eventless choice as
        // AutoEvent.
        String text = PlantUml.text((StateMachineImpl) machine);
        assertTrue(text.contains("State:S\n\t\tTransition:S-[go, EXTERNAL]->P\n"), text);
        assertTrue(text.contains("Fork State:P\n\t\tTransition:P-[AutoEvent, CHOICE]->S\n"), text);
    }
}
