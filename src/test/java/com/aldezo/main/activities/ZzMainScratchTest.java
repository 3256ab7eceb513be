package com.aldezo.main.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldezo.main.TestApp;
import com.aldezo.server.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZzMainScratchTest {
    AppServer server;

    @Before public void setUp() { server = TestApp.startServer(); }
    @After public void tearDown() { TestApp.stopServer(); }

    static void shot(Activity a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("/tmp/main-" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }

    static void dump(View v, String indent) {
        String t = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
        if (v.getVisibility() != View.VISIBLE) return;
        System.out.println(indent + v.getClass().getSimpleName() + " " + (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "") + t + " " + v.getWidth() + "x" + v.getHeight() + " @" + v.getLeft() + "," + v.getTop());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
    }

    static android.content.Context a0() { return TestApp.app(); }
    @Test public void explore() throws Exception {
        long t0=System.currentTimeMillis();
        final long t2 = System.currentTimeMillis();
        Thread poller0 = new Thread(() -> { int n = 0; while (!Thread.currentThread().isInterrupted()) { java.util.List<String> cl = server.getCalls(); if (cl.size() != n) { System.out.println("CALL0 " + (System.currentTimeMillis()-t2) + " " + cl.subList(n, cl.size())); n = cl.size(); } try { Thread.sleep(20); } catch (InterruptedException e) { return; } } });
        TestApp.launch();
        System.out.println("T launch " + (System.currentTimeMillis()-t0));
        Intent next = TestApp.signIn("alice@example.edu", "Alice#2024");
        System.out.println("NEXT " + next + " T " + (System.currentTimeMillis()-t0));
        final long t1 = System.currentTimeMillis();
        Thread poller = new Thread(() -> { int n = 0; while (!Thread.currentThread().isInterrupted()) { java.util.List<String> cl = server.getCalls(); if (cl.size() != n) { System.out.println("CALL " + (System.currentTimeMillis()-t1) + " " + cl.subList(n, cl.size())); n = cl.size(); } try { Thread.sleep(20); } catch (InterruptedException e) { return; } } });
        ActivityController<ActivityMain> c = org.robolectric.Robolectric.buildActivity(ActivityMain.class, next).setup();
        System.out.println("T started " + (System.currentTimeMillis()-t0));
        for (int k = 0; k < 30; k++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            StringBuilder sb = new StringBuilder();
            for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) { if (e.getKey()==Thread.currentThread()) continue; for (StackTraceElement f : e.getValue()) if (f.getClassName().startsWith("com.aldezo.main.")||f.getClassName().startsWith("com.google.android.gms.tasks.")) { sb.append(e.getKey().getName()).append(" ").append(java.util.Arrays.toString(java.util.Arrays.copyOf(e.getValue(), Math.min(12, e.getValue().length)))).append(" | "); break; } }
            System.out.println("POLL " + k + " idle=" + shadowOf(android.os.Looper.getMainLooper()).isIdle() + " svc=" + shadowOf(TestApp.app()).peekNextStartedService() + " " + sb);
            Thread.sleep(100);
        }
        TestApp.idle();
        System.out.println("T idle " + (System.currentTimeMillis()-t0));
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) for (StackTraceElement f : e.getValue()) if (f.getClassName().startsWith("com.aldezo.main.")) { System.out.println("BUSY " + e.getKey() + " " + f); break; }
        System.out.println("CALLS " + server.getCalls());
        for (com.aldezo.main.alert.ModelBase m : com.aldezo.main.database.ContentDatabaseHelper.getInstance(a0()).getBlocks(1)) if (m instanceof com.aldezo.main.alert.Section) for (com.aldezo.main.alert.Item it : ((com.aldezo.main.alert.Section) m).getItems()) System.out.println("IMGROW block=" + ((com.aldezo.main.alert.Section) m).getSerial() + " rank=" + it.getRank() + " level=" + it.getLevel() + " count=" + it.getCount() + " name=" + it.getName());
        if (true) return;
        Activity a = c.get();
        dump(a.getWindow().getDecorView(), "");
        shot(a, "modules");
        ((androidx.drawerlayout.widget.DrawerLayout) a.findViewById(com.aldezo.ucemergency.R.id.drawer_layout)).openDrawer(android.view.Gravity.START);
        TestApp.idle(); shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        shot(a, "drawer");
        System.out.println("T drawer " + (System.currentTimeMillis()-t0));
        dump(a.findViewById(com.aldezo.ucemergency.R.id.drawer_fragment), "D ");
        ((androidx.drawerlayout.widget.DrawerLayout) a.findViewById(com.aldezo.ucemergency.R.id.drawer_layout)).closeDrawer(android.view.Gravity.START, false);
        TestApp.idle(); shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        androidx.recyclerview.widget.RecyclerView rv = a.findViewById(com.aldezo.ucemergency.R.id.recyclerView);
        rv.getChildAt(0).findViewById(com.aldezo.ucemergency.R.id.clickableView).performClick();
        TestApp.idle(); shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        shot(a, "channels");
        android.widget.ListView lv = a.findViewById(com.aldezo.ucemergency.R.id.pull_to_refresh_listview);
        lv.performItemClick(lv.getChildAt(1), 1, 0);
        TestApp.idle(); shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        shot(a, "group");
        ((com.aldezo.main.fragments.ChannelListFragment) ((ActivityMain) a).getSupportFragmentManager().findFragmentById(com.aldezo.ucemergency.R.id.container)).onRefresh();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((ActivityMain) a).onErrorChanged(1);
        ((ActivityMain) a).onRefreshProgress(new com.aldezo.main.app.CounterState() {{ setCount(40); }});
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        shot(a, "toast");
        TestApp.idle();
        dump(a.findViewById(com.aldezo.ucemergency.R.id.container), "C ");
        Intent n; while ((n = TestApp.nextStartedActivity()) != null) System.out.println("STARTED " + n);
        ActivityController<ActivityPage> p = TestApp.start(new Intent(a, ActivityPage.class).putExtra("key_channel_id", 1));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        shot(p.get(), "page");
        dump(p.get().getWindow().getDecorView(), "P ");
        ActivityController<ActivitySupportPage> sp = TestApp.start(new Intent(a, ActivitySupportPage.class).putExtra("key_page_id", 10).putExtra("key_page_title", "About"));
        shot(sp.get(), "support");
        ActivityController<ActivityImageViewer> iv = TestApp.start(new Intent(a, ActivityImageViewer.class).putExtra("image_uri", server.getBaseUrl() + "/MediaLibrary/Image/501/R/320x180/respect"));
        android.widget.ImageView img = iv.get().findViewById(com.aldezo.ucemergency.R.id.imageView);
        for (int i = 0; i < 100 && img.getDrawable() == null; i++) { Thread.sleep(50); shadowOf(android.os.Looper.getMainLooper()).idle(); }
        System.out.println("IMG " + img.getDrawable());
        shot(iv.get(), "image");
        System.out.println("T end " + (System.currentTimeMillis()-t0));
        while ((n = TestApp.nextStartedActivity()) != null) System.out.println("STARTED " + n);
    }
}
