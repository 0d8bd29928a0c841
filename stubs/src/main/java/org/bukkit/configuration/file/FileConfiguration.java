// Stand-in of Bukkit's org.bukkit.configuration.file.FileConfiguration for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.configuration.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemoryConfiguration;

/** A configuration read from and written to text (UTF-8 files). */
public abstract class FileConfiguration extends MemoryConfiguration {

    public FileConfiguration() {
    }

    public abstract String saveToString();

    /** Replaces every value by those in {@code contents}. */
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    /**
     * A null file fails here with a NullPointerException, unlike Bukkit, which checks the argument
     * first and throws IllegalArgumentException.
     */
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        String data = saveToString();
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            writer.write(data);
        }
    }

    /**
     * A null file also gives a NullPointerException here, unlike Bukkit's
     * IllegalArgumentException.
     */
    public void load(File file) throws IOException, InvalidConfigurationException {
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            load(reader);
        }
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringBuilder builder = new StringBuilder();
        try (BufferedReader input = reader instanceof BufferedReader buffered ? buffered : new BufferedReader(reader)) {
            String line;
            while ((line = input.readLine()) != null) {
                builder.append(line).append('\n');
            }
        }
        loadFromString(builder.toString());
    }
}
