// Stand-in output sink of the HiveWorks test host (stubs/); not part of the real server.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Out {
    public static final List<String> LINES = Collections.synchronizedList(new ArrayList<>());

    private Out() {
    }

    public static void println(String s) {
        String line = s == null ? "null" : s;
        LINES.add(line);
        System.out.println(line);
    }
}
