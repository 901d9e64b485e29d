/*
 * Builds a file chooser on BaseFileChooser, puts a toolbar in its line-start slot, and can swap
 * the details table's model for a FileSystemTableModel. The constructor adds the toolbar,
 * registers it as a property listener, widens the look-in label and listens to the file list. A
 * "viewType" change from the file list reaches updateTable. That method either installs the custom
 * model with its renderers and refresh listeners, or restores the original table model and header
 * renderer. The original model and header renderer are saved in fields the first time they are
 * replaced, so the restore path can put them back.
 */
package com.melsanor.gui.swing;

import com.melsanor.util.JavaVendor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.filechooser.FileSystemView;
import javax.swing.plaf.basic.BasicDirectoryModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * JFileChooser-based file chooser panel with a toolbar and a custom file table model.
 * 
 */
public class FileChooserPanel extends BaseFileChooser implements PropertyChangeListener {

    private com.melsanor.gui.swing.filechooser.FileChooserModel fileChooserModel = null;
    private TableModel tableModel = null;
    private TableCellRenderer headerRenderer = null;
    private PropertyChangeListener modelListener = null;

    /**
     * Creates the panel.
     * 
     * @param currentDir the initial directory
     * @param model the file chooser model
     */
    public FileChooserPanel( File currentDir, com.melsanor.gui.swing.filechooser.FileChooserModel model ) {
        // The directory is passed as null here and applied only at the end of the constructor,
        // after the toolbar and listeners are in place.
        super( null, model );

        // super must be created first
        this.fileChooserModel = model;
        // must provide access to the file chooser (export prompt needs the parent for
        // modality purposes
        com.melsanor.gui.swing.filechooser.FileChooserToolbar toolbar = new com.melsanor.gui.swing.filechooser.FileChooserToolbar(this, model );
        // must add the toolbar to the top of the file chooser
        super.add( toolbar, "Before" ); // do not change!
        // the file chooser must be notified by the toolbar of
        // changes to the current directory
        this.addPropertyChangeListener( toolbar );
        // we adjust the size to vertically align with the toolbar
        String lookInLabelText = UIManager.getString( "FileChooser.lookInLabelText", this
          .getLocale() );
        if ( lookInLabelText != null && lookInLabelText.trim().length() > 0 ) {
            JLabel lookInLabel = findLabel( this, lookInLabelText );
            if ( lookInLabel != null ) {
                // Widens the label to at least the toolbar's width while keeping its height. For
                // example, a 60 px label and a 90 px toolbar give a 90 px label.
                Dimension size = lookInLabel.getPreferredSize();
                size.width = Math.max( size.width, toolbar.getPreferredSize().width );
                lookInLabel.setPreferredSize( size );
            }
        }
        // The file list, when present, sends its property changes to propertyChange, and only
        // "viewType" triggers a table update.
        Component theFileList = getFileListComponent();
        if ( theFileList != null ) {
            theFileList.addPropertyChangeListener( this );
        }
          
        
        // Before Java 9 the directory is resolved through the model
        if (JavaVendor.getMajorVersion() < 9) {
        	currentDir = fileChooserModel.resolveDirectory(currentDir);
        }
        
        // This goes through the overridden setCurrentDirectory, so the model's directory is
        // updated as well as the chooser's.
        this.setCurrentDirectory(currentDir);        
    }

    /**
     * Depth-first search that returns the first JLabel whose text equals s exactly, or null if
     * there is none. A JLabel is never searched further, because the first branch catches it
     * before the Container check.
     */
    private JLabel findLabel( Container c, String s ) {
        Component[ ] children = c.getComponents();
        for ( int i = 0; children != null && i < children.length; i++ ) {
            Component container = children[ i ];
            if ( container instanceof JLabel ) {
                if ( s.equals( ( ( JLabel ) container ).getText() ) ) {
                    return ( JLabel ) container;
                }
            } else if ( container instanceof Container ) {
                JLabel result = findLabel( ( Container ) container, s );

                if ( result != null ) {
                    return result;
                }

            }

        }
        return null;

    }

    /**
     * Any component added through this class with "Before" (the string BorderLayout uses for its
     * line-start region) is dropped. That region is left to the toolbar, which the constructor
     * adds through super.add and so is not dropped.
     */
    public void add( Component comp, Object constraints ) {
        if ( "Before".equals( constraints ) ) {
            // skip it
        } else {
            super.add( comp, constraints );
        }
    }

    /**
     * Sets the current directory on the model and the file chooser.
     * @param dir
     */
    public void setCurrentDirectory( File dir ) {
        // If the superclass constructor calls this method, fileChooserModel has not been assigned
        // yet, so only the chooser itself is updated.
        if ( this.fileChooserModel != null ) {
            this.fileChooserModel.setCurrentDirectory( dir );
        }
        super.setCurrentDirectory( dir );
    }

  /**
   * ReEvaluates the view tyep and data being viewed.
   */
  public void refresh() {
     updateTable();
  }
  
    public void propertyChange( PropertyChangeEvent evt ) {
        if ( "viewType".equals( evt.getPropertyName() ) ) {
            updateTable();
        }
        
    }

    /**
     * Chooses between two states of the details table. When no details table exists, nothing
     * happens.
     */
    private void updateTable() {
        JTable table = getDetailsTable();
        if ( table != null ) {
            // Saved only on the first call, so the restore branch below always returns to the
            // table's original model.
            if ( tableModel == null ) {
                tableModel = table.getModel();
            }
            final JTable useTable = table;
            FileSystemView fsv = fileChooserModel.getFileSystemView();
            final FileSystemTableModel fileModel;
            boolean installedRenderers = false;

            // The custom model is used only when the view is a FileSystemViewAdapter with a
            // non-null file table source. The adapter also decides whether the icon/text renderers
            // are installed.
            if ( fsv instanceof com.melsanor.gui.swing.filechooser.FileSystemViewAdapter && ( ( com.melsanor.gui.swing.filechooser.FileSystemViewAdapter ) fsv ).getFileTableSource() != null ) {
                fileModel = new FileSystemTableModel( ( ( com.melsanor.gui.swing.filechooser.FileSystemViewAdapter ) fsv ).getFileTableSource() );
                installedRenderers = ( ( com.melsanor.gui.swing.filechooser.FileSystemViewAdapter ) fsv ).usesIconTextRenderers();

            } else {
                fileModel = null;
            }
            if ( fileModel != null ) {
                if ( table.getModel() != fileModel ) {
                    table.setModel( fileModel );
                    if ( installedRenderers ) {
                        // The array is used only for its class, so columns whose class is Object[]
                        // are drawn by IconTextCellRenderer.
                        Object[] dummy = {
                                null, null
                        };
                        table.setDefaultRenderer( dummy.getClass(), new IconTextCellRenderer() );

                        // The original header renderer is saved once, so the restore branch can
                        // reinstate it.
                        if ( headerRenderer == null ) {
                            headerRenderer = table.getTableHeader().getDefaultRenderer();
                        }
                        // generate a side effect by creating a table that will use the L&F renderer
                        JTable t = new JTable();
                        table.getTableHeader().setDefaultRenderer( new DelegatingCellRenderer( t.getTableHeader().getDefaultRenderer() ) );
                    }
                    // Rebuilds the table columns from the new model, since its columns can differ
                    // from the original model's.
                    table.createDefaultColumnsFromModel();
                    // There are two refresh paths. A "directoryChanged" property on this chooser
                    // refreshes the model later, and changes in the UI's directory list refresh it
                    // at once.
                    modelListener = createDirectoryListener( fileModel );
                    this.addPropertyChangeListener( modelListener );
                    attachModelListener( fileModel );
                    // updateUI is deferred to a later pass of the event dispatch thread.
                    SwingUtilities.invokeLater( new Runnable() {
                        public void run() {
                            useTable.updateUI();

                        }
                    } );
                }
            } else {
                // The restore path detaches the directory listener and puts back the saved model
                // and header renderer. headerRenderer is then cleared, so a later install saves
                // the renderer again.
                if ( table.getModel() != tableModel ) {
                    if ( modelListener != null ) {
                        removePropertyChangeListener( modelListener );
                        modelListener = null;
                    }
                    table.setModel( tableModel );
                    if ( headerRenderer != null ) {
                        table.getTableHeader().setDefaultRenderer( headerRenderer );
                        headerRenderer = null;
                    }
                    table.updateUI();

                }

            }
        }
    }

    /**
     * Adds the listener to every descendant at every depth, not just to the direct children.
     */
    private void addListenerRecursive( Container container, PropertyChangeListener listener ) {
        Component[ ] children = container.getComponents();
        for ( int i = 0; children != null && i < children.length; i++ ) {
            Component child = children[ i ];
            child.addPropertyChangeListener( listener );
            if ( child instanceof Container ) {
                addListenerRecursive( ( Container ) child, listener );
            }

        }

    }

    /**
     * The returned listener ignores every property except "directoryChanged". It defers
     * fireTableDataChanged with invokeLater rather than firing inside the event.
     */
    private PropertyChangeListener createDirectoryListener( final FileSystemTableModel fileModel ) {
        return new PropertyChangeListener() {
            public void propertyChange( PropertyChangeEvent event ) {
                if ( "directoryChanged".equals( event.getPropertyName() ) ) {
                    SwingUtilities.invokeLater( new Runnable() {
                        public void run() {
                            fileModel.fireTableDataChanged();
                        }
                    } );

                }

            }
        };
    }

    /**
     * A listener is attached only when the UI is a BasicFileChooserUI with a non-null directory
     * model; otherwise nothing happens. Every add, remove or change event in that list refreshes
     * the whole table model.
     */
    private void attachModelListener( final FileSystemTableModel fileModel ) {

        javax.swing.plaf.FileChooserUI fileUI = this.getUI();
        if ( fileUI instanceof javax.swing.plaf.basic.BasicFileChooserUI ) {
            BasicDirectoryModel bfm = ( ( javax.swing.plaf.basic.BasicFileChooserUI ) fileUI ).getModel();
            if ( bfm != null ) {
                bfm.addListDataListener( new ListDataListener() {
                    public void intervalAdded( ListDataEvent event ) {
                        fileModel.fireTableDataChanged();
                    }

                    public void intervalRemoved( ListDataEvent event ) {
                        fileModel.fireTableDataChanged();
                    }

                    public void contentsChanged( ListDataEvent event ) {
                        fileModel.fireTableDataChanged();
                    }
                } );
            }

        }

    }

    /**
     * Forwards every call to the renderer given at construction, without changing any argument or
     * result.
     */
    private class DelegatingCellRenderer implements TableCellRenderer {
        TableCellRenderer delegate;

        DelegatingCellRenderer( TableCellRenderer delegate ) {
            this.delegate = delegate;

        }

        public Component getTableCellRendererComponent( JTable tabel, Object value, boolean isSelected, boolean hasFocus, int rows, int col ) {

            return delegate.getTableCellRendererComponent( tabel, value, isSelected, hasFocus, rows, col );
        }

    }

    /**
     * Draws a cell whose value is an Object[] as an icon and text. Any other value is drawn the
     * default way.
     */
    private class IconTextCellRenderer extends DefaultTableCellRenderer {
        IconTextCellRenderer() {
            super();
        }

        /**
         * Adds 4 px of padding on each side; for example, a left inset of 1 becomes 5.
         */
        public Insets getInsets( Insets insets ) {
            insets = super.getInsets( insets );
            insets.left += 4;
            insets.right += 4;
            return insets;
        }

        protected void setValue( Object value ) {
            // Element 0 must be an Icon or null and element 1 a String or null. An array shorter
            // than two elements throws ArrayIndexOutOfBoundsException.
            if ( value instanceof Object[ ] ) {
                Object[ ] iconTextPair = ( Object[ ] ) value;
                setIcon( ( Icon ) iconTextPair[ 0 ] );
                setText( ( String ) iconTextPair[ 1 ] );
            } else {
                super.setValue( value );
            }
        }

        public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column ) {

            return super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
        }

    }

}
