/*
 * Runs a state machine definition against contexts kept by a ContextSaver. start places a new
 * context on the root state, and the fire methods pick a source state for an event, check that the
 * context is on it, and run that state's transition. The two fire overloads lock the context with
 * a fresh lock version and unlock it in a finally block, so fireOnEventNotLock and
 * fireEventsNotLock run their transitions without locking again. Source states are searched among
 * the context's current states before the root states. A region state fires only once every one of
 * its regions has reached its expected sub-state. Automatic events are lenient: where no state or
 * transition matches, they return null or the fire state instead of throwing.
 */
package cn.org.dalnonia.fluentmachine.builder;

import cn.org.dalnonia.fluentmachine.StateMachine;
import cn.org.dalnonia.fluentmachine.UnTypeMachine;
import cn.org.dalnonia.fluentmachine.context.Context;
import cn.org.dalnonia.fluentmachine.context.FireContext;
import cn.org.dalnonia.fluentmachine.context.PretreatmentActions;
import cn.org.dalnonia.fluentmachine.context.StatusMap;
import cn.org.dalnonia.fluentmachine.exception.ExistedTradeException;
import cn.org.dalnonia.fluentmachine.exception.PretreatmentException;
import cn.org.dalnonia.fluentmachine.exception.StateMachineException;
import cn.org.dalnonia.fluentmachine.exception.TransitionException;
import cn.org.dalnonia.fluentmachine.interfaces.Guard;
import cn.org.dalnonia.fluentmachine.interfaces.MachineStatus;
import cn.org.dalnonia.fluentmachine.interfaces.PretreatmentAction;
import cn.org.dalnonia.fluentmachine.saver.ContextSaver;
import cn.org.dalnonia.fluentmachine.saver.DefaultContextSaver;
import cn.org.dalnonia.fluentmachine.state.IName;
import cn.org.dalnonia.fluentmachine.state.IState;
import cn.org.dalnonia.fluentmachine.state.StateType;
import cn.org.dalnonia.fluentmachine.transition.BuildInEvent;
import cn.org.dalnonia.fluentmachine.transition.StartTransition;
import cn.org.dalnonia.fluentmachine.transition.Transition;
import cn.org.dalnonia.fluentmachine.utils.LambdaUtil;
import cn.org.dalnonia.fluentmachine.utils.LockVersion;
import cn.org.dalnonia.fluentmachine.utils.PlantUml;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * StateMachineImpl: 状态机
 *
 */
@SuppressWarnings("all")
public final class StateMachineImpl<C> extends MachineDefinition
    implements UnTypeMachine<C>, InternalStateMachine, MachineStatus<C> {
    private final static Logger log = LoggerFactory.getLogger(StateMachineImpl.class);
    /**
     * 上下文保存器
     */
    private ContextSaver saver = ContextSaver.DEFAULT_SAVER;

    /**
     * Data class handed to the saver when loadContext(String) or findContext loads a context
     * without an explicit class.
     */
    private Class contextClass;

    /**
     * Cached PlantUML text, built on the first plantUml call and reused afterwards.
     */
    private String uml = null;

    /**
     * 根据状态设定初始化状态机
     *
     * @param states 状态设定
     */
    public StateMachineImpl(MachineDefinition states) {
        super(states);
    }

    @Override
    public Object start(Context<C> ctx) {
        this.assertNotNull(ctx);
        // When the default saver is in use, its static state is reset before each start.
        if (this.saver instanceof DefaultContextSaver) {
            DefaultContextSaver.reset();
        }
        //校验根状态
        IState state = this.getState(this.getRoot());
        // Start needs a root state that resolves in this definition; without one nothing is
        // created.
        if (state == null) {
            throw new StateMachineException("the root state must be set.");
        }
        // The machine id is set on the context before the existence check, so the check and the
        // later transition use this machine's id.
        ctx.setMachineId(this.machineId);
        //如果ctx状态显示存在, 抛出异常
        if (this.saver.isExistContext(this.machineId, ctx.getTradeNo())) {
            // A trade number can only be started once per machine; a second start for the same
            // tradeNo fails here, before any transition runs.
            throw new ExistedTradeException("The tradeNo[machineId=%s, tradeNo=%s] already exists.", this.machineId, ctx.getTradeNo());
        }
        // StartTransition is passed true, where fire passes false. unlockContext runs in the
        // finally block even though start takes no lock itself, so it is called on success and on
        // exception.
        try {
            //创建起始的状态
            return new StartTransition(state).transit(this, ctx, true);
        } finally {
            this.unlockContext(ctx);
        }
    }

    @Override
    public Object fire(Object stateId, Context<C> ctx, Object event) {
        this.assertNotNull(ctx);
        try {
            // The lock is taken before the source state is resolved, so the lookup and the
            // transition both run under one lock version. The finally block releases it on every
            // exit, including the early null return.
            this.lockContext(ctx, event);
            // With no explicit state, the source is found from the event: current states first,
            // then root states.
            if (stateId == null) {
                stateId = this.getFireState(ctx, event);
            }
            // getFireState returns null only for an automatic event with no matching state, and
            // the call then ends with null.
            if (stateId == null) {
                return null;
            }
            // A null event is treated as the built-in automatic event.
            if (event == null) {
                return this.fireOnEventNotLock(stateId, ctx, BuildInEvent.Auto_Event);
            } else {
                return this.fireOnEventNotLock(stateId, ctx, event);
            }
        } finally {
            this.unlockContext(ctx);
        }
    }

    @Override
    public Object fire(String tradeNo, Object... events) {
        // Holds the result of the last event fired, which is what the method returns.
        Object target = null;
        for (Object event : events) {
            // The context is reloaded from the saver for each event, with ignoreLock false, so
            // each event starts from whatever the saver holds after the previous one.
            Context<C> ctx = findContext(this, tradeNo, false);
            this.assertNotNull(ctx);
            try {
                // Each per-event lock is given the whole event list as text: events A and B give
                // "[A, B]", not just the current event.
                this.lockContext(ctx, Stream.of(events).map(String::valueOf).collect(Collectors.joining(", ", "[", "]")));
                Object toFired = this.getFireState(ctx, event);
                // An automatic event that matches no state ends the loop early; later events are
                // not fired, and the last result so far is returned.
                if (toFired == null) {
                    return target;
                }
                target = this.fireOnEventNotLock(toFired, ctx, event);
            } finally {
                this.unlockContext(ctx);
            }
        }
        return target;
    }

    /**
     * 前处理 + fire + 后处理
     *
     * @param tradeNo
     * @param event
     * @param producer 前处理参数(Parameter)生成器
     * @return
     */
    @Override
    public Object fireByPretreatment(String tradeNo, Object event, Supplier producer) {
        String eventName = IName.name(event);
        //获取前处理action
        PretreatmentActions pretreatments = super.getPretreatments().get(eventName);
        // Pretreatments are looked up by event name, so an event with none registered cannot use
        // this path.
        if (pretreatments == null) {
            throw new PretreatmentException("The pretreatment actions of event[%s] not found, tradeNo:%s", eventName, tradeNo);
        }
        //加载内容
        Context ctx = this.findContext(this, tradeNo, true);
        // The context is loaded with ignoreLock true, only to check its states and to feed the
        // guard; locking happens later inside fire.
        Collection<String> states = ctx.getStates().keySet();
        // Each pretreatment is bound to one state, and that state must be among the context's
        // current state keys.
        if (!states.contains(pretreatments.stateName())) {
            throw new PretreatmentException("The current states %s the machine[machineId=%s, tradeNo=%s] does not contains the fire state[%s].",
                states, ctx.getMachineId(), tradeNo, pretreatments.stateName());
        }
        //遍历执行 pretreatments.actions
        for (PretreatmentAction action : pretreatments.getActions()) {
            try {
                // Every action gets the same producer, in list order. The first failure stops the
                // rest, and no event is fired.
                action.execute(producer);
            } catch (Exception e) {
                throw new PretreatmentException("execute pretreatment[tradeNo=%s, event=%s] action[%s] error.",
                    e, tradeNo, IName.name(event), LambdaUtil.resolve(action));
            }
        }
        //判断是否透传transition
        Guard guard = pretreatments.getGuard();
        // With no guard, the event always fires. With a guard, it fires only when the guard
        // accepts the context loaded above; otherwise the method returns null without firing.
        if (guard == null) {
            return this.fire(tradeNo, event);
        }
        boolean pass;
        try {
            pass = guard.test(ctx);
        } catch (Exception e) {
            throw new PretreatmentException("execute pretreatment[tradeNo=%s, event=%s] guard[%s] test error.",
                e, tradeNo, IName.name(event), LambdaUtil.resolve(guard));
        }
        if (pass) {
            return this.fire(tradeNo, event);
        }
        return null;
    }

    @Override
    public Object fireAutoEvents(String tradeNo) {
        // Fires the built-in automatic event once, so it only moves a state that defines that
        // event.
        return this.fire(tradeNo, BuildInEvent.Auto_Event);
    }

    /**
     * 根据上下文内容, 得到应该到达的状态
     *
     * @param ctx   上下文对象
     * @param event 触发事件
     * @return 最终得到的状态
     */
    private Object getFireState(Context<C> ctx, Object event) {
        this.assertNotNull(ctx);
        //中间状态优先
        Object toBeFire = this.findCanFireStateId(event, ctx.findAllStateIds());
        //从根状态上查找
        if (toBeFire == null) {
            // Root states are consulted only when none of the context's current states defines the
            // event.
            toBeFire = this.findCanFireStateId(event, this.getRootIds());
        }
        if (toBeFire == null) {
            // A missing match is not an error for the automatic event: it returns null instead of
            // throwing.
            if (BuildInEvent.isAutoEvent(event)) {
                return null;
            } else {
                throw new StateMachineException("not found match state for event[%s] in %s", event, ctx.findAllStateIds());
            }
        }
        return toBeFire;
    }

    /**
     * 从 stateIds 状态集合上, 查找可被event fire的状态
     *
     * @param event    触发的事件
     * @param stateIds 状态集合
     * @return 可被fire的状态, 允许为null
     */
    private Object findCanFireStateId(Object event, Collection stateIds) {
        // A null or empty collection gives null. For example, a new context with no states falls
        // through to the root ids.
        if (stateIds == null || stateIds.isEmpty()) {
            return null;
        }
        Object canFireState = null;
        for (Object stateId : stateIds) {
            IState state = this.getState(stateId);
            // States that don't define the event are skipped.
            if (!state.hasEvent(event)) {
                continue;
            }
            // For the automatic event, the first matching state wins, in the collection's
            // iteration order.
            if (BuildInEvent.isAutoEvent(event)) {
                return state.getStateId();
            }
            // For any other event the match must be unique: a second state defining the same event
            // raises an error rather than one being picked.
            if (canFireState == null) {
                canFireState = state.getStateId();
            } else {
                throw new StateMachineException("More than one state[%s and %s] defines the event[%s]", canFireState, state.getStateId(), event);
            }
        }
        return canFireState;
    }

    /**
     * 执行状态机
     * 如果是自动事件且无法fire, 直接返回fireState
     *
     * @param fireState 需要触发的状态
     * @param ctx       上下文, 为null, 抛出异常
     * @param event     触发的事件, 不为null
     * @return the last transition result
     */
    private Object fireOnEventNotLock(Object fireState, Context<C> ctx, Object event) {
        this.assertNotNull(ctx);
        //状态机没有准备好, 抛出异常
        if (!this.ready) {
            // Thrown until setReady has been called; UnTypeBuilderImpl.create calls it before
            // registering the machine.
            throw new StateMachineException("StateMachine is not ready, please check.");
        }
        //ctx+machine相关条件检测
        this.validateContext(ctx);
        //判断事件的源状态是否为Context的状态
        IState source = this.getState(fireState);
        // The state id must resolve in this definition.
        if (source == null) {
            throw new StateMachineException("the event source state can't be null.");
        }
        // permitState applies to every event, automatic or not; only the readyGo and
        // missing-transition checks below let the automatic event through.
        this.permitState(fireState, ctx);
        //校验ctx的状态应该处于可以fire的状态
        if (!this.readyGo(ctx, source.getStateId())) {
            //如果是自动事件, 不抛异常
            if (BuildInEvent.isAutoEvent(event)) {
                // An automatic event that is not ready, such as a region whose sub-states are
                // still pending, returns the fire state unchanged instead of failing.
                return fireState;
            } else {
                throw new StateMachineException("Context state[%s] not in go to next on Event[%s].",
                    IName.name(source.getStateId()), IName.name(event));
            }
        }
        // The transition is looked up on the source state by the event object.
        Transition transition = source.getTransition(event);
        if (transition == null) {
            //如果是自动事件, 不抛异常
            if (BuildInEvent.isAutoEvent(event)) {
                return fireState;
            } else {
                throw new StateMachineException("There is no Transition on Event[%s] of state[%s].", event, source.getStateId());
            }
        }
        try {
            // false marks a transit that is not a start, unlike the true that start passes.
            return transition.transit(this, ctx, false);
        } catch (TransitionException te) {
            // A TransitionException is rethrown as is, so it is not wrapped a second time.
            throw te;
        } catch (Exception e) {
            // Any other failure is described with the machine, trade, source, target and event.
            // The message is recorded on the default saver when that saver is in use, logged, then
            // rethrown as a TransitionException with the cause.
            String err = String.format("fire transition[machineId=%s, tradeNo=%s] from[%s] to[%s] by event[%s] error[%s]: %s",
                this.getMachineId(), ctx.getTradeNo(),
                IName.name(transition.getSource().getStateId()), IName.name(transition.getTarget().getStateId()),
                IName.name(transition.getEvent()), e.getClass().getSimpleName(), e.getMessage()
            );
            if (this.saver instanceof DefaultContextSaver) {
                DefaultContextSaver.setError(err);
            }
            log.warn(err, e);
            throw new TransitionException(err, e);
        }
    }

    /**
     * 校验ctx是否处于事件源状态stateId上
     *
     * @param stateId
     * @param ctx
     */
    private void permitState(Object stateId, Context<C> ctx) {
        String stateStrId = IName.name(stateId);
        // The check uses the string name of the id.
        if (ctx.isOnState(stateStrId)) {
            return;
        }
        // A context with no states yet may fire only from a root state, as for the first event
        // after creation.
        if (ctx.getStates().isEmpty() && this.getRootIds().contains(stateStrId)) {
            return;
        }
        throw new StateMachineException("The context is not in the corresponding state[%s]", stateStrId);
    }

    /**
     * Checks the context and sets its machine id before handing it, with the fire details, to the
     * saver; with a null saver nothing is stored.
     */
    public void saveContext(Context ctx, FireContext fire, boolean isNew) {
        this.validateContext(ctx);
        if (this.saver != null) {
            this.saver.saveContext(ctx, fire, isNew);
        }
    }

    /**
     * 乐观锁更新
     *
     * @param ctx
     */
    public void lockContext(Context ctx, Object event) {
        // A new lock version is made on each call and written onto the context only after the
        // saver accepts the lock. A refused lock fails with the context's ids, states and event in
        // the message.
        final String newLock = LockVersion.newVersion();
        this.assertNotNull(ctx);
        if (this.saver == null) {
            return;
        }
        if (!this.saver.lock(ctx, newLock, event)) {
            throw new StateMachineException("lock context[machineId=%s, tradeNo=%s, newLock=%s, currStateId=%s, regionStates=%s, fireByEvent=%s] failure.",
                ctx.getMachineId(), ctx.getTradeNo(), newLock, IName.name(ctx.getStateId()), ctx.getStates(), IName.name(event));
        }
        ctx.setLockVersion(newLock);
    }

    /**
     * 状态机解锁
     *
     * @param ctx 不为null
     */
    public void unlockContext(Context ctx) {
        // With a null saver, unlocking does nothing, matching lockContext.
        this.assertNotNull(ctx);
        if (this.saver == null) {
            return;
        }
        saver.unlock(ctx);
    }

    /**
     * 加载指定表单id的业务数据
     *
     * @param tradeNo 表单id
     * @param <DATA>  业务数据类型
     * @return 表单业务数据
     */
    @Override
    public <DATA> Context<DATA> loadContext(String tradeNo) {
        // Loads with ignoreLock true and this machine's id, using contextClass as the data class.
        if (this.saver == null) {
            throw new StateMachineException("the context saver is null.");
        }
        return this.saver.loadContext(this.getMachineId(), tradeNo, true, this.contextClass);
    }

    /**
     * 加载指定表单id的业务数据
     * 业务数据格式为DATA
     *
     * @param tradeNo    表单id
     * @param dataClass: 业务数据类型
     * @param <DATA>     业务数据类型
     * @return 表单业务数据
     */
    @Override
    public <DATA> Context<DATA> loadContext(String tradeNo, Class<DATA> dataClass) {
        // Same as the overload above, but with the caller's data class.
        if (this.saver == null) {
            throw new StateMachineException("the context saver is null.");
        }
        return this.saver.loadContext(this.getMachineId(), tradeNo, true, dataClass);
    }

    /**
     * 返回ctx对应的数据是否已经存在于持久层
     *
     * @param env    环境变量
     * @param tradeNo 工单id
     * @return true: 存在 false: 不存在
     */
    @Override
    public boolean isExistContext(String env, String tradeNo) {
        // The lookup uses this machine's id together with tradeNo.
        if (this.saver == null) {
            throw new StateMachineException("the context saver is null.");
        }
        return this.saver.isExistContext(this.getMachineId(), tradeNo);
    }

    /**
     * 校验context是否合法
     *
     * @param ctx
     */
    public void validateContext(Context<C> ctx) {
        // A context without a machine id takes this machine's id; one carrying another machine's
        // id is rejected. A null or empty tradeNo always fails.
        this.assertNotNull(ctx);
        if (ctx.getMachineId() == null) {
            ctx.setMachineId(this.getMachineId());
        } else if (!Objects.equals(ctx.getMachineId(), this.getMachineId())) {
            throw new StateMachineException("the StateMachine[%s] can't process context[machineId=%s]", this.getMachineId(),
                ctx.getMachineId());
        }
        if (ctx.getTradeNo() == null || ctx.getTradeNo().isEmpty()) {
            throw new StateMachineException("the tradeNo of context can't be blank.");
        }
    }

    /**
     * 循环fire, 直到没有状态可以fire
     *
     * @param ctx  非null
     * @param event 触发的事件, 不为null
     * @return 循环fire的返回值
     */
    public Object fireEventsNotLock(Context<C> ctx, Object event) {
        // Fires the first ready state that holds the event, again and again, until none is left.
        // When nothing fires, dest equals the initial target, which is null. The caller must
        // already hold the lock. The loop ends only when transitions move the context off every
        // ready state that accepts the event.
        this.assertNotNull(ctx);
        Object target = this.findCanFireByEvent(ctx, event);
        Object dest = target;
        while (target != null) {
            dest = this.fireOnEventNotLock(target, ctx, event);
            target = this.findCanFireByEvent(ctx, event);
        }
        return dest;
    }

    /**
     * 从ctx对应的states上, 查找能被event事件fire的状态
     *
     * @param ctx   非null
     * @param event 触发事件
     * @return 可被fire的状态, 不存在返回null
     */
    private Object findCanFireByEvent(Context<C> ctx, Object event) {
        this.assertNotNull(ctx);
        // Only the top-level state keys are scanned, in the StatusMap's key order. The first state
        // that both defines the event and passes readyGo is returned, with no uniqueness check,
        // unlike findCanFireStateId.
        StatusMap states = ctx.getStates();
        for (String stateId : states.keySet()) {
            IState state = this.getState(stateId);
            if (!state.hasEvent(event)) {
                continue;
            }
            //判断前置条件是否和states下各个region的状态相等
            if (!this.readyGo(ctx, stateId)) {
                continue;
            }
            return state.getStateId();
        }
        return null;
    }

    /**
     * 判断ctx是处于可以sourceStateId状态fire event的flow状态
     *
     * @param ctx
     * @param stateId
     * @return
     */
    private boolean readyGo(Context<C> ctx, Object stateId) {
        this.assertNotNull(ctx);
        String stateStrId = IName.name(stateId);
        //ctx没有在sourceStateId上也没有在根状态root上, 返回false
        if (!ctx.findAllStateIds().contains(stateStrId) && !this.isRoot(stateStrId)) {
            // A state that the context does not hold and that is not a root cannot be ready.
            return false;
        }
        //如果sourceStateId状态的类型是region, 判断其下的region能否满足状态
        IState state = this.getState(stateStrId);
        // For a region state, every region key must map to its expected sub-state in the context's
        // entry for that state. For example, regions {pay: paid, ship: shipped} need both current
        // values to match.
        if (state.getStateType() == StateType.REGION) {
            Map<String, String> subs = (Map) ctx.getStates().get(stateStrId);
            for (Map.Entry region : (Set<Map.Entry>) state.getRegions().entrySet()) {
                String currStateId = subs.get(IName.name(region.getKey()));
                if (!Objects.equals(IName.name(region.getValue()), currStateId)) {
                    return false;
                }
            }
        }
        return true;
    }

    private void assertNotNull(Context ctx) {
        // Fails with a plain RuntimeException rather than a StateMachineException.
        if (ctx == null) {
            throw new RuntimeException("context can't be null.");
        }
    }

    @Override
    public String plantUml() {
        // The diagram is rendered once and then returned from the cache.
        if (this.uml == null) {
            this.uml = PlantUml.activity(this);
        }
        return this.uml;
    }

    /**
     * 从指定的StateMachine实例上, 根据表单id, 加载Context实现保存的信息
     *
     * @param machine 状态机实例
     * @param tradeNo 表单id
     * @param <C>     Context业务数据类型
     * @return 表单对象
     */
    public static <C> Context<C> findContext(StateMachine machine, String tradeNo, boolean ignoreLock) {
        // Works on any StateMachine that also implements MachineStatus, since the casts throw
        // ClassCastException for others. The context is loaded with the machine's context class.
        Class<C> klass = ((MachineStatus) machine).getContextClass();
        ContextSaver saver = ((MachineStatus<C>) machine).getSaver();
        if (saver == null) {
            throw new RuntimeException("Context persistence is not specified.");
        }
        return saver.loadContext(machine.getMachineId(), tradeNo, ignoreLock, klass);
    }

    @Override
    public void setSaver(ContextSaver saver) {
        // Setting null turns off locking and saving, and makes the load and existence methods
        // throw.
        this.saver = saver;
    }

    @Override
    public ContextSaver getSaver() {
        return this.saver;
    }

    @Override
    public Class getContextClass() {
        return contextClass;
    }

    public void setContextClass(Class contextClass) {
        this.contextClass = contextClass;
    }
}
