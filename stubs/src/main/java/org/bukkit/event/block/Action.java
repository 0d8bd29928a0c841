// Stand-in of Bukkit's org.bukkit.event.block.Action for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.event.block;

public enum Action {
    LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK, LEFT_CLICK_AIR, RIGHT_CLICK_AIR, PHYSICAL
}
