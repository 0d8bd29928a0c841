/*
 * Builds a 45-slot chest view of one hive and keeps it refreshed while it stays open. The view
 * shows honey levels, bees, queen, apiary, frames, upgrade, breeding, ritual and mode buttons.
 * open fills every slot with gray panes, renders once, shows the inventory, and then registers a
 * per-player repeating task in the static TASKS map. That task re-renders every 20 ticks until the
 * player goes offline or the top inventory stops being a GuiHolder for this same hive object.
 * render calls each fill method, and each writes only its own slots, so untouched slots keep their
 * pane. The flower scan and the ritual info are cached per instance, for 30 and 5 seconds, so the
 * once-per-second refresh does not redo that work on every tick.
 */
package com.sysadex.hiveworks.gui;

import com.sysadex.hiveworks.HiveWorksPlugin;
import com.sysadex.hiveworks.apiary.Apiary;
import com.sysadex.hiveworks.bee.Species;
import com.sysadex.hiveworks.boss.QueenBossService;
import com.sysadex.hiveworks.hive.BeeSlot;
import com.sysadex.hiveworks.hive.FrameSlot;
import com.sysadex.hiveworks.hive.FrameType;
import com.sysadex.hiveworks.hive.HiveData;
import com.sysadex.hiveworks.hive.HiveManager;
import com.sysadex.hiveworks.hive.HiveMode;
import com.sysadex.hiveworks.hive.HiveTier;
import com.sysadex.hiveworks.item.ItemFactory;
import com.sysadex.hiveworks.production.FlowerScanner;
import com.sysadex.hiveworks.production.HoneyService;
import com.sysadex.hiveworks.util.SchedulerAdapter;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public final class HiveGui {
  /**
   * Fixed slot layout in a 5-row, 9-column grid: row 0 holds info and up to 8 honey bottles, bees
   * start at 9, frames at 18, and mode buttons at 27. Bee and frame runs are as long as the tier's
   * slot counts, so they must stay below the fixed icons that follow them.
   */
  public static final int SLOT_INFO = 0;
  public static final int SLOT_HONEY_START = 1;
  public static final int SLOT_BEE_START = 9;
  public static final int SLOT_QUEEN = 15;
  public static final int SLOT_APIARY = 16;
  public static final int SLOT_HARVEST = 17;
  public static final int SLOT_FRAME_START = 18;
  public static final int SLOT_UPGRADE = 22;
  public static final int SLOT_BREEDING = 23;
  public static final int SLOT_RITUAL = 24;
  public static final int SLOT_MODE_START = 27;
  public static final int SLOT_CLOSE = 44;
  public static final int SIZE = 45;

  private final HiveWorksPlugin plugin;
  private final HiveData hive;
  /**
   * Static and keyed by player UUID, so each player has at most one refresh task across all
   * HiveGui instances. open cancels the previous entry before putting a new one.
   */
  private static final Map<UUID, ScheduledTask> TASKS = new ConcurrentHashMap<>();
  /**
   * Starts empty with a timestamp of 0, so the first render that may read the world always
   * performs a real scan.
   */
  private FlowerScanner.Result cachedScan = FlowerScanner.Result.empty();
  private long cachedScanAt;
  /**
   * Null until the first fillRitual call, which forces the first lookup.
   */
  private QueenBossService.RitualInfo cachedRitualInfo;
  private long cachedRitualAt;

  public HiveGui(HiveWorksPlugin plugin, HiveData hive) {
    this.plugin = plugin;
    this.hive = hive;
  }

  public void open(Player player) {
    // When ownedNow is false for the player, the call is handed to the plugin scheduler for that
    // player and returns, so the inventory work below runs only after ownedNow reports true.
    if (!SchedulerAdapter.ownedNow(player)) {
      plugin.schedulers().executeFor(player, () -> open(player));
      return;
    }
    // Stops a refresh task left over from an earlier hive GUI, which would otherwise keep
    // rendering into that older inventory.
    cancel(player);
    GuiHolder holder = new GuiHolder(hive);
    Component title = plugin.messages().component("hive-gui-title", "tier", plugin.messages().tierName(hive.tier()));
    Inventory inventory = Bukkit.createInventory(holder, SIZE, title);
    // The holder must exist before createInventory takes it, so its inventory reference can only
    // be attached afterwards.
    holder.setInventory(inventory);

    // Background panes are written once, because render never clears slots and only overwrites the
    // ones it manages.
    ItemStack pane = plugin.itemFactory().pane(Material.GRAY_STAINED_GLASS_PANE);
    for (int slot = 0; slot < SIZE; slot++) {
      inventory.setItem(slot, pane);
    }
    render(player, inventory);
    player.openInventory(inventory);
    // Re-render every second while this hive's GUI stays open; stop otherwise.
    ScheduledTask task = plugin.schedulers().runForTimer(player, () -> {
      if (!player.isOnline()) {
        cancel(player);
        return;
      }
      InventoryHolder topHolder = player.getOpenInventory().getTopInventory().getHolder();
      // Compares the hive by reference, so any open GuiHolder for the same HiveData object keeps
      // the task alive, while one for another hive ends it.
      if (!(topHolder instanceof GuiHolder current) || current.hive() != hive) {
        cancel(player);
        return;
      }
      render(player, inventory);
    }, 20L, 20L);
    // When no task is returned, nothing is registered and the view is rendered only the one time
    // above.
    if (task != null) {
      TASKS.put(player.getUniqueId(), task);
    }
  }

  public static void cancel(Player player) {
    // Removes before cancelling, so a second call finds no entry and does nothing.
    ScheduledTask task = TASKS.remove(player.getUniqueId());
    if (task != null) {
      task.cancel();
    }
  }

  private void render(Player player, Inventory inventory) {
    ItemFactory items = plugin.itemFactory();
    inventory.setItem(SLOT_INFO, infoItem());
    fillHoney(inventory, items);
    inventory.setItem(SLOT_HARVEST, items.icon(Material.HONEYCOMB,
        plugin.messages().formatted("gui-harvest-name"),
        plugin.messages().formattedList("gui-harvest-lore"), 0));

    fillBees(inventory, items);
    fillQueen(inventory, items);
    fillApiary(inventory, items);
    fillFrames(inventory, items);
    fillUpgrade(inventory, items);
    fillBreeding(inventory, items);
    fillRitual(player, inventory, items);
    fillModes(inventory, items);

    inventory.setItem(SLOT_CLOSE, items.icon(Material.BARRIER,
        plugin.messages().formatted("gui-close-name"), List.of(), 0));
  }

  private ItemStack infoItem() {
    // The world lookup returns null when the world is not loaded, which falls through to the
    // cached values stored on the hive.
    World world = Bukkit.getWorld(hive.pos().world());
    long now = System.currentTimeMillis();
    FlowerScanner.Result scan;
    boolean storm;
    boolean night;
    boolean snowy;
    // Read live world state only when the hive's region is owned by this thread; otherwise use cached values.
    if (world != null && SchedulerAdapter.ownedNow(world, hive.pos().x(), hive.pos().z())) {
      Block block = world.getBlockAt(hive.pos().x(), hive.pos().y(), hive.pos().z());
      // Rescans flowers within radius 8 at most every 30 seconds. For example, renders at 0 s and
      // 10 s reuse the first scan, and a render at 31 s scans again.
      if (now - cachedScanAt > 30_000L) {
        cachedScan = FlowerScanner.scan(block, 8);
        cachedScanAt = now;
      }
      scan = cachedScan;
      storm = world.hasStorm();
      night = !isDay(world);
      snowy = isSnowy(world.getBiome(hive.pos().x(), hive.pos().y(), hive.pos().z()).name());
      // Saves the freshly read weather, time and biome on the hive, so later renders that may not
      // touch the world still have values for the else branch.
      hive.setEnvironment(storm, night, snowy, now);
    } else {
      // The fallback result has a flower count of 0, so the info lore shows 0 flowers whenever the
      // world is not read directly.
      scan = new FlowerScanner.Result(hive.cachedFlowerSpecies(), 0, hive.cachedFlowerRare(), Collections.emptySet());
      storm = hive.cachedStorm();
      night = hive.cachedNight();
      snowy = hive.cachedSnowy();
    }
    // Storm and night are merged into one flag for the speed calculation; only the phase text
    // below still tells them apart.
    double speed = new HoneyService(plugin).speed(hive, scan, storm || night, snowy);
    double perMinute = speed / plugin.configManager().baseMinutesPerLevel();
    int max = hive.honeyMax();
    double honey = hive.honey();
    // Works out the time to the next whole honey level. With honey 3.4, max 8 and speed 2.0 over
    // 10 base minutes, perMinute is 0.2, nextLevel is 4.0, remaining is 0.6, and the ETA is 3
    // minutes.
    double nextLevel = Math.min(max, Math.floor(honey) + 1.0);
    double remaining = Math.max(0.0, nextLevel - honey);
    String eta;
    if (honey >= max) {
      eta = plugin.messages().raw("gui-eta-full");
    } else if (perMinute <= 0.0) {
      eta = plugin.messages().raw("gui-eta-stopped");
    } else {
      eta = plugin.messages().formatted("gui-eta-next", "time", formatDuration(remaining / perMinute));
    }
    // A storm takes priority over night when picking the phase text.
    String phaseKey = storm ? "phase-rain" : (night ? "phase-night" : "phase-day");
    String phase = plugin.messages().raw(phaseKey);
    // When the offline player has no known name, the first 8 characters of the owner's UUID string
    // are shown instead.
    String owner = Optional.ofNullable(Bukkit.getOfflinePlayer(hive.owner()).getName())
        .orElse(hive.owner().toString().substring(0, 8));
    List<String> lore = plugin.messages().formattedList("gui-info-lore",
        "owner", owner,
        "bees", hive.occupiedBees(),
        "slots", hive.tier().beeSlots(),
        "frames", hive.framesUsed(),
        "frame_slots", hive.tier().frameSlots(),
        "flowers", scan.count(),
        "flower_species", scan.species(),
        "honey", String.format(Locale.ROOT, "%.2f", honey),
        "max", max,
        "percent", Math.round((honey / max) * 100.0),
        "speed", String.format(Locale.ROOT, "%.2f", speed),
        "eta", eta,
        "phase", phase,
        "mode", plugin.messages().raw(hive.mode().messageKey()),
        "night", String.format(Locale.ROOT, "%.2f", plugin.configManager().nightRainMultiplier()));
    return plugin.itemFactory().icon(Material.BOOK,
        plugin.messages().formatted("gui-info-name", "tier", plugin.messages().tierName(hive.tier())), lore, 0);
  }

  private boolean isDay(World world) {
    // Takes the world time modulo one 24000-tick day and treats ticks 12300 to 23850 as night. For
    // example, 13000 is night and 23900 is day.
    long time = world.getTime() % 24000L;
    return time < 12_300L || time > 23_850L;
  }

  private boolean isSnowy(String biomeName) {
    // Matches substrings of the biome enum name, so names such as SNOWY_PLAINS, FROZEN_RIVER or
    // ICE_SPIKES count as snowy.
    return biomeName.contains("SNOW") || biomeName.contains("FROZEN") || biomeName.contains("ICE");
  }

  private String formatDuration(double minutes) {
    // Any value under one minute becomes the "soon" text instead of a rounded number.
    if (minutes < 1.0) {
      return plugin.messages().raw("gui-eta-soon");
    }
    // Minutes are rounded up and then split into hours and minutes. For example, 59.2 becomes 60,
    // shown as 1 hour, and 125.3 becomes 126, shown as 2 hours 6 minutes.
    int totalMinutes = Math.max(1, (int) Math.ceil(minutes));
    if (totalMinutes < 60) {
      return totalMinutes + " " + plugin.messages().raw("unit-minutes");
    }
    int hours = totalMinutes / 60;
    int rest = totalMinutes % 60;
    if (rest == 0) {
      return hours + " " + plugin.messages().raw("unit-hours");
    }
    return hours + " " + plugin.messages().raw("unit-hours") + " " +
        rest + " " + plugin.messages().raw("unit-minutes");
  }

  private void fillHoney(Inventory inventory, ItemFactory items) {
    // At most 8 bottles fit in slots 1 to 8, while each name still shows the real honeyMax. With
    // honey 2.35, levels 1 and 2 are filled, level 3 shows 35% progress, and levels 4 to 8 show as
    // empty.
    int max = Math.min(8, hive.honeyMax());
    double honey = hive.honey();
    for (int level = 1; level <= max; level++) {
      boolean filled = honey >= level;
      Material material = filled ? Material.HONEY_BOTTLE : Material.GLASS_BOTTLE;
      String name = plugin.messages().formatted("gui-honey-name", "level", level, "max", hive.honeyMax());
      String state;
      if (filled) {
        state = plugin.messages().formatted("gui-honey-filled");
      } else if (level == (int) Math.floor(honey) + 1) {
        // The progress value is clamped to 0–100 before display. For a whole honey amount such as
        // 3.0, level 4 is the next level and shows 0%.
        int progress = (int) Math.round((honey - (level - 1)) * 100.0);
        state = plugin.messages().formatted("gui-honey-progress", "percent", Math.max(0, Math.min(100, progress)));
      } else {
        state = plugin.messages().formatted("gui-honey-empty");
      }
      inventory.setItem(SLOT_HONEY_START + level - 1, items.icon(material, name, List.of(state), 0));
    }
  }

  /**
   * Builds an icon for the hive's current mode, using the mode's own icon material and its
   * translated name.
   */
  private ItemStack modeItem() {
    HiveMode mode = hive.mode();
    String modeName = plugin.messages().raw(mode.messageKey());
    return plugin.itemFactory().icon(mode.icon(),
        plugin.messages().formatted("gui-mode-name", "mode", modeName),
        plugin.messages().formattedList("gui-mode-lore"), 0);
  }

  private void fillBees(Inventory inventory, ItemFactory items) {
    // Loops over the tier's bee slot count, so a lower tier leaves the later bee slots as panes.
    for (int slot = 0; slot < hive.tier().beeSlots(); slot++) {
      BeeSlot bee = hive.bee(slot);
      int guiSlot = SLOT_BEE_START + slot;
      if (bee == null) {
        inventory.setItem(guiSlot, items.icon(Material.HONEYCOMB,
            plugin.messages().formatted("gui-bee-empty"),
            plugin.messages().formattedList("gui-bee-empty-lore"), 0));
      } else {
        Optional<Species> species = plugin.speciesRegistry().byId(bee.speciesId());
        // When the bee's species id is not in the registry, setItem is skipped and the slot keeps
        // whatever it showed before. The jar is flagged as the queen when this slot equals
        // queenSlot.
        if (species.isPresent()) {
          inventory.setItem(guiSlot, items.beeJar(bee.beeId(), species.get(), bee.genes(),
              bee.purity(), slot == hive.queenSlot()));
        }
      }
    }
  }

  private void fillQueen(Inventory inventory, ItemFactory items) {
    BeeSlot queen = hive.queen();
    if (queen == null) {
      inventory.setItem(SLOT_QUEEN, items.icon(Material.HONEYCOMB,
          plugin.messages().formatted("queen-empty-name"),
          plugin.messages().formattedList("queen-empty-lore"), 0));
      return;
    }
    Optional<Species> species = plugin.speciesRegistry().byId(queen.speciesId());
    // An unknown queen species likewise leaves the queen slot unchanged.
    if (species.isEmpty()) {
      return;
    }
    inventory.setItem(SLOT_QUEEN, items.icon(Material.HONEYCOMB,
        plugin.messages().formatted("queen-name"),
        plugin.messages().formattedList("queen-lore",
            "species", plugin.messages().speciesName(species.get()),
            "cycles", hive.queenCycles(),
            "max", plugin.configManager().queenMaxCyclesCap(),
            "per_feed", plugin.configManager().queenRoyalJellyCycles()),
        0));
  }

  private void fillApiary(Inventory inventory, ItemFactory items) {
    Optional<Apiary> found = plugin.apiaries().apiaryFor(hive);
    if (found.isEmpty()) {
      inventory.setItem(SLOT_APIARY, items.icon(Material.OAK_FENCE,
          plugin.messages().formatted("apiary-empty-name"),
          plugin.messages().formattedList("apiary-empty-lore"), 0));
      return;
    }
    Apiary apiary = found.get();
    int hives = plugin.apiaries().memberCount(apiary);
    String speed = String.format(Locale.ROOT, "%.2f", plugin.configManager().apiarySpeedBonus());
    // The quality bonus is a fraction shown as a whole percent. For example, 0.15 becomes 15.
    int quality = (int) Math.round(plugin.configManager().apiaryQualityBonus() * 100.0);
    inventory.setItem(SLOT_APIARY, items.icon(Material.OAK_FENCE,
        plugin.messages().formatted("apiary-name", "name", apiary.name()),
        plugin.messages().formattedList("apiary-lore",
            "hives", hives, "speed", speed, "quality", quality),
        0));
  }

  private void fillFrames(Inventory inventory, ItemFactory items) {
    // As with bees, only the tier's frame slot count is drawn, starting at slot 18.
    for (int slot = 0; slot < hive.tier().frameSlots(); slot++) {
      FrameSlot frame = hive.frame(slot);
      int guiSlot = SLOT_FRAME_START + slot;
      if (frame == null) {
        inventory.setItem(guiSlot, items.icon(Material.STICK,
            plugin.messages().formatted("gui-frame-empty"),
            plugin.messages().formattedList("gui-frame-empty-lore"), 0));
      } else {
        FrameType type = frame.type();
        ItemStack item = items.icon(Material.HONEYCOMB,
            plugin.messages().frameName(type),
            plugin.messages().formattedList("item-frame-lore",
                "uses", frame.usesLeft(), "max", type.maxUses(), "effect", plugin.messages().frameEffect(type)),
            0);
        inventory.setItem(guiSlot, item);
      }
    }
  }

  private void fillUpgrade(Inventory inventory, ItemFactory items) {
    // Checks are ordered. A disabled upgrade shows a barrier; otherwise a missing next tier or a
    // missing cost shows the max-tier icon.
    if (!plugin.configManager().upgradeEnabled()) {
      inventory.setItem(SLOT_UPGRADE, items.icon(Material.BARRIER,
          plugin.messages().formatted("hive-upgrade-max-name"),
          List.of(plugin.messages().formatted("hive-upgrade-disabled")), 0));
      return;
    }
    HiveTier next = hive.tier().next();
    HiveManager.UpgradeCost cost = plugin.hives().upgradeCost(hive.tier());
    if (next == null || cost == null) {
      inventory.setItem(SLOT_UPGRADE, items.icon(Material.NETHERITE_INGOT,
          plugin.messages().formatted("hive-upgrade-max-name"),
          plugin.messages().formattedList("hive-upgrade-max-lore"), 0));
      return;
    }
    // Turns the cost material's enum name into readable text. For example, GOLD_BLOCK becomes
    // "gold block".
    String material = cost.material().name().toLowerCase(Locale.ROOT).replace('_', ' ');
    inventory.setItem(SLOT_UPGRADE, items.icon(Material.ANVIL,
        plugin.messages().formatted("hive-upgrade-name"),
        plugin.messages().formattedList("hive-upgrade-lore",
            "tier", plugin.messages().tierName(next),
            "product", plugin.messages().productName(cost.product()),
            "product_amount", cost.productAmount(),
            "material", material,
            "material_amount", cost.materialAmount()),
        0));
  }

  private void fillBreeding(Inventory inventory, ItemFactory items) {
    if (!plugin.configManager().breedingEnabled()) {
      inventory.setItem(SLOT_BREEDING, items.icon(Material.BARRIER,
          plugin.messages().formatted("breeding-name"),
          List.of(plugin.messages().formatted("breeding-disabled")), 0));
      return;
    }
    long now = System.currentTimeMillis();
    // While breeding runs, the stored slot indices are shown counting from 1. The remaining
    // milliseconds go through formatDuration, so 90000 ms is 1.5 minutes and shows as 2 minutes.
    if (hive.breedingActive(now)) {
      long remaining = Math.max(0L, hive.breedReadyAt() - now);
      inventory.setItem(SLOT_BREEDING, items.icon(Material.TURTLE_EGG,
          plugin.messages().formatted("breeding-name"),
          plugin.messages().formattedList("breeding-progress-lore",
              "first", hive.breedSlotA() + 1,
              "second", hive.breedSlotB() + 1,
              "time", formatDuration(remaining / 60_000.0)),
          0));
      return;
    }
    inventory.setItem(SLOT_BREEDING, items.icon(Material.TURTLE_EGG,
        plugin.messages().formatted("breeding-name"),
        plugin.messages().formattedList("breeding-start-lore",
            "cells", plugin.configManager().breedingRoyalCellCost(),
            "minutes", plugin.configManager().breedingMinutes()),
        0));
  }

  private void fillRitual(Player player, Inventory inventory, ItemFactory items) {
    long now = System.currentTimeMillis();
    // Ritual info is fetched from the queen boss service at most every 5 seconds per GUI instance,
    // and the refresh ticks in between reuse it.
    if (cachedRitualInfo == null || now - cachedRitualAt > 5_000L) {
      cachedRitualInfo = plugin.queenBoss().info(player, hive);
      cachedRitualAt = now;
    }
    var info = cachedRitualInfo;
    Material material;
    List<String> lore;
    String name = plugin.messages().formatted("ritual-name");
    // Only the first failing condition decides the icon and lore, in this order: enabled, tier,
    // queen, night, candles, items, active ritual or boss, cooldown. For example, at night with
    // too few candles, the candle message shows even if the items are also missing.
    if (!info.enabled()) {
      material = Material.BARRIER;
      lore = List.of(plugin.messages().formatted("ritual-disabled"));
    } else if (!info.tierOk()) {
      material = Material.BARRIER;
      lore = plugin.messages().formattedList("ritual-lore-tier");
    } else if (!info.hasQueen()) {
      material = Material.BARRIER;
      lore = plugin.messages().formattedList("ritual-lore-queen");
    } else if (!info.night()) {
      material = Material.CLOCK;
      lore = plugin.messages().formattedList("ritual-lore-night");
    } else if (info.candles() < info.needCandles()) {
      material = Material.CANDLE;
      lore = plugin.messages().formattedList("ritual-lore-candles",
          "have", info.candles(), "need", info.needCandles());
    } else if (!info.hasItems()) {
      material = Material.HONEYCOMB;
      lore = plugin.messages().formattedList("ritual-lore-items",
          "jelly", plugin.configManager().ritualRoyalJelly(),
          "cells", plugin.configManager().ritualRoyalCells());
    } else if (info.ritualActive() || info.bossActive()) {
      material = Material.CLOCK;
      lore = plugin.messages().formattedList("ritual-lore-active");
    } else if (info.cooldownMs() > 0L) {
      material = Material.CLOCK;
      lore = plugin.messages().formattedList("ritual-lore-cooldown");
    } else {
      material = Material.NETHER_STAR;
      lore = plugin.messages().formattedList("ritual-lore-ready",
          "candles", info.candles(),
          "jelly", plugin.configManager().ritualRoyalJelly(),
          "cells", plugin.configManager().ritualRoyalCells());
    }
    inventory.setItem(SLOT_RITUAL, items.icon(material, name, lore, 0));
  }

  private void fillModes(Inventory inventory, ItemFactory items) {
    // The three base modes take slots 27 to 29. GUARD is added at slot 30 only when the guard
    // option is enabled; otherwise that slot keeps its pane.
    List<HiveMode> modes = new ArrayList<>(List.of(HiveMode.APIARY, HiveMode.POLLINATION, HiveMode.COLLECTION));
    if (plugin.configManager().guardEnabled()) {
      modes.add(HiveMode.GUARD);
    }
    for (int index = 0; index < modes.size(); index++) {
      HiveMode mode = modes.get(index);
      boolean selected = hive.mode() == mode;
      // The selected mode gets a green arrow prefix in tag markup. Each button's lore key is the
      // mode's message key followed by "-lore".
      String name = (selected ? "<green>▶ </green>" : "") + plugin.messages().raw(mode.messageKey());
      inventory.setItem(SLOT_MODE_START + index,
          items.icon(mode.icon(), name,
              plugin.messages().formattedList(mode.messageKey() + "-lore"), 0));
    }
  }

}
