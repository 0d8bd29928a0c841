/*
 * Keeps every loaded hive in memory by position key, with per-owner and per-chunk hive counts and
 * a set of bee UUIDs in use, and writes each change through plugin.storage(). load fills all of
 * these indexes, so lookups and limit checks made before it find nothing. create, remove and load
 * keep the counts in step through index and unindex, and every bee insert or removal adds or frees
 * the bee's UUID. Harvesting checks access, scores quality, fires a cancellable event, then takes
 * honey, wears frames, ages the queen and hands out items. startBreeding records two parent slots
 * and a ready time, and tickBreeding, given the current time, completes or abandons each due
 * breeding.
 */
package com.sysadex.hiveworks.hive;

import com.sysadex.hiveworks.HiveWorksPlugin;
import com.sysadex.hiveworks.api.HiveHarvestEvent;
import com.sysadex.hiveworks.bee.BeeItemData;
import com.sysadex.hiveworks.bee.BreedingService;
import com.sysadex.hiveworks.bee.QueenItemData;
import com.sysadex.hiveworks.bee.Species;
import com.sysadex.hiveworks.product.ProductType;
import com.sysadex.hiveworks.production.FlowerScanner;
import com.sysadex.hiveworks.production.Quality;
import com.sysadex.hiveworks.production.QualityCalculator;
import com.sysadex.hiveworks.util.SchedulerAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class HiveManager {

    private final HiveWorksPlugin plugin;
    /**
     * Keyed by HivePos.key(), the same key get, byKey and remove use.
     */
    private final Map<String, HiveData> hives = new ConcurrentHashMap<>();
    /**
     * Hives per owner UUID, read by create to enforce the per-player limit.
     */
    private final Map<UUID, Integer> ownerCounts = new ConcurrentHashMap<>();
    /**
     * Hives per chunk key, read by create to enforce the per-chunk cap.
     */
    private final Map<String, Integer> chunkCounts = new ConcurrentHashMap<>();
    /**
     * UUIDs of bees currently placed in hives; a false return from add is how a duplicate bee is
     * detected.
     */
    private final Set<UUID> beeIds = ConcurrentHashMap.newKeySet();
    private final BreedingService breedingService = new BreedingService();
    /**
     * Shared by sting, byproduct and breeding rolls.
     */
    private final Random random = new Random();

    public HiveManager(HiveWorksPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Outcomes of addBee, which checks slot range, then occupancy, then UUID uniqueness, in that
     * order.
     */
    public enum BeeAddResult {
        ADDED,
        SLOT_OCCUPIED,
        INVALID_SLOT,
        DUPLICATE
    }

    /**
     * MAX_TIER is also returned when upgradeCost yields no cost for the current tier.
     */
    public enum UpgradeResult {
        UPGRADED,
        MAX_TIER,
        DISABLED,
        MISSING_ITEMS
    }

    public enum BreedingStartResult {
        STARTED,
        DISABLED,
        ALREADY,
        NEED_BEES,
        NO_SPACE,
        NEED_CELL
    }

    /**
     * Price of moving past a tier: a plugin product item count plus a plain vanilla material
     * count.
     */
    public record UpgradeCost(ProductType product, int productAmount,
                              Material material, int materialAmount) {
    }

    /**
     * normalizeQueen repairs each stored hive's queen fields, and the hive is written back only
     * when something changed.
     */
    public void load() {
        for (HiveData hive : plugin.storage().loadAll()) {
            if (normalizeQueen(hive)) {
                plugin.storage().save(hive);
            }
            hives.put(hive.pos().key(), hive);
            index(hive);
            for (int slot = 0; slot < HiveData.MAX_BEES; slot++) {
                BeeSlot bee = hive.bee(slot);
                // A duplicate UUID is only logged and the hive still loads; both bees then share
                // one entry, so freeing either one frees the id for both.
                if (bee != null && !beeIds.add(bee.beeId())) {
                    plugin.getLogger().warning("Duplicate bee UUID " + bee.beeId() + " in hive " + hive.pos().key());
                }
            }
        }
        plugin.getLogger().info("Loaded " + hives.size() + " hives.");
    }

    public void saveAll() {
        for (HiveData hive : hives.values()) {
            plugin.storage().save(hive);
        }
    }

    public void save(HiveData hive) {
        plugin.storage().save(hive);
    }

    /**
     * Read-only view backed by the live map, so later creates and removals show through it.
     */
    public Collection<HiveData> all() {
        return Collections.unmodifiableCollection(hives.values());
    }

    public int count() {
        return hives.size();
    }

    public HiveData get(Block block) {
        return hives.get(HivePos.from(block).key());
    }

    public HiveData byKey(String key) {
        return hives.get(key);
    }

    /**
     * Compares squared distances, starting from radius squared, so no hive beyond the radius is
     * chosen and no square root is needed; 0.5 is added to measure from the block centre. Radius 4
     * gives a limit of 16; a hive at offsets 2, 1, 2 scores 9 and becomes the new limit. With
     * equal distances the later hive in iteration order wins because of <=.
     */
    public Optional<HiveData> findNearest(Player player, double radius) {
        HiveData best = null;
        double bestDistance = radius * radius;
        for (HiveData hive : hives.values()) {
            if (!hive.pos().world().equals(player.getWorld().getName())) {
                continue;
            }
            double dx = hive.pos().x() + 0.5 - player.getLocation().getX();
            double dy = hive.pos().y() + 0.5 - player.getLocation().getY();
            double dz = hive.pos().z() + 0.5 - player.getLocation().getZ();
            double distance = dx * dx + dy * dy + dz * dz;
            if (distance <= bestDistance) {
                best = hive;
                bestDistance = distance;
            }
        }
        return Optional.ofNullable(best);
    }

    public Optional<HiveData> findNearestOwned(Player player, double radius) {
        HiveData best = null;
        double bestDistance = radius * radius;
        for (HiveData hive : hives.values()) {
            // Players with hiveworks.admin pass the ownership test for every hive, but hives in
            // other worlds are always skipped.
            if ((!hive.owner().equals(player.getUniqueId()) && !player.hasPermission("hiveworks.admin"))
                    || !hive.pos().world().equals(player.getWorld().getName())) {
                continue;
            }
            double dx = hive.pos().x() + 0.5 - player.getLocation().getX();
            double dy = hive.pos().y() + 0.5 - player.getLocation().getY();
            double dz = hive.pos().z() + 0.5 - player.getLocation().getZ();
            double distance = dx * dx + dy * dy + dz * dz;
            if (distance <= bestDistance) {
                best = hive;
                bestDistance = distance;
            }
        }
        return Optional.ofNullable(best);
    }

    public boolean canManage(Player player, HiveData hive) {
        return hive.owner().equals(player.getUniqueId()) || player.hasPermission("hiveworks.admin");
    }

    /**
     * An existing hive at the position is returned without any limit checks. Otherwise the world
     * blacklist, which the bypass permission overrides, the per-player limit and the per-chunk cap
     * are checked in turn; null means refused, and the player has already been messaged.
     */
    public HiveData create(Block block, Player player) {
        HivePos pos = HivePos.from(block);
        HiveData existing = hives.get(pos.key());
        if (existing != null) {
            return existing;
        }
        if (plugin.configManager().isWorldBlacklisted(pos.world())
                && !player.hasPermission("hiveworks.bypass.world")) {
            plugin.messages().send(player, "hive-world-blocked");
            return null;
        }
        int limit = limitFor(player);
        if (ownerCount(player.getUniqueId()) >= limit) {
            plugin.messages().send(player, "hive-limit", "limit", limit);
            return null;
        }
        if (chunkCount(pos.chunkKey()) >= plugin.configManager().hivesPerChunk()) {
            // The chunk cap reuses the hive-limit message, filled with the chunk cap rather than
            // the player's limit.
            plugin.messages().send(player, "hive-limit", "limit", plugin.configManager().hivesPerChunk());
            return null;
        }
        HiveData hive = new HiveData(pos, player.getUniqueId());
        // Marking a new hive queen-bound means normalizeQueen on a later load will not promote its
        // first bee to queen.
        hive.setQueenBound(true);
        hives.put(pos.key(), hive);
        index(hive);
        // apiaries() can be null, so the apiary cache is invalidated only when it is present.
        if (plugin.apiaries() != null) {
            plugin.apiaries().invalidate();
        }
        plugin.storage().save(hive);
        plugin.messages().send(player, "hive-created", "bees", hive.occupiedBees(), "slots", hive.tier().beeSlots());
        return hive;
    }

    /**
     * Frees the hive's bee UUIDs so those bees can be placed again. It drops no items;
     * dropContents does that.
     */
    public void remove(HiveData hive) {
        hives.remove(hive.pos().key());
        unindex(hive);
        for (int slot = 0; slot < HiveData.MAX_BEES; slot++) {
            BeeSlot bee = hive.bee(slot);
            if (bee != null) {
                beeIds.remove(bee.beeId());
            }
        }
        if (plugin.apiaries() != null) {
            plugin.apiaries().invalidate();
        }
        plugin.storage().delete(hive.pos());
    }

    public BeeAddResult addBee(HiveData hive, int slot, BeeItemData data) {
        // The slot must be below both the tier's slot count and MAX_BEES.
        if (slot < 0 || slot >= hive.tier().beeSlots() || slot >= HiveData.MAX_BEES) {
            return BeeAddResult.INVALID_SLOT;
        }
        if (hive.bee(slot) != null) {
            return BeeAddResult.SLOT_OCCUPIED;
        }
        // The UUID is reserved only after the slot checks pass, so a rejected bee leaves nothing
        // registered.
        if (!beeIds.add(data.id())) {
            return BeeAddResult.DUPLICATE;
        }
        hive.setBee(slot, new BeeSlot(data.id(), data.speciesId(), data.genes(), data.purity()));
        hive.setQueenBound(true);
        // The first bee put into a queenless hive becomes queen, with a full queenMaxCycles
        // lifespan.
        if (hive.queenSlot() < 0) {
            hive.setQueenSlot(slot);
            hive.setQueenCycles(plugin.configManager().queenMaxCycles());
        }
        plugin.storage().save(hive);
        return BeeAddResult.ADDED;
    }

    public boolean addBredBee(HiveData hive, BeeSlot bee) {
        int slot = hive.firstFreeBeeSlot();
        // Short-circuit order means the UUID is reserved only when a free slot exists.
        if (slot < 0 || !beeIds.add(bee.beeId())) {
            return false;
        }
        hive.setBee(slot, bee);
        hive.setQueenBound(true);
        if (hive.queenSlot() < 0) {
            hive.setQueenSlot(slot);
            hive.setQueenCycles(plugin.configManager().queenMaxCycles());
        }
        plugin.storage().save(hive);
        return true;
    }

    public boolean isBeeIdInUse(UUID beeId) {
        return beeIds.contains(beeId);
    }

    public enum QueenInstallStatus {
        INSTALLED,
        REPLACED,
        NO_SPACE,
        DUPLICATE
    }

    /**
     * replaced holds the bee pushed out of the queen slot; it is non-null only with REPLACED.
     */
    public record QueenInstallResult(QueenInstallStatus status, BeeSlot replaced) {
    }

    /**
     * Reuses the current queen slot, or else takes the first free slot. Cycles reset to
     * queenMaxCycles whether the queen is new or replaced.
     */
    public QueenInstallResult installQueen(HiveData hive, QueenItemData data) {
        int slot = hive.queenSlot();
        if (slot < 0) {
            slot = hive.firstFreeBeeSlot();
        }
        if (slot < 0) {
            return new QueenInstallResult(QueenInstallStatus.NO_SPACE, null);
        }
        BeeSlot old = hive.bee(slot);
        if (old != null && old.beeId().equals(data.id())) {
            return new QueenInstallResult(QueenInstallStatus.DUPLICATE, null);
        }
        // The new id is reserved before the old one is freed, so a rejected install leaves the old
        // bee still registered.
        if (!beeIds.add(data.id())) {
            return new QueenInstallResult(QueenInstallStatus.DUPLICATE, null);
        }
        if (old != null) {
            beeIds.remove(old.beeId());
        }
        hive.setBee(slot, new BeeSlot(data.id(), data.speciesId(), data.genes(), data.purity()));
        hive.setQueenSlot(slot);
        hive.setQueenCycles(plugin.configManager().queenMaxCycles());
        hive.setQueenBound(true);
        plugin.storage().save(hive);
        return new QueenInstallResult(old == null ? QueenInstallStatus.INSTALLED : QueenInstallStatus.REPLACED, old);
    }

    public BeeSlot removeBee(HiveData hive, int slot) {
        BeeSlot bee = hive.bee(slot);
        if (bee == null) {
            return null;
        }
        hive.setBee(slot, null);
        beeIds.remove(bee.beeId());
        // Removing the queen leaves queenBound true, so a later load will not promote another bee;
        // the next addBee or addBredBee sets a queen instead.
        if (slot == hive.queenSlot()) {
            hive.setQueenSlot(-1);
            hive.setQueenCycles(0);
            hive.setQueenBound(true);
        }
        plugin.storage().save(hive);
        return bee;
    }

    /**
     * Returns -1 without a queen. Otherwise it adds the royal-jelly cycles up to
     * queenMaxCyclesCap: 5 cycles plus 10 with a cap of 12 gives 12.
     */
    public int feedQueen(HiveData hive) {
        if (!hive.hasQueen()) {
            return -1;
        }
        int max = plugin.configManager().queenMaxCyclesCap();
        int next = Math.min(max, hive.queenCycles() + plugin.configManager().queenRoyalJellyCycles());
        hive.setQueenCycles(next);
        plugin.storage().save(hive);
        return next;
    }

    public Quality harvest(Player player, HiveData hive) {
        if (!canManage(player, hive)) {
            plugin.messages().send(player, "hive-not-owner");
            return null;
        }
        // Only whole honey units are harvested; honey 3.7 yields 3 levels and leaves 0.7 in the
        // hive.
        int levels = (int) Math.floor(hive.honey());
        if (levels <= 0) {
            plugin.messages().send(player, "hive-empty");
            return null;
        }
        World world = Bukkit.getWorld(hive.pos().world());
        if (world == null) {
            // An unloaded world ends the harvest silently, with no message.
            return null;
        }
        Block block = world.getBlockAt(hive.pos().x(), hive.pos().y(), hive.pos().z());
        FlowerScanner.Result flowers = scanFlowers(block, hive);
        QualityCalculator calculator = new QualityCalculator(
                plugin.configManager().weightFlowers(),
                plugin.configManager().weightFrames(),
                plugin.configManager().weightPurity(),
                plugin.configManager().goodThreshold(),
                plugin.configManager().eliteThreshold(),
                plugin.configManager().legendaryThreshold());
        // The base score combines flower species and rare counts, frame weight and average purity,
        // plus the summed frame and tier bonus.
        double score = calculator.score(flowers.species(), flowers.rare(), hive.frameQualityWeight(),
                hive.averagePurity(), hive.frameQualityBonus() + hive.tier().qualityBonus());
        // Apiary and pollen bonuses are added after scoring and the total is capped at 1.0 before
        // it maps to a quality.
        score = Math.min(1.0, score + plugin.apiaries().qualityBonus(hive) + hive.pollenBonus());
        Quality quality = calculator.qualityOf(score);

        // The event fires before any state changes, so cancelling leaves honey, frames and queen
        // untouched.
        HiveHarvestEvent event = new HiveHarvestEvent(hive, player, levels, quality);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return null;
        }

        hive.setHoney(Math.max(0.0, hive.honey() - levels));
        // Each harvest uses up the pollen bonus.
        hive.setPollenBonus(0.0);
        hive.setLastTick(System.currentTimeMillis());
        wearFrames(hive);
        tickQueen(player, hive);

        // Shears give combs as a single item of size levels; otherwise honey is split into stacks
        // of at most 64, so 150 levels gives 64, 64 and 22.
        boolean shears = player.getInventory().getItemInMainHand().getType() == Material.SHEARS;
        if (shears) {
            giveItem(player, plugin.itemFactory().product(ProductType.COMB, levels));
            plugin.messages().send(player, "hive-harvested-combs", "amount", levels);
        } else {
            int remaining = levels;
            while (remaining > 0) {
                int amount = Math.min(64, remaining);
                giveItem(player, plugin.itemFactory().honey(quality, amount));
                remaining -= amount;
            }
            plugin.messages().send(player, "hive-harvested", "amount", levels, "quality",
                    plugin.messages().qualityName(quality));
        }
        // Byproducts, the harvest record, the sting roll and the final save run only after the
        // main items are handed out.
        rollByproducts(player, hive);
        plugin.storage().recordHarvest(player.getUniqueId(), player.getName(), levels, quality);
        applySting(player, hive);
        plugin.storage().save(hive);
        return quality;
    }

    /**
     * Scans radius 8 live only when the current thread owns the block's region; otherwise it falls
     * back on the counts cached on the hive, with 0 and an empty set for the rest.
     */
    private FlowerScanner.Result scanFlowers(Block block, HiveData hive) {
        if (SchedulerAdapter.ownedNow(block)) {
            return FlowerScanner.scan(block, 8);
        }
        return new FlowerScanner.Result(hive.cachedFlowerSpecies(), 0, hive.cachedFlowerRare(), Collections.emptySet());
    }

    /**
     * The chance is base times (0.25 + 0.75 times temper/100) times (1 - reduction) times the
     * smoker factor. With base 0.4, temper 60, frame reduction 0.2 and a smoker, that is 0.4 × 0.7
     * × 0.8 × 0.5 = 0.112. Creative players and empty hives are never stung.
     */
    private void applySting(Player player, HiveData hive) {
        if (!plugin.configManager().stingEnabled()) {
            return;
        }
        if (player.getGameMode() == GameMode.CREATIVE) {
            return;
        }
        if (hive.occupiedBees() == 0) {
            return;
        }
        double reduction = 0.0;
        for (int slot = 0; slot < HiveData.MAX_FRAMES; slot++) {
            FrameSlot frame = hive.frame(slot);
            if (frame != null) {
                reduction += frame.type().stingReduction();
            }
        }
        // The 0.9 cap keeps frames alone from cutting the chance below a tenth, and temper 0 still
        // leaves a quarter.
        reduction = Math.min(0.9, reduction);
        double smokerFactor = hasSmoker(player) ? 0.5 : 1.0;
        double temper = hive.averageTemper() / 100.0;
        double chance = plugin.configManager().stingBaseChance()
                * (0.25 + 0.75 * temper)
                * (1.0 - reduction)
                * smokerFactor;
        if (random.nextDouble() < chance) {
            player.damage(plugin.configManager().stingDamage());
            plugin.messages().send(player, "hive-stung");
        }
    }

    private boolean hasSmoker(Player player) {
        for (ItemStack item : player.getInventory().getContents()) {
            if (plugin.smokerItem().isSmoker(item)) {
                return true;
            }
        }
        // The off hand is checked on its own after the main contents.
        return plugin.smokerItem().isSmoker(player.getInventory().getItemInOffHand());
    }

    /**
     * Each propolis frame rolls 25% on its own. Royal jelly is a single roll at 10% per royal
     * frame, capped at 50% from five frames. Collection mode always adds one pollen.
     */
    private void rollByproducts(Player player, HiveData hive) {
        for (int i = 0; i < hive.frameCount(FrameType.PROPOLIS); i++) {
            if (random.nextDouble() < 0.25) {
                giveItem(player, plugin.itemFactory().product(ProductType.PROPOLIS, 1));
            }
        }
        int royalFrames = hive.frameCount(FrameType.ROYAL);
        if (royalFrames > 0 && random.nextDouble() < Math.min(0.5, royalFrames * 0.1)) {
            giveItem(player, plugin.itemFactory().product(ProductType.ROYAL_JELLY, 1));
        }
        if (hive.mode() == HiveMode.COLLECTION) {
            giveItem(player, plugin.itemFactory().product(ProductType.POLLEN, 1));
        }
    }

    private void giveItem(Player player, ItemStack item) {
        // addItem returns what did not fit, and that is dropped at the player's feet so nothing is
        // lost.
        player.getInventory().addItem(item).values()
                .forEach(drop -> player.getWorld().dropItemNaturally(player.getLocation(), drop));
    }

    private void wearFrames(HiveData hive) {
        for (int slot = 0; slot < HiveData.MAX_FRAMES; slot++) {
            FrameSlot frame = hive.frame(slot);
            if (frame != null) {
                // Each frame is replaced with whatever frame.wear() returns.
                hive.setFrame(slot, frame.wear());
            }
        }
    }

    /**
     * A harvest uses one queen cycle; a queen on her last cycle goes from 1 to 0 and dies, her
     * slot is emptied and her UUID freed.
     */
    private void tickQueen(Player player, HiveData hive) {
        if (!hive.hasQueen()) {
            return;
        }
        int next = hive.queenCycles() - 1;
        if (next > 0) {
            hive.setQueenCycles(next);
            return;
        }
        BeeSlot queen = hive.queen();
        if (queen != null) {
            beeIds.remove(queen.beeId());
        }
        hive.setBee(hive.queenSlot(), null);
        hive.setQueenSlot(-1);
        hive.setQueenCycles(0);
        hive.setQueenBound(true);
        plugin.messages().send(player, "queen-died");
    }

    /**
     * Returns whether anything changed, so load saves only then. With a queen slot that holds a
     * bee, it only ensures the bound flag and positive cycles. If the hive is unbound, it binds it
     * and promotes the first occupied slot. If it is bound but the queen slot is empty, it clears
     * the slot and cycles; for example, slot 2 pointing at an empty slot becomes -1 and 0, and it
     * returns true.
     */
    private boolean normalizeQueen(HiveData hive) {
        if (hive.queenSlot() >= 0 && hive.bee(hive.queenSlot()) != null) {
            boolean changed = false;
            if (!hive.queenBound()) {
                hive.setQueenBound(true);
                changed = true;
            }
            if (hive.queenCycles() <= 0) {
                hive.setQueenCycles(plugin.configManager().queenMaxCycles());
                changed = true;
            }
            return changed;
        }
        if (!hive.queenBound()) {
            hive.setQueenBound(true);
            for (int slot = 0; slot < HiveData.MAX_BEES; slot++) {
                if (hive.bee(slot) != null) {
                    hive.setQueenSlot(slot);
                    hive.setQueenCycles(plugin.configManager().queenMaxCycles());
                    break;
                }
            }
            return true;
        }
        boolean changed = hive.queenSlot() != -1 || hive.queenCycles() != 0;
        hive.setQueenSlot(-1);
        hive.setQueenCycles(0);
        return changed;
    }

    /**
     * Leaves the hive itself unchanged. The queen slot drops as a queen item and other bees as bee
     * jars; bees of unknown species are skipped, frames keep their remaining uses, and honey drops
     * as ordinary quality in stacks of 64.
     */
    public void dropContents(HiveData hive, Location location) {
        if (location.getWorld() == null) {
            return;
        }
        List<ItemStack> drops = new ArrayList<>();
        for (int slot = 0; slot < HiveData.MAX_BEES; slot++) {
            BeeSlot bee = hive.bee(slot);
            if (bee == null) {
                continue;
            }
            Optional<Species> species = plugin.speciesRegistry().byId(bee.speciesId());
            if (species.isEmpty()) {
                continue;
            }
            drops.add(slot == hive.queenSlot()
                    ? plugin.itemFactory().queenItem(bee.beeId(), species.get(), bee.genes(), bee.purity())
                    : plugin.itemFactory().beeJar(bee.beeId(), species.get(), bee.genes(), bee.purity()));
        }
        for (int slot = 0; slot < HiveData.MAX_FRAMES; slot++) {
            FrameSlot frame = hive.frame(slot);
            if (frame != null) {
                drops.add(plugin.itemFactory().frame(frame.type(), frame.usesLeft()));
            }
        }
        int remaining = (int) Math.floor(hive.honey());
        while (remaining > 0) {
            int amount = Math.min(64, remaining);
            drops.add(plugin.itemFactory().honey(Quality.ORDINARY, amount));
            remaining -= amount;
        }
        if (drops.isEmpty()) {
            return;
        }
        // Drops at once when the current thread owns the location; otherwise the prepared list is
        // handed to the location's scheduler.
        if (SchedulerAdapter.ownedNow(location)) {
            dropAll(location, drops);
        } else {
            plugin.schedulers().executeAt(location, () -> dropAll(location, drops));
        }
    }

    private void dropAll(Location location, List<ItemStack> drops) {
        World world = location.getWorld();
        // The world is checked again because dropAll may run later on a scheduler.
        if (world == null) {
            return;
        }
        for (ItemStack drop : drops) {
            world.dropItemNaturally(location, drop);
        }
    }

    public UpgradeResult upgrade(Player player, HiveData hive) {
        if (!plugin.configManager().upgradeEnabled()) {
            return UpgradeResult.DISABLED;
        }
        HiveTier next = hive.tier().next();
        if (next == null) {
            return UpgradeResult.MAX_TIER;
        }
        UpgradeCost cost = upgradeCost(hive.tier());
        if (cost == null) {
            return UpgradeResult.MAX_TIER;
        }
        ItemStack product = plugin.itemFactory().product(cost.product(), cost.productAmount());
        ItemStack material = new ItemStack(cost.material(), cost.materialAmount());
        // Both items are checked before either is removed, so a player missing one loses nothing.
        if (!player.getInventory().containsAtLeast(product, cost.productAmount())
                || !player.getInventory().containsAtLeast(material, cost.materialAmount())) {
            return UpgradeResult.MISSING_ITEMS;
        }
        player.getInventory().removeItem(product);
        player.getInventory().removeItem(material);
        hive.setTier(next);
        plugin.storage().save(hive);
        // Displays are refreshed after the tier change is saved.
        plugin.displays().ensure(hive);
        plugin.messages().send(player, "hive-upgraded", "tier", plugin.messages().tierName(next));
        return UpgradeResult.UPGRADED;
    }

    /**
     * The cost is looked up by the current tier, and IV, the top tier, has none.
     */
    public UpgradeCost upgradeCost(HiveTier tier) {
        return switch (tier) {
            case I -> new UpgradeCost(ProductType.WAX, 8, Material.SPRUCE_PLANKS, 16);
            case II -> new UpgradeCost(ProductType.WAX, 12, Material.DARK_OAK_PLANKS, 16);
            case III -> new UpgradeCost(ProductType.WAX, 16, Material.AMETHYST_SHARD, 16);
            case IV -> null;
        };
    }

    public BreedingStartResult startBreeding(Player player, HiveData hive) {
        if (!plugin.configManager().breedingEnabled()) {
            return BreedingStartResult.DISABLED;
        }
        long now = System.currentTimeMillis();
        if (hive.breedingActive(now)) {
            return BreedingStartResult.ALREADY;
        }
        int first = -1;
        int second = -1;
        // The parents are the first two occupied slots in slot order.
        for (int slot = 0; slot < HiveData.MAX_BEES; slot++) {
            if (hive.bee(slot) != null) {
                if (first < 0) {
                    first = slot;
                } else {
                    second = slot;
                    break;
                }
            }
        }
        if (first < 0 || second < 0) {
            return BreedingStartResult.NEED_BEES;
        }
        if (hive.firstFreeBeeSlot() < 0) {
            return BreedingStartResult.NO_SPACE;
        }
        // Royal cells are checked and removed only when the configured cost is positive.
        int cellCost = plugin.configManager().breedingRoyalCellCost();
        if (cellCost > 0) {
            ItemStack cell = plugin.itemFactory().product(ProductType.ROYAL_CELL, cellCost);
            if (!player.getInventory().containsAtLeast(cell, cellCost)) {
                return BreedingStartResult.NEED_CELL;
            }
            player.getInventory().removeItem(cell);
        }
        // The L suffix makes the multiplication long; 30 minutes gives a ready time 1,800,000 ms
        // after now.
        long readyAt = now + plugin.configManager().breedingMinutes() * 60_000L;
        hive.startBreeding(first, second, readyAt);
        plugin.storage().save(hive);
        plugin.messages().send(player, "breeding-started", "minutes", plugin.configManager().breedingMinutes());
        return BreedingStartResult.STARTED;
    }

    /**
     * Each due hive has its breeding cleared and saved whether it succeeds or not, so a failed
     * attempt is not retried. Parents and free space are checked again because they may have
     * changed since startBreeding.
     */
    public void tickBreeding(long now) {
        for (HiveData hive : hives.values()) {
            if (!hive.breedingReady(now)) {
                continue;
            }
            int first = hive.breedSlotA();
            int second = hive.breedSlotB();
            BeeSlot parentA = hive.bee(first);
            BeeSlot parentB = hive.bee(second);
            if (parentA == null || parentB == null) {
                hive.clearBreeding();
                plugin.storage().save(hive);
                notifyOwner(hive, "breeding-failed-parents");
                continue;
            }
            if (hive.firstFreeBeeSlot() < 0) {
                hive.clearBreeding();
                plugin.storage().save(hive);
                notifyOwner(hive, "breeding-no-space");
                continue;
            }
            var child = breedingService.breed(hive, first, second, random,
                    hive.tier().rareChance(), plugin.speciesRegistry());
            // addBredBee also saves on success; the save below then persists the cleared breeding
            // state.
            if (child.isEmpty() || !addBredBee(hive, child.get())) {
                hive.clearBreeding();
                plugin.storage().save(hive);
                notifyOwner(hive, "breeding-failed");
                continue;
            }
            hive.clearBreeding();
            plugin.storage().save(hive);
            String speciesId = child.get().speciesId();
            plugin.speciesRegistry().byId(speciesId).ifPresent(species ->
                    notifyOwner(hive, "breeding-done", "species", plugin.messages().speciesName(species)));
            // The species is recorded in the atlas by Player when the owner is online, or
            // otherwise by UUID with an empty name.
            Player owner = Bukkit.getPlayer(hive.owner());
            if (owner != null && owner.isOnline()) {
                plugin.atlas().discover(owner, speciesId);
            } else {
                plugin.atlas().discover(hive.owner(), "", speciesId);
            }
        }
    }

    /**
     * Offline owners get no message, and nothing is queued for them.
     */
    private void notifyOwner(HiveData hive, String key, Object... placeholders) {
        Player owner = Bukkit.getPlayer(hive.owner());
        if (owner != null && owner.isOnline()) {
            plugin.messages().send(owner, key, placeholders);
        }
    }

    // The highest hiveworks.limit.<n> permission above the configured default wins.
    private int limitFor(Player player) {
        // Permissions at or below the configured default are ignored, and each value up to 512 is
        // tested; with a default of 3 and limit.5 and limit.10 granted, the result is 10.
        int limit = plugin.configManager().hivesPerPlayer();
        for (int value = limit + 1; value <= 512; value++) {
            if (player.hasPermission("hiveworks.limit." + value)) {
                limit = value;
            }
        }
        return limit;
    }

    private int ownerCount(UUID owner) {
        return ownerCounts.getOrDefault(owner, 0);
    }

    private int chunkCount(String chunkKey) {
        return chunkCounts.getOrDefault(chunkKey, 0);
    }

    private void index(HiveData hive) {
        ownerCounts.merge(hive.owner(), 1, Integer::sum);
        chunkCounts.merge(hive.pos().chunkKey(), 1, Integer::sum);
    }

    /**
     * An entry is removed rather than left at zero, and a missing entry is left alone.
     */
    private void unindex(HiveData hive) {
        ownerCounts.computeIfPresent(hive.owner(), (key, value) -> value <= 1 ? null : value - 1);
        chunkCounts.computeIfPresent(hive.pos().chunkKey(), (key, value) -> value <= 1 ? null : value - 1);
    }

    /**
     * Both vanilla beehives and bee nests count as hive blocks.
     */
    public static boolean isHiveBlock(Material material) {
        return material == Material.BEEHIVE || material == Material.BEE_NEST;
    }
}
