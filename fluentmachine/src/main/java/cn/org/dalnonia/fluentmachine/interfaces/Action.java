/*
 * Method annotation kept at runtime; its value is the display name LambdaUtil gives a method
 * reference.
 */
package cn.org.dalnonia.fluentmachine.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 动作名称, LambdaUtil用它命名方法引用
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Action {
    String value();
}
