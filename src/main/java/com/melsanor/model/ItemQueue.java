package com.melsanor.model;

import java.util.ArrayList;

/**
 * A queue of QueueItems.
 *
 */
class ItemQueue {
	private final ArrayList items = new ArrayList();
	
	public ItemQueue() {
	}
	
	/**
	 * Returns the first item that is not busy and clears its queued flag; returns null if every
	 * item is busy.
	 */
	public QueueItem takeNext() {
		if (!items.isEmpty()) {
			QueueItem found = null;
			
			for ( int i=0; i<items.size(); i++) {
				QueueItem nextItem = (QueueItem)items.get(i);
				if (!nextItem.isBusy()) {
					found = nextItem;
					items.remove(i);
					found.setQueued(false);
					break;
				}
			}
			return found;
		}
		return null;
	}
	
	/**
	 * Takes the first item in the queue of the given type.
	 * 
	 * @param type the type of item to take from the queue, or -1 for any.
	 * @return The first item in the queue of the given type
	 *         or null if none exists.
	 */
	public QueueItem takeByType(int type) {
		if (!items.isEmpty()) {
			for ( int i=0; i<items.size(); i++) {
				QueueItem qItem = (QueueItem)items.get(i);
				// Busy items are skipped.
				if (!qItem.isBusy() && (qItem.getSpan() == type || type == -1)) {
					items.remove(i);
					qItem.setQueued(false);
					return qItem;
				}
			}
		}
		return null;
	}

	/**
	 * Push a QueueItem onto the queue in priority order
	 * 
	 * @param qItem The item to push.
	 */
	public void push(QueueItem qItem) {
		// Already queued, just ignore.
		if (qItem.isQueued()) {
			return;
		}
		
		// Insert before the first item with a lower priority.
		int index = -1;
		for ( int i=0; i<items.size(); i++) {
			QueueItem currentItem = (QueueItem)items.get(i);
			// Items with equal priority stay first-in first-out, because the new item goes after
			// all of them, e.g. priorities 5,3,3 plus 3 gives 5,3,3,3.
			if (index < 0 && currentItem.getPriority() < qItem.getPriority()) {
				index = i;
			}
		}
		if (index < 0) {
			items.add(qItem);
		}
		else {
			items.add(index, qItem);
		}
		qItem.setQueued(true);
		// notifyAll() requires the caller to hold this queue's monitor, or
		// IllegalMonitorStateException is thrown.
		notifyAll();
	}
	
	public boolean contains(QueueItem qItem) {
		return items.contains(qItem);
	}
	
	public boolean remove(QueueItem qItem) {
		qItem.setQueued(false);
		return items.remove(qItem);
	}
	
	public boolean isEmpty() {
		return items.isEmpty();
	}
	
	public void clear() {
		items.clear();
	}
	
	public int size() {
		return items.size();
	}

	/**
	 * Removes all items for which a mask of flags is set.
	 * NOTE: if an item in the queue is in the busy state
	 * or any of its flags are not a sub set of the mask then 
	 * it is not removed.
	 * 
	 * @param mask The mask off all flags to remove.
	 */
	public void removeByMask(byte mask) {
		// Iterates backwards so removals do not shift the entries still to be checked.
		for (int i=items.size()-1; i>=0; i--) {
			QueueItem item = (QueueItem) items.get(i);
			if (item.isBusy()) {
				continue;
			}
			// Removed only if all of the item's flags lie inside the mask: flags 0x03 with mask
			// 0x01 leave 0x02 and are kept; items with no flags are always removed.
			if ((byte) (item.getFlags() & ~mask) == 0) {
				item.setQueued(false);
				items.remove(item);
			}
		}
	}
}
