// Stand-in of Paper's io.papermc.paper.plugin.configuration.PluginMeta for the HiveWorks test host (stubs/); not the real server.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getName();

    String getVersion();

    String getMainClass();
}
