/*
 * Starts the plugin in the test server and checks three things: the startup summary, that state
 * held only in memory is written out when the server stops, and that a database path which cannot
 * be opened leaves the plugin disabled. Each test calls start, drives the server with run
 * commands, and may stop and start again to read back what was persisted.
 */
package com.sysadex.hiveworks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The server enables HiveWorks and stop saves and closes it. */
class LifecycleTest extends ServerTestBase {

    @Test
    void enablesWithSpeciesAndHiveCountsThenSavesOnStop() throws Exception {
        start(null);
        assertPrinted(server.output(), "enabled on Paper (main thread): 12 species, 0 hives.");
        assertPrinted(server.output(), "PlaceholderAPI expansion registered.");
        // Claiming the hive by using it as an op is what makes the count after the restart read 1
        // hive.
        run("join Alex op", "setblock world 3 65 3 BEEHIVE", "use Alex world 3 65 3");
        server.stop();
        start(null);
        assertPrinted(server.output(), "12 species, 1 hives.");
    }

    @Test
    void stopSavesHiveStateThatWasNotYetSaved() throws Exception {
        start(null);
        run("join Alex op", "setblock world 3 65 3 BEEHIVE", "use Alex world 3 65 3");
        // Honey is changed only in memory, with no save call, so the 2.5 seen after the restart
        // can only come from the save done by stop.
        server.call(() -> plugin().hives().byKey("world:3:65:3").setHoney(2.5));
        server.stop();
        assertFalse(plugin().isEnabled());
        start(null);
        assertEquals(2.5, server.call(() -> plugin().hives().byKey("world:3:65:3").honey()), 1e-9);
    }

    @Test
    void storageFailureDisablesThePluginCleanly() throws Exception {
        // A directory where the database file should be makes the SQLite connection fail.
        Files.createDirectories(dir.resolve("plugins/HiveWorks/data/hiveworks.db"));
        start(null);
        List<String> out = server.output();
        assertPrinted(out, "Storage initialization failed");
        // The failed storage start must print no enable summary.
        assertNotPrinted(out, "enabled on");
        assertFalse(plugin().isEnabled());
    }
}
