/*
 * Checks the app's custom views under Robolectric. Each view is built from an attribute set that
 * uses the app's own attribute names. The test then measures, attaches, detaches or presses the
 * view and reads the result. A per-test activity supplies the context, and tests that need
 * ancestors set a FrameLayout as its content so the views have a parent chain. The span-count test
 * runs at a fixed 720dp mdpi configuration, so dp and px match one to one.
 */
package com.mivorio.dev800077.app920601;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class CustomControlsTest {

    /**
     * Built and moved through create, start and resume once per test, since JUnit makes a new
     * instance of this class for each test method.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Takes alternating attribute names and values, so ("fixedDimensions", "width") adds one
     * attribute. An odd count throws on the missing value, and no arguments give an empty set.
     */
    private AttributeSet attrs(String... nameValues) {
        org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        for (int i = 0; i < nameValues.length; i += 2) {
            builder.addAttribute(attrId(nameValues[i]), nameValues[i + 1]);
        }
        return builder.build();
    }

    /**
     * Reads the int constant of the app's R.attr field by reflection, so a misspelled name fails
     * the test with an AssertionError instead of quietly adding a wrong attribute.
     */
    private static int attrId(String name) {
        try {
            return R.attr.class.getField(name).getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aspectRatioImageViewTakesItsHeightFromTheWidth() {
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs("fixedDimensions", "width"));
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        // The 5 px top and 5 px bottom padding are part of the expected height.
        view.setPadding(0, 5, 0, 5);

        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        assertEquals(300, view.getMeasuredWidth());
        // The expected 160 is 300 px of width at the bitmap's 200:100 ratio, which is 150 px, plus
        // 10 px of vertical padding.
        assertEquals(160, view.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewKeepsToItsAncestorsCap() {
        FrameLayout root = new FrameLayout(activity);
        // Gives the root the id that the capped view names as its parentViewId, while the second
        // view names an id no ancestor has.
        root.setId(R.id.recycler);
        activity.setContentView(root, new ViewGroup.LayoutParams(400, 400));
        AspectRatioImageView capped = new AspectRatioImageView(activity,
                attrs("fixedDimensions", "width", "parentViewId", "@id/recycler", "widthRatio", "0.5"));
        AspectRatioImageView noSuchAncestor = new AspectRatioImageView(activity,
                attrs("fixedDimensions", "width", "parentViewId", "@id/music_controls", "widthRatio", "0.5"));
        // Both views get the same bitmap and the same 300 px exact width, so only the ancestor id
        // differs; the expected 150 for the second is the uncapped 300 px at the 2:1 ratio.
        for (AspectRatioImageView view : new AspectRatioImageView[] {capped, noSuchAncestor}) {
            view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                    Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
            // Added before measuring so each view has the ancestors its cap lookup walks.
            root.addView(view);
            view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        }

        // Half of the 400 px ancestor caps the width, and the height follows the capped width.
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(100, capped.getMeasuredHeight());
        // The walk ends at the window's root when no ancestor has the id.
        assertEquals(150, noSuchAncestor.getMeasuredHeight());
    }

    @Test
    public void tintableImageViewTintFollowsItsState() {
        // The color state list gives white when no listed state applies and the accent color when
        // pressed; both are applied as SRC_IN filters and compared by value.
        TintableImageView view = new TintableImageView(activity, attrs("tintList", "@color/tile_icon_tint"));
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        // Pressing changes only the view's drawable state, so the filter has to follow state
        // changes for the next assertion to hold.
        view.setPressed(true);

        assertEquals(new PorterDuffColorFilter(activity.getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN),
                view.getColorFilter());
    }

    @Test
    public void slidingPanelHidesWhenItsAnimationEnds() {
        SlidingPanel panel = new SlidingPanel(activity, attrs("animationDuration", "500"));

        // Calls the listener directly with a null animation instead of running one, so hiding the
        // panel must not depend on the argument.
        panel.animationListener.onAnimationEnd(null);

        assertEquals(View.GONE, panel.getVisibility());
    }

    /**
     * At mdpi one dp is one pixel, so the 720 px widths below match the configured screen width.
     */
    @Test
    @Config(qualifiers = "w720dp-h1280dp-mdpi")
    public void columnGridKeepsItsSpanCountForTheWidthOnEachAttach() {
        RecyclerView recycler = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recycler.setLayoutManager(manager);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);

        // Runs attach, measure, layout and detach twice, so the span count is checked after a
        // re-attach as well as after the first attach.
        for (int attach = 0; attach < 2; attach++) {
            root.addView(recycler, new FrameLayout.LayoutParams(720, ViewGroup.LayoutParams.MATCH_PARENT));
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 720, 1280);
            // Fires the global-layout callbacks by hand after layout, because the span count is
            // read only once these callbacks have run.
            root.getViewTreeObserver().dispatchOnGlobalLayout();
            // A reference width of 360 px over 3 columns targets 120 px a span: 720 px gives 6.
            assertEquals(6, manager.getSpanCount());
            // Removing the recycler lets the next pass add it again; a view that still has a
            // parent cannot be added to another.
            root.removeView(recycler);
        }
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        // An empty attribute set is enough for this view.
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity, attrs());
        RecyclerView.Adapter<?> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                // With no items no holders are bound, so the adapter is checked only by identity.
                return 0;
            }
        };
        recycler.setAdapter(adapter);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(recycler);
        assertSame(adapter, recycler.getAdapter());

        // Removing it from the attached root detaches it from the window, and that detach is
        // expected to clear the adapter.
        root.removeView(recycler);

        assertNull(recycler.getAdapter());
    }
}
