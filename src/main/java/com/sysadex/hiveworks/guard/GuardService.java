/*
 * Spawns short-lived angry bees around hives in guard mode so they attack nearby hostile mobs.
 * start puts tick on a global timer. tick first prunes tracked guards with cleanup, then queues
 * defend for each guard-mode hive with bees on that hive's scheduler. defend tops the hive's
 * guards up to the configured count when findTarget finds a hostile, then starts a per-hive
 * cooldown. spawnGuard tags each bee and schedules its removal after its lifetime. The guards and
 * cooldowns maps are touched by the timer and by hive- and entity-scheduled tasks, and both are
 * concurrent maps.
 */
package com.sysadex.hiveworks.guard;

import com.sysadex.hiveworks.HiveWorksPlugin;
import com.sysadex.hiveworks.hive.HiveData;
import com.sysadex.hiveworks.hive.HiveMode;
import com.sysadex.hiveworks.item.PdcKeys;
import com.sysadex.hiveworks.raid.HiveRaidService;
import com.sysadex.hiveworks.util.SchedulerAdapter;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Bee;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Phantom;
import org.bukkit.entity.Player;
import org.bukkit.entity.Slime;
import org.bukkit.entity.Warden;
import org.bukkit.entity.Wither;
import org.bukkit.persistence.PersistentDataType;

public final class GuardService {
   private final HiveWorksPlugin plugin;
   private final SchedulerAdapter scheduler;
   /**
    * Tracked guard bees by entity UUID, each remembering its hive key and expiry time.
    */
   private final Map<UUID, GuardBee> guards = new ConcurrentHashMap<>();
   /**
    * Per-hive key: the wall-clock millisecond before which defend will not spawn again; a missing
    * entry counts as 0, so spawning is allowed.
    */
   private final Map<String, Long> cooldowns = new ConcurrentHashMap<>();
   private final Random random = new Random();
   /**
    * Non-null while the timer runs; start checks it, so a second call does not schedule a second
    * timer.
    */
   private ScheduledTask task;

   public GuardService(final HiveWorksPlugin plugin) {
      this.plugin = plugin;
      this.scheduler = plugin.schedulers();
   }

   public void start() {
      if (this.task == null) {
         if (!this.plugin.configManager().guardEnabled()) {
            this.plugin.getLogger().info("Guard mode disabled by config.");
         } else {
            // Seconds become ticks at 20 per second, so a 5 second interval gives a 100 tick
            // period, after an initial 20 tick delay.
            long period = this.plugin.configManager().guardIntervalSeconds() * 20L;
            this.task = this.scheduler.runGlobalTimer(this::tick, 20L, period);
         }
      }
   }

   public void stop() {
      if (this.task != null) {
         this.task.cancel();
         this.task = null;
      }

      this.removeAll();
   }

   /**
    * Dropping the cooldown lets the next tick defend this hive at once.
    */
   public void activate(final HiveData hive) {
      this.cooldowns.remove(hive.pos().key());
   }

   /**
    * Besides forgetting the cooldown, it removes every guard tied to this hive. Each live bee is
    * removed through the scheduler for that bee, and its map entry is dropped at once.
    */
   public void clearHive(final String hiveKey) {
      this.cooldowns.remove(hiveKey);
      Iterator<Map.Entry<UUID, GuardBee>> it = this.guards.entrySet().iterator();

      while(it.hasNext()) {
         Map.Entry<UUID, GuardBee> entry = it.next();
         if (entry.getValue().hiveKey.equals(hiveKey)) {
            Bee bee = entry.getValue().entity();
            if (bee != null) {
               this.scheduler.executeFor(bee, bee::remove);
            }

            it.remove();
         }
      }

   }

   /**
    * Queues removal of each live bee, then forgets all guards and cooldowns; stop calls this after
    * cancelling the timer.
    */
   public void removeAll() {
      Iterator<GuardBee> iterator = this.guards.values().iterator();

      while(iterator.hasNext()) {
         GuardBee guard = iterator.next();
         Bee bee = guard.entity();
         if (bee != null) {
            this.scheduler.executeFor(bee, bee::remove);
         }
      }

      this.guards.clear();
      this.cooldowns.clear();
   }

   /**
    * Players and armor stands are never hostile. Raiders and the queen boss or its minions always
    * are, and they are checked before the creeper setting and the Warden, Wither and Ender Dragon
    * exclusion. Anything else counts only if it is a Monster, Slime or Phantom.
    */
   public boolean isHostile(final LivingEntity living) {
      if (!(living instanceof Player) && !(living instanceof ArmorStand)) {
         if (HiveRaidService.isRaider(living)) {
            return true;
         } else if (this.plugin.queenBoss() != null && this.plugin.queenBoss().isBossOrMinion(living)) {
            return true;
         } else if (living instanceof Creeper && !this.plugin.configManager().guardAttackCreepers()) {
            return false;
         } else if (!(living instanceof Warden) && !(living instanceof Wither) && !(living instanceof EnderDragon)) {
            return living instanceof Monster || living instanceof Slime || living instanceof Phantom;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * A bee is a guard only when its GUARD byte is present and equals 1.
    */
   public static boolean isGuard(final Bee bee) {
      Byte val = bee.getPersistentDataContainer().get(PdcKeys.GUARD, PersistentDataType.BYTE);
      return val != null && val == 1;
   }

   /**
    * One timestamp is taken for the whole pass and handed to every queued defend, so cooldown and
    * expiry maths use the same now.
    */
   private void tick() {
      long now = System.currentTimeMillis();
      this.cleanup(now);
      Iterator<HiveData> iterator = this.plugin.hives().all().iterator();

      while(iterator.hasNext()) {
         HiveData hive = iterator.next();
         if (hive.mode() == HiveMode.GUARD && hive.occupiedBees() != 0) {
            this.scheduler.executeAtHive(hive.pos(), () -> {
               this.defend(hive, now);
            });
         }
      }

   }

   /**
    * A hive is skipped when its world is missing, its chunk is unloaded, its cooldown is still
    * running or it already has enough live guards.
    */
   private void defend(final HiveData hive, final long now) {
      World world = Bukkit.getWorld(hive.pos().world());
      if (world != null) {
         // Shifting by 4 gives the chunk coordinate, flooring negatives: x = -17 gives chunk -2.
         int cx = hive.pos().x() >> 4;
         int cz = hive.pos().z() >> 4;
         if (world.isChunkLoaded(cx, cz)) {
            String key = hive.pos().key();
            long next = this.cooldowns.getOrDefault(key, 0L);
            if (now >= next) {
               int alive = this.countGuards(key);
               if (alive >= this.plugin.configManager().guardBees()) {
                  return;
               }

               Location center = new Location(world, hive.pos().x() + 0.5, hive.pos().y() + 0.5, hive.pos().z() + 0.5);
               LivingEntity target = this.findTarget(center, this.plugin.configManager().guardRadius());
               if (target != null) {
                  // Only the missing guards are spawned. With 1 alive and guardBees 3, two bees
                  // appear, all aimed at the same target.
                  for(int i = alive; i < this.plugin.configManager().guardBees(); ++i) {
                     this.spawnGuard(world, center, key, target, now);
                  }

                  // The cooldown starts only after a spawn, so a hive with no target in range is
                  // checked again on the next tick.
                  this.cooldowns.put(key, now + this.plugin.configManager().guardCooldownSeconds() * 1000L);
               }

            }
         }
      }
   }

   private void spawnGuard(final World world, final Location center, final String hiveKey, final LivingEntity target, final long now) {
      long expiresAt = now + this.plugin.configManager().guardLifetimeSeconds() * 1000L;
      // Spawn point is one block above the hive centre, offset randomly by up to one block on x
      // and z.
      Location spawnAt = center.clone().add(this.random.nextDouble() * 2.0 - 1.0, 1.0, this.random.nextDouble() * 2.0 - 1.0);
      // The bee is configured in the spawn callback, before it joins the world. It is
      // non-persistent, angered at the target and tagged with guard, hive key and expiry data that
      // isGuard and the target listener read.
      Bee bee = world.spawn(spawnAt, Bee.class, (b) -> {
         b.setPersistent(false);
         b.setRemoveWhenFarAway(true);
         b.setAnger(600);
         b.setTarget(target);
         b.customName(Component.text("Пчела-страж", NamedTextColor.RED));
         b.setCustomNameVisible(false);
         b.getPersistentDataContainer().set(PdcKeys.GUARD, PersistentDataType.BYTE, (byte)1);
         b.getPersistentDataContainer().set(PdcKeys.GUARD_HIVE, PersistentDataType.STRING, hiveKey);
         b.getPersistentDataContainer().set(PdcKeys.GUARD_EXPIRES, PersistentDataType.LONG, expiresAt);
      });
      this.guards.put(bee.getUniqueId(), new GuardBee(hiveKey, expiresAt, bee));
      // Lifetime in ticks, with a floor of 20: 30 seconds gives 600 ticks, and 0 seconds still
      // gives 20.
      long lifeTicks = Math.max(20L, this.plugin.configManager().guardLifetimeSeconds() * 20L);
      this.scheduler.runForLater(bee, () -> {
         if (bee.isValid()) {
            bee.remove();
         }

         this.guards.remove(bee.getUniqueId());
      }, lifeTicks);
   }

   private LivingEntity findTarget(final Location center, final double radius) {
      World world = center.getWorld();
      if (world == null) {
         return null;
      } else {
         LivingEntity best = null;
         // Starting at radius squared drops entities in the corners of the search box. With radius
         // 8 the limit is 64, so an entity 8 blocks off on both x and z (128) is ignored. Strict
         // less-than keeps the first of equally near hostiles.
         double bestDist = radius * radius;
         Iterator<Entity> iterator = world.getNearbyEntities(center, radius, radius, radius).iterator();

         while(iterator.hasNext()) {
            Entity entity = iterator.next();
            if (entity instanceof LivingEntity living && this.isHostile(living)) {
               double dist = living.getLocation().distanceSquared(center);
               if (dist < bestDist) {
                  best = living;
                  bestDist = dist;
               }
            }
         }

         return best;
      }
   }

   /**
    * Counts live guards for one hive and drops dead or unloaded ones from the map. Removing while
    * iterating is allowed because the map is a ConcurrentHashMap.
    */
   private int countGuards(final String hiveKey) {
      int count = 0;

      for(Map.Entry<UUID, GuardBee> entry : this.guards.entrySet()) {
         GuardBee guard = entry.getValue();
         if (!guard.hiveKey.equals(hiveKey)) {
            continue;
         }

         // Drop guards whose bee is gone instead of counting them
         if (guard.entity() == null) {
            this.guards.remove(entry.getKey());
            continue;
         }

         ++count;
      }

      return count;
   }

   /**
    * Drops tracking for guards whose bee is gone, whose expiry passed, or whose hive is missing or
    * no longer in guard mode. The bee entity itself is left to the removal scheduled in
    * spawnGuard.
    */
   private void cleanup(final long now) {
      Iterator<Map.Entry<UUID, GuardBee>> it = this.guards.entrySet().iterator();

      while(it.hasNext()) {
         Map.Entry<UUID, GuardBee> entry = it.next();
         GuardBee guard = entry.getValue();
         HiveData hive = this.plugin.hives().byKey(guard.hiveKey);
         boolean remove = guard.entity() == null || now > guard.expiresAt || hive == null || hive.mode() != HiveMode.GUARD;
         if (remove) {
            it.remove();
         }
      }
   }

   private static final class GuardBee {
      private final String hiveKey;
      private final long expiresAt;
      /**
       * A weak reference, so the map does not hold the entity in memory.
       */
      private final WeakReference<Bee> bee;

      private GuardBee(final String hiveKey, final long expiresAt, final Bee bee) {
         this.hiveKey = hiveKey;
         this.expiresAt = expiresAt;
         this.bee = new WeakReference<>(bee);
      }

      /**
       * Returns null when the bee was collected, is no longer valid or is dead. Callers treat null
       * as a guard that is gone.
       */
      private Bee entity() {
         Bee value = this.bee.get();
         return value != null && value.isValid() && !value.isDead() ? value : null;
      }
   }
}
