/*
 * ArrayAdapter whose rows show chosen positions in light green text and all others in black, in
 * both the closed view and the dropdown.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garreno.si_comfort.R;

import java.util.List;

public class HighlightAdapter extends ArrayAdapter {
    /**
     * Positions to highlight, starting empty; a null element would throw on unboxing in
     * isHighlighted.
     */
    private Integer[] highlighted;

    public HighlightAdapter(Context context, int layoutId, List items) {
        super(context, layoutId, items);
        highlighted = new Integer[]{};
    }

    private boolean isHighlighted(int position) {
        for(Integer i : highlighted) {
            if(i == position) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the given array itself without notifying the adapter, so rows already drawn keep
     * their colour until requested again; a null array makes isHighlighted throw.
     */
    public void setHighlighted(Integer[] toHighlight) {
        highlighted = toHighlight;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast requires the row layout's root view to be a TextView.
        TextView row = (TextView) super.getView(position, convertView, parent);
        row.setTextColor(ContextCompat.getColor(getContext(), isHighlighted(position) ? R.color.light_green : R.color.black));
        return row;
    }
}
