/*
 * Holds items in an unsorted list guarded by a ReadWriteActionLock and finds the smallest item
 * with the comparator on every peek or poll, so items whose priority changes while queued are
 * ordered by their current state. offer just appends, while peek and poll scan the whole list.
 */
package co.melvetro.ot.utilities;

import co.melvetro.ot.threading.ReadWriteActionLock;

import java.util.AbstractQueue;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

/**
 * A priority queue that can be updated even when the queue items are already in the queue.
 *
 * @param <T> The type of the items in the queue.
 */
public class UpdatablePriorityQueue<T> extends AbstractQueue<T>
{

	private final ArrayList<T> queue = new ArrayList<>();

	private final ReadWriteActionLock rwl = new ReadWriteActionLock();

	private final Comparator<? super T> comparator;

	public UpdatablePriorityQueue(Comparator<? super T> comparator)
	{
		this.comparator = comparator;
	}

	@Override
	public Iterator<T> iterator()
	{
		ArrayList<T> snapshot = rwl.readAction(() -> new ArrayList<>(queue));
		Iterator<T> it = snapshot.iterator();
		// Iterates a snapshot taken under the read lock; remove() drops the last returned item
		// from both the snapshot and the live queue.
		return new Iterator<T>()
		{
			private T last;

			@Override
			public boolean hasNext()
			{
				return it.hasNext();
			}

			@Override
			public T next()
			{
				last = it.next();
				return last;
			}

			@Override
			public void remove()
			{
				it.remove();
				T el = last;
				rwl.writeAction(() -> queue.remove(el));
			}
		};
	}

	@Override
	public int size()
	{
		return rwl.readAction(queue::size);
	}

	@Override
	public boolean offer(T t)
	{
		rwl.writeAction(() -> queue.add(t));
		return true;
	}

	@Override
	public T poll()
	{
		return rwl.writeAction(() ->
		{
			T el = peek();
			if (el != null)
				queue.remove(el);
			return el;
		});
	}

	@Override
	public T peek()
	{
		return rwl.readAction(() ->
		{
			if (queue.isEmpty())
				return null;
			T lowest = queue.get(0);
			for (int i = 1; i < queue.size(); i++)
			{
				// The strict comparison keeps the earliest-inserted item among equals, e.g. with
				// priorities [2, 1, 1] the item at position 1 is returned.
				if (comparator.compare(queue.get(i), lowest) < 0)
				{
					lowest = queue.get(i);
				}
			}
			return lowest;
		});
	}
}
