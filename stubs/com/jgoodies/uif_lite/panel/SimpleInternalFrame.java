// Stand-in for the JGoodies UIF-lite demo class SimpleInternalFrame, which no Maven artifact serves; only what TitledPanel uses.
package com.jgoodies.uif_lite.panel;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.UIManager;

/**
 * A panel with a header strip (icon, title and an optional tool bar) above a content area.
 */
public class SimpleInternalFrame extends JPanel {

    private JLabel titleLabel;
    private JPanel header;
    private Component content;

    /**
     * @param icon the icon in front of the title, or null
     * @param title the title
     * @param toolBar a tool bar shown at the right of the header, or null
     * @param content the content below the header, or null
     */
    public SimpleInternalFrame(Icon icon, String title, JToolBar toolBar, JComponent content) {
        super(new BorderLayout());
        titleLabel = new JLabel(title, icon, JLabel.LEADING);
        header = new JPanel(new BorderLayout());
        // The header is filled flat with this color in this stub, whereas the JGoodies class
        // paints its header as a gradient starting from it.
        header.setBackground(UIManager.getColor("InternalFrame.activeTitleBackground"));
        titleLabel.setForeground(UIManager.getColor("InternalFrame.activeTitleForeground"));
        titleLabel.setBorder(BorderFactory.createEmptyBorder(3, 4, 3, 4));
        header.add(titleLabel, BorderLayout.CENTER);
        if (toolBar != null) {
            toolBar.setFloatable(false);
            toolBar.setOpaque(false);
            header.add(toolBar, BorderLayout.EAST);
        }
        header.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0,
                UIManager.getColor("controlShadow")));
        add(header, BorderLayout.NORTH);
        if (content != null) {
            setContent(content);
        }
    }

    /**
     * @return the header strip above the content
     */
    public JComponent getHeader() {
        return header;
    }

    public void setTitle(String title) {
        titleLabel.setText(title);
    }

    /**
     * Replaces the content below the header.
     */
    public void setContent(Component newContent) {
        if (content != null) {
            remove(content);
        }
        content = newContent;
        if (newContent != null) {
            add(newContent, BorderLayout.CENTER);
        }
        revalidate();
        repaint();
    }
}
