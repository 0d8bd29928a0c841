// Stand-in of the PlaceholderAPI plug-in (registration only) for the HiveWorks test host (stubs/); not the real plug-in.
package standin;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.plugin.java.JavaPlugin;

/** Present so that getPlugin("PlaceholderAPI") finds it; disabling it unregisters every expansion. */
public final class PlaceholderApiPlugin extends JavaPlugin {
    public static final String NAME = "PlaceholderAPI";
    public static final String VERSION = "2.11.6";

    @Override
    public void onDisable() {
        unregisterAll();
    }

    static void unregisterAll() {
        for (String id : PlaceholderAPI.getRegisteredIdentifiers()) {
            PlaceholderExpansion expansion = PlaceholderAPI.getExpansion(id);
            if (expansion != null) {
                PlaceholderAPI.unregisterExpansion(expansion);
            }
        }
    }
}
