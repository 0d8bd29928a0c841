/*
 * Tests the resource pack offer in each mode by writing config.yml, starting the server and
 * reading the "resource pack offered" lines the host prints for a player. In EMBEDDED mode the
 * plugin serves its zip on a configured port; the test downloads it over HTTP and hashes it, so
 * the offered SHA-1 must match the bytes served. URL mode offers the configured address with "-"
 * in place of a hash, and OFF mode or missing settings refuse with a message. Reloading the config
 * switches modes without a restart.
 */
package com.sysadex.hiveworks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The resource pack in OFF, URL and EMBEDDED modes. */
class ResourcePackTest extends ServerTestBase {

    private static int freePort() throws Exception {
        // Binding port 0 lets the OS pick a free port; the socket is closed at once so the plugin
        // can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void embeddedServesTheBundledZipAndOffersItWithItsSha1() throws Exception {
        int port = freePort();
        String embedded = "resource-pack:\n  mode: EMBEDDED\n  embedded-port: " + port
                + "\n  public-url: \"http://localhost:" + port + "/\"";
        startEn(embedded);
        // The pack's file name is appended to the public URL.
        String url = "http://localhost:" + port + "/hiveworks-pack.zip";
        HttpResponse<byte[]> response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, response.statusCode());
        // Lowercase hex SHA-1 of the bytes actually served, compared against the hash in the
        // offer.
        String sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(response.body()));

        // Offered one second after join, not at once.
        assertNotPrinted(run("join Alex"), "resource pack offered");
        // 22 ticks is just over one second at 20 ticks per second, so the delayed offer has run.
        server.waitTicks(22);
        assertPrinted(server.output(), "[Alex] resource pack offered: " + url + " " + sha1);
        List<String> pack = run("Alex: hive pack");
        assertPrinted(pack, "[Alex] resource pack offered: " + url + " " + sha1);
        assertPrinted(pack, "[Alex] The HiveWorks resource pack has been sent to you.");

        // A reload into URL mode offers that URL without the zip's hash; back in EMBEDDED, with it again.
        Path config = dir.resolve("plugins/HiveWorks/config.yml");
        // Overwrites the whole config; the reload then reads URL mode with no embedded settings.
        Files.writeString(config, "locale: en\nresource-pack:\n  mode: URL\n  url: \"http://localhost/pack.zip\"\n");
        run("/hive admin reload");
        // "-" stands for the missing hash in URL mode.
        assertPrinted(run("Alex: hive pack"), "[Alex] resource pack offered: http://localhost/pack.zip -");
        Files.writeString(config, "locale: en\n" + embedded + "\n");
        run("/hive admin reload");
        assertPrinted(run("Alex: hive pack"), "[Alex] resource pack offered: " + url + " " + sha1);
    }

    @Test
    void embeddedWithoutPublicUrlListensButOffersNothing() throws Exception {
        int port = freePort();
        // Each argument becomes one YAML line.
        startEn("resource-pack:", "  mode: EMBEDDED", "  embedded-port: " + port);
        // Without a public URL the server still starts listening and logs why nothing can be
        // offered.
        assertPrinted(server.output(), "is listening on port " + port + " but resource-pack.public-url is empty");
        HttpResponse<byte[]> response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/hiveworks-pack.zip")).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, response.statusCode());
        // The zip is downloadable, yet a player gets no offer.
        assertPrinted(run("join Alex", "Alex: hive pack"), "[Alex] The resource pack is not available on this server.");
    }

    @Test
    void urlModeOffersTheUrlWithoutHashAndOffModeRefuses() throws Exception {
        // Lowercase "url" is accepted, so the mode is read regardless of case.
        startEn("resource-pack:", "  mode: url", "  url: \"http://localhost/pack.zip\"");
        run("join Alex");
        server.waitTicks(22);
        assertPrinted(server.output(), "[Alex] resource pack offered: http://localhost/pack.zip -");
        assertPrinted(run("Alex: hive pack"), "[Alex] The HiveWorks resource pack has been sent to you.");
        // Stopping lets the next start reuse the same folder with a new config.
        server.stop();

        // An empty URL in URL mode is reported at start and treated as unavailable.
        startEn("resource-pack:", "  mode: URL", "  url: \"\"");
        assertPrinted(server.output(), "Resource pack mode is URL but resource-pack.url is empty.");
        assertPrinted(run("join Alex", "Alex: hive pack"), "[Alex] The resource pack is not available on this server.");
        server.stop();

        // With only the locale set, no pack is offered on join or on request.
        startEn();
        run("join Alex");
        server.waitTicks(22);
        assertNotPrinted(server.output(), "resource pack offered");
        assertPrinted(run("Alex: hive pack"), "[Alex] The resource pack is not available on this server.");
    }
}
