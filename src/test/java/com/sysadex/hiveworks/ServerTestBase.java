package com.sysadex.hiveworks;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinServer;

/**
 * Starts the stand-in server in-process with HiveWorks from the test class path and drives it
 * with console lines (../shared/standin.md).
 */
public abstract class ServerTestBase {

    @TempDir
    protected Path dir;
    protected StandinServer server;

    /** Starts the server; the YAML, if given, is written as the data folder's config.yml first. */
    protected StandinServer start(String configYaml) throws IOException {
        if (configYaml != null) {
            Path config = dir.resolve("plugins/HiveWorks/config.yml");
            Files.createDirectories(config.getParent());
            Files.writeString(config, configYaml, StandardCharsets.UTF_8);
        }
        server = StandinServer.start(dir);
        return server;
    }

    /** English messages, so assertions read plainly; extra YAML lines are appended. */
    protected StandinServer startEn(String... extraYaml) throws IOException {
        return start("locale: en\n" + String.join("\n", extraYaml) + "\n");
    }

    /** Runs console lines in order and returns everything they printed. */
    protected List<String> run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) {
            out.addAll(server.run(line));
        }
        return out;
    }

    protected HiveWorksPlugin plugin() {
        return server.plugin("HiveWorks");
    }

    protected Player player(String name) {
        return server.call(() -> server.server().getPlayerExact(name));
    }

    protected void give(String name, ItemStack item) {
        server.call(() -> player(name).getInventory().addItem(item));
    }

    protected static long count(List<String> out, String fragment) {
        return out.stream().filter(line -> line.contains(fragment)).count();
    }

    protected static void assertPrinted(List<String> out, String fragment) {
        assertTrue(out.stream().anyMatch(line -> line.contains(fragment)),
                () -> "expected \"" + fragment + "\" in:\n" + String.join("\n", out));
    }

    protected static void assertNotPrinted(List<String> out, String fragment) {
        assertTrue(out.stream().noneMatch(line -> line.contains(fragment)),
                () -> "did not expect \"" + fragment + "\" in:\n" + String.join("\n", out));
    }

    @AfterEach
    void stopServer() {
        if (server != null) {
            server.stop();
        }
    }
}
