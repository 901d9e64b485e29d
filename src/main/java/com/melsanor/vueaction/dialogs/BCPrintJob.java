/*
 * Runs a print or print-preview job in the background. The constructor takes the frame from the
 * options dialog and keeps the print properties, and doWork uses the job name to send them either
 * to printFile or to printPreview.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.common.PrintProperties;
import com.melsanor.core.DocID;
import com.melsanor.job.Job;
import com.melsanor.vueframe.VueFrame;

public class BCPrintJob extends Job {

    protected VueFrame m_VueFrame = null;

    protected PrintProperties m_PrintProperties = null;

    public BCPrintJob(BCPrintOptionsDialog printOptionsDialog, String printTypeInfo, DocID[] selectedFileIDs,
            PrintProperties printProperties) {
        super(printTypeInfo, 1);
        m_VueFrame = printOptionsDialog.getFrame();
        m_PrintProperties = printProperties;
    }

    /**
     * Only a name equal to "Print", ignoring case, prints; any other name opens a print preview.
     */
    public void doWork() {
        if (getName().equalsIgnoreCase("Print")) {
            m_VueFrame.getVueController().printFile(m_PrintProperties, true, false);
        } else { //print preview
            m_VueFrame.getVueController().printPreview(m_PrintProperties);
        }
    }
}
