package com.sysadex.hiveworks;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Messages in the configured locale (ru by default), English fallback, merge of new bundled keys. */
class LocaleTest extends ServerTestBase {

    private Path dataFile(String name, String content) throws Exception {
        Path file = dir.resolve("plugins/HiveWorks/" + name);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content, StandardCharsets.UTF_8);
        return file;
    }

    @Test
    void russianByDefaultAndEnglishWhenConfigured() throws Exception {
        start(null);
        List<String> ru = run("/hive top");
        assertPrinted(ru, "[console] Лучшие пчеловоды");
        assertPrinted(ru, "[console] Никто ещё не собирал мёд.");
        server.stop();
        startEn();
        assertPrinted(run("/hive top"), "[console] Top beekeepers");
    }

    @Test
    void aKeyMissingInTheLocaleFileFallsBackToEnglish() throws Exception {
        // No bundled messages_de.yml: only the data folder's file, with one key.
        dataFile("messages_de.yml", "top-header: \"Bestenliste\"\n");
        start("locale: de\n");
        List<String> out = run("/hive top");
        assertPrinted(out, "[console] Bestenliste");
        assertPrinted(out, "[console] Nobody has harvested honey yet.");
    }

    @Test
    void newBundledKeysAreMergedIntoTheDataFolderCopy() throws Exception {
        Path file = dataFile("messages_ru.yml", "top-header: \"Мой топ\"\n");
        start(null);
        List<String> out = run("/hive top");
        // The user's value stays; the key the copy lacked comes from the bundled Russian file.
        assertPrinted(out, "[console] Мой топ");
        assertPrinted(out, "[console] Никто ещё не собирал мёд.");
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        assertPrinted(lines, "top-header: Мой топ");
        assertPrinted(lines, "top-empty:");
        assertPrinted(lines, "admin-reloaded:");
    }
}
