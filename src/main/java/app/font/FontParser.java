package app.font;

import static app.resources.FontResourceIds.*;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.Base64;
import android.util.Xml;

import android.provider.FontRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses font XML resources into the corresponding entry types.
 */
public class FontParser {
    public interface FontFamilyEntry {
    }

    public static final class FontFamilyFilesResourceEntry implements FontFamilyEntry {
        private final FontFile[] entries;

        public FontFamilyFilesResourceEntry(FontFile[] entries) {
            this.entries = entries;
        }

        public FontFile[] getEntries() {
            return entries;
        }
    }

    public static final class ProviderResourceEntry implements FontFamilyEntry {
        private final FontRequest request;
        private final int style;
        private final String systemFontFamilyName;
        private final int weight;

        public ProviderResourceEntry(FontRequest request, int style, int weight, String systemFontFamilyName) {
            this.request = request;
            this.style = style;
            this.weight = weight;
            this.systemFontFamilyName = systemFontFamilyName;
        }

        public int getStyle() {
            return style;
        }

        public FontRequest getRequest() {
            return request;
        }

        public String getSystemFontFamilyName() {
            return systemFontFamilyName;
        }

        public int getWeight() {
            return weight;
        }
    }

    public static final class FontFile {
        private boolean mItalic;
        private final String mFileName;
        private int mResourceId;
        private int mTtcIndex;
        private String mVariationSettings;
        private int mWeight;

        public FontFile(String fileName, int weight, boolean isItalic,
                String variationSettings, int ttcIndex, int resourceId) {
            this.mFileName = fileName;
            this.mWeight = weight;
            this.mItalic = isItalic;
            this.mVariationSettings = variationSettings;
            this.mTtcIndex = ttcIndex;
            this.mResourceId = resourceId;
        }

        public String getFileName() {
            return this.mFileName;
        }

        public int getResourceId() {
            return this.mResourceId;
        }

        public int getTtcIndex() {
            return this.mTtcIndex;
        }

        public String getVariationSettings() {
            return this.mVariationSettings;
        }

        public int getWeight() {
            return this.mWeight;
        }

        public boolean isItalic() {
            return this.mItalic;
        }
    }

    private static int getType(TypedArray typedArray, int i) {
        return typedArray.getType(i);
    }

    public static FontFamilyEntry parse(XmlPullParser xmlPullParser, Resources resources)
            throws IOException, XmlPullParserException {
        int next;
        do {
            next = xmlPullParser.next();
        } while (next != 2 && next != 1);
        if (!(next == 2)) {
            throw new XmlPullParserException("No start tag found");
        }
        return readFamilies(xmlPullParser, resources);
    }

    public static List<List<byte[]>> readCerts(Resources resources, int i) {
        if (i == 0) {
            return Collections.emptyList();
        }
        TypedArray obtainTypedArray = resources.obtainTypedArray(i);
        try {
            if (obtainTypedArray.length() == 0) {
                return Collections.emptyList();
            }
            List arrayList = new ArrayList();
            if (getType(obtainTypedArray, 0) == 1) {
                for (int i2 = 0; i2 < obtainTypedArray.length(); i2++) {
                    int resourceId = obtainTypedArray.getResourceId(i2, 0);
                    if (resourceId != 0) {
                        arrayList.add(toByteArrayList(resources.getStringArray(resourceId)));
                    }
                }
            } else {
                arrayList.add(toByteArrayList(resources.getStringArray(i)));
            }
            return arrayList;
        } finally {
            obtainTypedArray.recycle();
        }
    }

    private static FontFamilyEntry readFamilies(XmlPullParser xmlPullParser, Resources resources)
            throws IOException, XmlPullParserException {
        xmlPullParser.require(2, null, "font-family");
        if (xmlPullParser.getName().equals("font-family")) {
            return readFamily(xmlPullParser, resources);
        }
        skip(xmlPullParser);
        return null;
    }

    private static FontFamilyEntry readFamily(XmlPullParser xmlPullParser, Resources resources)
            throws IOException, XmlPullParserException {
        int i;
        int i2;
        TypedArray obtainAttributes = resources.obtainAttributes(Xml.asAttributeSet(xmlPullParser), FONT_FAMILY);
        String string = obtainAttributes.getString(FONT_FAMILY_AUTHORITY);
        String string2 = obtainAttributes.getString(FONT_FAMILY_PACKAGE);
        String string3 = obtainAttributes.getString(FONT_FAMILY_QUERY);
        int resourceId = obtainAttributes.getResourceId(FONT_FAMILY_CERTS, 0);
        i = obtainAttributes.getInteger(FONT_FAMILY_FETCH_STRATEGY, 1);
        i2 = obtainAttributes.getInteger(FONT_FAMILY_TIMEOUT, 500);
        String string4 = obtainAttributes.getString(FONT_FAMILY_SYSTEM_FONT_FAMILY_NAME);
        obtainAttributes.recycle();
        if (string == null || string2 == null || string3 == null) {
            List arrayList = new ArrayList();
            while (xmlPullParser.next() != 3) {
                if (xmlPullParser.getEventType() == 2) {
                    if (xmlPullParser.getName().equals("font")) {
                        arrayList.add(readFont(xmlPullParser, resources));
                    } else {
                        skip(xmlPullParser);
                    }
                }
            }
            if (arrayList.isEmpty()) {
                return null;
            }
            return new FontFamilyFilesResourceEntry((FontFile[]) arrayList.toArray(new FontFile[arrayList.size()]));
        }
        while (xmlPullParser.next() != 3) {
            skip(xmlPullParser);
        }
        return new ProviderResourceEntry(new FontRequest(string, string2, string3, readCerts(resources, resourceId)), i, i2, string4);
    }

    private static FontFile readFont(XmlPullParser xmlPullParser, Resources resources)
            throws IOException, XmlPullParserException {
        boolean z = false;
        TypedArray obtainAttributes = resources.obtainAttributes(Xml.asAttributeSet(xmlPullParser),
                FONT);
        int i = obtainAttributes.getInt((obtainAttributes.hasValue(FONT_WEIGHT) ? FONT_WEIGHT : FONT_FAMILY_FONT_WEIGHT), 400);
        if (1 == obtainAttributes.getInt((obtainAttributes.hasValue(FONT_STYLE) ? FONT_STYLE : FONT_FAMILY_FONT_STYLE), 0)) {
            z = true;
        }
        int resourceId = FONT_VARIATION_SETTINGS;
        String string = obtainAttributes.getString(!obtainAttributes.hasValue(resourceId) ? FONT_FAMILY_FONT_VARIATION_SETTINGS : resourceId);
        resourceId = obtainAttributes.getInt((obtainAttributes.hasValue(FONT_TTC_INDEX) ? FONT_TTC_INDEX : FONT_FAMILY_FONT_TTC_INDEX), 0);
        int i2 = (obtainAttributes.hasValue(FONT_RESOURCE) ? FONT_RESOURCE : FONT_FAMILY_FONT_RESOURCE);
        int resourceId2 = obtainAttributes.getResourceId(i2, 0);
        String string2 = obtainAttributes.getString(i2);
        obtainAttributes.recycle();
        while (xmlPullParser.next() != 3) {
            skip(xmlPullParser);
        }
        return new FontFile(string2, i, z, string, resourceId, resourceId2);
    }

    private static void skip(XmlPullParser xmlPullParser)
            throws IOException, XmlPullParserException {
        int i = 1;
        while (i > 0) {
            int next = xmlPullParser.next();
            if (next != 2) {
                if (next == 3) {
                    i--;
                }
            } else {
                i++;
            }
        }
    }

    private static List<byte[]> toByteArrayList(String[] strArr) {
        List arrayList = new ArrayList();
        for (String decode : strArr) {
            arrayList.add(Base64.decode(decode, 0));
        }
        return arrayList;
    }
}
