package net.dorrilin.common.util;

import android.graphics.Typeface;

import com.innovattic.font.TypefaceManager;

/**
 * The app's fonts, by the names that R.xml.fonts gives them.
 */
public class FontUtil {

    public static Typeface actionbarTitleFont() {
        // AppStartTest checks that this name resolves once the app has started.
        return TypefaceManager.getInstance().getTypeface("actionbar_title");
    }
}
