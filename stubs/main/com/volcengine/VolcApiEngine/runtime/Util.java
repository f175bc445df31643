// Stand-in for VolcApiEngine's runtime Util (not served by any registry): only the JsonAbleClass registry.
package com.volcengine.VolcApiEngine.runtime;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Util {
    public static final Set<Class<?>> JsonAbleClass = ConcurrentHashMap.newKeySet();

    private Util() {
    }
}
