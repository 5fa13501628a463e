/*
 * Turns a font-family XML resource into one of two entry types. parse moves to the first start tag
 * and readFamilies requires it to be font-family. readFamily reads its attributes: if authority,
 * package and query are all set, it builds a ProviderResourceEntry holding a FontRequest with
 * certificates from readCerts; otherwise it collects each font child via readFont into a
 * FontFamilyFilesResourceEntry. skip discards unwanted elements by counting nesting depth, and
 * every TypedArray is recycled once its values are read.
 */
package app.font;

import static app.resources.FontResourceIds.*;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.Base64;
import android.util.TypedValue;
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
    /**
     * Common result type of parse, implemented by the file-list entry and the provider entry.
     */
    public interface FontFamilyEntry {
    }

    /**
     * Local fonts in the order their font tags appear; getEntries returns the held array itself,
     * so callers share it.
     */
    public static final class FontFamilyFilesResourceEntry implements FontFamilyEntry {
        private final FontFile[] entries;

        public FontFamilyFilesResourceEntry(FontFile[] entries) {
            this.entries = entries;
        }

        public FontFile[] getEntries() {
            return entries;
        }
    }

    /**
     * Provider-backed family; fetchStrategy and timeout default to 1 and 500 in readFamily when
     * the attributes are absent.
     */
    public static final class ProviderResourceEntry implements FontFamilyEntry {
        private final FontRequest request;
        private final int fetchStrategy;
        private final String systemFontFamilyName;
        private final int timeout;

        public ProviderResourceEntry(FontRequest request, int fetchStrategy, int timeout, String systemFontFamilyName) {
            this.request = request;
            this.fetchStrategy = fetchStrategy;
            this.timeout = timeout;
            this.systemFontFamilyName = systemFontFamilyName;
        }

        public int getFetchStrategy() {
            return fetchStrategy;
        }

        public FontRequest getRequest() {
            return request;
        }

        public String getSystemFontFamilyName() {
            return systemFontFamilyName;
        }

        public int getTimeout() {
            return timeout;
        }
    }

    /**
     * One font tag: fileName is the string form of the font attribute, and resourceId is 0 when
     * that attribute is not a resource reference.
     */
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

    /**
     * Skips document start, text and comments; reaching END_DOCUMENT before any start tag throws
     * instead of returning null.
     */
    public static FontFamilyEntry parse(XmlPullParser xmlPullParser, Resources resources)
            throws IOException, XmlPullParserException {
        int next;
        do {
            next = xmlPullParser.next();
        } while (next != XmlPullParser.START_TAG && next != XmlPullParser.END_DOCUMENT);
        if (next != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }
        return readFamilies(xmlPullParser, resources);
    }

    /**
     * certsId 0 or an empty array gives an empty list. The type of element 0 decides the layout
     * for the whole array: if it is a reference, each nonzero reference is resolved to its own
     * string array, so two references give two inner lists; otherwise certsId itself is read as
     * one string array, giving a one-element outer list.
     */
    public static List<List<byte[]>> readCerts(Resources resources, int certsId) {
        if (certsId == 0) {
            return Collections.emptyList();
        }
        TypedArray obtainTypedArray = resources.obtainTypedArray(certsId);
        try {
            if (obtainTypedArray.length() == 0) {
                return Collections.emptyList();
            }
            List<List<byte[]>> arrayList = new ArrayList<>();
            if (getType(obtainTypedArray, 0) == TypedValue.TYPE_REFERENCE) {
                for (int i2 = 0; i2 < obtainTypedArray.length(); i2++) {
                    int resourceId = obtainTypedArray.getResourceId(i2, 0);
                    if (resourceId != 0) {
                        arrayList.add(toByteArrayList(resources.getStringArray(resourceId)));
                    }
                }
            } else {
                arrayList.add(toByteArrayList(resources.getStringArray(certsId)));
            }
            return arrayList;
        } finally {
            // Recycled in finally so the array is released even when a lookup or Base64 decoding
            // throws.
            obtainTypedArray.recycle();
        }
    }

    private static FontFamilyEntry readFamilies(XmlPullParser xmlPullParser, Resources resources)
            throws IOException, XmlPullParserException {
        // Throws XmlPullParserException unless the parser sits on a font-family start tag.
        xmlPullParser.require(XmlPullParser.START_TAG, null, "font-family");
        if (xmlPullParser.getName().equals("font-family")) {
            return readFamily(xmlPullParser, resources);
        }
        skip(xmlPullParser);
        return null;
    }

    private static FontFamilyEntry readFamily(XmlPullParser xmlPullParser, Resources resources)
            throws IOException, XmlPullParserException {
        // The attribute set wraps the parser, so attributes must be read while it is still on the
        // font-family tag; the TypedArray is recycled before the children are walked.
        TypedArray obtainAttributes = resources.obtainAttributes(Xml.asAttributeSet(xmlPullParser), FONT_FAMILY);
        String authority = obtainAttributes.getString(FONT_FAMILY_AUTHORITY);
        String providerPackage = obtainAttributes.getString(FONT_FAMILY_PACKAGE);
        String query = obtainAttributes.getString(FONT_FAMILY_QUERY);
        int certsId = obtainAttributes.getResourceId(FONT_FAMILY_CERTS, 0);
        int fetchStrategy = obtainAttributes.getInteger(FONT_FAMILY_FETCH_STRATEGY, 1);
        int timeout = obtainAttributes.getInteger(FONT_FAMILY_TIMEOUT, 500);
        String systemFontFamilyName = obtainAttributes.getString(FONT_FAMILY_SYSTEM_FONT_FAMILY_NAME);
        obtainAttributes.recycle();
        // Missing any one of the three provider attributes makes the family a list of local font
        // files.
        if (authority == null || providerPackage == null || query == null) {
            List<FontFile> arrayList = new ArrayList<>();
            // readFont and skip each consume a child through its own end tag, so the first END_TAG
            // seen at this level closes font-family; text events are passed over.
            while (xmlPullParser.next() != XmlPullParser.END_TAG) {
                if (xmlPullParser.getEventType() == XmlPullParser.START_TAG) {
                    if (xmlPullParser.getName().equals("font")) {
                        arrayList.add(readFont(xmlPullParser, resources));
                    } else {
                        skip(xmlPullParser);
                    }
                }
            }
            // A family with no font children yields null, not an empty entry.
            if (arrayList.isEmpty()) {
                return null;
            }
            return new FontFamilyFilesResourceEntry(arrayList.toArray(new FontFile[arrayList.size()]));
        }
        // For a provider family the children are consumed and discarded.
        while (xmlPullParser.next() != XmlPullParser.END_TAG) {
            skip(xmlPullParser);
        }
        return new ProviderResourceEntry(new FontRequest(authority, providerPackage, query, readCerts(resources, certsId)), fetchStrategy, timeout, systemFontFamilyName);
    }

    private static FontFile readFont(XmlPullParser xmlPullParser, Resources resources)
            throws IOException, XmlPullParserException {
        boolean italic = false;
        TypedArray obtainAttributes = resources.obtainAttributes(Xml.asAttributeSet(xmlPullParser),
                FONT);
        // Each value comes from the font tag's own index, falling back to the FONT_FAMILY_ index
        // when it is absent; weight defaults to 400, and style 1 means italic while any other
        // value, default 0, means upright.
        int weight = obtainAttributes.getInt((obtainAttributes.hasValue(FONT_WEIGHT) ? FONT_WEIGHT : FONT_FAMILY_FONT_WEIGHT), 400);
        if (1 == obtainAttributes.getInt((obtainAttributes.hasValue(FONT_STYLE) ? FONT_STYLE : FONT_FAMILY_FONT_STYLE), 0)) {
            italic = true;
        }
        String variationSettings = obtainAttributes.getString(!obtainAttributes.hasValue(FONT_VARIATION_SETTINGS) ? FONT_FAMILY_FONT_VARIATION_SETTINGS : FONT_VARIATION_SETTINGS);
        int ttcIndex = obtainAttributes.getInt((obtainAttributes.hasValue(FONT_TTC_INDEX) ? FONT_TTC_INDEX : FONT_FAMILY_FONT_TTC_INDEX), 0);
        // The same index yields both the resource id (0 if not a reference) and the string form.
        int fontIndex = (obtainAttributes.hasValue(FONT_RESOURCE) ? FONT_RESOURCE : FONT_FAMILY_FONT_RESOURCE);
        int resourceId = obtainAttributes.getResourceId(fontIndex, 0);
        String fileName = obtainAttributes.getString(fontIndex);
        obtainAttributes.recycle();
        // Consumes anything nested inside the font tag so the parser ends on its end tag.
        while (xmlPullParser.next() != XmlPullParser.END_TAG) {
            skip(xmlPullParser);
        }
        return new FontFile(fileName, weight, italic, variationSettings, ttcIndex, resourceId);
    }

    /**
     * Depth starts at 1 for the current start tag. For a, then b, then /b, then /a, starting on a:
     * b raises it to 2, /b lowers it to 1, /a lowers it to 0 and stops, leaving the parser on the
     * matching end tag.
     */
    private static void skip(XmlPullParser xmlPullParser)
            throws IOException, XmlPullParserException {
        int i = 1;
        while (i > 0) {
            int next = xmlPullParser.next();
            if (next != XmlPullParser.START_TAG) {
                if (next == XmlPullParser.END_TAG) {
                    i--;
                }
            } else {
                i++;
            }
        }
    }

    /**
     * Decodes each string with Base64 DEFAULT flags, keeping order; a malformed string makes
     * Base64.decode throw IllegalArgumentException.
     */
    private static List<byte[]> toByteArrayList(String[] strArr) {
        List<byte[]> arrayList = new ArrayList<>();
        for (String cert : strArr) {
            arrayList.add(Base64.decode(cert, Base64.DEFAULT));
        }
        return arrayList;
    }
}
