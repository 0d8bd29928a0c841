/*
 * Handles the hive command tree and its tab completion for a Bukkit plugin. onCommand dispatches
 * on the first argument; with no arguments, a player standing near a hive they may manage gets
 * that hive's GUI. Player subcommands that touch hives or the world (ritual, apiary, and most
 * admin actions) are queued through plugin.schedulers().executeFor instead of running inline.
 * Admin actions are gated by the hiveworks.admin permission and then fan out to give, flowers,
 * debug and boss helpers. onTabComplete mirrors the same tree by argument position and filters the
 * options by the prefix being typed.
 */
package com.sysadex.hiveworks.command;

import com.sysadex.hiveworks.HiveWorksPlugin;
import com.sysadex.hiveworks.apiary.Apiary;
import com.sysadex.hiveworks.apiary.ApiaryService;
import com.sysadex.hiveworks.bee.Species;
import com.sysadex.hiveworks.gui.AtlasGui;
import com.sysadex.hiveworks.gui.HiveGui;
import com.sysadex.hiveworks.hive.FrameType;
import com.sysadex.hiveworks.hive.HiveData;
import com.sysadex.hiveworks.production.FlowerScanner;
import com.sysadex.hiveworks.production.HoneyService;
import com.sysadex.hiveworks.storage.Storage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/**
 * Serves as both executor and tab completer, so one instance can be registered for both roles of
 * the command.
 */
public final class HiveCommand implements CommandExecutor, TabCompleter {
    private final HiveWorksPlugin plugin;

    public HiveCommand(HiveWorksPlugin plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (args.length == 0) {
            if (sender instanceof Player p) {
                // Looks within radius 6 for any hive, not only owned ones, which is why canManage
                // is checked before the GUI opens.
                Optional<HiveData> near = plugin.hives().findNearest(p, 6);
                if (near.isPresent()) {
                    if (!plugin.hives().canManage(p, near.get())) {
                        plugin.messages().send(p, "hive-not-owner");
                    } else {
                        new HiveGui(plugin, near.get()).open(p);
                    }
                } else {
                    plugin.messages().send(p, "hive-not-found");
                    // Help is shown only when no hive is found; the not-owner case just gets its
                    // message.
                    sendHelp(p);
                }
            } else {
                sendHelp(sender);
            }
            // Returning true keeps Bukkit from printing the command's registered usage text. Every
            // error path here reports through a message key instead.
            return true;
        }
        // Lowercasing with Locale.ROOT keeps matching stable under locales whose case rules
        // differ, such as Turkish dotted and dotless i.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "guide", "help" -> sendHelp(sender);
            case "top" -> handleTop(sender);
            case "ritual" -> {
                // The lambda captures the player, so the ritual logic runs later on whatever
                // thread executeFor picks for that player.
                if (sender instanceof Player p) plugin.schedulers().executeFor(p, () -> handleRitual(p));
                else plugin.messages().send(sender, "player-only");
            }
            case "atlas" -> {
                if (sender instanceof Player p) new AtlasGui(plugin, p).open();
                else plugin.messages().send(sender, "player-only");
            }
            case "pack" -> {
                if (sender instanceof Player p) {
                    if (plugin.packServer().send(p)) plugin.messages().send(p, "pack-sent");
                    else plugin.messages().send(p, "pack-unavailable");
                } else plugin.messages().send(sender, "player-only");
            }
            // Only this branch checks a permission, and that check happens inside handleAdmin.
            case "admin" -> handleAdmin(sender, args);
            case "apiary" -> {
                // The whole args array is captured; handleApiary reads args[1] and args[2] from it
                // when the task runs.
                if (sender instanceof Player p) plugin.schedulers().executeFor(p, () -> handleApiary(p, args));
                else plugin.messages().send(sender, "player-only");
            }
            default -> plugin.messages().send(sender, "unknown-command");
        }
        return true;
    }

    private void sendHelp(CommandSender sender) {
        for (String line : plugin.messages().list("help")) sender.sendMessage(plugin.messages().parse(line));
    }

    private void handleTop(CommandSender sender) {
        // Asks storage for at most ten entries, already in ranking order.
        List<Storage.TopEntry> top = plugin.storage().topHarvesters(10);
        plugin.messages().send(sender, "top-header");
        if (top.isEmpty()) { plugin.messages().send(sender, "top-empty"); return; }
        // Rank is post-incremented, so the first entry prints as 1 and the tenth as 10.
        int rank = 1;
        for (Storage.TopEntry entry : top) {
            plugin.messages().send(sender, "top-line", "rank", rank++, "player", entry.name(),
                    "honey", entry.honey(), "harvests", entry.harvests(), "legendary", entry.legendary());
        }
    }

    private void handleRitual(Player player) {
        // Unlike the bare command, the ritual only considers hives the player owns, within a wider
        // radius of 16.
        Optional<HiveData> nearest = plugin.hives().findNearestOwned(player, 16);
        if (nearest.isEmpty()) { plugin.messages().send(player, "hive-not-found"); return; }
        HiveData hive = nearest.get();
        // Each refusal reason maps to its own message key. Any result not listed falls to the
        // empty default and sends nothing from here.
        switch (plugin.queenBoss().startRitual(player, hive)) {
            case DISABLED -> plugin.messages().send(player, "ritual-disabled");
            case NEED_TIER -> plugin.messages().send(player, "ritual-need-tier");
            case NEED_QUEEN -> plugin.messages().send(player, "ritual-need-queen");
            case NEED_NIGHT -> plugin.messages().send(player, "ritual-need-night");
            // The candle count is read again through info() after startRitual returns, and shown
            // next to the configured requirement.
            case NEED_CANDLES -> plugin.messages().send(player, "ritual-need-candles",
                    "have", plugin.queenBoss().info(player, hive).candles(),
                    "need", plugin.configManager().ritualCandles());
            case NEED_ITEMS -> plugin.messages().send(player, "ritual-need-items",
                    "jelly", plugin.configManager().ritualRoyalJelly(),
                    "cells", plugin.configManager().ritualRoyalCells());
            case COOLDOWN -> plugin.messages().send(player, "ritual-cooldown");
            case ACTIVE -> plugin.messages().send(player, "ritual-active");
            case NOT_OWNER -> plugin.messages().send(player, "hive-not-owner");
            default -> {}
        }
    }

    /**
     * Reports the flowers around the nearest hive within 8, using the hive's own block as the scan
     * origin.
     */
    private void flowers(CommandSender sender) {
        if (!(sender instanceof Player player)) { plugin.messages().send(sender, "player-only"); return; }
        Optional<HiveData> nearest = plugin.hives().findNearest(player, 8);
        if (nearest.isEmpty()) { plugin.messages().send(player, "hive-not-found"); return; }
        HiveData h = nearest.get();
        World world = Bukkit.getWorld(h.pos().world());
        // If the hive's world is not loaded, this returns without sending the player any message.
        if (world == null) return;
        Block block = world.getBlockAt(h.pos().x(), h.pos().y(), h.pos().z());
        FlowerScanner.Result scan = FlowerScanner.scan(block, 8);
        // Locale defaults to "ru" when unset; any other configured value picks the non-ru display
        // names.
        boolean ru = "ru".equalsIgnoreCase(plugin.getConfig().getString("locale", "ru"));
        // Names are translated before sorting, so the list is ordered by the displayed names
        // rather than by raw ids.
        String names = scan.names().stream()
                .map(n -> FlowerScanner.displayName(n, ru))
                .sorted().collect(Collectors.joining(", "));
        plugin.messages().send(player, "admin-flowers", "count", scan.count(), "species", scan.species(), "names", names);
    }

    private void debug(CommandSender sender) {
        List<HiveData> hives = new ArrayList<>();
        if (sender instanceof Player player) {
            // A player gets at most the one nearest hive within 16; the console branch below dumps
            // every loaded hive.
            plugin.hives().findNearest(player, 16).ifPresent(hives::add);
            if (hives.isEmpty()) { plugin.messages().send(player, "hive-not-found"); return; }
        } else {
            hives.addAll(plugin.hives().all());
        }
        // Only the console path can reach this with an empty list, because the player path has
        // already returned.
        if (hives.isEmpty()) { sender.sendMessage("[HiveWorks] no hives loaded"); return; }
        for (HiveData h : hives) {
            World world = Bukkit.getWorld(h.pos().world());
            // Shifting right by 4 turns block coordinates into chunk coordinates and floors
            // negatives, so x=-1 gives chunk -1 and x=31 gives chunk 1. Checking isChunkLoaded
            // avoids loading the chunk just to read it.
            boolean loaded = world != null && world.isChunkLoaded(h.pos().x() >> 4, h.pos().z() >> 4);
            // These defaults (empty scan, clear, day, not snowy, block "?") are what speed is
            // computed with when the world or chunk is missing.
            FlowerScanner.Result scan = FlowerScanner.Result.empty();
            boolean storm = false;
            boolean night = false;
            boolean snowy = false;
            String mat = "?";
            if (world != null && loaded) {
                Block block = world.getBlockAt(h.pos().x(), h.pos().y(), h.pos().z());
                mat = block.getType().name();
                scan = FlowerScanner.scan(block, 8);
                storm = world.hasStorm();
                // World time is folded into one 24000-tick day; for example, 30000 becomes 6000,
                // which falls outside the 12300 to 23850 window and counts as day.
                long time = world.getTime() % 24000L;
                night = time >= 12300 && time <= 23850;
                String biome = world.getBiome(h.pos().x(), h.pos().y(), h.pos().z()).name();
                // Snow is detected by substring on the biome enum name, so any biome name
                // containing SNOW, FROZEN or ICE counts.
                snowy = biome.contains("SNOW") || biome.contains("FROZEN") || biome.contains("ICE");
            }
            // Storm and night share a single flag in the speed call. A fresh HoneyService is built
            // for each hive.
            double speed = new HoneyService(plugin).speed(h, scan, storm || night, snowy);
            // Gain per minute divides speed by the configured minutes per level; speed 1.5 with 30
            // minutes gives 0.05. In double arithmetic a zero divisor prints Infinity or NaN
            // instead of throwing.
            double gainPerMinute = speed / plugin.configManager().baseMinutesPerLevel();
            // Milliseconds since the last tick become whole seconds, clamped at 0 if lastTick lies
            // in the future; 4500 ms prints as 4.
            long lastTickAgo = Math.max(0, (System.currentTimeMillis() - h.lastTick()) / 1000L);
            // The day field is printed as the inverse of the night flag computed above.
            sender.sendMessage(String.format(Locale.ROOT,
                    "[HiveWorks] %s %d,%d,%d | honey=%.3f/%d | bees=%d/%d queen=%d cycles=%d | frames=%d | mode=%s tier=%s | flowers=%d (%d sp.) | day=%s storm=%s snowy=%s | loaded=%s block=%s | speed=%.3f gain/min=%.4f | lastTick=%ds ago",
                    h.pos().world(), h.pos().x(), h.pos().y(), h.pos().z(),
                    h.honey(), h.honeyMax(), h.occupiedBees(), h.tier().beeSlots(), h.queenSlot(), h.queenCycles(),
                    h.framesUsed(), h.mode(), h.tier(), scan.count(), scan.species(), !night, storm, snowy, loaded, mat, speed, gainPerMinute, lastTickAgo));
        }
    }

    private void handleApiary(Player player, String[] args) {
        if (args.length < 2) { plugin.messages().send(player, "apiary-usage"); return; }
        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "create" -> {
                if (args.length < 3) { plugin.messages().send(player, "apiary-usage"); return; }
                // The raw typed name goes to create(), but the confirmation shows sanitizeName's
                // output, so what is echoed can differ from what was typed.
                String apiaryName = args[2];
                ApiaryService.CreateResult result = plugin.apiaries().create(player, apiaryName);
                switch (result) {
                    case CREATED -> {
                        // After a successful create, the apiary is looked up again only to count
                        // its member hives; a failed lookup shows 0.
                        Optional<Apiary> created = plugin.apiaries().findFor(player);
                        int hives = created.map(a -> plugin.apiaries().memberCount(a)).orElse(0);
                        plugin.messages().send(player, "apiary-created",
                                "name", ApiaryService.sanitizeName(apiaryName), "hives", hives);
                    }
                    case INVALID_NAME -> plugin.messages().send(player, "apiary-invalid-name");
                    case NEED_HIVES -> plugin.messages().send(player, "apiary-need-hives",
                            "min", plugin.configManager().apiaryMinHives(),
                            "radius", Math.round(plugin.configManager().apiaryRadius()));
                    case NEED_FLOWERS -> plugin.messages().send(player, "apiary-need-flowers",
                            "min", plugin.configManager().apiaryMinFlowers());
                    case NEED_FENCE -> plugin.messages().send(player, "apiary-need-fence",
                            "min", plugin.configManager().apiaryMinFences());
                    case ALREADY -> plugin.messages().send(player, "apiary-exists");
                    default -> {}
                }
            }
            case "info" -> {
                Optional<Apiary> apiary = plugin.apiaries().findFor(player);
                if (apiary.isEmpty()) { plugin.messages().send(player, "apiary-not-found"); return; }
                Apiary a = apiary.get();
                plugin.messages().send(player, "apiary-info",
                        "name", a.name(),
                        "hives", plugin.apiaries().memberCount(a),
                        "speed", String.format(Locale.ROOT, "%.2f", plugin.configManager().apiarySpeedBonus()),
                        "quality", Math.round(plugin.configManager().apiaryQualityBonus() * 100));
            }
            case "disband" -> {
                // disband reports success as a boolean; false is shown as "not found".
                if (plugin.apiaries().disband(player)) plugin.messages().send(player, "apiary-disbanded");
                else plugin.messages().send(player, "apiary-not-found");
            }
            default -> plugin.messages().send(player, "apiary-usage");
        }
    }

    private void handleAdmin(CommandSender sender, String[] args) {
        // Permission is checked before argument count, so unprivileged senders never see admin
        // usage text.
        if (!sender.hasPermission("hiveworks.admin")) { plugin.messages().send(sender, "no-permission"); return; }
        if (args.length < 2) { plugin.messages().send(sender, "admin-usage"); return; }
        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "reload" -> { plugin.reloadAll(); plugin.messages().send(sender, "admin-reloaded"); }
            case "save" -> { plugin.hives().saveAll(); plugin.messages().send(sender, "admin-saved"); }
            case "stats" -> plugin.messages().send(sender, "admin-stats",
                    "hives", plugin.hives().count(), "species", plugin.speciesRegistry().size());
            // For give and debug, players go through the scheduler while the console runs them
            // inline; give then still rejects the console after its own usage check.
            case "give" -> { if (sender instanceof Player) dispatchWorld(sender, () -> give(sender, args)); else give(sender, args); }
            case "flowers" -> dispatchWorld(sender, () -> flowers(sender));
            case "debug" -> { if (sender instanceof Player) dispatchWorld(sender, () -> debug(sender)); else debug(sender); }
            // flowers and boss always go through dispatchWorld, so a console sender only gets the
            // player-only message.
            case "boss" -> dispatchWorld(sender, () -> startBoss(sender));
            default -> plugin.messages().send(sender, "admin-usage");
        }
    }

    /** Admin actions that touch world state run through the player's scheduler; other senders are rejected. */
    private void dispatchWorld(CommandSender sender, Runnable task) {
        // The task is handed to the scheduler rather than run, so its messages arrive after this
        // method returns.
        if (sender instanceof Player player) plugin.schedulers().executeFor(player, task);
        else plugin.messages().send(sender, "player-only");
    }

    private void startBoss(CommandSender sender) {
        if (!(sender instanceof Player player)) { plugin.messages().send(sender, "player-only"); return; }
        Optional<HiveData> nearest = plugin.hives().findNearest(player, 16);
        if (nearest.isEmpty()) { plugin.messages().send(player, "boss-no-hive"); return; }
        // Unlike the ritual path, no ownership or readiness result is checked here; the nearest
        // hive of any owner is used.
        plugin.queenBoss().forceStart(player, nearest.get());
    }

    private void give(CommandSender sender, String[] args) {
        if (args.length < 3) { plugin.messages().send(sender, "admin-give-usage"); return; }
        if (!(sender instanceof Player player)) { plugin.messages().send(sender, "player-only"); return; }
        String mode = args[2].toLowerCase(Locale.ROOT);
        // frame reads its type and amount from args[3] and args[4] inside giveFrame.
        if (mode.equals("frame")) { giveFrame(player, args); return; }
        if (mode.equals("bee")) {
            if (args.length < 4) { plugin.messages().send(sender, "admin-give-usage"); return; }
            // The amount argument is optional; null makes parseAmount return 1.
            giveBee(player, args[3], args.length >= 5 ? args[4] : null);
            return;
        }
        if (mode.equals("queen")) {
            if (args.length < 4) { plugin.messages().send(sender, "admin-give-usage"); return; }
            giveQueen(player, args[3], args.length >= 5 ? args[4] : null);
            return;
        }
        // shorthand: give <species> [amount]
        giveBee(player, args[2], args.length >= 4 ? args[3] : null);
    }

    private void giveBee(Player player, String speciesId, String amountArg) {
        // The id is lowercased for lookup, but the error message echoes the species text exactly
        // as typed.
        Optional<Species> sp = plugin.speciesRegistry().byId(speciesId.toLowerCase(Locale.ROOT));
        if (sp.isEmpty()) { plugin.messages().send(player, "unknown-species", "species", speciesId); return; }
        int amount = parseAmount(amountArg);
        // Each jar is built and added separately, with the species' base genes and purity, so
        // every one that does not fit is dropped on its own.
        for (int i = 0; i < amount; i++)
            giveItem(player, plugin.itemFactory().beeJar(sp.get(), sp.get().baseGenes(), sp.get().basePurity()));
        plugin.messages().send(player, "admin-gave", "amount", amount, "species", plugin.messages().speciesName(sp.get()));
    }

    private void giveQueen(Player player, String speciesId, String amountArg) {
        Optional<Species> sp = plugin.speciesRegistry().byId(speciesId.toLowerCase(Locale.ROOT));
        if (sp.isEmpty()) { plugin.messages().send(player, "unknown-species", "species", speciesId); return; }
        int amount = parseAmount(amountArg);
        for (int i = 0; i < amount; i++)
            giveItem(player, plugin.itemFactory().queenItem(sp.get(), sp.get().baseGenes(), sp.get().basePurity()));
        plugin.messages().send(player, "admin-gave-queen", "amount", amount, "species", plugin.messages().speciesName(sp.get()));
    }

    private void giveFrame(Player player, String[] args) {
        if (args.length < 4) { plugin.messages().send(player, "admin-frame-usage"); return; }
        FrameType type;
        // The frame name is matched against enum constants case-insensitively, and an unknown name
        // throws IllegalArgumentException, which is reported here.
        try { type = FrameType.valueOf(args[3].toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException e) {
            plugin.messages().send(player, "unknown-frame", "frame", args[3]);
            return;
        }
        int amount = parseAmount(args.length >= 5 ? args[4] : null);
        // A single frame is created with its full use count, then its stack size is set to the
        // requested amount.
        ItemStack frame = plugin.itemFactory().frame(type, type.maxUses());
        frame.setAmount(amount);
        giveItem(player, frame);
        plugin.messages().send(player, "admin-gave-frame", "amount", amount, "frame", plugin.messages().frameName(type));
    }

    /**
     * Clamps to 1..64; null, non-numeric text and values too large for an int all give 1, "0" and
     * "-5" give 1, and "100" gives 64.
     */
    private int parseAmount(String raw) {
        if (raw == null) return 1;
        try {
            return Math.max(1, Math.min(64, Integer.parseInt(raw)));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    private void giveItem(Player player, ItemStack item) {
        // addItem returns the parts that did not fit, keyed by argument index; each leftover is
        // dropped at the player's feet so nothing is lost.
        player.getInventory().addItem(item).values()
                .forEach(leftover -> player.getWorld().dropItemNaturally(player.getLocation(), leftover));
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        List<String> options = new ArrayList<>();
        // Options depend on how many arguments have been typed, counting the one in progress.
        if (args.length == 1) {
            options.add("guide");
            options.add("atlas");
            options.add("top");
            options.add("ritual");
            options.add("pack");
            options.add("apiary");
            // The admin entry is offered at the top level only to senders holding the permission.
            if (sender.hasPermission("hiveworks.admin")) options.add("admin");
        } else if (args.length == 2 && args[0].equalsIgnoreCase("admin")) {
            options.addAll(List.of("reload", "save", "stats", "give", "flowers", "debug", "boss"));
        } else if (args.length == 2 && args[0].equalsIgnoreCase("apiary")) {
            options.addAll(List.of("create", "info", "disband"));
        } else if (args.length == 3 && args[0].equalsIgnoreCase("admin") && args[1].equalsIgnoreCase("give")) {
            options.add("bee");
            options.add("queen");
            options.add("frame");
            // Species ids are listed next to the modes because "give <species>" is accepted as
            // shorthand for bee.
            for (Species s : plugin.speciesRegistry().all()) options.add(s.id());
        } else if (args.length == 4 && args[0].equalsIgnoreCase("admin") && args[1].equalsIgnoreCase("give")) {
            if (args[2].equalsIgnoreCase("frame")) {
                for (FrameType t : FrameType.values()) options.add(t.name().toLowerCase(Locale.ROOT));
            } else {
                for (Species s : plugin.speciesRegistry().all()) options.add(s.id());
            }
        } else if (args.length == 5 && args[0].equalsIgnoreCase("admin") && args[1].equalsIgnoreCase("give")) {
            // These are suggestions only; any number typed is still clamped by parseAmount.
            options.addAll(List.of("1", "4", "8", "16"));
        }
        // The last argument is the one being typed; an empty args array filters with "". Matching
        // is a case-insensitive prefix test, so "Re" keeps "reload", and the result is sorted.
        String cur = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        return options.stream().filter(o -> o.toLowerCase(Locale.ROOT).startsWith(cur)).sorted().toList();
    }
}
