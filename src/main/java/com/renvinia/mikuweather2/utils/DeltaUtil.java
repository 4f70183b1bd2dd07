/*
 * Applies stored appearance preferences to an activity's window: an optional background image,
 * tinted or transparent system bars, and a text color matching the bar style. All settings come
 * from RRUtil, so RRUtil.init must have run. The light_bar preference, true by default, drives
 * both the light status-bar flag in transparencyBar and the black result of getEnvironmentHue.
 */
package com.renvinia.mikuweather2.utils;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.Window;

import com.renvinia.mikuweather2.R;

public class DeltaUtil {
    /**
     * An empty background_image_path, the default, yields null so the caller keeps its own
     * background; otherwise the bars turn transparent before the decoded image is returned.
     */
    public static Drawable adaptWithBackgroundImage(Activity window) {
        String image_path = RRUtil.readString("background_image_path", "");
        if (image_path.equals("") == false) {
            transparencyBar(window);
            return new BitmapDrawable(window.getResources(), BitmapFactory.decodeFile(image_path));
        } else {
            return null;
        }
    }

    public static int colorize(Activity window) {
        // Defaults to the colorPink resource; returned on all API levels, though bars are tinted
        // only from API 23.
        int code = RRUtil.readInteger("base_color", window.getResources().getColor(R.color.colorPink));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window w = window.getWindow();

            // keep_statusbar, true by default, keeps both bars pink whatever the base color.
            if (RRUtil.readBoolean("keep_statusbar", true)) {
                int pink = window.getColor(R.color.colorPink);
                w.setStatusBarColor(pink);
                w.setNavigationBarColor(pink);
            } else {
                w.setStatusBarColor(code);
                w.setNavigationBarColor(code);
            }
        }

        return code;
    }

    /**
     * Makes the status bar transparent and lays the content out behind it.
     */
    public static void transparencyBar(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            int uiOptions;

            // The light status-bar flag exists only from API 23, so older versions get the layout
            // flags alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && RRUtil.readBoolean("light_bar", true)) {
                uiOptions =
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                uiOptions =
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            }

            window.getDecorView().setSystemUiVisibility(uiOptions);

            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    public static int getEnvironmentHue() {
        int color;
        if (RRUtil.readBoolean("light_bar", true)) {
            color = Color.BLACK;
        } else {
            color = Color.WHITE;
        }
        return color;
    }

    public static int getStatusBarHeight(Activity activity) {
        int result = 0;
        // An id of 0 means the platform dimension was not found, and 0 is returned.
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = activity.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
}
