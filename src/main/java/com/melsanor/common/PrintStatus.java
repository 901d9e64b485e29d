/*
 * Tracks how far one document has got in printing: the current page, the page count, a status code
 * from the STATUS_ constants and a selection flag. Statuses can be linked into a tree. A parent
 * link lets a cancel reach its children, and an array of child statuses with an index describes a
 * multi-content job. Callers set every field themselves, and nothing here updates the links or the
 * counts.
 */
package com.melsanor.common;

import com.melsanor.core.DocID;

public class PrintStatus
{

public static final int STATUS_PENDINIG = 0;
public static final int STATUS_PRINTING = 1;
public static final int STATUS_OK       = 2;
public static final int STATUS_CANCELED = 3;
public static final int STATUS_FAILED   = 4;

private DocID docID;
private int currentPage;
private int numPages;
private int status;
private boolean selected;
private PrintStatus parentStatus;
private int multiContentIndex;
private PrintStatus[] multiContentStatus;


/**
 * Both page fields stay at -1 until a caller sets them. The docID field is cleared first, then set
 * from the argument.
 */
public PrintStatus(DocID docID)
{
    this.docID   =  null;
    this.currentPage = -1;
    this.numPages = -1;
    this.status = STATUS_PENDINIG;
    this.selected = false;
    this.parentStatus = null;
	this.multiContentIndex = 0;
	this.multiContentStatus = null;
	this.docID = docID;
}

public void setDocID(DocID docID)
{
    this.docID = docID;
}
public DocID getDocID()
{
    return docID;
}

public int getCurrentPage()
{
    return currentPage;
}

public int getNumPages()
{
    return numPages;
}

public int getStatus()
{
    return status;
}

public boolean isSelected()
{
    return selected;
}

public void setCurrentPage(int currentPage)
{
    this.currentPage = currentPage;
}

public void setNumPages(int numPages)
{
    this.numPages = numPages;
}

public void setStatus(int status)
{
    this.status = status;
}

public void setSelected(boolean selected)
{
    this.selected = selected;
}
/**
 *  The parent status; a status counts as canceled
 *  when its parent is canceled.
 */

public void setParentStatus(PrintStatus parent)
{
    parentStatus = parent;
}
public PrintStatus getParentStatus()
{
    return parentStatus;
}
public void setMultiContentIndex(int val)
{
    multiContentIndex = val;
}
public int getMultiContentIndex()
{
    return multiContentIndex;
}
public void setMultiContentStatus(PrintStatus[] val)
{
    multiContentStatus = val;
}
public PrintStatus[] getMultiContentStatus()
{
    return multiContentStatus;
}
/**
 * Cancellation is inherited. The status checks its own code first, then asks its parent, which
 * asks its own parent, and so on up the chain. isPrinting and isPending look only at the status's
 * own code.
 */
public boolean isCanceled()
{
    return getStatus()==STATUS_CANCELED
           || (parentStatus!=null && parentStatus.isCanceled());
}
public boolean isPrinting()
{
    return getStatus()==STATUS_PRINTING;
}
public boolean isPending()
{
    return getStatus()==STATUS_PENDINIG;
}
/**
 * A null array and an empty array both count as not multi-content.
 */
public boolean isMultiContent()
{
    return multiContentStatus!=null && multiContentStatus.length>0;
}
@Override
public String toString()
{
	return "[PrintStatus: DocName=" + docID.getDocName() + ", Pages: " + currentPage + ", status:" + status + "]";
}
}
