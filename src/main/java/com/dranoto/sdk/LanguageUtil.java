/*
 * Maps language codes between the device locale, a fixed set of five supported codes and Locale
 * objects. getLanguageFormDevice reduces the device locale to one of those codes,
 * isSupportedLanguage checks a code against the same set, and getLocale turns a code back into a
 * Locale.
 */
package com.dranoto.sdk;

import java.util.Locale;

public class LanguageUtil {
    public static final String KO = "ko";
    public static final String EN = "en";
    public static final String TH = "th";
    public static final String ZH_CN = "zh_CN";

    public static final String ZH_TW = "zh_TW";

    /**
     * Matching is exact and case-sensitive, so "KO" is rejected; a null argument throws
     * NullPointerException from the string switch.
     */
    public static boolean isSupportedLanguage(final String language) {
        switch (language) {
            case KO:
            case EN:
            case ZH_TW:
            case ZH_CN:
            case TH:
                return true;
            default:
                return false;
        }
    }

    public static String getLanguageFormDevice() {
        final Locale locale = Locale.getDefault();
        final String language = locale.getLanguage();

        if (KO.equalsIgnoreCase(language)) {
            return KO;
        } else if (Locale.CHINESE.getLanguage().equalsIgnoreCase(language)) {
            // Chinese with country TW gives "zh_TW"; any other country, e.g. CN or HK, gives
            // "zh_CN".
            return Locale.TRADITIONAL_CHINESE.getCountry().equals(locale.getCountry()) ? ZH_TW : ZH_CN;
        } else if (TH.equals(language)) {
            return TH;
        }

        // Any unlisted language, e.g. "ja", falls back to English.
        return EN;
    }

    public static Locale getLocale(final String language) {
        if (KO.equals(language)) {
            return Locale.KOREAN;
        } else if (EN.equals(language)) {
            return Locale.ENGLISH;
        } else if (ZH_CN.equals(language)) {
            return Locale.SIMPLIFIED_CHINESE;
        } else if (ZH_TW.equals(language)) {
            return Locale.TRADITIONAL_CHINESE;
        } else if (TH.equals(language)) {
            return new Locale(TH);
        } else {
            // Unknown codes, including null, fall back to the device default rather than to
            // English.
            return Locale.getDefault();
        }
    }
}
