/*
 * Left-hand folder panel: it fixes the view ids and the state file "c1" and supplies its own popup
 * background and active colours.
 */
package com.mirivo.touch;

public class LeftFolderPanel extends FolderPanel {

    public LeftFolderPanel(FileManagerActivity act) {    //initialize view controls
        super(act, R.id.fp1, R.id.home1, R.id.newF, "c1");
    }

    @Override
    int getPopupBackground() {
        return R.drawable.popup_bg1;
    }

    @Override
    void setActive(boolean yes) {
        if (yes) {
            panelView.setBackgroundResource(R.color.folderpanel_l_backg);
            activity.gridLayoutParams.rightMargin = 6;
            activity.gridLayoutParams.leftMargin = 0;
        } else
            panelView.setBackgroundResource(R.color.folderpanel_backg);
        super.setActive(yes);
    }
}
