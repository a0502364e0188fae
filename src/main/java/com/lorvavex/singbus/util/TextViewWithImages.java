package com.lorvavex.singbus.util;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TextViewWithImages extends AppCompatTextView {
    public TextViewWithImages(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TextViewWithImages(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewWithImages(Context context) {
        super(context);
    }

    /** This method will set text
     * after converting all images (if present)
     * inside the text into ImageSpans. Images are supposed
     * to be in the format [img src=image_name_without_extension/]
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        // The requested BufferType is ignored because image spans need spannable text. On an
        // exception the error is logged and the earlier text stays.
        try {
            super.setText(getTextWithImages(getContext(), text), BufferType.SPANNABLE);
        }
        catch (Exception e) {
            Logger.error(e);
        }
    }

    // this method will check to see if there are any images in the text
    // in the format [img src=image_name_without_extension/] and if
    // image found then it converts it to a ImageSpan and add it to Spannable
    private static boolean addImages(Context context, Spannable spannable) {
        // \Q...\E quotes the brackets literally, and group 1 takes only letters, digits and
        // underscores. For example, "[img src=bus_icon/]" gives "bus_icon".
        Pattern refImg = Pattern.compile("\\Q[img src=\\E([a-zA-Z0-9_]+?)\\Q/]\\E");
        boolean hasImages = false;
        Matcher matcherImg = refImg.matcher(spannable);
        while (matcherImg.find()) {
            boolean k = true;
            // check if we have already added an ImageSpan here
            ImageSpan[] imageSpans = spannable.getSpans(matcherImg.start(),matcherImg.end(),ImageSpan.class);
            for (ImageSpan span: imageSpans) {
                int start = spannable.getSpanStart(span);
                int end = spannable.getSpanEnd(span);
                if (start >= matcherImg.start() && end <= matcherImg.end()) {
                    spannable.removeSpan(span);
                }
                else {
                    k = false;
                    break;
                }
            }

            // getting name of the image to get resId for the image
            String sImg = spannable.subSequence(matcherImg.start(1),matcherImg.end(1)).toString().trim();

            // searching for the resource
            int resId = context.getResources().getIdentifier(sImg,"mipmap", context.getPackageName());

            // if we have image span to add then add it
            if (k) {
                spannable.setSpan(new ImageSpan(context, resId), matcherImg.start(), matcherImg.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                hasImages = true;
            }
        }

        return hasImages;
    }

    // this method returns the passed text parsed as HTML,
    // with any image tags inside it converted to ImageSpans
    private static Spannable getTextWithImages(Context context, CharSequence text) {
        // The HTML is parsed first, so tags are matched in the rendered text. Null text throws
        // here and the error is logged by setText.
        Spannable spannable = (Spannable) Html.fromHtml(text.toString());
        addImages(context, spannable);
        return spannable;
    }
}
