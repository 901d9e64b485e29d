/*
 * Runs the file conversion command. It fills a ConvertDialog with the performer's formats,
 * renditions, file info and page and view ranges, then waits for the user to confirm. After
 * confirmation it may ask before overwriting an existing output file. For 2D output it adds
 * markups, visible overlays, rotation, flip and an input range taken from the current view. It
 * then shows a progress dialog and queues a background Job that calls convert. Any error in the
 * job is logged and reported to the user after the progress dialog closes.
 */
package com.melsanor.vueaction;

import com.melsanor.core.ConvertOptions;
import com.melsanor.core.ConvertOptions2D;
import com.melsanor.core.OverlayInfo;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Format;
import com.melsanor.core.Property;
import com.melsanor.graphics.TransformUtil;
import com.melsanor.graphics.ViewTransform;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.gui.GUIFactory;
import com.melsanor.job.Job;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.vueaction.dialogs.ConversionProgressDialog;
import com.melsanor.vueaction.dialogs.ConvertDialog;
import com.melsanor.vuebean.Overlay;
import com.melsanor.vuebean.VueBean;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;

public class VueActionFileConvert extends VueActionMultiMenu {
	private static final String CONVERT_MENU_KEY = "FILE_CONVERT";

	public VueActionFileConvert() {
		this(CONVERT_MENU_KEY);
	}

	protected VueActionFileConvert(String menuKey) {
		super(menuKey);
		setCheckboxes(false);
		setExclusion(false);
		setCollaborationEventListener(true);
	}

	/**
	 * Every menu index starts the same conversion flow.
	 */
	public void choiceAction(int index) {
		doAsyncAction();
	}

	protected void doAsyncAction() {
		PAN_Format[] formats = getPerformer().getConvertFormats();
		// With no output formats there is nothing to offer, so the dialog is never shown.
		if (formats == null || formats.length == 0) {
			return;
		}
		String[] renditions = null;
		Property rendProp = getPerformer().getProperty("CSI_Renditions");
		if (rendProp != null) {
			renditions = rendProp.getValues();
		}
		int i = 0;
		boolean result = false;
		ConvertDialog dlg = null;

		dlg = new ConvertDialog(getFrame(), "CONVERT"); //$NON-NLS-1$
		PAN_CtlFileInfo info = getPerformer().getFileInfo();
		PAN_CtlRange pageSize = getPerformer().getPageSizeEx();
		// For type 5 files the page size from the file info replaces the performer's extended page
		// size. This range feeds both the dialog and the view transform built later.
		if (info.getType() == 5) {
			pageSize = info.getPageSize();
		}
		if (info != null) {
			String docName = info.getDocName();
			// A non-empty document name replaces the file name in info, so the dialogs show that
			// name.
			if (docName != null && docName.length() > 0) {
				info.setFileName(docName);
			}
		}

		PAN_CtlRange dbExtents = getPerformer().getViewExtents();
		dlg.setFileInfo(info);
		dlg.setCurrentRange(pageSize);
		dlg.setViewRange(dbExtents);
		dlg.setCurrentPage(getPerformer().getPage());
		dlg.setFormats(formats);
		dlg.setRenditionModules(renditions);

		dlg.show();

		// A false result means the dialog was cancelled, and nothing further happens.
		if (dlg.getResult()) {
			VueBean performer = getPerformer();
			final ConvertOptions ops = dlg.getOptions();

			// Only non-rendition output is checked for an existing file. Any confirm answer other
			// than 0 aborts the conversion.
			if (!ops.isRendition()) {
				File file = new File(ops.getFileName());
				if (file.exists()) {
					String msg = MessageFormat.format(Resources
							.loadDialogString("OVERWRITE_OUTPUT_FILE"),
							new Object[] { ops.getFileName() });
					int ec = GUIFactory.createOptionPane().showConfirmDialog(
							performer, msg,
							Resources.loadDialogString("WARNING"),
							0);

					if (ec != 0) {
						return;
					}
				}
			}

			if (ops instanceof ConvertOptions2D) {
				boolean is3dWalk = false;
				if (performer.is3dPage()) {
					is3dWalk = performer.getController().get3DController()
							.getCamera().isWalkthrough();
				}
				// Markups are uploaded only when markup mode is on, markups are visible and the 3D
				// camera is not in walkthrough. HARD_LINE_BREAKS is cleared in finally, so it is
				// reset even if the upload throws.
				if (performer.isMarkupModeEnabled() && performer.isMarkupVisible() && !is3dWalk) {
					MarkupBean bean = performer.getMarkupBean();
					bean.setProperty("HARD_LINE_BREAKS", Boolean.TRUE);
					try {
						Property[] props = performer.uploadMarkups();
						((ConvertOptions2D) ops).setProperties(props);
					} finally {
						bean.setProperty("HARD_LINE_BREAKS", null);
					}
				}

				Overlay[] overlays = getVisibleOverlays();
				if (overlays != null && overlays.length > 0) {
					OverlayInfo[] oi = new OverlayInfo[overlays.length];
					for (int x = 0; x < oi.length; x++) {
						oi[x] = overlays[x].getOverlayInfo();
					}
					((ConvertOptions2D) ops).setOverlays(oi);
				}
				PAN_CtlRange dbExt = null;

				if (performer.getFileType() == 2) {
					dbExt = ((ConvertOptions2D) ops).getInputRange();
					dbExt.swapY();
					((ConvertOptions2D) ops).setInputRange(dbExt);
				}

				boolean force_to_black = performer.getProfile().getBoolean(
						"Options", "FORCETOBLACK", false);

				// Mode bit 256 follows the profile flag Options/FORCETOBLACK, which defaults to
				// false.
				if (force_to_black) {
					((ConvertOptions2D) ops).enableMode(256);
				} else {
					((ConvertOptions2D) ops).disableMode(256);
				}
				((ConvertOptions2D) ops).setBaseFileRotation(performer
						.getRotate());
				((ConvertOptions2D) ops).setBaseFileFlip(performer.getFlip());
				// Markup rotation and flip are recorded under the same condition as the markup
				// upload above.
				if (performer.isMarkupModeEnabled() && performer.isMarkupVisible() && !is3dWalk) {
					((ConvertOptions2D) ops).setMrkRotation(performer
							.getMarkupBean().getRotationAngle());
					((ConvertOptions2D) ops).setMrkFlip(performer
							.getMarkupBean().getFlip());
				}

				final PAN_CtlRange dbox = getPerformer().getViewExtents();

				// viewBox is the view rectangle at the origin, sized to the view extents. The
				// transform built from it maps document space into this rectangle using page size,
				// rotation in radians and flip, so its inverse is needed to go the other way.
				PAN_CtlRange viewBox = new PAN_CtlRange(0.0, 0.0, 0.0, dbox
						.getWidth(), dbox.getHeight(), 0.0);
				// map the visible view box back into document coordinates
				Transform2D from = ViewTransform.buildTransform(viewBox, dbox,
						pageSize, ViewTransform.toRadians(performer
								.getRotate()), performer.getFlip());
				Transform2D to = new Transform2D();
				from.inverse(to);
				// Under a rotation such as 90 degrees, the four mapped corners need not form an
				// axis-aligned rectangle. The polygon's bounding box is therefore used as the
				// input range.
				PAN_CtlPolygon poly = TransformUtil.transformRangeToPolygon(to,
						viewBox, null);
				((ConvertOptions2D) ops).setInputRange(new PAN_CtlRange(poly
						.getBounds(null)));
				// The range is copied and its points sorted before being stored back as the final
				// input range.
				PAN_CtlRange temp = new PAN_CtlRange(((ConvertOptions2D) ops)
						.getInputRange());
				temp.sortpoints();
				((ConvertOptions2D) ops).setInputRange(temp);
			}
			final ConversionProgressDialog progressDialog = new ConversionProgressDialog(getFrame(), info.getFileName(), ops.getFileName());
			// The progress dialog is given to the options as the cancel hook and is shown before
			// the job is queued.
			ops.setCancelable(progressDialog);
			progressDialog.show();
			// Conversion runs later as a Job in the performer's root job group, so this method
			// returns without waiting for it.
			getPerformer().getRootJobGroup().add(new Job("File Convert") { //$NON-NLS-1$
				public void doWork() {
					boolean succeeded = false;
					try {
						convert(ops);
						succeeded = true;
					} catch (Exception exp) {
						Messages.error(
										"Unexpected exception while converting file", exp); //$NON-NLS-1$
					} finally {
						// The progress dialog is closed whether or not conversion succeeded.
						// succeeded stays false when convert throws, which triggers the
						// CONVERT_FAILED message.
						if (progressDialog.isVisible()) {
							progressDialog.close();
						}
						if (!succeeded) {
							showErrorMessage(Resources
									.loadDialogString("CONVERT_FAILED"),
									Resources.loadDialogString("ERROR"));
						}
					}
				}
			});
		}
	}

	/**
	 * Returns the performer's overlays filtered to the visible ones. Null or empty input is
	 * returned unchanged, which is why the caller checks for both.
	 */
	private Overlay[] getVisibleOverlays() {
		Overlay[] overlays = getPerformer().getOverlays();
		if (overlays == null || overlays.length == 0) {
			return overlays;
		}

		ArrayList list = new ArrayList(overlays.length);
		for (int i = 0; i < overlays.length; i++) {
			if (overlays[i].isVisible()) {
				list.add(overlays[i]);
			}
		}
		return (Overlay[]) list.toArray(new Overlay[list.size()]);
	}

	/**
	 * The default conversion delegates to the performer, and subclasses may override it.
	 */
	protected void convert(ConvertOptions ops) {
		getPerformer().convert(ops);
	}

	/**
	 * The action is disabled when option 2 is unavailable, when collaboration mode has the view
	 * locked, or when no file info is loaded.
	 */
	protected void setEnabledByCurrentState() {
		if ((!getProduct().isOption2())
				|| (isInClbModeAndViewLocked())
				|| (getPerformer().getFileInfo() == null)) {
			setEnabled(false);
		} else {
			setEnabled(true);
		}
	}
}
