// Stand-in for the font library com.innovattic.font: initialize() reads a <familyset> XML
// resource, loads every <file> of each <family> from the assets, and getTypeface() returns a
// family's (first file's) typeface under each of its <name>s.
package com.innovattic.font;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TypefaceManager {
    private static TypefaceManager sInstance;

    private final Map<String, Typeface> mTypefaces = new HashMap<>();

    private TypefaceManager() {
    }

    /**
     * Loads the fonts the XML resource names; a file missing from the assets throws.
     */
    public static synchronized void initialize(Context context, int xmlResId) {
        TypefaceManager manager = new TypefaceManager();
        List<String> names = new ArrayList<>();
        List<String> files = new ArrayList<>();
        XmlResourceParser parser = context.getResources().getXml(xmlResId);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    if ("name".equals(parser.getName())) {
                        names.add(parser.nextText().trim());
                    } else if ("file".equals(parser.getName())) {
                        files.add(parser.nextText().trim());
                    }
                } else if (event == XmlPullParser.END_TAG && "family".equals(parser.getName())) {
                    Typeface first = null;
                    for (String file : files) {
                        Typeface typeface = Typeface.createFromAsset(context.getAssets(), file);
                        if (first == null) {
                            first = typeface;
                        }
                    }
                    for (String name : names) {
                        manager.mTypefaces.put(name, first);
                    }
                    names.clear();
                    files.clear();
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("Unreadable font configuration", e);
        } finally {
            parser.close();
        }
        sInstance = manager;
    }

    public static synchronized boolean isInitialized() {
        return sInstance != null;
    }

    /**
     * The manager made by the last initialize(), or null before the first.
     */
    public static synchronized TypefaceManager getInstance() {
        return sInstance;
    }

    /**
     * The typeface of the family with this name, or null for a name the XML does not have.
     */
    public Typeface getTypeface(String name) {
        return mTypefaces.get(name);
    }
}
