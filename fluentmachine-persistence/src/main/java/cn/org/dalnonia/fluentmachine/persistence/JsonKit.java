/*
 * Pluggable JSON converter; the static kit, a GsonKit unless setKit replaces it, is what the
 * repository uses.
 */
package cn.org.dalnonia.fluentmachine.persistence;

public abstract class JsonKit {
    public abstract String toJson(Object object);

    public abstract <T> T fromJson(String string, Class<T> klass);

    public static void setKit(JsonKit kit) {
        JsonKit.kit = kit;
    }

    public static JsonKit kit = new GsonKit();
}
