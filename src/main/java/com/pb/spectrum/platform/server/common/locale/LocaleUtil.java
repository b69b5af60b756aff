/*
 * Converts a Locale to and from pipe-separated text with country first; a null locale formats to
 * an empty string.
 */
package com.pb.spectrum.platform.server.common.locale;

import java.util.Locale;

/**
 * Locales as text: "[country]|[language]|[variant]", any part may be empty.
 */
public final class LocaleUtil {

    private LocaleUtil() {
    }

    public static String format(Locale locale) {
        if (locale == null) {
            return "";
        }
        return locale.getCountry() + "|" + locale.getLanguage() + "|" + locale.getVariant();
    }

    public static Locale parse(String value) {
        // The -1 limit keeps trailing empty parts, so "US||" splits into three parts; any missing
        // part becomes empty.
        String[] parts = (value == null ? "" : value).split("\\|", -1);
        String country = parts[0];
        String language = parts.length > 1 ? parts[1] : "";
        String variant = parts.length > 2 ? parts[2] : "";
        // The Locale constructor takes language before country, the reverse of the text order.
        return new Locale(language, country, variant);
    }
}
