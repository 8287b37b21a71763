/*
 * Argument checks that throw IllegalArgumentException naming the property. Blank means null or
 * only whitespace, and assertNotNull rejects only null.
 */
package cn.org.dalnonia.fluentmachine.utils;

public class Utils {
    public static void assertNotBlank(String name, String text) {
        if (text == null || text.trim().isEmpty()) {
            throw new IllegalArgumentException("The property[" + name + "] can't be blank.");
        }
    }

    public static void assertNotNull(String name, Object obj) {
        if (obj == null) {
            throw new IllegalArgumentException("The property[" + name + "] can't be null.");
        }
    }
}
