/*
 * Exercises the app's custom views in Robolectric. It measures an aspect-ratio image in each fit
 * mode, including a width capped by a named ancestor, and checks that a tint follows state changes
 * and explicit tints. It also covers the sliding panel's end-of-fade visibility and its
 * saved-state parcel, the recycler dropping its adapter on detach, and the decode format Glide
 * takes from the app's module. Attribute sets are built in code, so each view sees the same values
 * it would get from XML.
 */
package com.mivorio.dev746621.app851884;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Parcel;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * One resumed activity per test, giving the views a themed context and a window to attach to.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /** An AspectRatioImageView with the given (attr, value) pairs and a 100x50 image. */
    private AspectRatioImageView image(Object... attrs) {
        org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        for (int i = 0; i < attrs.length; i += 2) {
            builder.addAttribute((Integer) attrs[i], (String) attrs[i + 1]);
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, builder.build());
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(100, 50);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void aspectRatioImageFitsWidthHeightOrBoth() {
        // Both sides are exact at 300, so the view keeps the width and derives the height: 300 *
        // 50 / 100 = 150.
        AspectRatioImageView both = image(R.attr.fitMode, "3");
        both.measure(exactly(300), exactly(300));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        // Height is fixed at 100, so the width follows the ratio: 100 * 100 / 50 = 200, within the
        // AT_MOST limit of 1000.
        AspectRatioImageView height = image(R.attr.fitMode, "2");
        height.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), exactly(100));
        assertEquals(200, height.getMeasuredWidth());

        // the nearest ancestor with ratioParentId caps the width: 400 * 0.5 - 20 padding = 180
        AspectRatioImageView width = image(R.attr.fitMode, "1", R.attr.ratioParentId, "@id/toolbar", R.attr.widthRatio, "0.5");
        width.setPadding(10, 0, 10, 0);
        FrameLayout parent = new FrameLayout(activity);
        parent.setId(R.id.toolbar);
        // The parent is never measured; the 400 given in its layout params is the width the cap is
        // taken from.
        parent.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        parent.addView(width);
        width.measure(exactly(480), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(480, width.getMeasuredWidth());
        // The measured width stays at the exact 480, but the height comes from the capped 180: 180
        // * 50 / 100 = 90.
        assertEquals(90, width.getMeasuredHeight());

        // With no attributes the view keeps both exact sizes, so the height stays 300 and is not
        // derived from the ratio.
        AspectRatioImageView plain = image();
        plain.measure(exactly(300), exactly(300));
        assertEquals(300, plain.getMeasuredHeight());

        // no ancestor has the id: the search ends at the window's root and nothing caps the size
        AspectRatioImageView orphan = image(R.attr.fitMode, "1", R.attr.ratioParentId, "@id/refresh", R.attr.widthRatio, "0.5");
        activity.setContentView(orphan);
        orphan.measure(exactly(480), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Without a matching ancestor, widthRatio is not applied and the height follows the full
        // width: 480 * 50 / 100 = 240.
        assertEquals(240, orphan.getMeasuredHeight());
    }

    @Test
    public void tintableImageRetintsOnStateChange() {
        // A state list whose color differs between enabled and disabled, so a re-tint on state
        // change can be observed.
        String colors = "@color/abc_primary_text_disable_only_material_light";
        TintableImageView view = new TintableImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.tint, colors).build());
        ColorStateList list = AppCompatResources.getColorStateList(activity, R.color.abc_primary_text_disable_only_material_light);
        // The expected colors are read from the same list for the view's current drawable state,
        // and the filter must use SRC_IN.
        int enabled = list.getColorForState(view.getDrawableState(), 0);
        assertEquals(new PorterDuffColorFilter(enabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        // Disabling changes the drawable state; the view must rebuild its filter without any
        // explicit tint call.
        view.setEnabled(false);
        int disabled = list.getColorForState(view.getDrawableState(), 0);
        assertNotEquals(enabled, disabled);
        assertEquals(new PorterDuffColorFilter(disabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        // An explicit single-color list and mode replace the XML tint.
        view.setTint(ColorStateList.valueOf(0xff00ff00), PorterDuff.Mode.MULTIPLY);
        assertEquals(new PorterDuffColorFilter(0xff00ff00, PorterDuff.Mode.MULTIPLY), view.getColorFilter());
        // A null list removes the filter altogether.
        view.setTint(null, PorterDuff.Mode.SRC_IN);
        assertNull(view.getColorFilter());
    }

    @Test
    public void slidingPanelHidesAfterItsFadeAndKeepsItsSavedValue() {
        SlidingPanel panel = new SlidingPanel(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build());
        // The end callback is called directly, with no animation run, to check that finishing the
        // fade leaves the panel GONE.
        panel.animationListener.onAnimationEnd(null);
        assertEquals(View.GONE, panel.getVisibility());

        Parcel parcel = Parcel.obtain();
        // Builds the parcel layout SavedState reads: the superclass state first, then the int
        // value.
        new View.BaseSavedState(View.BaseSavedState.EMPTY_STATE).writeToParcel(parcel, 0);
        parcel.writeInt(7);
        parcel.setDataPosition(0);
        SlidingPanel.SavedState state = SlidingPanel.SavedState.CREATOR.createFromParcel(parcel);
        assertEquals(7, state.savedValue);
        Parcel copy = Parcel.obtain();
        // Writing and reading again must give back the same value, so read and write keep the same
        // field order.
        state.writeToParcel(copy, 0);
        copy.setDataPosition(0);
        assertEquals(7, SlidingPanel.SavedState.CREATOR.createFromParcel(copy).savedValue);
    }

    @Test
    public void audioListDropsItsAdapterWhenDetached() {
        // The theme is set before inflating, as the layout's views need the app theme.
        activity.setTheme(R.style.AppTheme);
        activity.setContentView(R.layout.audio_main);
        RecyclerView list = activity.findViewById(R.id.recycler);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            @Override public int getItemCount() { return 1; }
        };
        list.setAdapter(adapter);
        assertSame(adapter, list.getAdapter());
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideModuleFromTheManifestDecodesArgb8888() throws Exception {
        // The decode format is private in Glide, so it is read by reflection; Glide.get builds the
        // instance from the module declared in the manifest.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(Glide.get(activity)));
    }
}
