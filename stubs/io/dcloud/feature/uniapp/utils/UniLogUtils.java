// Stand-in for the uni-app host's log helper: writes to Android's log at error level.
package io.dcloud.feature.uniapp.utils;

import android.util.Log;

public class UniLogUtils {
    public static void e(String msg) {
        Log.e("UniLogUtils", msg);
    }
}
