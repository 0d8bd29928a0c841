// Stand-in of Bukkit's org.bukkit.configuration.Configuration for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.configuration;

/** A root section that may have defaults, used by get(path) and getX(path) without an explicit default. */
public interface Configuration extends ConfigurationSection {

    void setDefaults(Configuration defaults);

    Configuration getDefaults();
}
