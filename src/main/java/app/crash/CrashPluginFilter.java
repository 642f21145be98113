/*
 * Answers ACRA's per-plugin check and always reports the plugin as enabled.
 */
package app.crash;

import org.acra.config.CoreConfiguration;
import org.acra.plugins.Plugin;
import org.acra.plugins.PluginLoader;
import org.acra.plugins.ServicePluginLoader;

import java.util.ArrayList;
import java.util.List;

public final class CrashPluginFilter implements PluginLoader {

    @Override
    public <T extends Plugin> List<T> load(Class<T> type) {
        return new ServicePluginLoader().load(type);
    }

    /** ACRA's question which plugins run, answered plugin by plugin. */
    @Override
    public <T extends Plugin> List<T> loadEnabled(CoreConfiguration config, Class<T> type) {
        List<T> enabled = new ArrayList<>();
        for (T plugin : load(type))
            if (isPluginEnabled(plugin, config))
                enabled.add(plugin);
        return enabled;
    }

    public static boolean isPluginEnabled(Plugin plugin, CoreConfiguration config) {
        return true;
    }
}
