/*
 * Button that can be switched once into vertical form. setVertical turns the current icon, text
 * and font into a VerticalTextIcon, paints it into an image used as the button's icon, and clears
 * the button text. After that switch, setText and setFont update the VerticalTextIcon and repaint
 * the image instead of changing the button's own text. The last rendered image is kept in a field
 * and flushed before each new render.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CButton;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.border.CBorder;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.border.Border;

class VerticalTextButton extends JButton implements CButton {

    private boolean verticalFlag = false;
    private VerticalTextIcon verticalLabel = null;
    private BufferedImage renderedImage = null;

    VerticalTextButton() {
        super();
    }

    VerticalTextButton( String text ) {
        super( text );
    }

    public void setBorder(CBorder border) {
        super.setBorder((Border)border);
    }

    /**
     * Unlike the other adapters, null is not an Icon instance here, so it is wrapped in an
     * IconAdapter rather than clearing the icon.
     */
    public void setIcon(CIcon icon) {
        if(icon instanceof Icon)
            super.setIcon((Icon)icon);
        else
            super.setIcon(new IconAdapter(icon));
    }
    
    public CIcon getCIcon() {
        Icon icon = super.getIcon();
        if(icon == null)
            return null;
        
        if(icon instanceof CIcon) return (CIcon) icon;
        return new IconAdapter(icon);
    }

    public void setCHorizontalAlignment(int alignment) {
        super.setHorizontalAlignment(SwingLabel.convertAlignment(alignment));
    }

    public void setCVerticalAlignment(int alignment) {
        super.setVerticalAlignment(SwingLabel.convertAlignment(alignment));
    }
    
    /** 
     * Causes the button to be displayed in vertical orientation.
     */
    public void setVertical() {
        // Only the first call has an effect; later calls leave the vertical icon as it is.
        if (!verticalFlag) {
            final Icon icon = this.getIcon();
            this.verticalLabel = new VerticalTextIcon(icon, this.getText(), this.getFont());
            setIcon(renderToIcon(verticalLabel));
            // Clearing the text before the flag is set sends it to super.setText, so the button's
            // own text becomes null. Setting the flag first would instead put null into the
            // vertical icon.
            if (this.getText() != null)
                setText(null);
            verticalFlag = true;
        }
    }

    /**
     * @see javax.swing.AbstractButton#setText(String text)
     */
    public void setText(String text) {
        // Once vertical, the text lives only in the icon, so the image is repainted and the button
        // text stays null.
        if (verticalFlag) {
            verticalLabel.setText(text);
            setIcon(renderToIcon(verticalLabel));
        } else {
            super.setText(text);
        }
    }

    /**
     * Get the text to be rendered
     * 
     * @return the vertical text, or null if the button is not vertical. 
     */
    public String getVerticalText() {
        if (verticalFlag) {
            return verticalLabel.getText();
        }
        return null;
    }

    /**
     * @see javax.swing.JComponent#setFont(Font f)
     */
    public void setFont(Font font) {
        // The flag also guards calls made before verticalLabel exists, such as during
        // construction. In vertical mode the icon is repainted before the button's own font is
        // updated.
        if (verticalFlag) {
            verticalLabel.setFont(font);
            setIcon(renderToIcon(verticalLabel));
        }
        super.setFont(font);
    }

    /**
     * Render the icon passed in.
     * 
     * @param icon Icon to be rendered
     * @return The new imageIcon created. 
     */
    protected ImageIcon renderToIcon(Icon icon) {
        // Releases the previous image's resources before it is replaced.
        if (renderedImage != null) {
            renderedImage.flush();
        }
        
        // The image is sized to the icon, so an icon with zero width or height makes the
        // BufferedImage constructor throw IllegalArgumentException.
        renderedImage = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics g = renderedImage.createGraphics();
        try {
            g.setColor(getForeground());
            g.setFont(getFont());
            ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            icon.paintIcon(this, g, 0, 0);
        } finally {
            g.dispose();
        }
        return new ImageIconAdapter(renderedImage);
    }
    
}
