/* Stand-in for androidx.work's Data: the immutable key-value input of a worker. */
package androidx.work;

import java.util.HashMap;
import java.util.Map;

public final class Data {
    private final Map<String, Object> values;

    private Data(Map<String, Object> values) {
        this.values = values;
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : null;
    }

    public int getInt(String key, int defaultValue) {
        Object value = values.get(key);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = values.get(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public static final class Builder {
        private final Map<String, Object> values = new HashMap<>();

        /**
         * Values of any type are taken here, unlike WorkManager, which rejects unsupported types
         * and oversized data.
         */
        public Builder putAll(Map<String, Object> map) {
            values.putAll(map);
            return this;
        }

        public Data build() {
            return new Data(new HashMap<>(values));
        }
    }
}
