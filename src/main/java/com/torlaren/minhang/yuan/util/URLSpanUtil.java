package com.torlaren.minhang.yuan.util;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import com.torlaren.minhang.yuan.ui.activity.bases.TimelineBaseActivity;
import com.torlaren.minhang.yuan.ui.activity.UserProfileActivity;
import com.torlaren.minhang.yuan.ui.activity.WebActivity;
import com.torlaren.minhang.yuan.ui.timeline.KeyWordListener;

/**
 * Links in TextViews: web addresses open in WebActivity, user names open the user's profile, and
 * none of them is underlined.
 */
public class URLSpanUtil {

    private static final String EXTRA_USER_ID = "com.torlaren.minhang.yuan.String";

    /** A user's name in a text; a tap opens that user's profile. */
    public static class MyUserNameClickableSpan extends ClickableSpan {
        private final String userId;

        public MyUserNameClickableSpan(String userId) {
            this.userId = userId;
        }

        @Override
        public void onClick(View widget) {
            Context context = widget.getContext();
            Intent intent = new Intent(context, UserProfileActivity.class);
            intent.putExtra(EXTRA_USER_ID, userId);
            if (!(context instanceof android.app.Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }

    /** A web address; a tap opens it in WebActivity. */
    private static class WebUrlSpan extends URLSpan {
        WebUrlSpan(String url) {
            super(url);
        }

        @Override
        public void onClick(View widget) {
            Context context = widget.getContext();
            Intent intent = new Intent(context, WebActivity.class);
            intent.putExtra("url", getURL());
            intent.putExtra("title", getURL());
            if (!(context instanceof android.app.Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }

    /** Makes the web addresses in the text links that open in WebActivity, without underline. */
    public static void wrapUrl(TextView textView) {
        Linkify.addLinks(textView, Linkify.WEB_URLS);
        removeUnderlines(textView);
    }

    /** Shows the links of the text without underline; taps on them open in WebActivity. */
    public static void removeUnderlines(TextView textView) {
        Spannable text = toSpannable(textView);
        if (text == null) {
            return;
        }
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            if (span instanceof WebUrlSpan) {
                continue;
            }
            replace(text, span, new WebUrlSpan(span.getURL()));
        }
        textView.setText(text);
    }

    /**
     * Wraps every clickable span of the text so that a tap on it also tells the view's
     * KeyWordListener to ignore the click that the same tap delivers to the view.
     */
    public static void replaceToClickSpan(TimelineBaseActivity activity, TextView textView, final KeyWordListener kwl) {
        Spannable text = toSpannable(textView);
        if (text == null) {
            return;
        }
        for (final ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            replace(text, span, new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (kwl != null) {
                        kwl.setResponseFlag(false);
                    }
                    span.onClick(widget);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    span.updateDrawState(ds);
                    ds.setUnderlineText(false);
                }
            });
        }
        textView.setText(text);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private static Spannable toSpannable(TextView textView) {
        CharSequence cs = textView.getText();
        if (cs == null || cs.length() == 0) {
            return null;
        }
        return cs instanceof Spannable ? (Spannable) cs : new SpannableString(cs);
    }

    private static void replace(Spannable text, Object old, Object span) {
        int start = text.getSpanStart(old);
        int end = text.getSpanEnd(old);
        int flags = text.getSpanFlags(old);
        text.removeSpan(old);
        text.setSpan(span, start, end, flags);
    }
}
