// Stand-in of a neighbouring module: finds the extension plugins of an interface with java.util.ServiceLoader.
package kd.wtc.wtbs.business.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class WTCPluginProxyFactory {
    private static final Log LOG = LogFactory.getLog(WTCPluginProxyFactory.class);

    private WTCPluginProxyFactory() {
    }

    /** The plugins registered as META-INF/services/&lt;pluginName&gt;, the binary name of the interface. */
    public static <T> WTCPluginProxy<T> create(Class<T> pluginClass, String pluginName) {
        List<T> plugins = new ArrayList<>();
        for (T plugin : ServiceLoader.load(pluginClass, Thread.currentThread().getContextClassLoader())) {
            plugins.add(plugin);
        }
        LOG.info("WTCPluginProxyFactory.create:{},{}", pluginName, plugins.size());
        return new WTCPluginProxy<>(plugins);
    }
}
