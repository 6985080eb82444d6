/*
 * Disclaimer dialog that shows itself from its own constructor. It displays two localized
 * disclaimer paragraphs in a read-only, word-wrapping text area. Below the text is a row with a
 * do-not-show-again checkbox, the inherited cancel button and an agree button. Agreeing stores a
 * user attribute when the box is ticked, sets m_ReturnValue to 0 and disposes the dialog. The
 * inherited OK action only disposes it.
 */
package torrotor.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import belsatec.imodule.IRxApplication;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.res.ResImg3D;
import torrotor.tools.UserSettingsTools;

public class ReluDisclaimerDialog extends RxDialog {
    
    public IRxApplication            m_App;

    public ReluDisclaimerDialog(IRxApplication app, Window parent, String title) {
        super(parent, title, true, false, true);
        m_App = app;

        // Runs first so that m_ButtonCancel exists when createGUI lays out the button row.
        createOkCancelButtons();
        createGUI(parent);
    // The dialog is shown only after the GUI is built and packed, so it appears at its final size
    // and position.
    this.setVisible(true);
    }
    
    
    private void createGUI(Window parent) {
        
        JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        // The text area gets the same 380 by 280 preferred, minimum and current size, so pack
        // sizes the dialog around that box rather than around the length of the text.
        basePanel.setSize(new Dimension(380, 400));
        Dimension dim = new Dimension(380, 280);
        JTextArea msgText = new JTextArea();
        msgText.setMargin(new Insets(10, 10, 10, 10));
        msgText.setPreferredSize(dim);
        msgText.setMinimumSize(dim);
        msgText.setSize(dim);
        // Two line separators leave a blank line between the two paragraphs.
        msgText.setText(ResImg3D.MSG_RELU_DISCLAIMER_1 + System.lineSeparator() + System.lineSeparator() + ResImg3D.MSG_RELU_DISCLAIMER_2);
        msgText.setWrapStyleWord(true);
        msgText.setLineWrap(true);
        msgText.setEditable(false);

        basePanel.add(msgText);
        basePanel.add(Box.createVerticalStrut(8));
        
        final JCheckBox doNotShowCB = new JCheckBox(ResImg3D.L_DO_NOT_SHOW_AGAIN);
        
        JButton agreeButton = new JButton(ResImg3D.L_SPLINT_DISCLAIMER_AGREE);
        agreeButton.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                if (doNotShowCB.isSelected()) {
                    // 1100: user attribute that suppresses this disclaimer
                    UserSettingsTools.setCUserAttribValue(1100, 1, m_App.getCurrentUser(), m_App);
                }
                // Set before dispose so the value is already in place when the dialog closes.
                m_ReturnValue = 0;
                ReluDisclaimerDialog.this.dispose();
            }
        });
        
        JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        buttonPanel.add(doNotShowCB);
        buttonPanel.add(Box.createHorizontalStrut(8));
        // The glue pushes cancel and agree to the right edge and keeps the checkbox on the left.
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(m_ButtonCancel);
        buttonPanel.add(Box.createHorizontalStrut(8));
        buttonPanel.add(agreeButton);
        buttonPanel.setOpaque(true);
        basePanel.add(buttonPanel);
        m_OutermostPanel.add(basePanel);
        m_OutermostPanel.setVisible(true);
        this.pack();
        // Passing null centers the dialog on the screen.
        this.setLocationRelativeTo(null);
    }
    
    
    @Override
    protected void onOK() {
        this.dispose();
    }

    @Override
    protected int getHelpCode() {
        return 0;
    }
    
}
