// Stand-in for the outside helper library's threading helper (its obfuscated class b.d.a.m.c).
package b.d.a.m;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class c {
    /** Runs the block on a new background thread. */
    public static void a(Function0<Unit> block) {
        new Thread(block::invoke).start();
    }
}
