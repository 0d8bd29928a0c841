/*
 * Runs periodic night raids: a fox or polar bear is spawned near a hive holding honey, walks to
 * it, takes whole units of honey and runs off. A global timer created by start() applies interval,
 * active-count and chance checks and picks an eligible hive. Spawning is then handed to the hive's
 * region scheduler, and each spawned mob gets its own per-entity timer that steers it and expires
 * it. The raids map, keyed by entity UUID, and the per-hive cooldown map are concurrent maps
 * shared by the global tick and those entity timers. stop() cancels the global timer and removes
 * the tracked mobs, while clearHive() does the same for one hive.
 */
package com.sysadex.hiveworks.raid;

import com.sysadex.hiveworks.HiveWorksPlugin;
import com.sysadex.hiveworks.hive.FrameSlot;
import com.sysadex.hiveworks.hive.HiveData;
import com.sysadex.hiveworks.item.PdcKeys;
import com.sysadex.hiveworks.util.SchedulerAdapter;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Fox;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.PolarBear;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

public final class HiveRaidService {

	private enum RaidType {
		FOX,
		BEAR
	}

	/**
	 * One spawned raider. The mutable flags are volatile because the entity timer, the steal
	 * callback and the clear paths read and write them from different scheduler callbacks.
	 */
	private static final class Raid {

		private final UUID entityId;
		private final String hiveKey;
		private final RaidType type;
		private final Mob mob;
		private volatile long expiresAt;
		private volatile boolean stolen;
		/**
		 * The per-entity timer is never stored or cancelled, so this flag is what makes raidTick
		 * stop acting after clearHive or removeAll.
		 */
		private volatile boolean removed;

		private Raid(UUID entityId, String hiveKey, RaidType type, Mob mob, long expiresAt) {
			this.entityId = entityId;
			this.hiveKey = hiveKey;
			this.type = type;
			this.mob = mob;
			this.expiresAt = expiresAt;
		}
	}

	private final HiveWorksPlugin plugin;
	private final SchedulerAdapter scheduler;
	private final Map<UUID, Raid> raids = new ConcurrentHashMap<>();
	private final Map<String, Long> cooldowns = new ConcurrentHashMap<>();
	private final Random random = new Random();

	private ScheduledTask task;
	/**
	 * Starts at 0, so the first tick is allowed to make an attempt.
	 */
	private long nextAttemptAt;

	public HiveRaidService(HiveWorksPlugin plugin) {
		this.plugin = plugin;
		this.scheduler = plugin.schedulers();
	}

	public void start() {
		// Prevents a second global timer from being created if start() is called twice.
		if (task != null) {
			return;
		}
		if (!plugin.configManager().foxRaider()) {
			plugin.getLogger().info("Night raids disabled by config.");
			return;
		}
		// The first run is after 40 ticks and later runs follow every 20 ticks; real attempts are
		// further limited by nextAttemptAt.
		task = scheduler.runGlobalTimer(this::tick, 40L, 20L);
	}

	public void stop() {
		if (task != null) {
			task.cancel();
			task = null;
		}
		removeAll();
	}

	/**
	 * An entity that lacks the RAIDER key, or holds any byte other than 1, is not a raider.
	 */
	public static boolean isRaider(Entity entity) {
		Byte value = entity.getPersistentDataContainer().get(PdcKeys.RAIDER, PersistentDataType.BYTE);
		return value != null && value == (byte) 1;
	}

	/**
	 * Takes whole honey units, capped by the configured amount. For example, honey 3.7 with
	 * configured 5 gives floor 3, so the result is 3; honey 0.4 gives 0; a negative configured
	 * value also gives 0.
	 */
	public static int stealAmount(double honey, int configured) {
		int levels = (int) Math.floor(honey);
		return Math.max(0, Math.min(configured, levels));
	}

	/**
	 * Also drops the hive's cooldown, so the hive can be picked again at once. Mob removal goes
	 * through the entity's own scheduler rather than running on the caller's thread.
	 */
	public void clearHive(String hiveKey) {
		cooldowns.remove(hiveKey);
		Iterator<Map.Entry<UUID, Raid>> iterator = raids.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<UUID, Raid> entry = iterator.next();
			Raid raid = entry.getValue();
			if (!raid.hiveKey.equals(hiveKey)) {
				continue;
			}
			raid.removed = true;
			if (raid.mob.isValid()) {
				scheduler.executeFor(raid.mob, raid.mob::remove);
			}
			iterator.remove();
		}
	}

	public void removeAll() {
		for (Raid raid : raids.values()) {
			raid.removed = true;
			if (raid.mob.isValid()) {
				scheduler.executeFor(raid.mob, raid.mob::remove);
			}
		}
		raids.clear();
		cooldowns.clear();
	}

	private void tick() {
		long now = System.currentTimeMillis();
		// tick runs about once a second, but it attempts at most one raid per configured interval.
		if (now < nextAttemptAt) {
			return;
		}

		// The next attempt time is moved forward before the cap and chance checks, so a failed
		// roll still waits a full interval. For example, an interval of 300 sets it to now +
		// 300000 ms.
		nextAttemptAt = now + plugin.configManager().raidIntervalSeconds() * 1000L;
		if (raids.size() >= plugin.configManager().raidMaxActive()) {
			return;
		}
		// With a chance of 0.25, the attempt continues only when the roll is at most 0.25.
		if (random.nextDouble() > plugin.configManager().raidChance()) {
			return;
		}

		trySpawnRaid(now);
	}

	private void trySpawnRaid(long now) {
		List<HiveData> candidates = new ArrayList<>();
		for (HiveData hive : plugin.hives().all()) {
			// A hive below 1 honey would yield 0 from stealAmount.
			if (hive.honey() < 1.0) {
				continue;
			}
			if (plugin.configManager().isWorldBlacklisted(hive.pos().world())) {
				continue;
			}
			// A hive with no cooldown entry defaults to 0, so it is never blocked here.
			if (now < cooldowns.getOrDefault(hive.pos().key(), 0L)) {
				continue;
			}
			if (hasActiveRaid(hive.pos().key())) {
				continue;
			}
			candidates.add(hive);
		}

		if (candidates.isEmpty()) {
			return;
		}

		HiveData hive = candidates.get(random.nextInt(candidates.size()));
		RaidType type = random.nextDouble() < plugin.configManager().raidBearChance()
				? RaidType.BEAR
				: RaidType.FOX;

		// The spawn runs later on the hive's region scheduler, so spawnRaid re-checks the
		// conditions.
		scheduler.executeAtHive(hive.pos(), () -> spawnRaid(hive, type, now));
	}

	private void spawnRaid(HiveData hive, RaidType type, long now) {
		World world = Bukkit.getWorld(hive.pos().world());
		// The >> 4 shift turns block coordinates into chunk coordinates; for example, x = -1 maps
		// to chunk -1.
		if (world == null || !world.isChunkLoaded(hive.pos().x() >> 4, hive.pos().z() >> 4)) {
			return;
		}
		if (!isNight(world)) {
			return;
		}
		// Checked again because another spawn may have registered for this hive after the
		// candidate scan.
		if (hasActiveRaid(hive.pos().key())) {
			return;
		}

		Location center = new Location(world, hive.pos().x() + 0.5, hive.pos().y() + 0.5, hive.pos().z() + 0.5);
		Location spawn = findSpawn(center);
		if (spawn == null) {
			return;
		}

		// Lifetime is counted from the `now` captured by the global tick, not from the moment of
		// spawning.
		long expiresAt = now + plugin.configManager().raidLifetimeSeconds() * 1000L;
		Mob mob = type == RaidType.BEAR ? spawnBear(world, spawn, hive) : spawnFox(world, spawn, hive);
		Raid raid = new Raid(mob.getUniqueId(), hive.pos().key(), type, mob, expiresAt);
		raids.put(mob.getUniqueId(), raid);
		cooldowns.put(hive.pos().key(), now + plugin.configManager().raidCooldownMinutes() * 60_000L);

		// The mob's own timer drives raidTick once a second, starting one second after spawn.
		scheduler.runForTimer(mob, () -> raidTick(raid), 20L, 20L);
	}

	private void raidTick(Raid raid) {
		long now = System.currentTimeMillis();
		if (raid.removed) {
			return;
		}

		Mob mob = raid.mob;
		// A dead or unloaded mob is only dropped from tracking, which frees its slot under
		// raidMaxActive.
		if (!mob.isValid() || mob.isDead()) {
			raids.remove(raid.entityId);
			return;
		}

		HiveData hive = plugin.hives().byKey(raid.hiveKey);
		if (hive == null || now > raid.expiresAt) {
			raid.removed = true;
			mob.remove();
			raids.remove(raid.entityId);
			return;
		}

		World world = mob.getWorld();
		Location center = new Location(world, hive.pos().x() + 0.5, hive.pos().y() + 1.0, hive.pos().z() + 0.5);

		// The target is one block above the hive. A squared distance of 4 means the mob is within
		// 2 blocks.
		if (!raid.stolen && mob.getLocation().distanceSquared(center) <= 4.0) {
			raid.stolen = true;
			// Taking the min keeps an earlier expiry; if 3 s remain, 3 s still remain. Otherwise
			// the mob gets 10 s to flee.
			raid.expiresAt = Math.min(raid.expiresAt, now + 10_000L);
			// stolen is set before the steal is scheduled, so each raid steals at most once.
			scheduler.executeAtHive(hive.pos(), () -> steal(hive, raid.type, world, center));
		}

		if (raid.stolen) {
			// The flee target is 18 blocks along the hive-to-mob direction. If the mob is within
			// 0.1 blocks of the target, the direction falls back to +x so that normalize has a
			// nonzero vector.
			Vector away = mob.getLocation().toVector().subtract(center.toVector());
			if (away.lengthSquared() < 0.01) {
				away = new Vector(1, 0, 0);
			}
			Location flee = mob.getLocation().clone().add(away.normalize().multiply(18));
			mob.getPathfinder().moveTo(flee, 1.4);

			if (now > raid.expiresAt) {
				raid.removed = true;
				mob.remove();
				raids.remove(raid.entityId);
			}
		} else {
			mob.getPathfinder().moveTo(center, 1.2);
		}
	}

	private Mob spawnFox(World world, Location location, HiveData hive) {
		return world.spawn(location, Fox.class, entity -> {
			// Raiders are not saved with the chunk and may despawn when players are far away.
			entity.setPersistent(false);
			entity.setRemoveWhenFarAway(true);
			entity.setSleeping(false);
			entity.setSitting(false);
			entity.customName(Component.text("Лиса-сладкоежка", NamedTextColor.GOLD));
			entity.setCustomNameVisible(false);
			tag(entity, hive, "FOX");
		});
	}

	private Mob spawnBear(World world, Location location, HiveData hive) {
		return world.spawn(location, PolarBear.class, entity -> {
			entity.setPersistent(false);
			entity.setRemoveWhenFarAway(true);
			entity.setAdult();
			entity.customName(Component.text("Медведь-разоритель", NamedTextColor.DARK_RED));
			entity.setCustomNameVisible(false);
			tag(entity, hive, "BEAR");
		});
	}

	/**
	 * Tags the mob with RAIDER=1, which isRaider checks, along with the hive key and the type
	 * string.
	 */
	private void tag(Entity entity, HiveData hive, String type) {
		entity.getPersistentDataContainer().set(PdcKeys.RAIDER, PersistentDataType.BYTE, (byte) 1);
		entity.getPersistentDataContainer().set(PdcKeys.RAIDER_HIVE, PersistentDataType.STRING, hive.pos().key());
		entity.getPersistentDataContainer().set(PdcKeys.RAIDER_TYPE, PersistentDataType.STRING, type);
	}

	private void steal(HiveData hive, RaidType type, World world, Location center) {
		int configured = type == RaidType.BEAR
				? plugin.configManager().raidBearSteal()
				: plugin.configManager().raidFoxSteal();
		// Honey is read again here because it may have changed since the hive was picked; if there
		// is nothing whole to take, nothing happens.
		int amount = stealAmount(hive.honey(), configured);
		if (amount <= 0) {
			return;
		}

		hive.setHoney(Math.max(0.0, hive.honey() - amount));
		if (type == RaidType.BEAR) {
			world.playSound(center, Sound.ENTITY_POLAR_BEAR_WARNING, 1.0f, 0.9f);
			breakFrame(hive);
			notifyOwner(hive, "raid-bear-stole", "amount", amount);
		} else {
			world.playSound(center, Sound.ENTITY_FOX_EAT, 1.0f, 1.0f);
			notifyOwner(hive, "raid-fox-stole", "amount", amount);
		}
		// The hive is saved after both the honey change and any broken frame.
		plugin.storage().save(hive);
	}

	private void breakFrame(HiveData hive) {
		if (hive.framesUsed() == 0) {
			return;
		}
		// A frame breaks only when the roll is at most 0.35, about a 35% chance.
		if (random.nextDouble() > 0.35) {
			return;
		}

		List<Integer> occupied = new ArrayList<>();
		// All slots are scanned for occupied frames instead of relying on the framesUsed count
		// alone.
		for (int slot = 0; slot < HiveData.MAX_FRAMES; slot++) {
			if (hive.frame(slot) != null) {
				occupied.add(slot);
			}
		}
		if (occupied.isEmpty()) {
			return;
		}

		int slot = occupied.get(random.nextInt(occupied.size()));
		// The frame is captured before its slot is cleared, so its name can still go into the
		// message.
		FrameSlot frame = hive.frame(slot);
		hive.setFrame(slot, null);
		notifyOwner(hive, "raid-bear-broke-frame", "frame", plugin.messages().frameName(frame.type()));
	}

	private void notifyOwner(HiveData hive, String key, Object... placeholders) {
		Player owner = Bukkit.getPlayer(hive.owner());
		// Owners who are offline get no message, and nothing is queued for later.
		if (owner == null || !owner.isOnline()) {
			return;
		}
		plugin.messages().send(owner, key, placeholders);
	}

	private boolean hasActiveRaid(String hiveKey) {
		for (Raid raid : raids.values()) {
			if (raid.hiveKey.equals(hiveKey)) {
				return true;
			}
		}
		return false;
	}

	private Location findSpawn(Location center) {
		World world = center.getWorld();
		if (world == null) {
			return null;
		}

		double angle = random.nextDouble() * Math.PI * 2.0;
		// Distance is the configured value ±2. For example, a configured 12 gives 10 to 14 blocks
		// at a random angle.
		double distance = plugin.configManager().raidDistance() + random.nextDouble() * 4.0 - 2.0;
		int x = (int) Math.round(center.getX() + Math.cos(angle) * distance);
		int z = (int) Math.round(center.getZ() + Math.sin(angle) * distance);

		// Any rejection returns null, and this raid attempt is simply dropped until a later
		// interval.
		if (!SchedulerAdapter.ownedNow(world, x, z) || !world.isChunkLoaded(x >> 4, z >> 4)) {
			return null;
		}

		// The topmost block must be solid with air above it, and the spawn is placed centred one
		// block above it.
		int y = world.getHighestBlockYAt(x, z);
		if (!world.getBlockAt(x, y, z).getType().isSolid()) {
			return null;
		}
		if (!world.getBlockAt(x, y + 1, z).getType().isAir()) {
			return null;
		}
		return new Location(world, x + 0.5, y + 1.0, z + 0.5);
	}

	private boolean isNight(World world) {
		// The modulo keeps the time of day within one day. Night here is from 13000 to 23000
		// inclusive.
		long time = world.getTime() % 24_000L;
		return time >= 13_000L && time <= 23_000L;
	}
}
