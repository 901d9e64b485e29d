package com.melsanor.vuebean;

import com.melsanor.model.Document2;

/**
 * A document imported into a VueBean besides its own: a 3D mockup here, an overlay drawing in the
 * subclass {@link Overlay}. It owns its document and destroys it with {@link #dispose()}.
 */
public class ImportedFile
{
    private long id;
    private final Document2 document;

    /**
     * Creates a mockup; the document is kept under the mockup index.
     */
    public ImportedFile(int mockupIndex, Document2 document)
    {
        // The mockup index also serves as the ID.
        this((long) mockupIndex, document);
        // A null document is allowed; it is then not given the index.
        if (document != null)
            document.setDocumentIndex(mockupIndex);
    }

    protected ImportedFile(long id, Document2 document)
    {
        this.id = id;
        this.document = document;
    }

    public Document2 getDocument()
    {
        return document;
    }

    public long getID()
    {
        return id;
    }

    public void setID(long id)
    {
        this.id = id;
    }

    public boolean isOverlay()
    {
        return false;
    }

    public boolean isMockup()
    {
        return !isOverlay();
    }

    /**
     * Returns the page of the document that is shown.
     */
    public int getCurrentPageIndex()
    {
        return document.getCurrentPageNumber();
    }

    /**
     * Makes a copy for the clone of the bean that shares the server document.
     */
    public ImportedFile createClientClone(VueBean bean, boolean modelClone)
    {
        // The copy keeps the ID, so it refers to the same import.
        return new ImportedFile(getID(), document.createClientClone(bean, modelClone));
    }

    /**
     * Makes a copy for the clone of the bean with its own copy of the document on the server; its
     * document is null when the server could not clone the document.
     */
    public ImportedFile createServerClone(VueBean bean)
    {
        // The document may come back null; dispose allows for that.
        return new ImportedFile(getID(), document.createServerClone(bean));
    }

    /**
     * Destroys the document.
     */
    public void dispose()
    {
        // The document is null when none was given or a server clone failed.
        if (document != null)
            document.destroy();
    }
}
