/*
 * Exposes files from two cache subdirectories through content URIs under the authority
 * "<package>.share". share copies any file into "shared" with a random prefix and returns a
 * read-only URI. shareForCapture reserves an empty, strictly named file in "captures" and returns
 * a URI that may also be opened for writing. Every access goes through resolve, which maps a URI
 * back to a file only if that file lies directly in the matching directory. The MIME type travels
 * in the URI as a "mime" query parameter, which getType returns.
 */
package ru.syvofen.qkeeper;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

/** Serves files from the cache's "shared" and "captures" directories. */
public final class ShareProvider extends ContentProvider {
    public static Uri shareForCapture(Context context, File source, String mimeType)
            throws IOException {
        // The canonical form is needed because the parent check below compares canonical
        // directories.
        File dir = new File(context.getCacheDir(), "captures").getCanonicalFile();
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Не удалось создать каталог камеры");
        File target = source.getCanonicalFile();
        // Only a file directly inside the captures directory is accepted, and its name must be
        // "capture-", then 36 hex digits or hyphens, then ".jpg"; isCapture checks the same
        // pattern when the URI is used.
        if (!dir.equals(target.getParentFile()) || !target.getName().matches(
                "capture-[a-f0-9-]{36}\\.jpg"))
            throw new IOException("Недопустимый файл камеры");
        // The file must be new. Creating it empty here lets resolve find an existing file before
        // anything has been written to it.
        if (target.exists() || !target.createNewFile())
            throw new IOException("Файл камеры уже существует");
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(context.getPackageName() + ".share")
                .appendPath("capture").appendPath(target.getName())
                .appendQueryParameter("mime", mimeType == null ? "image/jpeg" : mimeType)
                .build();
    }

    public static Uri share(Context context, File source, String mimeType)
            throws IOException {
        File dir = new File(context.getCacheDir(), "shared");
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Не удалось создать временный файл");

        // Copies older than 24 hours are purged on each call, and failed deletes are ignored.
        File[] old = dir.listFiles();
        if (old != null) for (File item : old) if (item.isFile()
                && item.lastModified() < System.currentTimeMillis() - 86_400_000L)
            item.delete();

        // Any character other than a letter, digit, dot, underscore, space or hyphen becomes an
        // underscore: "plan:v2?.pdf" becomes "plan_v2_.pdf".
        String safeName = source.getName().replaceAll("[^\\p{L}\\p{N}._ -]", "_");
        // Keeping the last 120 characters preserves the extension.
        if (safeName.length() > 120) safeName = safeName.substring(safeName.length() - 120);

        // The 36-character UUID plus the hyphen form the 37-character prefix that query strips
        // from the display name.
        File target = new File(dir, UUID.randomUUID() + "-" + safeName);
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(context.getPackageName() + ".share")
                .appendPath(target.getName())
                .appendQueryParameter("mime",
                        mimeType == null ? "application/octet-stream" : mimeType)
                .build();
    }

    private File resolve(Uri uri) throws FileNotFoundException {
        // A URI with another authority, or one arriving before the provider has a context, is
        // treated as missing.
        if (getContext() == null || !(getContext().getPackageName() + ".share")
                .equals(uri.getAuthority())) throw new FileNotFoundException();
        try {
            boolean capture = isCapture(uri);
            // Shared files have exactly one path segment; capture URIs must have isCapture's
            // two-segment form.
            if (!capture && uri.getPathSegments().size() != 1)
                throw new FileNotFoundException();
            File dir = new File(getContext().getCacheDir(),
                    capture ? "captures" : "shared").getCanonicalFile();
            File file = new File(dir, uri.getLastPathSegment()).getCanonicalFile();
            // Canonicalising and requiring the parent to be the directory itself rejects "..",
            // nested paths and links that point elsewhere.
            if (!dir.equals(file.getParentFile()) || !file.isFile())
                throw new FileNotFoundException();
            return file;
        } catch (IOException e) { throw new FileNotFoundException(); }
    }

    private static boolean isCapture(Uri uri) {
        return uri.getPathSegments().size() == 2
                && "capture".equals(uri.getPathSegments().get(0))
                && uri.getPathSegments().get(1).matches(
                        "capture-[a-f0-9-]{36}\\.jpg");
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        int fileMode;
        // Writing is allowed only for capture files; shared copies open read-only.
        if (!"r".equals(mode) && !isCapture(uri)) throw new FileNotFoundException("Только чтение");
        if ("r".equals(mode)) fileMode = ParcelFileDescriptor.MODE_READ_ONLY;
        else if ("w".equals(mode) || "wt".equals(mode)) fileMode =
                ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_TRUNCATE;
        else if ("rw".equals(mode)) fileMode = ParcelFileDescriptor.MODE_READ_WRITE;
        else if ("rwt".equals(mode)) fileMode =
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE;
        else throw new FileNotFoundException("Неизвестный режим");
        return ParcelFileDescriptor.open(resolve(uri), fileMode);
    }

    @Override public String getType(Uri uri) {
        String mime = uri.getQueryParameter("mime");
        // The query parameter is used only when it looks like a plain type/subtype. Otherwise the
        // type is guessed from the URI's extension, falling back to application/octet-stream.
        if (mime != null && mime.matches("[a-zA-Z0-9.+-]+/[a-zA-Z0-9.+-]+")) return mime;
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        String fromExtension = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return fromExtension == null ? "application/octet-stream" : fromExtension;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
                                  String[] args, String sort) {
        // With no projection, the two OpenableColumns are returned.
        if (projection == null) projection = new String[] {
                OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        MatrixCursor cursor = new MatrixCursor(projection);
        try {
            File file = resolve(uri);
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(projection[i]))
                    values[i] = !isCapture(uri) && file.getName().length() > 37
                            ? file.getName().substring(37) : file.getName();
                else if (OpenableColumns.SIZE.equals(projection[i])) values[i] = file.length();
            }
            cursor.addRow(values);
        } catch (FileNotFoundException ignored) {}
        return cursor;
    }

    /**
     * No rows can be inserted, updated or deleted; files enter only through share and
     * shareForCapture.
     */
    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }
    @Override public int update(Uri uri, ContentValues values, String selection,
                               String[] args) {
        throw new UnsupportedOperationException();
    }
    @Override public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
    @Override public boolean onCreate() { return true; }
}
