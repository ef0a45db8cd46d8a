// Stand-in of a neighbouring module: the extension plugins registered under one plugin interface.
package kd.wtc.wtbs.business.extplugin;

import java.util.List;
import java.util.function.Consumer;

public class WTCPluginProxy<T> {
    private final List<T> plugins;

    public WTCPluginProxy(List<T> plugins) {
        this.plugins = plugins;
    }

    public boolean hasPlugin() {
        return !plugins.isEmpty();
    }

    /** Calls each plugin in turn. */
    public void invokeReplace(Consumer<T> invoker) {
        plugins.forEach(invoker);
    }
}
