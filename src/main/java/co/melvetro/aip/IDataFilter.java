package co.melvetro.aip;

import android.content.Context;

/**
 * see usage in @CommonData
 * @param <T> any DataType
 */
public interface IDataFilter<T extends DataType<?>> {
    /**
     * Redeclaring equals here does not force implementations to override Object's identity
     * equality.
     */
    @Override
    boolean equals(Object o);

    /**
     * check if any filter is applied
     * @return if filter is applied
     */
    boolean isAnyFilterActive();

    String getDisabledFilters(Context context);

    String getEnabledFilters(Context context);

    /**
     * check if item matches all filters
     * @param item any data type
     * @return if the item matches all filters
     */
    boolean isItemEnabled(T item);
}
