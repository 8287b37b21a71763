/*
 * Exercises ContextRepository against a live JDBC database through the OrderMachine flow, checking
 * the stored rows directly with JdbcTemplate. Each test first recreates the schema from
 * fluent_machine.sql and empties the context and log tables. The first test covers saving, the
 * transition log, loading, separation by environment and locking. The second covers state queries
 * with id paging and idle-time queries on gmt_modified.
 */
package cn.org.dalnonia.fluentmachine.persistence;

import cn.org.dalnonia.fluentmachine.StateMachine;
import cn.org.dalnonia.fluentmachine.context.Context;
import cn.org.dalnonia.fluentmachine.context.TradeState;
import cn.org.dalnonia.fluentmachine.exception.LockException;
import cn.org.dalnonia.fluentmachine.persistence.OrderMachine.Order;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs against the MariaDB that .ci/mariadb starts; the settings fluentmachine.jdbc.url, .user and
 * .password point elsewhere.
 */
class ContextRepositoryTest {
    private final DriverManagerDataSource dataSource = new DriverManagerDataSource(
        System.getProperty("fluentmachine.jdbc.url", "jdbc:mariadb://localhost:3306/fluentmachine"),
        System.getProperty("fluentmachine.jdbc.user", "fluentmachine"),
        System.getProperty("fluentmachine.jdbc.password", "fluentmachine"));

    private final JdbcTemplate jdbc = new JdbcTemplate(this.dataSource);

    private final ContextRepository repository = ContextRepository.repository(this.dataSource);

    private final StateMachine<Object, Object, Order> machine = OrderMachine.create(this.repository);

    @BeforeEach
    void createTables() {
        // The script runs before every test and the two deletes follow it, so each test starts
        // with both tables empty whatever earlier runs left behind.
        new ResourceDatabasePopulator(new ClassPathResource("fluent_machine.sql")).execute(this.dataSource);
        this.jdbc.update("DELETE FROM fluent_machine_ctx");
        this.jdbc.update("DELETE FROM fluent_machine_log");
    }

    @Test
    void tradesAreSavedWithALogRowLockedAndLoadedPerEnvironment() {
        this.machine.start(new Context<>("D1", new Order(5)));
        assertEquals("PAID", this.machine.fire("D1", "pay"));

        // After start and pay, the row holds the state name, the region states and the trade data
        // as Gson JSON, plus lock_version "0".
        Map<String, Object> row = this.jdbc.queryForMap(
            "SELECT ctx_state, region_states, context, lock_version FROM fluent_machine_ctx WHERE trade_no = ?", "D1");
        assertEquals("PAID", row.get("ctx_state"));
        assertEquals("{\"PAID\":{}}", row.get("region_states"));
        assertEquals("{\"amount\":5}", row.get("context"));
        assertEquals("0", row.get("lock_version"));
        // Log rows come back in id order: start records StartEvent with no source state, then pay
        // records NEW to PAID.
        assertEquals("[StartEvent <null> NEW, pay NEW PAID]", this.jdbc.queryForList(
            "SELECT fire_event, source_state, target_state FROM fluent_machine_log WHERE trade_no = ? ORDER BY id", "D1")
            .stream().map(log -> log.get("fire_event") + " " + log.get("source_state") + " " + log.get("target_state"))
            .collect(Collectors.toList()).toString());

        Context<Order> ctx = this.machine.loadContext("D1");
        assertEquals(5, ctx.getData().amount);
        assertEquals("PAID", ctx.getStateId());
        assertTrue(this.machine.isExistContext("default", "D1"));
        // Rows are kept per environment: the machine's repository sees D1 under default, while a
        // repository built for other does not.
        assertFalse(ContextRepository.repository("other", this.dataSource).isExistContext(OrderMachine.ID, "D1"));

        // Both contexts are loaded at the same lock version. Locking the first with v1 succeeds,
        // and the stale second context gets false rather than an exception.
        Context<Order> other = this.machine.loadContext("D1");
        assertTrue(this.repository.lock(ctx, "v1", "ship"));
        assertFalse(this.repository.lock(other, "v2", "ship"));
        // While the trade is locked, loading with false and firing both throw LockException, but
        // loading with true still returns the trade.
        assertThrows(LockException.class, () -> this.repository.loadContext(OrderMachine.ID, "D1", false, Order.class));
        assertThrows(LockException.class, () -> this.machine.fire("D1", "ship"));
        assertEquals("PAID", this.repository.loadContext(OrderMachine.ID, "D1", true, Order.class).getStateId());

        assertTrue(this.repository.unlock(ctx));
        assertEquals("SHIPPED", this.machine.fire("D1", "ship"));

        // One return fire ends at REFUNDED because the return transition fires refund, and the
        // stored lock version is back to 0.
        assertEquals("REFUNDED", this.machine.fire("D1", "return"));
        row = this.jdbc.queryForMap("SELECT ctx_state, lock_version FROM fluent_machine_ctx WHERE trade_no = ?", "D1");
        assertEquals("REFUNDED", row.get("ctx_state"));
        assertEquals("0", row.get("lock_version"));
    }

    @Test
    void tradesAreFoundByStateWithPagingAndByTimeout() {
        for (int i = 1; i <= 4; i++) {
            this.machine.start(new Context<>("Q" + i, new Order(i)));
        }
        // After this, Q4 is PAID and only Q1 to Q3 remain in NEW.
        this.machine.fire("Q4", "pay");

        List<TradeState> page = this.repository.findTradesByStatus(OrderMachine.ID, "NEW", 0, 2);
        assertEquals("[Q1, Q2]", tradeNos(page));
        // Paging works by cursor: the next page starts after the id of the last row of the
        // previous page, so with size 2 it returns only Q3.
        assertEquals("[Q3]", tradeNos(this.repository.findTradesByStatus(OrderMachine.ID, "NEW", page.get(1).getId(), 2)));
        assertEquals("{NEW={}}", page.get(0).getStates().toString());

        for (String tradeNo : new String[]{"Q1", "Q2", "Q4"}) {
            // Q1, Q2 and Q4 are made idle for 120 seconds, while Q3 keeps its fresh modification
            // time.
            this.jdbc.update("UPDATE fluent_machine_ctx SET gmt_modified = DATE_ADD(NOW(), INTERVAL ? SECOND) WHERE trade_no = ?",
                -120, tradeNo);
        }
        // With 120 seconds of idling, a first number of 60 matches and 600 does not. true keeps
        // trades in the listed states and false keeps the others. With null states all three idle
        // trades come back, and a third number of 600 or 0 excludes none of them.
        assertEquals("[Q1, Q2]", tradeNos(this.repository.findTimeoutTradeNo(
            OrderMachine.ID, 60, 600, true, new Object[]{"NEW"}, 0, 10)));
        assertEquals("[Q4]", tradeNos(this.repository.findTimeoutTradeNo(
            OrderMachine.ID, 60, 600, false, new Object[]{"NEW"}, 0, 10)));
        assertEquals("[Q1, Q2, Q4]", tradeNos(this.repository.findTimeoutTradeNo(
            OrderMachine.ID, 60, 0, true, null, 0, 10)));
        assertEquals("[]", tradeNos(this.repository.findTimeoutTradeNo(
            OrderMachine.ID, 600, 900, true, null, 0, 10)));
    }

    /**
     * Reduces trades to their trade numbers in List.toString form, e.g. [Q1, Q2].
     */
    private static String tradeNos(List<TradeState> trades) {
        return trades.stream().map(TradeState::getTradeNo).collect(Collectors.toList()).toString();
    }
}
