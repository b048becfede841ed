// Replacement for the logger maker's SDK utility (com.TZONE.Bluetooth.Utils.AppUtil),
// written from the app's callers: screen density and the UI language.
package com.TZONE.Bluetooth.Utils;

import android.content.Context;

public class AppUtil {
    /** Converts dp to pixels, rounded. */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /** True when the app's current language is Chinese. */
    public static boolean IsZh(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0).getLanguage().equals("zh");
    }
}
