/*
 * Builds each launcher screen with Robolectric and checks what it shows against the app's
 * resources: the track screen's title and row texts, the podcast screen's title, and the first URL
 * the web page screen loads.
 */
package com.calsarex.Ada.Dand.Masih;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Each launcher screen opens and shows its content.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Before
    public void setUp() {
        // A Host is constructed before each test, but the instance is not kept, so only its
        // construction matters here.
        new Host();
    }

    @Test
    public void audioTracksScreenListsItsTracks() {
        Audio499227 activity = Robolectric.buildActivity(Audio499227.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Without a measure and layout pass the RecyclerView binds no rows, and
        // findViewHolderForAdapterPosition returns null. measure(0, 0) passes unspecified specs,
        // and layout gives a 1080 by 1920 area, so each title row must fit in that height.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);

        assertEquals(activity.getString(R.string.Audio499227_activity_title), activity.getTitle());
        String[] titles = activity.getResources().getStringArray(R.array.Audio499227_track_titles);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            TextView title = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.row_title);
            assertEquals(titles[i], title.getText().toString());
        }
    }

    @Test
    public void podcastScreenOpensWithItsTitle() {
        Audio499228 activity = Robolectric.buildActivity(Audio499228.class).setup().get();

        assertEquals(activity.getString(R.string.Audio499228_activity_title), activity.getTitle());
    }

    @Test
    public void webPageScreenLoadsItsContent() {
        Html134267 activity = Robolectric.buildActivity(Html134267.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView1);

        // The content string resource is compared with the last URL the WebView was told to load.
        assertEquals(activity.getString(R.string.Html134267_webview_content), shadowOf(webView).getLastLoadedUrl());
    }
}
