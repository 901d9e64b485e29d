/*
 * Keeps the overlays attached to a page in insertion order, each mapped to its OverlayEntry, and
 * passes page lookup and image loading through to the parent ImagePageLoader. It also guards
 * memory: reserveMemory frees cache space when available memory drops below 10 MiB, then probes
 * with a large allocation and raises an out-of-memory warning at most twice per instance. Its
 * lifecycle and paint methods do nothing.
 */
package com.melsanor.model;

import com.melsanor.core.PAN_Overlay;
import com.melsanor.core.RenderOptions;
import com.melsanor.core.VueRemoteException;
import com.melsanor.io.StorageCache;
import com.melsanor.util.MemoryDisplaySettings;
import com.melsanor.util.Pausable;
import com.melsanor.view.ImageRenderer2;
import com.melsanor.view.OverlayRendition;
import com.melsanor.vuebean.event.VueModelEvent;

import java.awt.Image;
import java.util.LinkedHashMap;
import java.util.Set;

public class OverlayPage
  implements Layer
{
  private ImagePageLoader parent;
  private LinkedHashMap overlays;
  /**
   * Number of out-of-memory warnings already sent; warnOutOfMemory stops sending at 2.
   */
  private int overlayWarnings = 0;

  OverlayPage(DocumentPage page, ImagePageLoader parent)
  {
    this.parent = parent;
  }

  @Override
  public void start()
  {
  }

  @Override
  public OverlayRendition getView()
  {
    return new ImageRenderer2();
  }

  @Override
  public void paint(Object target, Pausable work, boolean background) {
  }
  public void addOverlay(PAN_Overlay key, OverlayEntry entry) {
    // Created on first add, so getOverlays and getOverlayData return null until then. Re-adding an
    // existing key replaces its entry but keeps its original position.
    if (this.overlays == null) this.overlays = new LinkedHashMap();
    this.overlays.put(key, entry);
  }

  public PAN_Overlay[] getOverlays() {
    if (this.overlays == null) return null;
    Set keys = this.overlays.keySet();
    return (PAN_Overlay[])keys.toArray(new PAN_Overlay[keys.size()]);
  }

  public OverlayEntry getOverlayData(PAN_Overlay overlay) {
    if (this.overlays == null) return null;
    return (OverlayEntry)this.overlays.get(overlay);
  }

  @Override
  public DocumentPage getContext()
  {
    return this.parent.getPage();
  }

  public Image loadImage(RenderOptions options) throws InterruptedException, VueRemoteException
  {
    return this.parent.loadImage(options);
  }

  @Override
  public void stop()
  {
  }

  @Override
  public void dispose()
  {
  }

  @Override
  public void flush()
  {
  }

  @Override
  public PageLoader getDocument()
  {
    return this.parent;
  }

  protected void fireUpdateEvent() {
    VueModelEvent event = new VueModelEvent(3, this, this, false);

    getContext().fireModelEvent(event);
  }

  public void warnOutOfMemory() {
    // The first two calls notify the bean; the third and later calls do nothing.
    if (this.overlayWarnings < 2) {
      this.overlayWarnings += 1;
      getContext().getDocument().getVueBean().notifyVueEvent(4, 9002, "OUT_OF_MEMORY_WARNING");
    }
  }

  public void reserveMemory()
  {
    // 10 MiB threshold (10 × 1024 × 1024 bytes).
    long min = 10485760L;
    long minFree = MemoryDisplaySettings.getAvailableMemory();
    if (minFree < min) {
      // Example: with 4 MiB available, 6 MiB is requested from the cache, evicted while holding
      // the cache lock.
      long need = min - minFree;
      long obtained = 0L;
      StorageCache io = getContext().getIo();
      synchronized (io.getLock()) {
        obtained += io.evict(need);
      }
      // probe whether 10 M chars can still be allocated
      if (obtained < need)
        try {
          // A char array of this length takes about 20 MiB; only a failure matters, and it is
          // reported through warnOutOfMemory.
          char[] pikachu = new char[10485760];
        } catch (OutOfMemoryError oome) {
          warnOutOfMemory();
        }
    }
  }
}
