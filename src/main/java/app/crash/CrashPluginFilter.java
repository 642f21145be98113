/*
 * Answers ACRA's per-plugin check and always reports the plugin as enabled.
 */
package app.crash;

import org.acra.config.CoreConfiguration;
import org.acra.plugins.Plugin;

public final class CrashPluginFilter {

    public static boolean isPluginEnabled(Plugin plugin, CoreConfiguration config) {
        return true;
    }
}
