package com.melsanor.model;

import com.melsanor.core.RenderOptions;
import com.melsanor.core.TaskProgressListener;
import com.melsanor.core.VueRemoteException;

import java.io.IOException;

/**
 * PageLoader interface
 */
public interface PageLoader {

  /**
   * 512 KiB, i.e. 524288 bytes.
   */
  int BUFFER_SIZE = 1024 * 512;

  void setFormat(String format);

  /**
   * Checks whether this loader renders tiled images.
   *
   * @return True if this loader renders tiled images.
   */
  public boolean isTiled();

  /**
   * Creates the layer that displays this page; the layer type depends on the loader.
   */
  public Layer init()
          throws IOException, VueRemoteException, InterruptedException;

  /**
   * Initialize the page properties. This needs to be called once before
   * this page is rendered.
   *
   * @exception VueRemoteException server error
   * @exception InterruptedException if the current thread is interrupted,
   * as a result of a control operation
   *
   */
  void initProps() throws VueRemoteException, InterruptedException;

  /**
   * Render a page and return an object as a result
   *
   * @param callbackData an object to forward asynchronously to the
   * requester
   */
  public Object load(RenderOptions opts, Object callbackData)
          throws IOException, VueRemoteException, InterruptedException;

  /**
   * Returns the listener to use for page progress; implementations may wrap orgListener to
   * intercept results.
   */
  public TaskProgressListener getPageProgressListener(TaskProgressListener orgListener);

  /**
   * After this call the loader holds no page and must not be used.
   */
  void destroy();

  /**
   * Called when the page finishes loading so that waiting render requests can proceed.
   */
  public void onPageLoaded();
}
