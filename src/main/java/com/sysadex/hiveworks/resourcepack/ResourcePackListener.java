/*
 * Offers the resource pack to each joining player after a delay, but only when the pack server
 * reports active at join time.
 */
package com.sysadex.hiveworks.resourcepack;

import com.sysadex.hiveworks.HiveWorksPlugin;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Offers the pack to players on join.
 */
public final class ResourcePackListener implements Listener {

    private final HiveWorksPlugin plugin;

    public ResourcePackListener(HiveWorksPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        if (!plugin.packServer().active()) return;
        // Send the pack 20 ticks after the join.
        Player player = event.getPlayer();
        // send() checks active again when the delayed task runs, so a stop during the delay offers
        // nothing; its boolean result is ignored.
        plugin.schedulers().runForLater(player, () -> plugin.packServer().send(player), 20L);
    }
}
