/*
 * Picks how the resource pack reaches players from the configured mode. OFF does nothing. URL uses
 * the configured address as it is. EMBEDDED reads the bundled zip into memory, takes its SHA-1 and
 * serves those bytes from a JDK HttpServer on one daemon thread. start() fills in url and active,
 * send() offers the pack only when both are set, and stop() shuts down the server and executor.
 */
package com.sysadex.hiveworks.resourcepack;

import com.sun.net.httpserver.HttpServer;
import com.sysadex.hiveworks.HiveWorksPlugin;
import com.sysadex.hiveworks.config.ConfigManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

/**
 * Delivers the HiveWorks resource pack, either via an external URL or by serving the bundled
 * archive from an embedded HTTP server.
 */
public final class PackServer {

    private final HiveWorksPlugin plugin;
    private final ConfigManager config;
    private final File packFile;

    private HttpServer server;
    private ExecutorService executor;
    private byte[] packBytes;
    private byte[] sha1;
    private String url;
    private boolean active;
    private boolean embedded;

    public PackServer(HiveWorksPlugin plugin, ConfigManager config) {
        this.plugin = plugin;
        this.config = config;
        this.packFile = new File(plugin.getDataFolder(), "pack/hiveworks-pack.zip");
    }

    public void start() {
        String mode = config.resourcePackMode();
        // OFF is handled before the switch so it logs as info rather than falling into the
        // unknown-mode warning; the match is case-sensitive, so "off" would reach the default
        // branch.
        if ("OFF".equals(mode)) {
            plugin.getLogger().info("Resource pack: disabled.");
            return;
        }
        switch (mode) {
            case "EMBEDDED" -> startEmbedded();
            case "URL" -> {
                // Returning here leaves active false, so send() returns false for every player.
                if (config.resourcePackUrl().isBlank()) {
                    plugin.getLogger().warning("Resource pack mode is URL but resource-pack.url is empty.");
                    return;
                }
                this.url = config.resourcePackUrl();
                this.active = true;
                plugin.getLogger().info("Resource pack: " + url);
            }
            default -> plugin.getLogger().warning("Unknown resource-pack.mode: " + mode);
        }
    }

    /** Sends the pack to a player. Returns true when a pack is offered. */
    public boolean send(Player player) {
        // url can be null while active is false, for example when EMBEDDED is listening but
        // public-url is empty.
        if (!active || url == null) return false;
        Component prompt = Component.text(config.resourcePackPrompt());
        // A hash is passed only for the embedded archive, whose bytes the plugin has read; in URL
        // mode the plugin never reads the remote file, so the hash is null.
        player.setResourcePack(url, embedded ? sha1 : null, prompt, config.resourcePackRequired());
        return true;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        // url is kept, but send() checks active first, so nothing is offered after stopping. embedded
        // is cleared so that a restart in URL mode sends no hash of the bundled archive.
        active = false;
        embedded = false;
    }

    private void loadPack() {
        // With replace set to false, a zip already in the data folder is kept rather than
        // overwritten by the bundled copy.
        plugin.saveResource("pack/hiveworks-pack.zip", false);
        if (!packFile.isFile()) {
            plugin.getLogger().warning("Resource pack archive is missing: " + packFile.getAbsolutePath());
            return;
        }
        try {
            packBytes = Files.readAllBytes(packFile.toPath());
            // The hash covers exactly the array the handler serves, so the client's check matches
            // the download.
            sha1 = MessageDigest.getInstance("SHA-1").digest(packBytes);
        } catch (IOException | NoSuchAlgorithmException e) {
            plugin.getLogger().warning("Failed to load resource pack: " + e.getMessage());
            // Clearing both makes startEmbedded stop at its null check instead of serving a
            // partial state.
            packBytes = null;
            sha1 = null;
        }
    }

    private void startEmbedded() {
        loadPack();
        if (packBytes == null) return;
        try {
            this.embedded = true;
            // A backlog of 0 asks for the system default, and the socket binds the configured port
            // on all local addresses.
            this.server = HttpServer.create(new InetSocketAddress(config.resourcePackPort()), 0);
            server.createContext("/hiveworks-pack.zip", exchange -> {
                exchange.getResponseHeaders().set("Content-Type", "application/zip");
                exchange.getResponseHeaders().set("Cache-Control", "no-cache");
                // The length is known in advance from the in-memory array, so the response is sent
                // with a fixed Content-Length.
                exchange.sendResponseHeaders(200, packBytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(packBytes);
                }
            });
            // One daemon thread handles requests one at a time and does not keep the JVM alive
            // after the plugin stops.
            this.executor = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "HiveWorks-PackServer");
                thread.setDaemon(true);
                return thread;
            });
            server.setExecutor(executor);
            server.start();
            String base = config.resourcePackPublicUrl().trim();
            if (base.isEmpty()) {
                plugin.getLogger().warning("Resource pack EMBEDDED is listening on port " + config.resourcePackPort()
                        + " but resource-pack.public-url is empty; players will not receive it.");
                return;
            }
            // A public-url ending in ":8080/" becomes ":8080/hiveworks-pack.zip" rather than
            // having a doubled slash.
            if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
            this.url = base + "/hiveworks-pack.zip";
            this.active = true;
            plugin.getLogger().info("Resource pack: " + url + " (sha1 " + hex(sha1) + ")");
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to start embedded pack server: " + e.getMessage());
        }
    }

    public boolean active() {
        return active;
    }

    public String url() {
        return url;
    }

    private static String hex(byte[] bytes) {
        if (bytes == null) return "-";
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask matters because a negative byte sign-extends when shifted; byte 0xA3 gives
            // nibbles 10 and 3, which print as "a3".
            out.append(Character.forDigit((b >> 4) & 0xF, 16));
            out.append(Character.forDigit(b & 0xF, 16));
        }
        return out.toString();
    }
}
