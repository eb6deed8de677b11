// Stand-in for the outside helper library's context helpers (its obfuscated class b.d.a.l.e),
// written from this app's calls: toasts, permission checks, media store look-ups, focus colour.
package b.d.a.l;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.widget.Toast;

public final class e {
    /** Shows the string as a short toast. */
    public static void V(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /** The newest media id in the collection uri, 0 when there is none. */
    public static long p(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns._ID},
                null, null, MediaStore.MediaColumns._ID + " DESC")) {
            return cursor != null && cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        }
    }

    /** The file path of a media content uri, null when it has none. */
    public static String w(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** Whether the permission with this id (2 storage, 3 camera, 4 audio) is granted. */
    public static boolean E(Context context, int permissionId) {
        return context.checkSelfPermission(permissionName(permissionId)) == PackageManager.PERMISSION_GRANTED;
    }

    public static String permissionName(int permissionId) {
        switch (permissionId) {
            case 2: return Manifest.permission.WRITE_EXTERNAL_STORAGE;
            case 3: return Manifest.permission.CAMERA;
            case 4: return Manifest.permission.RECORD_AUDIO;
            default: return "";
        }
    }

    /** The theme's accent colour, used for the focus circle. */
    public static int f(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true);
        return value.data;
    }
}
