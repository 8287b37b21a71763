/*
 * Builds readable names for guards and actions for use in error messages. For a serializable
 * lambda, it invokes writeReplace reflectively to get the SerializedLambda and reads the
 * implementing class and method. buildName then searches that class, its superclasses and its
 * interfaces breadth-first for a one-parameter method with that name whose parameter accepts the
 * given context type and which carries @Action, and returns the annotation value. Otherwise it
 * returns "SimpleName::method", or the lambda class's simple name if reflection fails. Each
 * resolve overload supplies its own context type.
 */
package cn.org.dalnonia.fluentmachine.utils;

import cn.org.dalnonia.fluentmachine.context.Context;
import cn.org.dalnonia.fluentmachine.context.EventContext;
import cn.org.dalnonia.fluentmachine.context.StateContext;
import cn.org.dalnonia.fluentmachine.interfaces.Action;
import cn.org.dalnonia.fluentmachine.interfaces.EventAction;
import cn.org.dalnonia.fluentmachine.interfaces.Guard;
import cn.org.dalnonia.fluentmachine.interfaces.PretreatmentAction;
import cn.org.dalnonia.fluentmachine.interfaces.StateAction;

import java.io.Serializable;
import java.lang.invoke.SerializedLambda;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Queue;
import java.util.function.Supplier;

/**
 * Lambda对象工具
 */
public class LambdaUtil {
    /**
     * WriteReplace方法名
     */
    private final static String M_WRITE_REPLACE = "writeReplace";

    public static String resolve(Guard guard) {
        return lambdaName(guard, Context.class);
    }

    public static String resolve(StateAction action) {
        return lambdaName(action, StateContext.class);

    }

    public static String resolve(EventAction action) {
        return lambdaName(action, EventContext.class);
    }

    public static String resolve(PretreatmentAction action) {
        return lambdaName(action, Supplier.class);
    }

    /**
     * 反射获取Lambda名称
     *
     * @param lambda   lambda对象
     * @param argClass lambda实现方法的参数类型
     */
    private static String lambdaName(Serializable lambda, Class argClass) {
        try {
            // 从class中提取SerializedLambda实例
            Method writeReplace = lambda.getClass().getDeclaredMethod(M_WRITE_REPLACE);
            boolean accessible = writeReplace.isAccessible();
            writeReplace.setAccessible(true);
            SerializedLambda serializedLambda = (SerializedLambda) writeReplace.invoke(lambda);

            // The implementing class comes in slash form, such as "a/b/CalcState", and must be
            // dotted before Class.forName.
            String klass = serializedLambda.getImplClass().replace('/', '.');
            String method = serializedLambda.getImplMethodName();
            writeReplace.setAccessible(accessible);

            return buildName(klass, method, argClass);
        } catch (Exception e) {
            //ignore
        }
        return lambda.getClass().getSimpleName();
    }

    private static String buildName(String klassName, String methodName, Class argClass) {
        try {
            Class klass = Class.forName(klassName);
            Queue<Class> queue = new LinkedList<>();
            queue.offer(klass);
            // Breadth-first walk: each class's declared methods are checked before its superclass
            // (never Object) and its interfaces are queued.
            while (!queue.isEmpty()) {
                Class aClass = queue.poll();
                Method[] methods = aClass.getDeclaredMethods();
                for (Method method : methods) {
                    String actionName = findActionName(method, methodName, argClass);
                    if (actionName != null) {
                        return actionName;
                    }
                }
                if (aClass.getSuperclass() != null && !Objects.equals(aClass.getSuperclass(), Object.class)) {
                    queue.offer(aClass.getSuperclass());
                }

                for (Class a : aClass.getInterfaces()) {
                    queue.offer(a);
                }
            }
        } catch (Throwable e) {
            //ignore
        }

        // Fallback example: implementing class "a.b.CalcState$State03" with method "check" gives
        // "State03::check".
        return getSimpleName(klassName) + "::" + methodName;
    }

    private static String findActionName(Method method, String methodName, Class argClass) {
        if (!Objects.equals(method.getName(), methodName)) {
            return null;
        }

        Class[] args = method.getParameterTypes();
        if (args.length != 1) {
            return null;
        }

        // The parameter type must be argClass or a supertype of it, so a method taking Object also
        // matches Context.
        if (!args[0].isAssignableFrom(argClass)) {
            return null;
        }

        // A matching method without @Action yields null, and the search continues with the next
        // method or class.
        Action action = method.getAnnotation(Action.class);
        return action == null ? null : action.value();
    }

    /**
     * 获得lambda对应的类的类名
     *
     * @param klass lambda对应的class，比如a.b.CalcState
     * @return 内部类的简称或者类名，比如 State03 或 CalcState
     */
    private static String getSimpleName(String klass) {
        // The name is cut after the last '$' if there is one, otherwise after the last '.'. A name
        // with neither separator is returned whole.
        int index = klass.lastIndexOf('$');
        if (index < 0) {
            index = klass.lastIndexOf('.');
        }

        return index > 0
            ? klass.substring(index + 1)
            : klass;
    }
}
