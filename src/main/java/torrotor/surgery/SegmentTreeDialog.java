/*
 * Wraps a SegmentTreePanel in a non-modal, fixed-size, unfocusable dialog titled with the
 * bone-segment resource text. The panel sits in a padded vertical box inside a borderless,
 * transparent scroll pane, and the dialog is packed to that content. The dialog starts hidden;
 * setDialogVisible shows or hides it, and the close button only hides it, so the same instance and
 * panel are reused. onOK and onCancel do nothing.
 */
package torrotor.surgery;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import belsatec.uikit.RxDialog;

import torrotor.res.ResImg3D;

/**
 * Class that extends RxDialog and contains a segment tree panel
 */
public class SegmentTreeDialog extends RxDialog {

    private SegmentTreePanel segmentTreePanel_;

    public SegmentTreeDialog(JFrame frame, SegmentTreePanel segmentTreePanel) {

        super(frame, ResImg3D.T_SURGERY_BONE_SEGMENTS, false, false, true);
        segmentTreePanel_ = segmentTreePanel;

        // set-up dialog
        this.setResizable(false);
        this.setVisible(false);
        this.setModalityType(Dialog.ModalityType.MODELESS);
        this.setFocusable(false);

        // Hiding rather than disposing lets a later setDialogVisible(true) show the same content
        // again.
        m_CloseButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                setVisible(false);
            }
        });

        // place content
        JPanel layout = new JPanel();
        layout.setOpaque(false);
        layout.setLayout(new BoxLayout(layout, BoxLayout.Y_AXIS));
        layout.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        layout.setAlignmentX(0);
        layout.setAlignmentY(0);
        layout.add(segmentTreePanel_);
        JScrollPane sp = new JScrollPane(layout);
        sp.setOpaque(false);
        sp.getViewport().setOpaque(false);
        sp.setViewportBorder(null);
        sp.setBorder(null);
        add(sp);
        this.pack();
    }

    public void setDialogVisible(boolean value) {
        // setVisible is skipped when the dialog is already in the requested state.
        if (value != isVisible()) {
            this.setVisible(value);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onOK() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCancel() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getHelpCode() {
        return 0;
    }
}
