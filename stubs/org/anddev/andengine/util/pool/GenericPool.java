// Stand-in for AndEngine GLES1 (not its source): a stack of reusable items, allocated in batches when it runs empty.
package org.anddev.andengine.util.pool;

import java.util.Stack;

public abstract class GenericPool<T> {
	private final Stack<T> mAvailableItems = new Stack<T>();
	private final int mGrowth;

	public GenericPool() {
		this(0, 1);
	}

	public GenericPool(final int pInitialSize, final int pGrowth) {
		this.mGrowth = pGrowth;
		// Calls the subclass's onAllocatePoolItem from here, as the callers expect (SnowGenerator, ScoreGenerator).
		this.batchAllocatePoolItems(pInitialSize);
	}

	protected abstract T onAllocatePoolItem();

	protected void onHandleObtainItem(final T pItem) {
	}

	protected void onHandleRecycleItem(final T pItem) {
	}

	public synchronized T obtainPoolItem() {
		if (this.mAvailableItems.isEmpty()) {
			this.batchAllocatePoolItems(this.mGrowth);
		}
		// With growth 0 an empty pool stays empty: EmptyStackException.
		final T item = this.mAvailableItems.pop();
		this.onHandleObtainItem(item);
		return item;
	}

	public synchronized void recyclePoolItem(final T pItem) {
		if (pItem == null) {
			throw new IllegalArgumentException("Cannot recycle null item!");
		}
		this.onHandleRecycleItem(pItem);
		this.mAvailableItems.push(pItem);
	}

	private void batchAllocatePoolItems(final int pCount) {
		for (int i = 0; i < pCount; i++) {
			this.mAvailableItems.push(this.onAllocatePoolItem());
		}
	}
}
