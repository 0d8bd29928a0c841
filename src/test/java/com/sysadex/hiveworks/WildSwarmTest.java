/*
 * Tests wild swarms and the bee net. The spawner's random is swapped for one that always returns
 * zero, so every chance roll passes. The first test lets the spawner's own timer run and polls the
 * entity list until bees appear. The second stops that timer and calls tick by reflection,
 * checking each condition in turn: a biome where a species lives, daytime, the per-player
 * cooldown, and the nether, which has no day. Catching needs the net in the main hand; each catch
 * adds one damage, puts a species jar in the inventory, and breaks a worn-out net.
 */
package com.sysadex.hiveworks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

/** Wild swarms spawn near players and the bee net catches them. */
class WildSwarmTest extends JobTestSupport {

    private Object spawner() {
        // The spawner is read from the plugin's private field.
        return field(plugin(), "wildSwarmSpawner");
    }

    private List<String> bees(String world) {
        return run("entities " + world).stream().filter(line -> line.contains(" Bee ")).toList();
    }

    private int netDamage() {
        // Reads the main-hand item's damage on the server thread.
        return server.call(() -> ((Damageable) player("Alex").getInventory().getItemInMainHand().getItemMeta()).getDamage());
    }

    @Test
    void swarmSpawnsByDayAndTheNetCatchesABeeOfTheBiome() throws Exception {
        // A one-minute cooldown, long enough that no second swarm forms during a test.
        startEn("wild-swarm:", "  cooldown-minutes: 1");
        // Every chance roll passes, so the first check (10 s after enable) spawns a swarm.
        setField(spawner(), "random", zeroDoubles());
        // Plains has a species, 1000 is daytime, and a stick plus three string craft the net.
        run("biome world PLAINS", "join Alex op", "time world 1000", "give Alex STICK 1", "give Alex STRING 3");
        assertPrinted(run("craft Alex net"), "Alex crafted BRUSH x1 \"Bee net\"");
        List<String> bees = List.of();
        // Polls up to 60 times 0.25 s, 15 seconds in all.
        for (int i = 0; i < 60 && bees.isEmpty(); i++) {
            run("sleep 0.25");
            bees = bees("world");
        }
        assertTrue(bees.size() >= 3 && bees.size() <= 6, () -> "swarm of 3-6 bees expected: " + server.output());
        // The first word of an entity line is the id the interact command takes.
        String first = bees.get(0).split(" ")[0];
        String second = bees.get(1).split(" ")[0];

        // Not holding the net: the click is left alone and the bee stays.
        run("hold Alex 1");
        List<String> out = run("interact Alex " + first);
        assertNotPrinted(out, "caught");
        assertNotPrinted(out, "cancelled");

        run("hold Alex 0");
        out = run("interact Alex " + first);
        assertPrinted(out, "[Alex] New species in your atlas: Meadow Bee!");
        assertPrinted(out, "[Alex] You caught a bee: Meadow Bee!");
        // The caught bee leaves the world, so one fewer remains.
        assertEquals(bees.size() - 1, bees("world").size());
        assertPrinted(run("inv Alex"), "GLASS_BOTTLE x1 \"Meadow Bee (jar)\" [Species: Meadow Bee");
        assertTrue(server.call(() -> plugin().atlas().isDiscovered(player("Alex").getUniqueId(), "meadow")));
        // One catch costs one point of durability.
        assertEquals(1, netDamage());

        // A worn-out net breaks on its last catch.
        server.call(() -> {
            ItemStack net = player("Alex").getInventory().getItemInMainHand();
            ItemMeta meta = net.getItemMeta();
            ((Damageable) meta).setDamage(net.getType().getMaxDurability() - 1);
            net.setItemMeta(meta);
        });
        out = run("interact Alex " + second);
        assertPrinted(out, "[Alex] You caught a bee: Meadow Bee!");
        assertPrinted(out, "[Alex] Your bee net broke.");
        // Meadow is already in the atlas, so no discovery line the second time.
        assertNotPrinted(out, "New species");
        assertNotPrinted(run("inv Alex"), "Bee net");
    }

    @Test
    void checksNeedDayABiomeWithSpeciesAndTheCooldown_nethersSwarmAnyTime() throws Exception {
        startEn("wild-swarm:", "  cooldown-minutes: 1");
        Object spawner = spawner();
        // Stopping the spawner's timer leaves ticks to the explicit invoke calls.
        server.call(() -> { ((com.sysadex.hiveworks.world.WildSwarmSpawner) spawner).stop(); });
        setField(spawner, "random", zeroDoubles());
        run("biome world OCEAN", "join Alex op", "time world 1000");

        invoke(spawner, "tick");
        // Two ticks let the spawned swarm show up in the entity list.
        server.waitTicks(2);
        assertEquals(0, bees("world").size(), "no species lives in the ocean");

        run("biome world PLAINS", "time world 14000");
        invoke(spawner, "tick");
        server.waitTicks(2);
        assertEquals(0, bees("world").size(), "no swarms at night");

        // Just before nightfall: the swarm spawns and only lives until night.
        run("time world 12250");
        invoke(spawner, "tick");
        server.waitTicks(2);
        int swarm = bees("world").size();
        assertTrue(swarm >= 3, () -> String.join("\n", server.output()));
        invoke(spawner, "tick");
        server.waitTicks(2);
        assertEquals(swarm, bees("world").size(), "the player's cooldown holds off a second swarm");
        // Sixty ticks later night has fallen and the swarm is gone.
        server.waitTicks(60);
        assertEquals(0, bees("world").size(), "the swarm leaves at nightfall");

        // The nether has no day: a player there gets a swarm at night too (the flat nether floor is at y 40).
        run("join Bob", "tp Bob world_nether 0.5 41 0.5");
        // Ticks repeat until a swarm appears, up to 60 tries.
        for (int i = 0; i < 60 && bees("world_nether").isEmpty(); i++) {
            invoke(spawner, "tick");
            server.waitTicks(2);
        }
        assertTrue(bees("world_nether").size() >= 3, () -> String.join("\n", server.output()));
    }
}
