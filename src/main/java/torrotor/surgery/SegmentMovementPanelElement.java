/*
 * Builds a panel of one to three axis rows, each pairing a numeric text field with step buttons
 * and a slider, and reports per-axis movement steps to the owning SurgeryMoveModePanel. Callers
 * construct it, then call initPanel once before any other control method, because the fields and
 * sliders only exist after that. Every slider change clamps its value, copies it into the text
 * field, records the step from that axis's previous value and calls the owner's
 * needToUpdateTransform. Committed text is clamped and pushed into the slider, so typed values
 * reach the owner through the same slider listener. reset, enableControls and the rotation-center
 * methods change the controls without notifying the owner.
 */
package torrotor.surgery;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.ui.IncrementPanel;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import cyrerex.RomexisLookAndFeel;

import sellemex.types.AnatomicLandmark;
import sellemex.types.CBoneSegment;

public class SegmentMovementPanelElement extends JPanel {

    private SurgeryMoveModePanel owner_;
    /**
     * Once set by mandibleRotationTool, setRotationCenter no longer stores landmarks or changes
     * which controls are enabled.
     */
    private boolean mandibleRotation_ = false;
    private AnatomicLandmark selectedRotationCenter_;
    private ArrayList<CBoneSegment> segmentList_;

    public RxTextField m_SpinnerValueX;
    public RxTextField m_SpinnerValueY;
    public RxTextField m_SpinnerValueZ;

    private JSlider m_SliderX;
    private JSlider m_SliderY;
    private JSlider m_SliderZ;
    /**
     * One slider tick is 0.1 units, matching the one-decimal text fields and the 0.1 step of the
     * increment panels; for example, slider value 150 means 15.0.
     */
    private double sliderScale_ = 0.1;

    private JPanel m_SpinnerPanelX;
    private JPanel m_SpinnerPanelY;
    private JPanel m_SpinnerPanelZ;

    private IncrementPanel m_IncrementPanelX;
    private IncrementPanel m_IncrementPanelY;
    private IncrementPanel m_IncrementPanelZ;

    /**
     * These flags mark which axis rows exist. The constructor fixes them, and every method that
     * touches a row's widgets checks its flag, because the widgets of absent rows stay null.
     */
    boolean enableX_ = true;
    boolean enableY_ = false;
    boolean enableZ_ = false;

    /**
     * reset sets this while it writes zeros into the sliders, so their change listeners neither
     * compute steps nor call the owner.
     */
    boolean m_isSliderListenerDisabled = false;
    /**
     * These hold the last value reported for each axis; a slider change subtracts the stored value
     * to get that axis's step.
     */
    private double current_x_ = 0;
    private double current_y_ = 0;
    private double current_z_ = 0;

    /**
     * These hold the step of the most recent slider change. Only the axis that moved is nonzero,
     * because each listener zeroes the other two.
     */
    private double dx_ = 0;
    private double dy_ = 0;
    private double dz_ = 0;

    int rows_ = 1;
    Dimension dim_ = null;

    /**
     * Any title panel is added first, so the vertical box layout places it above the rows that
     * initPanel adds later; no widgets are created here.
     */
    public SegmentMovementPanelElement(SurgeryMoveModePanel owner, int rows, Dimension dim, JPanel title) {

        owner_ = owner;

        setLayout(new BoxLayout(SegmentMovementPanelElement.this, BoxLayout.Y_AXIS));
        setAlignmentY(TOP_ALIGNMENT);
        setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        setAlignmentX(0.5f);

        if (title != null) {
            add(title);
        }

        rows_ = rows;
        dim_ = dim;

        // With rows 2, X and Y rows are enabled; with 3, all three are; with any other value,
        // including 1 or 0, only the X row exists.
        if (rows == 2) {
            enableY_ = true;
        }
        if (rows == 3) {
            enableY_ = true;
            enableZ_ = true;
        }

    }

    public void initPanel(double min, double max, String st1, String st2, String st3) {
        // The sliders are created first, so the slider references handed to addSpinner are already
        // set.
        JPanel sliderPanel = createSliderPanel(min, max);
        JPanel spinnerPanel = createSpinnerPanel(min, max, st1, st2, st3);

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.setAlignmentY(TOP_ALIGNMENT);
        panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        panel.setAlignmentX(0.5f);

        // The dim_ width is split 2:3 between text fields and sliders; for example, width 250
        // gives 100 and 150. The height is one text-field height per row plus 6. This needs a
        // non-null dim_ and the X field, which always exists. Fixing preferred, minimum, maximum
        // and current size keeps the box layout from stretching either side.
        Dimension spinnerPanelDim = new Dimension((int) (dim_.width / 5.0 * 2.0),
                rows_ * m_SpinnerValueX.getPreferredSize().height + 6);
        spinnerPanel.setPreferredSize(spinnerPanelDim);
        spinnerPanel.setMaximumSize(spinnerPanelDim);
        spinnerPanel.setMinimumSize(spinnerPanelDim);
        spinnerPanel.setSize(spinnerPanelDim);

        Dimension sliderPanelDim = new Dimension((int) (dim_.width / 5.0 * 3.0),
                rows_ * m_SpinnerValueX.getPreferredSize().height + 6);
        sliderPanel.setPreferredSize(sliderPanelDim);
        sliderPanel.setMaximumSize(sliderPanelDim);
        sliderPanel.setMinimumSize(sliderPanelDim);
        sliderPanel.setSize(sliderPanelDim);

        PanelFactory.setDockedLookAndFeel(spinnerPanel);
        PanelFactory.setDockedLookAndFeel(sliderPanel);

        panel.add(spinnerPanel);
        panel.add(sliderPanel);
        add(panel);
    }

    /**
     * This switches the instance to mandible rotation mode for good; no method here clears the
     * flag.
     */
    public void mandibleRotationTool(){
        mandibleRotation_ = true;
    }

    /**
     * Outside mandible mode, this stores lm, even null, and enables the rows only when lm is
     * non-null and defined, returning whether the rows are usable. In mandible mode it ignores lm,
     * keeps the previous center, leaves the controls alone and returns true.
     */
    public boolean setRotationCenter(AnatomicLandmark lm) {
        if (!mandibleRotation_) {
            selectedRotationCenter_ = lm;
            if (lm != null && !lm.isUndefined()) {
                enableControls(true);
                return true;
            } else {
                enableControls(false);
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * This affects every existing row at once and needs initPanel to have run, since it
     * dereferences the increment panels and sliders.
     */
    public void enableControls(boolean value) {
        if (enableX_) {
            m_IncrementPanelX.setEditable(value);
            m_SliderX.setEnabled(value);
        }
        if (enableY_) {
            m_IncrementPanelY.setEditable(value);
            m_SliderY.setEnabled(value);
        }
        if (enableZ_) {
            m_IncrementPanelZ.setEditable(value);
            m_SliderZ.setEnabled(value);
        }
    }

    public AnatomicLandmark getRotationCenter() {
        return selectedRotationCenter_;
    }

    /**
     * The caller's list reference is kept as is; this class never reads or modifies its contents.
     */
    public void setSegmentList(ArrayList<CBoneSegment> segmentList) {
        segmentList_ = segmentList;
    }

    public ArrayList<CBoneSegment> getSegmentList() {
        return segmentList_;
    }


    /**
     * One row is added per enabled axis into a grid of rows_ rows. Each field starts at 0.0, is
     * limited to min..max, 8 characters and one decimal, and its increment panel steps by 0.1.
     */
    private JPanel createSpinnerPanel(double min, double max, String st1, String st2, String st3) {

        JPanel spinnerOwnerPanel = new JPanel();

        spinnerOwnerPanel.setAlignmentX(0.5f);
        spinnerOwnerPanel.setAlignmentY(JPanel.TOP_ALIGNMENT);
        spinnerOwnerPanel.setLayout(new GridLayout(rows_, 1, 0, 0));
        spinnerOwnerPanel.setOpaque(false);

        if (enableX_) {
            m_SpinnerValueX = new RxTextField(3, 5);
            m_SpinnerValueX.setMaxLength(8);
            m_SpinnerValueX.setDoubleValue(0.0);
            m_SpinnerValueX.setMaxValue(max);
            m_SpinnerValueX.setMinValue(min);
            m_SpinnerValueX.setNumberOfDecimals(1);

            m_IncrementPanelX = new IncrementPanel(m_SpinnerValueX, 0.1);
            m_SpinnerPanelX = addSpinner(st1, m_SpinnerValueX, m_IncrementPanelX, m_SliderX);

            // Both Enter and focus loss commit the text. Committing the same text twice sets the
            // slider to the value it already holds, which fires no change event, so the owner is
            // not notified twice.
            m_SpinnerValueX.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    onSpinnerValueXChanged();
                }
            });

            m_SpinnerValueX.addFocusListener(new FocusListener() {
                public void focusLost(FocusEvent e) {
                    onSpinnerValueXChanged();
                }

                public void focusGained(FocusEvent e) {
                }
            });

            spinnerOwnerPanel.add(m_SpinnerPanelX);
        }

        if (enableY_) {
            m_SpinnerValueY = new RxTextField(3, 5);
            m_SpinnerValueY.setMaxLength(8);
            m_SpinnerValueY.setDoubleValue(0.0);
            m_SpinnerValueY.setMaxValue(max);
            m_SpinnerValueY.setMinValue(min);
            m_SpinnerValueY.setNumberOfDecimals(1);

            m_IncrementPanelY = new IncrementPanel(m_SpinnerValueY, 0.1);
            m_SpinnerPanelY = addSpinner(st2, m_SpinnerValueY, m_IncrementPanelY, m_SliderY);

            m_SpinnerValueY.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    onSpinnerValueYChanged();
                }
            });

            m_SpinnerValueY.addFocusListener(new FocusListener() {
                public void focusLost(FocusEvent e) {
                    onSpinnerValueYChanged();
                }

                public void focusGained(FocusEvent e) {
                }
            });

            spinnerOwnerPanel.add(m_SpinnerPanelY);
        }

        if (enableZ_) {
            m_SpinnerValueZ = new RxTextField(3, 5);
            m_SpinnerValueZ.setMaxLength(8);
            m_SpinnerValueZ.setDoubleValue(0.0);
            m_SpinnerValueZ.setMaxValue(max);
            m_SpinnerValueZ.setMinValue(min);
            m_SpinnerValueZ.setNumberOfDecimals(1);
            m_IncrementPanelZ = new IncrementPanel(m_SpinnerValueZ, 0.1);
            m_SpinnerPanelZ = addSpinner(st3, m_SpinnerValueZ, m_IncrementPanelZ, m_SliderZ);

            m_SpinnerValueZ.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    onSpinnerValueZChanged();
                }
            });

            m_SpinnerValueZ.addFocusListener(new FocusListener() {
                public void focusLost(FocusEvent e) {
                    onSpinnerValueZChanged();
                }

                public void focusGained(FocusEvent e) {
                }
            });

            spinnerOwnerPanel.add(m_SpinnerPanelZ);
        }
        return spinnerOwnerPanel;
    }

    /**
     * Creates one horizontal slider per enabled axis (orientation 0), counted in tenths and
     * starting at 0. The int cast applies to min and max before the multiplication, so they are
     * truncated to whole units first: min -20.7 and max 20.7 give a range of -200..200.
     */
    private JPanel createSliderPanel(double min, double max) {

        JPanel sliderPanel = new JPanel();
        sliderPanel.setAlignmentX(0.5f);
        sliderPanel.setAlignmentY(JPanel.TOP_ALIGNMENT);
        sliderPanel.setLayout(new GridLayout(rows_, 1, 0, 0));
        sliderPanel.setOpaque(false);

        if (enableX_) {

            m_SliderX = new JSlider(0, (int) min * 10, (int) max * 10, 0);
            m_SliderX.setAlignmentX(0.0f);
            m_SliderX.setAlignmentY(0.5f);

            m_SliderX.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    // The scaled value is clamped to the text field's limits before use. For
                    // example, with current_x_ at 2.0 and the slider moved to 35, d is 3.5, dx_
                    // becomes 1.5, dy_ and dz_ become 0, current_x_ becomes 3.5, and then the
                    // owner is asked to update.
                    if (!m_isSliderListenerDisabled) {
                        double d = (double) sliderScale_ * m_SliderX.getValue();
                        if (d < m_SpinnerValueX.getMinValueD()) {
                            d = m_SpinnerValueX.getMinValueD();
                        }
                        if (d > m_SpinnerValueX.getMaxValueD()) {
                            d = m_SpinnerValueX.getMaxValueD();
                        }
                        m_SpinnerValueX.setDoubleValue(d);
                        dx_ = d - current_x_;
                        dy_ = 0;
                        dz_ = 0;
                        current_x_ = d;
                        owner_.needToUpdateTransform(SegmentMovementPanelElement.this);

                    }
                }
            });

            sliderPanel.add(m_SliderX);
        }

        if (enableY_) {
            m_SliderY = new JSlider(0, (int) min * 10, (int) max * 10, 0);
            m_SliderY.setAlignmentX(0.0f);
            m_SliderY.setAlignmentY(0.5f);

            m_SliderY.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    // This mirrors the X listener, with dy_ carrying the step and the other two
                    // steps zeroed.
                    if (!m_isSliderListenerDisabled) {
                        double d = (double) sliderScale_ * m_SliderY.getValue();
                        if (d < m_SpinnerValueY.getMinValueD()) {
                            d = m_SpinnerValueY.getMinValueD();
                        }
                        if (d > m_SpinnerValueY.getMaxValueD()) {
                            d = m_SpinnerValueY.getMaxValueD();
                        }
                        m_SpinnerValueY.setDoubleValue(d);
                        dx_ = 0;
                        dy_ = d - current_y_;
                        dz_ = 0;
                        current_y_ = d;
                        owner_.needToUpdateTransform(SegmentMovementPanelElement.this);

                    }
                }
            });

            sliderPanel.add(m_SliderY);
        }

        if (enableZ_) {
            m_SliderZ = new JSlider(0, (int) min * 10, (int) max * 10, 0);
            m_SliderZ.setAlignmentX(0.0f);
            m_SliderZ.setAlignmentY(0.5f);

            m_SliderZ.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    // This mirrors the X listener, with dz_ carrying the step and the other two
                    // steps zeroed.
                    if (!m_isSliderListenerDisabled) {
                        double d = (double) sliderScale_ * m_SliderZ.getValue();
                        if (d < m_SpinnerValueZ.getMinValueD()) {
                            d = m_SpinnerValueZ.getMinValueD();
                        }
                        if (d > m_SpinnerValueZ.getMaxValueD()) {
                            d = m_SpinnerValueZ.getMaxValueD();
                        }
                        m_SpinnerValueZ.setDoubleValue(d);
                        dx_ = 0;
                        dy_ = 0;
                        dz_ = d - current_z_;
                        current_z_ = d;
                        owner_.needToUpdateTransform(SegmentMovementPanelElement.this);
                    }
                }
            });

            sliderPanel.add(m_SliderZ);
        }

        return sliderPanel;
    }

    /**
     * Builds a left-aligned flow row with the label in an 11.5-point plain look-and-feel font, the
     * text field and the increment panel; the slider is not added here because it lives in the
     * separate slider panel.
     */
    private JPanel addSpinner(String label, RxTextField textField, IncrementPanel incrementPanel, JSlider slider) {

        JPanel spinner = PanelFactory.createEmptyPanel(FlowLayout.LEFT);
        spinner.setAlignmentX(1.0f);
        spinner.setOpaque(false);

        spinner.add(Box.createHorizontalGlue());

        JLabel textLabel = new JLabel(label);
        textLabel.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.PLAIN, 11.5f));
        spinner.add(textLabel);
        spinner.add(textField);
        spinner.add(incrementPanel);
        return spinner;
    }

    /**
     * Returns the X step of the most recent slider change; it is zero after reset or after a
     * change on another axis.
     */
    public double get_dx() {
        return dx_;
    }

    /**
     * Returns the Y step of the most recent slider change; it is zero after reset or after a
     * change on another axis.
     */
    public double get_dy() {
        return dy_;
    }

    /**
     * Returns the Z step of the most recent slider change; it is zero after reset or after a
     * change on another axis.
     */
    public double get_dz() {
        return dz_;
    }

    /**
     * Zeroes all steps, stored values, fields and sliders without notifying the owner; it needs
     * initPanel to have run. The flag must be raised before setValue, because otherwise each
     * slider moving to 0 would report a step and call the owner.
     */
    public void reset() {

        m_isSliderListenerDisabled = true; //Disable temporary slider listener

        dx_ = 0;
        dy_ = 0;
        dz_ = 0;
        current_x_ = 0;
        current_y_ = 0;
        current_z_ = 0;

        if (enableX_) {
            m_SpinnerValueX.setDoubleValue(0.0);
            m_SliderX.setValue(0);
        }

        if (enableY_) {
            m_SpinnerValueY.setDoubleValue(0.0);
            m_SliderY.setValue(0);
        }

        if (enableZ_) {
            m_SpinnerValueZ.setDoubleValue(0.0);
            m_SliderZ.setValue(0);
        }

        m_isSliderListenerDisabled = false; //Enable slider listener
    }

    /**
     * Clears only the rotation center; steps, values and control enablement stay as they are.
     */
    public void resetData() {
        selectedRotationCenter_ = null;
    }

    private void onSpinnerValueXChanged() {
        onSpinnerValueChanged(m_SpinnerValueX, m_SliderX);
    }

    private void onSpinnerValueYChanged() {
        onSpinnerValueChanged(m_SpinnerValueY, m_SliderY);
    }

    private void onSpinnerValueZChanged() {
        onSpinnerValueChanged(m_SpinnerValueZ, m_SliderZ);
    }

    /**
     * Commits a text field. A null value leaves both the field and the slider untouched, and
     * out-of-range values are clamped and written back. The slider is then set to the value
     * divided by 0.1, truncated toward zero, and its change listener computes the step and
     * notifies the owner, so nothing here touches the steps or calls the owner directly.
     */
    private void onSpinnerValueChanged(RxTextField spinnerValueField, JSlider correspondingSlider) {

        Double d = spinnerValueField.getDoubleValue();
        if (d == null) {
            return;
        }

        // bound the value to the min/max
        if (d < spinnerValueField.getMinValueD()) {
            d = spinnerValueField.getMinValueD();
            spinnerValueField.setDoubleValue(d);
        }
        if (d > spinnerValueField.getMaxValueD()) {
            d = spinnerValueField.getMaxValueD();
            spinnerValueField.setDoubleValue(d);
        }

        // set also the slider value
        if (correspondingSlider != null) {
            int sliderValue = (int) (d / sliderScale_);
            correspondingSlider.setValue(sliderValue);
        }
    }
}
