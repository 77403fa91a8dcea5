/*
 * Shows one-off hint popups and remembers, for each key, whether that hint may still appear. The
 * flags live in the private preferences file "h", where a missing key reads as true, so every hint
 * shows until its window's checkbox is ticked and false is stored under that key. showHint checks
 * the flag, builds a HintWindow from a string resource and centres it on the given view.
 * clearHints empties the file, so all hints show again.
 */
package com.mirivo.touch.base;

import com.mirivo.touch.R;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mirivo.touch.FileManagerActivity;

public class HintPopup 
{
	private SharedPreferences prefs;

    class HintWindow extends PopupWindow 
    {

        /**
         * pendingView, when set, is added to the layout 1 px wide and wrap-content high; dismiss
         * clears it, so only one window uses it.
         */
        public HintWindow(final String key, String htmlMsg) 
        {
            // Passing focusable true makes the window take input while it is open.
            super(FileManagerActivity.inflateLayout(R.layout.hint),LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT, true);
            final View root = getContentView();
            if (HintPopup.this.pendingView!= null) 
            {
                LinearLayout layout = root.findViewById(R.id.layout);
                layout.addView(HintPopup.this.pendingView, 1, -2);
            }
            CheckBox check = root.findViewById(R.id.check);
            check.setText(R.string.noHint);
            // Stores the inverse of the checkbox: ticking writes false (hint off) and unticking
            // writes true again. commit writes synchronously.
            check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
            {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) 
                {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(key, !isChecked);
                    editor.commit();
                }
            });
            TextView msg = root.findViewById(R.id.msg);
            msg.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            // The link mask is set before setText because TextView applies auto-linking when the
            // text is set.
            msg.setAutoLinkMask(Linkify.ALL);
            msg.setText(Html.fromHtml(htmlMsg));
            
            ColorDrawable d = new ColorDrawable(Color.BLUE);
            // Alpha 180 out of 255 leaves the blue backdrop partly see-through.
            d.setAlpha(180);
            setBackgroundDrawable(d);
        }

        public void showAt(View anchor) 
        {
            // The window is centred with no offset, and the anchor only supplies the window token.
            showAtLocation(anchor, Gravity.CENTER, 0, 0);
        }

        @Override
        public void dismiss() 
        {
            super.dismiss();
            HintPopup.this.pendingView = null;
        }
    }

    private View pendingView;

    public HintPopup(Context context)
    {
        this.prefs = context.getSharedPreferences("h", Context.MODE_PRIVATE);
    }

    public void clearHints()
    {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.clear();
        editor.commit();
    }

    public void showHint(String key, int msgId, View container) 
    {
        if (shouldShowHint(key))
        {
            new HintWindow(key, container.getContext().getString(msgId)).showAt(container);
        }
    }

    public boolean shouldShowHint(String key)
    {
        return this.prefs.getBoolean(key, true);
    }
}
