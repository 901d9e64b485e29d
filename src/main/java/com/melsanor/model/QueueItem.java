/*
 * Wraps one geometry entity with the state that ItemQueue uses to schedule it. ItemQueue.push
 * orders items by priority and marks them queued, takeNext and takeByType skip busy items and
 * match getSpan against a requested type, and removeByMask tests the current flags.
 */
package com.melsanor.model;

import com.melsanor.geom3d.GeomShape;
import com.melsanor.geom3d.GeomSolid;
import com.melsanor.geom3d.GeometryEntity;

/**
 * The queue item for placement on the ItemQueue.
 *
 */
class QueueItem {
	private GeometryEntity shape = null;
	private int index;
	private double priority = 0;
	private byte flags = 0;
	/**
	 * Gathers every flag ever added; reset clears flags but not allFlags, so this keeps the
	 * history across resets.
	 */
	private byte allFlags = 0;
	private double offset = 0;
	private double extent = 0;
	private boolean busy = false;
	private boolean shape3d;
	private boolean flagged = false;
	private int rank = 0;
	private boolean active = true;
	private boolean queued = false;
	
	QueueItem(GeometryEntity shape, int index) {
		this.shape = shape;
		this.index = index;
		// Worked out once at construction, so it does not follow later changes to the shape.
		this.shape3d = (shape instanceof GeomShape) || (shape instanceof GeomSolid);
	}

	void addFlags(byte flags) {
		this.flags |= flags;
		this.allFlags |= flags;
	}

	byte getFlags() {
		return flags;
	}

	byte getAllFlags() {
		return allFlags;
	}
	
	final GeometryEntity getShape() {
		return shape;
	}

	final boolean isShape3D() {
		return shape3d;
	}

	final int getShapeId() {
		return shape.getTypeCode();
	}

	final int getIndex() {
		return index;
	}

	/**
	 * Example: type code 7 and index 3 give a span of 4, which ItemQueue.takeByType compares with
	 * the requested type.
	 */
	final int getSpan() {
		return shape.getTypeCode() - getIndex();
	}
	
	final double getExtent() {
		return extent;
	}
	
	final void setExtent(double extent) {
		this.extent = extent;
	}
	
	final double getOffset() {
		return offset;
	}
	
	final void setOffset(double offset) {
		this.offset = offset;
	}
	
	final double getPriority() {
		return priority;
	}
	
	final void setPriority(double priority) {
		this.priority = priority;
	}
	
	final void setBusy(boolean busy) {
		this.busy = busy;
	}
	
	final boolean isBusy() {
		return busy;
	}
	
	@Override
	public String toString() {
		return "[ type = " + flags + ", " + getShapeId() + ", " + priority + ", " + extent + "]";
	}
	
	/**
	 * Resets the qItem to starting state without changing the state's
	 * of any permanent qualities of the item.
	 */
	public void reset() {
		// Rank, busy, active, queued, offset, extent and allFlags keep their values.
		priority = 0;
		flags = 0;
		flagged = false;
	}

	final void setFlagged(boolean sweep) {
		this.flagged = sweep;
	}
	
	final boolean isFlagged() {
		return flagged;
	}
	
	final void setRank(int rank) {
		this.rank = rank;
	}
	
	final int getRank() {
		return rank;
	}
	
	final void deactivate() {
		this.active = false;
	}
	
	final boolean isActive() {
		return active;
	}

	/**
	 * ItemQueue keeps this in step: push sets it and ignores items already marked, while take and
	 * remove clear it.
	 */
	final void setQueued(boolean queued) {
		this.queued = queued;
	}
	
	final boolean isQueued() {
		return queued;
	}
}
