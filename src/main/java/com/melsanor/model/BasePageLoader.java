/*
 * Abstract base for page loaders: it holds the page a loader serves and reaches that page's
 * document, document control and bean through it. All byte rendering goes through one final
 * method, while subclasses supply init and load. fileRender asks the document control for bytes
 * and logs their size and the time taken. On a remote failure it lets the bean's controller notify
 * and restore the document, then rethrows. After destroy clears the page, every accessor that
 * walks through getPage throws NullPointerException, so destroy must be the last call.
 */
package com.melsanor.model;

import com.melsanor.core.RenderOptions;
import com.melsanor.core.TaskProgressListener;
import com.melsanor.core.VueRemoteException;
import com.melsanor.util.Messages;
import com.melsanor.vuebean.VueBean;

import java.io.IOException;

/**
 * BasePageLoader
 */
abstract class BasePageLoader implements PageLoader {

  private DocumentPage page = null;
  private String format = null;
  
  /**
   * Rejecting a null page here lets every accessor dereference the page without checks until
   * destroy runs.
   */
  BasePageLoader(DocumentPage page) {
    if (page == null) {
      throw new IllegalArgumentException("Null page in loader");
    }
    this.page = page;
  }

  protected DocumentPage getPage() {
    return this.page;
  }

  protected Document2 getDocumentContext() {
    return this.getPage().getDocument();
  }

  protected DocumentControl getViewContext() {
    return this.getDocumentContext().getDocumentControl();
  }

  protected VueBean getVueBean() {
    return this.getDocumentContext().getVueBean();
  }

  /**
   * Cancellation is decided by the page's own checkCancelled; this loader keeps no cancel state of
   * its own.
   */
  public void checkState() throws InterruptedException {
    this.getPage().checkCancelled();
  }

  /**
   * Sets the output format of this loader.
   *
   * @param fmt
   */
  public void setFormat(String fmt) {
    this.format = fmt;
  }

  /**
   * Gets the output format of this loader.
   *
   * @return The output format of this loader.
   */
  public String getFormat() {
    return this.format;
  }

  /**
   * The default loader counts as initialised at once, and initProps below does nothing, so
   * subclasses override only what they need.
   */
  public boolean isInit() {
    return true;
  }

  public void initProps()
          throws VueRemoteException, InterruptedException {
    // do nothing
  }

  public void destroy() {
    this.page = null;
    this.format = null;
  }

  /**
   * Returns true if this loader renders tiled images.
   *
   * @return false by default
   */
  public boolean isTiled() {
    return false;
  }

  public abstract Layer init()
          throws IOException, VueRemoteException, InterruptedException;

  public abstract Object load(RenderOptions options, Object callbackData)
          throws IOException, VueRemoteException, InterruptedException;

  /**
   * Final, so every subclass renders through the same error handling and logging.
   */
  public final byte[] fileRender(RenderOptions renderOpts)
          throws VueRemoteException {
    long startFileTime = System.currentTimeMillis();

    byte[] data = null;
    try {
      data = getViewContext().renderBytes(renderOpts);
    } catch (VueRemoteException vre) {
      final VueBean vueBean = getVueBean();
      // The controller sees the remote exception before it is rethrown, so the document can be
      // restored while the caller still gets the original exception.
      vueBean.getController().notifyAndRestoreDoc(vre);
      throw vre;
    }
    long now = System.currentTimeMillis();

    // A null rendition is logged and turned into a NullPointerException, so callers of fileRender
    // never receive null.
    if (data != null) {
      Messages.msg(this.getFormat() + " size: " + data.length + " bytes");
      Messages.debugMsg("Render and download time - " + (now - startFileTime) + " ms");
    } else {
      Messages.msg(this.getFormat() + " null rendition !!!");
      throw new NullPointerException("File render returned null!!");
    }
    return data;
  }

  /**
   * By default the listener is returned unchanged; subclasses may wrap it to see page data as it
   * arrives.
   */
  public TaskProgressListener getPageProgressListener(final TaskProgressListener orgListener) {
    return orgListener;
  }

  public void onPageLoaded() {
  }
}
