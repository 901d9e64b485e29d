/*
 * A checked exception that carries a long native context handle along with its message; it
 * defaults to 0 and can be replaced after construction.
 */
package com.melsanor.jvueserver.docserver;

public class VcetException extends Exception {
    private long m_vcetContextHandle;

    public VcetException() {
        this(null);
    }

    public VcetException(String message) {
        // When no handle is given, 0 is stored.
        this(message, 0L);
    }

    public VcetException(String message, long vcetHandle) {
        super(message);
        this.m_vcetContextHandle = vcetHandle;
    }

    public void setVcetContextHandle(long handle) {
        this.m_vcetContextHandle = handle;
    }

    public long getVcetContextHandle() {
        return this.m_vcetContextHandle;
    }
}
