/*
 * Builds an ACTION_VIEW intent for a local file and returns it only if some installed activity can
 * handle it. findViewIntent first tries the caller's MIME type. If no activity handles that, it
 * guesses a type from the file's bytes or, failing that, from its path. It returns null when no
 * type is found or the guessed type also has no handler.
 */
package app.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLConnection;

public class FileOpener {

    private static Intent createViewIntent(Context context, File file, String mimeType) {
        Uri uri;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".flutter_downloader.provider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, mimeType);
        // NEW_TASK lets the intent be started from a non-activity context, and the read grant lets
        // the receiving app open the content URI.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    private static boolean isResolvable(Context context, Intent intent) {
        return context.getPackageManager().queryIntentActivities(intent, 0).size() > 0;
    }

    public static synchronized Intent findViewIntent(Context context, String path, String mimeType) {
        File file = new File(path);

        Intent intent = createViewIntent(context, file, mimeType);
        if (isResolvable(context, intent)) {
            return intent;
        } else {
            // fall back to a MIME type guessed from the file content, then from its name
            FileInputStream fi = null;
            String filetype = null;
            try {
                fi = new FileInputStream(path);
                // guessContentTypeFromStream needs mark and reset, which BufferedInputStream
                // supports and FileInputStream does not. A missing file lands in the catch and
                // leaves filetype null.
                filetype = URLConnection.guessContentTypeFromStream(new BufferedInputStream(fi));
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (fi != null) {
                    try {
                        fi.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            if (filetype == null) {
                filetype = URLConnection.guessContentTypeFromName(path);
            }
            if (filetype != null) {
                intent = createViewIntent(context, file, filetype);
                return isResolvable(context, intent) ? intent : null;
            } else {
                return null;
            }
        }
    }
}
