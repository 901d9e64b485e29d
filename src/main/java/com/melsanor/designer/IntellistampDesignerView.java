/*
 * Main designer window: stamp and attribute editing panels stacked above a scrolling preview, with
 * a menu bar and status-bar widgets. Menu items and stamp-panel actions reach actionPerformed,
 * which dispatches on the action command string to the new, open, save and about handlers, or
 * forwards to the stamp panel. One StampProfile lives as long as the frame; it is read from and
 * written to UTF-8 files, starting with dmstamps.ini in the working directory if that file exists.
 * The inner DisplayPane renders the stamp selected in the stamp panel through a MarkupBean entity,
 * outlines each attribute's box, and turns clicks into attribute selections. Change notifications
 * through updated() schedule a repaint of that preview.
 */
package com.melsanor.designer;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.markupbean.DMSAttributeSpec;
import com.melsanor.markupbean.IntelliStampSpec;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.markupbean.MarkupEntityImpl;
import com.melsanor.meta.MetaFactory;
import com.melsanor.meta.Metafile;
import com.melsanor.util.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

public class IntellistampDesignerView extends JFrame implements ActionListener, UpdateNotifier
{
  /**
   * Fallback text size for an attribute spec that reports none; getAttributeBounds scales it by
   * the view's width and height, in the same units as a spec's own text size.
   */
  public static final PAN_CtlPoint DEFAULT_ATTRIB_SIZE = new PAN_CtlPoint(0.5, 0.2);

  // Metafile types tried in order when detecting the stamp's metafile format
  private final static int META_TYPES[] =
  {
    1,
    2,
    0,
  };

     private StampPanel m_stampPanel;
     private AttributePanel m_attributePanel;
   private JScrollPane m_previewPanel;

     private JDialog aboutBox;
     /**
      * File the profile was last read from; save() writes here when it is non-null and otherwise
      * opens the Save As chooser. clear() resets it to null.
      */
     private File m_file = null;
     /**
      * Single profile instance for the frame's lifetime: cleared and refilled in place, never
      * replaced.
      */
     private final StampProfile m_profile = new StampProfile();
     /**
      * Created during field initialisation, before the constructor body runs; the constructor
      * later places it inside the preview scroll pane.
      */
     private final DisplayPane m_display = new DisplayPane();

     /**
      * All resource lookups go through the application's shared ResourceMap.
      */
     protected ResourceMap getResourceMap()
     {
          return IntellistampDesigner.getResourceMap();
     }

     protected JFrame getFrame()
     {
          return this;
     }

     protected void setComponent(JComponent c)
     {
          setContentPane(c);
     }

     /**
      * Set the title of the application
      * @param fileName the name of the file shown after the application title
      */
     public void setTitleFile(String fileName)
     {
          final ResourceMap res = getResourceMap();
          String title = res.getString("Application.title");
          // With a file named profile.ini, the title becomes the Application.title string followed
          // by " -- profile.ini".
          getFrame().setTitle(title + " -- " + fileName);
     }

     public void showAboutBox()
     {
          // The about box is built once on first request, centred on the frame, then reused; later
          // calls only show it again.
          if (aboutBox == null)
          {
               IntellistampDesignerView mainFrame = IntellistampDesignerView.this;
               aboutBox = new IntellistampDesignerAboutBox(mainFrame);
               aboutBox.setLocationRelativeTo(mainFrame);
          }

          aboutBox.show();
     }

     public IntellistampDesignerView()
     {
          // Delegates with the fixed title "Designer", which setTitleFile replaces once a profile
          // is loaded.
          this("Designer");
     }

     /**
      * Creates new form IntellistampDesignerView
      */
     public IntellistampDesignerView(String title)
     {
       super(title);

       // Closing the window ends the JVM.
       setDefaultCloseOperation (JFrame.EXIT_ON_CLOSE);

       // Construction runs at "info" verbosity; the designer.debug property read below is applied
       // only at the end of the constructor, so setup messages use the baseline level.
       Messages.setVerbosity("info");
       String envVar = "true";
       try {envVar = System.getProperty("designer.debug");}
       catch(Exception e) { Messages.error("Failed to read debug level");}

       // Panels must exist before clear() and setEnabled(), which both call into them.
       initComponents();

       // Start empty and disabled until a profile is loaded or a new one is begun.
       clear();
       setEnabled(false);

       m_previewPanel.setViewportView(m_display);

        // Relative path, resolved against the process's working directory.
        File file = new File("dmstamps.ini");
        if (file.exists()) readProfile(file);
        else
        {
          // With no file present, the path is remembered so the first Save writes it there, and
          // editing is enabled on the empty profile.
          Messages.error("No stamp definition file found " + file.getAbsolutePath());
          m_file = file;
          setEnabled(true);
        }

    int msgTimeout;
    final ResourceMap resourceMap = getResourceMap();
    // One-shot timer that blanks the status message after StatusBar.messageTimeout milliseconds;
    // getInteger returns 0 when the key's value is not a number.
    messageTimer = new Timer(msgTimeout = resourceMap.getInteger("StatusBar.messageTimeout"),
            new ActionListener()
            {
        @Override
         public void actionPerformed(ActionEvent e)
         {
            statusMessageLabel.setText("");
        }
    });
    messageTimer.setRepeats(false);

    int busyAnimationRate;
    busyAnimationRate = resourceMap.getInteger("StatusBar.busyAnimationRate");
    // Loads frames StatusBar.busyIcons[0] through [14], one per array slot.
    for (int i = 0; i < busyIcons.length; i++)
    {
        busyIcons[i] = resourceMap.getIcon("StatusBar.busyIcons[" + i + "]");
    }
    busyIconTimer = new Timer(busyAnimationRate, new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
         // Steps through the frames and wraps with modulo: index 14 goes back to 0.
         busyIconIndex = (busyIconIndex + 1) % busyIcons.length;
         statusAnimationLabel.setIcon(busyIcons[busyIconIndex]);
      }
    });
    // The bar starts idle: static icon shown, progress bar hidden.
    idleIcon = resourceMap.getIcon("StatusBar.idleIcon");
    statusAnimationLabel.setIcon(idleIcon);
    progressBar.setVisible(false);

       // setting icon on window
       appIcon = resourceMap.getImageIcon("Application.icon"); 
       getFrame().setIconImage(appIcon.getImage());
            // Applied last so the user's level governs everything after construction; a failure is
            // logged and construction still completes.
            try {Messages.setVerbosity(envVar);}
            catch(Exception e) { Messages.error("Faile to set user defined verbosity");}

     }

   private JPanel mainPanel;
     private JMenuBar menuBar;
     private JProgressBar progressBar;
    private JLabel statusAnimationLabel;
    private JLabel statusMessageLabel;
    private JPanel statusPanel;
    /**
     * Both timers are created once in the constructor, which is why they can be final.
     */
    private final Timer messageTimer;
    private final Timer busyIconTimer;
     private final ImageIcon appIcon;
    private final Icon idleIcon;
    /**
     * Array length fixes how many busy frames are loaded and the modulus of the animation cycle.
     */
    private final Icon[] busyIcons = new Icon[15];
    private int busyIconIndex = 0;

// Names for UI components
          private static final String INTELLISTAMP_PREVIEW = "INTELLISTAMP_PREVIEW";
          private static final String INTELLISTAMP_ATTRIBUTES = "INTELLISTAMP_ATTRIBUTES";

  /**
   * This method is called from within the constructor to initialize the form.
   */
     private void initComponents()
     {

        mainPanel = new JPanel();
     
          // Created first because the StampPanel constructor receives it.
          m_attributePanel = new AttributePanel(this);
     
          m_stampPanel = new StampPanel(this, m_attributePanel, this);
          m_previewPanel = new JScrollPane();
        menuBar = new JMenuBar();
        JMenu fileMenu = new JMenu();
        JMenuItem newMenuItem = new JMenuItem();
        JMenuItem openMenuItem = new JMenuItem();
        JMenuItem saveMenuItem = new JMenuItem();
        JMenuItem saveAsMenuItem = new JMenuItem();
        JMenuItem exitMenuItem = new JMenuItem();
        JMenu helpMenu = new JMenu();
        JMenuItem aboutMenuItem = new JMenuItem();
        statusPanel = new JPanel();
        JSeparator statusPanelSeparator = new JSeparator();
        statusMessageLabel = new JLabel();
        statusAnimationLabel = new JLabel();
        progressBar = new JProgressBar();

        mainPanel.setEnabled(false);
        mainPanel.setName("mainPanel"); // NOI18N

     ResourceMap res = this.getResourceMap();

          m_attributePanel.setBorder(BorderFactory.createTitledBorder(res.getString(INTELLISTAMP_ATTRIBUTES)));
        m_attributePanel.setName("m_attributePanel");

          m_previewPanel.setBorder(BorderFactory
                    .createTitledBorder(res.getString(INTELLISTAMP_PREVIEW)));
        m_previewPanel.setName("m_previewPanel"); // NOI18N

       JPanel p1 = new  JPanel();

        // Stamp panel above attribute panel in one north block; the preview in CENTER takes
        // whatever height the window has left when resized.
        p1.setLayout(new BorderLayout());
        p1.add(m_stampPanel, BorderLayout.NORTH);
        p1.add(m_attributePanel, BorderLayout.SOUTH);
        
        mainPanel.setLayout(new BorderLayout());

          mainPanel.add(p1, BorderLayout.NORTH);
          mainPanel.add(m_previewPanel, BorderLayout.CENTER);

          // Preferred 700x800 pixels, which sizes the window when it is packed.
          mainPanel.setPreferredSize(new Dimension(700, 800));

        menuBar.setName("menuBar"); // NOI18N

        // Each item's action command string is exactly what actionPerformed compares against;
        // renaming one breaks its dispatch.
        fileMenu.setText(res.getString("file.Menu.text")); // NOI18N
        fileMenu.setName("fileMenu"); // NOI18N

        newMenuItem.setText(res.getString("file.new.Menu.text")); // NOI18N
        newMenuItem.setActionCommand("new");
        newMenuItem.setName("newMenuItem"); // NOI18N
        newMenuItem.addActionListener(this);

        openMenuItem.setText(res.getString("file.open.Menu.text")); // NOI18N
        openMenuItem.setActionCommand("open");
        openMenuItem.setName("openMenuItem"); // NOI18N
        openMenuItem.addActionListener(this);

        saveMenuItem.setText(res.getString("file.save.Menu.text")); // NOI18N
        saveMenuItem.setActionCommand("save");
        saveMenuItem.setName("saveMenuItem"); // NOI18N
        saveMenuItem.addActionListener(this);        

        fileMenu.add(saveMenuItem);

        saveAsMenuItem.setText(res.getString("file.saveAs.Menu.text")); // NOI18N
        saveAsMenuItem.setActionCommand("saveas");
        saveAsMenuItem.setName("saveAsMenuItem"); // NOI18N
        saveAsMenuItem.addActionListener(this);        
        
        exitMenuItem.setText(res.getString("file.exit.Menu.text")); // NOI18N
        exitMenuItem.setActionCommand("exit");
        exitMenuItem.setName("exitMenuItem"); // NOI18N
        exitMenuItem.addActionListener(this);        
        fileMenu.add(exitMenuItem);

        menuBar.add(fileMenu);

        helpMenu.setText(res.getString("help.Menu.text")); // NOI18N
        helpMenu.setName("helpMenu"); // NOI18N

        aboutMenuItem.setText(res.getString("help.about.Menu.text")); // NOI18N
        aboutMenuItem.setActionCommand("about");
        aboutMenuItem.setName("aboutMenuItem"); // NOI18N
        aboutMenuItem.addActionListener(this);        
        helpMenu.add(aboutMenuItem);

        menuBar.add(helpMenu);

        statusPanel.setName("statusPanel"); // NOI18N

        statusPanelSeparator.setName("statusPanelSeparator"); // NOI18N

        statusMessageLabel.setName("statusMessageLabel"); // NOI18N

        statusAnimationLabel.setHorizontalAlignment(SwingConstants.LEFT);
        statusAnimationLabel.setName("statusAnimationLabel"); // NOI18N

        progressBar.setName("progressBar"); // NOI18N

        // Horizontal layout: separator across the full width, then message label, a stretchable
        // gap, the progress bar and the animation label in one row.
        GroupLayout statusPanelLayout = new GroupLayout(statusPanel);
        statusPanel.setLayout(statusPanelLayout);
        statusPanelLayout.setHorizontalGroup(
            statusPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(statusPanelSeparator, GroupLayout.DEFAULT_SIZE, 663, Short.MAX_VALUE)
            .addGroup(statusPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(statusMessageLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 489, Short.MAX_VALUE)
                .addComponent(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(statusAnimationLabel)
                .addContainerGap())
        );
        // Vertical layout: a 2-pixel separator, a flexible gap, then a baseline-aligned row with a
        // 3-pixel bottom margin.
        statusPanelLayout.setVerticalGroup(
                statusPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(statusPanelLayout.createSequentialGroup()
                        .addComponent(statusPanelSeparator, GroupLayout.PREFERRED_SIZE, 2, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(statusPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(statusMessageLabel)
                                .addComponent(statusAnimationLabel)
                                .addComponent(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addGap(3, 3, 3))
                );

          // mainPanel becomes the content pane, replacing the frame's default one.
          this.setComponent(mainPanel);
          this.setJMenuBar(menuBar);
  }

   @Override
   public void actionPerformed(ActionEvent e)
   {
     // Commands matching no branch are ignored; "stamp-add" and "stamp-remove" arrive with the
     // event, which is passed on unchanged.
     String cmd = e.getActionCommand();

     if ("new".equals(cmd))
     {
         newProfile();
     }
     else if ("open".equals(cmd))
     {
       open();
     }
     else if ("save".equals(cmd))
     {
       save();
     }
     else if ("saveas".equals(cmd))
     {
       saveAs();
     }
          else if ("exit".equals(cmd))
          {
            // Ends the JVM immediately; nothing is written first.
            System.exit(0);
          }
          else if ("about".equals(cmd))
          {
               this.showAboutBox();
          }
          else if ("stamp-add".equals(cmd))
          {
               this.m_stampPanel.stampAdd(e);
          }
          else if ("stamp-remove".equals(cmd))
          {
               this.m_stampPanel.stampRemove(e);
          }
  }

  private void newProfile()
  {
    // clear() nulls the remembered file, so the next Save asks for a location.
    clear();

      setTitleFile("Unamed stamp profile");


  }

  @Override
  public void setEnabled(boolean enabled)
  {
    // Overrides JFrame's method: only the stamp panel and preview scroll pane are toggled, while
    // the frame and attribute panel keep their state.
    m_stampPanel.setEnabled(enabled);
    m_previewPanel.setEnabled(enabled);
  }

  public void clear()
  {
    // The cached preview entity is dropped as well, so the next paint builds a fresh one.
    m_file = null;
    m_profile.clear();
    m_stampPanel.clear();
    m_display.clear();
  }

  @Override
  public void updated()
  {
    // Asks for a repaint within 1000 ms, letting Swing merge bursts of updates into fewer paints.
    m_display.repaint(1000);
  }

  public void commit()
  {
    // Pushes pending panel edits into the stamp spec; both writeProfile and every preview paint
    // call this first.
    m_stampPanel.commit();
  }

  public void save()
  {
     if (m_file != null)
     {
        writeProfile(m_file);
     }
     else
     {
       saveAs();
     }
  }

  public void saveAs()
  {
    JFileChooser fc = new JFileChooser();
    FileFilter ff = new FileNameExtensionFilter("Stamp Profile", "ini");

    fc.setFileFilter(ff);
    // The extension filter only limits which files are listed; the chosen name is used exactly as
    // entered.
    if (fc.showSaveDialog(mainPanel) == JFileChooser.APPROVE_OPTION)
    {
      writeProfile(fc.getSelectedFile());
    }
  }

  public void open()
  {
    JFileChooser fc = new JFileChooser();
    FileFilter ff = new FileNameExtensionFilter("Stamp Profile", "ini");

    fc.setFileFilter(ff);
    if (fc.showOpenDialog(mainPanel) == JFileChooser.APPROVE_OPTION)
    {
      readProfile(fc.getSelectedFile());
    }
  }

  /**
   * Returns true only when the file was read without an IOException; a null file returns false and
   * changes nothing.
   */
  public boolean readProfile(File file)
  {
    boolean result = false;

    if (file != null)
    {
      try
      {
        // Opening the file happens before the profile is cleared, but a failure here still reaches
        // the catch, which clears everything anyway.
        java.io.Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");

        m_profile.clear();
        m_profile.read(reader);
        // File and title are updated only after the read succeeds.
        m_file = file;
        setTitleFile(file.getName());
        m_stampPanel.updateStampList(0);
        setEnabled(true);

        result = true;
      }
      catch (IOException e)
      {
        // Any read failure leaves an empty, disabled editor rather than a partly loaded profile.
        clear();
        setEnabled(false);
      }
    }

    return result;
  }

  public boolean writeProfile(File file)
  {
    boolean result = false;

    if (file != null)
    {
      try
      {
        // Committed first so edits still held in the panels are part of what is written.
        commit();
        
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");

        m_profile.write(writer);
        writer.close();
        setTitleFile(file.getName());

        result = true;
      }
      catch (IOException e)
      {
        // Failure is both logged and shown in a dialog; the method then returns false.
        Messages.error("Error while saving profile", e);
        JOptionPane.showMessageDialog(getFrame(), "Error while saving profile: " + e.getMessage(),
                getTitle(), JOptionPane.ERROR_MESSAGE);
      }
    }

    return result;
  }

  public Vector<IntelliStampSpec> getStamps()
  {
    return m_profile.getStamps();
  }

  private IntelliStampSpec getStamp()
  {
    return m_stampPanel.getStamp();
  }

  /**
   * Places an attribute in view coordinates: its location and text size are scaled by the bounds'
   * width and height, and the location is then shifted by the bounds' origin.
   */
  public static Rectangle getAttributeBounds(Rectangle bounds, DMSAttributeSpec attSpec)
  {
    PAN_CtlPoint size = new PAN_CtlPoint(bounds.width, bounds.height);
    PAN_CtlPoint fontSize = attSpec.getTextSize(null);

    // Copies the shared default, because scale() below changes the point it is called on and would
    // otherwise alter the constant.
    if (fontSize == null) fontSize = new PAN_CtlPoint(DEFAULT_ATTRIB_SIZE);
    fontSize.scale(size);

    PAN_CtlPoint location = attSpec.getLocation(null);

    location.scale(size);
    location.translate(bounds.x, bounds.y);

    Rectangle result = new Rectangle();

    result.setRect(location.x, location.y, fontSize.x, fontSize.y);

    return result;
  }

  /**
   * Preview component: draws the current stamp, the metafile frame outline and attribute boxes,
   * and turns click points into attribute selections.
   */
  public class DisplayPane extends JComponent
  {
    private MarkupBean m_mb = null;
    /**
     * Entity built once and reused across paints; getEntity swaps in the current spec and bounds
     * on every call.
     */
    private MarkupEntityImpl m_is = null;
    /**
     * Last metafile byte array seen and the metafile detected for it, compared by array identity.
     */
    private byte m_data[] = null;
    private Metafile m_mf = null;
    /**
     * Created on first paint.
     */
    private AttributeOutline m_outline = null;

    DisplayPane()
    {
      m_mb = new MarkupBean(this, "designer");
    }

    public IntellistampDesignerView getRoot()
    {
      return IntellistampDesignerView.this;
    }

    public void clear()
    {
      // Only the entity is dropped; the metafile cache and outline remain.
      m_is = null;
    }

    Metafile getMetafile(byte[] metaData)
    {
      // Compares references, not contents: passing the same array again returns the cached result,
      // including a cached null, without detecting again.
      if (metaData != m_data)
      {
        m_data = metaData;
        m_mf = null;

        if (m_data != null && m_data.length > 0)
        {
          // Tries types 1, 2, 0 in that order; the first whose header validates wins, and if none
          // does the result stays null.
          for (int i = 0; i < META_TYPES.length; i++)
          {
            Metafile mf = MetaFactory.createMetafile(META_TYPES[i]);

            mf.setFile(m_data, 0);
            if (mf.isFileHeaderValid())
            {
              m_mf = mf;
              break;
            }
          }
        }
      }

      return m_mf;
    }

    MarkupEntityImpl getEntity(IntelliStampSpec is)
    {
      Rectangle bounds = getBounds();
      // Page, view and device extents all cover this component's bounds with z set to 0, so the
      // entity is laid out at the current size on each call.
      PAN_CtlRange range = new PAN_CtlRange(bounds.x, bounds.y, 0, bounds.x + bounds.width,
              bounds.y + bounds.height, 0);
      
      // A spec with no bean yet is attached once to this pane's bean, its active markup and layer,
      // on page 1; specs that already have a bean keep it.
      if (is.getMarkupBean() == null)
      {
        is.setMarkupBean(m_mb);
        is.setMarkup(m_mb.getActiveMarkup());
        is.setMarkupLayer(m_mb.getActiveMarkupLayer());
        is.setPage(1);
      }

      m_mb.setPageSize(range);
      m_mb.setViewExtents(range);
      m_mb.setDeviceExtents(bounds);

      // createMarkupEntity is called only while no entity is cached; if it returns null, null is
      // returned and the next call tries again.
      if (m_is == null)
      {
        m_is = (MarkupEntityImpl) m_mb.createMarkupEntity(is);
      }

      if (m_is != null)
      {
        m_is.setEntitySpec(is);
        m_is.setBoundingRect(range);
      }

      return m_is;
    }

    public DMSAttributeSpec getAttribute()
    {
      return m_attributePanel.getSelectedAttribute();
    }

    @Override
    public void paint(Graphics g)
    {
      Color oldColor = g.getColor();

      g.setColor(Color.WHITE);

      Rectangle viewBounds = getBounds();

      g.fillRect(viewBounds.x, viewBounds.y, viewBounds.width, viewBounds.height);

      IntelliStampSpec stamp = getStamp();

      if (stamp != null)
      {
        // Committing before drawing lets the preview show edits that are not yet saved.
        commit();

        MarkupEntity entity = getEntity(stamp);

        if (entity != null)
        {
          g.setColor(Color.RED);

          CGraphics2D g2d = Graphics2DFactory.createGraphics2D(g);

          try
          {
            entity.draw(g2d, 1);
          }
          catch (Throwable e)
          {
                 // Catch any error from rendering so the rest of the preview still paints.
            Messages.error("Failed to render stamp", e);
          } 
        }

              // indicate bounds of image
              if (applyIsotrpicMetafileScale(viewBounds)) g.drawRect(viewBounds.x, viewBounds.y,
                        viewBounds.width, viewBounds.height);

              // indicate attribute positions
              DMSAttributeSpec atts[] = stamp.getAttributes();
        // viewBounds may already have been narrowed to the metafile's aspect above, so these boxes
        // line up with the scaled image and with the hit test in selectAttribute.
        Rectangle attBounds;

        // Attribute boxes use the outline's border colour.
        g.setColor(AttributeOutline.BORDER_COLOR);
        for (int i = 0; atts != null && i < atts.length; i++)
        {
          attBounds = getAttributeBounds(viewBounds, atts[i]);
          g.drawRect(attBounds.x, attBounds.y, attBounds.width, attBounds.height);
        }
      }

      // The outline is painted whether or not a stamp is selected.
      if (m_outline == null)
      {
        m_outline = new AttributeOutline(m_display);
      }

      m_outline.paint(g);

      // Children are painted after the custom drawing so they appear on top.
      paintChildren(g);

      // Restores the caller's colour, which the steps above changed.
      g.setColor(oldColor);
    }

    /**
     * Fits the metafile frame's aspect ratio into bounds, changing width and height in place and
     * keeping x and y. Example: bounds 400x300 and frame 200x100 give scale min(2.0, 3.0) = 2.0,
     * so bounds become 400x200. Returns false and leaves bounds untouched when the stamp is not
     * isotropic, no metafile type matches, or the frame is null or empty.
     */
    public boolean applyIsotrpicMetafileScale(Rectangle bounds)
    {
      IntelliStampSpec stamp = getStamp();

      if (stamp != null && stamp.isIsotropic())
      {
        Metafile mf = getMetafile(stamp.getMetafileData());

        if (mf != null)
        {
          PAN_Rectangle frame = mf.getFrame(null);

          if (frame != null && frame.isEmpty() == false)
          {
            // An int divided by a double gives floating-point division; the casts below truncate
            // toward zero.
            double scale = Math.min(bounds.width / frame.getWidth(), bounds.height / frame.getHeight());

            bounds.width = (int) (frame.getWidth() * scale);
            bounds.height = (int) (frame.getHeight() * scale);

            return true;
          }
        }
      }

      return false;
    }

    public void updateAttributePane()
    {
      m_attributePanel.updateAttributePane();
    }

    /**
     * Hit-tests a square of side selectRange centred on the point: point (100, 50) with range 6
     * tests the rectangle at (97, 47) with size 6x6.
     */
    public void selectAttribute(Point selectPoint, int selectRange)
    {

      IntelliStampSpec stamp = getStamp();

      if (stamp != null)
      {
        DMSAttributeSpec attSpecs[] = stamp.getAttributes();

        if (attSpecs != null)
        {
          Rectangle bounds = getBounds();

                    // Scale to the metafile's aspect the same way paint does.
                    m_display.applyIsotrpicMetafileScale(bounds);

          // Bounds are narrowed to the metafile aspect first, the same way paint does, so clicks
          // match the drawn boxes.
          final int length = attSpecs.length;
          Rectangle selectBounds = new Rectangle(selectPoint.x - selectRange / 2, selectPoint.y
                  - selectRange / 2, selectRange, selectRange);

          DMSAttributeSpec selectedAttribute = m_attributePanel.getSelectedAttribute();

          // If the click still touches the current selection, it is kept, so an overlapping
          // attribute cannot take over the selection.
          if (selectedAttribute != null)
          {
            Rectangle attbounds = getAttributeBounds(bounds, selectedAttribute);

            if (attbounds.intersects(selectBounds)) return;
          }

          // Otherwise the first other attribute in array order whose box is hit becomes selected.
          for (int i = 0; i < length; i++)
          {
            if (i != m_attributePanel.getSelectedIndex())
            {
              Rectangle attbounds = getAttributeBounds(bounds, attSpecs[i]);

              if (attbounds.intersects(selectBounds))
              {
                m_attributePanel.updateSelection(i);

                return;
              }
            }
          }
        }
      }

      // Reached when there is no stamp, no attribute list or no hit; -1 is passed as the selection
      // index.
      m_attributePanel.updateSelection(-1);
    }

  }
}
