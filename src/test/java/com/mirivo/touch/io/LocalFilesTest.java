package com.mirivo.touch.io;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.mirivo.touch.FileManagerActivity;
import com.mirivo.touch.FolderPanel;
import com.mirivo.touch.board.FileAdapter;
import com.zendara.touch.ad.TouchFileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LocalFilesTest {

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void waitFor(BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 250 && !ok.getAsBoolean(); i++) { idle(); Thread.sleep(20); }
        idle();
        assertTrue(ok.getAsBoolean());
    }

    static void write(File f, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    static void dump(String label, FileAdapter a) {
        System.out.println(label + " count=" + a.getCount());
        for (int i = 0; i < a.getCount(); i++) System.out.println("  " + a.getItem(i).getClass().getSimpleName() + " " + a.getItem(i).file.getPath() + " " + a.getItem(i).file.getClass().getSimpleName());
    }

    @Test
    public void explore() throws Exception {
        File sd = Environment.getExternalStorageDirectory();
        System.out.println("sd=" + sd + " exists=" + sd.exists());
        File docs = new File(sd, "Docs");
        docs.mkdirs();
        write(new File(docs, "a.txt"), "hello");
        new File(docs, "sub").mkdirs();
        TouchFileManager act = Robolectric.buildActivity(TouchFileManager.class).setup().get();
        act.onWindowFocusChanged(true);
        FolderPanel left = FileManagerActivity.leftPanel;
        waitFor(() -> left.adapter.getCount() > 0);
        dump("left", left.adapter);
    }
}
