/*
 * Constants that give the font parser fixed names for generated R.styleable entries. Following
 * Android's styleable convention, each int[] is an attribute set used to obtain a TypedArray, and
 * each int is the index of one attribute within the TypedArray of its own set.
 */
package app.resources;

import dev.jx.strongholdovpn.R;

/**
 * The styleable arrays and indexes that FontParser reads for font-family and font, declared in
 * res/values/attrs.xml. Each app attribute comes first and its android: twin is the fallback.
 */
public final class FontResourceIds {
    /**
     * Attributes of a font-family element that describe a font provider rather than font files.
     */
    public static final int[] FONT_FAMILY = R.styleable.FontFamily;
    public static final int FONT_FAMILY_AUTHORITY = R.styleable.FontFamily_fontProviderAuthority;
    public static final int FONT_FAMILY_PACKAGE = R.styleable.FontFamily_fontProviderPackage;
    public static final int FONT_FAMILY_QUERY = R.styleable.FontFamily_fontProviderQuery;
    public static final int FONT_FAMILY_CERTS = R.styleable.FontFamily_fontProviderCerts;
    public static final int FONT_FAMILY_FETCH_STRATEGY = R.styleable.FontFamily_fontProviderFetchStrategy;
    public static final int FONT_FAMILY_TIMEOUT = R.styleable.FontFamily_fontProviderFetchTimeout;
    public static final int FONT_FAMILY_SYSTEM_FONT_FAMILY_NAME = R.styleable.FontFamily_fontProviderSystemFontFamily;

    /**
     * Attributes of each font child element. Indexes 244 to 248 are the app attributes, and 249 to
     * 253 are their android: twins.
     */
    public static final int[] FONT = R.styleable.FontFamilyFont;
    public static final int FONT_RESOURCE = R.styleable.FontFamilyFont_font;
    public static final int FONT_STYLE = R.styleable.FontFamilyFont_fontStyle;
    public static final int FONT_WEIGHT = R.styleable.FontFamilyFont_fontWeight;
    public static final int FONT_VARIATION_SETTINGS = R.styleable.FontFamilyFont_fontVariationSettings;
    public static final int FONT_TTC_INDEX = R.styleable.FontFamilyFont_ttcIndex;
    /**
     * The FONT_FAMILY_FONT_* constants index into FONT, the FontFamilyFont array, not into
     * FONT_FAMILY, whatever their prefix suggests.
     */
    public static final int FONT_FAMILY_FONT_RESOURCE = R.styleable.FontFamilyFont_android_font;
    public static final int FONT_FAMILY_FONT_STYLE = R.styleable.FontFamilyFont_android_fontStyle;
    public static final int FONT_FAMILY_FONT_WEIGHT = R.styleable.FontFamilyFont_android_fontWeight;
    public static final int FONT_FAMILY_FONT_VARIATION_SETTINGS = R.styleable.FontFamilyFont_android_fontVariationSettings;
    public static final int FONT_FAMILY_FONT_TTC_INDEX = R.styleable.FontFamilyFont_android_ttcIndex;
}
