/*
 * An ArrayAdapter for dropdowns whose filter ignores the typed text and always offers the full
 * list of entries. getValueIndex() maps a displayed item back to its position in the array.
 */
package co.melvetro.views.material;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

public class MaterialSpinnerAdapter<T> extends ArrayAdapter<T> {

    private final Filter filter_that_does_nothing = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraints) {
            // Every constraint yields the same result, the complete values array, so the dropdown
            // never narrows to matching entries.
            FilterResults results = new FilterResults();
            results.values = values;
            results.count = values.length;
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Refreshing the list each time keeps all entries visible after the auto-complete view
            // runs a filter.
            MaterialSpinnerAdapter.this.notifyDataSetChanged();
        }
    };
    T[] values;

    public MaterialSpinnerAdapter(Context context, int resource, T[] values) {
        super(context, resource, values);
        this.values = values;
    }

    @Override
    public Filter getFilter() {
        return this.filter_that_does_nothing;
    }

    /**
     * This is a linear search that returns the first position whose item equals the argument, so
     * duplicate texts resolve to the earliest one. It returns -1 when nothing matches, and a null
     * argument throws NullPointerException.
     */
    public int getValueIndex(T valueText) {
        for (int i = 0; i < values.length; i++) {
            if (valueText.equals(values[i])) {
                return i;
            }
        }
        return -1;
    }
}
