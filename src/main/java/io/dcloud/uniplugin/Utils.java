/*
 * Looks up Android's MIME type from the lowercased text after the last dot of the file name, so
 * "a.tar.GZ" asks for "gz".
 */
package io.dcloud.uniplugin;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

public class Utils {
    // 由扩展名获取文件的MIME类型，未知时返回 */*
    public static String getFileMimeType(String filePath) {
        String name = new File(filePath).getName();
        int dotIndex = name.lastIndexOf('.');
        // A name without a dot passes an empty extension, and a dot in a folder name is ignored.
        String extension = dotIndex == -1 ? "" : name.substring(dotIndex + 1).toLowerCase(Locale.ROOT);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mimeType == null ? "*/*" : mimeType;
    }
}
