// Stand-in for the outside helper library's view visibility helpers (its obfuscated class b.d.a.l.p).
package b.d.a.l;

import android.view.View;

public final class p {
    public static void a(View view) {
        view.setVisibility(View.GONE);
    }

    public static void c(View view) {
        view.setVisibility(View.INVISIBLE);
    }

    public static void d(View view, boolean invisible) {
        view.setVisibility(invisible ? View.INVISIBLE : View.VISIBLE);
    }

    public static void e(View view) {
        view.setVisibility(View.VISIBLE);
    }
}
