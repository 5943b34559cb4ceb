/*
 * Gives every AIP record an id that is exposed in JSON views, and ties equality and hashing to
 * that id alone; ordering is left to each subclass.
 */
package co.melvetro.aip;

import co.melvetro.ot.json.JsonFilter;
import co.melvetro.ot.utilities.SizeOf;

import com.fasterxml.jackson.annotation.JsonView;

import java.util.Objects;

/**
 * Base of all AIP records (airports, navaids, reporting points, runways, polygon types): an id of
 * type T, a memory size estimate and an order given by each subclass.
 *
 * @param <T> data type of the id
 */
public abstract class DataType<T> implements SizeOf, Comparable<DataType<?>> {
    @JsonView({JsonFilter.Expose.class}) public T id;

    @Override
    public abstract int compareTo(DataType<?> other);

    /**
     * Records are equal when they are of the same class and have equal ids.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass() is used rather than instanceof, so records of different subclasses never
        // match, even when their ids are equal.
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(id, ((DataType<?>) o).id);
    }

    @Override
    public int hashCode() {
        // Agrees with equals: equal records share an id and therefore a hash.
        return Objects.hashCode(id);
    }
}
