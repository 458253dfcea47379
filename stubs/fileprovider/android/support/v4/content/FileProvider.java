/*
 * Stand-in for the support library's FileProvider, which no served support-v4 jar has: only the
 * member that the SDK calls. It builds the file's content Uri under the given authority.
 */
package android.support.v4.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class FileProvider {

    /**
     * Unlike the support library's FileProvider, uses the absolute path with no configured roots
     * and never throws.
     */
    public static Uri getUriForFile(Context context, String authority, File file) {
        return new Uri.Builder().scheme("content").authority(authority).path(file.getAbsolutePath()).build();
    }
}
