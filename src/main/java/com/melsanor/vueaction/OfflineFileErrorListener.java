/*
 * Reports offline-file task failures by building one text from every error in a results update and
 * showing it in a single message dialog. Each entry is a code-specific template filled with the
 * file name, followed by the error's description when there is one.
 */
package com.melsanor.vueaction;

import com.melsanor.common.OfflineFileError;
import com.melsanor.core.TaskProgressListener;
import com.melsanor.core.TaskResults;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Resources;

import java.text.MessageFormat;

import javax.swing.JOptionPane;

public class OfflineFileErrorListener implements TaskProgressListener {

	public Object onResultsUpdate(TaskResults results) {
		// When results or their array is null, nothing is shown; an empty array still shows a
		// dialog with empty text. Each element is cast to OfflineFileError.
		Object[] errors = (results!=null)?results.getResults():null;
		if (errors!=null) {
			String msg = "";
			for (int i=0; i<errors.length;i++) {
				OfflineFileError error = (OfflineFileError)errors[i];
				// Example: code 4 with no loaded template, file "a.dwg" and description "timeout"
				// adds "a.dwg:\nSynchronization of offline file failed.\ntimeout\n".
				msg += getErrorMessage(error);
				if (error.getDescription()!=null) {
					msg += "\n" + error.getDescription();
				}
				msg += "\n";
			}
			
			GUIFactory.createOptionPane().showMessageDialog(null, msg, null, JOptionPane.DEFAULT_OPTION);
		}
		return null;
	}
	
	private String getErrorMessage(OfflineFileError error) {
		String errMessage= "";
		// Codes 1 to 5 look up a resource key and fall back to a built-in English template when
		// the lookup returns null; {0} becomes the file name, and MessageFormat treats single
		// quotes in a loaded template as quoting. Any other code gives just "name:".
		switch (error.getErrorCode()) {
			case 1: {
				String template = Resources.loadDialogString("ERROR_OFFLINEFILE_INVALID_STORAGE");
				if (template == null) {
					template = "{0}:\nThe specified storage for offline files is not valid";
				}
				MessageFormat msg = new MessageFormat(template);
				errMessage = msg.format(new Object[]{error.getFileName()});
				break;
			}
			case 2: {
				String template = Resources.loadDialogString("ERROR_METAFILE_NOT_ALLOWED");
				if (template == null) {
					template = "{0}:\nMetafile is not supported for this file, native file will be used instead";
				}
				MessageFormat msg = new MessageFormat(template);
				errMessage = msg.format(new Object[]{error.getFileName()});
				break;
			}
			case 3: {
				String template = Resources.loadDialogString("ERROR_OFFLINE_PACK_CREATION_FAIL");
				if (template == null) {
					template = "{0}:\nCreation of local mobile pack file failed.";
				}
				MessageFormat msg = new MessageFormat(template);
				errMessage = msg.format(new Object[]{error.getFileName()});
				break;
			}
			case 4: {
				String template = Resources.loadDialogString("ERROR_OFFLINE_PACK_SYNCH_FAIL");
				if (template == null) {
					template = "{0}:\nSynchronization of offline file failed.";
				}
				MessageFormat msg = new MessageFormat(template);
				errMessage = msg.format(new Object[]{error.getFileName()});
				break;
			}
			case 5: {
				String template = Resources.loadDialogString("ERROR_OFFLINE_PACK_UPDATE_FAIL");
				if (template == null) {
					template = "{0}:\nUpdate of offline file failed.";
				}
				MessageFormat msg = new MessageFormat(template);
				errMessage = msg.format(new Object[]{error.getFileName()});
				break;
			}
			default: {
				errMessage = error.getFileName() + ":";
			}
		}
		return errMessage;
	}
}
