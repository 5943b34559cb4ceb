/*
 * Keeps a list of distinct listeners of type T and lets subclasses notify or query them. The
 * registration methods lock on the list, and every notification walks a copy of it while holding
 * that lock. By default callbacks are handed to oT.Threading.runOnUiThread; passing false to the
 * constructor runs them on the calling thread instead.
 */
package co.melvetro.ot.utilities;

import co.melvetro.ot.oT;
import co.melvetro.ot.threading.ReadWriteActionLock;
import co.melvetro.ot.threading.ThreadNotifier;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;

@SuppressWarnings("unused")
public abstract class ListenerAware<T>
{
	public interface ListenerQuery<TListener, TResult>
	{
		TResult queryListener(TListener listener);
	}

	protected final transient List<T> listeners = new ArrayList<>();
	private final transient boolean bCallListenersOnUiThread;

	public ListenerAware()
	{
		this(true);
	}

	public ListenerAware(boolean bCallListenersOnUiThread)
	{
		this.bCallListenersOnUiThread = bCallListenersOnUiThread;
	}

	public interface FireListenerAction<T>
	{
		void fireListener(T listener);
	}

	/**
	 * Returns false without adding when an equal listener is already present, so a listener is
	 * registered at most once.
	 */
	public boolean addListener(T listener)
	{
		synchronized (listeners)
		{
			if (!listeners.contains(listener))
				return listeners.add(listener);
			return false;
		}
	}

	public boolean hasListener(T listener)
	{
		synchronized (listeners)
		{
			return listeners.contains(listener);
		}
	}

	public void removeListener(T listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}

	public List<T> getListeners()
	{
		return listeners;
	}

	/**
	 * When syncObject is given, the UI-thread pass also holds it: a lock belonging to a
	 * ReadWriteActionLock is taken through performLockAction, and any other object by its monitor.
	 * The calling-thread path ignores syncObject.
	 */
	protected void fireListeners(Object syncObject, FireListenerAction<T> action)
	{
		if (bCallListenersOnUiThread)
			oT.Threading.runOnUiThread(() ->
			{

				if (syncObject == null)
					iterateListeners(action);
				else
				{
					if (ReadWriteActionLock.belongsToRwl(syncObject))
						ReadWriteActionLock.performLockAction((Lock) syncObject, () -> iterateListeners(action), true, null);
					else
						synchronized (syncObject)
						{
							iterateListeners(action);
						}
				}
			}); // Generally fire listeners on UI thread
		else
			iterateListeners(action);
	}

	protected void fireListeners(FireListenerAction<T> action)
	{
		fireListeners(null, action);
	}

	/**
	 * In UI-thread mode the caller waits on a ThreadNotifier until the posted pass has filled the
	 * result list, so results come back in listener order.
	 */
	protected <TResult> List<TResult> queryListeners(ListenerQuery<T, TResult> query)
	{
		List<TResult> result = new ArrayList<>();
		if (bCallListenersOnUiThread)
		{
			ThreadNotifier threadNotifier = new ThreadNotifier();
			oT.Threading.runOnUiThread(() ->
			{

				iterateListeners(listener -> result.add(query.queryListener(listener)));
				threadNotifier.sendSignal();
			});
			threadNotifier.waitForSignal();
		}
		else
			iterateListeners(listener -> result.add(query.queryListener(listener)));
		return result;
	}

	private void iterateListeners(FireListenerAction<T> action)
	{
		synchronized (listeners)
		{
			// Copying lets a callback add or remove listeners on the same thread, which the
			// reentrant monitor allows, without disturbing the loop.
			List<T> listenersCopy = new ArrayList<>(listeners);
			for (T listener : listenersCopy)
				action.fireListener(listener);
		}
	}

}
