/*
 * Right-hand folder panel: it fixes the view ids and the state file "c2" and supplies its own
 * popup background and active colours.
 */
package com.mirivo.touch;

public class RightFolderPanel extends FolderPanel {

    public RightFolderPanel(FileManagerActivity act) {    //initialize view controls
        super(act, R.id.fp2, R.id.home2, R.id.newF2, "c2");
    }

    @Override
    int getPopupBackground() {
        return R.drawable.popup_bg2;
    }

    @Override
    void setActive(boolean yes) {
        if (yes) {
            panelView.setBackgroundResource(R.color.folderpanel_r_backg);
            activity.gridLayoutParams.rightMargin = 0;
            activity.gridLayoutParams.leftMargin = 6;
        } else
            panelView.setBackgroundResource(R.color.folderpanel_backg);
        super.setActive(yes);
    }
}
