/*
 * One row of an object browser group: a color swatch, a checkbox, a text, an eye (visibility)
 * button and a delete button, each of which can be hidden before the row is built. The row is
 * built as a plain element (createBasicElementPanel), a group header (createHeaderElementPanel) or
 * the group's tool row (createToolPanel), and reports what the user does to its group. Rows sort
 * by their text.
 */
package renvitec.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import belsatec.res.img.ResImg;

public class ObjectSelectionElement implements Comparable<ObjectSelectionElement>
{
	/**
	 * Minimum row height in pixels; a row whose components ask for more keeps their height (see
	 * the size step at the end of buildRow).
	 */
	private static final int ROW_HEIGHT = 22;

	/**
	 * Receives every user action of this row and supplies the backgrounds, the text colors and the
	 * delete confirmation text, which are read from its fields when the row is built.
	 */
	private final ObjectSelectionGroup m_Group;
	/**
	 * Fixed preferred and maximum width of the built row.
	 */
	private final int m_MaxWidth;
	/**
	 * Chooses the light outline colors of the swatch and eye icons.
	 */
	private final boolean m_IsDark;

	/**
	 * The components stay null until a create method runs, and stay null when their show option is
	 * off, so every setter below checks for null.
	 */
	private JPanel m_BasePanel;
	private JLabel m_Label;
	private JCheckBox m_CheckBox;
	private JToggleButton m_EyeButton;
	private JButton m_ColorButton;

	/**
	 * Stays -1 for header and tool rows, so a color change on such a row reports -1.
	 */
	private int m_Id = -1;
	private String m_Text;
	/**
	 * Set only for header rows, and checked before the header flag: a header row reports by its
	 * key, while the tool row (header flag but no key) reports for the whole group.
	 */
	private String m_HeaderKey;
	/**
	 * Gray is kept when createBasicElementPanel is given a null color.
	 */
	private Color m_ElementColor = Color.GRAY;
	/**
	 * When set, this color wins over the group's header and element text colors.
	 */
	private Color m_ColumnTextColor;
	/**
	 * Read only when the row is built, so setPadding after building does not change the border.
	 */
	private int m_PadTop = 1, m_PadLeft = 4, m_PadBottom = 1, m_PadRight = 4;

	/**
	 * These flags are read only in buildRow (m_CanChangeColor in chooseColor), so they must be set
	 * before a create method; m_Bold alone is applied again at once through applyFont.
	 */
	private boolean m_ShowColorButton = true;
	private boolean m_ShowCheckBox = true;
	private boolean m_ShowEyeButton = true;
	private boolean m_ShowDeleteButton = true;
	private boolean m_CanChangeColor = true;
	private boolean m_HeaderGradient = true;
	private boolean m_IsSelectable = true;
	private boolean m_Bold = false;

	/** Rows that belong to this one (for example the parts of an object); empty for a plain row. */
	private final Vector<ObjectSelectionElement> m_GroupedElements = new Vector<ObjectSelectionElement>();

	public ObjectSelectionElement( ObjectSelectionGroup group, int maxWidth, boolean isDark )
	{
		m_Group = group;
		m_MaxWidth = maxWidth;
		m_IsDark = isDark;
	}

	// ------------------------------------------------------------ options, set before building

	public void showColorButton( boolean show ) { m_ShowColorButton = show; }

	public void showCheckBox( boolean show ) { m_ShowCheckBox = show; }

	public void showEyeButton( boolean show ) { m_ShowEyeButton = show; }

	public void showDeleteButton( boolean show ) { m_ShowDeleteButton = show; }

	public void canChangeColor( boolean can ) { m_CanChangeColor = can; }

	public void setHeaderGradient( boolean gradient ) { m_HeaderGradient = gradient; }

	/** A row that is not selectable ignores clicks on its text. */
	public void setIsSelectable( boolean selectable ) { m_IsSelectable = selectable; }

	public void setPadding( int top, int left, int bottom, int right )
	{
		m_PadTop = top;
		m_PadLeft = left;
		m_PadBottom = bottom;
		m_PadRight = right;
	}

	public void setColumnTextColor( Color col )
	{
		m_ColumnTextColor = col;
		if( m_Label != null )
			m_Label.setForeground( col );
	}

	// ------------------------------------------------------------ building

	/** Builds a plain row reporting with the given id. */
	public void createBasicElementPanel( int id, String text, Color color )
	{
		m_Id = id;
		if( color != null )
			m_ElementColor = color;
		// Plain rows use the group's element background and never get the gradient.
		buildRow( text, m_Group.getElementBackgroundColor(), false );
	}

	/** Builds the header row of the group with the key; its checkbox and eye act on the group. */
	public void createHeaderElementPanel( String key, String text )
	{
		m_HeaderKey = key;
		buildRow( text, m_Group.getHeaderBackgroudColor(), true );
	}

	/** Builds the tool row on top of the group: a double click opens or closes the group. */
	public void createToolPanel( String title )
	{
		buildRow( title, m_Group.getHeaderBackgroudColor(), true );
		// Applied after buildRow because applyFont there sets the style to plain.
		m_Label.setFont( m_Label.getFont().deriveFont( Font.BOLD ) );
		MouseAdapter toggle = new MouseAdapter() {
			@Override
			public void mouseClicked( MouseEvent e ) {
				// Exactly two clicks: a triple click does not toggle the group a second time.
				if( e.getClickCount() == 2 )
					m_Group.toolDoubleClicked();
			}
		};
		// The listener goes on both the panel and the label, so a double click on the text or on
		// the free area of the row toggles the group.
		m_BasePanel.addMouseListener( toggle );
		m_Label.addMouseListener( toggle );
	}

	private void buildRow( String text, final Color bg, final boolean header )
	{
		m_Text = text;
		// Only header and tool rows can have a gradient; plain rows fill with their background
		// color.
		final boolean gradient = header && m_HeaderGradient;
		m_BasePanel = new JPanel() {
			private static final long serialVersionUID = 1L;
			@Override
			protected void paintComponent( Graphics g ) {
				if( gradient ) {
					Graphics2D g2 = (Graphics2D) g;
					// Fades from a brighter shade at the top to the background at the bottom,
					// painted over the whole area in place of the normal fill.
					g2.setPaint( new GradientPaint( 0, 0, bg.brighter(), 0, getHeight(), bg ) );
					g2.fillRect( 0, 0, getWidth(), getHeight() );
				} else {
					super.paintComponent( g );
				}
			}
		};
		m_BasePanel.setLayout( new BoxLayout( m_BasePanel, BoxLayout.X_AXIS ) );
		m_BasePanel.setBackground( bg );
		m_BasePanel.setBorder( BorderFactory.createEmptyBorder( m_PadTop, m_PadLeft, m_PadBottom, m_PadRight ) );
		// Left alignment keeps rows lined up when they are stacked in a vertical BoxLayout.
		m_BasePanel.setAlignmentX( Component.LEFT_ALIGNMENT );

		if( m_ShowColorButton ) {
			m_ColorButton = new JButton( new SwatchIcon() );
			m_ColorButton.setBorder( BorderFactory.createEmptyBorder( 0, 0, 0, 4 ) );
			m_ColorButton.setContentAreaFilled( false );
			// chooseColor checks m_CanChangeColor, so the swatch stays visible even when color
			// changes are turned off.
			m_ColorButton.addActionListener( e -> chooseColor() );
			m_BasePanel.add( m_ColorButton );
		}
		if( m_ShowCheckBox ) {
			m_CheckBox = new JCheckBox();
			m_CheckBox.setOpaque( false );
			// Example: a header row built with key "A" reports groupCheckboxSelected("A", on); the
			// tool row reports allSelected; a plain row with id 3 reports
			// elementCheckboxSelected(3, on).
			m_CheckBox.addActionListener( e -> {
				if( m_HeaderKey != null )
					m_Group.groupCheckboxSelected( m_HeaderKey, m_CheckBox.isSelected() );
				else if( header )
					m_Group.allSelected( m_CheckBox.isSelected() );
				else
					m_Group.elementCheckboxSelected( m_Id, m_CheckBox.isSelected() );
			} );
			m_BasePanel.add( m_CheckBox );
		}

		m_Label = new JLabel( text );
		// Precedence: explicit column color, then the group's header color for header and tool
		// rows, then its element color.
		m_Label.setForeground( m_ColumnTextColor != null ? m_ColumnTextColor
				: header ? m_Group.m_HeaderTextColor : m_Group.m_ElementTextColor );
		applyFont();
		// Only plain rows select on a click on the text; the click count is passed on, so the
		// group can tell a double click from a single one.
		if( !header ) {
			m_Label.addMouseListener( new MouseAdapter() {
				@Override
				public void mouseClicked( MouseEvent e ) {
					if( m_IsSelectable )
						m_Group.elementSelected( m_Id, e.getClickCount() );
				}
			} );
		}
		m_BasePanel.add( m_Label );
		// The glue pushes the eye and delete buttons to the right edge of the row.
		m_BasePanel.add( Box.createHorizontalGlue() );

		if( m_ShowEyeButton ) {
			m_EyeButton = new JToggleButton( new EyeIcon( false ) );
			m_EyeButton.setSelectedIcon( new EyeIcon( true ) );
			// Rows start as visible; callers change this without a report through
			// setEyeButtonSelected.
			m_EyeButton.setSelected( true );
			m_EyeButton.setBorder( BorderFactory.createEmptyBorder( 0, 4, 0, 4 ) );
			m_EyeButton.setContentAreaFilled( false );
			m_EyeButton.addActionListener( e -> {
				boolean on = m_EyeButton.isSelected();
				if( m_HeaderKey != null )
					m_Group.headerEyeSelected( m_HeaderKey, on );
				else if( header )
					m_Group.eyeSelected( on );
				else
					m_Group.eyeSelected( m_Id, on );
			} );
			m_BasePanel.add( m_EyeButton );
		}
		if( m_ShowDeleteButton ) {
			JButton del = new JButton( ResImg.loadIcon( ResImg.I_TRASH_16 ) );
			del.setBorder( BorderFactory.createEmptyBorder( 0, 4, 0, 0 ) );
			del.setContentAreaFilled( false );
			del.addActionListener( e -> {
				// Deleting from a header or tool row asks first, with the row text as the dialog
				// title; a plain row is deleted at once with type 0.
				if( header ) {
					if( JOptionPane.showConfirmDialog( m_Group.getDialogOwner(), m_Group.m_DeleteConfirmText, m_Text,
							JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION )
						m_Group.deleteSelected();
				} else {
					m_Group.deleteElement( m_Id, 0 );
				}
			} );
			m_BasePanel.add( del );
		}

		// Example: components that want a height of 18 give a 22-pixel row. The minimum width of
		// 10 lets a layout narrow the row while its height stays fixed.
		Dimension d = new Dimension( m_MaxWidth, Math.max( ROW_HEIGHT, m_BasePanel.getPreferredSize().height ) );
		m_BasePanel.setPreferredSize( d );
		m_BasePanel.setMaximumSize( d );
		m_BasePanel.setMinimumSize( new Dimension( 10, d.height ) );
	}

	private void chooseColor()
	{
		if( !m_CanChangeColor )
			return;
		// showDialog returns null when the user cancels, so the color and the group stay
		// unchanged.
		Color c = JColorChooser.showDialog( m_Group.getDialogOwner(), m_Text, m_ElementColor );
		if( c != null ) {
			setElementColor( c );
			m_Group.elementColorChanged( m_Id, c, 0 );
		}
	}

	private void applyFont()
	{
		if( m_Label != null )
			m_Label.setFont( m_Label.getFont().deriveFont( m_Bold ? Font.BOLD : Font.PLAIN ) );
	}

	// ------------------------------------------------------------ state

	public JPanel getBasePanel()
	{
		return m_BasePanel;
	}

	/** Height of the built row, 0 before it is built. */
	public int getHeight()
	{
		return m_BasePanel == null ? 0 : m_BasePanel.getPreferredSize().height;
	}

	/** Number of text rows the element takes. */
	public int getRowCnt()
	{
		return 1;
	}

	public int getId()
	{
		return m_Id;
	}

	public String getText()
	{
		return m_Text;
	}

	public void setText( String text )
	{
		m_Text = text;
		if( m_Label != null )
			m_Label.setText( text );
	}

	public Color getElementColor()
	{
		return m_ElementColor;
	}

	public void setElementColor( Color col )
	{
		m_ElementColor = col;
		if( m_ColorButton != null )
			m_ColorButton.repaint();
	}

	public void setBoldText( boolean bold )
	{
		m_Bold = bold;
		applyFont();
	}

	public boolean isCheckboxSelected()
	{
		// False when the checkbox is hidden or the row is not built yet.
		return m_CheckBox != null && m_CheckBox.isSelected();
	}

	/** Ticks or clears the checkbox without reporting it. */
	public void setSelected( boolean bSelected )
	{
		// A JCheckBox fires its action listeners only on user clicks, so this call does not reach
		// the group.
		if( m_CheckBox != null )
			m_CheckBox.setSelected( bSelected );
	}

	/** Sets the eye button without reporting it. */
	public void setEyeButtonSelected( boolean bSelected )
	{
		if( m_EyeButton != null )
			m_EyeButton.setSelected( bSelected );
	}

	public Vector<ObjectSelectionElement> getGroupedElements()
	{
		// Returns the live vector: callers that add to it change this row's children.
		return m_GroupedElements;
	}

	@Override
	public int compareTo( ObjectSelectionElement o )
	{
		// A null text sorts as empty, so first, and case is ignored: "b" and "A" order as "A" then
		// "b".
		String a = m_Text == null ? "" : m_Text;
		String b = o.m_Text == null ? "" : o.m_Text;
		return a.compareToIgnoreCase( b );
	}

	// ------------------------------------------------------------ icons

	/** A filled square in the element color. */
	private class SwatchIcon implements Icon
	{
		@Override
		public void paintIcon( Component c, Graphics g, int x, int y ) {
			// The color is read on every paint, so setElementColor followed by a repaint shows the
			// new color.
			g.setColor( m_ElementColor );
			g.fillRect( x + 1, y + 1, 10, 10 );
			g.setColor( m_IsDark ? Color.LIGHT_GRAY : Color.DARK_GRAY );
			g.drawRect( x + 1, y + 1, 10, 10 );
		}

		@Override
		public int getIconWidth() { return 12; }

		@Override
		public int getIconHeight() { return 12; }
	}

	/** An eye, crossed out when the object is hidden. */
	private class EyeIcon implements Icon
	{
		private final boolean m_Open;

		EyeIcon( boolean open ) {
			m_Open = open;
		}

		@Override
		public void paintIcon( Component c, Graphics g, int x, int y ) {
			// Works on a copy of the Graphics, so the antialiasing hint and the stroke do not stay
			// on the button's Graphics; the copy is disposed at the end.
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
			g2.setColor( m_IsDark ? Color.WHITE : Color.DARK_GRAY );
			g2.setStroke( new BasicStroke( 1.2f ) );
			g2.drawOval( x + 1, y + 4, 14, 8 );
			if( m_Open )
				g2.fillOval( x + 6, y + 6, 4, 4 );
			else
				g2.drawLine( x + 2, y + 14, x + 14, y + 2 );
			g2.dispose();
		}

		@Override
		public int getIconWidth() { return 16; }

		@Override
		public int getIconHeight() { return 16; }
	}
}
