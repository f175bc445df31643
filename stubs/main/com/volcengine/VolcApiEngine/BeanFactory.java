// Stand-in for VolcApiEngine's BeanFactory (not served by any registry): the emitter/receiver types and handler registration only.
package com.volcengine.VolcApiEngine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BeanFactory {
    public interface EventEmitter {
        void sendEvent(String event, Object... args);
    }

    public interface EventReceiver {
    }

    private static final Map<Class<?>, Class<?>> IMPLEMENTATIONS = new ConcurrentHashMap<>();

    public static void register(Class<?> type, Class<?> impl) {
        IMPLEMENTATIONS.put(type, impl);
    }

    public static Object create(Class<?> type, EventEmitter emitter) {
        Class<?> impl = IMPLEMENTATIONS.get(type);
        if (impl == null) return null;
        try {
            return impl.getConstructor(EventEmitter.class).newInstance(emitter);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot build " + impl.getName() + " for " + type.getName(), e);
        }
    }
}
