// Stand-in of the server console (the lines of stubs' standin.md) for the HiveWorks test host (stubs/); not the real server.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.GameMode;
import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionEffect;

/** Runs console lines on the main thread (see standin.md for the table of lines). */
final class Console {
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private final StandinServer owner;
    private final Server server;

    Console(StandinServer owner, Server server) {
        this.owner = owner;
        this.server = server;
    }

    /** A mistake in a console line (unknown player, bad number ...): printed as "error: ...". */
    private static final class LineException extends RuntimeException {
        LineException(String message) {
            super(message);
        }
    }

    void execute(String rawLine) {
        String line = rawLine.strip();
        if (line.isEmpty()) {
            return;
        }
        try {
            dispatch(rawLine, line);
        } catch (LineException e) {
            Out.println("error: " + e.getMessage());
        } catch (RuntimeException e) {
            server.getLogger().log(java.util.logging.Level.SEVERE, "Console line failed: " + line, e);
        }
    }

    private void dispatch(String rawLine, String line) {
        if (line.startsWith("/")) {
            server.dispatchCommand(server.getConsoleSender(), line.substring(1));
            return;
        }
        int colon = line.indexOf(": ");
        if (colon > 0 && !line.substring(0, colon).contains(" ")) {
            Player player = player(line.substring(0, colon));
            String command = line.substring(colon + 2).strip();
            server.dispatchCommand(player, command.startsWith("/") ? command.substring(1) : command);
            return;
        }
        String[] a = line.split("\\s+");
        String word = a[0].toLowerCase(Locale.ROOT);
        switch (word) {
            case "join" -> join(a);
            case "quit" -> quit(a);
            case "op" -> op(a);
            case "perm" -> perm(a);
            case "gamemode" -> gamemode(a);
            case "tp" -> tp(a);
            case "give" -> give(a);
            case "hold" -> hold(a);
            case "setblock" -> setblock(a);
            case "block" -> block(a);
            case "time" -> time(a);
            case "weather" -> weather(a);
            case "biome" -> biome(a);
            case "summon" -> summon(a);
            case "tab" -> tab(rawLine, a);
            case "use" -> use(a);
            case "break" -> breakBlock(a);
            case "interact" -> interact(a);
            case "attack" -> attack(a);
            case "target" -> target(a);
            case "consume" -> consume(a);
            case "click" -> click(a);
            case "drag" -> drag(a);
            case "close" -> close(a);
            case "craft" -> craft(a);
            case "papi" -> papi(line, a);
            case "inv" -> inv(a);
            case "view" -> view(a);
            case "entities" -> entities(a);
            case "bossbars" -> bossbars();
            case "recipes" -> recipes();
            case "stop" -> owner.stopFromConsole();
            case "help" -> Out.println("lines: join quit op perm gamemode tp give hold setblock block time weather biome"
                    + " summon <player>: <command> /<command> tab use break interact attack target consume click drag"
                    + " close craft papi inv view entities bossbars recipes sleep stop");
            default -> Out.println("Unknown console line: " + line + " (type help)");
        }
    }

    // ---------------- players ----------------

    private void join(String[] a) {
        need(a, 2, "join <player> [op]");
        String name = a[1];
        if (server.getPlayerExact(name) != null) {
            throw new LineException(name + " is already online");
        }
        World world = world("world");
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Player player = new Player(world, new Location(world, 0.5, 65, 0.5), name, uuid);
        if (a.length > 2 && a[2].equalsIgnoreCase("op")) {
            player.setOp(true);
        }
        world.addEntity(player);
        server.addPlayer(player);
        PlayerJoinEvent event = new PlayerJoinEvent(player, Component.text(name + " joined the game"));
        server.getPluginManager().callEvent(event);
        Out.println(event.joinMessage() == null ? name + " joined" : PLAIN.serialize(event.joinMessage())
                + (player.isOp() ? " (op)" : ""));
    }

    private void quit(String[] a) {
        need(a, 2, "quit <player>");
        Player player = player(a[1]);
        // No PlayerQuitEvent is fired, unlike on a real server, so plug-ins are not told that the
        // player left.
        player.disconnect();
        server.removePlayer(player);
        Out.println(player.getName() + " left the game");
    }

    private void op(String[] a) {
        need(a, 2, "op <player>");
        Player player = player(a[1]);
        player.setOp(true);
        Out.println("Made " + player.getName() + " a server operator");
    }

    private void perm(String[] a) {
        need(a, 3, "perm <player> [-]<node>");
        Player player = player(a[1]);
        player.addPermission(a[2]);
        Out.println(a[2].startsWith("-") ? "Set " + a[2].substring(1) + " false for " + player.getName()
                : "Gave " + player.getName() + " the permission " + a[2]);
    }

    private void gamemode(String[] a) {
        need(a, 3, "gamemode <player> survival|creative");
        Player player = player(a[1]);
        GameMode mode;
        try {
            mode = GameMode.valueOf(a[2].toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new LineException("unknown game mode " + a[2]);
        }
        player.setGameMode(mode);
        Out.println("Set " + player.getName() + "'s game mode to " + mode);
    }

    private void tp(String[] a) {
        need(a, 6, "tp <player> <world> <x> <y> <z>");
        Player player = player(a[1]);
        World world = world(a[2]);
        Location to = new Location(world, dbl(a[3]), dbl(a[4]), dbl(a[5]));
        player.teleport(to);
        Out.println("Teleported " + player.getName() + " to " + where(player.getLocation()));
    }

    private void give(String[] a) {
        need(a, 3, "give <player> <MATERIAL> [amount]");
        Player player = player(a[1]);
        Material material = material(a[2]);
        int amount = a.length > 3 ? integer(a[3]) : 1;
        if (amount < 1) {
            throw new LineException("amount must be at least 1");
        }
        Map<Integer, ItemStack> rest = player.getInventory().addItem(new ItemStack(material, amount));
        Out.println("Gave " + amount + " " + material + " to " + player.getName());
        for (ItemStack stack : rest.values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), stack);
        }
    }

    private void hold(String[] a) {
        need(a, 3, "hold <player> <slot 0-8>");
        Player player = player(a[1]);
        int slot = integer(a[2]);
        if (slot < 0 || slot > 8) {
            throw new LineException("slot must be 0-8");
        }
        player.getInventory().setHeldItemSlot(slot);
        Out.println(player.getName() + " holds slot " + slot + ": " + describe(player.getInventory().getItem(slot)));
    }

    // ---------------- world ----------------

    private void setblock(String[] a) {
        need(a, 6, "setblock <world> <x> <y> <z> <MATERIAL>");
        Block block = block(a, 1);
        Material material = material(a[5]);
        if (!material.isBlock()) {
            throw new LineException(material + " is not a block");
        }
        block.setType(material);
        Out.println("Set " + blockWhere(block) + " to " + blockState(block));
    }

    private void block(String[] a) {
        need(a, 5, "block <world> <x> <y> <z>");
        Out.println(blockState(block(a, 1)));
    }

    private void time(String[] a) {
        need(a, 3, "time <world> <ticks|day|night>");
        World world = world(a[1]);
        long time = switch (a[2].toLowerCase(Locale.ROOT)) {
            case "day" -> 1000L;
            case "noon" -> 6000L;
            case "night" -> 13000L;
            case "midnight" -> 18000L;
            default -> lng(a[2]);
        };
        world.setTime(time);
        Out.println("Set the time of " + world.getName() + " to " + world.getTime());
    }

    private void weather(String[] a) {
        need(a, 3, "weather <world> clear|storm");
        World world = world(a[1]);
        switch (a[2].toLowerCase(Locale.ROOT)) {
            case "clear", "sun" -> world.setStorm(false);
            case "storm", "rain", "thunder" -> world.setStorm(true);
            default -> throw new LineException("weather is clear or storm");
        }
        Out.println("Set the weather of " + world.getName() + " to " + (world.hasStorm() ? "storm" : "clear"));
    }

    private void biome(String[] a) {
        need(a, 3, "biome <world> <BIOME>");
        World world = world(a[1]);
        Biome biome;
        try {
            biome = Biome.valueOf(a[2].toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new LineException("unknown biome " + a[2]);
        }
        world.setBiome(biome);
        Out.println("Set the biome of " + world.getName() + " to " + world.getBiome(0, 64, 0));
    }

    private void summon(String[] a) {
        need(a, 6, "summon <EntityClass> <world> <x> <y> <z>");
        Class<? extends Entity> type;
        try {
            Class<?> c = Class.forName("org.bukkit.entity." + a[1]);
            if (!Entity.class.isAssignableFrom(c) || c == Player.class) {
                throw new LineException(a[1] + " cannot be summoned");
            }
            type = c.asSubclass(Entity.class);
        } catch (ClassNotFoundException e) {
            throw new LineException("unknown entity class " + a[1]);
        }
        World world = world(a[2]);
        Location at = new Location(world, dbl(a[3]), dbl(a[4]), dbl(a[5]));
        Entity entity;
        try {
            entity = world.spawn(at, type);
        } catch (IllegalArgumentException e) {
            throw new LineException(e.getMessage());
        }
        Out.println("Summoned " + entity.getClass().getSimpleName() + " " + entity.getEntityId() + " at "
                + where(entity.getLocation()));
    }

    // ---------------- commands ----------------

    private void tab(String rawLine, String[] a) {
        need(a, 2, "tab <player> <partial command line>");
        CommandSender sender = a[1].equalsIgnoreCase("console") ? server.getConsoleSender() : player(a[1]);
        String body = rawLine.stripLeading();
        body = body.substring(body.indexOf(' ') + 1).stripLeading();
        int space = body.indexOf(' ');
        String partial = space < 0 ? "" : body.substring(space + 1);
        if (partial.startsWith("/")) {
            partial = partial.substring(1);
        }
        List<String> completions;
        int firstSpace = partial.indexOf(' ');
        if (firstSpace < 0) {
            completions = new ArrayList<>();
            for (String label : server.getCommandLabels()) {
                if (label.startsWith(partial.toLowerCase(Locale.ROOT))) {
                    completions.add(label);
                }
            }
        } else {
            String label = partial.substring(0, firstSpace).toLowerCase(Locale.ROOT);
            Command command = server.getCommand(label);
            if (command == null) {
                Out.println("tab: Unknown command " + label);
                return;
            }
            String[] args = partial.substring(firstSpace + 1).split(" ", -1);
            try {
                completions = command.tabComplete(sender, label, args);
            } catch (CommandException e) {
                server.getLogger().log(java.util.logging.Level.SEVERE, e.getMessage(),
                        e.getCause() != null ? e.getCause() : e);
                return;
            }
        }
        Out.println("tab: " + (completions == null || completions.isEmpty() ? "(none)" : String.join(", ", completions)));
    }

    // ---------------- interactions ----------------

    private void use(String[] a) {
        need(a, 6, "use <player> <world> <x> <y> <z>");
        Player player = player(a[1]);
        Block block = block(a, 2);
        ItemStack hand = player.getInventory().getItemInMainHand();
        ItemStack item = hand == null || hand.isEmpty() ? null : hand;
        String before = blockState(block);
        String held = describe(item);
        // After an uncancelled PlayerInteractEvent, a real server also performs the vanilla use of
        // the block or item. This console only fires the event and leaves the block and the hand
        // unchanged.
        PlayerInteractEvent event = new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, item, block, EquipmentSlot.HAND);
        server.getPluginManager().callEvent(event);
        Out.println(player.getName() + " used " + before + " at " + blockWhere(block) + " with " + held
                + (event.isCancelled() ? " (cancelled)" : ""));
    }

    private void breakBlock(String[] a) {
        need(a, 6, "break <player> <world> <x> <y> <z>");
        Player player = player(a[1]);
        Block block = block(a, 2);
        String before = blockState(block);
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            Out.println(player.getName() + " could not break " + before + " at " + blockWhere(block) + " (cancelled)");
            return;
        }
        // On a real server, a broken block drops its items unless a listener turns drops off. Here
        // the block simply becomes air and nothing drops.
        block.setType(Material.AIR);
        Out.println(player.getName() + " broke " + before + " at " + blockWhere(block));
    }

    private void interact(String[] a) {
        need(a, 3, "interact <player> <entity-id>");
        Player player = player(a[1]);
        Entity entity = entity(a[2]);
        PlayerInteractEntityEvent event = new PlayerInteractEntityEvent(player, entity, EquipmentSlot.HAND);
        server.getPluginManager().callEvent(event);
        Out.println(player.getName() + " interacted with " + name(entity) + (event.isCancelled() ? " (cancelled)" : ""));
    }

    private void attack(String[] a) {
        need(a, 4, "attack <player> <entity-id> <damage>");
        Player player = player(a[1]);
        Entity entity = entity(a[2]);
        double damage = dbl(a[3]);
        if (!(entity instanceof LivingEntity living)) {
            throw new LineException(name(entity) + " is not a living entity");
        }
        if (living.isDead() || !living.isValid()) {
            throw new LineException(name(entity) + " is dead");
        }
        // A player's hit fires EntityDamageByEntityEvent on a real server, and that event names
        // the attacker. This console fires a plain EntityDamageEvent, so listeners cannot tell who
        // attacked.
        EntityDamageEvent event = new EntityDamageEvent(living, damage);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            Out.println(player.getName() + " attacked " + name(living) + ": cancelled");
            return;
        }
        living.damage(event.getFinalDamage());
        Out.println(player.getName() + " attacked " + name(living) + ": hp=" + num(living.getHealth()));
        if (living.isDead()) {
            die(living);
        }
    }

    /** EntityDeathEvent, then its drops; the world removes a dead mob on its next tick, a player respawns. */
    private void die(LivingEntity living) {
        List<ItemStack> drops = new ArrayList<>();
        // A real server fills the drops with the entity's loot and fires PlayerDeathEvent for a
        // player. Here the list starts empty, so only items that listeners add are dropped, and a
        // player also gets the plain EntityDeathEvent.
        EntityDeathEvent event = new EntityDeathEvent(living, drops);
        server.getPluginManager().callEvent(event);
        Out.println(name(living) + " died");
        for (ItemStack drop : event.getDrops()) {
            if (drop != null && !drop.isEmpty()) {
                living.getWorld().dropItemNaturally(living.getLocation(), drop);
            }
        }
        // A real player stays on the death screen and respawns through PlayerRespawnEvent. Here
        // the player is healed at once and moved to 0.5 65 0.5 in "world".
        if (living instanceof Player player) {
            World world = world("world");
            player.setHealth(player.getMaxHealth());
            player.teleport(new Location(world, 0.5, 65, 0.5));
        }
    }

    private void target(String[] a) {
        need(a, 3, "target <entity-id> <target-id|none>");
        Entity entity = entity(a[1]);
        if (!(entity instanceof Mob mob)) {
            throw new LineException(name(entity) + " is not a mob");
        }
        LivingEntity target = null;
        if (!a[2].equals("-") && !a[2].equalsIgnoreCase("none")) {
            Entity t = entity(a[2]);
            if (!(t instanceof LivingEntity living)) {
                throw new LineException(name(t) + " is not a living entity");
            }
            target = living;
        }
        EntityTargetLivingEntityEvent event = new EntityTargetLivingEntityEvent(mob, target);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            Out.println(name(mob) + " target " + (target == null ? "none" : name(target)) + ": cancelled");
            return;
        }
        mob.setTarget(event.getTarget());
        Out.println(name(mob) + " now targets " + (mob.getTarget() == null ? "nothing" : name(mob.getTarget())));
    }

    private void consume(String[] a) {
        need(a, 2, "consume <player>");
        Player player = player(a[1]);
        PlayerInventory inventory = player.getInventory();
        ItemStack hand = inventory.getItemInMainHand();
        if (hand == null || hand.isEmpty()) {
            throw new LineException(player.getName() + " has nothing in the main hand");
        }
        PlayerItemConsumeEvent event = new PlayerItemConsumeEvent(player, hand, EquipmentSlot.HAND);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            Out.println(player.getName() + " could not consume " + describe(hand) + " (cancelled)");
            return;
        }
        ItemStack consumed = hand.clone();
        consumed.setAmount(1);
        Out.println(player.getName() + " consumed " + describe(consumed));
        // Only the potion's custom effects are applied here. A real server also applies the
        // effects of the potion's base type, and food restores no hunger in this console.
        if (consumed.getItemMeta() instanceof PotionMeta potion) {
            for (PotionEffect effect : potion.getCustomEffects()) {
                player.addPotionEffect(effect);
            }
        }
        hand.setAmount(hand.getAmount() - 1);
        if (hand.getAmount() <= 0) {
            inventory.setItemInMainHand(null);
        }
        Material type = consumed.getType();
        if (type == Material.POTION || type == Material.HONEY_BOTTLE) {
            ItemStack bottle = new ItemStack(Material.GLASS_BOTTLE, 1);
            if (inventory.getItemInMainHand().isEmpty()) {
                inventory.setItemInMainHand(bottle);
            } else {
                for (ItemStack rest : inventory.addItem(bottle).values()) {
                    player.getWorld().dropItemNaturally(player.getLocation(), rest);
                }
            }
        }
    }

    // ---------------- inventory views ----------------

    private void click(String[] a) {
        need(a, 3, "click <player> <raw-slot> [shift|double]");
        Player player = player(a[1]);
        int raw = integer(a[2]);
        ClickType type = a.length < 4 ? ClickType.LEFT : switch (a[3].toLowerCase(Locale.ROOT)) {
            case "shift" -> ClickType.SHIFT_LEFT;
            case "double" -> ClickType.DOUBLE_CLICK;
            default -> throw new LineException("click type must be shift or double, not " + a[3]);
        };
        InventoryView view = player.getOpenInventory();
        if (raw < 0 || raw >= view.countSlots()) {
            throw new LineException("raw slot " + raw + " is outside the view (0-" + (view.countSlots() - 1) + ")");
        }
        InventoryClickEvent event = new InventoryClickEvent(view, raw, type);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            Out.println(player.getName() + " clicked slot " + raw + " (cancelled); cursor: " + describe(player.getItemOnCursor()));
            return;
        }
        ItemStack inSlot = view.getItem(raw);
        ItemStack cursor = player.getItemOnCursor();
        if (type == ClickType.SHIFT_LEFT) {
            // The slot's stack moves into the other inventory: onto similar stacks, then empty slots.
            Inventory other = view.getInventory(raw) == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
            view.setItem(raw, inSlot == null ? null : other.addItem(inSlot).get(0));
        } else if (type == ClickType.DOUBLE_CLICK) {
            // Stacks similar to the cursor, in the view first, then the player's own, gather on it.
            for (int slot = 0; slot < view.countSlots() && cursor != null && cursor.getAmount() < cursor.getMaxStackSize(); slot++) {
                ItemStack stack = view.getItem(slot);
                if (stack != null && stack.isSimilar(cursor)) {
                    int moved = Math.min(stack.getAmount(), cursor.getMaxStackSize() - cursor.getAmount());
                    cursor.setAmount(cursor.getAmount() + moved);
                    stack.setAmount(stack.getAmount() - moved);
                }
            }
            player.setItemOnCursor(cursor);
        } else {
            // A real left click onto a stack of the same item merges the cursor into it, up to the
            // stack size. This stub always swaps the cursor and the slot.
            ItemStack slotCopy = inSlot == null ? null : inSlot.clone();
            view.setItem(raw, cursor == null || cursor.isEmpty() ? null : cursor);
            player.setItemOnCursor(slotCopy);
        }
        Out.println(player.getName() + " clicked slot " + raw + "; slot: " + describe(view.getItem(raw)) + "; cursor: "
                + describe(player.getItemOnCursor()));
    }

    private void drag(String[] a) {
        need(a, 3, "drag <player> <raw-slot>");
        Player player = player(a[1]);
        int raw = integer(a[2]);
        InventoryView view = player.getOpenInventory();
        if (raw < 0 || raw >= view.countSlots()) {
            throw new LineException("raw slot " + raw + " is outside the view (0-" + (view.countSlots() - 1) + ")");
        }
        ItemStack cursor = player.getItemOnCursor();
        if (cursor == null || cursor.isEmpty()) {
            throw new LineException(player.getName() + " has nothing on the cursor");
        }
        InventoryDragEvent event = new InventoryDragEvent(view, null, cursor.clone(), false, Map.of(raw, cursor.clone()));
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            Out.println(player.getName() + " dragged onto slot " + raw + " (cancelled); cursor: "
                    + describe(player.getItemOnCursor()));
            return;
        }
        ItemStack inSlot = view.getItem(raw);
        if (inSlot == null || inSlot.isEmpty()) {
            view.setItem(raw, cursor);
            player.setItemOnCursor(null);
        } else if (inSlot.isSimilar(cursor)) {
            int moved = Math.min(cursor.getAmount(), inSlot.getMaxStackSize() - inSlot.getAmount());
            if (moved > 0) {
                inSlot.setAmount(inSlot.getAmount() + moved);
                cursor.setAmount(cursor.getAmount() - moved);
                player.setItemOnCursor(cursor);
            }
        }
        Out.println(player.getName() + " dragged onto slot " + raw + "; slot: " + describe(view.getItem(raw))
                + "; cursor: " + describe(player.getItemOnCursor()));
    }

    private void close(String[] a) {
        need(a, 2, "close <player>");
        Player player = player(a[1]);
        InventoryView before = player.getOpenInventory();
        player.closeInventory();
        boolean closed = player.getOpenInventory() != before;
        Out.println(closed ? player.getName() + " closed the view" : player.getName() + " has no open view");
    }

    /**
     * Unlike real crafting, no crafting grid and no CraftItemEvent are involved. Each ingredient
     * is taken straight from the player's storage slots, and the result goes into the inventory.
     */
    private void craft(String[] a) {
        need(a, 3, "craft <player> <recipe-key>");
        Player player = player(a[1]);
        Recipe recipe = findRecipe(a[2]);
        String key = ((Keyed) recipe).getKey().toString();
        List<RecipeChoice> needs = new ArrayList<>();
        if (recipe instanceof ShapedRecipe shaped) {
            Map<Character, RecipeChoice> choices = shaped.getChoiceMap();
            for (String row : shaped.getShape()) {
                for (char c : row.toCharArray()) {
                    RecipeChoice choice = choices.get(c);
                    if (choice != null) {
                        needs.add(choice);
                    }
                }
            }
        } else if (recipe instanceof ShapelessRecipe shapeless) {
            needs.addAll(shapeless.getChoiceList());
        } else {
            throw new LineException(key + " is not a crafting recipe");
        }
        PlayerInventory inventory = player.getInventory();
        int size = PlayerInventory.STORAGE_SIZE;
        int[] left = new int[size];
        for (int slot = 0; slot < size; slot++) {
            ItemStack item = inventory.getItem(slot);
            left[slot] = item == null || item.isEmpty() ? 0 : item.getAmount();
        }
        int[] taken = new int[size];
        for (RecipeChoice choice : needs) {
            boolean found = false;
            for (int slot = 0; slot < size && !found; slot++) {
                ItemStack item = inventory.getItem(slot);
                if (left[slot] > 0 && item != null && choice.test(item)) {
                    left[slot]--;
                    taken[slot]++;
                    found = true;
                }
            }
            if (!found) {
                Out.println(player.getName() + " cannot craft " + key + ": missing " + describeChoice(choice));
                return;
            }
        }
        List<ItemStack> remainders = new ArrayList<>();
        for (int slot = 0; slot < size; slot++) {
            if (taken[slot] > 0) {
                ItemStack item = inventory.getItem(slot);
                // Only honey bottles leave a container here. In vanilla crafting, milk, water and
                // lava buckets used as ingredients also leave empty buckets.
                if (item.getType() == Material.HONEY_BOTTLE) {
                    remainders.add(new ItemStack(Material.GLASS_BOTTLE, taken[slot]));
                }
                item.setAmount(item.getAmount() - taken[slot]);
                if (item.getAmount() <= 0) {
                    inventory.setItem(slot, null);
                }
            }
        }
        ItemStack result = recipe.getResult().clone();
        List<ItemStack> give = new ArrayList<>();
        give.add(result);
        give.addAll(remainders);
        for (ItemStack stack : give) {
            for (ItemStack rest : inventory.addItem(stack).values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), rest);
            }
        }
        Out.println(player.getName() + " crafted " + describe(result));
    }

    private Recipe findRecipe(String name) {
        NamespacedKey key = name.contains(":") ? NamespacedKey.fromString(name) : null;
        if (key != null) {
            Recipe recipe = server.getRecipe(key);
            if (recipe != null) {
                return recipe;
            }
        }
        Iterator<Recipe> it = server.recipeIterator();
        Recipe match = null;
        while (it.hasNext()) {
            Recipe recipe = it.next();
            if (recipe instanceof Keyed keyed && keyed.getKey().getKey().equalsIgnoreCase(name)) {
                if (match != null) {
                    throw new LineException("more than one recipe is called " + name + "; give namespace:key");
                }
                match = recipe;
            }
        }
        if (match == null) {
            throw new LineException("no recipe " + name);
        }
        return match;
    }

    private static String describeChoice(RecipeChoice choice) {
        if (choice instanceof RecipeChoice.MaterialChoice materials) {
            return materials.getChoices().toString();
        }
        if (choice instanceof RecipeChoice.ExactChoice exact) {
            List<String> parts = new ArrayList<>();
            for (ItemStack stack : exact.getChoices()) {
                parts.add(describe(stack));
            }
            return String.join(" or ", parts);
        }
        return String.valueOf(choice);
    }

    // ---------------- PlaceholderAPI ----------------

    private void papi(String line, String[] a) {
        need(a, 3, "papi <player> <text>");
        Player player = player(a[1]);
        String rest = line.substring(line.indexOf(a[1], 4) + a[1].length()).strip();
        Out.println("papi: " + PlaceholderAPI.setPlaceholders(player, rest));
    }

    // ---------------- printing state ----------------

    private void inv(String[] a) {
        need(a, 2, "inv <player>");
        Player player = player(a[1]);
        PlayerInventory inventory = player.getInventory();
        Out.println("inventory of " + player.getName() + " (held slot " + inventory.getHeldItemSlot() + "):");
        printSlots(inventory);
        Out.println("cursor: " + describe(player.getItemOnCursor()));
    }

    private void view(String[] a) {
        need(a, 2, "view <player>");
        Player player = player(a[1]);
        InventoryView view = player.getOpenInventory();
        if (view.getTopInventory().getHolder() == player) {
            Out.println("view of " + player.getName() + ": none open");
            Out.println("cursor: " + describe(player.getItemOnCursor()));
            return;
        }
        Inventory top = view.getTopInventory();
        Out.println("view of " + player.getName() + ": \"" + plain(view.title()) + "\" (" + top.getSize() + " slots)");
        printSlots(top);
        Out.println("cursor: " + describe(player.getItemOnCursor()));
    }

    private static void printSlots(Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null && !item.isEmpty()) {
                Out.println(slot + ": " + describe(item));
            }
        }
    }

    private void entities(String[] a) {
        List<World> worlds = a.length > 1 ? List.of(world(a[1])) : server.getWorlds();
        int count = 0;
        for (World world : worlds) {
            for (Entity entity : world.getEntities()) {
                count++;
                Location at = entity.getLocation();
                String hp = entity instanceof LivingEntity living ? num(living.getHealth()) : "-";
                String target = "-";
                if (entity instanceof Mob mob && mob.getTarget() != null) {
                    target = String.valueOf(mob.getTarget().getEntityId());
                }
                String name = entity instanceof Player player ? player.getName()
                        : entity.customName() == null ? "" : plain(entity.customName());
                Out.println(entity.getEntityId() + " " + entity.getClass().getSimpleName() + " \"" + name + "\" "
                        + world.getName() + " " + num(at.getX()) + " " + num(at.getY()) + " " + num(at.getZ())
                        + " hp=" + hp + " target=" + target);
            }
        }
        if (count == 0) {
            Out.println("no entities");
        }
    }

    private void bossbars() {
        int count = 0;
        for (BossBar bar : server.getBossBars()) {
            List<Player> viewers = bar.getPlayers();
            count++;
            List<String> names = new ArrayList<>();
            for (Player viewer : viewers) {
                names.add(viewer.getName());
            }
            Out.println("bossbar \"" + bar.getTitle() + "\" progress=" + String.format(Locale.ROOT, "%.2f", bar.getProgress())
                    + " color=" + bar.getColor() + " viewers=" + (names.isEmpty() ? "-" : String.join(",", names)));
        }
        if (count == 0) {
            Out.println("no boss bars");
        }
    }

    private void recipes() {
        Iterator<Recipe> it = server.recipeIterator();
        int count = 0;
        while (it.hasNext()) {
            Recipe recipe = it.next();
            count++;
            String kind = recipe instanceof ShapedRecipe ? "shaped" : recipe instanceof ShapelessRecipe ? "shapeless" : "recipe";
            Out.println(((Keyed) recipe).getKey() + " " + kind + " -> " + describe(recipe.getResult()));
        }
        if (count == 0) {
            Out.println("no recipes");
        }
    }

    // ---------------- helpers ----------------

    /** {@code TYPE x<amount> "<plain name>" [lore | lore]}, or "empty". */
    static String describe(ItemStack item) {
        if (item == null || item.isEmpty()) {
            return "empty";
        }
        StringBuilder text = new StringBuilder(item.getType() + " x" + item.getAmount());
        String name = "";
        List<String> lore = new ArrayList<>();
        if (item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();
            if (meta.hasDisplayName() && meta.displayName() != null) {
                name = plain(meta.displayName());
            }
            if (meta.hasLore() && meta.lore() != null) {
                for (Component line : meta.lore()) {
                    lore.add(plain(line));
                }
            }
        }
        text.append(" \"").append(name).append('"');
        if (!lore.isEmpty()) {
            text.append(" [").append(String.join(" | ", lore)).append(']');
        }
        return text.toString();
    }

    private static String plain(Component component) {
        return component == null ? "" : PLAIN.serialize(component);
    }

    private static String blockState(Block block) {
        String data = block.getBlockData().getAsString();
        int open = data.indexOf('[');
        String props = open < 0 ? "" : " " + data.substring(open + 1, data.length() - 1).replace(",", " ");
        return block.getType() + props;
    }

    private static String blockWhere(Block block) {
        return block.getWorld().getName() + " " + block.getX() + " " + block.getY() + " " + block.getZ();
    }

    private static String where(Location at) {
        return at.getWorld().getName() + " " + num(at.getX()) + " " + num(at.getY()) + " " + num(at.getZ());
    }

    private static String name(Entity entity) {
        return entity.getClass().getSimpleName() + " " + entity.getEntityId()
                + (entity instanceof Player player ? " (" + player.getName() + ")"
                : entity.customName() != null ? " \"" + plain(entity.customName()) + "\"" : "");
    }

    /** At most two decimals, no trailing zeros. */
    static String num(double value) {
        String text = String.format(Locale.ROOT, "%.2f", value);
        text = text.replaceAll("0+$", "").replaceAll("\\.$", "");
        return text.equals("-0") ? "0" : text;
    }

    private static void need(String[] a, int count, String usage) {
        if (a.length < count) {
            throw new LineException("usage: " + usage);
        }
    }

    private Player player(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            throw new LineException("no player " + name + " online");
        }
        return player;
    }

    private World world(String name) {
        World world = server.getWorld(name);
        if (world == null) {
            throw new LineException("no world " + name);
        }
        return world;
    }

    private Block block(String[] a, int from) {
        World world = world(a[from]);
        return world.getBlockAt(integer(a[from + 1]), integer(a[from + 2]), integer(a[from + 3]));
    }

    private Entity entity(String id) {
        int wanted = integer(id);
        for (World world : server.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (entity.getEntityId() == wanted) {
                    return entity;
                }
            }
        }
        throw new LineException("no entity " + id);
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) {
            throw new LineException("unknown material " + name);
        }
        return material;
    }

    private static int integer(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new LineException("not a whole number: " + text);
        }
    }

    private static long lng(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            throw new LineException("not a whole number: " + text);
        }
    }

    private static double dbl(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            throw new LineException("not a number: " + text);
        }
    }
}
