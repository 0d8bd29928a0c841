/*
 * Advances every registered hive on a repeating global timer, adding honey for the time since that
 * hive's last tick. Each timer run hands one task per hive to the scheduler via executeAtHive,
 * with a shared flower-scan budget and the current cycle number, then ticks breeding, saves a
 * batch of hives, and advances the cycle counter. tickHive skips hives whose world or chunk is not
 * loaded or whose block is no longer a hive, and otherwise applies weather, night and biome to the
 * gain. The vanilla honey level of the hive block is kept in step with the stored honey.
 * Pollination runs for each hive on one cycle in five.
 */
package com.sysadex.hiveworks.hive;

import com.sysadex.hiveworks.HiveWorksPlugin;
import com.sysadex.hiveworks.production.FlowerScanner;
import com.sysadex.hiveworks.production.HoneyService;
import com.sysadex.hiveworks.production.PollinationService;
import com.sysadex.hiveworks.util.SchedulerAdapter;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.type.Beehive;

/**
 * Снижение нагрузки: сканированию цветов присваивается жёсткий бюджет на один тик, а
 * результат кешируется.
 * <p>Время, прошедшее с последнего тика улья, учитывается целиком, но не больше потолка
 * {@code offline-cap-hours}; скорость считается с учётом текущей погоды и ночи.
 */
public final class HiveTicker {
  private final HiveWorksPlugin plugin;
  private final HoneyService honeyService;
  private final PollinationService pollinationService;
  private final SchedulerAdapter scheduler;
  private final Random random = new Random();

  /**
   * Non-null only between start and stop, so repeated start calls never create a second timer.
   */
  private ScheduledTask task;
  private long tickCounter;
  /**
   * Starts at construction time, so the first timer run that reaches saveIncrementally begins a
   * save cycle right away.
   */
  private long nextSaveAt = System.currentTimeMillis();
  /**
   * Snapshot of the hives being saved in the current cycle, with saveCursor as the next index; an
   * empty list means no cycle is running.
   */
  private List<HiveData> saveCycle = List.of();
  private int saveCursor;

  public HiveTicker(HiveWorksPlugin plugin) {
    this.plugin = plugin;
    this.honeyService = new HoneyService(plugin);
    this.pollinationService = new PollinationService(plugin);
    this.scheduler = plugin.schedulers();
  }

  public void start() {
    if (this.task != null) {
      return;
    }
    // Converts seconds to server ticks at 20 per second; the timer's first run comes after 100
    // ticks.
    long period = this.plugin.configManager().tickIntervalSeconds() * 20L;
    this.task = this.scheduler.runGlobalTimer(this::tick, 100L, period);
  }

  public void stop() {
    if (this.task != null) {
      this.task.cancel();
      this.task = null;
    }
  }

  private void tick() {
    long now = System.currentTimeMillis();
    long cacheMillis = this.plugin.configManager().flowerCacheSeconds() * 1000L;
    int scans = this.plugin.configManager().flowerScansPerTick();
    // One counter is shared by every hive task of this run, so fresh flower scans across all hives
    // stay within flowerScansPerTick.
    AtomicInteger scanBudget = new AtomicInteger(scans);
    
    // Captured before tickCounter is incremented, so every hive task of this run sees the same
    // cycle number.
    long cycle = this.tickCounter;
    for (HiveData hive : this.plugin.hives().all()) {
      this.scheduler.executeAtHive(hive.pos(), () -> tickHive(hive, now, cacheMillis, scanBudget, cycle));
    }
    this.plugin.hives().tickBreeding(now);
    saveIncrementally(now);
    this.tickCounter++;
  }

  private void tickHive(HiveData hive, long now, long cacheMillis, AtomicInteger scanBudget, long cycle) {
    World world = Bukkit.getWorld(hive.pos().world());
    if (world == null) {
      return;
    }
    // Chunk coordinates are block coordinates shifted right by 4, for example x = 37 gives chunk
    // 2.
    if (!world.isChunkLoaded(hive.pos().x() >> 4, hive.pos().z() >> 4)) {
      return;
    }
    Block block = world.getBlockAt(hive.pos().x(), hive.pos().y(), hive.pos().z());
    if (!HiveManager.isHiveBlock(block.getType())) {
      return;
    }
    
    long capMillis = this.plugin.configManager().offlineCapHours() * 3_600_000L;
    // Negative gaps count as zero, and long gaps are capped; with a 12-hour cap, a hive last
    // ticked 20 hours ago gains 43,200,000 ms of honey time.
    long elapsed = Math.min(capMillis, Math.max(0L, now - hive.lastTick()));
    if (elapsed <= 0L) {
      hive.setLastTick(now);
      return;
    }

    FlowerScanner.Result flowers;
    if (hive.flowerScannedAt() > 0L && now - hive.flowerScannedAt() < cacheMillis) {
      flowers = cachedFlowers(hive);
    } else if (scanBudget.getAndUpdate(n -> n > 0 ? n - 1 : 0) > 0) {
      flowers = FlowerScanner.scan(block, 8);
      hive.setFlowerCache(flowers.species(), flowers.rare(), now);
    } else {
      flowers = cachedFlowers(hive);
    }

    boolean storm = world.hasStorm();
    boolean night = !isDay(world);
    boolean snowy = isSnowy(world.getBiome(hive.pos().x(), hive.pos().y(), hive.pos().z()).name());
    hive.setEnvironment(storm, night, snowy, now);

    double speed = this.honeyService.speed(hive, flowers, storm || night, snowy);
    double minutes = elapsed / 60_000.0D;
    // For example, 10 elapsed minutes, 20 base minutes per level and speed 1.5 give 10 / 20 × 1.5
    // = 0.75 honey, then capped at honeyMax.
    double gain = minutes / this.plugin.configManager().baseMinutesPerLevel() * speed;
    hive.setHoney(Math.min(hive.honeyMax(), hive.honey() + gain));
    hive.setLastTick(now);

    syncVanillaLevel(block, hive);
    this.plugin.displays().ensureNow(hive);
    // floorMod keeps the result non-negative for negative hash codes, and the key hash spreads
    // hives over the five cycles so their pollination does not all fall on the same run.
    if (Math.floorMod(cycle + hive.pos().key().hashCode(), 5) == 0) {
      this.pollinationService.tick(hive, world, this.random);
    }
  }

  private FlowerScanner.Result cachedFlowers(HiveData hive) {
    // Cached results carry only species and rare counts; the second field is 0 and the set is
    // empty.
    return new FlowerScanner.Result(hive.cachedFlowerSpecies(), 0, hive.cachedFlowerRare(), Collections.emptySet());
  }

  private void saveIncrementally(long now) {
    // A new cycle starts only when one is due and the previous cycle has finished, so an
    // unfinished cycle is never restarted.
    if (now >= this.nextSaveAt && this.saveCycle.isEmpty()) {
      this.saveCycle = new ArrayList<>(this.plugin.hives().all());
      this.saveCursor = 0;
    }
    if (this.saveCycle.isEmpty()) {
      return;
    }
    int budget = this.plugin.configManager().saveBatchSize();
    while (budget > 0 && this.saveCursor < this.saveCycle.size()) {
      HiveData hive = this.saveCycle.get(this.saveCursor++);
      // Saves only hives still registered under their key as the same object, which skips hives
      // removed or replaced since the snapshot.
      if (this.plugin.hives().byKey(hive.pos().key()) == hive) {
        this.plugin.storage().save(hive);
      }
      budget--;
    }
    // The next cycle is due one save interval after the current one finishes, not after it
    // started.
    if (this.saveCursor >= this.saveCycle.size()) {
      this.saveCycle = List.of();
      this.nextSaveAt = now + this.plugin.configManager().saveIntervalSeconds() * 1000L;
    }
  }

  private boolean isDay(World world) {
    // World time is taken modulo one day of 24,000 ticks; day covers times below 12,300 and above
    // 23,850.
    long time = world.getTime() % 24_000L;
    return time < 12_300L || time > 23_850L;
  }

  private boolean isSnowy(String biomeName) {
    // Substring match on the biome's name, so any biome name containing SNOW, FROZEN or ICE counts
    // as snowy.
    return biomeName.contains("SNOW") || biomeName.contains("FROZEN") || biomeName.contains("ICE");
  }

  /**
   * Переносит уровень мёда (0-5) в honey_level ванильного улья.
   */
  private void syncVanillaLevel(Block block, HiveData hive) {
    if (!(block.getBlockData() instanceof Beehive beehive)) {
      return;
    }
    // Takes the floor of stored honey and clamps it to 0–5, for example 3.7 gives 3 and 8.0 gives
    // 5.
    int visual = Math.max(0, Math.min(5, (int) Math.floor(hive.honey())));
    if (beehive.getHoneyLevel() != visual) {
      beehive.setHoneyLevel(visual);
      // Writes only when the level changed, and passes false so physics is not applied to the
      // block.
      block.setBlockData(beehive, false);
    }
  }
}
