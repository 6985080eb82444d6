/*
 * Panel for building a list of chosen values: the values on offer stand in the left list, the
 * chosen ones in the right list, and buttons between them move the selected values across. The
 * right list keeps the order in which the values were first given (findOldPosR), and an optional
 * help button shows the help text of the selected value.
 */
package vallanix.tools;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * List builder that keeps the chosen values in their original order.
 */
public class ListBuilder extends JPanel {

	private static final long serialVersionUID = 1L;

	/** Values on offer (left) and chosen values (right), in display order. */
	public Object[] m_DataL;
	public Object[] m_DataR;

	/** All values in the order they were first given; the right list follows this order. */
	private final List<Object> m_Order = new ArrayList<Object>();
	private final Map<String, String> m_Help;
	private final String m_LabelHelp;

	private final JList<Object> m_ListL = new JList<Object>();
	private final JList<Object> m_ListR = new JList<Object>();

	/**
	 * Builder without a help title.
	 * @param left values on offer
	 * @param right values chosen at first
	 * @param help help texts by value, or null for no help button
	 * @param labelLeft left list label
	 * @param labelRight right list label
	 * @param maxHeight height of the lists
	 */
	public ListBuilder(Object[] left, Object[] right, Map<String, String> help,
			String labelLeft, String labelRight, int maxHeight) {
		this(left, right, help, null, labelLeft, labelRight, maxHeight);
	}

	/**
	 * @param labelHelp title of the help window
	 */
	public ListBuilder(Object[] left, Object[] right, Map<String, String> help,
			String labelHelp, String labelLeft, String labelRight, int maxHeight) {
		super(new BorderLayout(8, 0));
		setOpaque(false);
		m_Help = help;
		m_LabelHelp = labelHelp;
		m_Order.addAll(Arrays.asList(left));
		for (Object o : right)
			if (!m_Order.contains(o))
				m_Order.add(o);
		m_DataL = left.clone();
		m_DataR = right.clone();

		m_ListL.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		m_ListR.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		m_ListL.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2)
					moveRight();
			}
		});
		m_ListR.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2)
					moveLeft();
			}
		});

		JButton toRight = new JButton(">");
		toRight.addActionListener(e -> moveRight());
		JButton toLeft = new JButton("<");
		toLeft.addActionListener(e -> moveLeft());
		JPanel buttons = new JPanel();
		buttons.setOpaque(false);
		buttons.setLayout(new BoxLayout(buttons, BoxLayout.Y_AXIS));
		buttons.add(Box.createVerticalGlue());
		buttons.add(toRight);
		buttons.add(Box.createVerticalStrut(8));
		buttons.add(toLeft);
		if (help != null) {
			JButton helpButton = new JButton("?");
			helpButton.addActionListener(e -> showHelp());
			buttons.add(Box.createVerticalStrut(8));
			buttons.add(helpButton);
		}
		buttons.add(Box.createVerticalGlue());

		// the buttons stand between the lists
		add(createListPanel(labelLeft, m_ListL, maxHeight), BorderLayout.WEST);
		add(createListPanel(labelRight, m_ListR, maxHeight), BorderLayout.EAST);
		add(buttons, BorderLayout.CENTER);
		updateLists();
	}

	private static JPanel createListPanel(String label, JList<Object> list, int maxHeight) {
		JPanel panel = new JPanel(new BorderLayout(0, 4));
		panel.setOpaque(false);
		if (label != null)
			panel.add(new JLabel(label), BorderLayout.NORTH);
		JScrollPane scroll = new JScrollPane(list);
		scroll.setPreferredSize(new Dimension(200, maxHeight));
		panel.add(scroll, BorderLayout.CENTER);
		return panel;
	}

	private void updateLists() {
		m_ListL.setListData(m_DataL);
		m_ListR.setListData(m_DataR);
	}

	/** Moves the selected values of the left list to the right one. */
	private void moveRight() {
		List<Object> selected = m_ListL.getSelectedValuesList();
		for (Object t : selected) {
			List<Object> right = new ArrayList<Object>(Arrays.asList(m_DataR));
			right.add(Math.min(findOldPosR(t), right.size()), t);
			m_DataR = right.toArray();
		}
		List<Object> left = new ArrayList<Object>(Arrays.asList(m_DataL));
		left.removeAll(selected);
		m_DataL = left.toArray();
		updateLists();
	}

	/** Moves the selected values of the right list back to the left one, in original order. */
	private void moveLeft() {
		List<Object> selected = m_ListR.getSelectedValuesList();
		List<Object> left = new ArrayList<Object>(Arrays.asList(m_DataL));
		left.addAll(selected);
		left.sort((a, b) -> Integer.compare(m_Order.indexOf(a), m_Order.indexOf(b)));
		m_DataL = left.toArray();
		List<Object> right = new ArrayList<Object>(Arrays.asList(m_DataR));
		right.removeAll(selected);
		m_DataR = right.toArray();
		updateLists();
	}

	/**
	 * Finds where a value goes in the right list: after the values that were given before it.
	 * @return the insert position
	 */
	protected int findOldPosR(Object t) {
		int order = m_Order.indexOf(t);
		int pos = 0;
		while (pos < m_DataR.length && m_Order.indexOf(m_DataR[pos]) < order)
			pos++;
		return pos;
	}

	private void showHelp() {
		Object value = m_ListR.getSelectedValue() != null ? m_ListR.getSelectedValue() : m_ListL.getSelectedValue();
		if (value == null)
			return;
		String text = m_Help.get(value.toString());
		if (text != null)
			JOptionPane.showMessageDialog(this, text, m_LabelHelp != null ? m_LabelHelp : value.toString(),
					JOptionPane.INFORMATION_MESSAGE);
	}
}
