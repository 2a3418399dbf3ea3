/*
 * Starts the launcher activity and makes it visible so its recycler is attached, then checks the
 * tile list and two menu items. Tile titles are read from view holders after a manual measure and
 * layout. Menu clicks are checked through the next started activity or the latest dialog.
 */
package com.mivorio.dev800077.app920601;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The launcher as the program starts it. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /**
     * Field initializers run per test, so each test gets its own started activity and recycler.
     */
    private final Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().visible().get();
    private final RecyclerView recycler = dashboard.findViewById(R.id.recycler);

    private TextView tile(int position) {
        // A measure spec of 0 is UNSPECIFIED with no size. Together with the 480 by 2000 layout it
        // binds holders for the tiles; without it, findViewHolderForAdapterPosition returns null.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 2000);
        return recycler.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tile_title);
    }

    @Test
    public void listsTheScreensByTheirTitles() {
        // The expected order of the six tiles. The count check below keeps extra tiles, which the
        // loop would not reach, from passing unseen.
        int[] titles = {R.string.Audio487877_activity_title, R.string.Audio488511_activity_title,
                R.string.Audio488533_activity_title, R.string.Audio488574_activity_title,
                R.string.Audio488575_activity_title, R.string.Audio488576_activity_title};

        assertEquals(6, recycler.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(dashboard.getString(titles[i]), tile(i).getText().toString());
        }
    }

    @Test
    public void shareSendsAChooserForTheApp() {
        shadowOf(dashboard).clickMenuItem(R.id.share);

        Intent chooser = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual ACTION_SEND intent in its EXTRA_INTENT extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the listening_to format filled with the app's name.
        assertEquals(dashboard.getString(R.string.listening_to, dashboard.getString(R.string.app_name)),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aboutShowsTheAppsDialog() {
        shadowOf(dashboard).clickMenuItem(R.id.about);

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
