/*
 * Holds one VueBean in the center of a BorderLayout and shows a one-time notice splash when that
 * bean reports a file event. The constructor reads the session type from the profile to decide
 * whether there is a notice. setVueBean must come before attachVueBean, which places the bean and
 * registers this frame as its file listener. destroyVueBean later undoes both. When onFileEvent
 * sees event code 4 it calls showSplash, which queues a Job on the bean's root job group. That Job
 * opens a fixed-size, centered dialog holding a SplashPanel, which paints the product name and the
 * notice.
 */
package com.melsanor.vueframe;

import com.melsanor.core.PAN_CtlDimensions;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.CTextMetrics;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.gui.SDialog;
import com.melsanor.job.Job;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.VueBeanController;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueFileListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Locale;

import javax.swing.WindowConstants;

/**
 * Frame content that holds a VueBean and can show a license notice
 * splash when a file is shown.
 */
public class MarkupVueFrame extends VueBeanContainer implements
        VueFileListener {
    private static final String EVALUATION_NOTICE_KEY = "ERROR_EVALUATIONNOTICE";
    private static final String PURCHASE_CONTACT_KEY = "PURCHASE_CONTACT";

    /**
     * Text painted under the product name. While it is null the splash is never shown, because
     * onFileEvent checks it.
     */
    private String notice;
    private VueBean vueBean;
    /**
     * Assigned only in showSplash and never cleared, so each frame creates at most one splash.
     */
    private SplashPanel splash = null;

    public MarkupVueFrame(VueFrame frame) {
        super(frame);
        setLayout(new BorderLayout());

        // The session type defaults to DEMO when the profile has no entry. Only OVERLOADED loads a
        // notice; every other type leaves it null.
        String type = getVueFrame().getProfile().getString("RunTime", "SessionType", "DEMO");
        if (type.equals("DEMO")) {
            // no notice if we are in demo mode
            notice = null;
        } else if (type.equals("OVERLOADED")) {
            notice = Resources.loadFrameString("ERROR_LICENSENOTICE");
        } else {
            notice = null;
        }
    }

    /**
     * Returns the VueBean
     */
    @Override
    public VueBean getVueBean() {
        return vueBean;
    }

    /**
     * Sets the VueBean
     */
    @Override
    public void setVueBean(VueBean vbn) {
        // The old bean is kept so the event can carry it. vbn must be non-null, since setOwner is
        // called on it first.
        VueBean oldVueBean = vueBean;
        vbn.setOwner(this);
        vueBean = vbn;
        // Listeners hear of the change only if the frame already has an active view and the new
        // bean has file info. The bean is not added to the layout here; attachVueBean does that.
        if (getVueFrame().getActiveView() != null) {
            if (vueBean.getFileInfo() != null) {
                VueEvent ve = new VueEvent(1, 1, getVueFrame(), oldVueBean);
                getVueFrame().getVueEventBroadcaster().notifyListeners(ve);
            }
        }
    }

    /**
     * The document name wins over the file name unless it is null or empty. For example, docName
     * "Plan" gives "Plan - " followed by the window name. With no file info, or an empty name, the
     * title is the window name alone.
     */
    @Override
    public String getTitle() {
        String tab;
        if (getVueFrame().getParentFrame() == null) {
            // The top-level frame
            tab = Resources.loadFrameString("JVUE_SHORTNAME_MAINWINDOW");
        } else {
            // A secondary frame
            tab = Resources.loadFrameString("JVUE_SHORTNAME_SECONDARYWINDOW");
        }
        if (vueBean != null) {
            PAN_CtlFileInfo fileInfo = vueBean.getFileInfo();
            if (fileInfo != null) {
                String info = "";
                String docName = fileInfo.getDocName();
                if (docName == null || docName.length() <= 0) {
                    info = fileInfo.getFileName();
                } else {
                    info = docName;
                }
                if (info.length() > 0) {
                    tab = info + " - " + tab;
                }
            }
        }
        return tab;
    }

    /**
     * Places the VueBean in the frame and listens to its file events.
     */
    @Override
    public void attachVueBean() {
        // vueBean must already be set. The listener registration is what lets onFileEvent open the
        // splash.
        add(BorderLayout.CENTER, vueBean);
        vueBean.getVueEventBroadcaster().addFileListener(this);
    }

    /**
     * Turns on/off redlining mode for the this frame
     */
    public void setMarkupMode(boolean visible) {
        if (visible) {
            // The frame's markup broadcaster is given to the markup bean only when enabling;
            // disabling leaves the bean's broadcaster as it was.
            getVueBean().setMarkupModeEnabled(visible);
            getVueBean().getMarkupBean().setMarkupBroadcaster(getVueFrame().getMarkupBroadcaster());
        } else {
            getVueBean().setMarkupModeEnabled(visible);
        }
    }

    /**
     * Returns true if markup mode is enabled for this frame's VueBean
     */
    public boolean isMarkupModeEnabled() {
        // Returns false instead of failing while no bean is set, for example after destroyVueBean.
        VueBean vb = getVueBean();
        if (vb != null) {
            return vb.isMarkupModeEnabled();
        } else {
            return false;
        }
    }

    /**
     * Returns the markup bean for this frame
     */
    public MarkupBean getMarkupBean() {
        VueBean vb = getVueBean();
        if (vb != null) {
            return vb.getMarkupBean();
        } else {
            return null;
        }
    }

    /**
     * Stops listening to the VueBean and destroys it.
     */
    @Override
    public void destroyVueBean() {
        // The listener is removed before destroy, so no further file event reaches this frame.
        // After this vueBean is null until setVueBean runs again.
        vueBean.getVueEventBroadcaster().removeFileListener(this);
        vueBean.destroy();
        vueBean = null;
    }

    /**
     * Debug level 200 selects the larger fixed size; every other level gets 681 by 469. Neither
     * depends on the bean's content.
     */
    @Override
    public Dimension getPreferredSize() {
        if (Messages.getDebugLevel() == 200) {
            return new Dimension(1049, 846);
        } else {
            return new Dimension(681, 469);
        }
    }

    @Override
    public void onFileEvent(VueEvent e) {
        // Every condition must hold: event code 4, no splash yet, a notice set, and controller
        // warnings off. Any other event is ignored.
        if (e.getEvent() == 4 && splash == null && notice != null
                && !VueBeanController.isWarningEnabled()) {
            // a file is shown and there is a notice to display
            showSplash();
        }
    }

    /**
     * Shows a splash window with the notice displayed on it.
     */
    private void showSplash() {
        if (splash != null) {
            return; // already open.
        }

        // splash is assigned before the Job runs, so a second event arriving before the dialog
        // opens does not queue another one. The dialog itself is built later, when the job group
        // runs doWork.
        final SplashPanel panel = splash = new SplashPanel();
        Job dialog = new Job("Show Splash") {
            @Override
            public void doWork() {
                SDialog window = new SDialog(MarkupVueFrame.this.getVueFrame().getTopLevelParentFrame(),
                        MarkupVueFrame.this.getVueFrame().getProductName());
                window.setLayout(new BorderLayout());
                window.add(BorderLayout.CENTER, panel);
                // ignore click on X button
                window.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
                // do not allow resize
                window.setResizable(false);
                // pack sizes the dialog from SplashPanel's preferred size; it must run before
                // getSize is read for centering.
                window.pack();
                // The panel listens to its own dialog. windowOpened records the size,
                // componentResized restores it, and componentMoved pulls the dialog back on
                // screen.
                window.addWindowListener(panel);
                window.addComponentListener(panel);
                // center
                Dimension screen = MarkupVueFrame.this.getToolkit().getScreenSize();
                Dimension ss = window.getSize();
                // The dialog's center is placed at the screen's center. For example, a 1920 by
                // 1080 screen and a 300 by 60 dialog give location (810, 510).
                window.setLocation((screen.width / 2) - (ss.width / 2), (screen.height / 2) - (ss.height / 2));
                window.show();
            }
        };
        vueBean.getRootJobGroup().add(dialog);
    }

    /**
     * Panel showing the product name and the notice; keeps its size and
     * stays on screen.
     */
    private class SplashPanel extends Component implements
            ComponentListener, WindowListener {
        private String productName;
        private CFont bigFont;
        private CFont smallFont;
        /**
         * Null until the window opens, so resizes during pack and before opening are not reverted.
         */
        private Dimension sizeCache;

        SplashPanel() {
            super();
            this.productName = getVueFrame().getProductName();
            // The big font always carries flag 2 combined with style. The small font gets style
            // alone, which a Japanese locale sets to 0 instead of 1.
            int sz = 14;
            int style = 1;
            if (Resources.getLocale().equals(Locale.JAPANESE)) {
                style = 0;
            }
            bigFont = Graphics2DFactory.createFont("SansSerif", 2 | style, sz);
            smallFont = Graphics2DFactory.createFont("SansSerif", style, 10);
            sizeCache = null;
        }

        /**
         * Left and top are clamped first, then right and bottom. For a 1024-wide screen, bounds at
         * x=900 with width 300 become x=724. A component wider than the screen therefore ends with
         * a negative x.
         */
        public void keepOnScreen(Component c) {
            // make sure it is all on screen, move if needed
            Rectangle r = c.getBounds();
            Dimension ss = getToolkit().getScreenSize();
            if (r.x < 0) {
                r.x = 0;
            }
            if (r.y < 0) {
                r.y = 0;
            }
            if (r.x + r.width > ss.width) {
                r.x = ss.width - r.width;
            }
            if (r.y + r.height > ss.height) {
                r.y = ss.height - r.height;
            }
            // setBounds is skipped when nothing changed, so an on-screen move does not trigger
            // another move and another call here.
            if (!r.equals(c.getBounds())) {
                c.setBounds(r);
            }
        }

        @Override
        public void paint(Graphics g) {
            Dimension ss = getSize();
            // x is half the panel width, via the shift, and both lines are drawn from this anchor
            // with flag 1.
            PAN_CtlPoint point = new PAN_CtlPoint(ss.width >> 1, 0.0);
            CGraphics2D g2d = Graphics2DFactory.createGraphics2D(g);
            try {
                g2d.setColor(Color.black);
                g2d.fill(new PAN_Rectangle(0.0, 0.0, ss.width, ss.height));
                g2d.setColor(Color.yellow);
                // draw the first line using the big font
                CTextMetrics fm = bigFont.getTextMetrics(this.productName);
                // The first baseline sits at the big font's metric height. The second line is
                // lowered by the product name's text height.
                point.y = fm.getHeight();
                g2d.setFont(this.bigFont);
                g2d.drawText(this.productName, point.x, point.y, 1);
                point.y += fm.getTextDimensions().getHeight();
                // draw the second line using the smaller font
                fm = smallFont.getTextMetrics(notice);
                g2d.setFont(this.smallFont);
                g2d.drawText(notice, point.x, point.y, 1);
            } finally {
                g2d.dispose();
            }
        }

        @Override
        public Dimension getPreferredSize() {
            // Height is the sum of both text heights plus 10, and width is the wider text plus 10.
            // For example, 200x16 and 260x12 give 270 by 38. The result is rounded, not truncated.
            double w = 0, h = 0;
            PAN_CtlDimensions fm = bigFont.getTextMetrics(productName).getTextDimensions();

            // compute the height from all the fonts
            h += fm.getHeight();
            w = Math.max(w, fm.getWidth());

            fm = smallFont.getTextMetrics(notice).getTextDimensions();
            h += fm.getHeight() + 10;
            w = Math.max(w, fm.getWidth());
            w += 10;

            return new Dimension((int) Math.rint(w), (int) Math.rint(h));
        }

        @Override
        public Dimension getMaximumSize() {
            // Maximum and minimum both equal the preferred size, so layouts cannot stretch or
            // shrink the panel.
            return getPreferredSize();
        }

        @Override
        public Dimension getMinimumSize() {
            return getPreferredSize();
        }

        @Override
        public void windowOpened(WindowEvent e) {
            // Records the dialog's size once it opens; every later resize is reverted to it.
            sizeCache = e.getWindow().getSize();
        }

        @Override
        public void windowActivated(WindowEvent e) {
        }

        @Override
        public void windowDeactivated(WindowEvent e) {
        }

        @Override
        public void windowClosed(WindowEvent e) {
        }

        @Override
        public void windowClosing(WindowEvent e) {
        }

        @Override
        public void windowDeiconified(WindowEvent e) {
        }

        @Override
        public void windowIconified(WindowEvent e) {
        }

        @Override
        public void componentHidden(ComponentEvent e) {
        }

        @Override
        public void componentMoved(ComponentEvent e) {
            // e.getComponent() is the dialog, since the panel was added as the dialog's own
            // component listener.
            keepOnScreen(e.getComponent());
        }

        @Override
        public void componentResized(ComponentEvent e) {
            // Only a size that differs from the recorded one is reset, and nothing happens before
            // windowOpened.
            if (sizeCache != null && !sizeCache.equals(e.getComponent().getSize())) {
                e.getComponent().setSize(sizeCache);
            }
        }

        @Override
        public void componentShown(ComponentEvent e) {
        }

    }
}
