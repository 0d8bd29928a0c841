/*
 * Bukkit event fired with the hive, the harvesting player, the amount and the quality of a
 * harvest; listeners read these values and can veto the harvest through setCancelled, and it stays
 * uncancelled unless one does.
 */
package com.sysadex.hiveworks.api;

import com.sysadex.hiveworks.hive.HiveData;
import com.sysadex.hiveworks.production.Quality;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired before a harvest is applied; cancellable.
 */
public final class HiveHarvestEvent extends Event implements Cancellable {

    /**
     * Bukkit finds listeners through the static getHandlerList, so this one static list backs both
     * that method and getHandlers.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final HiveData hive;
    private final Player player;
    private final int amount;
    private final Quality quality;
    private boolean cancelled;

    public HiveHarvestEvent(HiveData hive, Player player, int amount, Quality quality) {
        this.hive = hive;
        this.player = player;
        this.amount = amount;
        this.quality = quality;
    }

    public HiveData hive() { return hive; }
    public Player player() { return player; }
    public int amount() { return amount; }
    public Quality quality() { return quality; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
