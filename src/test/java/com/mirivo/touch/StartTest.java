/*
 * Checks the first run of the launcher with no root enabled: after setup and the first focus gain
 * the grid has an adapter and the top list view is the root folders list. The first row whose
 * ServerEntry holds a RootDirectory is ticked, and each of the two panels then lists that root as
 * its one StorageRootThumbnail.
 */
package com.mirivo.touch;

import static com.mirivo.touch.AppDriver.idle;
import static com.mirivo.touch.AppDriver.topListView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.mirivo.touch.board.StorageRootThumbnail;
import com.mirivo.touch.files.RootDirectory;
import com.mirivo.touch.ui.ServerEntry;
import com.zendara.touch.ad.TouchFileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The launcher starts through its real onCreate and first focus gain. On a first run no root is
     * active, so the root folders list opens; ticking the first storage volume lists it in both panels.
     */
    @Test
    public void firstStartListsTheTickedStorageRootInBothPanels() throws Exception {
        TouchFileManager activity = Robolectric.buildActivity(TouchFileManager.class).setup().get();
        activity.onWindowFocusChanged(true);
        assertNotNull(FileManagerActivity.fileGrid.getAdapter());

        ListView list = topListView();
        ListAdapter rows = list.getAdapter();
        // Stays -1 when no row holds a RootDirectory, which the assert after the loop turns into a
        // failure; the root < 0 check keeps the first match.
        int root = -1;
        for (int i = 0; i < rows.getCount(); i++) {
            Object row = rows.getItem(i);
            if (root < 0 && row instanceof ServerEntry && ((ServerEntry) row).file instanceof RootDirectory) root = i;
        }
        assertTrue(root >= 0);
        ((CheckBox) rows.getView(root, null, list).findViewById(R.id.serverEnabled)).setChecked(true);

        for (FolderPanel panel : new FolderPanel[] {FileManagerActivity.leftPanel, FileManagerActivity.rightPanel}) {
            // Idles before each panel is checked so the updates posted for that panel have run.
            idle();
            assertEquals(1, panel.adapter.getCount());
            assertTrue(panel.adapter.getItem(0) instanceof StorageRootThumbnail);
        }
    }
}
