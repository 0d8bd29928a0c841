// Stand-in of Paper's org.bukkit.entity.HumanEntity for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.PluginManager;

/**
 * A human: inventory, cursor, game mode and the open view. With nothing opened, the open view is
 * the player's own (a 5-slot crafting inventory held by the player over the player's inventory).
 * Closing an opened view (closeInventory, or opening another) fires InventoryCloseEvent and puts
 * the cursor stack back into the inventory, dropping what does not fit, as the game does.
 */
public class HumanEntity extends LivingEntity implements InventoryHolder {
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final InventoryView ownView = new InventoryView(new Inventory(this, 5, Component.text("Crafting")), this);
    private volatile InventoryView openView;
    private volatile ItemStack cursor;
    private volatile GameMode gameMode = GameMode.SURVIVAL;

    public HumanEntity(World world, Location location) {
        super(world, location);
    }

    protected HumanEntity(World world, Location location, UUID uuid) {
        super(world, location, uuid);
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    /** The stored cursor stack itself (changes to it change the cursor), or an AIR stack of amount 0. */
    public ItemStack getItemOnCursor() {
        ItemStack stack = cursor;
        return stack != null && !stack.isEmpty() ? stack : new ItemStack(Material.AIR, 0);
    }

    public void setItemOnCursor(ItemStack item) {
        cursor = item == null || item.isEmpty() ? null : item.clone();
    }

    /** Opens a view of the inventory (closing the one open before) and returns it. */
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        InventoryView view = new InventoryView(inventory, this);
        openView = view;
        return view;
    }

    /** The opened view, or the player's own view when nothing is open. */
    public InventoryView getOpenInventory() {
        InventoryView view = openView;
        return view != null ? view : ownView;
    }

    /** Closes the opened view, if any: fires InventoryCloseEvent and returns the cursor stack to the inventory. */
    public void closeInventory() {
        InventoryView view = openView;
        if (view == null) {
            return;
        }
        PluginManager plugins = Bukkit.getPluginManager();
        if (plugins != null) {
            plugins.callEvent(new InventoryCloseEvent(view));
        }
        if (openView == view) {
            openView = null;
        }
        ItemStack held = cursor;
        cursor = null;
        if (held != null && !held.isEmpty()) {
            for (ItemStack rest : inventory.addItem(held).values()) {
                getWorld().dropItemNaturally(getLocation(), rest);
            }
        }
    }
}
