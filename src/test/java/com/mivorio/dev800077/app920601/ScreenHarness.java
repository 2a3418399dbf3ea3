package com.mivorio.dev800077.app920601;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

import audiohost.AudioHostStub;

/**
 * A screen as the program starts it: the dashboard, a tap on its entry, the services through the
 * host, the audio host stand-in on its port, and the device's media players and metadata readers.
 */
final class ScreenHarness {
    static final int DURATION = 10000;
    /** The stand-in's stream name, which no track has. */
    static final String STREAM_NAME = "Harness Radio";

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceHost host = new ServiceHost();
    final AudioHostStub audioHost;
    ActivityController<? extends Activity> controller;
    Activity screen;

    ScreenHarness() throws IOException {
        audioHost = new AudioHostStub(AudioHostStub.DEFAULT_PORT, STREAM_NAME, 64, 100);
        audioHost.start();
        // Every source plays for DURATION ms; an asset's file is known by its offset in the app.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    /** The asset's metadata, as the device's metadata reader finds it. */
    void assetMetadata(String asset, int key, String value) throws IOException {
        AssetFileDescriptor fd = app.getAssets().openFd(asset);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(fd.getFileDescriptor(),
                fd.getStartOffset(), fd.getLength()), key, value);
        fd.close();
    }

    /** The asset's metadata can't be read on the device. */
    void assetUnreadable(String asset) throws IOException {
        AssetFileDescriptor fd = app.getAssets().openFd(asset);
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(fd.getFileDescriptor(),
                fd.getStartOffset(), fd.getLength()), new IllegalArgumentException("unreadable"));
        fd.close();
    }

    /** Opens the dashboard entry, as a tap on it does. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T open(int entry) throws ClassNotFoundException {
        Activity dashboard = Robolectric.buildActivity(Dashboard.class).setup().visible().get();
        RecyclerView tiles = dashboard.findViewById(R.id.recycler);
        layout(dashboard);
        tiles.findViewHolderForAdapterPosition(entry).itemView.performClick();
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().visible();
        screen = controller.get();
        settle();
        return (T) screen;
    }

    void settle() {
        host.settle();
        layout(screen);
    }

    private static void layout(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 4000);
    }

    View row(int position) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    void tapRow(int position) {
        row(position).performClick();
        settle();
    }

    void click(int viewId) {
        screen.findViewById(viewId).performClick();
        settle();
    }

    /** Long-presses the row and picks the context menu item of the group; false when it's not offered. */
    boolean longPress(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                settle();
                return true;
            }
        }
        return false;
    }

    void option(int itemId) {
        shadowOf(screen).clickMenuItem(itemId);
        settle();
    }

    /** Stops the screen and opens it again, as the program does on a new start. */
    <T extends Activity> T reopen(int entry) throws ClassNotFoundException {
        controller.pause().stop().destroy();
        return open(entry);
    }

    void close() {
        audioHost.stop();
    }
}
