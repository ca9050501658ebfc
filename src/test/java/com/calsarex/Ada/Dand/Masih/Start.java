/*
 * Opens every activity that the app's package manager resolves for a main launcher intent, one at
 * a time, with the StandInServer from Host running, and stops that server in the finally block
 * even if a screen throws. After each screen is set up and host.deliverStarts() is called, print
 * writes the screen's title and class name. It then writes the numbered row titles if the screen
 * has a track list, and the WebView's last loaded URL if it has a web page, so one run covers
 * every screen without per-screen code.
 */
package com.calsarex.Ada.Dand.Masih;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import localserver.StandInServer;

/**
 * Starts the app as a launcher would, under Robolectric: opens each launcher screen of the
 * manifest in turn, with the stand-in content server running, and prints what the screen shows.
 * Run it with: mvn -B -ntp -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void launchEachScreen() throws Exception {
        StandInServer server = Host.startServer();
        try {
            Host host = new Host();
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            // The order of the resolved list sets the order in which screens are opened and
            // printed.
            for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
                // asSubclass throws ClassCastException if a launcher entry names a class that is
                // not an Activity, which ends the test after the server is stopped.
                Class<? extends Activity> screen = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(screen).setup().get();
                host.deliverStarts();
                print(activity);
            }
        } finally {
            server.stop();
        }
    }

    /**
     * findViewById returns null when the screen's layout lacks that view, so each section is
     * printed only for screens that have it.
     */
    private static void print(Activity activity) {
        System.out.println(activity.getTitle() + " (" + activity.getClass().getSimpleName() + ")");
        RecyclerView list = activity.findViewById(R.id.recycler);
        if (list != null) {
            list.measure(0, 0);
            // The same measure and layout pass the tests use, so rows have view holders to read
            // titles from.
            list.layout(0, 0, 1080, 1920);
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                TextView title = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.row_title);
                // Rows are numbered from 1, so the row at index 1 prints as "  2. " followed by
                // its title.
                System.out.println("  " + (i + 1) + ". " + title.getText());
            }
        }
        WebView webView = activity.findViewById(R.id.webView1);
        if (webView != null) {
            System.out.println("  page: " + shadowOf(webView).getLastLoadedUrl());
        }
    }
}
