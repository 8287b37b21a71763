/*
 * Implements JsonKit with one reused Gson instance: toJson hands the object to Gson, and fromJson
 * parses the text into the given class.
 */
package cn.org.dalnonia.fluentmachine.persistence;

import com.google.gson.Gson;

/**
 * GsonKit: 基于Gson的json处理
 **/
public class GsonKit extends JsonKit {
    private final Gson gson = new Gson();

    @Override
    public String toJson(Object object) {
        return this.gson.toJson(object);
    }

    /**
     * A null string gives null.
     */
    @Override
    public <T> T fromJson(String string, Class<T> klass) {
        return string == null ? null : this.gson.fromJson(string, klass);
    }
}
