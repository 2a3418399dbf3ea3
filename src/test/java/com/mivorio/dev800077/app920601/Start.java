package com.mivorio.dev800077.app920601;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;

import audiohost.AudioHostStub;

/**
 * The start command (README): Robolectric is the Android host here. It starts the audio host
 * stand-in unless it runs already, launches the launcher activity, plays the host's part for
 * services (ServiceHost), prints what the screen shows and
 * writes target/NAME.png. With -Dopen=N it then taps dashboard entry N and does the same for that
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * Built with the test instance, before start() runs, so the AsyncTask executor, mounted
     * storage and cleared statics are in place before any activity exists.
     */
    private final ServiceHost host = new ServiceHost();

    @Test
    public void start() throws Exception {
        try {
            // BindException means the port is already in use; the run then uses whatever listens
            // there.
            new AudioHostStub(AudioHostStub.DEFAULT_PORT, "Mivorio Live", 64, 100).start();
        } catch (BindException alreadyRunning) {
            // The audio host stand-in was started by hand.
        }
        Activity dashboard = Robolectric.buildActivity(Dashboard.class).setup().visible().get();
        // Showing first also lays out the dashboard's RecyclerView; without it the view holder
        // looked up below would be null.
        show(dashboard, "dashboard");
        String open = System.getProperty("open");
        if (open != null) {
            RecyclerView recycler = dashboard.findViewById(R.id.recycler);
            // A non-numeric value throws NumberFormatException, and a position with no laid-out
            // row gives a null holder.
            recycler.findViewHolderForAdapterPosition(Integer.parseInt(open)).itemView.performClick();
            Intent intent = shadowOf(dashboard).getNextStartedActivity();
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().visible().get();
            // Delivers the services' starts and runs their work and AsyncTasks, so the screen has
            // its data before it is printed.
            host.settle();
            show(activity, screen.getSimpleName());
        }
    }

    private void show(Activity activity, String name) throws IOException {
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // The exact specs force the 480x800 size whatever the views ask for; the bitmap below uses
        // the same size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("== " + activity.getTitle());
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws
        // FileNotFoundException.
        File png = new File("target", name + ".png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("(picture: " + png.getPath() + ")");
    }

    private static void print(View view) {
        // isShown is false when the view or any ancestor is not visible, so hidden texts are
        // skipped.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
