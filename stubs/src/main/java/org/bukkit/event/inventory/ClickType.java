// Stand-in of Bukkit's org.bukkit.event.inventory.ClickType for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.event.inventory;

/** The kinds of click the stand-in console makes: a left click, a shift-click and a double-click. */
public enum ClickType {
    LEFT, SHIFT_LEFT, DOUBLE_CLICK
}
