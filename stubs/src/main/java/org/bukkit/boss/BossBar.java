// Stand-in of Bukkit's org.bukkit.boss.BossBar for the HiveWorks test host (stubs/); not the real server.
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;

/**
 * A boss bar with its viewers. {@link #ALL} lists the live bars, in creation order: a bar is listed
 * from its creation until removeAll(), and again once a player is added after that.
 */
public class BossBar {
    /** Live boss bars, for the console's {@code bossbars}. */
    public static final List<BossBar> ALL = new CopyOnWriteArrayList<>();

    private String title;
    private BarColor color;
    private BarStyle style;
    private double progress = 1.0;
    private boolean visible = true;
    private final Set<Player> players = new LinkedHashSet<>();

    public BossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        this.title = title;
        this.color = color;
        this.style = style;
        ALL.add(this);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public BarColor getColor() {
        return color;
    }

    public void setColor(BarColor color) {
        this.color = color;
    }

    public BarStyle getStyle() {
        return style;
    }

    public void setStyle(BarStyle style) {
        this.style = style;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        if (progress < 0.0 || progress > 1.0) {
            throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        }
        this.progress = progress;
    }

    public synchronized void addPlayer(Player player) {
        if (player == null) {
            throw new IllegalArgumentException("player must not be null");
        }
        players.add(player);
        if (!ALL.contains(this)) {
            ALL.add(this);
        }
    }

    public synchronized void removePlayer(Player player) {
        players.remove(player);
    }

    public synchronized void removeAll() {
        players.clear();
        ALL.remove(this);
    }

    public synchronized List<Player> getPlayers() {
        return Collections.unmodifiableList(new ArrayList<>(players));
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
