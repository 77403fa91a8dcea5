/*
 * Shows HTML-formatted text in a scrollable dialog with its links detected; showCentered widens
 * the window to the full parent width before showing it.
 */
package com.mirivo.touch;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

public class HtmlDialog extends Dialog {
    public HtmlDialog(Context context, int msgId) {
        this(context, context.getString(msgId));
    }

    public HtmlDialog(Context context, String text) {
        super(context);        //formatted text
        ScrollView scroll = new ScrollView(context);
        scroll.setPadding(8, 8, 8, 8);
        TextView msg = new TextView(context);
        msg.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Web, email, phone and map addresses in the text become tappable links.
        msg.setAutoLinkMask(Linkify.ALL);                   //all types
        msg.setText(Html.fromHtml(text));
        scroll.addView(msg);
        setContentView(scroll);
    }

    public void showCentered() {
        getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
        show();
    }
}
