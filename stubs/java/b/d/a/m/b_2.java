// Stand-in for the outside helper library's preferences base class (its obfuscated class b.d.a.m.b_2).
package b.d.a.m;

import android.content.Context;
import android.content.SharedPreferences;

public class b_2 {
    private final SharedPreferences prefs;

    public b_2(Context context) {
        prefs = context.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
    }

    public final SharedPreferences x() {
        return prefs;
    }
}
