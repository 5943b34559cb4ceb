/*
 * An ArrayList of Integer that blocks both inherited remove overloads and offers removeIndex and
 * removeValue instead, because with int arguments remove(5) and remove(Integer.valueOf(5)) pick
 * different overloads. It can be built from an int array or any collection, and collector()
 * gathers a stream into one.
 */
package co.melvetro.ot.utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collector;
import java.util.stream.Collectors;

public class IntegerList extends ArrayList<Integer>
{
	public IntegerList()
	{
		super();
	}

	public IntegerList(int capacity)
	{
		super(capacity);
	}

	public IntegerList(int[] ints)
	{
		this(Arrays.stream(ints).boxed().collect(Collectors.toList()));
	}

	public IntegerList(Collection<? extends Integer> c)
	{
		super(c);
	}

	public static Collector<Integer, ?, IntegerList> collector()
	{
		return Collectors.toCollection(IntegerList::new);
	}

	@Override
	public Integer remove(int index)
	{
		throw new UnsupportedOperationException("Use removeValue() or removeIndex() to avoid ambiguity.");
	}

	@Override
	public boolean remove(Object o)
	{
		throw new UnsupportedOperationException("Use removeValue() or removeIndex() to avoid ambiguity.");
	}

	@SuppressWarnings("UnusedReturnValue")
	public Integer removeIndex(int index)
	{
		return super.remove(index);
	}

	public boolean removeValue(int value)
	{
		// Boxing first selects remove(Object), so for [5, 7, 5] removeValue(5) drops only the
		// first 5, giving [7, 5].
		return super.remove(Integer.valueOf(value));
	}
}
