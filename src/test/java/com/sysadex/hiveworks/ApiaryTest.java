/*
 * Drives the apiary commands as a scripted operator, meeting one founding need at a time so that
 * each refusal (name length, three own hives within 10 blocks, three flower species, eight fences)
 * is seen in turn before creation succeeds. It then checks that the apiary's speed and quality
 * bonuses reach a member hive, shows up in the hive view, and is gone again after disbanding.
 */
package com.sysadex.hiveworks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sysadex.hiveworks.hive.HiveData;
import com.sysadex.hiveworks.production.FlowerScanner;
import com.sysadex.hiveworks.production.HoneyService;

import java.util.List;

import org.junit.jupiter.api.Test;

/** An apiary is founded among hives, flowers and fences and boosts its member hives. */
class ApiaryTest extends JobTestSupport {

    /**
     * Runs HoneyService.speed on the server thread with an empty flower scan and both flags false,
     * so speeds compared before and after founding differ only by the apiary.
     */
    private double speed(HiveData hive) {
        return server.call(() -> new HoneyService(plugin()).speed(hive, FlowerScanner.Result.empty(), false, false));
    }

    @Test
    void createRefusesUntilEveryNeedIsMetThenBoostsMembersUntilDisbanded() throws Exception {
        startEn();
        run("join Alex op");
        assertPrinted(run("Alex: hive apiary create ab"), "[Alex] The apiary name must be 3 to 24 characters long.");
        assertPrinted(run("Alex: hive apiary create Farm"), "[Alex] You need at least 3 of your hives within 10 blocks.");
        hiveWithQueen("Alex", 3, 3);
        hiveWithQueen("Alex", 3, -3);
        hiveWithQueen("Alex", -3, 3);
        // The baseline is taken before any apiary exists; it is later multiplied by 1.15 and must
        // come back unchanged after disbanding.
        HiveData member = hive(3, 3);
        double before = speed(member);
        assertPrinted(run("Alex: hive apiary create Farm"), "[Alex] You need at least 3 flower species nearby.");
        run("setblock world 1 65 -1 DANDELION", "setblock world 2 65 -1 POPPY", "setblock world 1 65 -2 BLUE_ORCHID");
        assertPrinted(run("Alex: hive apiary create Farm"), "[Alex] You need at least 8 fences around the apiary.");
        // x runs from -4 to 3 at z 5, giving exactly eight fences, the minimum that the previous
        // refusal asked for.
        for (int x = -4; x < 4; x++) {
            run("setblock world " + x + " 65 5 OAK_FENCE");
        }
        // Angle brackets are taken out of the name.
        assertPrinted(run("Alex: hive apiary create <Farm>"), "[Alex] Apiary Farm created with 3 hive(s).");
        assertPrinted(run("Alex: hive apiary create Other"), "[Alex] You already have an apiary here.");
        assertPrinted(run("Alex: hive apiary info"), "[Alex] Apiary Farm: 3 hive(s), speed x1.15, quality +5%");

        // The 1.15 factor is the same multiplier that info reports as "speed x1.15", and the 1e-9
        // tolerance absorbs floating-point rounding.
        assertEquals(before * 1.15, speed(member), 1e-9);
        assertEquals(0.05, server.call(() -> plugin().apiaries().qualityBonus(member)), 1e-9);
        List<String> out = run("Alex: hive", "view Alex");
        assertPrinted(out, "16: OAK_FENCE x1 \"Apiary: Farm\" [Hives: 3 | Speed: x1.15 | Quality: +5%]");

        run("close Alex");
        assertPrinted(run("Alex: hive apiary disband"), "[Alex] Your apiary has been disbanded.");
        assertPrinted(run("Alex: hive apiary info"), "[Alex] You have no apiary here.");
        assertPrinted(run("Alex: hive apiary disband"), "[Alex] You have no apiary here.");
        // Disbanding restores the exact pre-apiary speed, so the bonus is not left on the member
        // hive.
        assertEquals(before, speed(member), 1e-9);
        assertPrinted(run("Alex: hive", "view Alex"), "16: OAK_FENCE x1 \"No apiary\"");
        assertPrinted(run("Alex: hive apiary foo"), "[Alex] Usage: /hive apiary create <name> | info | disband");
        // A console sender is refused before any apiary lookup happens.
        assertPrinted(run("/hive apiary info"), "[console] Only a player can do that.");
    }
}
