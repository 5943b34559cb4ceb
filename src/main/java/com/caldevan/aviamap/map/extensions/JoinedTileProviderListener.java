/*
 * Combines tile-generation progress from several providers into one listener. Each provider
 * receives its own MemberListener from getNewListener; a member records its state and calls the
 * outer methods, which sum remaining tiles across all members and report a stop only when no
 * member is still generating. Every member start is forwarded, so starts can repeat.
 */
package com.caldevan.aviamap.map.extensions;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class JoinedTileProviderListener implements AggregateTilesOverlay.TileProviderListener
{

	private final List<MemberListener> memberListeners = new ArrayList<>();
	private final AggregateTilesOverlay.TileProviderListener joinedListener;

	public JoinedTileProviderListener(@NonNull AggregateTilesOverlay.TileProviderListener joinedListener)
	{
		this.joinedListener = joinedListener;
	}

	/**
	 * Members are kept for this object's lifetime and are never removed.
	 */
	public AggregateTilesOverlay.TileProviderListener getNewListener()
	{
		MemberListener newListener = new MemberListener();
		memberListeners.add(newListener);
		return newListener;
	}

	@Override
	public boolean includeMemoryTiles()
	{
		return joinedListener.includeMemoryTiles();
	}

	@Override
	public synchronized void onStartGeneratingNewTiles()
	{
		joinedListener.onStartGeneratingNewTiles();
	}

	@Override
	public synchronized void onCountRemainingTilesChanged(int nRemainingTiles)
	{
		// The argument is ignored; the total is recomputed from all members, so 3 and 5 remaining
		// give 8.
		nRemainingTiles = memberListeners.stream().mapToInt(w -> w.tilesRemaining).sum();
		joinedListener.onCountRemainingTilesChanged(nRemainingTiles);
	}

	@Override
	public synchronized void onStoppedGeneratingNewTiles()
	{
		for (MemberListener m : memberListeners)
		{
			// Any member still generating stops the report, so the joined listener hears a stop
			// only after the last one finishes.
			if (m.generatingTilesShouldBeVisible)
				return;
		}
		joinedListener.onStoppedGeneratingNewTiles();
	}

	private class MemberListener implements AggregateTilesOverlay.TileProviderListener
	{
		public volatile boolean generatingTilesShouldBeVisible = false;
		public volatile int tilesRemaining = 0;

		@Override
		public boolean includeMemoryTiles()
		{
			return JoinedTileProviderListener.this.includeMemoryTiles();
		}

		@Override
		public void onStartGeneratingNewTiles()
		{
			generatingTilesShouldBeVisible = true;
			JoinedTileProviderListener.this.onStartGeneratingNewTiles();
		}

		@Override
		public void onCountRemainingTilesChanged(int nRemainingTiles)
		{
			tilesRemaining = nRemainingTiles;
			// The 0 is unused, since the outer method sums the stored counts itself.
			JoinedTileProviderListener.this.onCountRemainingTilesChanged(0);
		}

		@Override
		public void onStoppedGeneratingNewTiles()
		{
			generatingTilesShouldBeVisible = false;
			JoinedTileProviderListener.this.onStoppedGeneratingNewTiles();
		}
	}
}
