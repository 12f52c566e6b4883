// Stand-in for the platform's extension-plugin proxy: calls the plugins registered for the key, else the default.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class PluginProxy<T> {

    private static final Map<String, List<String>> REGISTERED = new ConcurrentHashMap<>();

    private final T defaultPlugin;
    private final Class<T> type;
    private final String key;

    private PluginProxy(T defaultPlugin, Class<T> type, String key) {
        this.defaultPlugin = defaultPlugin;
        this.type = type;
        this.key = key;
    }

    /**
     * The filter argument is ignored in this stub, so every plugin registered for the key is
     * called, whereas the platform's proxy uses the filter to choose which registered plugins run.
     */
    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String key, Object filter) {
        return new PluginProxy<>(defaultPlugin, type, key);
    }

    /** Registers an extension class for the key, as the platform does for a customer's plugin. */
    public static void register(String key, String pluginClassName) {
        REGISTERED.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(pluginClassName);
    }

    public static void unregisterAll(String key) {
        REGISTERED.remove(key);
    }

    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T plugin : plugins()) {
            results.add(call.apply(plugin));
        }
        return results;
    }

    private List<T> plugins() {
        List<T> plugins = new ArrayList<>();
        for (String className : REGISTERED.getOrDefault(key, new ArrayList<>())) {
            try {
                plugins.add(type.cast(Class.forName(className).getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("extension plugin " + className + " of " + key, e);
            }
        }
        if (plugins.isEmpty() && defaultPlugin != null) {
            plugins.add(defaultPlugin);
        }
        return plugins;
    }
}
