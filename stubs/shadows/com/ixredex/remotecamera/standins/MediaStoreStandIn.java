// Stands in for the system MediaStore provider (authority "media"): in-memory image/video rows (_id, _data, mime_type).
package com.ixredex.remotecamera.standins;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import org.robolectric.RuntimeEnvironment;

public class MediaStoreStandIn extends ContentProvider {
  public static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI; // content://media/external/images/media
  public static final Uri VIDEOS = MediaStore.Video.Media.EXTERNAL_CONTENT_URI; // content://media/external/video/media
  private static final String[] COLUMNS = {"_id", "_data", "mime_type"};

  /** One stored row. */
  public static final class Row {
    public final long id;
    public final Uri collection;
    public final String data;
    public final String mimeType;
    Row(long id, Uri collection, String data, String mimeType) {
      this.id = id; this.collection = collection; this.data = data; this.mimeType = mimeType;
    }
    public Uri uri() { return ContentUris.withAppendedId(collection, id); }
    Object get(String column) {
      switch (column) {
        case "_id": return id;
        case "_data": return data;
        case "mime_type": return mimeType;
        default: throw new IllegalArgumentException("Invalid column " + column);
      }
    }
    @Override public String toString() { return uri() + " " + data + " " + mimeType; }
  }

  private static final List<Row> ROWS = new ArrayList<>();
  private static long nextId = 1;
  private static MediaStoreStandIn instance;

  /** Snapshot of all rows, oldest first. */
  public static synchronized List<Row> rows() { return new ArrayList<>(ROWS); }

  /** Drops all rows and the provider instance (done per test by MediaResolverShadow). */
  public static synchronized void clear() { ROWS.clear(); nextId = 1; instance = null; }

  static synchronized MediaStoreStandIn instance() {
    if (instance == null) instance = new MediaStoreStandIn();
    return instance;
  }

  /** Adds (or, for a path already present, returns) the row for a file; null if the mime is neither image nor video. */
  public static synchronized Uri add(String path, String mimeType) {
    if (mimeType == null) mimeType = mimeFor(path);
    Uri collection = mimeType == null ? null
        : mimeType.startsWith("image/") ? IMAGES : mimeType.startsWith("video/") ? VIDEOS : null;
    if (collection == null) return null;
    for (Row r : ROWS) if (r.collection.equals(collection) && path.equals(r.data)) return r.uri();
    Row row = new Row(nextId++, collection, path, mimeType);
    ROWS.add(row);
    return row.uri();
  }

  /** Mime type from the file extension, null when unknown. */
  public static String mimeFor(String path) {
    String p = path == null ? "" : path.toLowerCase(Locale.ROOT);
    String ext = p.substring(p.lastIndexOf('.') + 1);
    switch (ext) {
      case "jpg": case "jpeg": return "image/jpeg";
      case "png": return "image/png";
      case "webp": return "image/webp";
      case "gif": return "image/gif";
      case "mp4": case "m4v": return "video/mp4";
      case "3gp": return "video/3gpp";
      case "webm": return "video/webm";
      case "mkv": return "video/x-matroska";
      default: return null;
    }
  }

  /** Collection uri for content://media/<volume>/{images|video}/media[/<id>], else null. */
  private static Uri collectionOf(Uri uri) {
    List<String> s = uri.getPathSegments();
    if (!"media".equals(uri.getAuthority()) || (s.size() != 3 && s.size() != 4) || !"media".equals(s.get(2))
        || !(s.get(0).equals("external") || s.get(0).equals("external_primary"))) return null;
    // Only the images and video collections on the external volumes are recognised here. Other
    // uris, such as audio, files or the internal volume, give null, whereas the real MediaStore
    // provider serves them.
    return "images".equals(s.get(1)) ? IMAGES : "video".equals(s.get(1)) ? VIDEOS : null;
  }

  private static synchronized Row find(Uri uri) {
    Uri collection = collectionOf(uri);
    if (collection == null || uri.getPathSegments().size() != 4) return null;
    long id;
    try { id = ContentUris.parseId(uri); } catch (NumberFormatException e) { return null; }
    for (Row r : ROWS) if (r.id == id && r.collection.equals(collection)) return r;
    return null;
  }

  private void ensureAttached() {
    if (getContext() != null) return;
    ProviderInfo info = new ProviderInfo();
    info.authority = MediaStore.AUTHORITY;
    info.name = MediaStoreStandIn.class.getName();
    info.exported = true;
    attachInfo(RuntimeEnvironment.getApplication(), info);
  }

  @Override public boolean onCreate() { return true; }

  @Override public android.content.IContentProvider getIContentProvider() {
    ensureAttached();
    return super.getIContentProvider();
  }

  /** Collection uri: its rows, sortOrder null/"_id"/"_id ASC"/"_id DESC"; item uri: that row. Selection must be null. */
  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    ensureAttached();
    Uri collection = collectionOf(uri);
    if (collection == null) return null;
    // Any selection is rejected, unlike the real provider, which filters rows with an SQL WHERE
    // clause.
    if (selection != null && !selection.isEmpty()) {
      throw new UnsupportedOperationException("media stand-in: selection not supported: " + selection);
    }
    boolean desc = false;
    // Only ordering by _id is accepted, whereas the real provider takes an SQL ORDER BY over its
    // columns.
    if (sortOrder != null && !sortOrder.trim().isEmpty()) {
      String s = sortOrder.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
      if (s.equals("_id desc")) desc = true;
      else if (!s.equals("_id") && !s.equals("_id asc")) {
        throw new UnsupportedOperationException("media stand-in: sortOrder not supported: " + sortOrder);
      }
    }
    String[] cols = projection == null ? COLUMNS : projection;
    // Only _id, _data and mime_type exist here, so a projection that names another real MediaStore
    // column, such as _display_name or date_added, throws.
    for (String c : cols) if (!Arrays.asList(COLUMNS).contains(c)) throw new IllegalArgumentException("Invalid column " + c);
    List<Row> hits = new ArrayList<>();
    if (uri.getPathSegments().size() == 4) {
      Row r = find(uri);
      if (r != null) hits.add(r);
    } else {
      for (Row r : rows()) if (r.collection.equals(collection)) hits.add(r);
      if (desc) java.util.Collections.reverse(hits);
    }
    MatrixCursor cursor = new MatrixCursor(cols, hits.size());
    for (Row r : hits) {
      Object[] values = new Object[cols.length];
      for (int i = 0; i < cols.length; i++) values[i] = r.get(cols[i]);
      cursor.addRow(values);
    }
    return cursor;
  }

  @Override public String getType(Uri uri) {
    Uri collection = collectionOf(uri);
    if (collection == null) return null;
    if (uri.getPathSegments().size() == 3) {
      return collection == IMAGES ? "vnd.android.cursor.dir/image" : "vnd.android.cursor.dir/video";
    }
    Row r = find(uri);
    return r == null ? null : r.mimeType;
  }

  /** Insert into a collection: _data (or _display_name [+ relative_path] under external storage) and mime_type. */
  @Override public Uri insert(Uri uri, ContentValues values) {
    ensureAttached();
    Uri collection = collectionOf(uri);
    if (collection == null || uri.getPathSegments().size() != 3) {
      throw new IllegalArgumentException("media stand-in: cannot insert into " + uri);
    }
    String path = values.getAsString("_data");
    if (path == null) {
      String name = values.getAsString("_display_name");
      if (name == null) throw new IllegalArgumentException("media stand-in: need _data or _display_name");
      String rel = values.getAsString("relative_path");
      File dir = rel == null ? Environment.getExternalStorageDirectory() : new File(Environment.getExternalStorageDirectory(), rel);
      path = new File(dir, name).getAbsolutePath();
    }
    String mime = values.getAsString("mime_type");
    if (mime == null) mime = mimeFor(path);
    if (mime == null) mime = collection == IMAGES ? "image/*" : "video/*";
    if (!mime.startsWith(collection == IMAGES ? "image/" : "video/")) {
      throw new IllegalArgumentException("media stand-in: mime " + mime + " does not fit " + uri);
    }
    return add(path, mime);
  }

  /**
   * Updates and deletes always throw here, while the real provider changes or removes the matching
   * rows and returns their count.
   */
  @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("media stand-in: update not supported");
  }

  @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("media stand-in: delete not supported");
  }

  /** Opens the row's file with ParcelFileDescriptor.open (mode "r", "w", "rw", ...). */
  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    ensureAttached();
    Row r = find(uri);
    if (r == null) throw new FileNotFoundException("media stand-in: no row for " + uri);
    return ParcelFileDescriptor.open(new File(r.data), ParcelFileDescriptor.parseMode(mode));
  }
}
