/*
 * Draws a rounded one-pixel outline around a component, inside fixed 4-pixel insets. The colour
 * comes from two things: whether the "CYREREX_DARK_BUTTON" client property is set, and whether
 * the component is a focused, editable text component. Disabled components are drawn at 38%
 * opacity. On its first paint for a component, the border attaches a focus listener that repaints
 * the parent, so the colour follows later focus changes.
 */
package cyrerex.borders;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JComponent;
import javax.swing.border.AbstractBorder;
import javax.swing.plaf.UIResource;
import javax.swing.text.JTextComponent;

import cyrerex.LAFConstants;

@SuppressWarnings("serial")
public class RomexisTextFieldBorder extends AbstractBorder implements UIResource
{
    /**
     * One shared Insets instance is returned for every component, so changing its fields would
     * change the padding of every field using this border.
     */
    private static final Insets insets = new Insets(4, 4, 4, 4);

    public RomexisTextFieldBorder()
    {
    }

    @Override
    public Insets getBorderInsets(Component c)
    {
        return insets;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int w, int h)
    {
        Graphics2D gc = (Graphics2D) g;
        gc.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Any non-null value of the client property selects the dark palette. The cast assumes c
        // is a JComponent; any other Component throws ClassCastException here.
        boolean dark = ((JComponent) c).getClientProperty("CYREREX_DARK_BUTTON") != null;
        if (dark)
            gc.setColor(LAFConstants.WHITE69);
        else
            gc.setColor(LAFConstants.DARK54);

        if (c instanceof JTextComponent) {
            JTextComponent jtc = (JTextComponent) c;
            // Only focused and editable text components get the blue outline; read-only fields
            // keep the plain colour even while focused.
            if (jtc.hasFocus() && jtc.isEditable()) {
                if (dark)
                    gc.setColor(LAFConstants.CTA_BLUE_TINT);
                else
                    gc.setColor(LAFConstants.CTA_BLUE);
            }
        }

        // Repaint the parent on focus changes so the focus colour of the border is updated
        FocusListener fl = (FocusListener) ((JComponent) c).getClientProperty("CYREREX_FOCUS_LISTENER");

        if (fl == null) {
            fl = new FocusListener() {

                @Override
                public void focusGained(FocusEvent e) {
                    if (c.getParent() != null)
                        c.getParent().repaint();
                }

                @Override
                public void focusLost(FocusEvent e) {
                    if (c.getParent() != null)
                        c.getParent().repaint();
                }
                
            };
            // The listener is stored as a client property so the null check above finds it on
            // later paints, and each component gets only one listener.
            c.addFocusListener(fl);
            ((JComponent) c).putClientProperty("CYREREX_FOCUS_LISTENER", fl);
        }

        // The original composite is restored after drawing so the reduced alpha does not carry
        // over into later painting with the same Graphics.
        Composite oldc = gc.getComposite();
        if (!c.isEnabled()) {
            gc.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.38f));
        }
        // Draws from 0,0 rather than from x and y. Using w - 1 and h - 1 keeps the right and
        // bottom edges inside the painted area.
        gc.drawRoundRect(0, 0, w - 1, h - 1, 4, 4);
        gc.setComposite(oldc);
    }

}
