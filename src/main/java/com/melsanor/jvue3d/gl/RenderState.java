package com.melsanor.jvue3d.gl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The display lists compiled by the entity renderers, shared by all renderers of a model: entities
 * that use the same geometry with the same options draw the same list. The lists are compiled and
 * deleted by the renderers; this class only keeps their ids.
 */
class RenderState {
	/** CacheKey to Entry */
	private Map entries = new HashMap();

	/** number of lists the model needs, the expected size of the cache */
	private int facetCost = 0;

	/** the bitmaps of the PMI text glyphs */
	private final GlyphCache glyphCache = new GlyphCache();

	/**
	 * A stored list and the number of renderers that use it besides the one that compiled it.
	 */
	private static final class Entry {
		final int list;

		int references = 0;

		Entry(int list) {
			this.list = list;
		}
	}

	/**
	 * @return the list stored for the key, or 0
	 */
	synchronized int lookup(CacheKey key) {
		Entry entry = (Entry) entries.get(key);
		return (entry == null) ? 0 : entry.list;
	}

	/**
	 * Gives the list to draw for a key whose list may not be compiled yet: the list of the key,
	 * else the list of the nearest level of the same geometry and pass, else 0. The key itself
	 * stays uncached, so it is still compiled when its level is reached.
	 */
	synchronized int create(CacheKey key) {
		Entry entry = (Entry) entries.get(key);
		if (entry != null) {
			return entry.list;
		}
		int result = 0;
		int distance = Integer.MAX_VALUE;
		for (Iterator it = entries.entrySet().iterator(); it.hasNext();) {
			Map.Entry next = (Map.Entry) it.next();
			CacheKey other = (CacheKey) next.getKey();
			if (other.matchesExceptLevel(key)
				&& Math.abs(other.getLevel() - key.getLevel()) < distance) {
				distance = Math.abs(other.getLevel() - key.getLevel());
				result = ((Entry) next.getValue()).list;
			}
		}
		return result;
	}

	/**
	 * Stores a compiled list under the key, which must not be changed afterwards.
	 */
	synchronized void store(CacheKey key, int list) {
		entries.put(key, new Entry(list));
	}

	/**
	 * Registers one more renderer that draws the stored list of the key, so the list is kept when
	 * the renderer that compiled it lets it go.
	 */
	synchronized void release(CacheKey key) {
		Entry entry = (Entry) entries.get(key);
		if (entry != null) {
			entry.references++;
		}
	}

	/**
	 * @return the number of renderers that use the list of the key besides the one that
	 *         compiled it
	 */
	synchronized int getReferenceCount(CacheKey key) {
		Entry entry = (Entry) entries.get(key);
		return (entry == null) ? 0 : entry.references;
	}

	/**
	 * Removes the key.
	 *
	 * @return the list of the key, to be deleted by the caller, or 0
	 */
	synchronized int remove(CacheKey key) {
		Entry entry = (Entry) entries.remove(key);
		return (entry == null) ? 0 : entry.list;
	}

	/**
	 * Sets the number of lists the model needs.
	 */
	synchronized void setFacetCost(int cost) {
		this.facetCost = cost;
	}

	/**
	 * Forgets the stored lists.
	 *
	 * @param all true for every list, false for the lists no other renderer uses
	 * @return the lists forgotten, to be deleted by the caller
	 */
	synchronized int[] clear(boolean all) {
		int[] lists = new int[entries.size()];
		int count = 0;
		Map kept = new HashMap(Math.max(16, facetCost * 4 / 3 + 1));
		for (Iterator it = entries.entrySet().iterator(); it.hasNext();) {
			Map.Entry next = (Map.Entry) it.next();
			Entry entry = (Entry) next.getValue();
			if (all || entry.references == 0) {
				lists[count++] = entry.list;
			} else {
				kept.put(next.getKey(), entry);
			}
		}
		entries = kept;
		int[] result = new int[count];
		System.arraycopy(lists, 0, result, 0, count);
		return result;
	}

	GlyphCache getGlyphCache() {
		return glyphCache;
	}
}
