// Stand-in of Bukkit's org.bukkit.configuration.MemoryConfiguration for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.configuration;

/** A root section held in memory, with optional defaults. */
public class MemoryConfiguration extends MemorySection implements Configuration {
    private Configuration defaults;

    public MemoryConfiguration() {
    }

    @Override
    public void setDefaults(Configuration defaults) {
        this.defaults = defaults;
    }

    @Override
    public Configuration getDefaults() {
        return defaults;
    }
}
