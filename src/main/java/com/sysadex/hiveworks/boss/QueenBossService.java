/*
 * Runs a summoning ritual at tier IV hives and the boss fight it leads to. A start request is
 * checked through info, the royal items are taken, and a countdown Ritual is stored by hive key;
 * the global tick advances its bar and, on the hive's region thread, validates the hive block and
 * spawns the boss Bee when time runs out. Each boss gets its own entity timer that moves through
 * two health phases, spawns minions and removes the boss after a minute with no player in range.
 * The rituals, bosses and cooldowns maps are shared between the global tick, per-entity tasks and
 * event handlers; a boss death drops rewards and starts a per-hive cooldown.
 */
package com.sysadex.hiveworks.boss;

import com.sysadex.hiveworks.HiveWorksPlugin;
import com.sysadex.hiveworks.bee.Species;
import com.sysadex.hiveworks.hive.HiveData;
import com.sysadex.hiveworks.hive.HiveManager;
import com.sysadex.hiveworks.hive.HiveTier;
import com.sysadex.hiveworks.product.ProductType;
import com.sysadex.hiveworks.util.SchedulerAdapter;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Bee;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class QueenBossService implements Listener {

    /**
     * Outcomes of startRitual, which checks in the order NOT_OWNER, DISABLED, NEED_TIER,
     * NEED_QUEEN, NEED_NIGHT, ACTIVE, COOLDOWN, NEED_CANDLES, NEED_ITEMS, so only the first
     * failing condition is reported.
     */
    public enum RitualResult {
        STARTED, DISABLED, NEED_TIER, NEED_QUEEN, NEED_NIGHT, NEED_CANDLES, NEED_ITEMS, COOLDOWN, ACTIVE, NOT_OWNER
    }

    /**
     * Snapshot built by info for one player and hive; cooldownMs is the remaining cooldown in
     * milliseconds, already clamped to zero or more.
     */
    public record RitualInfo(boolean enabled, boolean tierOk, boolean hasQueen, boolean night,
                             int candles, int needCandles, boolean hasItems, long cooldownMs,
                             boolean ritualActive, boolean bossActive) {
        /**
         * True only when every condition that startRitual tests from the snapshot passes;
         * ownership is not part of it.
         */
        public boolean ready() {
            return enabled && tierOk && hasQueen && night && candles >= needCandles && hasItems
                    && cooldownMs <= 0L && !ritualActive && !bossActive;
        }
    }

    /**
     * A running countdown for one hive; the item costs are kept so an abort can give the same
     * amounts back.
     */
    private static final class Ritual {
        private final String hiveKey;
        private final UUID owner;
        private final long startsAt;
        private final long endsAt;
        private final int jellyCost;
        private final int cellCost;
        private final BossBar bar;

        private Ritual(String hiveKey, UUID owner, long startsAt, long endsAt,
                       int jellyCost, int cellCost, BossBar bar) {
            this.hiveKey = hiveKey;
            this.owner = owner;
            this.startsAt = startsAt;
            this.endsAt = endsAt;
            this.jellyCost = jellyCost;
            this.cellCost = cellCost;
            this.bar = bar;
        }
    }

    /**
     * Live fight for one boss Bee, keyed in the bosses map by entityId.
     */
    private static final class BossState {
        private final UUID entityId;
        private final String hiveKey;
        private final UUID owner;
        private final double maxHealth;
        private final BossBar bar;
        /**
         * Held weakly so this state never keeps an unloaded or removed entity reachable;
         * livingEntity resolves it on each use.
         */
        private final WeakReference<Bee> entity;
        /**
         * Concurrent because bossTick adds and prunes minions while isBossOrMinion and cleanupBoss
         * may read the map from other threads.
         */
        private final Map<UUID, WeakReference<Bee>> minions = new ConcurrentHashMap<>();
        /**
         * 0 at spawn, 1 after two thirds health, 2 after one third; phases only move forward.
         */
        private int phase;
        private long nextMinionAt;
        private long lastPlayerSeen;

        private BossState(UUID entityId, String hiveKey, UUID owner, double maxHealth, BossBar bar, Bee entity) {
            this.entityId = entityId;
            this.hiveKey = hiveKey;
            this.owner = owner;
            // Clamped to at least 1 so health / maxHealth in the bar progress never divides by
            // zero.
            this.maxHealth = Math.max(1.0D, maxHealth);
            this.bar = bar;
            this.entity = new WeakReference<>(entity);
            // Starts at construction so a fresh boss gets the full 60-second grace before it is
            // removed for having no player nearby.
            this.lastPlayerSeen = System.currentTimeMillis();
        }

        /**
         * Returns null when the reference was cleared or the entity is invalid or dead, so callers
         * need one null check for all three.
         */
        private Bee livingEntity() {
            Bee value = entity.get();
            return value == null || !value.isValid() || value.isDead() ? null : value;
        }
    }

    private final HiveWorksPlugin plugin;
    private final SchedulerAdapter scheduler;
    private final Random random = new Random();
    /**
     * At most one ritual per hive, keyed by the hive position key.
     */
    private final Map<String, Ritual> rituals = new ConcurrentHashMap<>();
    /**
     * Keyed by the boss entity UUID so damage and death events find their boss with one lookup.
     */
    private final Map<UUID, BossState> bosses = new ConcurrentHashMap<>();
    /**
     * Hive key to the epoch millisecond when its cooldown ends; expired entries stay but yield
     * zero remaining time in info.
     */
    private final Map<String, Long> cooldowns = new ConcurrentHashMap<>();
    private ScheduledTask task;

    public QueenBossService(HiveWorksPlugin plugin) {
        this.plugin = plugin;
        this.scheduler = plugin.schedulers();
    }

    /**
     * Calling start twice keeps the first timer; the tick runs after 20 scheduler ticks and then
     * every 20.
     */
    public void start() {
        if (this.task != null) {
            return;
        }
        this.task = this.scheduler.runGlobalTimer(this::tick, 20L, 20L);
    }

    public void stop() {
        if (this.task != null) {
            this.task.cancel();
            this.task = null;
        }
        // Iterates over copies because abortRitual and cleanupBoss remove entries from the maps
        // being walked.
        for (Ritual ritual : new ArrayList<>(this.rituals.values())) {
            abortRitual(ritual, "ritual-aborted");
        }
        for (BossState boss : new ArrayList<>(this.bosses.values())) {
            cleanupBoss(boss, true);
        }
        this.rituals.clear();
        this.bosses.clear();
    }

    /**
     * Bosses are a direct key lookup, minions need a scan over every boss's minion map.
     */
    public boolean isBossOrMinion(Entity entity) {
        if (entity == null) {
            return false;
        }
        if (this.bosses.containsKey(entity.getUniqueId())) {
            return true;
        }
        for (BossState boss : this.bosses.values()) {
            if (boss.minions.containsKey(entity.getUniqueId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts candles live only when the current thread owns the hive's region, saving the count on
     * the hive; otherwise it reuses the last saved count. A radius of 5 scans an 11 by 11 column
     * area.
     */
    public RitualInfo info(Player player, HiveData hive) {
        World world = Bukkit.getWorld(hive.pos().world());
        int candles;
        if (world != null && SchedulerAdapter.ownedNow(world, hive.pos().x(), hive.pos().z())) {
            candles = countCandles(world, hive, 5);
            hive.setCachedCandles(candles);
        } else {
            candles = hive.cachedCandles();
        }
        int need = this.plugin.configManager().ritualCandles();
        // A configured amount of zero or less means no jelly is needed; otherwise the inventory
        // must hold at least that many matching items.
        boolean jelly = this.plugin.configManager().ritualRoyalJelly() <= 0
                || player.getInventory().containsAtLeast(this.plugin.itemFactory()
                        .product(ProductType.ROYAL_JELLY, this.plugin.configManager().ritualRoyalJelly()),
                        this.plugin.configManager().ritualRoyalJelly());
        boolean cells = this.plugin.configManager().ritualRoyalCells() <= 0
                || player.getInventory().containsAtLeast(this.plugin.itemFactory()
                        .product(ProductType.ROYAL_CELL, this.plugin.configManager().ritualRoyalCells()),
                        this.plugin.configManager().ritualRoyalCells());
        // Example: a stored end of now + 30000 gives 30000; an end already past gives a negative
        // value that clamps to 0.
        long cooldown = Math.max(0L, this.cooldowns.getOrDefault(hive.pos().key(), 0L) - System.currentTimeMillis());
        boolean ritualActive = this.rituals.containsKey(hive.pos().key());
        // A boss counts for this hive if any live boss state carries the same hive key.
        boolean bossActive = this.bosses.values().stream().anyMatch(boss -> boss.hiveKey.equals(hive.pos().key()));
        boolean bossEnabled = this.plugin.configManager().bossEnabled();
        boolean tierOk = hive.tier() == HiveTier.IV;
        boolean hasQueen = hive.hasQueen();
        boolean night = world != null && isNight(world);
        boolean hasItems = jelly && cells;
        return new RitualInfo(bossEnabled, tierOk, hasQueen, night, candles, need, hasItems,
                cooldown, ritualActive, bossActive);
    }

    /**
     * Ownership is checked first, then every condition from info; items are removed only after all
     * checks pass.
     */
    public RitualResult startRitual(Player player, HiveData hive) {
        if (!this.plugin.hives().canManage(player, hive)) {
            return RitualResult.NOT_OWNER;
        }
        RitualInfo info = info(player, hive);
        if (!info.enabled()) {
            return RitualResult.DISABLED;
        }
        if (!info.tierOk()) {
            return RitualResult.NEED_TIER;
        }
        if (!info.hasQueen()) {
            return RitualResult.NEED_QUEEN;
        }
        if (!info.night()) {
            return RitualResult.NEED_NIGHT;
        }
        if (info.ritualActive() || info.bossActive()) {
            return RitualResult.ACTIVE;
        }
        if (info.cooldownMs() > 0L) {
            return RitualResult.COOLDOWN;
        }
        if (info.candles() < info.needCandles()) {
            return RitualResult.NEED_CANDLES;
        }
        if (!info.hasItems()) {
            return RitualResult.NEED_ITEMS;
        }
        World world = Bukkit.getWorld(hive.pos().world());
        if (world == null) {
            return RitualResult.NEED_TIER;
        }
        Location center = center(hive, world);
        int jellyCost = this.plugin.configManager().ritualRoyalJelly();
        int cellCost = this.plugin.configManager().ritualRoyalCells();
        // The removed amounts are kept in the Ritual so abortRitual can drop them back.
        if (jellyCost > 0) {
            player.getInventory().removeItem(this.plugin.itemFactory().product(ProductType.ROYAL_JELLY, jellyCost));
        }
        if (cellCost > 0) {
            player.getInventory().removeItem(this.plugin.itemFactory().product(ProductType.ROYAL_CELL, cellCost));
        }
        long now = System.currentTimeMillis();
        // Example: a 30-second countdown gives endsAt = now + 30000.
        long endsAt = now + this.plugin.configManager().ritualCountdownSeconds() * 1000L;
        BossBar bar = Bukkit.createBossBar(strip(this.plugin.messages().formatted("ritual-bar",
                "seconds", this.plugin.configManager().ritualCountdownSeconds())),
                BarColor.PURPLE, BarStyle.SOLID);
        bar.setProgress(1.0D);
        Ritual ritual = new Ritual(hive.pos().key(), player.getUniqueId(), now, endsAt, jellyCost, cellCost, bar);
        // Stored before the bar is shown, so the next tick already sees and updates this ritual.
        this.rituals.put(hive.pos().key(), ritual);
        updateViewers(bar, center, this.plugin.configManager().bossArenaRadius());
        // The sound plays through the hive's region scheduler rather than the calling thread.
        this.scheduler.executeAtHive(hive.pos(), () -> world.playSound(center,
                Sound.BLOCK_BEACON_ACTIVATE, 1.0f, 0.7f));
        this.plugin.messages().send(player, "ritual-started", "seconds",
                this.plugin.configManager().ritualCountdownSeconds());
        return RitualResult.STARTED;
    }

    /**
     * Skips ownership, night, candle, item and cooldown checks and the countdown, and takes no
     * items; it refuses only when a ritual or boss is already tied to the hive. Returns true once
     * the spawn is scheduled, before the boss exists.
     */
    public boolean forceStart(Player player, HiveData hive) {
        World world = Bukkit.getWorld(hive.pos().world());
        if (world == null) {
            return false;
        }
        if (this.rituals.containsKey(hive.pos().key())
                || this.bosses.values().stream().anyMatch(boss -> boss.hiveKey.equals(hive.pos().key()))) {
            this.plugin.messages().send(player, "boss-already");
            return false;
        }
        this.scheduler.executeAtHive(hive.pos(), () -> spawnBoss(hive.pos().key(), hive.owner(), world, center(hive, world)));
        return true;
    }

    /**
     * Runs on the global timer. Rituals whose hive or world is gone are aborted with a refund; the
     * rest get their bar updated here and their block check on the hive's thread.
     */
    private void tick() {
        long now = System.currentTimeMillis();
        for (Ritual ritual : new ArrayList<>(this.rituals.values())) {
            HiveData hive = this.plugin.hives().byKey(ritual.hiveKey);
            World world = hive == null ? null : Bukkit.getWorld(hive.pos().world());
            if (hive == null || world == null) {
                abortRitual(ritual, "ritual-aborted");
                continue;
            }
            Location center = center(hive, world);
            updateViewers(ritual.bar, center, this.plugin.configManager().bossArenaRadius());
            long remaining = Math.max(0L, ritual.endsAt - now);
            long total = Math.max(1L, ritual.endsAt - ritual.startsAt);
            // Progress fills from 0 to 1 as time passes. Example: total 30000 ms and 12000
            // remaining gives 1 - 0.4 = 0.6.
            ritual.bar.setProgress(Math.max(0.0D, Math.min(1.0D, 1.0D - (double) remaining / total)));
            // Remaining seconds round up: 11001 ms gives (11001 + 999) / 1000 = 12, so the title
            // shows 0 only when time is fully up.
            ritual.bar.setTitle(strip(this.plugin.messages().formatted("ritual-bar",
                    "seconds", (remaining + 999L) / 1000L)));
            // The time is captured at tick time and passed in, so the end test uses that tick's
            // clock even if the task runs later.
            this.scheduler.executeAtHive(hive.pos(), () -> validateRitual(ritual, hive, world, center, now));
        }
    }

    /**
     * Runs on the hive's region thread, so the block read and the boss spawn are done where that
     * region is owned.
     */
    private void validateRitual(Ritual ritual, HiveData hive, World world, Location center, long now) {
        // If the hive block was broken or replaced, the ritual ends with a refund instead of a
        // boss.
        if (!HiveManager.isHiveBlock(world.getBlockAt(hive.pos().x(), hive.pos().y(), hive.pos().z()).getType())) {
            abortRitual(ritual, "ritual-aborted");
            return;
        }
        // Only the caller whose remove returns the ritual spawns the boss, so a queued second
        // validation or an abort can't spawn it twice.
        if (now >= ritual.endsAt && this.rituals.remove(ritual.hiveKey) != null) {
            ritual.bar.removeAll();
            spawnBoss(ritual.hiveKey, ritual.owner, world, center);
        }
    }

    /**
     * Must run on the thread that owns center, since it spawns there directly.
     */
    private void spawnBoss(String hiveKey, UUID owner, World world, Location center) {
        double health = this.plugin.configManager().bossHealth();
        // The spawn consumer sets health, name and anger before the Bee is added to the world; it
        // is non-persistent, so it is not saved with the chunk.
        Bee boss = world.spawn(center, Bee.class, entity -> {
            entity.customName(this.plugin.messages().component("boss-name"));
            entity.setCustomNameVisible(true);
            entity.setPersistent(false);
            entity.setRemoveWhenFarAway(false);
            entity.setMaxHealth(health);
            entity.setHealth(health);
            entity.setAnger(36000);
        });
        BossBar bar = Bukkit.createBossBar(strip(this.plugin.messages().raw("boss-name")),
                BarColor.RED, BarStyle.SOLID);
        bar.setProgress(1.0D);
        BossState state = new BossState(boss.getUniqueId(), hiveKey, owner, health, bar, boss);
        // The first timed minion wave comes one full interval after spawn.
        state.nextMinionAt = System.currentTimeMillis() + this.plugin.configManager().bossMinionIntervalSeconds() * 1000L;
        this.bosses.put(boss.getUniqueId(), state);
        updateViewers(bar, center, this.plugin.configManager().bossArenaRadius());
        world.playSound(center, Sound.ENTITY_ENDER_DRAGON_GROWL, 1.0f, 0.7f);
        notifyNearby(world, center, "ritual-boss-spawned");
        // The boss timer runs on the entity's own scheduler, so it follows the Bee if it moves
        // between regions.
        this.scheduler.runForTimer(boss, () -> bossTick(state), 20L, 20L);
    }

    /**
     * Each run syncs the bar, advances phases, picks a target and spawns timed minion waves.
     * Example with maxHealth 300: phase 1 starts at 200 or less, phase 2 at 100 or less; the
     * else-if allows one phase step per run, so a drop from 300 to 50 enters phase 1 now and phase
     * 2 next run.
     */
    private void bossTick(BossState boss) {
        long now = System.currentTimeMillis();
        Bee entity = boss.livingEntity();
        HiveData hive = this.plugin.hives().byKey(boss.hiveKey);
        if (entity == null || hive == null) {
            // The entity is removed only when it still lives, which here means the hive record is
            // gone.
            cleanupBoss(boss, entity != null);
            return;
        }
        World world = entity.getWorld();
        updateViewers(boss.bar, entity.getLocation(), this.plugin.configManager().bossArenaRadius());
        double health = Math.max(0.0D, entity.getHealth());
        boss.bar.setProgress(Math.max(0.0D, Math.min(1.0D, health / boss.maxHealth)));
        if (boss.phase == 0 && health <= boss.maxHealth * 2.0D / 3.0D) {
            boss.phase = 1;
            boss.bar.setColor(BarColor.YELLOW);
            spawnMinions(boss, hive, world, this.plugin.configManager().bossMinions());
            notifyNearby(world, entity.getLocation(), "ritual-phase-1");
        } else if (boss.phase == 1 && health <= boss.maxHealth / 3.0D) {
            boss.phase = 2;
            boss.bar.setColor(BarColor.RED);
            spawnMinions(boss, hive, world, this.plugin.configManager().bossMinions() * 2);
            // Effects last 1200 ticks; SPEED gets amplifier 1, STRENGTH amplifier 0.
            addEffect(entity, "SPEED", 1200, 1);
            addEffect(entity, "STRENGTH", 1200, 0);
            notifyNearby(world, entity.getLocation(), "ritual-phase-2");
        }
        Player target = nearestPlayer(world, entity.getLocation(), this.plugin.configManager().bossArenaRadius());
        if (target != null) {
            boss.lastPlayerSeen = now;
            entity.setTarget(target);
        } else if (now - boss.lastPlayerSeen > 60000L) {
            cleanupBoss(boss, true);
            return;
        }
        // Dead minions are pruned first so they don't count toward the cap.
        cleanupMinions(boss);
        // The cap only decides whether a wave starts; a started wave still tries to spawn count
        // minions, at least 1.
        if (now >= boss.nextMinionAt && boss.minions.size() < this.plugin.configManager().bossMinionCap()) {
            int count = Math.max(1, this.plugin.configManager().bossMinions());
            spawnMinions(boss, hive, world, count);
            boss.nextMinionAt = now + this.plugin.configManager().bossMinionIntervalSeconds() * 1000L;
        }
    }

    /**
     * Spawns around the hive center, not the boss. Offsets fall within ±3 blocks horizontally and
     * 1 to 3 blocks up; spots outside the current thread's region or not air are skipped, so fewer
     * than count may appear.
     */
    private void spawnMinions(BossState boss, HiveData hive, World world, int count) {
        if (world == null) {
            return;
        }
        Location center = center(hive, world);
        for (int index = 0; index < count; index++) {
            Location spot = center.clone().add(random.nextDouble() * 6.0D - 3.0D,
                    random.nextDouble() * 2.0D + 1.0D, random.nextDouble() * 6.0D - 3.0D);
            if (!SchedulerAdapter.ownedNow(spot) || !spot.getBlock().getType().isAir()) {
                continue;
            }
            Bee minion = world.spawn(spot, Bee.class, entity -> {
                entity.customName(Component.text(strip(this.plugin.messages().raw("boss-minion-name"))));
                entity.setCustomNameVisible(false);
                entity.setPersistent(false);
                entity.setRemoveWhenFarAway(false);
                entity.setMaxHealth(20.0D);
                entity.setHealth(20.0D);
                entity.setAnger(12000);
            });
            Player target = nearestPlayer(world, minion.getLocation(), this.plugin.configManager().bossArenaRadius());
            if (target != null) {
                minion.setTarget(target);
            }
            // Stored weakly, like the boss, and pruned by cleanupMinions.
            boss.minions.put(minion.getUniqueId(), new WeakReference<>(minion));
        }
    }

    /**
     * Removes minions whose reference was cleared or whose entity is invalid or dead.
     */
    private void cleanupMinions(BossState boss) {
        Iterator<Map.Entry<UUID, WeakReference<Bee>>> iterator = boss.minions.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, WeakReference<Bee>> entry = iterator.next();
            Bee minion = entry.getValue().get();
            if (minion == null || !minion.isValid() || minion.isDead()) {
                iterator.remove();
            }
        }
    }

    /**
     * removeEntity is false when the boss is already dying or gone. Each entity removal is
     * scheduled on that entity's own scheduler, because this may run on a different thread.
     */
    private void cleanupBoss(BossState boss, boolean removeEntity) {
        boss.bar.removeAll();
        this.bosses.remove(boss.entityId);
        if (removeEntity) {
            Bee entity = boss.livingEntity();
            if (entity != null) {
                this.scheduler.executeFor(entity, entity::remove);
            }
        }
        for (WeakReference<Bee> reference : boss.minions.values()) {
            Bee minion = reference.get();
            if (minion != null && minion.isValid()) {
                this.scheduler.executeFor(minion, minion::remove);
            }
        }
        boss.minions.clear();
    }

    private void abortRitual(Ritual ritual, String messageKey) {
        // Removing first makes the abort happen once per ritual, so the refund can't drop twice.
        if (this.rituals.remove(ritual.hiveKey) == null) {
            return;
        }
        // The refund is dropped at the hive center on its region thread, not returned to the
        // inventory; nothing drops if the hive or world is gone.
        ritual.bar.removeAll();
        HiveData hive = this.plugin.hives().byKey(ritual.hiveKey);
        World world = hive == null ? null : Bukkit.getWorld(hive.pos().world());
        if (world != null) {
            Location center = center(hive, world);
            this.scheduler.executeAtHive(hive.pos(), () -> {
                if (ritual.jellyCost > 0) {
                    world.dropItemNaturally(center, this.plugin.itemFactory().product(ProductType.ROYAL_JELLY, ritual.jellyCost));
                }
                if (ritual.cellCost > 0) {
                    world.dropItemNaturally(center, this.plugin.itemFactory().product(ProductType.ROYAL_CELL, ritual.cellCost));
                }
            });
        }
        Player owner = Bukkit.getPlayer(ritual.owner);
        if (owner != null && owner.isOnline()) {
            this.plugin.messages().send(owner, messageKey);
        }
    }

    /**
     * Predicts health after this hit so the bar moves at once instead of on the next boss run;
     * cancelled hits are ignored.
     */
    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        BossState boss = this.bosses.get(event.getEntity().getUniqueId());
        if (boss == null || !(event.getEntity() instanceof LivingEntity living)) {
            return;
        }
        double next = Math.max(0.0D, living.getHealth() - event.getFinalDamage());
        boss.bar.setProgress(Math.max(0.0D, Math.min(1.0D, next / boss.maxHealth)));
    }

    /**
     * Passes false to cleanupBoss because the entity is already dying. Drops the queen reward and
     * fixed loot, sets the hive's queen cycles to the configured cap, saves it, and starts the
     * cooldown; example: 30 minutes gives now + 1800000.
     */
    @EventHandler
    public void onDeath(EntityDeathEvent event) {
        BossState boss = this.bosses.get(event.getEntity().getUniqueId());
        if (boss == null) {
            return;
        }
        cleanupBoss(boss, false);
        HiveData hive = this.plugin.hives().byKey(boss.hiveKey);
        World world = event.getEntity().getWorld();
        Location location = event.getEntity().getLocation();
        dropQueenReward(hive, world, location);
        world.dropItemNaturally(location, this.plugin.itemFactory().product(ProductType.ROYAL_JELLY, 8));
        world.dropItemNaturally(location, this.plugin.itemFactory().product(ProductType.ROYAL_CELL, 4));
        world.dropItemNaturally(location, new ItemStack(Material.AMETHYST_SHARD, 16));
        if (hive != null) {
            hive.setQueenCycles(this.plugin.configManager().queenMaxCyclesCap());
            this.plugin.storage().save(hive);
            this.cooldowns.put(hive.pos().key(),
                    System.currentTimeMillis() + this.plugin.configManager().ritualCooldownMinutes() * 60000L);
        }
        notifyNearby(world, location, "boss-defeated");
        Player owner = Bukkit.getPlayer(boss.owner);
        if (owner != null && owner.isOnline()) {
            this.plugin.messages().send(owner, "boss-defeated");
        }
    }

    /**
     * Uses the species of the hive's queen; if the hive is missing, has no queen or the id is
     * unknown, a random registered species is chosen.
     */
    private void dropQueenReward(HiveData hive, World world, Location location) {
        Optional<Species> species = hive == null || hive.queen() == null
                ? Optional.empty()
                : this.plugin.speciesRegistry().byId(hive.queen().speciesId());
        if (species.isEmpty()) {
            species = Optional.of(this.plugin.speciesRegistry().random(this.random));
        }
        world.dropItemNaturally(location, this.plugin.itemFactory().queenItem(
                species.get(), species.get().baseGenes(), species.get().basePurity()));
    }

    /**
     * Looks the type up by name and silently skips names the server doesn't know. The effect is
     * not ambient and shows particles and an icon.
     */
    private void addEffect(LivingEntity entity, String effectName, int duration, int amplifier) {
        PotionEffectType type = PotionEffectType.getByName(effectName);
        if (type != null) {
            entity.addPotionEffect(new PotionEffect(type, duration, amplifier, false, true, true));
        }
    }

    /**
     * Shows the bar to players in the same world within the radius of the center and hides it
     * from everyone else; each player is checked on that player's own scheduler.
     */
    private void updateViewers(BossBar bar, Location center, double radius) {
        World world = center.getWorld();
        if (world == null) return;
        // The current viewers are only used to remove players in other worlds; same-world players
        // are checked inside their own task, where their location can be read.
        Set<Player> current = new HashSet<>(bar.getPlayers());
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getWorld() != world) {
                if (current.contains(player)) this.scheduler.executeFor(player, () -> bar.removePlayer(player));
            } else {
                this.scheduler.executeFor(player, () -> {
                    // Checked again because the player may have left or changed world before the
                    // task runs.
                    if (player.isOnline() && player.getWorld() == world) {
                        boolean inRange = player.getLocation().distanceSquared(center) <= radius * radius;
                        if (inRange) bar.addPlayer(player);
                        else bar.removePlayer(player);
                    } else {
                        bar.removePlayer(player);
                    }
                });
            }
        }
    }

    /**
     * The bound starts at radius squared, so players beyond the radius are never chosen; with <= a
     * tie goes to the later player. Returns null when no living online player is in range.
     */
    private Player nearestPlayer(World world, Location center, double radius) {
        Player best = null;
        double bestDistance = radius * radius;
        for (Player player : world.getPlayers()) {
            if (!player.isOnline() || player.isDead()) {
                continue;
            }
            double distance = player.getLocation().distanceSquared(center);
            if (distance <= bestDistance) {
                best = player;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Columns in chunks not owned by the current thread are skipped and count nothing. Each column
     * checks six heights, from 2 below to 3 above the hive; plain and colored candles both match
     * by name.
     */
    private int countCandles(World world, HiveData hive, int radius) {
        int candles = 0;
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                int blockX = hive.pos().x() + x;
                int blockZ = hive.pos().z() + z;
                if (!SchedulerAdapter.ownedChunkNow(world, blockX >> 4, blockZ >> 4)) {
                    continue;
                }
                for (int y = -2; y <= 3; y++) {
                    String name = world.getBlockAt(blockX, hive.pos().y() + y, blockZ).getType().name();
                    if (name.equals("CANDLE") || name.endsWith("_CANDLE")) {
                        candles++;
                    }
                }
            }
        }
        return candles;
    }

    /**
     * Night is day time 13000 to 23000 inclusive, taken modulo 24000.
     */
    private boolean isNight(World world) {
        long time = world.getTime() % 24000L;
        return time >= 13000L && time <= 23000L;
    }

    /**
     * Center of the block directly above the hive.
     */
    private Location center(HiveData hive, World world) {
        return new Location(world, hive.pos().x() + 0.5D, hive.pos().y() + 1.0D, hive.pos().z() + 0.5D);
    }

    /**
     * Messages every player in the world within the arena radius of center.
     */
    private void notifyNearby(World world, Location center, String key) {
        if (world == null) {
            return;
        }
        double radius = this.plugin.configManager().bossArenaRadius();
        for (Player player : world.getPlayers()) {
            if (player.getLocation().distanceSquared(center) <= radius * radius) {
                this.plugin.messages().send(player, key);
            }
        }
    }

    /**
     * Strips any tag in angle brackets, e.g. "<red>Queen</red>" becomes "Queen"; null becomes an
     * empty string.
     */
    private String strip(String message) {
        return message == null ? "" : message.replaceAll("<[^>]+>", "");
    }
}
