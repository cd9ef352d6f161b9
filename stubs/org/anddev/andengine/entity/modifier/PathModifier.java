// Stand-in for AndEngine GLES1 (not its source): moves an entity along a path of waypoints at an even speed over a duration, reporting each waypoint reached.
package org.anddev.andengine.entity.modifier;

import java.util.ArrayList;

import org.anddev.andengine.entity.IEntity;

public class PathModifier extends BaseEntityModifier {
	private final Path mPath;
	private final IPathModifierListener mPathModifierListener;
	private int mNextWaypointIndex = 0;

	public PathModifier(final float pDuration, final Path pPath, final IEntityModifierListener pEntityModifierListener, final IPathModifierListener pPathModifierListener) {
		super(pDuration, pEntityModifierListener);
		this.mPath = pPath;
		this.mPathModifierListener = pPathModifierListener;
	}

	@Override
	protected void onSetValue(final IEntity pItem, final float pPercentageDone) {
		// With fewer than two points this stub does not fail: no points leave the entity in place
		// and one point puts it there, whereas AndEngine's PathModifier throws at construction.
		final int count = this.mPath.mXs.size();
		if(count == 0) {
			return;
		}
		final float distance = this.mPath.getLength() * pPercentageDone;
		float x = this.mPath.mXs.get(count - 1);
		float y = this.mPath.mYs.get(count - 1);
		float segmentStart = 0;
		for(int i = 0; i < count - 1; i++) {
			final float segmentLength = this.mPath.getSegmentLength(i);
			if(pPercentageDone < 1 && distance < segmentStart + segmentLength) {
				final float t = (segmentLength > 0) ? (distance - segmentStart) / segmentLength : 0;
				x = this.mPath.mXs.get(i) + (this.mPath.mXs.get(i + 1) - this.mPath.mXs.get(i)) * t;
				y = this.mPath.mYs.get(i) + (this.mPath.mYs.get(i + 1) - this.mPath.mYs.get(i)) * t;
				break;
			}
			segmentStart += segmentLength;
		}
		pItem.setPosition(x, y);

		// Waypoint i is reached once the distance travelled covers the path up to it (waypoint 0 on the first update).
		while(this.mNextWaypointIndex < count
				&& (pPercentageDone >= 1 || this.mPath.getLengthTo(this.mNextWaypointIndex) <= distance)) {
			final int waypointIndex = this.mNextWaypointIndex++;
			if(this.mPathModifierListener != null) {
				this.mPathModifierListener.onWaypointPassed(this, pItem, waypointIndex);
			}
		}
	}

	@Override
	public void reset() {
		super.reset();
		this.mNextWaypointIndex = 0;
	}

	public static class Path {
		private final ArrayList<Float> mXs;
		private final ArrayList<Float> mYs;

		/**
		 * Here the capacity only sizes the lists, so more points may be added; AndEngine's Path
		 * keeps arrays of exactly that length.
		 */
		public Path(final int pCapacity) {
			this.mXs = new ArrayList<Float>(pCapacity);
			this.mYs = new ArrayList<Float>(pCapacity);
		}

		public Path to(final float pX, final float pY) {
			this.mXs.add(pX);
			this.mYs.add(pY);
			return this;
		}

		private float getSegmentLength(final int pIndex) {
			final float dx = this.mXs.get(pIndex + 1) - this.mXs.get(pIndex);
			final float dy = this.mYs.get(pIndex + 1) - this.mYs.get(pIndex);
			return (float)Math.sqrt(dx * dx + dy * dy);
		}

		private float getLengthTo(final int pWaypointIndex) {
			float length = 0;
			for(int i = 0; i < pWaypointIndex; i++) {
				length += this.getSegmentLength(i);
			}
			return length;
		}

		private float getLength() {
			return this.getLengthTo(this.mXs.size() - 1);
		}
	}

	public static interface IPathModifierListener {
		public void onWaypointPassed(PathModifier pPathModifier, IEntity pEntity, int pWaypointIndex);
	}
}
