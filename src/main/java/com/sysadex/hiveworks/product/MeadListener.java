/*
 * Listens for consumed items and, while the config's mead-buffs switch is on, gives the drinking
 * player the effect of whichever mead variety the item is recognized as.
 */
package com.sysadex.hiveworks.product;

import com.sysadex.hiveworks.HiveWorksPlugin;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerItemConsumeEvent;

/** Grants temporary effects when a player drinks mead. */
public final class MeadListener implements Listener {

    private final HiveWorksPlugin plugin;

    public MeadListener(HiveWorksPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * With ignoreCancelled, a consumption that another handler has cancelled grants no effect.
     */
    @EventHandler(ignoreCancelled = true)
    public void onConsume(PlayerItemConsumeEvent event) {
        if (!plugin.configManager().meadBuffs()) return;
        // Items that read does not recognize give an empty Optional, so ordinary food and drink
        // pass through with nothing applied.
        plugin.meadItem().read(event.getItem()).ifPresent(type -> type.apply(event.getPlayer()));
    }
}
