package com.mirivo.touch.io;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import android.widget.CheckBox;

import com.mirivo.touch.AppSettings;
import com.mirivo.touch.R;
import com.mirivo.touch.files.StorageLocation;
import com.mirivo.touch.ui.ServerListAdapter;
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

    static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void explore() throws Exception {
        File sd = Environment.getExternalStorageDirectory();
        System.out.println("sd=" + sd + " exists=" + sd.exists());
        File docs = new File(sd, "Docs");
        docs.mkdirs();
        write(new File(docs, "a.txt"), "hello");
        new File(docs, "sub").mkdirs();
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(300, 200, android.graphics.Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF00FF00);
        FileOutputStream o = new FileOutputStream(new File(docs, "pic.png")); b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o); o.close();
        o = new FileOutputStream(new File(docs, "sub/p2.png")); b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o); o.close();
        write(new File(docs, "song.mp3"), "ID3");
        TouchFileManager act = Robolectric.buildActivity(TouchFileManager.class).setup().get();
        act.onWindowFocusChanged(true);
        FolderPanel left = FileManagerActivity.leftPanel;
        idle();
        ServerListAdapter slots = new ServerListAdapter(AppSettings.instance.slots);
        for (int i = 0; i < slots.getCount(); i++) {
            System.out.println("slot " + slots.getItem(i).file.getPath() + " " + slots.getItem(i).checked);
            if (slots.getItem(i).file.getLocation() instanceof StorageLocation && ((StorageLocation) slots.getItem(i).file.getLocation()).path.equals(sd.getPath()))
                ((CheckBox) slots.getView(i, null, null).findViewById(R.id.serverEnabled)).performClick();
        }
        waitFor(() -> left.adapter.getCount() > 0);
        dump("left", left.adapter);
        View root = left.adapter.getView(0, null, left.listView);
        tap(root);
        idle();
        android.content.Intent intent = shadowOf(act).getNextStartedActivity();
        System.out.println("started " + intent);
        shadowOf(act.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        com.mirivo.touch.activity.GetPermissions gp = Robolectric.buildActivity(com.mirivo.touch.activity.GetPermissions.class, intent).setup().get();
        System.out.println("asked " + java.util.Arrays.toString(shadowOf(gp).getLastRequestedPermission().requestedPermissions));
        gp.onRequestPermissionsResult(1, shadowOf(gp).getLastRequestedPermission().requestedPermissions, new int[] {0});
        long t0 = System.currentTimeMillis();
        for (int i = 0; i < 50 && FileManagerActivity.listAdapter.getCount() == 0; i++) { idle(); Thread.sleep(20); }
        System.out.println("waited " + (System.currentTimeMillis() - t0));
        dump("left", left.adapter);
        dump("grid", FileManagerActivity.listAdapter);
        root = left.adapter.getItem(0).view;
        System.out.println("folder view " + root + " tag " + root.getTag());
        tap(root);
        t0 = System.currentTimeMillis();
        for (int i = 0; i < 50 && FileManagerActivity.listAdapter.getCount() == 0; i++) { idle(); Thread.sleep(20); }
        System.out.println("waited " + (System.currentTimeMillis() - t0));
        dump("left", left.adapter);
        dump("grid", FileManagerActivity.listAdapter);
        for (int i = 0; i < FileManagerActivity.listAdapter.getCount(); i++) FileManagerActivity.listAdapter.getView(i, null, FileManagerActivity.fileGrid);
        for (int i = 0; i < 50; i++) { idle(); Thread.sleep(20); }
        for (int i = 0; i < FileManagerActivity.listAdapter.getCount(); i++) { com.mirivo.touch.board.FileItem it = FileManagerActivity.listAdapter.getItem(i); System.out.println(it.file.getName() + " bmp=" + it.bitmap + " " + (it.bitmap == null ? "" : it.bitmap.getWidth() + "x" + it.bitmap.getHeight())); }
        left.adapter.getView(0, null, left.listView);
        for (int i = 0; i < 50; i++) { idle(); Thread.sleep(20); }
        com.mirivo.touch.board.FileItem sub = left.adapter.getItem(0); System.out.println(sub.file.getName() + " bmp=" + sub.bitmap);
        ((android.widget.Spinner) act.findViewById(R.id.modeSp)).setSelection(1);
        idle();
        System.out.println("mode " + AppSettings.instance.mode);
        View src = FileManagerActivity.listAdapter.getItem(0).view;
        System.out.println("src attached " + src.isAttachedToWindow() + " parent " + src.getParent());
        long t = SystemClock.uptimeMillis();
        src.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        src.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_MOVE, 200, 200, 0));
        View dst = sub.view;
        System.out.println("sens " + FileManagerActivity.moveSensitivity);
        try { System.out.println("startDrag " + dst.startDrag(android.content.ClipData.newPlainText("", ""), new View.DragShadowBuilder(dst), dst, 0)); } catch (Throwable e) { e.printStackTrace(System.out); }
        for (String fn : new String[]{"dragging","source","target"}) { java.lang.reflect.Field f = com.mirivo.touch.DragHandler.class.getDeclaredField(fn); f.setAccessible(true); System.out.println(fn + "=" + f.get(FileManagerActivity.dragHelper)); }
        dst.dispatchDragEvent(org.robolectric.shadows.DragEventBuilder.newBuilder().setAction(android.view.DragEvent.ACTION_DRAG_ENTERED).build());
        dst.dispatchDragEvent(org.robolectric.shadows.DragEventBuilder.newBuilder().setAction(android.view.DragEvent.ACTION_DROP).build());
        dst.dispatchDragEvent(org.robolectric.shadows.DragEventBuilder.newBuilder().setAction(android.view.DragEvent.ACTION_DRAG_ENDED).build());
        src.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 200, 200, 0));
        for (int i = 0; i < 50 && !new File(docs, "sub/a.txt").exists(); i++) { idle(); Thread.sleep(20); }
        System.out.println("copied " + new File(docs, "sub/a.txt").exists() + " " + new File(docs, "a.txt").exists());
    }
}
