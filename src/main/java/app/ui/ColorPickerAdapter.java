/*
 * Adapter that shows each preset color from the rgb_presets resource array as one image. Each view
 * loads the rgb layered drawable and tints only its rgb_color_selected layer. getHexColor turns a
 * preset into six hex digits.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.garreno.si_comfort.R;

public class ColorPickerAdapter extends BaseAdapter {

    private Context context;
    private int[] colors;

    public ColorPickerAdapter(Context context) {
        super();
        this.context = context;
        this.colors = context.getResources().getIntArray(R.array.rgb_presets);
    }

    // Drops the first two hex digits of the formatted color value
    public String getHexColor(int index) {
        // An opaque color such as 0xFF3366CC is formatted as unsigned "FF3366CC", and substring(2)
        // leaves "3366CC".
        return String.format("%06X", colors[index]).substring(2);
    }

    @Override
    public int getCount() {
        return colors.length;
    }

    @Override
    public Object getItem(int i) {
        return colors[i];
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ImageView imageView;

        if (view == null) {
            // A new view is configured only when there is no recycled one to reuse.
            imageView = new ImageView(this.context);
            imageView.setAdjustViewBounds(true);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else {
            imageView = (ImageView) view;
        }

        // The resource is set again on every bind, so a recycled view starts from the base
        // drawable before it is tinted.
        imageView.setImageResource(R.drawable.rgb);

        // mutate gives this view its own drawable state, so tinting it does not change other views
        // loaded from the same resource.
        LayerDrawable drawable = (LayerDrawable) imageView.getDrawable().mutate();
        GradientDrawable shape = (GradientDrawable) drawable.findDrawableByLayerId(R.id.rgb_color_selected);

        shape.setColor(this.colors[i]);

        return imageView;
    }
}
