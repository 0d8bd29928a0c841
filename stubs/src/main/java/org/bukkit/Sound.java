// Stand-in of Paper's org.bukkit.Sound for the HiveWorks test host (stubs/); not the real server.
package org.bukkit;

/** Only the sounds the plug-in plays; playing them does nothing in the stand-in. */
public enum Sound {
    BLOCK_BEACON_ACTIVATE,
    ENTITY_ENDER_DRAGON_GROWL,
    ENTITY_FOX_EAT,
    ENTITY_POLAR_BEAR_WARNING
}
