/*
 * Stands in for a third-party plug-in. A listener registered under another loaded plug-in receives
 * HiveHarvestEvent and either cancels the harvest or lets it through. After each case the test
 * compares the hive's honey and pollen, the player's inventory and the leaderboard.
 */
package com.sysadex.hiveworks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

import com.sysadex.hiveworks.api.HiveHarvestEvent;
import com.sysadex.hiveworks.hive.HiveData;

/** Another plug-in's listener sees HiveHarvestEvent and can cancel the harvest. */
class HarvestEventTest extends ServerTestBase {

    /** Plays another plug-in's listener. */
    public static final class OtherPluginListener implements Listener {
        /**
         * Every event received is stored in order, so the test can count the calls and inspect the
         * first one.
         */
        final List<HiveHarvestEvent> seen = new ArrayList<>();
        /**
         * This starts true, so the first harvest is cancelled. The test clears it before the
         * second harvest.
         */
        boolean cancel = true;

        @EventHandler
        public void onHarvest(HiveHarvestEvent event) {
            seen.add(event);
            event.setCancelled(cancel);
        }
    }

    @Test
    void cancelledHarvestLeavesTheHiveUntouchedAndAnUncancelledOneApplies() throws Exception {
        startEn("sting:\n  enabled: false");
        OtherPluginListener listener = new OtherPluginListener();
        // The listener is registered on the main thread with PlaceholderAPI as its owning plug-in,
        // so the events reach a listener that HiveWorks does not own.
        server.call(() -> server.server().getPluginManager().registerEvents(listener, server.getPlugin("PlaceholderAPI")));
        run("join Alex op", "setblock world 3 65 3 BEEHIVE", "use Alex world 3 65 3", "close Alex");
        HiveData hive = server.call(() -> plugin().hives().all().iterator().next());
        server.call(() -> {
            hive.setHoney(3.5);
            hive.setPollenBonus(0.2);
        });
        run("give Alex GLASS_BOTTLE 2", "hold Alex 0");

        assertNotPrinted(run("use Alex world 3 65 3"), "Harvested");
        assertEquals(1, listener.seen.size());
        HiveHarvestEvent event = listener.seen.get(0);
        assertEquals(hive, event.hive());
        assertEquals("Alex", event.player().getName());
        // The event carries whole levels only, so honey 3.5 gives an amount of 3.
        assertEquals(3, event.amount());
        assertNotNull(event.quality());
        assertEquals(3.5, server.call(hive::honey));
        assertEquals(0.2, server.call(hive::pollenBonus));
        assertPrinted(run("inv Alex"), "0: GLASS_BOTTLE x2");
        assertPrinted(run("/hive top"), "Nobody has harvested honey yet.");

        listener.cancel = false;
        assertPrinted(run("use Alex world 3 65 3"), "[Alex] Harvested 3 bottle(s) of ");
        assertEquals(2, listener.seen.size());
        // The applied harvest takes 3 from 3.5, leaving 0.5, and uses up the pollen bonus.
        assertEquals(0.5, server.call(hive::honey), 1e-9);
        assertEquals(0.0, server.call(hive::pollenBonus));
        assertPrinted(run("inv Alex"), "0: GLASS_BOTTLE x1");
        assertPrinted(run("/hive top"), "1. Alex - 3 honey, 1 harvests");
    }
}
