// Stand-in of Bukkit's org.bukkit.inventory.Inventory for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.inventory;

import java.util.HashMap;

import net.kyori.adventure.text.Component;


/**
 * A fixed number of slots. setItem stores a copy; getItem returns the stored stack itself, so
 * changing it (setAmount, setItemMeta) changes the slot, as Bukkit's mirrors do. A slot whose stack
 * is AIR or has no items left reads as empty (null).
 */
public class Inventory {
    public static final int MAX_STACK_SIZE = 64;

    private final InventoryHolder holder;
    private final ItemStack[] slots;
    final Component title;

    public Inventory(InventoryHolder holder, int size) {
        this(holder, size, Component.text("Chest"));
    }

    public Inventory(InventoryHolder holder, int size, Component title) {
        if (size < 0) {
            throw new IllegalArgumentException("size must be >= 0");
        }
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title == null ? Component.empty() : title;
    }

    public int getSize() {
        return slots.length;
    }

    public int getMaxStackSize() {
        return MAX_STACK_SIZE;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    /** Slots that addItem/removeItem/containsAtLeast look at: all of them here, 0..35 for a player. */
    protected int storageSize() {
        return slots.length;
    }

    public ItemStack getItem(int index) {
        ItemStack stack = slots[index];
        if (stack != null && stack.isEmpty()) {
            slots[index] = null;
            return null;
        }
        return stack;
    }

    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.isEmpty() ? null : item.clone();
    }

    public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[slots.length];
        for (int i = 0; i < slots.length; i++) {
            contents[i] = getItem(i);
        }
        return contents;
    }

    /**
     * Fills stacks similar to each item up to their max stack size, then empty slots; returns what
     * did not fit, keyed by the argument index. The given stacks are not changed.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null || item.isEmpty()) {
                continue;
            }
            int max = Math.min(item.getMaxStackSize(), getMaxStackSize());
            int remaining = item.getAmount();
            for (int slot = 0; slot < storageSize() && remaining > 0; slot++) {
                ItemStack current = getItem(slot);
                if (current != null && current.isSimilar(item) && current.getAmount() < max) {
                    int moved = Math.min(remaining, max - current.getAmount());
                    current.setAmount(current.getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int slot = 0; slot < storageSize() && remaining > 0; slot++) {
                if (getItem(slot) == null) {
                    ItemStack placed = item.clone();
                    placed.setAmount(Math.min(remaining, max));
                    slots[slot] = placed;
                    remaining -= placed.getAmount();
                }
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    /**
     * Removes each item's amount from stacks similar to it, across stacks; returns what could not
     * be removed, keyed by the argument index.
     */
    public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null) {
                continue;
            }
            int remaining = item.getAmount();
            for (int slot = 0; slot < storageSize() && remaining > 0; slot++) {
                ItemStack current = getItem(slot);
                if (current != null && current.isSimilar(item)) {
                    int taken = Math.min(remaining, current.getAmount());
                    current.setAmount(current.getAmount() - taken);
                    remaining -= taken;
                    if (current.getAmount() <= 0) {
                        slots[slot] = null;
                    }
                }
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    /** True when stacks similar to {@code item} hold at least {@code amount} items in total. */
    public boolean containsAtLeast(ItemStack item, int amount) {
        if (item == null) {
            return false;
        }
        if (amount <= 0) {
            return true;
        }
        int found = 0;
        for (int slot = 0; slot < storageSize(); slot++) {
            ItemStack current = getItem(slot);
            if (current != null && current.isSimilar(item)) {
                found += current.getAmount();
                if (found >= amount) {
                    return true;
                }
            }
        }
        return false;
    }
}
