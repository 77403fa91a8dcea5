/*
 * Boots the launcher as the start command does and saves a picture of the main screen: the
 * replacement server is started and its services installed before the activity is built, so they
 * are in place from its first onCreate. After the first focus gain the first storage volume row of
 * the root folders list is ticked, the main looper runs for about a second, and the decor view is
 * drawn with native graphics into a PNG under the build directory.
 */
package com.mirivo.touch;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.zendara.touch.ad.TouchFileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import replacement.ReplacementServer;

/** The start command (README): boots the launcher and saves a screenshot of the main screen. Not a test. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class Start {
    @Test
    public void start() throws Exception {
        ReplacementServer.start();
        replacement.ProbeService.install();
        replacement.DdnsService.install();
        replacement.GraphService.install();
        replacement.DropboxService.install();
        replacement.DriveService.install();
        TouchFileManager activity = Robolectric.buildActivity(TouchFileManager.class).setup().get();
        activity.onWindowFocusChanged(true);
        // A first run opens the root folders list: tick the first storage volume, as a person would.
        android.widget.ListView list = AppDriver.topListView();
        // Only the first ServerEntry row is ticked; rows of other types are skipped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof com.mirivo.touch.ui.ServerEntry) {
                ((android.widget.CheckBox) list.getAdapter().getView(i, null, list).findViewById(R.id.serverEnabled)).setChecked(true);
                break;
            }
        }
        // Fifty rounds of idling with 20 ms pauses give background listing time to post its
        // results before the screen is drawn.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which comes from the landscape
        // qualifiers of the config.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The buildDir system property picks the output folder, with "target" when it is unset.
        File out = new File(System.getProperty("buildDir", "target"), "main-screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Main screen saved to " + out.getAbsolutePath());
    }
}
