// Stand-in for the outside helper library's activity helpers (its obfuscated class b.d.a.l.a_2),
// written from this app's calls: rescanning saved files and opening a file in a viewer app.
package b.d.a.l;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class a_2 {
    /** Scans the paths into the media store, then runs the callback once all are done. */
    public static void k(Activity activity, List<String> paths, Function0<Unit> callback) {
        AtomicInteger left = new AtomicInteger(paths.size());
        MediaScannerConnection.scanFile(activity.getApplicationContext(), paths.toArray(new String[0]), null,
                (path, uri) -> {
                    if (left.decrementAndGet() == 0 && callback != null) callback.invoke();
                });
    }

    /** Opens the file (or content uri) in a viewer app, through the app's FileProvider. */
    public static void i(Activity activity, String path, boolean forceChooser, String applicationId) {
        Uri uri = path.startsWith("content:") ? Uri.parse(path)
                : FileProvider.getUriForFile(activity, applicationId + ".provider", new File(path));
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime != null ? mime : "image/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(forceChooser ? Intent.createChooser(intent, null) : intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(activity, "No app found", Toast.LENGTH_SHORT).show();
        }
    }
}
