/*
 * TextView that parses its text as HTML and replaces tokens of the form [img src=name/] with
 * inline images from the app's mipmap resources. setText routes every text through
 * getTextWithImages, which runs Html.fromHtml and then addImages. The result is stored as
 * spannable whatever buffer type the caller asked for.
 */
package com.lorvavex.singbus.views;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.lorvavex.singbus.util.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TextViewWithImages extends AppCompatTextView {
    public TextViewWithImages(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TextViewWithImages(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewWithImages(Context context) {
        super(context);
    }

    @Override
    public void setText(CharSequence charSequence, TextView.BufferType bufferType) {
        // A failure in parsing or span setting is logged instead of thrown, and the text is then
        // left as it was.
        try {
            Spannable text = getTextWithImages(getContext(), charSequence);
            super.setText(text, BufferType.SPANNABLE);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    private static boolean addImages(Context context, Spannable spannable) {
        boolean hasImages = false;
        // The name may hold only letters, digits or underscores; the lazy group still runs to the
        // first "/]", so "[img src=ic_bus/]" captures "ic_bus".
        Pattern refImg = Pattern.compile("\\Q[img src=\\E([a-zA-Z0-9_]+?)\\Q/]\\E"); //Expressão regular para encontrar a formatação [img src=nome-imagem/]
        Matcher matcher = refImg.matcher(spannable);
        while (matcher.find()) {
            boolean set = true;

            //Checagem abaixo, evitando ReplacementSpans sobrepostas (que dão erro)
            for (ImageSpan span : spannable.getSpans(matcher.start(), matcher.end(), ImageSpan.class)) {
                if (spannable.getSpanStart(span) >= matcher.start() && spannable.getSpanEnd(span) <= matcher.end()) {
                    spannable.removeSpan(span);
                } else {
                    //Entrou aqui se tem algo a mais, ImageSpan fora do range atual
                    set = false;
                    break;
                }
            }

            String photoName = spannable.subSequence(matcher.start(1), matcher.end(1)).toString();
            photoName = photoName.trim();

            // getIdentifier returns 0 for an unknown name, in which case the token stays as plain
            // text.
            int photoId = context.getResources().getIdentifier(photoName, "mipmap", context.getPackageName());

            if (set && photoId != 0) {
                hasImages = true;
                spannable.setSpan(new ImageSpan(context, photoId), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return hasImages;
    }

    private static Spannable getTextWithImages(Context context, CharSequence Text) {
        // Null text becomes an empty string; the cast requires fromHtml to return a Spannable
        // object.
        Spannable spanned = (Spannable) Html.fromHtml(Text == null ? "" : Text.toString());

        addImages(context, spanned);

        return spanned;
    }
}
