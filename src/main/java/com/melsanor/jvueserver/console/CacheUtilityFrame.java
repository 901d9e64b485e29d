/*
 * Swing window for queuing local files, folders or URLs for metafile generation through an
 * AdminManager and watching their progress in a tree table. Chosen or imported paths are turned
 * into URLs through the folder-to-URL entries that createMapping loads from the settings. Each one
 * becomes a MetaNode holding a MetaRequest and MetaResult under the hidden root m_root. Start Now
 * stamps every top-level request with the frame's schedule fields, pulls them out of the table and
 * submits them. A repeating Swing timer calls refresh every few seconds, which rebuilds the rows
 * from the server's request list, reusing nodes found in m_requestMap, then redraws the summary
 * counts and the cache usage bar. Edits to the pending list from the add, remove and start actions
 * are made while holding m_lock.
 */
package com.melsanor.jvueserver.console;

import com.melsanor.core.DocID;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.jvueserver.AdminManager;
import com.melsanor.jvueserver.event.ServerEvent;
import com.melsanor.jvueserver.event.ServerEventListener;
import com.melsanor.jvueserver.logger.JVueLogger;
import com.melsanor.jvueserver.metafile.MetaRequest;
import com.melsanor.jvueserver.metafile.MetaResult;
import com.melsanor.jvueserver.util.JVueSettings;
import com.melsanor.util.JavaVendor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.tree.TreePath;

/**
 * Registers itself as the action listener of its buttons, the mouse listener of the linked summary
 * labels and the table, and the selection listener of the table.
 */
public class CacheUtilityFrame extends JFrame
    implements ServerEventListener, ActionListener, MouseListener, ListSelectionListener {
  /**
   * Padding placed around the whole content pane by setupFrame.
   */
  public static final Insets EMPTY_BORDER_INSETS = new Insets(5, 5, 5, 5);
  public static final Border DEFAULT_EMPTY_BORDER =
      new EmptyBorder(EMPTY_BORDER_INSETS);
  /**
   * Minimum and preferred size of the scroll pane that holds the task table.
   */
  public static final Dimension SCROLL_MIN_SIZE = new Dimension(100, 100);
  public static final Dimension SCROLL_PREF_SIZE = new Dimension(250, 500);
  public static final Dimension OUTPUT_PREF_SIZE = new Dimension(150, 200);
  public static final Dimension FRAME_SIZE = new Dimension(250, 600);
  /**
   * The start button's text doubles as its state: actionPerformed starts generation when the text
   * equals this label and stops it otherwise.
   */
  private static final String startNowLabel = "Start Now";
  private static final String stopLabel = "Stop";
  /**
   * Delay between timer ticks; each tick runs a full refresh against the admin manager.
   */
  private static final int refreshIntervalMillis = 3000;
  /**
   * Static, so a frame created later opens where the last one was closed; both values are written
   * by close() and by the window-closing listener.
   */
  private static Point savedLocation = null;
  private static Dimension savedSize = new Dimension(700, 500);
  /**
   * Byte multipliers used to show cache sizes in MB or GB.
   */
  private static final long bytesPerMegabyte = 1024 * 1024;
  private static final long bytesPerGigabyte = bytesPerMegabyte * 1024;

  /**
   * Static, so every import chooser in this JVM starts in the folder the previous one ended in.
   */
  private static File lastDirectory = null;

  private JTextField m_input;
  private JTextField m_key;
  private JTextField m_inFilter;
  private JTextField m_exFilter;

  /**
   * Acts as a link that opens the schedule dialog; its enabled state also picks which "Not
   * Scheduled" text fillSummary shows.
   */
  private JLabel m_nextRunLabel;
  private JLabel m_lastRunLabel;
  private JLabel m_numFilesLabel;
  private JLabel m_numSuccessfulFilesLabel;
  private JLabel m_numFailedFilesLabel;
  private JLabel m_numUpToDateFilesLabel;
  private JLabel m_cacheUsageProgressLabel;
  /**
   * Value and maximum are kept in kilobytes so byte counts fit in an int.
   */
  private JProgressBar m_cacheUsageProgressBar;

  /**
   * Hidden root of the tree; its direct children are the requests, and deeper nodes are
   * sub-results of directory requests.
   */
  private MetaNode m_root;
  private MetaModel m_model;

  private JTreeTable m_table;

  private JButton m_addButton;
  private JButton m_importButton;
  private JButton m_removeButton;
  private JButton m_removeAllButton;
  private JButton m_closeButton;
  private JButton m_startButton;

  private AdminManager m_adminManager = null;

  private Timer m_timer = null;

  /**
   * Maps each server request to the node that shows it, so refresh updates the existing row
   * instead of adding a duplicate; lookups depend on MetaRequest's own equality.
   */
  private Hashtable m_requestMap = new Hashtable();
  /**
   * Ordered list of Entry values; getURL uses the first entry whose path is a prefix of the file
   * path.
   */
  private Vector m_urlMap = new Vector();

  /**
   * Settings fetched once from the admin manager and cached by getSettings.
   */
  private JVueSettings m_iniSettings = null;

  /**
   * Nodes added in this window and not yet submitted; startMetafileCreation refills and empties
   * it.
   */
  private Vector m_pendingRequests = new Vector();
  private Object m_lock = new Object();

  /**
   * Schedule values shown and edited in this frame: init resets them, getValues loads them from a
   * request, the schedule dialog sets them and setupMetaRequest writes them into outgoing
   * requests.
   */
  private long m_startTime = 0;
  private long m_endTime = 0;

  private long m_nextRun = 0;
  private long m_lastRun = 0;

  private int m_schedule = 0;
  private int[] m_opts = null;

  private static final JVueLogger logger =
     JVueLogger.getJVueLogger("com.melsanor.jvueserver.console");

  /**
   * Order matters: the admin manager must be set before buildAllWidgets, because setupRootNode
   * calls it, and the widgets must exist before setupFrame lays them out and before the timer
   * starts refreshing them.
   */
  public CacheUtilityFrame(JVueServerFrame parent, AdminManager adminManager) {
    setTitle("Metafile Generator");

    setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);

    setAdminManager(adminManager);

    buildAllWidgets();

    setupFrame();

    startTimer();

    createMapping();

    setSize(savedSize);
    if (null != savedLocation) {
      setLocation(savedLocation);
    } else {
      setLocationRelativeTo(parent);
    }

    // Closing through the window's title bar only hides the frame (HIDE_ON_CLOSE), so the geometry
    // is saved here too.
    this.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        savedLocation = getLocation();
        savedSize = getSize();
      }
    });
  }

  private static JVueLogger getLogger() {
    return logger;
  }

  public void setAdminManager(AdminManager adminManager) {
    m_adminManager = adminManager;
  }

  private AdminManager getAdminManager() {
    return m_adminManager;
  }

  /**
   * A bound that is zero or negative is left as the column already has it; for example (0, -1,
   * 380, -1) sets only a preferred width of 380.
   */
  public void setColumnWidth(JTable table, int columnID, int min, int pref, int max) {
    TableColumn column = table.getColumnModel().getColumn(columnID);
    if (min > 0) {
      column.setMinWidth(min);
    }
    if (pref > 0) {
      column.setPreferredWidth(pref);
    }
    if (max > 0) {
      column.setMaxWidth(max);
    }
  }

  /**
   * The padding border is applied only when the content pane is a JComponent, since Container has
   * no setBorder.
   */
  private void setupFrame() {
    Container content = getContentPane();
    content.setLayout(new BorderLayout());
    if (content instanceof JComponent) {
      ((JComponent)content).setBorder(DEFAULT_EMPTY_BORDER);
    }

    content.add(buildMainPanel(), BorderLayout.CENTER);

    content.add(buildButtonPanel(), BorderLayout.PAGE_END);
  }

  /**
   * Fills the root with one node per request the server already holds and registers each one in
   * m_requestMap, so the first refresh updates these nodes instead of adding them again. If the
   * remote call fails, the error is logged and the root keeps no children.
   */
  private void setupRootNode(MetaNode parent) {
    MetaRequest[] requests = null;
    try {
      requests = getAdminManager().getMetaRequests();
    }
    catch (RemoteException ex) {
      getLogger().error("Failed to get meta requests", ex);
    }
    if ((null != requests) && (requests.length > 0)) {
      MetaNode[] children = new MetaNode[requests.length];
      for (int j = 0; j < requests.length; j++) {
        MetaRequest request = requests[j];
        children[j] = new MetaNode(parent, request, request.getResult());
        m_requestMap.put(request, children[j]);
      }
      parent.setChildren(children);
    }
  }

  /**
   * Called when the selection of the table changed.
   */
  public void valueChanged(ListSelectionEvent event) {
  }

  // counters: total, pending, successful, up-to-date, failed
  private void updateStatus(MetaResult result, int[] counters) {
    // Walks directory results recursively and counts only leaf results: each leaf adds one to
    // counters[0] and one to a bucket chosen by state (0 to [4], 1 to [2], 2 to [1], 3 to [3]);
    // other states count only toward the total. For example, a folder with leaves in states 1 and
    // 3 yields total 2, successful 1 and up-to-date 1. A directory whose result is not a
    // MetaResult[] adds nothing.
    if (null != result) {
      if (result.isDirectory()) {
        Object obj = result.getResult();
        if (obj instanceof MetaResult[]) {
          MetaResult[] metaResults = (MetaResult[])obj;
          for (int i = 0; i < metaResults.length; i++) {
            updateStatus(metaResults[i], counters);
          }
        }
      }
      else {
        counters[0]++;
        switch (result.getState()) {
          case 0 : {
            counters[4]++;
            break;
          }
          case 1 : {
            counters[2]++;
            break;
          }
          case 2 : {
            counters[1]++;
            break;
          }
          case 3 : {
            counters[3]++;
            break;
          }
        }
      }
    }
  }

  /**
   * Refills the summary labels from the frame's schedule fields and from the results of the
   * top-level rows.
   */
  private void fillSummary() {
    clearSummary();

    // A disabled label gets plain text, while an enabled one gets underlined HTML so it looks like
    // a link.
    if (!m_nextRunLabel.isEnabled()) {
      m_nextRunLabel.setText("Not Scheduled");
    } else if (m_nextRun == 0) {
      m_nextRunLabel.setText("<html><u> Not Scheduled </u></html>");
    } else {
      m_nextRunLabel.setText("<html><u>" + new Date(m_nextRun).toString() + "</u></html>");
    }
    m_lastRunLabel.setText(m_lastRun == 0 ? "" : new Date(m_lastRun).toString());

    int[] counters = new int[5];
    // Only rows whose parent is m_root are counted, because updateStatus already descends into
    // sub-results, and expanded child rows would otherwise be counted twice; a row that throws is
    // logged and skipped.
    for (int i = 0; i < m_table.getRowCount(); i++) {
      try {
        MetaNode node = (MetaNode)m_table.getNodeForRow(i);
        if ((null != node) && (m_root == node.getParent())) {
          updateStatus(node.getRequest().getResult(), counters);
        }
      }
      catch (Exception ex) {
        getLogger().error("Error while updating status", ex);
      }
    }

    int total = counters[0];
    int pending = counters[1];
    int successful = counters[2];
    int upToDate = counters[3];
    int failed = counters[4];

    // The button shows Stop while any leaf is pending and Start Now once none is; with no results
    // its text is left unchanged.
    boolean showStartNow = (pending == 0);
    boolean enableReviewButton = (total > 0);

    m_numFilesLabel.setText("<html><u>" + total + "</u></html>");
    m_numSuccessfulFilesLabel.setText("<html><u>" + successful + "</u></html>");
    m_numFailedFilesLabel.setText("<html><u>" + failed + "</u></html>");
    m_numUpToDateFilesLabel.setText("<html><u>" + upToDate + "</u></html>");

    if (showStartNow && enableReviewButton) {
      m_startButton.setText(startNowLabel);
    } else if (enableReviewButton) {
      m_startButton.setText(stopLabel);
    }
  }

  private void clearSummary() {
    m_nextRunLabel.setText("");
    m_lastRunLabel.setText("");
    m_numFilesLabel.setText("0");
    m_numSuccessfulFilesLabel.setText("0");
    m_numFailedFilesLabel.setText("0");
    m_numUpToDateFilesLabel.setText("0");
  }

  /**
   *
   * @param event ActionEvent
   */
  public void actionPerformed(ActionEvent event) {
    // Dispatches on which button fired; the start button's current label decides between start and
    // stop.
    Object source = event.getSource();
    if (source == m_addButton) {
      addRequests();
    }
    else if (source == m_importButton) {
      importList();
    }
    else if (source == m_removeButton) {
      removeSelectedRequests();
    }
    else if (source == m_removeAllButton) {
      removeAllRequests();
    }
    else if (source == m_closeButton) {
      close();
    }
    else if (source == m_startButton) {
      if (startNowLabel.equals(m_startButton.getText())) {
        startMetafileCreation(true);
      } else {
        stopMetafileCreation();
      }
    }
  }

  /**
   * The dialog is modal, so setVisible blocks until it closes; files are added only when getResult
   * returns true.
   */
  private void addRequests() {
    final FileChooserDialog dialog = new FileChooserDialog(this, "Open", true);
    dialog.setVisible(true);
    if (dialog.getResult()) {
      addFiles(dialog.getSelectedFiles(), dialog.isRecursive());
    }
  }

  /**
   * Each file becomes a pending top-level node carrying the frame's current schedule, its
   * recursion flag and a fresh MetaResult built from the request's input, so the row can be shown
   * before the server reports on it. Files that map to no URL are dropped. All new nodes go to the
   * model in one call and one structure event; null or empty input returns without touching the
   * model.
   */
  private void addFiles(File[] files, boolean isRecursive) {
    if ((null == files) || (files.length == 0)) {
      return;
    }
    synchronized (m_lock) {
      Vector added = new Vector();
      // Files without a URL are skipped and not appended to the root's children.
      for (int i = 0; i < files.length; i++) {
        String url = getURL(files[i]);
        if (null == url) {
          continue;
        }
        String key = files[i].getPath();
        MetaRequest request = new MetaRequest(url, key);
        setupMetaRequest(request);
        request.setRecursive(isRecursive);
        MetaResult result = new MetaResult(new DocID(request.getInput()), key);
        MetaNode node = new MetaNode(m_root, request, result);
        m_pendingRequests.add(node);
        added.addElement(node);
      }
      MetaNode[] nodes = new MetaNode[added.size()];
      added.copyInto(nodes);
      m_model.addMetaNodes(nodes);
    }
  }

  /**
   * Reads a text file with one path or URL per line and queues each line like addFiles does. A
   * line ending in "**" is queued as recursive after every '*' is replaced by a space and the line
   * trimmed, so "C:\docs\**" becomes "C:\docs\". Lines that map to no URL are skipped, and each
   * accepted line fires its own structure event.
   */
  private void importList() {
    JFileChooser chooser = new JFileChooser();
    if (null != lastDirectory) {
      chooser.setCurrentDirectory(lastDirectory);
    }
    chooser.getCurrentDirectory();
    int result = chooser.showOpenDialog(this);
    // Remembered even when the chooser is canceled.
    lastDirectory = chooser.getCurrentDirectory();
    if (result == JFileChooser.APPROVE_OPTION) {
      File file = chooser.getSelectedFile();
      BufferedReader reader = null;
      try {

        synchronized (m_lock) {
          reader = new BufferedReader(new FileReader(file));
          String key;
          while (null != (key = reader.readLine())) {
            boolean isRecursive = false;
            if (key.endsWith("**")) {
              isRecursive = true;
              key = key.replace('*', ' ').trim();
            }
            String url = getURL(key);
            if (null == url) {
              continue;
            }
            MetaRequest request = new MetaRequest(url, key);
            setupMetaRequest(request);
            request.setRecursive(isRecursive);
            MetaResult metaResult = new MetaResult(new DocID(request.getInput()), key);
            MetaNode node = new MetaNode(m_root, request, metaResult);
            m_pendingRequests.add(node);
            m_model.addMetaNodes(node);
          }

        }

      }
      catch (FileNotFoundException ex) {
        getLogger().error("Error while importing list - File not found: " + file, ex);
      }
      catch (IOException ex) {
        getLogger().error("Error while opening file:" + file, ex);
      }
      finally {
        // The reader is closed whether reading succeeded or failed; a failure to close is only
        // logged.
        try {
          if (reader != null) {
            reader.close();
          }
        } catch (IOException e) {
          getLogger().error("Error while closing file: " + file, e);
        }
      }
    }
  }

  /**
   * Selected child rows may be included; removeRequests ignores every node that is not a direct
   * child of the root.
   */
  private void removeSelectedRequests() {
    int[] rows = m_table.getSelectedRows();
    if ((null != rows) && (rows.length > 0)) {
      MetaNode[] nodes = new MetaNode[rows.length];
      for (int k = 0; k < rows.length; k++) {
        nodes[k] = (MetaNode)m_table.getNodeForRow(rows[k]);
      }
      removeRequests(nodes);
    }
  }

  /**
   * Only top-level nodes are dropped from the pending list and the request map and sent to the
   * server for removal; the remote call runs after the lock is released. The model is updated even
   * if that call fails, in which case the error is only logged.
   */
  private void removeRequests(MetaNode[] nodes) {
    if ((null == nodes) || (nodes.length == 0)) {
      return;
    }
    Vector requests = new Vector();
    synchronized (m_lock) {
      for (int i = 0; i < nodes.length; i++) {
        MetaNode node = nodes[i];
        if (m_root == node.getParent()) {
          m_pendingRequests.remove(node);
          MetaRequest request = node.getRequest();
          requests.addElement(request);
          m_requestMap.remove(request);
        }
      }
    }
    MetaRequest[] metaRequests = new MetaRequest[requests.size()];
    requests.copyInto(metaRequests);
    try {
      getAdminManager().removeMetaRequests(metaRequests);
    }
    catch (RemoteException ex) {
      getLogger().error("Error while removing meta requests", ex);
    }
    m_model.removeMetaNodes(nodes);
  }

  /**
   * removeRequests takes m_lock again on this thread, which works because Java monitors are
   * reentrant.
   */
  private void removeAllRequests() {
    synchronized (m_lock) {
      m_pendingRequests.removeAllElements();
      MetaNode[] nodes = new MetaNode[m_table.getRowCount()];
      for (int i = 0; i < m_table.getRowCount(); i++) {
        nodes[i] = (MetaNode)m_table.getNodeForRow(i);
      }
      removeRequests(nodes);
    }
  }

  /**
   * Passes null to cancelMetaRequests; only when that call returns normally are the button reset
   * and the local schedule cleared, and only then is true returned.
   */
  private boolean stopMetafileCreation() {
    boolean result = false;
    try {
      getAdminManager().cancelMetaRequests(null);
      m_startButton.setText(startNowLabel);
      m_schedule = 0;
      result = true;
    }
    catch (RemoteException ex) {
      getLogger().error("Error while canceling meta requests", ex);
    }
    return result;
  }

  private boolean startMetafileCreation(boolean setStartTimes) {
    // First - stop updating the table because we need to clear it.
    m_timer.stop();

    MetaRequest[] requests = null;
    // Every top-level row is gathered, not only the locally added ones, so already-submitted
    // requests are resent together with the new ones.
    synchronized (m_lock) {
      m_pendingRequests.removeAllElements();
      for (int i = 0; i < m_table.getRowCount(); i++) {
        MetaNode node = (MetaNode)m_table.getNodeForRow(i);
        if ((null != node) && (m_root == node.getParent())) {
          m_pendingRequests.add(node);
        }
      }
      if (m_pendingRequests.size() > 0) {
        requests = new MetaRequest[m_pendingRequests.size()];
        for (int i = 0; i < m_pendingRequests.size(); i++) {
          requests[i] = ((MetaNode)m_pendingRequests.elementAt(i)).getRequest();
          // The frame's schedule is written first, and the current time then replaces the start
          // time when setStartTimes is true; swapping the two steps would lose the current-time
          // stamp.
          setupMetaRequest(requests[i]);
          if (setStartTimes) {
            requests[i].setStartTime(System.currentTimeMillis());
          }
          // Removing the map entry and the row means the next refresh, finding no node for the
          // request the server now reports, adds it again as a new row.
          m_requestMap.remove(requests[i]);
        }
        MetaNode[] nodes = new MetaNode[m_pendingRequests.size()];
        m_pendingRequests.copyInto(nodes);
        m_model.removeMetaNodes(nodes);
        m_pendingRequests.removeAllElements();
      }
    }
    boolean result = false;
    if (null != requests) {
      try {
        getAdminManager().addMetaRequests(requests);
        m_startButton.setText(stopLabel);
        result = true;
      }
      catch (RemoteException ex) {
        getLogger().error("Error while adding meta requests", ex);
      }
    }
    // Restarted whether or not anything was submitted or the submission failed.
    m_timer.restart();
    return result;
  }

  /**
   * Unlike the title-bar close, which only hides the window, this also stops the timer and
   * disposes the frame.
   */
  private void close() {
    savedLocation = getLocation();
    savedSize = getSize();

    m_timer.stop();
    setVisible(false);
    dispose();
  }

  //-------
  // ServerEventListener implementation
  //-------
  public void onServerEvent(ServerEvent event) {

  }

  /**
   * Called at the start of every refresh, so when the server reports no requests the frame ends up
   * with no schedule.
   */
  private void init() {
    m_startTime = 0;
    m_endTime = 0;
    m_nextRun = 0;
    m_lastRun = 0;
    m_schedule = 0;
    m_opts = null;
  }

  /**
   * A null request resets the fields the same way init does.
   */
  private void getValues(MetaRequest req) {
    if (null == req) {
      init();
    } else {
      m_startTime = req.getStartTime();
      m_endTime = req.getEndTime();
      m_nextRun = req.getNextRunTime();
      m_lastRun = req.getLastRunTime();
      m_schedule = req.getSchedule();
      m_opts = req.getOptions();
    }
  }

  /**
   * Also clears the canceled flag, so a resubmitted request goes out uncanceled. A null request is
   * ignored.
   */
  private void setupMetaRequest(MetaRequest req) {
    if (null != req) {
      req.setStartTime(m_startTime);
      req.setEndTime(m_endTime);
      req.setNextRunTime(m_nextRun);
      req.setLastRunTime(m_lastRun);
      req.setSchedule(m_schedule);
      req.setOptions(m_opts);
      req.setCanceled(false);
    }
  }

  /**
   * Synchronized on the frame, not on m_lock. Called from the Swing timer, which fires on the
   * event dispatch thread, so the remote calls made here run on that thread.
   */
  synchronized void refresh() {

    MetaRequest[] requests = null;
    try {
      requests = getAdminManager().getMetaRequests();
    }
    catch (RemoteException ex) {
      getLogger().error("Error while getting meta requests", ex);
    }

    init();

    // The controls are enabled when there are local pending nodes or when the server answered,
    // even with an empty list; they are disabled only when both are absent.
    boolean enabled = (m_pendingRequests.size() > 0) || (null != requests);
    if ((null != requests) && (requests.length > 0)) {
      Vector newNodes = new Vector();
      for (int i = 0; i < requests.length; i++) {
        MetaRequest request = requests[i];
        // The schedule shown and edited in the frame is read from the first request only.
        if (i == 0) {
          getValues(request);
        }
        // Known requests have their fields copied into the existing node in place, so that node
        // and its built children stay the same objects; unknown requests get a new top-level node,
        // and all new nodes are added in one call.
        MetaNode node = (MetaNode)m_requestMap.get(request);
        if (null != node) {
          updateMetaNode(node, request);
        }
        else {
          node = new MetaNode(m_root, request, request.getResult());
          newNodes.addElement(node);
          m_requestMap.put(request, node);
        }
      }
      if (newNodes.size() > 0) {
        MetaNode[] nodes = new MetaNode[newNodes.size()];
        newNodes.copyInto(nodes);
        m_model.addMetaNodes(nodes);
      }
    }
    if (enabled) {
      m_startButton.setEnabled(true);
      m_nextRunLabel.setEnabled(true);
    } else {
      m_startButton.setEnabled(false);
      m_nextRunLabel.setEnabled(false);
    }
    // Fires node-changed events down the tree, then queues a table repaint before the summary is
    // rebuilt.
    m_model.update();
    updateTable();

    try {
      fillSummary();
    }
    catch (Exception ex) {
      getLogger().error("Error while updating summary", ex);
    }
    try {
      // data[0] is the bytes used and data[1] the byte limit; each is shown in MB below 100 MB and
      // in GB otherwise. For example, 52,428,800 bytes shows as "50 MB" and 2,147,483,648 bytes as
      // "2 GB"; the "#.###" format keeps at most three decimals, so 1.5 GB prints as "1.5".
      long[] data = getAdminManager().getCacheInfo();
      double used = data[0];
      double limit = data[1];
      // Sizes below 100 MB are shown in MB, larger ones in GB.
      String unitKey = " GB";
      double usedValue;
      if (used < 100 * bytesPerMegabyte) {
        unitKey = " MB";
        usedValue = used / bytesPerMegabyte;
      } else {
        usedValue = used / bytesPerGigabyte;
      }
      String limitUnitKey = " GB";
      double limitValue;
      if (limit < 100 * bytesPerMegabyte) {
        limitUnitKey = " MB";
        limitValue = limit / bytesPerMegabyte;
      } else {
        limitValue = limit / bytesPerGigabyte;
      }
      DecimalFormat myFormatter = new DecimalFormat("#.###");

      // Scaled to kilobytes to fit the int range of JProgressBar; a 4 GB limit gives a maximum of
      // 4,194,304.
      m_cacheUsageProgressBar.setMaximum((int)(data[1] / 1024L));
      m_cacheUsageProgressLabel.setText("" + myFormatter.format(limitValue) + limitUnitKey);
      m_cacheUsageProgressBar.setString("" + myFormatter.format(usedValue) + unitKey);
      m_cacheUsageProgressBar.setValue((int)(data[0] / 1024L));
    }
    catch (RemoteException ex) {
      getLogger().error("Error while updating summary", ex);
    }
  }

  /**
   * Copies the schedule fields from the server's copy into the node's own request, then merges the
   * results.
   */
  private void updateMetaNode(MetaNode node, MetaRequest request) {
    MetaRequest req = node.getRequest();

    req.setStartTime(request.getStartTime());
    req.setEndTime(request.getEndTime());
    req.setSchedule(request.getSchedule());
    req.setOptions(request.getOptions());
    req.setNextRunTime(request.getNextRunTime());
    req.setLastRunTime(request.getLastRunTime());

    updateMetaResult(request.getResult(), node.getResult());
  }

  /**
   * Copies the state, progress, file info, times, exception and directory flag. Child arrays are
   * merged element by element when both sides hold MetaResult[] of equal length; otherwise the
   * source array replaces the destination's. If the source result is not an array, the
   * destination's result is left as it is.
   */
  private void updateMetaResult(MetaResult src, MetaResult dest) {
    if ((null != src) && (null != dest)) {
      dest.setState(src.getState());
      dest.setProgress(src.getProgress());
      dest.setFileInfo(src.getFileInfo());
      dest.setStartTime(src.getStartTime());
      dest.setEndTime(src.getEndTime());
      dest.setNextRunTime(src.getNextRunTime());
      dest.setException(src.getException());
      dest.setDirectory(src.isDirectory());
      if (src.getResult() instanceof MetaResult[]) {
        if ((dest.getResult() instanceof MetaResult[])
            && (((MetaResult[])dest.getResult()).length == ((MetaResult[])src.getResult()).length)) {
          updateMetaResult((MetaResult[])src.getResult(),
                           (MetaResult[])dest.getResult());
        } else {
          dest.setResult(src.getResult());
        }
      }
    }
  }

  /**
   * The caller has already checked that both arrays have the same length.
   */
  private void updateMetaResult(MetaResult[] src, MetaResult[] dest) {
    for (int i = 0; (src != null) && (i < src.length); i++) {
      updateMetaResult(src[i], dest[i]);
    }
  }

  /**
   * Queued on the event dispatch thread so the table is redrawn after the current model changes.
   */
  private void updateTable() {
    SwingUtilities.invokeLater(
        new Runnable() {
      public void run() {
        m_table.invalidate();
        m_table.revalidate();
        m_table.validate();
        m_table.repaint();
      }
    });
  }

  /**
   * Clicking the enabled next-run label opens the schedule dialog and, when it returns true,
   * stores the schedule and resubmits all rows with it. Any other source is treated as a summary
   * count label.
   */
  public void mouseClicked(MouseEvent e) {
    if ((e.getSource() == m_nextRunLabel)) {
       if (!m_nextRunLabel.isEnabled()) {
         return;
       }
       ScheduleDialog dlg = new ScheduleDialog(this, "Schedule", true);
       dlg.setStartDate(m_startTime);
       dlg.setStartTime(m_startTime);
       dlg.setEndDate(m_endTime);
       dlg.setEndTime(m_endTime);
       dlg.setSchedule(m_schedule);
       dlg.setOptions(m_opts);

       dlg.setVisible(true);
       if (dlg.getResult()) {
          m_schedule = dlg.getSchedule();
          m_opts = dlg.getOptions();

          // The dialog keeps date and time separately: the year, month and day come from
          // getStartDate and the rest from getStartTime. A start time already in the past is moved
          // to now, and it also becomes the next run shown on the label.
          Calendar cal = Calendar.getInstance();
          cal.setTimeInMillis(dlg.getStartDate());
          int startYear = cal.get(Calendar.YEAR);
          int startMonth = cal.get(Calendar.MONTH);
          int startDay = cal.get(Calendar.DAY_OF_MONTH);
          cal.setTimeInMillis(dlg.getStartTime());
          cal.set(startYear, startMonth, startDay);
          m_startTime = cal.getTimeInMillis();
          if (m_startTime < System.currentTimeMillis()) {
            m_startTime = System.currentTimeMillis();
          }
          m_nextRun = m_startTime;
          m_nextRunLabel.setText("<html><u>" + new Date(m_nextRun).toString() + "</u></html>");
          // The end date and time are combined the same way and likewise never fall before now.
          cal.setTimeInMillis(dlg.getEndDate());
          int endYear = cal.get(Calendar.YEAR);
          int endMonth = cal.get(Calendar.MONTH);
          int endDay = cal.get(Calendar.DAY_OF_MONTH);
          cal.setTimeInMillis(dlg.getEndTime());
          cal.set(endYear, endMonth, endDay);
          m_endTime = cal.getTimeInMillis();
          if (m_endTime < System.currentTimeMillis()) {
            m_endTime = System.currentTimeMillis();
          }

          // false keeps the start time from the dialog instead of stamping the current time.
          startMetafileCreation(false);
       }
    } else {
      // Maps the clicked label to a state filter: -1 lists every leaf result, 1 the successful
      // ones, 0 the failed ones and 3 the up-to-date ones. Clicks from other sources, such as the
      // table, leave -2 and open nothing.
      Object source = e.getSource();
      int status = -2;
      if (source == m_numFilesLabel) {
        status = -1;
      } else if (source == m_numSuccessfulFilesLabel) {
        status = 1;
      } else if (source == m_numFailedFilesLabel) {
        status = 0;
      } else if (source == m_numUpToDateFilesLabel) {
        status = 3;
      }
      if (status != -2) {
        MetafileListDialog dlg = new MetafileListDialog(this, "List of Metafiles", true, getResults(status));
        dlg.setVisible(true);
      }
    }
  }

  /**
   * Uses only top-level rows, as fillSummary does, because addResults already descends into
   * sub-results.
   */
  private MetaResult[] getResults(int status) {
    Vector results = new Vector();
    for (int i = 0; i < m_table.getRowCount(); i++) {
      MetaNode node = (MetaNode)m_table.getNodeForRow(i);
      if ((null != node) && (m_root == node.getParent())) {
        addResults(node.getRequest().getResult(), status, results);
      }
    }
    MetaResult[] res = new MetaResult[results.size()];
    results.copyInto(res);
    return res;
  }

  // A status of -1 collects results in any state.
  private void addResults(MetaResult result, int status, Vector results) {
    // Directories are never collected themselves; only their leaf results are, and only when they
    // match the filter.
    if (result.isDirectory()) {
      Object obj = result.getResult();
      if (obj instanceof MetaResult[]) {
        MetaResult[] metaResults = (MetaResult[])obj;
        for (int i = 0; i < metaResults.length; i++) {
          addResults(metaResults[i], status, results);
        }
      }
    } else {
      if ((status == -1) || (status == result.getState())) {
        results.addElement(result);
      }
    }
  }

  /**
   * Shows a hand cursor only over the enabled next-run label and the total-files label.
   */
  public void mouseEntered(MouseEvent e) {
    if (e.getSource() == m_nextRunLabel) {
      if (m_nextRunLabel.isEnabled()) {
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      }
    }
    else if (e.getSource() == m_numFilesLabel) {
      setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }
  }

  /**
   * Any exit, including from the table, restores the default cursor.
   */
  public void mouseExited(MouseEvent e) {
    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
  }

  public void mousePressed(MouseEvent e) {
  }

  public void mouseReleased(MouseEvent e) {
  }

  /**
   * A repeating timer whose tick queues a table repaint and then runs refresh.
   */
  private void startTimer() {
    int delay = refreshIntervalMillis;
    ActionListener taskPerformer = new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        m_model.clear();

        updateTable();
        refresh();
      }
    };

    m_timer = new Timer(delay, taskPerformer);
    m_timer.setRepeats(true);
    m_timer.start();
  }

  /**
   * Linked labels are drawn blue and report to this frame's mouse handlers, which open the
   * schedule or list dialogs.
   */
  private JLabel createSummaryLabel(String text, Font font, boolean linked) {
    JLabel label = new JLabel(text);
    if (font != null) {
      label.setFont(font);
    }
    //set the labels as links.
    if (linked) {
      label.setForeground(Color.blue);
      label.addMouseListener(this);
    }
    return label;
  }

  /**
   * Builds all widgets that will be used in the
   * frame.
   */
  private void buildAllWidgets() {
    // text fields
    m_input = new JTextField("");
    m_key = new JTextField("");
    m_inFilter = new JTextField("");
    m_exFilter = new JTextField("");

    // Stays disabled until a refresh finds pending nodes or a server answer.
    m_nextRunLabel = createSummaryLabel("", null, true);
    m_nextRunLabel.setEnabled(false);
    m_lastRunLabel = createSummaryLabel("", null, false);
    m_numFilesLabel = createSummaryLabel("", null, true);
    m_numSuccessfulFilesLabel = createSummaryLabel("", null, true);
    m_numFailedFilesLabel = createSummaryLabel("", null, true);
    m_numUpToDateFilesLabel = createSummaryLabel("", null, true);
    m_cacheUsageProgressLabel = new JLabel("? GB");
    // The first argument is the orientation (0 is horizontal), so the initial range is 0 to 2000;
    // refresh replaces it with the cache limit in KB.
    m_cacheUsageProgressBar = new JProgressBar(0, 0, 2000);
    m_cacheUsageProgressBar.setStringPainted(true);
    // A blank string keeps the bar from painting a percentage until cache data arrives.
    m_cacheUsageProgressBar.setString("   ");
    m_cacheUsageProgressBar.setValue(0);

    //Buttons
    m_addButton = new JButton("Add Files");
    m_addButton.addActionListener(this);
    m_importButton = new JButton("Import");
    m_importButton.addActionListener(this);
    m_removeButton = new JButton("Remove");
    m_removeButton.addActionListener(this);
    m_removeAllButton = new JButton("Remove All");
    m_removeAllButton.addActionListener(this);
    m_closeButton = new JButton("Close");
    m_closeButton.addActionListener(this);
    m_startButton = new JButton(startNowLabel);
    m_startButton.addActionListener(this);
    // Enabled by refresh once there is something to start or stop.
    m_startButton.setEnabled(false);

    // table
    m_root = new MetaNode(null, null, null);
    // The root carries no request or result and is filled from the server before the model and
    // table are created, so the table shows those rows from the start.
    setupRootNode(m_root);
    m_model = new MetaModel();
    m_table = new JTreeTable(m_model);
    // Auto-resize is off, so the preferred widths set below are kept and the table scrolls
    // horizontally.
    m_table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    setColumnWidth(m_table, 0, -1, 380, -1);
    setColumnWidth(m_table, 1, 50, 75, -1);
    setColumnWidth(m_table, 2, 50, 100, -1);
    m_table.setShowGrid(false);
    m_table.addMouseListener(this);
    m_table.setRootVisible(false);
    // Registered for Object, the class that columns 1 to 3 report, so Size, Duration and Status go
    // through this renderer; column 0 reports TreeTableModel and is drawn by the tree.
    m_table.setDefaultRenderer(new Object().getClass(), new MyTableCellRenderer());
    m_table.getSelectionModel().addListSelectionListener(this);
  }

  /**
   * Builds main panel.
   *
   * @return JPanel
   */
  private JPanel buildMainPanel() {
    JPanel mainPanel = new JPanel(new BorderLayout());
    mainPanel.add(buildFilesPanel(), BorderLayout.PAGE_START);
    JPanel emptyPanel = new JPanel(new BorderLayout());
    emptyPanel.setBorder(new EmptyBorder(0, 20, 0, 25));
    mainPanel.add(emptyPanel, BorderLayout.PAGE_END);

    // The returned panel stacks the task table above the summary.
    JPanel center = new JPanel(new BorderLayout());
    center.setBorder(new EmptyBorder(0, 0, 0, 0));
    center.add(buildTasksPanel(), BorderLayout.CENTER);
    center.add(buildSummaryPanel(), BorderLayout.PAGE_END);
    return center;
  }

  /**
   * Builds input parameters panel.
   *
   * @return JPanel
   */
  private JPanel buildFilesPanel() {
    JLabel input = new JLabel("Base URL: ", SwingConstants.TRAILING);
    JLabel key = new JLabel("Path: ", SwingConstants.TRAILING);
    input.setLabelFor(m_input);
    key.setLabelFor(m_key);

    // user params panel
    JPanel panel = new JPanel(new SpringLayout());
    panel.setBorder(new EmptyBorder(5, 25, 5, 5));

    panel.add(input);
    panel.add(m_input);
    panel.add(key);
    JPanel keyPanel = new JPanel(new BorderLayout());
    keyPanel.add(m_key, BorderLayout.CENTER);
    panel.add(keyPanel);
    // makeGrid expects exactly rows times cols children in row-major order: label, field, label,
    // field.
    makeGrid(panel, 2, 2, 6, 6, 6, 6);

    JPanel filesPanel = new JPanel(new BorderLayout());
    filesPanel.setBorder(new CustomTitledBorder("Files"));
    filesPanel.add(panel, BorderLayout.CENTER);
    return filesPanel;
  }

  /**
   * Builds tasks panel.
   *
   * @return JPanel
   */
  private JPanel buildTasksPanel() {
    JScrollPane scroll = new JScrollPane(m_table);
    scroll.setBorder(new EmptyBorder(5, 25, 5, 5));
    scroll.setMinimumSize(SCROLL_MIN_SIZE);
    scroll.setPreferredSize(SCROLL_PREF_SIZE);
    m_table.setBackground(Color.white);
    // After JScrollPane(m_table), the table's parent is the viewport, so the empty area below the
    // rows is white too.
    m_table.getParent().setBackground(Color.white);
    // Options panel
    JPanel buttonRow = new JPanel(new BorderLayout());
    buttonRow.setBorder(new EmptyBorder(0, 20, 0, 0));
    // One row with as many equal-width columns as buttons.
    JPanel buttonGrid = new JPanel(new GridLayout(1, 0, 5, 5));
    buttonGrid.add(m_addButton);
    buttonGrid.add(m_importButton);
    buttonGrid.add(m_removeButton);
    buttonGrid.add(m_removeAllButton);
    buttonRow.add(buttonGrid, BorderLayout.LINE_END);

    JPanel tasksPanel = new JPanel(new BorderLayout());
    tasksPanel.setBorder(new CustomTitledBorder("Tasks"));
    tasksPanel.add(scroll, BorderLayout.CENTER);
    tasksPanel.add(buttonRow, BorderLayout.PAGE_END);
    return tasksPanel;
  }

  /**
   * Builds buttons panel.
   *
   * @return JPanel
   */
  private JPanel buildButtonPanel() {
    JPanel mainPanel = new JPanel(new BorderLayout());
    mainPanel.setBorder(new CustomTitledBorder(" "));
    // job buttons
    JPanel buttonGrid = new JPanel(new GridLayout(1, 0, 5, 5));
    buttonGrid.add(m_startButton);
    buttonGrid.add(m_closeButton);
    mainPanel.add(buttonGrid, BorderLayout.LINE_END);
    return mainPanel;
  }

  /**
   * Builds generation progress panel.
   *
   * @return JPanel
   */
  private JPanel buildSummaryPanel() {
    // creating the components of the panel

    JLabel nextRun = new JLabel("Next Run: ", SwingConstants.TRAILING);
    // Each caption is paired with its value label for accessibility.
    nextRun.setLabelFor(m_nextRunLabel);

    JLabel lastRun = new JLabel("Last Run: ", SwingConstants.TRAILING);
    lastRun.setLabelFor(m_lastRunLabel);

    JLabel totalNumFiles = new JLabel("Total procceeded: ", SwingConstants.TRAILING);
    totalNumFiles.setLabelFor(m_numFilesLabel);

    JLabel numSuccessFiles = new JLabel("Successful: ", SwingConstants.TRAILING);
    numSuccessFiles.setLabelFor(m_numSuccessfulFilesLabel);

    JLabel numFailedFiles = new JLabel("Failed: ", SwingConstants.TRAILING);
    numFailedFiles.setLabelFor(m_numFailedFilesLabel);

    JLabel numUpToDateFiles = new JLabel("Up-to-Date: ", SwingConstants.TRAILING);
    numUpToDateFiles.setLabelFor(m_numUpToDateFilesLabel);

    JLabel cacheUsage = new JLabel("Cache Usage: ", SwingConstants.TRAILING);
    cacheUsage.setLabelFor(m_cacheUsageProgressBar);

    // adding the components to the panel
    JPanel checkPanel = new JPanel(new SpringLayout());
    checkPanel.setBorder(new EmptyBorder(5, 25, 5, 5));
    checkPanel.add(nextRun);
    checkPanel.add(m_nextRunLabel);
    checkPanel.add(lastRun);
    checkPanel.add(m_lastRunLabel);
    checkPanel.add(totalNumFiles);
    checkPanel.add(m_numFilesLabel);
    checkPanel.add(numSuccessFiles);
    checkPanel.add(m_numSuccessfulFilesLabel);
    checkPanel.add(numFailedFiles);
    checkPanel.add(m_numFailedFilesLabel);
    checkPanel.add(numUpToDateFiles);
    checkPanel.add(m_numUpToDateFilesLabel);
    checkPanel.add(cacheUsage);
    JPanel usagePanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 5, 5));
    usagePanel.add(m_cacheUsageProgressBar);
    usagePanel.add(m_cacheUsageProgressLabel);
    checkPanel.add(usagePanel);
    // 7 rows by 2 columns means 14 children, added as caption and value pairs; the last value cell
    // is the panel holding the usage bar and the limit label.
    makeGrid(checkPanel, 7, 2, 6, 6, 6, 6);

    JPanel summaryPanel = new JPanel(new BorderLayout());
    summaryPanel.setBorder(new CustomTitledBorder("Summary"));
    // The leading FlowLayout keeps the grid at its preferred size and aligned to the left instead
    // of stretched.
    JPanel summaryContent = new JPanel(new FlowLayout(FlowLayout.LEADING));
    summaryContent.add(checkPanel);
    summaryPanel.add(summaryContent, BorderLayout.CENTER);
    return summaryPanel;
  }

  /**
   * Sorts items[min..max] in place by compareTo; it does nothing once min exceeds tol, so only
   * ranges starting at or below tol are sorted. The middle element is swapped to max and used as
   * the pivot.
   */
  private static void quickSort(Comparable[] items, int min, int max, int tol) {
    if ( (min > tol) || (min >= max)) {
      return;
    }
    // Addition binds tighter than >>>, so this is (min + max) >>> 1; the unsigned shift keeps the
    // midpoint positive even if the sum overflows. For min 2 and max 7 it picks index 4.
    Comparable pivot = items[min + max >>> 1];
    items[min + max >>> 1] = items[max];
    items[max] = pivot;
    int first = min;
    int last = max;
    // The left scan stops at an element above the pivot and the right scan at one below it; such
    // pairs are swapped until the scans meet.
    while (min < max) {
      while (items[min].compareTo(pivot) <= 0) {
        if (min < max) {
          min++;
        }
        else {
          break;
        }
      }
      while (pivot.compareTo(items[max]) <= 0) {
        if (min < max) {
          max--;
        }
        else {
          break;
        }
      }
      if (min < max) {
        Comparable y = items[min];
        items[min] = items[max];
        items[max] = y;
      }
    }
    // When the scans meet, the element at the meeting point moves to the last slot and the pivot
    // takes the meeting point; each side is then sorted on its own.
    items[last] = items[max];
    items[max] = pivot;
    quickSort(items, first, min - 1, tol);
    quickSort(items, max + 1, last, tol);
  }

  /**
   * Input starting with "server" or "http", in any case, is returned unchanged; anything else is
   * treated as a local path.
   */
  public String getURL(String input) {
    if (input == null) {
      return null;
    }
    String lowerInput = input.toLowerCase();
    if (lowerInput.startsWith("server") || lowerInput.startsWith("http")) {
      return input;
    }
    return getURL(new File(input));
  }

  public String getURL(File file) {
    if (file == null) {
      return null;
    }
    boolean isWindows = JavaVendor.isWindows();
    String path = isWindows ? file.getPath().toLowerCase() : file.getPath();
    for (int i = 0; i < m_urlMap.size(); i++) {
      Entry e = (Entry)m_urlMap.elementAt(i);
      if (path.startsWith(isWindows ? e.path.toLowerCase() : e.path)) {
        String res = e.url + path.substring(e.path.length()).replace('\\', '/');
        if (file.isDirectory() && !res.endsWith("/")) {
          res = res + "/";
        }
        return res;
      }
    }
    return null;
  }

  /**
   * Entries are equal when their paths are equal, so this replaces any entry for the same folder
   * and puts the new one last.
   */
  public void addURL(String url, File folder) {
    Entry e = new Entry(url, folder.getPath());
    // Replace any existing entry for the same path.
    m_urlMap.remove(e);
    m_urlMap.add(e);
  }

  /**
   * A failed fetch leaves the field null, so the next call tries again.
   */
  private JVueSettings getSettings() {
    if (m_iniSettings == null) {
      try {
        m_iniSettings = getAdminManager().getSettings();
      }
      catch (RemoteException ex) {
        getLogger().error("Error while processing meta request", ex);
      }
    }
    return m_iniSettings;
  }

  private void createMapping() {
    String foldername;
    JVueSettings settings = getSettings();
    if (settings != null) {
      int count = 1;
      foldername = settings.getServerDir(count);
      while ((foldername != null) && (foldername.length() > 0)) {
        if (foldername.endsWith("/") || foldername.endsWith("\\")) {
          foldername = foldername.substring(0, foldername.length() - 1);
        }
        m_urlMap.addElement(new Entry("server://@" + count, foldername));
        count++;
        foldername = settings.getServerDir(count);
      }
      ArrayList urls = new ArrayList();
      ArrayList folders = new ArrayList();
      settings.getServerURLs(urls, folders);
      count = 0;
      for (Iterator i = urls.iterator(); i.hasNext(); ) {
        String url = (String)i.next();
        foldername = (String)folders.get(count);
        if (foldername.endsWith("/") || foldername.endsWith("\\")) {
          foldername = foldername.substring(0, foldername.length() - 1);
        }
        m_urlMap.addElement(new Entry(url, foldername));
        count++;
      }
    }
  }

  /**
   * Lays out a SpringLayout container as a grid in which each column is as wide as its widest cell
   * and each row as tall as its tallest. A container without a SpringLayout is left unchanged.
   */
  static void makeGrid(Container parent,
                       int rows, int cols,
                       int initialX, int initialY,
                       int xPad, int yPad) {
    if (!(parent.getLayout() instanceof SpringLayout)) {
      return;
    }
    SpringLayout layout = (SpringLayout)parent.getLayout();

    //Align all cells in each column and make them the same width.
    Spring x = Spring.constant(initialX);
    for (int c = 0; c < cols; c++) {
      Spring width = Spring.constant(0);
      for (int r = 0; r < rows; r++) {
        width = Spring.max(width,
                           getConstraintsForCell(r, c, parent, cols).
                           getWidth());
      }
      for (int r = 0; r < rows; r++) {
        SpringLayout.Constraints constraints =
            getConstraintsForCell(r, c, parent, cols);
        constraints.setX(x);
        constraints.setWidth(width);
      }
      // x moves past the column and its padding; with initialX 6, xPad 6 and column widths 80 and
      // 120, the columns start at 6 and 92 and x ends at 218.
      x = Spring.sum(x, Spring.sum(width, Spring.constant(xPad)));
    }

    //Align all cells in each row and make them the same height.
    Spring y = Spring.constant(initialY);
    for (int r = 0; r < rows; r++) {
      Spring height = Spring.constant(0);
      for (int c = 0; c < cols; c++) {
        height = Spring.max(height,
                            getConstraintsForCell(r, c, parent, cols).
                            getHeight());
      }
      for (int c = 0; c < cols; c++) {
        SpringLayout.Constraints constraints =
            getConstraintsForCell(r, c, parent, cols);
        constraints.setY(y);
        constraints.setHeight(height);
      }
      y = Spring.sum(y, Spring.sum(height, Spring.constant(yPad)));
    }

    //Set the parent's size.
    SpringLayout.Constraints pCons = layout.getConstraints(parent);
    // The container's right and bottom edges are set to the final x and y, which include one
    // trailing pad each.
    pCons.setConstraint(SpringLayout.SOUTH, y);
    pCons.setConstraint(SpringLayout.EAST, x);
  }

  /* Used by makeGrid. */
  private static SpringLayout.Constraints getConstraintsForCell(
      int row, int col,
      Container parent,
      int cols) {
    // Children are read in row-major order, so row 3, column 1 of a two-column grid is component
    // 7.
    SpringLayout layout = (SpringLayout)parent.getLayout();
    Component c = parent.getComponent(row * cols + col);
    return layout.getConstraints(c);
  }

  /**
   * Pairs a local folder with the URL prefix that replaces it; hashing and equality use the folder
   * path only.
   */
  private class Entry {
    String url;
    String path;

    Entry(String entryUrl, String entryPath) {
      url = entryUrl;
      path = entryPath;
    }

    public int hashCode() {
      return path.hashCode();
    }

    public boolean equals(Object o) {
      if ( (o == null) || !(o instanceof Entry)) {
        return false;
      }
      return path.equals(((Entry)o).path);
    }

    public String toString() {
      return "" + url + " = " + path;
    }

  }

  /**
   * Draws MetaResult cells as a text label or a progress bar and leaves other values to the
   * default renderer. The label and bar are shared by every cell, so each call resets their text
   * and colour.
   */
  class MyTableCellRenderer extends DefaultTableCellRenderer {
    JLabel m_label;
    JProgressBar m_pbar;
    Color m_bg;

    public MyTableCellRenderer() {
      super();
      setHorizontalAlignment(CENTER);

      m_label = new JLabel("", null, CENTER);

      m_pbar = new JProgressBar();
      m_bg = m_pbar.getBackground();
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected, boolean hasFocus, int row, int column) {
      Component res = null;

      if (value instanceof MetaResult) {

        MetaResult result = (MetaResult)value;
        // Progress is a fraction; 0.42 becomes 42.
        int progress = (int) (result.getProgress() * 100);

        // state 4 is canceled, 0 is failed, 3 is up to date
        if ((result.getState() != 4) &&
            (result.getState() != 0)) {
          // For results that are neither canceled nor failed, 0 shows a blank label and 100 shows
          // text, but only once the start time is more than 5 seconds old. Any other value, and
          // any canceled or failed result, falls through to the progress bar.
          if (progress == 0){
            m_label.setText("");
            res = m_label;
          } else if (progress == 100) {
            if (result.getStartTime() + 5000 < System.currentTimeMillis()) {
              long nextRun = result.getNextRunTime();
              if (nextRun > 0) {
                m_label.setText("Next run time " + new Date(nextRun));
              } else {
                if (result.getState() == 3) {
                  m_label.setText("Up to date");
                } else {
                  m_label.setText("Ok.");
                }
              }
              res = m_label;
            }
          }
        }
        // A null string makes JProgressBar paint its percentage, so only the canceled and failed
        // states replace it with a word; the background is reset on every call because the bar is
        // shared.
        if (res == null) {
          m_pbar.setStringPainted(true);
          m_pbar.setValue(progress);
          Color barColor = m_bg;
          String barText = null;
          switch (result.getState()) {
            case 4:
              barText = "Canceled";
              break;
            case 0:
              barColor = Color.red;
              barText = "Failed";
              break;
          }
          m_pbar.setBackground(barColor);
          m_pbar.setString(barText);
          res = m_pbar;
        }
      } else {
        res = super.getTableCellRendererComponent(table, value, isSelected,
                                                  hasFocus, row, column);
      }
      return res;
    }
  }

  /**
   * Tree node for the table. Top-level nodes hold their own request, while child nodes share their
   * parent's request and each carry one sub-result.
   */
  class MetaNode implements Comparable {

    MetaRequest request;
    MetaResult result;
    long startTime = 0;
    long endTime = 0;
    MetaNode parent = null;
    MetaNode[] children = null;

    public MetaNode(MetaNode parent, MetaRequest request, MetaResult result) {
      this.parent = parent;
      this.request = request;
      this.result = result;
    }

    public MetaNode getParent() {
      return parent;
    }

    public MetaRequest getRequest() {
      return request;
    }

    public void setResult(MetaResult result) {
      this.result = result;
    }

    public MetaResult getResult() {
      return result;
    }

    /**
     * Orders nodes by their requests; a node compared with itself, with a non-node or while it has
     * no request gives 0.
     */
    public int compareTo(Object obj) {
      if ((null != request) && (obj != this) && (obj instanceof MetaNode)) {
        return request.compareTo( ( (MetaNode) obj).request);
      }
      return 0;
    }

    /**
     * Appends to the current children; when there are none, the passed array itself becomes the
     * children.
     */
    public void addMetaNodes(MetaNode[] nodes) {
      if ((null == nodes) || (nodes.length == 0)) {
        return;
      }
      MetaNode[] oldChildren = children;
      MetaNode[] res;

      if (oldChildren == null) {
        res = nodes;
      } else {
        res = new MetaNode[oldChildren.length + nodes.length];
        System.arraycopy(oldChildren, 0, res, 0, oldChildren.length);
        System.arraycopy(nodes, 0, res, oldChildren.length, nodes.length);
      }
      children = res;
    }

    /**
     * Drops every child equal to one of the given nodes (identity, since equals is not overridden)
     * and keeps the order of the rest. When nothing remains, children becomes null, not an empty
     * array.
     */
    public void removeMetaNodes(MetaNode[] nodes) {
      if ((null == nodes) || (nodes.length == 0)) {
        return;
      }
      MetaNode[] updatedChildren = children;
      if (updatedChildren != null) {
        Vector res = new Vector();
        for (int i = 0; i < updatedChildren.length; i++) {
          MetaNode node = updatedChildren[i];
          boolean toAdd = true;
          for (int j = 0; j < nodes.length; j++) {
            if (node.equals(nodes[j])) {
              toAdd = false;
              break;
            }
          }
          if (toAdd) {
            res.addElement(node);
          }
        }
        if (res.size() > 0) {
          MetaNode[] remained = new MetaNode[res.size()];
          res.copyInto(remained);
          updatedChildren = remained;
        }
        else {
          updatedChildren = null;
        }
      }
      children = updatedChildren;
    }

    public void setChildren(MetaNode[] children) {
      this.children = children;
    }

    /**
     * Text of the Path column: the result's local file, else the original URL of its DocID, else
     * an empty string.
     */
    public String toString() {
      if (null != result) {
        String fileName = result.getLocalFile();
        DocID docID = result.getDocID();
        if (null != fileName) {
          return fileName;
        }
        else if (null != docID) {
          return docID.getOriginalUrl();
        }
      }
      return "";
    }

    public void setStartTime(long startTime) {
      this.startTime = startTime;
    }

    public long getStartTime() {
      return startTime;
    }

    public void setEndTime(long endTime) {
      this.endTime = endTime;
    }

    public long getEndTime() {
      return endTime;
    }

    public double getProgress() {
      return (result != null) ? result.getProgress() : 0;
    }

    /**
     * Builds child nodes from a MetaResult[] result on the first call and caches them; a null
     * entry gets a node with no result, which shows as an empty row. Once built, the array is
     * reused, so later changes reach these nodes through updateMetaResult's in-place copies.
     */
    protected Object[] getChildren() {
      if ((children == null) && (result != null)) {
        try {
          Object res = result.getResult();
          if (res instanceof MetaResult[]) {
            MetaResult[] metaResults = (MetaResult[])res;
            MetaNode[] elems = new MetaNode[metaResults.length];
            for (int j = 0; j < metaResults.length; j++) {
              if (metaResults[j] != null) {
                elems[j] = new MetaNode(this, request, metaResults[j]);
              } else {
                elems[j] = new MetaNode(this, request, null);
              }
            }
            children = elems;
          }
        }
        catch (Exception ex) {
          getLogger().error("Error while getting meta nodes", ex);
        }
      }
      return children;
    }
  }

  /**
   * Tree-table model over m_root with the columns Path, Size, Duration and Status; every change is
   * reported to listeners through the fire methods.
   */
  private class MetaModel implements TreeTableModel {

    private EventListenerList listeners = new EventListenerList();

    // Names of the columns.
    String columnNames[] = {
        "Path", "Size", "Duration", "Status"};

    // Types of the columns.
    Class columnClasses[] = {
        TreeTableModel.class, Object.class, Object.class, Object.class};

    Hashtable cache = new Hashtable();

    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy hh:mm a");

    public MetaModel() {
    }

    public void setMetaResult(MetaResult selected) {
      // For now, do nothing
    }

    public void clear() {
      // For now, do nothing
    }

    public void update() {
        update((MetaNode)getRoot());
    }

    /**
     * Fires a node-changed event for each level that has children and recurses; calling
     * getChildren here also builds child nodes for directory results that have just arrived.
     */
    public void update(MetaNode parent) {
        if (null == parent) {
          return;
        }
        MetaNode[] children = (MetaNode[])parent.getChildren();
        if ((null != children) && (children.length > 0)) {
          fireTreeNodesChanged(this, children, null, null);
          for (int i = 0; i < children.length; i++) {
            update(children[i]);
          }
        }
      }

      public void addMetaNodes(MetaNode node) {
        addMetaNodes(new MetaNode[] {node});
      }

      /**
       * Every add or remove fires a structure change from the root, so the table reloads all rows.
       */
      public void addMetaNodes(MetaNode[] nodes) {
        MetaNode root = (MetaNode) getRoot();
        root.addMetaNodes(nodes);
        fireTreeStructureChanged(this, new MetaNode[] {root}, null, null);
      }

      public void removeMetaNodes(MetaNode[] nodes) {
        MetaNode root = (MetaNode) getRoot();
        root.removeMetaNodes(nodes);
        fireTreeStructureChanged(this, new MetaNode[] {root}, null, null);
      }

      //-------
      // TreeModel implementation
      //-------
      public int getChildCount(Object node) {
        if (node instanceof MetaNode) {
          Object[] children = ( (MetaNode) node).getChildren();
          return (children == null) ? 0 : children.length;
        }
        return 0;
      }

      /**
       * Returns null for a negative or out-of-range index, or for a parent that is not a MetaNode.
       */
      public Object getChild(Object parent, int index) {
        if ( (index >= 0) && (parent instanceof MetaNode)) {
          Object[] children = ( (MetaNode) parent).getChildren();
          if ( (children != null) && (children.length > index)) {
            return children[index];
          }
        }
        return null;
      }

      //-------
      // TableModel implementation
      //-------
      public int getColumnCount() {
        return columnNames.length;
      }

      public String getColumnName(int column) {
        return columnNames[column];
      }

      public Class getColumnClass(int column) {
        return columnClasses[column];
      }

      /**
       * A node without a result shows an empty string in every column. Size shows only positive
       * file sizes. Duration is measured up to now while the end time is 0: above 1000 ms it shows
       * whole seconds (4500 ms gives "4"), otherwise a fraction (250 ms gives "0.25"). Status
       * returns the result itself for the renderer, and any exception is logged and shown as an
       * empty string.
       */
      public Object getValueAt(Object node, int column) {
        try {
          MetaNode n = (MetaNode) node;

          MetaResult result = n.getResult();
          if (result == null) {
            return "";
          }
          n.getRequest();

          long startTime = result.getStartTime();
          switch (column) {
            case 0:
              return n;
            case 1: {
              PAN_CtlFileInfo p_inf = result.getFileInfo();
              if (p_inf != null) {
                int size = p_inf.getFileSize();
                if (size > 0) {
                  return "" + size;
                }
              }
              return "";
            }
            case 2: {
              String s = "";
              if (startTime > 0) {
                long endTime = result.getEndTime();
                if (endTime == 0) {
                  endTime = System.currentTimeMillis();
                }
                endTime -= startTime;
                if (endTime > 1000) {
                  s = Long.toString(endTime / 1000);
                } else {
                  s = Double.toString(endTime / 1000.);
                }
              }
              return s;
            }
            case 3:
              return result;
          }
        }
        catch (Exception ex) {
          getLogger().error("Error while updating table data", ex);
        }
        return "";
      }

      //-------
      // TreeTableModel implementation
      //-------
      public Object getRoot() {
        return m_root;
      }

      public boolean isLeaf(Object node) {
        return getChildCount(node) == 0;
      }

      public void valueForPathChanged(TreePath path, Object newValue) {
      }

      /**
       * Linear search by equals; returns -1 when the child is not found.
       */
      public int getIndexOfChild(Object parent, Object child) {
        for (int i = 0; i < getChildCount(parent); i++) {
          if (getChild(parent, i).equals(child)) {
            return i;
          }
        }
        return -1;
      }

      public void addTreeModelListener(TreeModelListener listener) {
        listeners.add(TreeModelListener.class, listener);
      }

      public void removeTreeModelListener(TreeModelListener listener) {
        listeners.remove(TreeModelListener.class, listener);
      }

      /**
       * Notify all listeners that have registered interest for
       * notification on this event type.  The event instance
       * is lazily created using the parameters passed into
       * the fire method.
       * @see EventListenerList
       */
      protected void fireTreeNodesChanged(Object source, Object[] path,
                                          int[] childIndices,
                                          Object[] children) {
        // Guaranteed to return a non-null array
        Object[] listeners = this.listeners.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        TreeModelEvent e = null;
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
          if (listeners[i] == TreeModelListener.class) {
            // Lazily create the event:
            if (e == null) {
              e = new TreeModelEvent(source, path,
                                     childIndices, children);
            }
            ( (TreeModelListener) listeners[i + 1]).treeNodesChanged(e);
          }
        }
      }

      protected void fireTreeNodesInserted(Object source, Object[] path,
                                           int[] childIndices,
                                           Object[] children) {
        // Guaranteed to return a non-null array
        Object[] listeners = this.listeners.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        TreeModelEvent e = null;
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
          if (listeners[i] == TreeModelListener.class) {
            // Lazily create the event:
            if (e == null) {
              e = new TreeModelEvent(source, path,
                                     childIndices, children);
            }
            ( (TreeModelListener) listeners[i + 1]).treeNodesInserted(e);
          }
        }
      }

      protected void fireTreeNodesRemoved(Object source, Object[] path,
                                          int[] childIndices,
                                          Object[] children) {
        // Guaranteed to return a non-null array
        Object[] listeners = this.listeners.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        TreeModelEvent e = null;
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
          if (listeners[i] == TreeModelListener.class) {
            // Lazily create the event:
            if (e == null) {
              e = new TreeModelEvent(source, path,
                                     childIndices, children);
            }
            ( (TreeModelListener) listeners[i + 1]).treeNodesRemoved(e);
          }
        }
      }

      protected void fireTreeStructureChanged(Object source, Object[] path,
                                              int[] childIndices,
                                              Object[] children) {
        // Guaranteed to return a non-null array
        Object[] listeners = this.listeners.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        TreeModelEvent e = null;
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
          if (listeners[i] == TreeModelListener.class) {
            // Lazily create the event:
            if (e == null) {
              e = new TreeModelEvent(source, path,
                                     childIndices, children);
            }
            ( (TreeModelListener) listeners[i + 1]).treeStructureChanged(e);
          }
        }
      }

      //
      //  Base methods
      //

      public boolean isCellEditable(Object node, int column) {
        // Only the tree column reports itself editable, and setValueAt below ignores all edits.
        return getColumnClass(column) == TreeTableModel.class;
      }

      public void setValueAt(Object aValue, Object node, int column) {
      }

    }
}
