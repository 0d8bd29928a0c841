package com.sysadex.hiveworks;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.bukkit.inventory.ItemStack;

import com.sysadex.hiveworks.bee.BeeItemData;
import com.sysadex.hiveworks.bee.Genes;
import com.sysadex.hiveworks.bee.Species;
import com.sysadex.hiveworks.hive.HiveData;
import com.sysadex.hiveworks.product.ProductType;
import com.sysadex.hiveworks.production.FlowerScanner;
import com.sysadex.hiveworks.production.HoneyService;

/** Helpers shared by the hive job tests: a claimed hive at world 3 65 3 and items made by the plug-in. */
abstract class HiveTestSupport extends ServerTestBase {
    /** Settings that make the ticker run every 5 s and a level take 6 s at speed x1. */
    static final String FAST = "production:\n  tick-interval-seconds: 5\n  base-minutes-per-level: 0.1";
    static final String HIVE = "world:3:65:3";

    /** Alex (op) claims the BEEHIVE at world 3 65 3 with an empty-handed right-click; its view opens. */
    protected List<String> claim() {
        return run("join Alex op", "setblock world 3 65 3 BEEHIVE", "hold Alex 8", "use Alex world 3 65 3");
    }

    /** Alex, already online, claims one more BEEHIVE (views closed). */
    protected void claimAt(String world, int x, int y, int z) {
        String at = world + " " + x + " " + y + " " + z;
        run("close Alex", "setblock " + at + " BEEHIVE", "use Alex " + at, "close Alex");
    }

    /** The hive's honey speed as HoneyService computes it for these flowers and weather. */
    protected double speed(int flowerSpecies, boolean nightOrRain, boolean snowy) {
        return server.call(() -> new HoneyService(plugin()).speed(hive(),
                new FlowerScanner.Result(flowerSpecies, flowerSpecies, false, Set.of()), nightOrRain, snowy));
    }

    protected HiveData hive(String key) {
        return server.call(() -> plugin().hives().byKey(key));
    }

    protected HiveData hive() {
        return hive(HIVE);
    }

    /** Changes the hive's state on the main thread (not saved). */
    protected void edit(Consumer<HiveData> change) {
        server.call(() -> change.accept(plugin().hives().byKey(HIVE)));
    }

    protected void cursor(String name, ItemStack item) {
        server.call(() -> player(name).setItemOnCursor(item));
    }

    protected void hand(String name, ItemStack item) {
        server.call(() -> player(name).getInventory().setItemInMainHand(item));
    }

    protected Species species(String id) {
        return plugin().speciesRegistry().byId(id).orElseThrow();
    }

    protected ItemStack bee(String id) {
        return server.call(() -> plugin().itemFactory().beeJar(species(id), species(id).baseGenes(), species(id).basePurity()));
    }

    protected ItemStack product(ProductType type, int amount) {
        return server.call(() -> plugin().itemFactory().product(type, amount));
    }

    /** Adds a bee through the hive manager, as the view does (the first one becomes queen). */
    protected void addBee(String key, int slot, String speciesId, Genes genes, int purity) {
        server.call(() -> plugin().hives().addBee(plugin().hives().byKey(key), slot,
                new BeeItemData(UUID.randomUUID(), speciesId, genes, purity)));
    }

    protected void addBees(String key, int count) {
        for (int slot = 0; slot < count; slot++) {
            addBee(key, slot, "meadow", new Genes(55, 50, 40, 35), 60);
        }
    }

    /** Waits up to the given seconds for a condition checked on the main thread. */
    protected void await(int seconds, BooleanSupplier condition) {
        for (int i = 0; i < seconds * 10; i++) {
            if (server.call(condition::getAsBoolean)) {
                return;
            }
            server.waitTicks(2);
        }
        assertTrue(server.call(condition::getAsBoolean), "condition not reached in " + seconds + " s");
    }
}
