package com.lorvavex.singbus.util;

import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.View;

import java.util.Locale;
import java.util.Map;

/**
 * Builds styled text from the simple HTML held in the string resources.
 */
public final class RichTextHelper {

    /**
     * A link whose href is a key of actions, e.g. &lt;a href="#upgrade"&gt;, runs that action when
     * tapped; any other link stays a plain link.
     */
    public static Spanned buildRichTextWithLinks(String html, Map<String, Runnable> actions) {
        SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(html));
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            final Runnable action = actions.get(span.getURL());
            if (action != null) {
                int start = text.getSpanStart(span);
                int end = text.getSpanEnd(span);
                text.removeSpan(span);
                text.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        action.run();
                    }
                }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return text;
    }

    /**
     * The text is drawn in color; its bold parts (&lt;b&gt;) are enlarged by proportion and drawn in
     * enlargedColor.
     */
    public static Spanned buildRichTextWithEnlargedText(String html, float proportion, int color, int enlargedColor) {
        SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(html));
        text.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        for (StyleSpan span : text.getSpans(0, text.length(), StyleSpan.class)) {
            if (span.getStyle() == Typeface.BOLD) {
                int start = text.getSpanStart(span);
                int end = text.getSpanEnd(span);
                text.setSpan(new RelativeSizeSpan(proportion), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.setSpan(new ForegroundColorSpan(enlargedColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return text;
    }

    /**
     * Bolds every occurrence, ignoring case, of each search term in text. Terms are split on
     * spaces and commas, as the searches split them.
     */
    public static CharSequence highlightText(String text, String searchText) {
        if (text == null || searchText == null) {
            return text;
        }
        SpannableString result = new SpannableString(text);
        String lowerText = text.toLowerCase(Locale.ROOT);
        for (String term : searchText.toLowerCase(Locale.ROOT).split("[,\\s]+")) {
            if (term.isEmpty()) {
                continue;
            }
            int index = lowerText.indexOf(term);
            while (index != -1) {
                result.setSpan(new StyleSpan(Typeface.BOLD), index, index + term.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                index = lowerText.indexOf(term, index + term.length());
            }
        }
        return result;
    }
}
