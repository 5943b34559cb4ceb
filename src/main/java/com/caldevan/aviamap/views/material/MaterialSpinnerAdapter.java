/*
 * Array adapter whose filter never narrows the list. Every filtering pass returns the full
 * original array, so all items stay listed whatever text is typed. getValueIndex finds an item's
 * position using equals.
 */
package com.caldevan.aviamap.views.material;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

public class MaterialSpinnerAdapter<T> extends ArrayAdapter<T> {
    T[] values;
    public MaterialSpinnerAdapter(Context context, int textViewResourceId, T[] objects) {
        super (context, textViewResourceId, objects);
        values = objects;
    }

    @Override
    public Filter getFilter() {
        return filter_that_does_nothing;
    }

    private final Filter filter_that_does_nothing = new Filter() {
        @Override
        protected FilterResults performFiltering (CharSequence constraint) {
            FilterResults lxResult = new FilterResults();
            // The constraint is ignored: results always hold the whole original array and its
            // length.
            lxResult.values = values;
            lxResult.count = values.length;
            return lxResult;
        }

        @Override
        protected void publishResults (CharSequence constraint, FilterResults filterResults) {
            // The results are not applied. The adapter keeps the array it was given, and this call
            // only asks attached views to redraw.
            MaterialSpinnerAdapter.this.notifyDataSetChanged();
        }
    };

    public int getValueIndex(T value) {
        for (int n=0; n < values.length; n++) {
            // Returns the first match, or -1 if there is none. A null value throws here when the
            // array is not empty.
            if (value.equals(values[n])) return n;
        }

        return -1;
    }
}
