package com.mirivo.touch;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mirivo.touch.board.FileItem;
import com.mirivo.touch.board.StorageRootThumbnail;
import com.zendara.touch.ad.TouchFileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** J1: the launcher starts through its real onCreate and first focus gain; both panels list the storage roots. */
    @Test
    public void startListsStorageRootsInBothPanels() throws Exception {
        ActivityController<TouchFileManager> controller = Robolectric.buildActivity(TouchFileManager.class).setup();
        controller.get().onWindowFocusChanged(true);
        for (FolderPanel panel : new FolderPanel[] {FileManagerActivity.leftPanel, FileManagerActivity.rightPanel}) {
            for (int i = 0; i < 100 && panel.adapter.getCount() == 0; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertTrue(panel.adapter.getCount() > 0);
            FileItem first = panel.adapter.getItem(0);
            assertTrue(first instanceof StorageRootThumbnail);
        }
        assertTrue(FileManagerActivity.fileGrid.getAdapter() != null);
    }
}
