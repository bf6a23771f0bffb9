package com.mx.utils;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;

import java.util.Locale;
import java.util.regex.Pattern;

public final class StringUtils {
    /**
     * Text that is meant as an address rather than a search: scheme://anything, or a host name
     * with a top-level domain, a dotted IPv4 address or localhost, with an optional port and path.
     */
    public static final Pattern URL_PATTERN = Pattern.compile(
            "(?i)[a-z][a-z0-9+.-]*://\\S+"
            + "|(?:(?:[a-z0-9-]+\\.)+[a-z]{2,}|\\d{1,3}(?:\\.\\d{1,3}){3}|localhost)(?::\\d+)?(?:[/?#]\\S*)?");

    private static final Pattern EMAIL_PATTERN = Pattern.compile(
            "[\\w.%+-]+@[\\w-]+(?:\\.[\\w-]+)+");

    private StringUtils() {
    }

    public static boolean checkEmail(String email) {
        return email != null && EMAIL_PATTERN.matcher(email).matches();
    }

    /**
     * scheme://host[:port] of url, without path; url itself when it has no scheme.
     */
    public static String getBaseUrl(String url) {
        int start = url.indexOf("://");
        if (start < 0)
            return url;
        int end = url.indexOf('/', start + 3);
        return end < 0 ? url : url.substring(0, end);
    }

    /**
     * text with every case-insensitive occurrence of query in the given text appearance style.
     */
    public static CharSequence highlight(Context context, CharSequence text, CharSequence query, int styleResId) {
        if (text == null || query == null || query.length() == 0)
            return text;
        String lower = text.toString().toLowerCase(Locale.getDefault());
        String q = query.toString().toLowerCase(Locale.getDefault());
        SpannableString s = new SpannableString(text);
        for (int i = lower.indexOf(q); i >= 0; i = lower.indexOf(q, i + q.length())) {
            s.setSpan(new TextAppearanceSpan(context, styleResId), i, i + q.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return s;
    }
}
