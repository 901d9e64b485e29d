/*
 * Multi-menu action that starts a conversion of the current document on any menu choice.
 * doAsyncAction takes the render object and the convert options that the frame stores as
 * properties. For 2D options it fills them from the performer's state: markups, visible overlays,
 * rotation, flip and a sorted input range. It then hands them to the performer's controller and
 * sets the render's print state to 2. convertImpl separately normalises a 2D page range and
 * handles the output file, cancellation and removal of an unfinished file.
 * setEnabledByCurrentState enables the action only when the product option, the view lock and the
 * loaded file allow it.
 */
import com.bc.amviewxbeans.BC_AVRender;
import com.melsanor.core.Cancelable;
import com.melsanor.core.ConvertOptions;
import com.melsanor.core.ConvertOptions2D;
import com.melsanor.core.DMSRemoteException;
import com.melsanor.core.OverlayInfo;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Format;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.util.Messages;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.Overlay;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.VueBeanController;
import com.melsanor.vueconnection.VueInputStream;
import com.melsanor.vueframe.VueFrame;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class BCActionFileConvert extends VueActionMultiMenu
{
	private static final String BUTTON_ID = "FILE_CONVERT";
	/**
	 * Taken from the frame's "ConvertOwner" property at the start of each doAsyncAction; it
	 * receives progress messages and the print state.
	 */
	public BC_AVRender m_Render = null;
  
	public BCActionFileConvert()
	{
		// The public constructor uses the fixed id FILE_CONVERT; subclasses may pass their own
		// action name.
		this(BUTTON_ID);
	}
    
	protected BCActionFileConvert(String actionName) {
		super(actionName);
		System.out.println("Create BCActionFileConvert");
		// Menu entries are plain items, not checkboxes, and they do not exclude each other; the
		// action also listens for collaboration events.
		setCheckboxes(false);
		setExclusion(false);
		setCollaborationEventListener(true);
	}

	  
	public void choiceAction(int choice) 
	{
		System.out.println("BCActionFileConvert choiceAction()");
		// The chosen index is ignored, so every menu entry starts the same conversion.
		doAsyncAction();
	}

	
    /**
   * Opens a file for writing
   * 
   * @param fileName	the name of the file to open
   * @return the opened OutputStream, or null if it could not be opened
   */
  private FileOutputStream openOutputStream (String fileName)
  {
    FileOutputStream fos = null;
    try 
	{
      fos = new FileOutputStream(fileName);
    }
    catch (IOException e)
	{
      // The failure is reported and null is returned rather than rethrown; the caller turns null
      // into an IllegalArgumentException.
      Messages.error("Unable to open file " + fileName + " for writing", e);
    }
    return fos;
  }
  
    
  public void convertImpl(ConvertOptions opt, VueBean vb)
  {
    if(opt instanceof ConvertOptions2D)
    {
      ConvertOptions2D opt2D = (ConvertOptions2D)opt;
        // Page mode 0 means all pages, 1..getPagesNumber(); mode 2 means the current page only, as
        // both ends of the range.
        if (opt2D.getPages() == 0)
        {
          opt2D.setFromPage(1);
          opt2D.setToPage(vb.getPagesNumber());
        }
        else if (opt2D.getPages() == 2)
        {
          opt2D.setFromPage(vb.getPage());
          opt2D.setToPage(vb.getPage());
        } 
        else if (opt2D.getPages() == 1)
        {
          // Mode 1 is an explicit range. For example, from 0 and to 5 becomes 1..5, from 4 and to
          // 0 becomes 4 to the last page, and from 0 and to 0 is left as is.
          int from = opt2D.getFromPage();
          int to = opt2D.getToPage();
          // A missing start gets page 1, and a missing end with a start given gets the last page.
          if (from < 1 && to != 0)
            opt2D.setFromPage(1);
          if (to == 0 && from > 0)
            opt2D.setToPage(vb.getPagesNumber());
          // The ends are re-read after defaulting, so a reversed range such as 7..3 is swapped to
          // 3..7; a to of 0 is never swapped.
          from = opt2D.getFromPage();
          to = opt2D.getToPage();
          if (to > 0 && from > to)
          {
            opt2D.setFromPage(to);
            opt2D.setToPage(from);
          }
        }
    }
    // A null cancelable means the conversion cannot be cancelled, which is why every check tests
    // for null first.
    Cancelable cancelable = opt.getCancelable();
    boolean completed = false;
    DMSRemoteException remoteException = null;
    try
    {
      FileOutputStream os = null;
      // Only non-rendition conversions write to a file; a rendition opens nothing, so os stays
      // null.
      if (!opt.isRendition())
      {
          String fileName = opt.getFileName();
          os = openOutputStream(fileName);
          boolean success = os != null;
          // This is thrown before the inner try, so it leaves the method directly without the
          // file-cleanup step.
          if (!success)
            throw new IllegalArgumentException("Conversion failed");		
      }
      
      try {
        if ((cancelable == null) || (!cancelable.isCanceled()))
        {
          if ((cancelable == null) || (!cancelable.isCanceled()))
          {
            VueInputStream vis = null;
            if ((cancelable == null) || (!cancelable.isCanceled()))
            {
              if (!opt.isRendition())
              {
                // nothing is written to the output stream here
                if (vis != null)
                {
                }
              }
              else
              {
                completed = true;
              }
            }
          }
        }
      }
      catch (Exception e)
      {
        // Any failure is reduced to its inner DMSRemoteException; a non-null result later stops
        // the generic "Conversion failed" exception from being thrown.
        remoteException = DMSRemoteException.getInnerDMSRemoteException(e);
      }
      finally
      {
        if (os != null)
          os.close();
        // An unfinished or cancelled conversion removes any file already at the target name, so no
        // partial output is left behind.
        if (!completed || cancelable != null && cancelable.isCanceled())
        {
          File file = new File(opt.getFileName());
          if (file.exists())
          {
            Messages.debugMsg( "Deleting " + opt.getFileName() + " since conversion wasn't completed");
            file.delete();
          }
        }
      }
    }
    catch (IOException e)
    {
      Messages.error("IOException while saving converted file", e);
      completed = false;
    }
    // The generic failure is raised only for an incomplete run that was neither cancelled nor
    // ended by a recorded remote exception; those two cases return quietly.
    if ( !completed && ((cancelable == null) || (!cancelable.isCanceled()))  &&  (remoteException == null) )
      throw new IllegalArgumentException("Conversion failed");
  }
  
	protected void doAsyncAction() {
		VueFrame vf = getFrame();
		// The render object and the convert options both come from frame properties, so the frame
		// must hold them before a menu choice is made.
		m_Render = (BC_AVRender) vf.getFrameProperty("ConvertOwner");
		m_Render.ShowInfoMsg("Start Real Conversion");
	    
	    PAN_Format[] convertFormats = getPerformer().getConvertFormats();
	    // With no conversion formats, nothing is converted and the print state is left unchanged.
	    if(convertFormats == null || convertFormats.length == 0)
	      return;
	    try
	    {
	      PAN_CtlFileInfo fileInfo = getPerformer().getFileInfo();
	      int page = fileInfo.getInsertion().page;
	      // A stored insertion page of 0 is treated as page 1 before the performer is moved to it.
	      if(page == 0)
	          page = 1;
	      getPerformer().setPage(page);
	      PAN_CtlRange pageSize = getPerformer().getPageSizeEx();
	      if(fileInfo.getType() == 5)
	          pageSize = fileInfo.getPageSize();
	      if(fileInfo != null)
	      {
	          String docName = fileInfo.getDocName();
	          // A non-empty document name replaces the file name in the file info, so the
	          // conversion uses the document's name.
	          if(docName != null && docName.length() > 0)
	              fileInfo.setFileName(docName);
	      }
	      VueBean performer = getPerformer();
	      ConvertOptions convertOptions = (ConvertOptions)vf.getFrameProperty("ConvertOptions");
	      if(convertOptions instanceof ConvertOptions2D)
	      {
	          // The markup checks below treat a 3D page whose camera is in walkthrough mode as
	          // having no markup to export.
	          boolean is3DPage = performer.is3dPage() && performer.getController().get3DController().getCamera().isWalkthrough();
	          if(performer.isMarkupModeEnabled() && performer.isMarkupVisible() && !is3DPage)
	          {
	              MarkupBean markupBean = performer.getMarkupBean();
	              markupBean.setProperty("HARD_LINE_BREAKS", Boolean.TRUE);
	              // Hard line breaks are switched on only while the markups are uploaded into the
	              // options. The finally block resets them to null even if the upload throws.
	              try
	              {
	                  ((ConvertOptions2D)convertOptions).setProperties(performer.uploadMarkups());
	              }
	              finally
	              {
	                  markupBean.setProperty("HARD_LINE_BREAKS", null);
	              }
	          }
	          // Only overlays that are currently visible are passed on, as their OverlayInfo, in
	          // their original order.
	          Overlay[] overlays = getVisibleOverlays();
	          if(overlays != null && overlays.length > 0)
	          {
	              int count = overlays.length;
	              OverlayInfo[] overlayInfos = new OverlayInfo[count];
	              for(int i = 0; i < count; i++)
	                  overlayInfos[i] = overlays[i].getOverlayInfo();
	              ((ConvertOptions2D)convertOptions).setOverlays(overlayInfos);
	          }
	          // For file type 2, the input range is flipped on Y before it is stored back into the
	          // options.
	          if(performer.getFileType() == 2)
	          {
	              PAN_CtlRange inputRange = ((ConvertOptions2D)convertOptions).getInputRange();
	              inputRange.swapY();
	              ((ConvertOptions2D)convertOptions).setInputRange(inputRange);
	          }
	          ((ConvertOptions2D)convertOptions).setBaseFileRotation(performer.getRotate());
	          ((ConvertOptions2D)convertOptions).setBaseFileFlip(performer.getFlip());
	          if(performer.isMarkupModeEnabled() && performer.isMarkupVisible() && !is3DPage)
	          {
	              ((ConvertOptions2D)convertOptions).setMrkRotation(performer.getMarkupBean().getRotationAngle());
	              ((ConvertOptions2D)convertOptions).setMrkFlip(performer.getMarkupBean().getFlip());
	          }
	          PAN_CtlRange pan_viewBBox = getPerformer().getViewExtents();
	          PAN_CtlRange pan_worldToMask = new PAN_CtlRange(0.0D, 0.0D, 0.0D, pan_viewBBox.getWidth(), pan_viewBBox.getHeight(), 0.0D);
	          // The input range is copied, its points are sorted, and the copy is stored back in
	          // the options.
	          PAN_CtlRange clipRange = new PAN_CtlRange(((ConvertOptions2D)convertOptions).getInputRange());
	          clipRange.sortpoints();
	          ((ConvertOptions2D)convertOptions).setInputRange(clipRange);
	      }
	      // The options carry no cancelable, so this conversion is started without a way to cancel
	      // it.
	      convertOptions.setCancelable(null);
	      m_Render.ShowInfoMsg("doAsyncAction: Before Convert ");
	      VueBean vb = getPerformer();
	      if(vb != null)
	      {
	          m_Render.ShowInfoMsg("VueBean for convert: " + vb.toString());
	          VueBeanController vbc = vb.getController();
	          if(vbc != null)
	          {
	              try
	              {
	                  // Convert failures are logged and swallowed here, so the "Convert Job
	                  // Started" message and print state 2 still follow.
	                  vbc.convert(convertOptions);
	              }
	              catch(Exception ex)
	              {
	                  m_Render.ShowInfoMsg("Exception in vbc.convert " + ex.toString());
	                  ex.printStackTrace();
	              }
	          }
	      }
	      m_Render.ShowInfoMsg("doAsyncAction: Convert Job Started ");
	      if( m_Render != null )
	          m_Render.m_nPrintState = 2;
	    }
	    catch(Exception ex)
	    {
	        m_Render.ShowInfoMsg("Exception in doAsyncAction " + ex.toString());
	        ex.printStackTrace();
	    }
	}



	private Overlay[] getVisibleOverlays()
	  {
	    // A null or empty overlay array is returned unchanged; otherwise a new array holds only
	    // the visible overlays, and it may be empty.
	    Overlay[] overlays = getPerformer().getOverlays();
	    if (overlays == null || overlays.length == 0) {
	      return overlays;
	    }
	    ArrayList visIndices = new ArrayList(overlays.length);
	    for (int i = 0; i < overlays.length; i++) {
	      if (overlays[i].isVisible())
	      visIndices.add(overlays[i]);
	    }
	    	Overlay[] retArr = new Overlay[visIndices.size()];
		    for (int i=0;i<retArr.length;i++)
		    	retArr[i] = (Overlay) visIndices.get(i);
	    return retArr;
	  }
	
	protected void convert(ConvertOptions opt)
	{
			// Unlike doAsyncAction, this converts through the performer directly, without filling
			// the options from the view state.
			getPerformer().convert(opt);
		if( m_Render != null )
			m_Render.m_nPrintState = 2;
	}


	protected void setEnabledByCurrentState() {
		boolean enabled = true;
	    // The action is enabled only when isOption2 holds, isInClbModeAndViewLocked is false and
	    // the performer has file info; failing any one of these disables it.
	    if (!getProduct().isOption2() || isInClbModeAndViewLocked() || getPerformer().getFileInfo() == null)
	    	enabled = false;
	    if (enabled)
	        setEnabled(true);
	      else
	        setEnabled(false);  
	}
}
