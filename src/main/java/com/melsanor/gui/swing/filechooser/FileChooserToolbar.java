package com.melsanor.gui.swing.filechooser;

import com.melsanor.gui.filechooser.CFileSystemView;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileSystemView;

/**
 * The shortcut bar at the side of a file chooser: one button for the local file system and one
 * for each favorite view of the model. A button opens the home directory of its view; a view
 * with sub-views first offers them in a menu. The button of the current view is shown pressed.
 */
public class FileChooserToolbar extends JToolBar implements PropertyChangeListener {

    private JFileChooser chooser;
    private FileChooserModel model;
    private ButtonGroup buttonGroup = new ButtonGroup();
    private JToggleButton localButton;
    /** One button per favorite view, in the model's order. */
    private JToggleButton[] favoriteButtons;

    /**
     * @param chooser the file chooser whose current directory the buttons set
     * @param model the file system of the chooser
     */
    public FileChooserToolbar(JFileChooser chooser, FileChooserModel model) {
        // Vertical, so the shortcuts stack down the side of the chooser.
        super(JToolBar.VERTICAL);
        this.chooser = chooser;
        this.model = model;
        // Not floatable, so the bar cannot be dragged away from the chooser.
        setFloatable(false);

        final FileSystemView localView = model.getLocalView();
        File home = localView.getHomeDirectory();
        // The local button takes its name and icon from the local home directory.
        localButton = addButton(localView.getSystemDisplayName(home), localView.getSystemIcon(home));
        localButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Always opens the local home directory, whatever directory was shown before.
                FileChooserToolbar.this.chooser.setCurrentDirectory(localView.getHomeDirectory());
            }
        });

        FileSystemViewAdapter[] views = model.getFavoriteViews();
        favoriteButtons = new JToggleButton[views.length];
        for (int i = 0; i < views.length; i++) {
            final FileSystemViewAdapter view = views[i];
            Object shortcutIcon = view.getView().getFileChooserShortcutIcon();
            // A favorite's own shortcut icon is used when it is a Swing Icon. Otherwise the button
            // takes the icon of the favorite's home directory, which may be null.
            Icon icon = (shortcutIcon instanceof Icon) ? (Icon) shortcutIcon
                    : view.getSystemIcon(view.getHomeDirectory());
            final JToggleButton button = addButton(view.getSystemDisplayName(view.getHomeDirectory()), icon);
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Sub-views are counted on every click, so a favorite can gain or lose them
                    // after the bar is built.
                    if (view.getView().getNumSubViews() > 0) {
                        showSubViews(view, button);
                    } else {
                        openView(view);
                    }
                }
            });
            // Stored at its view's index. updateSelection relies on that pairing.
            favoriteButtons[i] = button;
        }
        // Presses the button of the view the model starts in.
        updateSelection();
    }

    private JToggleButton addButton(String text, Icon icon) {
        JToggleButton button = new JToggleButton(text, icon);
        button.setVerticalTextPosition(SwingConstants.BOTTOM);
        button.setHorizontalTextPosition(SwingConstants.CENTER);
        // Not focusable, so clicking a shortcut leaves keyboard focus where it was.
        button.setFocusable(false);
        // One group for all buttons, so at most one shortcut shows as pressed.
        buttonGroup.add(button);
        add(button);
        return button;
    }

    /**
     * Offers the sub-views of the view below its button; the active one is checked. Choosing
     * one makes it the active sub-view and opens it.
     */
    private void showSubViews(final FileSystemViewAdapter view, final JToggleButton button) {
        final CFileSystemView subViews = view.getView();
        JPopupMenu menu = new JPopupMenu();
        ButtonGroup menuGroup = new ButtonGroup();
        for (int i = 0; i < subViews.getNumSubViews(); i++) {
            final int index = i;
            // The item of the active sub-view starts checked. An active index of -1 checks none.
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(subViews.getSubViewDisplayName(i),
                    i == subViews.getActiveSubView());
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    subViews.setActiveSubView(index);
                    // The label is read again because the home directory's name can depend on the
                    // chosen sub-view.
                    button.setText(view.getSystemDisplayName(view.getHomeDirectory()));
                    openView(view);
                }
            });
            menuGroup.add(item);
            menu.add(item);
        }
        // The button shows the current view until a sub-view is chosen.
        updateSelection();
        // The menu opens beside the button, level with its top edge.
        menu.show(button, button.getWidth(), 0);
    }

    /**
     * Tells the view it is being shown and opens its home directory.
     */
    private void openView(FileSystemViewAdapter view) {
        // The view is told first, so it is active before the chooser lists its home directory.
        view.getView().viewActivated();
        chooser.setCurrentDirectory(view.getHomeDirectory());
        // The new directory may belong to another view than the clicked one, so the pressed button
        // is taken from the model.
        updateSelection();
    }

    /**
     * Presses the button of the current view of the model.
     */
    private void updateSelection() {
        // Compared by identity, because the model keeps the same adapter objects it hands out.
        FileSystemView current = model.getFileSystemView();
        FileSystemViewAdapter[] views = model.getFavoriteViews();
        JToggleButton selected = localButton;
        for (int i = 0; i < views.length; i++) {
            // When no favorite matches, the local button stays selected.
            if (views[i] == current) {
                selected = favoriteButtons[i];
            }
        }
        // Selecting one button of the group releases the others.
        selected.setSelected(true);
    }

    /**
     * Follows changes of the chooser's current directory.
     */
    public void propertyChange(PropertyChangeEvent event) {
        // Only directory changes move the pressed button. Other chooser properties are ignored.
        if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(event.getPropertyName())) {
            updateSelection();
        }
    }
}
