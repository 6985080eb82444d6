/*
 * Layout chooser of the 2D module. Besides the preset layouts it offers the user's own row
 * layout (up to 4 rows of 1 to 10 images) and column layout (up to 9 columns of 1 to 4 images),
 * both editable with combo boxes and previewed beside them, and, when allowed, a check box to
 * keep the chosen layout as the user's default. Choosing any layout closes the dialog with OK.
 */
package belsatec.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import sellemex.types.CTemplate;
import sellemex.types.ImageLayout;

public class LayoutChooserDlgExt extends RxDialog {
	private static final long serialVersionUID = 1L;

	private static final int[][] PRESETS = { { 1 }, { 1, 1 }, { 2 }, { 2, 1 }, { 2, 2 } };
	private static final int ICON_W = 48, ICON_H = 36;

	private final JComboBox<String>[] m_RowCombos;
	private final JComboBox<String>[] m_ColumnCombos;
	private final BufferedImage m_RowPreview = new BufferedImage(ICON_W, ICON_H, BufferedImage.TYPE_INT_RGB);
	private final BufferedImage m_ColumnPreview = new BufferedImage(ICON_W, ICON_H, BufferedImage.TYPE_INT_RGB);
	private final JButton m_RowButton = new JButton(ResImg.L_CUSTOM, new ImageIcon(m_RowPreview));
	private final JButton m_ColumnButton = new JButton(ResImg.L_CUSTOM, new ImageIcon(m_ColumnPreview));
	private final JCheckBox m_SetAsDefault = new JCheckBox(ResBase.L_SET_AS_DEFAULT);
	private final ArrayList<JButton> m_PresetButtons = new ArrayList<>();
	private ImageLayout m_SelectedLayout;
	private int m_SelectedIndex = -1;

	/**
	 * @param currentLayout      layout shown now; fills the matching combo boxes
	 * @param userTemplates      imaging plan templates of the user; their layouts come from the
	 *                           studies made with them, so they are not offered here
	 * @param enableSetAsDefault whether the user may keep the choice as default
	 */
	@SuppressWarnings("unchecked")
	public LayoutChooserDlgExt(Frame owner, ImageLayout currentLayout, ArrayList<CTemplate> userTemplates,
			boolean enableSetAsDefault) {
		super(owner, ResImg.T_CHOOSE_LAYOUT, true, false, false);
		m_RowCombos = new JComboBox[4];
		m_ColumnCombos = new JComboBox[9];
		JPanel content = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		content.setBorder(PanelFactory.createFillerBorder());

		JPanel presets = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		for (int i = 0; i < PRESETS.length; i++) {
			BufferedImage bi = new BufferedImage(ICON_W, ICON_H, BufferedImage.TYPE_INT_RGB);
			LayoutChooserDlg.paintLayoutImage(bi, PRESETS[i], 1);
			final int index = i;
			JButton b = new JButton(new ImageIcon(bi));
			b.addActionListener(e -> choose(new ImageLayout(PRESETS[index], 1), index));
			m_PresetButtons.add(b);
			presets.add(b);
			presets.add(PanelFactory.createFillerX(4));
		}
		presets.setAlignmentX(Component.LEFT_ALIGNMENT);
		content.add(presets);

		content.add(createCustomPanel(m_RowButton, m_RowCombos, 10, BoxLayout.Y_AXIS, 1));
		content.add(createCustomPanel(m_ColumnButton, m_ColumnCombos, 4, BoxLayout.X_AXIS, 2));
		m_RowButton.addActionListener(e -> choose(getCustomRowLayout(), PRESETS.length));
		m_ColumnButton.addActionListener(e -> choose(getCustomColumnLayout(), PRESETS.length + 1));

		m_SetAsDefault.setEnabled(enableSetAsDefault);
		m_SetAsDefault.setAlignmentX(Component.LEFT_ALIGNMENT);
		content.add(m_SetAsDefault);
		getContentPane().add(content);
		addOkCancelPanel();

		if (currentLayout != null && currentLayout.getLayout() != null) {
			if (currentLayout.getLayoutType() == 1)
				setUserRowLayout(currentLayout);
			else
				setUserColumnLayout(currentLayout);
		}
		updatePreviews();
		pack();
		setResizable(false);
		setLocationRelativeTo(owner);
	}

	private JPanel createCustomPanel(JButton button, JComboBox<String>[] combos, int maxCount, int axis, int type) {
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		panel.setBorder(BorderFactory.createEmptyBorder(6, 0, 2, 0));
		panel.setAlignmentX(Component.LEFT_ALIGNMENT);
		button.setAlignmentY(Component.TOP_ALIGNMENT);
		panel.add(button);
		panel.add(PanelFactory.createFillerX(10));
		JPanel comboPanel = PanelFactory.createEmptyPanel(axis);
		comboPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		for (int n = 0; n < combos.length; n++) {
			combos[n] = new JComboBox<>();
			for (int i = n == 0 ? 1 : 0; i <= maxCount; i++)
				combos[n].addItem(Integer.toString(i));
			combos[n].setMaximumSize(new Dimension(combos[n].getPreferredSize().width, combos[n].getPreferredSize().height));
			combos[n].addActionListener(e -> updatePreviews());
			comboPanel.add(combos[n]);
			comboPanel.add(Box.createRigidArea(axis == BoxLayout.Y_AXIS ? new Dimension(0, 2) : new Dimension(4, 0)));
		}
		panel.add(comboPanel);
		return panel;
	}

	private void choose(ImageLayout layout, int index) {
		m_SelectedLayout = layout;
		m_SelectedIndex = index;
		onOK();
	}

	private void updatePreviews() {
		LayoutChooserDlg.paintLayoutImage(m_RowPreview, getCustomRowLayout().getLayout(), 1);
		LayoutChooserDlg.paintLayoutImage(m_ColumnPreview, getCustomColumnLayout().getLayout(), 2);
		m_RowButton.repaint();
		m_ColumnButton.repaint();
	}

	/** Reads the combos: the first gives 1 or more, the others count until the first 0. */
	private static int[] readCombos(JComboBox<String>[] combos) {
		int count = 1;
		while (count < combos.length && combos[count].getSelectedIndex() > 0)
			count++;
		int[] layout = new int[count];
		layout[0] = combos[0].getSelectedIndex() + 1;
		for (int n = 1; n < count; n++)
			layout[n] = combos[n].getSelectedIndex();
		return layout;
	}

	private static void fillCombos(JComboBox<String>[] combos, int[] layout) {
		for (int n = 0; n < combos.length; n++) {
			int v = n < layout.length ? layout[n] : 0;
			int index = n == 0 ? v - 1 : v;
			combos[n].setSelectedIndex(Math.max(0, Math.min(index, combos[n].getItemCount() - 1)));
		}
	}

	public ImageLayout getCustomRowLayout() {
		return new ImageLayout(readCombos(m_RowCombos), 1);
	}

	public ImageLayout getCustomColumnLayout() {
		return new ImageLayout(readCombos(m_ColumnCombos), 2);
	}

	/** Fills the row combos with the user's saved row layout. */
	public void setUserRowLayout(ImageLayout layout) {
		if (layout != null && layout.getLayout() != null && layout.getLayout().length > 0)
			fillCombos(m_RowCombos, layout.getLayout());
		updatePreviews();
	}

	/** Fills the column combos with the user's saved column layout. */
	public void setUserColumnLayout(ImageLayout layout) {
		if (layout != null && layout.getLayout() != null && layout.getLayout().length > 0)
			fillCombos(m_ColumnCombos, layout.getLayout());
		updatePreviews();
	}

	/**
	 * Marks the layout as the current choice: the preset it equals gets the focus, another one is
	 * put into the custom combos of its type. OK without another choice returns it.
	 */
	public void setSelectedLayout(ImageLayout layout) {
		m_SelectedLayout = layout;
		if (layout == null || layout.getLayout() == null)
			return;
		for (int i = 0; i < PRESETS.length; i++) {
			if (layout.getLayoutType() == 1 && java.util.Arrays.equals(PRESETS[i], layout.getLayout())) {
				m_SelectedIndex = i;
				getRootPane().setDefaultButton(m_PresetButtons.get(i));
				return;
			}
		}
		if (layout.getLayoutType() == 1) {
			setUserRowLayout(layout);
			m_SelectedIndex = PRESETS.length;
		} else {
			setUserColumnLayout(layout);
			m_SelectedIndex = PRESETS.length + 1;
		}
	}

	public ImageLayout getSelectedLayout() {
		return m_SelectedLayout;
	}

	/** Index of the chosen layout: a preset, then the custom row and column layouts; -1 for none. */
	public int getSelectedIndex() {
		return m_SelectedIndex;
	}

	public boolean isSetAsDefault() {
		return m_SetAsDefault.isEnabled() && m_SetAsDefault.isSelected();
	}

	@Override
	protected void onOK() {
		m_ReturnValue = IDOK;
		dispose();
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}
}
