/*
 * Handles clicks, drags and closes for the atlas and hive inventory views, which it tells apart by
 * the holder of the top inventory. Interactions that reach the view's own slots are cancelled and
 * then dispatched by raw slot to handlers. These handlers change the hive through the hive
 * manager, move items on the player's cursor, send a message and, on success, schedule a freshly
 * built view through reopen. Hive handlers run only after canManage passes, and single-slot drags
 * feed the same bee, frame and queen handlers as clicks. Closing any inventory calls
 * HiveGui.cancel for that player.
 */
package com.sysadex.hiveworks.gui;

import com.sysadex.hiveworks.HiveWorksPlugin;
import com.sysadex.hiveworks.bee.BeeItemData;
import com.sysadex.hiveworks.bee.QueenItemData;
import com.sysadex.hiveworks.bee.Species;
import com.sysadex.hiveworks.hive.BeeSlot;
import com.sysadex.hiveworks.hive.FrameSlot;
import com.sysadex.hiveworks.hive.HiveData;
import com.sysadex.hiveworks.hive.HiveManager;
import com.sysadex.hiveworks.hive.HiveMode;
import com.sysadex.hiveworks.item.FrameItem;

import java.util.Optional;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** Routes GUI interactions and prevents item duplication inside HiveWorks views. */
public final class GuiListener implements Listener {
    private final HiveWorksPlugin plugin;

    public GuiListener(HiveWorksPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        Inventory top = event.getView().getTopInventory();
        int slot = event.getRawSlot();
        // Raw slots below the top size belong to the view; higher ones are the player's own
        // inventory. Clicks there are not cancelled, except shift-clicks and double-clicks, which
        // would move items into the view or collect its icons.
        boolean topClick = slot >= 0 && slot < top.getSize();
        boolean movesItems = event.isShiftClick() || event.getClick() == ClickType.DOUBLE_CLICK;
        // In the atlas view, only the close slot and the reward slots act; every other click in
        // the view is just cancelled.
        if (top.getHolder() instanceof AtlasHolder) {
            if (!topClick) {
                if (movesItems) {
                    event.setCancelled(true);
                }
                return;
            }
            event.setCancelled(true);
            if (!(event.getWhoClicked() instanceof Player player)) {
                return;
            }
            if (slot == AtlasGui.SLOT_CLOSE) {
                player.closeInventory();
                return;
            }
            // The loop index is the slot's position in REWARD_SLOTS, which is the same index
            // AtlasGui used into the reward list when it drew that icon.
            for (int index = 0; index < AtlasGui.REWARD_SLOTS.length; index++) {
                if (slot == AtlasGui.REWARD_SLOTS[index]) {
                    this.plugin.atlas().rewardAt(index).ifPresent(reward -> {
                        switch (this.plugin.atlas().claim(player, reward.threshold())) {
                            // A successful claim schedules a fresh atlas so the reward icon
                            // redraws as claimed; the other handled outcomes only send a message.
                            case CLAIMED -> this.plugin.schedulers().executeFor(player, () -> new AtlasGui(this.plugin, player).open());
                            case ALREADY -> this.plugin.messages().send(player, "atlas-reward-already");
                            case NOT_READY -> this.plugin.messages().send(player, "atlas-reward-not-ready");
                            default -> {
                                // Other outcomes produce no player-facing feedback.
                            }
                        }
                    });
                    return;
                }
            }
            return;
        }
        // The hive view uses the same split between view clicks and player-inventory clicks, then
        // checks ownership before any slot is handled.
        if (top.getHolder() instanceof GuiHolder holder) {
            if (!topClick) {
                if (movesItems) {
                    event.setCancelled(true);
                }
                return;
            }
            event.setCancelled(true);
            if (!(event.getWhoClicked() instanceof Player player)) {
                return;
            }
            HiveData hive = holder.hive();
            // A non-manager gets a message and the view closes, so none of the handlers below run
            // for them.
            if (!this.plugin.hives().canManage(player, hive)) {
                this.plugin.messages().send(player, "hive-not-owner");
                player.closeInventory();
                return;
            }
            // These are the slots where the hive view places its controls: 44 close, 22
            // upgrade, 23 breeding, 24 ritual, 17 harvest, 27-30 modes, 15 queen, 16 hint, 9-14
            // bees, 18-21 frames.
            if (slot == HiveGui.SLOT_CLOSE) {
                player.closeInventory();
                return;
            }
            if (slot == HiveGui.SLOT_UPGRADE) {
                handleUpgrade(player, hive);
                return;
            }
            if (slot == HiveGui.SLOT_BREEDING) {
                handleBreeding(player, hive);
                return;
            }
            if (slot == HiveGui.SLOT_RITUAL) {
                handleRitual(player, hive);
                return;
            }
            if (slot == HiveGui.SLOT_HARVEST) {
                this.plugin.hives().harvest(player, hive);
                reopen(player, hive);
                return;
            }
            // Each mode, bee and frame range starts at its HiveGui constant and ends at a fixed
            // literal bound. The offset from the start becomes the index passed to the handler.
            if (slot >= HiveGui.SLOT_MODE_START && slot < 31) {
                switchMode(player, hive, slot - HiveGui.SLOT_MODE_START);
                return;
            }
            if (slot == HiveGui.SLOT_QUEEN) {
                // The held item is passed on so the handler can read what the player is placing.
                handleQueenSlot(player, hive, event.getCursor());
                return;
            }
            if (slot == HiveGui.SLOT_APIARY) {
                this.plugin.messages().send(player, "apiary-hint");
                return;
            }
            if (slot >= HiveGui.SLOT_BEE_START && slot < 15) {
                handleBeeSlot(player, hive, slot - HiveGui.SLOT_BEE_START, event.getCursor());
                return;
            }
            if (slot >= HiveGui.SLOT_FRAME_START && slot < 22) {
                handleFrameSlot(player, hive, slot - HiveGui.SLOT_FRAME_START, event.getCursor());
            }
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        Inventory top = event.getView().getTopInventory();
        // A drag is ignored unless at least one of its raw slots lies in the view, so drags wholly
        // inside the player's inventory proceed normally.
        boolean touchesTop = false;
        for (int raw : event.getRawSlots()) {
            if (raw >= 0 && raw < top.getSize()) {
                touchesTop = true;
                break;
            }
        }
        if (!touchesTop) {
            return;
        }
        // Atlas drags that touch the view are always cancelled.
        if (top.getHolder() instanceof AtlasHolder) {
            event.setCancelled(true);
            return;
        }
        if (!(top.getHolder() instanceof GuiHolder holder)) {
            return;
        }
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        Set<Integer> slots = event.getRawSlots();
        // A drag over several slots is cancelled with no further effect; only a single-slot drag
        // is treated as placing the held item there.
        if (slots.size() != 1) {
            return;
        }
        int slot = slots.iterator().next();
        if (slot < 0 || slot >= top.getSize()) {
            return;
        }
        // The old cursor is the stack as it was before the drag. Afterwards it is put back on the
        // cursor, or air once its amount is zero. For example, if dragging 3 bee jars onto an
        // empty bee slot adds a bee, 2 jars remain on the cursor.
        ItemStack cursor = event.getOldCursor();
        HiveData hive = holder.hive();
        if (!this.plugin.hives().canManage(player, hive)) {
            this.plugin.messages().send(player, "hive-not-owner");
            player.closeInventory();
            return;
        }
        if (slot >= HiveGui.SLOT_BEE_START && slot < 15) {
            handleBeeSlot(player, hive, slot - HiveGui.SLOT_BEE_START, cursor);
            player.setItemOnCursor(cursor != null && cursor.getAmount() > 0 ? cursor : new ItemStack(Material.AIR));
        } else if (slot >= HiveGui.SLOT_FRAME_START && slot < 22) {
            handleFrameSlot(player, hive, slot - HiveGui.SLOT_FRAME_START, cursor);
            player.setItemOnCursor(cursor != null && cursor.getAmount() > 0 ? cursor : new ItemStack(Material.AIR));
        } else if (slot == HiveGui.SLOT_QUEEN) {
            handleQueenSlot(player, hive, cursor);
            player.setItemOnCursor(cursor != null && cursor.getAmount() > 0 ? cursor : new ItemStack(Material.AIR));
        }
    }

    /**
     * Indexes 0 to 3 map to the four modes in order; any other index falls back to APIARY.
     */
    private void switchMode(Player player, HiveData hive, int index) {
        HiveMode mode = switch (index) {
            case 0 -> HiveMode.APIARY;
            case 1 -> HiveMode.POLLINATION;
            case 2 -> HiveMode.COLLECTION;
            case 3 -> HiveMode.GUARD;
            default -> HiveMode.APIARY;
        };
        // Pollination and guard are refused without a message when disabled in config, and the
        // hive's mode stays unchanged.
        if (mode == HiveMode.POLLINATION && !this.plugin.configManager().pollination()) {
            return;
        }
        if (mode == HiveMode.GUARD && !this.plugin.configManager().guardEnabled()) {
            return;
        }
        // The mode is saved before guard state is updated. GUARD activates guards for the hive,
        // and every other mode clears them by the hive's position key.
        hive.setMode(mode);
        this.plugin.hives().save(hive);
        if (mode == HiveMode.GUARD) {
            this.plugin.guardService().activate(hive);
        } else {
            this.plugin.guardService().clearHive(hive.pos().key());
        }
        this.plugin.messages().send(player, "hive-mode-changed", "mode",
                this.plugin.messages().raw(mode.messageKey()));
        reopen(player, hive);
    }

    /**
     * On an occupied bee slot, an empty hand takes the bee onto the cursor; on an empty slot, a
     * bee item is added. Indexes at or past the tier's bee slot count are ignored.
     */
    private void handleBeeSlot(Player player, HiveData hive, int slot, ItemStack cursor) {
        if (slot < 0 || slot >= hive.tier().beeSlots()) {
            return;
        }
        BeeSlot existing = hive.bee(slot);
        if (existing != null) {
            // Royal jelly on the queen's slot feeds her instead of removing her.
            if (slot == hive.queenSlot() && tryFeedQueen(player, hive, cursor)) {
                return;
            }
            // A non-empty cursor on an occupied slot does nothing, so the held stack is never
            // replaced or swapped.
            if (cursor != null && cursor.getType() != Material.AIR) {
                return;
            }
            // Captured before removeBee, so the returned item is a queen item if this was the
            // queen's slot and a bee jar otherwise.
            boolean wasQueen = hive.queenSlot() == slot;
            BeeSlot removed = this.plugin.hives().removeBee(hive, slot);
            if (removed != null) {
                Optional<Species> species = this.plugin.speciesRegistry().byId(removed.speciesId());
                species.ifPresent(value -> player.setItemOnCursor(wasQueen
                        ? this.plugin.itemFactory().queenItem(removed.beeId(), value, removed.genes(), removed.purity())
                        : this.plugin.itemFactory().beeJar(removed.beeId(), value, removed.genes(), removed.purity())));
                this.plugin.messages().send(player, wasQueen ? "queen-removed" : "hive-bee-removed");
                reopen(player, hive);
            }
            return;
        }
        Optional<BeeItemData> data = this.plugin.beeItem().read(cursor);
        if (data.isEmpty()) {
            this.plugin.messages().send(player, "hive-wrong-item");
            return;
        }
        Optional<Species> species = this.plugin.speciesRegistry().byId(data.get().speciesId());
        if (species.isEmpty()) {
            this.plugin.messages().send(player, "unknown-species", "species", data.get().speciesId());
            return;
        }
        // Read before adding, so the message can tell whether this bee became the queen of a hive
        // that had none.
        boolean hadQueen = hive.hasQueen();
        HiveManager.BeeAddResult added = this.plugin.hives().addBee(hive, slot, data.get());
        if (added != HiveManager.BeeAddResult.ADDED) {
            this.plugin.messages().send(player, added == HiveManager.BeeAddResult.DUPLICATE
                    ? "hive-bee-duplicate" : "hive-bees-full");
            return;
        }
        // Discovery and consuming one item happen only after addBee reports ADDED; a duplicate or
        // full hive leaves the cursor untouched.
        this.plugin.atlas().discover(player, data.get().speciesId());
        // Math.max keeps the amount from going below zero, so a stack of 1 goes to 0.
        cursor.setAmount(Math.max(0, cursor.getAmount() - 1));
        if (hadQueen) {
            this.plugin.messages().send(player, "hive-bee-added");
        } else {
            this.plugin.messages().send(player, "queen-appointed", "species",
                    this.plugin.messages().speciesName(species.get()));
        }
        reopen(player, hive);
    }

    /**
     * The queen slot checks the cursor in order. A queen item installs or replaces the queen, and
     * royal jelly feeds her. Otherwise an empty hand removes a present queen, or, with no queen, a
     * bee item is appointed.
     */
    private void handleQueenSlot(Player player, HiveData hive, ItemStack cursor) {
        boolean hasCursor = cursor != null && cursor.getType() != Material.AIR;
        Optional<QueenItemData> queenData = this.plugin.queenItem().read(cursor);
        if (queenData.isPresent()) {
            Optional<Species> queenSpecies = this.plugin.speciesRegistry().byId(queenData.get().speciesId());
            if (queenSpecies.isEmpty()) {
                this.plugin.messages().send(player, "unknown-species", "species", queenData.get().speciesId());
                return;
            }
            // Only the INSTALLED and REPLACED statuses consume an item and discover the species;
            // the others send at most a message.
            HiveManager.QueenInstallResult result = this.plugin.hives().installQueen(hive, queenData.get());
            switch (result.status()) {
                case INSTALLED, REPLACED -> {
                    cursor.setAmount(Math.max(0, cursor.getAmount() - 1));
                    this.plugin.atlas().discover(player, queenData.get().speciesId());
                    // A replaced queen comes back through giveOrDrop rather than the cursor, which
                    // still holds the rest of the queen stack.
                    if (result.replaced() != null) {
                        this.plugin.speciesRegistry().byId(result.replaced().speciesId()).ifPresent(species ->
                                giveOrDrop(player, this.plugin.itemFactory().queenItem(result.replaced().beeId(),
                                        species, result.replaced().genes(), result.replaced().purity())));
                        this.plugin.messages().send(player, "queen-replaced", "species",
                                this.plugin.messages().speciesName(queenSpecies.get()));
                    } else {
                        this.plugin.messages().send(player, "queen-installed", "species",
                                this.plugin.messages().speciesName(queenSpecies.get()));
                    }
                    reopen(player, hive);
                }
                case NO_SPACE -> this.plugin.messages().send(player, "hive-bees-full");
                case DUPLICATE -> this.plugin.messages().send(player, "hive-bee-duplicate");
                default -> {
                    // Other outcomes produce no player-facing feedback.
                }
            }
            return;
        }
        // No queen item: royal jelly feeds her (or is refused without a queen); with a queen
        // present, an empty cursor removes her.
        if (tryFeedQueen(player, hive, cursor)) {
            return;
        }
        if (hive.hasQueen()) {
            if (!hasCursor) {
                BeeSlot removed = this.plugin.hives().removeBee(hive, hive.queenSlot());
                if (removed != null) {
                    this.plugin.speciesRegistry().byId(removed.speciesId()).ifPresent(species ->
                            player.setItemOnCursor(this.plugin.itemFactory().queenItem(removed.beeId(),
                                    species, removed.genes(), removed.purity())));
                    this.plugin.messages().send(player, "queen-removed");
                    reopen(player, hive);
                }
                return;
            }
            // Holding any other item while a queen is present only sends a hint; nothing is
            // removed.
            this.plugin.messages().send(player, "queen-needs-jelly");
            return;
        }
        // Empty queen slot with a bee item: auto-appoint into the first free bee slot.
        Optional<BeeItemData> data = this.plugin.beeItem().read(cursor);
        if (data.isEmpty()) {
            this.plugin.messages().send(player, "hive-wrong-item");
            return;
        }
        Optional<Species> species = this.plugin.speciesRegistry().byId(data.get().speciesId());
        if (species.isEmpty()) {
            this.plugin.messages().send(player, "unknown-species", "species", data.get().speciesId());
            return;
        }
        // The bee goes into the lowest free bee slot; for example, with slots 0 and 1 taken, it
        // lands in slot 2.
        int free = firstFreeBeeSlot(hive);
        if (free < 0) {
            this.plugin.messages().send(player, "hive-bees-full");
            return;
        }
        HiveManager.BeeAddResult added = this.plugin.hives().addBee(hive, free, data.get());
        if (added != HiveManager.BeeAddResult.ADDED) {
            this.plugin.messages().send(player, added == HiveManager.BeeAddResult.DUPLICATE
                    ? "hive-bee-duplicate" : "hive-bees-full");
            return;
        }
        this.plugin.atlas().discover(player, data.get().speciesId());
        cursor.setAmount(Math.max(0, cursor.getAmount() - 1));
        this.plugin.messages().send(player, "queen-appointed", "species",
                this.plugin.messages().speciesName(species.get()));
        reopen(player, hive);
    }

    /**
     * addItem returns the stacks that did not fit, and each of them is dropped at the player's
     * location so the item is not lost.
     */
    private void giveOrDrop(Player player, ItemStack item) {
        player.getInventory().addItem(item).values()
                .forEach(drop -> player.getWorld().dropItemNaturally(player.getLocation(), drop));
    }

    private int firstFreeBeeSlot(HiveData hive) {
        // Only the six bee slots shown in the GUI are searched.
        for (int slot = 0; slot < hive.tier().beeSlots() && slot < HiveData.MAX_BEES; slot++) {
            if (hive.bee(slot) == null) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Returns true whenever the cursor is royal jelly, whatever the outcome, so callers stop
     * handling the click; false lets them go on.
     */
    private boolean tryFeedQueen(Player player, HiveData hive, ItemStack cursor) {
        if (!this.plugin.productItem().isRoyalJelly(cursor)) {
            return false;
        }
        int max = this.plugin.configManager().queenMaxCyclesCap();
        // The cap is checked before feeding, and the jelly is kept when the queen is at or above
        // it. For example, with a cap of 10 and 10 cycles, queen-full is sent.
        if (hive.queenCycles() >= max) {
            this.plugin.messages().send(player, "queen-full");
            return true;
        }
        int next = this.plugin.hives().feedQueen(hive);
        // A negative result from feedQueen is read as no queen present, and the jelly is not
        // consumed.
        if (next < 0) {
            this.plugin.messages().send(player, "queen-no-queen");
            return true;
        }
        cursor.setAmount(Math.max(0, cursor.getAmount() - 1));
        this.plugin.messages().send(player, "queen-fed", "cycles", next, "max", max);
        reopen(player, hive);
        return true;
    }

    /**
     * Frames follow the bee slot flow: an empty hand takes an installed frame out, and a frame
     * item fills an empty slot. Indexes past the tier's frame count are ignored.
     */
    private void handleFrameSlot(Player player, HiveData hive, int slot, ItemStack cursor) {
        if (slot < 0 || slot >= hive.tier().frameSlots()) {
            return;
        }
        FrameSlot existing = hive.frame(slot);
        if (existing != null) {
            if (cursor != null && cursor.getType() != Material.AIR) {
                return;
            }
            // The slot is cleared and saved first, and the returned item carries the remaining
            // uses, so wear survives removal and re-insertion.
            hive.setFrame(slot, null);
            this.plugin.hives().save(hive);
            player.setItemOnCursor(this.plugin.itemFactory().frame(existing.type(), existing.usesLeft()));
            this.plugin.messages().send(player, "frame-removed");
            reopen(player, hive);
            return;
        }
        Optional<FrameItem.FrameItemData> data = this.plugin.frameItem().read(cursor);
        if (data.isEmpty()) {
            this.plugin.messages().send(player, "hive-wrong-item");
            return;
        }
        FrameItem.FrameItemData frame = data.get();
        // The new slot copies the type and remaining uses read from the held item, and only one
        // item is taken from the stack.
        hive.setFrame(slot, new FrameSlot(frame.type(), frame.usesLeft()));
        this.plugin.hives().save(hive);
        if (cursor != null) {
            cursor.setAmount(Math.max(0, cursor.getAmount() - 1));
        }
        this.plugin.messages().send(player, "frame-added", "frame", this.plugin.messages().frameName(frame.type()));
        reopen(player, hive);
    }

    /**
     * Only a successful upgrade reopens the view to redraw it; each refusal sends its own message
     * and leaves the current view as it is.
     */
    private void handleUpgrade(Player player, HiveData hive) {
        switch (this.plugin.hives().upgrade(player, hive)) {
            case UPGRADED -> reopen(player, hive);
            case MAX_TIER -> this.plugin.messages().send(player, "hive-upgrade-max");
            case DISABLED -> this.plugin.messages().send(player, "hive-upgrade-disabled");
            case MISSING_ITEMS -> this.plugin.messages().send(player, "hive-upgrade-missing");
            default -> {
                // Other outcomes produce no player-facing feedback.
            }
        }
    }

    /**
     * Each refusal maps to its own message; NEED_CELL includes the configured royal cell cost, so
     * the player sees how many are needed.
     */
    private void handleBreeding(Player player, HiveData hive) {
        switch (this.plugin.hives().startBreeding(player, hive)) {
            case STARTED -> reopen(player, hive);
            case DISABLED -> this.plugin.messages().send(player, "breeding-disabled");
            case ALREADY -> this.plugin.messages().send(player, "breeding-already");
            case NEED_BEES -> this.plugin.messages().send(player, "breeding-need-bees");
            case NO_SPACE -> this.plugin.messages().send(player, "breeding-no-space");
            case NEED_CELL -> this.plugin.messages().send(player, "breeding-need-cell",
                    "amount", this.plugin.configManager().breedingRoyalCellCost());
            default -> {
                // Other outcomes produce no player-facing feedback.
            }
        }
    }

    /**
     * The candle message asks queenBoss for the current candle count again, and the item message
     * shows the configured jelly and cell amounts.
     */
    private void handleRitual(Player player, HiveData hive) {
        switch (this.plugin.queenBoss().startRitual(player, hive)) {
            case STARTED -> reopen(player, hive);
            case DISABLED -> this.plugin.messages().send(player, "ritual-disabled");
            case NEED_TIER -> this.plugin.messages().send(player, "ritual-need-tier");
            case NEED_QUEEN -> this.plugin.messages().send(player, "ritual-need-queen");
            case NEED_NIGHT -> this.plugin.messages().send(player, "ritual-need-night");
            case NEED_CANDLES -> this.plugin.messages().send(player, "ritual-need-candles",
                    "have", this.plugin.queenBoss().info(player, hive).candles(),
                    "need", this.plugin.configManager().ritualCandles());
            case NEED_ITEMS -> this.plugin.messages().send(player, "ritual-need-items",
                    "jelly", this.plugin.configManager().ritualRoyalJelly(),
                    "cells", this.plugin.configManager().ritualRoyalCells());
            case COOLDOWN -> this.plugin.messages().send(player, "ritual-cooldown");
            case ACTIVE -> this.plugin.messages().send(player, "ritual-active");
            case NOT_OWNER -> this.plugin.messages().send(player, "hive-not-owner");
            default -> {
                // Other outcomes produce no player-facing feedback.
            }
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        // Runs for every inventory close, not only hive views, and passes the player to
        // HiveGui.cancel.
        if (event.getPlayer() instanceof Player player) {
            HiveGui.cancel(player);
        }
    }

    /**
     * The view is opened through the player's scheduler rather than inside the current event. It
     * is rebuilt from the same HiveData, so it shows the changes just made.
     */
    private void reopen(Player player, HiveData hive) {
        this.plugin.schedulers().executeFor(player, () -> new HiveGui(this.plugin, hive).open(player));
    }
}
