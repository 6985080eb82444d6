/*
 * Builds a slider panel, vertical or horizontal, with an optional icon and a numeric value label,
 * and forwards every slider change to an IComponentValueReceiver tagged with the slider id and
 * module key. The constructor only stores settings. The setters for background, width, value
 * format and label scale must be called before createVerticalPanel or createHorizontalPanel, which
 * read them once. The slider accessors need one of those create calls first, because m_Slider and
 * m_BasePanel are null until then.
 */
package torrotor.ui;

import java.awt.Color;
import java.text.DecimalFormat;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.tools.UsageTrackingTools;
import belsatec.ui.IComponentValueReceiver;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

/**
 * Creates an JPanel with Slider & Icon.
 * 
 */

public class IconSlider {

	// create the slider
	private JSlider m_Slider;
	// display slider value
	private JLabel m_ValueLb;

	// slider's listener
	private ChangeListener m_SliderListener;

	// module key for Slider
	private String m_ModuleKey;

	// minimal & maximal & current value of slider
	private int m_MinSliderValue, m_MaxSliderValue, m_CurrentSliderValue;

	// format of lable
	private DecimalFormat m_ValueFormat = new DecimalFormat("0");

	// The base Panel of the IconSlider.
	private JPanel m_BasePanel;

	// icon
	private ImageIcon m_Icon;

	// background color
	private Color m_BackgroudColor = UIManager.getColor("Panel.background");

	private IComponentValueReceiver m_Receiver;
	private int m_SliderId;

	private int m_SliderWidth = 60;

	/**
	 * The multiplier applies only to the label text, never to the value sent to the receiver:
	 * slider 25 with scale 0.1 and format "0.0" shows 2.5 while the receiver gets 25.
	 */
	private double m_LabelValueScale = 1;

	/**
	 * When false, the listener leaves the label and m_CurrentSliderValue untouched so callers can
	 * drive the label through setLabelValue, and the receiver is notified either way.
	 */
	private boolean m_ConnectLabelToSlider = true;

	/**
	 * Constructor.
	 */
	public IconSlider(int sliderId, String moduleKey, IComponentValueReceiver receiver, ImageIcon icon, int min,
			int max, int value) {
		// There is no range check here; JSlider rejects a value outside min to max with
		// IllegalArgumentException once a panel is created.
		m_Icon = icon;
		m_MinSliderValue = min;
		m_MaxSliderValue = max;
		m_CurrentSliderValue = value;
		m_SliderId = sliderId;
		m_ModuleKey = moduleKey;
		m_Receiver = receiver;
	}

	public void setBackgroud(Color color) {
		m_BackgroudColor = color;
	}

	public void setSliderWidth(int width) {
		m_SliderWidth = width;
	}

	public void setValueFormat(DecimalFormat valueFormat) {
		m_ValueFormat = valueFormat;
	}

	public void setLabelValueScale(double scale) {
		m_LabelValueScale = scale;
	}

	public void connectLabelToSlider(boolean connect) {
		m_ConnectLabelToSlider = connect;
	}

	/**
	 * Creates Vertical Slider with label which shows value on top and icon on
	 * bottom
	 */
	public void createVerticalPanel() {
		// create vertical base panel (1 = vertical)
		m_BasePanel = PanelFactory.createEmptyPanel(1);
		String format = m_ValueFormat.toPattern();
		// A pattern with a space-separated suffix is split: for a toPattern text of "0.0 mm",
		// "0.0" becomes the number format and "mm" is shown as a small label under the value,
		// while a pattern without a space is kept as it is.
		String splits[] = format.split("[ ]+");
		String labelText = null;
		if (splits.length > 1) {
			m_ValueFormat = new DecimalFormat(splits[0]);
			labelText = splits[1];
		}
		m_BasePanel.setBackground(m_BackgroudColor);
		m_BasePanel.setOpaque(false);

		// create value label
		m_ValueLb = new JLabel(m_ValueFormat.format(m_CurrentSliderValue * m_LabelValueScale));

		// create vertical slider
		m_Slider = new JSlider(JSlider.VERTICAL, m_MinSliderValue, m_MaxSliderValue, m_CurrentSliderValue);
		// In small Y mode the slider is 45 px tall whatever m_SliderWidth is; otherwise
		// m_SliderWidth sets the height of the vertical slider.
		if (UITools.isInSmallYMode()){
			// smaller height in small Y mode
			LayoutTools.setComponentSize(m_Slider, 20, 45);
		}else{
			LayoutTools.setComponentSize(m_Slider, 20, m_SliderWidth);
		}
		
		m_Slider.setAlignmentX((float) 0.5);
		m_Slider.setBackground(m_BackgroudColor);

		// set label value alignment
		m_ValueLb.setAlignmentX((float) 0.5);
		m_ValueLb.setHorizontalAlignment(SwingConstants.CENTER);

		m_BasePanel.add(m_ValueLb);

		if (labelText != null) {
			JLabel mmLabel = new JLabel(labelText);
			mmLabel.setFont(PanelFactory.m_SmallFont);
			mmLabel.setAlignmentX((float) 0.5);
			m_BasePanel.add(mmLabel);
		}

		m_BasePanel.add(m_Slider);

		if (m_Icon != null) {
			JLabel iconlabel = new JLabel(m_Icon);
			// set icon alignment
			iconlabel.setAlignmentX((float) 0.5);

			// add icon
			m_BasePanel.add(iconlabel);
		}

		// init slider listener
		m_SliderListener = new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				// The stored value and the label follow the slider only while they are connected,
				// but the receiver always gets the raw slider value and whether the user is still
				// dragging.
				if (m_ConnectLabelToSlider) {
					m_CurrentSliderValue = m_Slider.getValue();
					m_ValueLb.setText(m_ValueFormat.format(m_CurrentSliderValue * m_LabelValueScale));
				}

				// pass slider value to receiver
				m_Receiver.sliderValueChanged(m_SliderId, m_Slider.getValue(), m_Slider.getValueIsAdjusting(),
						m_ModuleKey);
			}
		};

		// set slider listener
		m_Slider.addChangeListener(m_SliderListener);

		// set panel alignment
		m_BasePanel.setAlignmentX((float) 0.5);

		// set panel size
		LayoutTools.setComponentSize(m_BasePanel, 50, m_SliderWidth + 60);
	}

	/**
	 * Creates horizontal Slider with icon on left and value to right
	 */
	public void createHorizontalPanel() {
		// create Horizontal base panel (0 = horizontal)
		m_BasePanel = PanelFactory.createEmptyPanel(0);

		m_BasePanel.setBackground(m_BackgroudColor);
		m_BasePanel.setOpaque(false);

		// create value label
		m_ValueLb = new JLabel(m_ValueFormat.format(m_CurrentSliderValue * m_LabelValueScale));

		// create Horizontal slider
		m_Slider = new JSlider(JSlider.HORIZONTAL, m_MinSliderValue, m_MaxSliderValue, m_CurrentSliderValue);
		// implant adjustment sliders get an id for robot testing
		if (m_SliderId == 12 || m_SliderId == 15 || m_SliderId == 13
				|| m_SliderId == 14) {
			// Only slider ids 12 to 15 reach this call, which is why sliderLabelForRobotTesting
			// can treat every id other than 12, 13 and 15 as 14.
			UsageTrackingTools.setOnlyIdForRobot(m_Slider, sliderLabelForRobotTesting(m_SliderId));
		}

		// The slider is m_SliderWidth wide and 20 tall, and the panel gets 60 px extra for the
		// icon and value, so it is 120x25 with the default width of 60.
		LayoutTools.setComponentSize(m_Slider, m_SliderWidth, 20);
		m_Slider.setAlignmentY((float) 0.5);
		m_Slider.setAlignmentX((float) 0.5);
		m_Slider.setBackground(m_BackgroudColor);

		// set label value alignment
		m_ValueLb.setAlignmentY((float) 0.5);
		m_ValueLb.setVerticalAlignment(SwingConstants.CENTER);

		if (m_Icon != null) {
			JLabel iconlabel = new JLabel(m_Icon);
			// set icon alignment
			iconlabel.setAlignmentY((float) 0.5);
			// add icon
			m_BasePanel.add(iconlabel);
			m_BasePanel.add(Box.createHorizontalStrut(4));
		}

		m_BasePanel.add(m_Slider);
		m_BasePanel.add(Box.createHorizontalStrut(4));
		m_BasePanel.add(m_ValueLb);

		// init slider listener
		m_SliderListener = new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				if (m_ConnectLabelToSlider) {
					m_CurrentSliderValue = m_Slider.getValue();
					m_ValueLb.setText(m_ValueFormat.format(m_CurrentSliderValue * m_LabelValueScale));
				}

				// pass slider value to receiver
				m_Receiver.sliderValueChanged(m_SliderId, m_Slider.getValue(), m_Slider.getValueIsAdjusting(),
						m_ModuleKey);
			}
		};

		// set slider listener
		m_Slider.addChangeListener(m_SliderListener);

		// set panel alignment
		m_BasePanel.setAlignmentY((float) 0.5);

		// set panel size
		LayoutTools.setComponentSize(m_BasePanel, m_SliderWidth + 60, 25);
	}

	private String sliderLabelForRobotTesting(int sliderId) {
		if (sliderId == 12) {
			return "ResBase_L_SAFETY_DISTANCE_IMPLANT_TO_IMPLANT_Implant_Adjustments";
		} else if (sliderId == 15) {
			return "ResBase_L_SAFETY_DISTANCE_IMPLANT_TO_NERVE_Implant_Adjustments";
		} else if (sliderId == 13) {
			return "ResBase_L_IMPLANT_EXTENSION_LENGTH_Implant_Adjustments";
		} else {
			return "ResBase_L_IMPLANT_EXTENSION_DIAMETER_Implant_Adjustments";
		}

	}

	/**
	 * Set slider value to lable
	 */
	public void setLabelValue(int val) {
		// This formats val directly without m_LabelValueScale, unlike the listener, so callers
		// pass an already scaled number; a later slider change overwrites it while the label is
		// connected.
		m_ValueLb.setText(m_ValueFormat.format(val));
	}

	public int getSliderValue() {
		// This reads the live slider rather than m_CurrentSliderValue, which goes stale while the
		// label is disconnected.
		return m_Slider.getValue();
	}

	public void addSliderChangeListener(ChangeListener l) {
		// Added listeners run alongside the internal one, which is not exposed and so cannot be
		// removed through removeSliderChangeListener.
		m_Slider.addChangeListener(l);
	}

	public void removeSliderChangeListener(ChangeListener l) {
		m_Slider.removeChangeListener(l);
	}

	/**
	 * @return the base panel holding the slider
	 */
	public JPanel getPanel() {
		return m_BasePanel;
	}

	public void setInverted(boolean inverted) {
		m_Slider.setInverted(inverted);
	}
}
