/*
 * A modal dialog where the user clicks points on a tooth picture to mark numbered areas and types
 * a description for each one; the result is written back to the restoration. The constructor
 * copies the restoration's existing ShadeCharacter entries into shadeAreaMap, keyed by area
 * number. That map is the shared state: the picture panel adds entries on click, the table shows
 * one row per area number, and the remove actions delete entries. The table holds the text the
 * user types, so storeCurrentlyEditedTableCell must run before any change to shadeAreaMap; this
 * copies the edits into the objects before the table model is rebuilt. On OK, the map and a
 * snapshot image of the picture panel are stored on the restoration.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import belsatec.res.img.ResImg;
import belsatec.res.ui.ResUI;
import belsatec.ui.TitledGridBagPanel;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTable;

import torrotor.res.ResImg3D;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

import sellemex.cadcam.CadCamOrderDefinitions;
import sellemex.cadcam.IToothSelector;
import sellemex.cadcam.OrderRestoration;
import sellemex.cadcam.ShadeCharacter;
import sellemex.cadcam.Tooth;

public class CadCamOrderFormCharacter extends RxDialog implements IToothSelector {
	/**
	 * Read during construction and written only by the OK button; its first selected tooth decides
	 * which picture is shown.
	 */
	OrderRestoration restoration;
	/**
	 * Each key equals its entry's getAreaNumber, so table row r always shows area r+1.
	 */
	HashMap<Integer, ShadeCharacter> shadeAreaMap = new HashMap<>();
	
	CharacterMapView m_charMapView;
	JPanel m_basePanel;
	/**
	 * The content pane is pinned to this size both before and after pack, so the dialog keeps its
	 * fixed 696x376 layout.
	 */
	Dimension m_dialogDims = new Dimension(696, 376);
	Dimension m_characterPanelDims = new Dimension(680, 232);
	Dimension m_characterListDims = new Dimension(360, 216);
	Dimension m_selectionPanelDims = new Dimension(205, 232);
	Dimension m_characterDescriptionDims = new Dimension(305, 24);
	Dimension m_textDims = new Dimension(600, 18);
	Dimension m_ButtonDims = new Dimension(104, 32);
	Dimension m_charTopicDims = new Dimension(390, 25);
	Dimension m_charRowDims = new Dimension(390, 35);
	Dimension m_charRowDimsLess = new Dimension(383, 35);

	RxTable<String> m_characterizationTable;
	String[] m_tableCols = {ResImg3D.L_PLACE, ResImg3D.L_CHARACTERISTICS, ""};
	/**
	 * The single blank row the table shows until createCharacterizationListTableModel installs the
	 * real model.
	 */
	String[] m_emptyRow = {"", "", ""};
	ImageIcon m_removeIcon = ResUI.loadImageIcon("i_image_close_selected.png", false);
	
	AbstractButton m_addButton;
	
	public CadCamOrderFormCharacter(JDialog owner, OrderRestoration restoration, String toothNumber) {
		super(owner, ResImg3D.L_ADD_CHARACTERISTICS + " - " + ResImg3D.L_TOOTH + " " + toothNumber, true, true);
		this.restoration = restoration;
		// A null or empty result leaves shadeAreaMap empty; resetParent points every copied entry
		// at this dialog.
		HashMap<Integer, ShadeCharacter> tempCharsMap = restoration.getShadeCharacteristics();
		if (tempCharsMap != null && tempCharsMap.size() > 0) {
			for (Integer toothAreaNumber : tempCharsMap.keySet()) {
				ShadeCharacter existingShadeChar = tempCharsMap.get(toothAreaNumber);
				existingShadeChar.resetParent(this);
				shadeAreaMap.put(toothAreaNumber, existingShadeChar);
			}
		}
		createGUI();
		getContentPane().setMinimumSize(m_dialogDims);
		getContentPane().setMaximumSize(m_dialogDims);
		getContentPane().setSize(m_dialogDims);
		getContentPane().setPreferredSize(m_dialogDims);
		pack();
		validate();
		setLocationRelativeTo(owner);
	}
	
	private void createGUI() {
		m_basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		JLabel label = new JLabel(ResImg3D.L_CLICK_TO_ADD_CHARACTERISTICS);
		setSize(label, m_textDims);
		m_basePanel.add(label);
		/* characteristics picker panel   [ tooth image | texts ]    */
		m_basePanel.add(PanelFactory.createFillerY(16));		
		JPanel characteristicsPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		setSize(characteristicsPanel, m_characterPanelDims);
		/* #1. tooth image */
		Tooth currentTooth = (Tooth)restoration.getSelectedTeeth().get(0);
		m_charMapView = new CharacterMapView(this, currentTooth.getToothType());
		m_charMapView.setMinimumSize(m_selectionPanelDims);
		m_charMapView.setMaximumSize(m_selectionPanelDims);
		m_charMapView.setSize(m_selectionPanelDims);
		m_charMapView.setPreferredSize(m_selectionPanelDims);
		characteristicsPanel.add(m_charMapView);
		characteristicsPanel.add(PanelFactory.createFillerX(83));
		/* #2. text labels, textbox, remove button */
		DefaultTableModel emptyTableModel = new DefaultTableModel(new String[][] { m_emptyRow }, m_tableCols) {
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		m_characterizationTable = new RxTable<String>(emptyTableModel);
		m_characterizationTable.setCellRenderer(new RestorationTableCellRenderer());
		m_characterizationTable.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					int row = m_characterizationTable.rowAtPoint(e.getPoint());
					int col = m_characterizationTable.columnAtPoint(e.getPoint());
					// Column 2 is the remove column. Only rows with place text hold an area, and
					// row r maps to area r+1, so clicking row 0 removes area 1.
					if (col == 2) {
						String placeText = (String) m_characterizationTable.getModel().getValueAt(row, 0);
						if (placeText != null && placeText.length() > 0) {
							storeCurrentlyEditedTableCell(); /* before removing from shadeAreaMap copy the table edits into the objects */
							removeCharacteristic(row + 1);
						}
					}
				}
			});
		RomexisLookAndFeel.setNormalRoboto12FontWeightBold(m_characterizationTable);
		/* set column params */
		TableColumn removeBtnColumn = m_characterizationTable.getColumn("");
		removeBtnColumn.setPreferredWidth(40);
		removeBtnColumn.setMaxWidth(40);
		removeBtnColumn.setMinWidth(40);
		removeBtnColumn.setWidth(40);
		JScrollPane sp = new JScrollPane();
		sp.setBackground(Color.WHITE);
		m_characterizationTable.setBorder(BorderFactory.createLineBorder(LAFConstants.GREY1, 1));
		sp.getViewport().add(m_characterizationTable);
		sp.setOpaque(false);
		sp.getViewport().setOpaque(false);
		sp.setViewportBorder(null);
		sp.setBorder(null);
		sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		sp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		setSize(sp, m_characterListDims);
		characteristicsPanel.add(sp);
		// Replaces the placeholder model with rows for any areas already loaded from the
		// restoration.
		createCharacterizationListTableModel();
		
		
		/* bottom buttons */
		createOkCancelPanel();
			
		m_addButton = ButtonFactory.createGradientButton(RxText.L_OK);
		setSize(m_addButton, m_ButtonDims);
		setSize(m_ButtonCancel, m_ButtonDims);
		JPanel buttonsPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		// The 434-pixel filler pushes the OK and Cancel buttons to the right edge.
		buttonsPanel.add(PanelFactory.createFillerX(434));
		buttonsPanel.add(m_addButton);
		buttonsPanel.add(PanelFactory.createFillerX(8));
		buttonsPanel.add(m_ButtonCancel);
		/* assemble */
		m_basePanel.add(characteristicsPanel);
		m_basePanel.add(PanelFactory.createFillerY(8));
		m_basePanel.add(buttonsPanel);
		m_ButtonCancel.setText(ResImg.L_CANCEL);
		m_addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// shadeAreaMap is set at its declaration and never reassigned, so this branch
				// always runs. Edits are copied first, then the map is stored, then the picture is
				// captured, so the snapshot shows the final numbers.
				if (shadeAreaMap != null) {
					storeCurrentlyEditedTableCell(); /* before storing shadeAreaMap copy the table edits into the objects */
					restoration.resetShadeCharacteristics(shadeAreaMap);
					
					BufferedImage shadeAreaImage = generateShadeAreaImage();
					restoration.insertShadeAreaImage(shadeAreaImage);
				}
				dispose();
			}
		});
		getContentPane().add(m_basePanel);
	}

	
	/**
	 * Paints the picture panel, including the area numbers drawn in its paint method, into an RGB
	 * image the size of the panel. Returns null only if the panel has not been created yet.
	 */
	public BufferedImage generateShadeAreaImage() {
		if (m_charMapView != null) {
			BufferedImage bi = new BufferedImage(m_charMapView.getWidth(), m_charMapView.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics g = bi.createGraphics();
			m_charMapView.print(g);
			g.dispose();
			return bi;
		}
		return null;
	}
	
	
	
	//************************** SHADE AREA ***************************************
	public void addCharacterizationDesc(ShadeCharacter shadeChar) {
		// An entry with the same area number replaces the earlier one.
		shadeAreaMap.put(shadeChar.getAreaNumber(), shadeChar);
		updateCharacterizationTable();
	}
	
	/**
	 * Rebuilds the whole table model from shadeAreaMap, then re-packs so the dialog lays out
	 * again.
	 */
	public void updateCharacterizationTable() {
		createCharacterizationListTableModel();
		pack();
		validate();
	}
	
	private void createCharacterizationListTableModel() {
		// There are always at least six rows, and more if an area number is larger. For example,
		// keys {2, 9} give 9 rows, and every row except 1 and 8 stays blank.
		int nRows = 6;
		if (shadeAreaMap != null) {
			/* rows are indexed by area number, which may exceed the map size after removals */
			for (Integer areaNumber : shadeAreaMap.keySet()) {
				if (areaNumber > nRows) {
					nRows = areaNumber;
				}
			}
		}
		// Blank strings rather than nulls, so empty rows render blank and
		// storeCurrentlyEditedTableCell reads strings back.
		String[][] characteristics = new String[nRows][3];
		for (int i=0; i<nRows; i++) {
			characteristics[i][0] = "";
			characteristics[i][1] = "";
			characteristics[i][2] = "";
		}
		if (shadeAreaMap != null && shadeAreaMap.size() > 0) {
			for (final ShadeCharacter shadeChar : shadeAreaMap.values()) {
				final int areaNumber = shadeChar.getAreaNumber(); 
				// An entry in state 2 also gets its description cell opened for editing. This is
				// deferred with invokeLater because the new model is installed only after this
				// loop finishes.
				if (shadeChar.getState() == 2) {
					characteristics[areaNumber - 1][0] = ResImg3D.L_PLACE + " " + areaNumber;
					characteristics[areaNumber - 1][1] = shadeChar.getDescription();
					
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							m_characterizationTable.editCellAt(areaNumber - 1, 1);
							m_characterizationTable.requestFocusInWindow();
						}
					});
				} else {
					characteristics[areaNumber - 1][0] = ResImg3D.L_PLACE + " "+ areaNumber;
					characteristics[areaNumber - 1][1] = shadeChar.getDescription();
				}
				 JButton removeButton = new JButton(ResImg3D.L_REMOVE);
				 removeButton.addActionListener(new ActionListener() {
					 public void actionPerformed(ActionEvent e) {
						 removeCharacteristic(shadeChar.getAreaNumber());
					 }
				 });
				 JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
				 buttonPanel.setBackground(Color.WHITE);
				 buttonPanel.add(PanelFactory.createFillerY(4));
				 buttonPanel.add(removeButton);
			}
		}
		
		// Only the description column is editable; the place label and the remove column stay
		// fixed.
		DefaultTableModel tableModel = new DefaultTableModel(characteristics, m_tableCols) {
			public boolean isCellEditable(int row, int column) {
				if (column == 1) {
					return true;
				} else {
					return false;
				}
			}
		};
		m_characterizationTable.setModel(tableModel);
		// Setting a new model can rebuild the table columns, so the renderer and the remove-column
		// width are applied again.
		m_characterizationTable.setCellRenderer(new RestorationTableCellRenderer());
		TableColumn removeButtonColumn = m_characterizationTable.getColumn("");
		removeButtonColumn.setPreferredWidth(40);
		removeButtonColumn.setWidth(40);
		removeButtonColumn.setMinWidth(40);
		removeButtonColumn.setMaxWidth(40);
		removeButtonColumn.setResizable(false);
	}
	
	
	/**
	 * Looks up the map's own entry for the edited area. A non-null description moves it to state 3
	 * and refreshes the table; a null description removes the area completely.
	 */
	void checkDescriptionField(ShadeCharacter editedshadeChar) {
		ShadeCharacter shadeChar = shadeAreaMap.get(editedshadeChar.getAreaNumber());
		String description = shadeChar.getDescription();
		if (description != null) {
			shadeChar.setDescription(description);
			shadeChar.setState(3);
			RxLogWriter.LOG.debug("added shadeArea "+shadeChar.getAreaNumber()+" to restoration");
			updateCharacterizationTable();
		} else {
			removeCharacteristic(shadeChar.getAreaNumber());
		}
	}
	
	/**
	 * Removing leaves a gap in the numbering; the other areas keep their numbers and rows.
	 */
	void removeCharacteristic(int shadeAreaNumber) {
		shadeAreaMap.remove(shadeAreaNumber);
		updateCharacterizationTable();
		repaintToothArea();
	}
	
	/**
	 * Draws the tooth picture and the area numbers, and turns clicks on the picture into new
	 * entries in shadeAreaMap.
	 */
	class CharacterMapView extends JPanel {
		BufferedImage toothIcon;
		CadCamOrderFormCharacter parent;
		/**
		 * Only a default; the constructor always overwrites it.
		 */
		int toothType = CadCamOrderDefinitions.TOOTH_TYPE_UPPER_JAW;
		
		public CharacterMapView(CadCamOrderFormCharacter parent, int toothType) {
			this.parent = parent;
			this.toothType = toothType;
			addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent me) {
					RxLogWriter.LOG.debug("mousePressed");
					int x = me.getX();
					int y = me.getY();
					RxLogWriter.LOG.debug("x:" + x+ " y:" + y);
					storeCurrentlyEditedTableCell(); /* copy the table edits into the objects before changing shadeAreaMap */
					checkShadeAreaSelection(me.getX(), me.getY());
				}
				public void mouseReleased(MouseEvent me) { }
				public void mouseEntered(MouseEvent me) { }
				public void mouseExited(MouseEvent me) { }
			});
			
			addMouseMotionListener( new MouseMotionAdapter() {
					public void mouseMoved(MouseEvent me) { }
					public void mouseDragged(MouseEvent me) { }
			});
			
			loadToothIcon();
		}

		private void loadToothIcon() {
			// The upper jaw and any other type use char5.png; only the lower jaw switches to
			// char4.png.
			URL areaIconPath = ResImg.class.getResource("char5.png");
			if (toothType == CadCamOrderDefinitions.TOOTH_TYPE_LOWER_JAW) {
				areaIconPath = ResImg.class.getResource("char4.png");
			}
			try {
				toothIcon = ImageIO.read(areaIconPath);
			} catch (IOException e) {
				RxLogWriter.LOG.catching(e);
			}
		}

		/**
		 * The new area gets one more than the highest state-3 area number, or 1 if there is none.
		 * For example, state-3 areas 1 and 3 give 4. The first loop runs checkDescriptionField on
		 * any state-2 entry, so an earlier click is either moved to state 3 or removed before the
		 * number is chosen.
		 */
		public void checkShadeAreaSelection(int x, int y) {
			if (isToothIconClicked(x, y)) {
				int shadeAreaNum = 1;
				/* before adding a new clicked area, store any earlier area
				that was just clicked but not edited */
				for (Integer shadeNumber : shadeAreaMap.keySet()) {	
					ShadeCharacter shadeArea = shadeAreaMap.get(shadeNumber);			
					if (shadeArea.getState() == 2) {
						checkDescriptionField(shadeArea);
					}
				}
				for (Integer shadeNumber : shadeAreaMap.keySet()) {	
					ShadeCharacter shadeArea = shadeAreaMap.get(shadeNumber);
					if (shadeArea.getState() == 3) {
						if (shadeArea.getAreaNumber() >= shadeAreaNum) {
							shadeAreaNum = shadeArea.getAreaNumber() + 1;
						}
					}
				}
				// The click position is stored with the entry and later used as the place where
				// paint draws its number.
				ShadeCharacter shadeArea = new ShadeCharacter(parent, shadeAreaNum, x, y);
				shadeArea.setState(2);
				this.parent.addCharacterizationDesc(shadeArea);
			}
		}

		/**
		 * Only points strictly inside the picture count (x and y above 0 and below its width and
		 * height). Inside, any pixel whose getRGB value differs from 16777215 is treated as a hit.
		 */
		public boolean isToothIconClicked(int clickedX, int clickedY) {
			int val;
			boolean isClickedArea = false;
			if (clickedX > 0 && clickedX < toothIcon.getWidth() && clickedY > 0 && clickedY < toothIcon.getHeight()) {
				val = toothIcon.getRGB(clickedX, clickedY);
				if (val != 16777215) {
					isClickedArea = true;
				}
				RxLogWriter.LOG.debug("toothIcon area ("+clickedX + " "+clickedY+") val:"+val+" isClickedArea:"+isClickedArea);
			}
			return isClickedArea;
		}

		
		@Override
		public void paint(Graphics g) {
			Graphics2D g2d = (Graphics2D) g;
			super.paint(g2d);
			if (toothType == CadCamOrderDefinitions.TOOTH_TYPE_LOWER_JAW) {
				g.drawImage(toothIcon, 2, 5, null);
			} else {
				g.drawImage(toothIcon, 0, 0, null);
			}
			g.setColor(TitledGridBagPanel.TITLEDPANEL_LABEL_COLOR);
			Font defFont = g.getFont();
			Font newFont = new Font(defFont.getName(), defFont.getStyle(), 20);
			g.setFont(newFont);
			/* draw shaded area numbers  */
			for (Integer toothAreaNumber : shadeAreaMap.keySet()) {
				ShadeCharacter shadeChar = shadeAreaMap.get(toothAreaNumber);				
				if (shadeChar.getState() == 2 || shadeChar.getState() == 3) {
					g.drawString(""+shadeChar.getAreaNumber(), shadeChar.getAreaX(), shadeChar.getAreaY());
				}
			}
			g2d.dispose();
		}
	}
	
	/**
	 * Left empty; the work of accepting the dialog is done by the listener on m_addButton.
	 */
	@Override
	protected void onOK() {
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}
	
	/**
	 * Required by IToothSelector but has no effect in this dialog.
	 */
	@Override
	public void setSelectedToothArea(int areaNumber) {
	}

	/**
	 * Required by IToothSelector but has no effect in this dialog.
	 */
	@Override
	public void setSelectedTooth(Tooth selectedTooth, boolean resetToothAreaSelection) {
	}

	/**
	 * Repaints the whole dialog, which includes the picture panel and its numbers.
	 */
	@Override
	public void repaintToothArea() {
		repaint();
	}
	
	/**
	 * Sets all four sizes so the BoxLayout panels can neither stretch nor shrink the component.
	 */
	private void setSize(Component component, Dimension size) {
		component.setPreferredSize(size);
		component.setSize(size);
		component.setMinimumSize(size);
		component.setMaximumSize(size);
	}
	
	/**
	 * Stopping the editor commits its text into the model, so a cell still being typed in is not
	 * lost. Each key k is then read from row k-1, column 1; createCharacterizationListTableModel
	 * sizes the model to the highest key, so every key has a row.
	 */
	private void storeCurrentlyEditedTableCell() { /* stop cell editing and copy the table descriptions into the shade characters */
		if (m_characterizationTable.isEditing()) {
			TableCellEditor editor = m_characterizationTable.getCellEditor();
			editor.stopCellEditing();
		}
		TableModel model = m_characterizationTable.getModel();
		for (Integer placeNumber : shadeAreaMap.keySet()) {
			String desc = (String) model.getValueAt(placeNumber - 1, 1);
			shadeAreaMap.get(placeNumber).setDescription(desc);
		}
	}
	
}
