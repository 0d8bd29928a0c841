package com.sysadex.hiveworks;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Random;

import com.sysadex.hiveworks.hive.HiveData;

import org.bukkit.Bukkit;

/** Small helpers shared by the swarm, atlas, apiary, guard, raid, boss, recipe and mead tests: hives with a queen, items, and the services' private state. */
abstract class JobTestSupport extends ServerTestBase {

    /** Claims a hive at x 65 z for the player (empty inventory) and puts a meadow bee in as queen. */
    protected List<String> hiveWithQueen(String player, int x, int z) {
        return run("setblock world " + x + " 65 " + z + " BEEHIVE", "use " + player + " world " + x + " 65 " + z,
                player + ": hive admin give bee meadow 1", "click " + player + " 45", "click " + player + " 9",
                "close " + player);
    }

    protected HiveData hive(int x, int z) {
        return server.call(() -> plugin().hives().get(Bukkit.getWorld("world").getBlockAt(x, 65, z)));
    }

    /** A Random whose nextDouble is always 0: every chance roll succeeds. */
    protected static Random zeroDoubles() {
        return new Random() {
            @Override
            public double nextDouble() {
                return 0.0;
            }
        };
    }

    protected static Object field(Object target, String name) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static void setField(Object target, String name, Object value) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs a private no-argument method (a timer's body) on the main thread. */
    protected void invoke(Object target, String method) {
        server.call(() -> {
            try {
                Method m = target.getClass().getDeclaredMethod(method);
                m.setAccessible(true);
                m.invoke(target);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
