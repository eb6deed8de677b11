// Stand-in for the outside helper library's formatting helpers (its obfuscated class b.d.a.l.l).
package b.d.a.l;

import java.util.Locale;

public final class l {
    /** Seconds as m:ss, or h:mm:ss from an hour on or when forceHours. */
    public static String f(int seconds, boolean forceHours) {
        int hours = seconds / 3600, minutes = seconds / 60 % 60, secs = seconds % 60;
        return hours > 0 || forceHours
                ? String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, secs)
                : String.format(Locale.getDefault(), "%d:%02d", minutes, secs);
    }
}
