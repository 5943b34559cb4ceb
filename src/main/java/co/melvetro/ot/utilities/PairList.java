/*
 * An ArrayList of key/value Pairs that also indexes positions by key, so get(key) is a hash lookup
 * instead of a scan. Appending at the end records one map entry; any other insert or removal
 * rebuilds the whole map from the list, and clear empties both.
 */
package co.melvetro.ot.utilities;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

public class PairList<K, V> extends ArrayList<Pair<K, V>>
{
	/**
	 * Maps each key to its position; for duplicate keys the highest position wins, e.g. after
	 * add("a",1) and add("a",2) get("a") returns 2.
	 */
	private final HashMap<K, Integer> keyIndexMap = new HashMap<>();

	public void add(K key, V value)
	{
		add(new Pair<>(key, value));
	}

	@Override
	public boolean add(Pair<K, V> pair)
	{
		// Routing through add(int, Pair) at size() keeps the index bookkeeping in one place.
		add(size(), pair);
		return true;
	}

	@Override
	public void add(int index, Pair<K, V> pair)
	{
		super.add(index, pair);
		// Inserting before the end shifts the following indices
		if (index == size() - 1)
			keyIndexMap.put(pair.first, index);
		else
			updateKeyIndexMap();
	}

	public void add(int index, K key, V value)
	{
		add(index, new Pair<>(key, value));
	}

	@Override
	public boolean addAll(int index, Collection<? extends Pair<K, V>> c)
	{
		boolean res = super.addAll(index, c);
		updateKeyIndexMap();
		return res;
	}

	@Override
	public boolean addAll(Collection<? extends Pair<K, V>> c)
	{
		boolean res = super.addAll(c);
		updateKeyIndexMap();
		return res;
	}

	@Override
	public void replaceAll(UnaryOperator<Pair<K, V>> operator)
	{
		throw new Error("Not implemented");
	}

	@Override
	public boolean remove(Object o)
	{
		if (!(o instanceof Pair))
			return false;
		// Removal matches by Pair.equals, so any Pair with equal first and second removes the
		// first such entry.
		@SuppressWarnings("unchecked") Pair<K, V> p = (Pair<K, V>)o;
		boolean res = super.remove(p);
		updateKeyIndexMap();
		return res;
	}

	@Override
	public Pair<K, V> remove(int index)
	{
		Pair<K, V> p = super.remove(index);
		updateKeyIndexMap();
		return p;
	}

	@Override
	public boolean removeAll(Collection<?> c)
	{
		boolean res = super.removeAll(c);
		updateKeyIndexMap();
		return res;
	}

	@Override
	protected void removeRange(int fromIndex, int toIndex)
	{
		super.removeRange(fromIndex, toIndex);
		updateKeyIndexMap();
	}

	@Override
	public boolean removeIf(Predicate<? super Pair<K, V>> filter)
	{
		boolean result = super.removeIf(filter);
		updateKeyIndexMap();
		return result;
	}

	@Override
	public void clear()
	{
		super.clear();
		keyIndexMap.clear();
	}

	private void updateKeyIndexMap()
	{
		keyIndexMap.clear();
		for (int i = 0; i < size(); i++)
			keyIndexMap.put(getKey(i), i);
	}

	/**
	 * Returns null both for an unknown key and for a key whose stored value is null.
	 */
	public V get(K key)
	{
		Integer index = keyIndexMap.get(key);
		return index != null ? getValue(index) : null;
	}

	public V getValue(int position)
	{
		return get(position).second;
	}

	public K getKey(int position)
	{
		return get(position).first;
	}

}
