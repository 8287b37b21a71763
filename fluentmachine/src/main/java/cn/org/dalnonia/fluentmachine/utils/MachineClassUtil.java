/*
 * Finds the concrete class that a machine subclass binds to the type variable named "C". It walks
 * superclasses from the given class up to AMachine or Object. At each parameterized superclass it
 * maps that superclass's type-variable names to the actual arguments. Arguments that are
 * themselves variables are resolved through the map from the level below. The last map built is
 * then read for "C".
 */
package cn.org.dalnonia.fluentmachine.utils;

import cn.org.dalnonia.fluentmachine.AMachine;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class MachineClassUtil {
    /**
     * 获取Machine实现类的泛型类型
     *
     * @param theClass 实现类
     * @return 泛型参数C对应的类型，无法确定时返回null
     */
    public static Class extractedDataClass(Class theClass) {
        Class aClass = theClass;
        Map<String, Type> maps = new HashMap<>();
        while (!Objects.equals(aClass, Object.class) && !Objects.equals(aClass, AMachine.class)) {
            Type cType = aClass.getGenericSuperclass();
            // A non-generic superclass is stepped over and the current map is kept for the next
            // level.
            if (!(cType instanceof ParameterizedType)) {
                //父类非泛型
                aClass = aClass.getSuperclass();
                continue;
            }

            TypeVariable[] vTypes = aClass.getSuperclass().getTypeParameters();
            Type[] pTypes = ((ParameterizedType) cType).getActualTypeArguments();
            Map<String, Type> newMaps = new HashMap<>();
            for (int index = 0; index < vTypes.length; index++) {
                Type pType = pTypes[index];
                Type vType = vTypes[index];

                //如果方法声明变量等于泛型名称，则替换为泛型提供的类型。比如M<C>，其中C未知，来自上层泛型声明
                newMaps.put(vType.getTypeName(), (pType instanceof TypeVariable ? maps.get(pType.getTypeName()) : pType));
            }

            // Each level replaces the map, so the final lookup sees only the variable names of the
            // last parameterized superclass reached.
            maps = newMaps;
            aClass = aClass.getSuperclass();
        }
        Type klass = maps.get("C");
        // Returns null when the result is Object, a parameterized type or an unresolved variable,
        // which maps to null.
        return (klass instanceof Class && !Objects.equals(klass, Object.class)) ? (Class) klass : null;
    }
}
