/*
 * Checks guard mode end to end. A hive switched to Guard in its view sends guard bees at a hostile
 * mob, and the test finds them in the entity listing by name and reads their target. Target
 * commands then probe which targets are allowed. Waits in server ticks check replacement after the
 * cooldown, expiry after the lifetime, the creeper setting after a reload, and removal when the
 * mode changes.
 */
package com.sysadex.hiveworks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sysadex.hiveworks.item.PdcKeys;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

/** A hive in GUARD mode sends guard bees at the nearest hostile mob. */
class GuardTest extends JobTestSupport {

    /**
     * This is a template whose one %s is filled with false or true for attack-creepers. Guards are
     * checked every second, replaced after 5 s and live 10 s. The wild-swarm and fox-raider
     * features are switched off.
     */
    private static final String CONFIG = "guard:\n  interval-seconds: 1\n  cooldown-seconds: 5\n  lifetime-seconds: 10\n"
            + "  attack-creepers: %s\nfeatures:\n  wild-swarm: false\n  fox-raider: false";

    private List<String> guards() {
        return run("entities world").stream().filter(line -> line.contains("Bee \"Пчела-страж\"")).toList();
    }

    private String summon(String what) {
        // The third space-separated word of the summon command's first output line is the new
        // entity's id.
        return run("summon " + what).get(0).split(" ")[2];
    }

    private static String id(String entityLine) {
        return entityLine.split(" ")[0];
    }

    @Test
    void guardsAttackHostilesOnlyWithCooldownAndLifetime() throws Exception {
        startEn(CONFIG.formatted(false));
        run("join Alex op");
        hiveWithQueen("Alex", 3, 3);
        assertPrinted(run("Alex: hive", "click Alex 30"), "[Alex] Hive mode: Guard.");
        run("close Alex");
        String creeper = summon("Creeper world 6 65 6");
        String fox = summon("Fox world 2 65 2");
        run("summon ArmorStand world 5 65 5", "summon Warden world 4 65 6", "summon Wither world 2 65 5",
                "summon EnderDragon world 5 65 2");
        // 30 ticks is 1.5 s, longer than the 1 s guard interval, so a guard would have appeared by
        // now if any of these counted as hostile.
        server.waitTicks(30);
        assertEquals(0, guards().size(), "players, armor stands, creepers, wardens, withers and dragons are left alone");

        String monster = summon("Monster world 7 65 3");
        server.waitTicks(30);
        List<String> guards = guards();
        assertEquals(2, guards.size());
        assertTrue(guards.stream().allMatch(line -> line.endsWith("target=" + monster)), guards::toString);
        String guard = id(guards.get(0));
        String alex = id(run("entities world").stream().filter(l -> l.contains("Player \"Alex\"")).findFirst().orElseThrow());
        assertPrinted(run("target " + guard + " " + alex), "(Alex): cancelled");
        assertPrinted(run("target " + guard + " " + creeper), "target Creeper " + creeper + ": cancelled");
        assertPrinted(run("target " + guard + " " + fox), "target Fox " + fox + ": cancelled");
        assertPrinted(run("target " + guard + " " + monster), "now targets Monster " + monster);
        // Setting the RAIDER byte in the fox's persistent data turns it into a target the guard
        // accepts.
        server.call(() -> Bukkit.getWorld("world").getEntities().stream().filter(e -> fox.equals("" + e.getEntityId()))
                .findFirst().orElseThrow().getPersistentDataContainer().set(PdcKeys.RAIDER, PersistentDataType.BYTE, (byte) 1));
        assertPrinted(run("target " + guard + " " + fox), "now targets Fox " + fox);

        // A fallen guard is replaced only after the hive's cooldown.
        run("attack Alex " + guard + " 20");
        server.waitTicks(30);
        assertEquals(1, guards().size());
        String survivor = id(guards().get(0));
        // The guard fell about 1.5 s earlier, so 90 more ticks (4.5 s) carries the wait past the 5
        // s cooldown.
        server.waitTicks(90);
        assertEquals(2, guards().size());
        // Guards live for their lifetime only.
        server.waitTicks(100);
        // At least 220 ticks (11 s) have passed since the survivor was first listed, which is more
        // than the 10 s lifetime.
        assertFalse(guards().stream().anyMatch(line -> id(line).equals(survivor)), () -> guards().toString());

        // Creepers count once the config says so.
        Files.writeString(dir.resolve("plugins/HiveWorks/config.yml"), "locale: en\n" + CONFIG.formatted(true));
        run("/hive admin reload");
        server.waitTicks(30);
        assertPrinted(run("target " + id(guards().get(0)) + " " + creeper), "now targets Creeper " + creeper);

        // Another mode sends the guards away.
        run("Alex: hive", "click Alex 27");
        // Slot 27 picks another mode, and two ticks are enough for the guards to be gone.
        server.waitTicks(2);
        assertEquals(0, guards().size());
    }
}
