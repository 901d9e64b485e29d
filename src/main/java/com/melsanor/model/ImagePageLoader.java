/*
 * Renders a document page either as tiles through an overlay layer or as one whole-page image
 * through a raster cache, turning server-rendered bytes into AWT images. loadImage prepares the
 * render options, then takes bytes in one of two ways. It uses bytes handed over by the wrapped
 * progress listener while the page was still loading, or else asks the document control to render.
 * It decodes them with a MediaTracker and can keep the last bytes, keyed by their options.
 * Requests made before the page is ready wait under a shared lock. The listener passes incoming
 * page data to waiters and turns the oldest queued request into a fileRender task, and
 * onPageLoaded drops the queue and wakes all waiters.
 */
package com.melsanor.model;

import com.melsanor.core.DocumentInfo;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PageData;
import com.melsanor.core.RenderOptions;
import com.melsanor.core.TaskProgressListener;
import com.melsanor.core.TaskRequest;
import com.melsanor.core.TaskResults;
import com.melsanor.core.VueRemoteException;
import com.melsanor.graphics.TransformUtil;
import com.melsanor.graphics.ViewTransform;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.util.Messages;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;

/**
 * Page loader that renders pages as images, either tiled or as a whole page.
 */
class ImagePageLoader extends BasePageLoader {

  private static final Dimension DEFAULT_PAGE_SIZE = new Dimension(650, 440);

  /** Tiled rendering mode */
  private boolean tiled = true;
  /**
   * Set once a whole-page load has produced an image; load then returns null until resetRendered
   * or destroy clears it.
   */
  protected boolean rendered = false;
  /**
   * Options of requests made while the page was not ready, guarded by lock; the listener takes
   * them oldest first and onPageLoaded clears them.
   */
  private final ArrayList pendingRequests = new ArrayList();
  /**
   * Byte arrays from incoming page data, guarded by lock and taken oldest first by waiting
   * loadImage calls.
   */
  private final ArrayList renderedData = new ArrayList();
  /**
   * A separate monitor from this object, used for the two lists above and for the waits and
   * notifications between loadImage and the listener.
   */
  private final Object lock = new Object();

  /**
   * Created lazily on the first caching load and cleared before each put, so it holds at most one
   * entry; its weak key lets the entry vanish once the options object is no longer referenced
   * elsewhere.
   */
  private WeakHashMap imageCache = null;

  ImagePageLoader(DocumentPage page, boolean p_tiled) {
    super(page);
    this.tiled = p_tiled;
  }

  public synchronized void destroy() {
    super.destroy();
    this.rendered = false;
  }

  public boolean isTiled() {
    return this.tiled;
  }

  /**
   * Tiled mode gets an overlay layer and whole-page mode a raster cache, and both are given this
   * loader to render through.
   */
  public synchronized Layer init()
          throws VueRemoteException, InterruptedException {
    if (this.tiled) {
      return new OverlayPage(getPage(), this);
    } else {
      return new RasterImageCache(getPage(), this);
    }
  }

  /**
   * The set of file-mode filters depends on the document type code: type 2 enables five, type 4
   * enables links plus spreadsheet dimensions, and any other type enables links only.
   */
  public void initProps() throws VueRemoteException, InterruptedException {
    final DocumentInfo docInfo = getPage().getDocument().getDocumentInfo();
    final String[] filters;
    if (docInfo.getType() == 2) {
      filters = new String[] {
        "fileGetViewportsState",
        "fileGetXRefsState",
        "fileGetBlocksNames",
        "fileGetViewsNames",
        "fileGetLinks" };
    } else if (docInfo.getType() == 4) {
      filters = new String[] { "fileGetLinks", "fileGetSpreadSheetDimensions" };
    } else {
      filters = new String[] { "fileGetLinks" };
    }
    // Apply the filters.
    getPage().getFilters().enableFileModes(filters, true);
  }

  public synchronized Object load(RenderOptions options, Object callbackData)
          throws VueRemoteException, InterruptedException {

    Messages.debugMsg(10, "load(" + options + ", " + callbackData + ") ");

    // In tiled mode, or after the whole-page image already exists, nothing is loaded, so the whole
    // page is rendered at most once between resets.
    if (this.tiled || this.rendered) {
      // If using tiling, then we don't load the image.
      return null;
    } else {
      // If we are not using tiling, then the image we use is
      // the whole page image at zoom level 0, and rotation level 0.
      options.setFlip(0);
      options.setRotate(0);

      final Image image = loadImage(options);
      // Only a successful decode marks the page rendered, so a failed decode is retried on the
      // next load.
      this.rendered = (image != null);
      return image;
    }
  }

  /**
   * Evaluates if the source and destination ranges of the options provided
   * are the same. Used for caching.
   *
   * @param opt1 a RenderOptions object.
   * @param opt2 a RenderOptions object.
   * @return true if the ranges are the same; otherwise, false if the ranges
   * are not the same.
   */
  private boolean sameRanges(RenderOptions opt1, RenderOptions opt2) {
    // A null range in opt1 matches anything, so the test is one-sided: opt1 with a null source and
    // a destination equal to opt2's returns true whatever opt2's source is.
    PAN_CtlRange range1 = opt1.getSource();
    PAN_CtlRange range2 = opt2.getSource();
    if ((range1 != null) && !range1.equals(range2)) {
      return false;
    }
    range1 = opt1.getDestination();
    range2 = opt2.getDestination();
    if ((range1 != null) && !range1.equals(range2)) {
      return false;
    }
    return true;
  }

  /**
   * The first entry whose ranges match is decoded again from its stored bytes with the new
   * options, so each cache hit creates a fresh Image.
   */
  private Image getCachedImage(RenderOptions inOptions) {
    Image img = null;
    if (imageCache != null) {
      final Set entries = imageCache.entrySet();
      if (entries.size() > 0) {
        for (Iterator it = entries.iterator(); it.hasNext();) {
          final Map.Entry entry = (Map.Entry) it.next();
          final RenderOptions options = (RenderOptions) entry.getKey();
          if (sameRanges(options, inOptions)) {
            img = toImage((byte[]) entry.getValue(), inOptions);
            break;
          }
        }
      }
    }
    return img;
  }

  public Image loadImage(RenderOptions options)
          throws VueRemoteException, InterruptedException {

    // Threaded requests check for suspension or cancellation before doing any work.
    if (options.isThreaded()) {
      checkState();
    }
    if (options.isImageCaching()) {
      Image img = getCachedImage(options);
      if (img != null) {
        return img;
      }
    } else if (imageCache != null) {
      imageCache.clear();
    }

    final int page = options.getPage();
    final DocumentInfo docInfo
            = getPage().getDocument().getDocumentInfo();
    // Missing document info, or a page number above a known page count, aborts with
    // InterruptedException; a count of 0 or less skips the bound test, so with 3 pages page 4
    // fails but with a count of 0 any page passes.
    if ((docInfo == null) || ((docInfo.getPagesNumber() > 0)
            && (page > docInfo.getPagesNumber()))) {
      throw new InterruptedException("Page not loaded yet");
    }

    options.setDisplayListIndex(0);

    /* Setup the format to use when rendering. */
    if (options.getOverlayShareID() > 0L) {
      options.setFormat("PNG");
    } else {
      options.setFormat(getFormat());
    }

    Messages.debugMsg(50, "fmt = " + options.getFormat());
    Messages.debugMsg(50, "src = " + options.getSource());
    Messages.debugMsg(50, "dst = " + options.getDestination());

    //
    // Setup the transformation to be used.
    //
    if (!this.tiled) {
      // In whole-page mode the source is the full page and the destination has the same width and
      // height from the origin, so an 800 by 600 page gives a destination of (0, 0, 800, 600).
      final PAN_CtlRange pageRange
              = new PAN_CtlRange(options.getPageSize());
      final double height = pageRange.height();
      final double width = pageRange.width();
      double scaleW = 1.0;
      double scaleH = 1.0;

      if ((width < DEFAULT_PAGE_SIZE.width)
              && (height < DEFAULT_PAGE_SIZE.height)) {
      }

      final PAN_CtlRange renderRange
              = new PAN_CtlRange(0.0, 0.0, width * scaleW, height * scaleH);
            
      // When foreground and background are equal, the foreground becomes the bitwise complement so
      // drawing stays visible; a background of 0 gives a foreground of -1.
      if (options.getBackground() == options.getForeground()) {
        options.setForeground(~options.getBackground());
      }

      options.setSource(pageRange);
      options.setDestination(renderRange);
      options.setRotate(0);
      options.setFlip(0);
      options.enableMode(1);
      // Turn off anti-aliasing
      options.setAntiAliasing(false);

    } else {
      // 3D pages keep the source they were given. For 2D tiles the view transform is inverted, the
      // destination is mapped back through it, and the bounding box of the resulting polygon
      // becomes the source, so a rotated view still requests a source covering the whole tile.
      if (getVueBean().is3dPage()) {
        // For 3D we always use 0 offset and rotation
        options.setRotate(0);
        options.setFlip(0);
      } else {
        final Transform2D t = ViewTransform.computeTransform(options);
        final Transform2D it = new Transform2D();
        t.inverse(it);

        final PAN_CtlPolygon poly
                = TransformUtil.transformRangeToPolygon(it, options.getDestination(), (PAN_CtlPolygon) null);
        options.setSource(new PAN_CtlRange(poly.getBounds(null)));
      }
    }

    // The source is set again after its points are sorted so the options carry the sorted range.
    final PAN_CtlRange src = options.getSource();
    src.sortpoints();
    options.setSource(src);
    // This mode flag is not passed on to the renderer; it is replaced by force-to-black.
    if (options.isModeEnabled(8388608)) {
      options.disableMode(8388608);
      options.setForceToBlack(true);
    }
    Messages.debugMsg(50, "src = " + options.getSource());
    Messages.debugMsg(50, "dst = " + options.getDestination());

    byte[] data = null;
    // The readiness test is repeated under the lock so a page that became ready meanwhile is not
    // queued. A request waits only when no bytes are already buffered, then takes the oldest
    // buffered bytes, which are not matched to this request. If it is woken with nothing buffered,
    // for example by onPageLoaded, data stays null and the page is rendered directly below.
    if (!getPage().isReady()) {
      synchronized(lock) {
        if (!getPage().isReady()) {
          pendingRequests.add(options);
          if (renderedData.size() == 0) {
            lock.wait();
          }
          if (renderedData.size() > 0) {
            data = (byte[])renderedData.remove(0);
          }
        }
      }
    }
    
    final long startFileTime = System.currentTimeMillis();
    // Without buffered bytes the page is rendered directly; fileRender throws rather than return
    // null.
    if (data == null) {
      data = fileRender(options);
    }
    // Checked again after the possibly slow render and before decoding.
    if (options.isThreaded()) {
      checkState();
    }

    final long startImage = System.currentTimeMillis();
    final Toolkit tk = Toolkit.getDefaultToolkit();
    final Image image = this.toImage(data, options);
    final long now = System.currentTimeMillis();
    Messages.debugMsg("Image creation time - " + (now - startImage) + " ms");
    
    // The cache is cleared before the put, so only the latest options and bytes are kept.
    if (options.isImageCaching()) {
      if (imageCache == null) {
        imageCache = new WeakHashMap(1);
      }
      imageCache.clear();
      if (data != null) {
        imageCache.put(options, data);
      }
    }

    return image;
  }

  /**
   * Converts the rendered bytes into an image using the AWT toolkit.
   */
  private Image toImage(byte[] data, RenderOptions options) {
    Image image = decodeImage(data, options);
    return image;
  }

  /**
   * Deserialize a byte stream into an image object.
   */
  private Image readImage(byte data[]) {
    try {
      return ImageIO.read(new ByteArrayInputStream(data));
    } catch (IOException e) {
      Messages.error("Failed to parse image from the server", e);
      return null;
    }
  }

  /**
   * Deserialize a byte stream into an image object.
   */
  private Image decodeImage(byte[] data, RenderOptions opts) {
    // Null bytes or null options yield a null image rather than an exception.
    if ((data == null) || (opts == null)) {
      return null;
    }

    final Toolkit tk = Toolkit.getDefaultToolkit();
    final Image image = tk.createImage(data);

    boolean ok = false;
    Component c = null;
    // MediaTracker needs a component; the options' component is used when it is one, otherwise the
    // bean.
    if (opts.getComponent() instanceof Component) {
      c = (Component) opts.getComponent();
    } else {
      c = getVueBean();
    }

    Messages.debugMsg("Media tracker " + opts.getComponent());
    final MediaTracker tracker = new MediaTracker(c);
    tracker.addImage(image, 0);

    // At most two waits of one second each; ok becomes true as soon as a wait returns with no
    // error flagged, and an error or exception only uses up a try, so after two failures the
    // result is null.
    int tries = 0;
    while ((tries < 2) && (ok == false)) {
      try {
        tracker.waitForID(0, /*waitTime*/ 1000);
        if (tracker.isErrorAny()) {
          Messages.msg("Error loading image");
        } else {
          ok = true;
        }
      } catch (Exception ex) {
        Messages.debugMsg("Error in tracker", ex);
      }

      tries++;
    }
    return (ok) ? image : null;

  }

  /**
   * Lets the next load render the whole page again.
   */
  synchronized void resetRendered() {
    this.rendered = false;
  }

  /**
   * Wraps the given listener so that page data received from the server
   * is handed to waiting render requests.
   *
   * @param orgListener the listener to wrap
   * @return the wrapping listener
   */
  @Override
  public TaskProgressListener getPageProgressListener(final TaskProgressListener orgListener) {
    // For PageData results, the data is stored in the document, each non-null byte array is
    // buffered and one waiter is woken per array, and the oldest queued request becomes a
    // fileRender task. The original listener still runs. If it also returns a request, the new
    // task takes its resolved resources; otherwise its request is returned as is. Null results
    // return null without calling it.
    return new TaskProgressListener() {
      @Override
      public Object onResultsUpdate(TaskResults results) {
        if (results == null) {
          return null;
        }

        TaskRequest request = null;
        if (results.getResults() instanceof PageData[]) {
          final PageData[] pageDataList = (PageData[]) results.getResults();
          getPage().getDocument().storePageData(pageDataList);
          // Adding the bytes to the list and notify rendering thread of any changes
          for (int i = 0; i < pageDataList.length; i++) {
            final byte[] data = pageDataList[i].getData();
            if (data != null) {
              synchronized (lock) {
                renderedData.add(data);
                lock.notify();
              }
            }
          }

          synchronized (lock) {
            if (pendingRequests.size() > 0) {
              final Object[] parameters = new Object[]{pendingRequests.remove(0)};
              request = new TaskRequest();
              request.setMethod("fileRender");
              request.setParameters(parameters);
            }
          }
        }

        final TaskRequest loProcess
                = (TaskRequest) orgListener.onResultsUpdate(results);
        if (loProcess != null) {
          if (request != null) {
            request.setResolvedResources(loProcess.getResolvedResources());
          } else {
            request = loProcess;
          }
        }

        return request;
      }
    };
  }

  /**
   * Drops every queued request and wakes all waiting loadImage calls, which then render through
   * fileRender themselves.
   */
  public void onPageLoaded() {
    synchronized(lock) {
      pendingRequests.clear();
      lock.notifyAll();
    }
  }
}
