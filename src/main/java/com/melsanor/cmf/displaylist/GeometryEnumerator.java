/*
 * Enumerates, one ahead, the geometries built from display list records starting at a given node.
 * The constructor positions the iterator and fills next, and each nextElement hands out the held
 * geometry and then advances, so hasMoreElements is only a null check. advance filters records by
 * mask and layout flags, and it looks up layout and clip again only when the header size or the
 * proxy length changes. It then runs each record through one of two builders in turn.
 */
package com.melsanor.cmf.displaylist;

import com.melsanor.cmf.DisplayOptions;
import com.melsanor.cmf.model.LayoutRecord;
import com.melsanor.cmf.model.Thickness;
import com.melsanor.cmf.records.MetaRecord;
import com.melsanor.cmf.records.RecordHeader;
import com.melsanor.core.Pan2DGeometry;
import com.melsanor.core.Pan2DGeometryPool;

import java.io.IOException;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerator providing the Pan2DGeometry objects built from the display list
 * records, starting at a given node.
 */
class GeometryEnumerator implements Enumeration {
	/**
	 * Records whose mask shares no bit with this value are skipped.
	 */
	private static final int FLAG_MASK = 0x8019F;

	private DisplayCache cache;

	private DisplayOptions options;
	private GeometryBuilder firstBuilder;
	private GeometryBuilder secondBuilder;
	private boolean useFirst = true;

	private RecordIterator iterator = null;
	private Pan2DGeometry next = null;
	private LayoutRecord layout = new LayoutRecord();
	private LayoutRecord layoutRecord = null;
	private int lastSize = -1;

	private boolean finished = false;
	private com.melsanor.cmf.displaylist.RecordHeader clip = null;
	private int currentNode = -1;

	GeometryEnumerator(DisplayListManager2 displayList, DisplayOptions options, int master) {
		this.cache = new DisplayCache(displayList);
		this.options = options;

		seek(master);
	}

	private DisplayCache getContext() {
		return cache;
	}

	private void seek(int leftNode) {
		iterator = getContext().getLeftNode(leftNode);
		try {
			advance();
		} catch (Exception exception) {
			throw new NoSuchElementException(exception.toString());
		}
	}

	/**
	 * Scans forward to the next record that yields geometry and stores it in next; when the
	 * iterator runs out, next stays null and the enumeration ends.
	 */
	private void advance() throws IOException, InterruptedException {
		// Alternate between two builders so the returned geometry is not reused by the next one
		GeometryBuilder builder = useFirst ? getFirstBuilder() : getSecondBuilder();
		useFirst = !useFirst;

		DisplayCache cache = getContext();

		boolean styleChange = false;
		boolean clipChange = false;
		while (iterator.hasNext()) {
			RecordProxy proxy = iterator.next();
			RecordHeader header = cache.readRecords(proxy);
			int mask = header.getMaskBit();

			if ((mask & FLAG_MASK) <= 0)
				continue;

			// The layout record is looked up again only when the header size differs from the last
			// one seen.
			if (header.getSize() != lastSize) {
				layoutRecord = cache.lookupPath(header);
				lastSize = header.getSize();
				styleChange = true;
			}

			// Layouts with either 0x30 bit set produce no geometry.
			if ((layoutRecord.getCount() & 0x30) > 0)
				continue;

			boolean isText = layoutRecord.getFlagsB() != 0 &&
				cache.getPointInfo(layoutRecord) != null && cache.getPointInfo(layoutRecord).hasFill();

			MetaRecord metaRecord = cache.readMetaRecord(proxy, header);
			Thickness style = cache.getStyleInfo(layoutRecord);

			// The clip is read again only when the proxy length changes.
			if (currentNode != proxy.getLength()) {
				currentNode = proxy.getLength();
				clip = getContext().readClip(currentNode);
				clipChange = true;
			}

			builder.configure(isText, style, clip != null ? clip.getTransform() : null);
			metaRecord.accept(builder);
			Pan2DGeometry result = builder.getResult();

			if (result == null)
				continue;

			// The layout used for the layer index is refreshed only after a style or clip change
			// in this call, with the clip's style applied when a clip is present.
			if (clipChange || styleChange) {
				layout.copyFrom(layoutRecord);
				if (clip != null)
					layout = cache.applyStyle(layout, clip);
				styleChange = false;
				clipChange = false;
			}

			result.setLayerIndex(layout.getWidth());
			next = result;
			break;
		}
	}

	@Override
	public boolean hasMoreElements() {
		return next != null;
	}

	@Override
	public Object nextElement() {
		Pan2DGeometry result = next;
		next = null;
		try {
			advance();
		} catch (Exception exception) {
			throw new NoSuchElementException(exception.toString());
		}
		return result;
	}

	private GeometryBuilder getFirstBuilder() {
		if (firstBuilder == null)
			firstBuilder = new GeometryBuilder(new Pan2DGeometryPool());

		return firstBuilder;
	}

	private GeometryBuilder getSecondBuilder() {
		if (secondBuilder == null)
			secondBuilder = new GeometryBuilder(new Pan2DGeometryPool());

		return secondBuilder;
	}
}
