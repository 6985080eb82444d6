/*
 * Picks a button's text colour from its model state and three style flags. A selected toggle
 * button is checked first and overrides every flag: it gets white when enabled and WHITE30 when
 * disabled.
 */
package cyrerex.util;

import java.awt.Color;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JToggleButton;

import cyrerex.LAFConstants;

public class PaintTools {

    public static Color getButtonTextColor(AbstractButton b, boolean dark, boolean blue,
            boolean callToAction) {
        ButtonModel model = b.getModel();
        // White stays the result for enabled buttons in dark mode and for enabled blue or
        // call-to-action buttons in light mode.
        Color color = Color.WHITE;
        if (b instanceof JToggleButton && ((JToggleButton) b).isSelected()) {
            return model.isEnabled() ? Color.WHITE : LAFConstants.WHITE30;
        }
        if (dark) {
            if (!model.isEnabled()) {
                color = LAFConstants.WHITE30;
            }
        } else {
            // In light mode, disabled blue and disabled call-to-action buttons both get WHITE30;
            // every other disabled button gets DARK38.
            if (!model.isEnabled()) {
                if (blue)
                    color = LAFConstants.WHITE30;
                else if (callToAction)
                    color = LAFConstants.WHITE30;
                else
                    color = LAFConstants.DARK38;
            } else {
                if (!blue) {
                    if (callToAction)
                        color = Color.WHITE;
                    else {
                        // Plain light buttons turn CTA_BLUE while armed or pressed, giving press
                        // feedback, and show DARK87 otherwise.
                        if (model.isArmed() || model.isPressed()) {
                            color = LAFConstants.CTA_BLUE;
                        } else {
                            color = LAFConstants.DARK87;
                        }
                    }
                }
            }
        }
        return color;
    }

}
