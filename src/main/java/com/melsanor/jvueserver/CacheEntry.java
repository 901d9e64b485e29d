package com.melsanor.jvueserver;

import java.io.Serializable;

/**
 * The Class CacheEntry represents a file in the cache by mapping the
 * remote file name (or key) to the local file name and holding other
 * details about the file.
 *
 */
class CacheEntry implements Serializable {

    /**
     * Both constructors assign every field, so these initial values never survive construction.
     */
    private long m_entryDate = 0;
    private String m_remote = null;
    private String m_local = null;
    private long m_date = 0;
    /**
     * A size of -1 is only ever seen if a caller passes it or sets it.
     */
    private int m_size = -1;

    /**
     * Class constructor.
     *
     * @param entryDate The date the entry was made in the cache.
     * @param remote The remote name/key of the file.
     * @param local The local name of the file.
     * @param date The last modified date of the file.
     * @param size The size of the file in bytes.
     */
    public CacheEntry(long entryDate, String remote, String local, long date, int size) {
        m_entryDate = entryDate;
        m_remote = remote;
        m_local = local;
        m_date = date;
        m_size = size;
    } /* CacheEntry( entryDate, remote, local, date, size) */

    /**
     * Class constructor.
     *
     * @param entry Another cache entry to make a copy from.
     */
    public CacheEntry(CacheEntry entry) {
        // Fields are read through the getters, so a null entry throws NullPointerException here.
        m_entryDate = entry.getEntryDate();
        m_remote = entry.getRemote();
        m_local = entry.getLocal();
        m_date = entry.getDate();
        m_size = entry.getSize();
    } /* CacheEntry( entry ) */

    /**
     * Gets the date the cache entry was made.
     *
     * @return The entry date value.
     */
    public long getEntryDate() {
        return (m_entryDate);
    } /* getEntryDate() */

    /**
     * Gets the remote name/key of the file
     *
     * @return The remote name (or key) of the file
     */
    public String getRemote() {
        return (m_remote);
    } /* getRemote() */

    /**
     * Gets the local name of the file stored in the cache.
     *
     * @return The local name of the file in the cache.
     */
    public String getLocal() {
        return (m_local);
    } /* getLocal() */

    /**
     * Sets the local name of the file in the cache; null is ignored.
     *
     * @param local The new local name of the file.
     */
    public void setLocal(String local) {
        // A null argument leaves the current local name in place.
        if (local != null) {
            m_local = local;
        }
    } /* setLocal( local ) */

    /**
     * Gets the last modified date value of the file.
     *
     * @return The date value of the file.
     */
    public long getDate() {
        return (m_date);
    } /* getDate() */

    /**
     * Sets the date of the file.
     *
     * @param date The new date value for the file.
     */
    public void setDate(long date) {
        m_date = date;
    } /* setDate( date ) */

    /**
     * Gets the size of the file in bytes.
     *
     * @return The file size.
     */
    public int getSize() {
        return (m_size);
    } /* getSize() */

    /**
     * Sets the size of the file in bytes.
     *
     * @param size The new size of the file.
     */
    public void setSize(int size) {
        m_size = size;
    } /* setSize( size ) */

    /**
     * Determines if a cache entry is equal to another cache entry.
     *
     * @param entry Another CacheEntry.
     * @return True if they are the same, false otherwise.
     */
    public boolean equals(CacheEntry entry) {
        // Entry date is not compared. Throws NullPointerException if this entry's remote or local
        // name is null, or if entry is null.
        return m_remote.equals(entry.getRemote())
                && m_local.equals(entry.getLocal())
                && m_date == entry.getDate()
                && m_size == entry.getSize();
    } /* equals( entry ) */

    /**
     * Determines if a cache entry is equal to a remote name.
     *
     * @param remote The remote name (or key) of the file.
     * @return True if the entry remote name matchs the remote name passed in.
     */
    public boolean equals(String remote) {
        // Null-safe: two null remote names are not equal.
        return ((m_remote != null) && (remote != null) && m_remote.equals(remote));
    } /* equals( remote ) */

    /**
     * Determine if two cache entires are equal.
     *
     * @param obj Either a remote name (string) object, or another
     * CacheEntry object.
     * @return True if they are the same, false otherwise.
     */
    public boolean equals(Object obj) {
        // A String argument is matched against the remote name only; any other type is never
        // equal.
        if (obj instanceof String) {
            return (equals((String) obj));
        } else if (obj instanceof CacheEntry) {
            return (equals((CacheEntry) obj));
        }
        return (false);
    } /* equals( obj ) */

    /**
     * Returns a string representation of the cache entry.
     */
    public String toString() {
        // Local name is printed last, after the arrow, even though it is the third field.
        return ("[" + m_entryDate + ", " + m_remote + ", " + m_date + ", " + m_size + " -> " + m_local + "]");
    } /* toString() */
} /* class CacheEntry */
