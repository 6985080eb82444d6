/*
 * Shows one toggle button per tooth in an upper and a lower row and converts between button states
 * and the integer tooth masks built by ToothMask. The constructor turns the given mask(s) into
 * m_ToothSelection and then create_UI builds the buttons: 64 text-labelled buttons when the vet
 * property is set, otherwise 32 icon buttons with painted labels. In the 32-tooth layout, tooth
 * clicks and the three image-type checkboxes all go through changeListener. It applies the
 * single-select and no-deselection rules and notifies the ActionListener. When images were set
 * through setImages, it also filters them by checkbox and tooth mask and passes the result to the
 * IIntraNavigatorListener. setImages also counts the images per tooth, and these counts are
 * painted on the buttons.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonModel;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import belsatec.res.img.ResImg;
import belsatec.res.ui.ResUI;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;

import sellemex.types.CDecodedImage;
import sellemex.types.CStudy;
import sellemex.types.CStudyImage;
import sellemex.types.ToothMask;

// ===========================================================================
//
// TOOTH RANGE PANEL
//
// ===========================================================================

public class ToothRangePanel extends RxPanel {

	/**
	 * Selection state indexed by tooth position; it is refreshed from the buttons only when
	 * getToothMask runs.
	 */
	private boolean[] m_ToothSelection;
	/**
	 * Per-button enable flags, combined with the flag passed to setEnabled(boolean).
	 */
	private boolean[] m_EnabledButtons;
	/**
	 * Holds 32 buttons, or 64 in the vet layout, and the index of each button is fixed by the
	 * layout code in create_UI.
	 */
	private JToggleButton[] m_ToothButtons;
	private boolean m_isSingleSelect = false;
	private boolean m_IsDark = false;
	private boolean m_UseWideSpacing = false;
	private boolean m_useLargeIcons = false;
	private boolean m_ShowFilters = false;
	private boolean m_ShowNoOfImages = false;
	private boolean m_AllowDeselection = true;

	/**
	 * Pixel widths of the fillers placed left and right of the tooth rows.
	 */
	private int m_leftPadding;
	private int m_rightPadding;

	public ToothRangePanel(
		int mask,
		int mask_ext,
		boolean singleSelect,
		boolean dark,
		boolean spacious,
		boolean showFilters,
		boolean showNoOfImages,
		boolean largeIcons,
		int leftPadding,
		int rightPadding) {

		super(1, null); 
		m_isSingleSelect = singleSelect;
		// Only the vet branch uses mask_ext; otherwise the extended mask is ignored.
		m_ToothSelection =  RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VET) ?
			ToothMask.selectionFromToothMaskExt(mask, mask_ext) :
			ToothMask.selectionFromToothMask(mask);
		m_IsDark = dark;
		m_UseWideSpacing = spacious;
		m_ShowFilters = showFilters;
		m_ShowNoOfImages = showNoOfImages;
		m_useLargeIcons = largeIcons;
		
		m_leftPadding = leftPadding;
		m_rightPadding = rightPadding;

		m_EnabledButtons = new boolean[m_ToothSelection.length];
		Arrays.fill(m_EnabledButtons, true);
		// create_UI reads every field set above, so it has to run last.
		create_UI();
	}

	public ToothRangePanel(
		int mask,
		int mask_ext,
		boolean singleSelect,
		boolean dark,
		boolean spacious,
		boolean showFilters,
		boolean showNoOfImages) {

		// The defaults are small icons and 12 px of padding on each side.
		this(mask, mask_ext, singleSelect, dark, spacious, showFilters, showNoOfImages, false, 12, 12);
	}

	public ToothRangePanel(
		int mask,
		int mask_ext,
		boolean singleSelect,
		boolean dark,
		boolean spacious) {

		this(mask, mask_ext, singleSelect, dark, spacious, false, false);
	}

	public ToothRangePanel(int mask) {
		this(mask, 0, false, true, false, false, false);
	}

	public ToothRangePanel() {
		this(0, 0, false, true, false, false, false);
	}

	public ToothRangePanel( boolean singleSelect) {
		this(0, 0,  singleSelect, true, false, false, false);
	}

	public ToothRangePanel(int leftPadding, int rightPadding) {
		// Unlike the other short constructors, this one builds the light variant.
		this(0, 0,  false, false, false, false, false, false, leftPadding, rightPadding);
	}

	/**
	 * Each button ends up enabled only when both flag and its own entry in m_EnabledButtons are
	 * true, so after button 5's entry is set to false, setEnabled(true) still leaves button 5
	 * disabled.
	 */
	@Override
	public void setEnabled(boolean flag) {

		int len = m_ToothButtons.length;
		for(int i = 0; i < len; i++) {
			m_ToothButtons[i].setEnabled(flag && m_EnabledButtons[i]);
		}		
	}

	/**
	 * The array is stored as given and applied with flag true, so it needs at least one entry per
	 * button.
	 */
	public void setEnabled(boolean[] individualButtons) {

		m_EnabledButtons = individualButtons;
		setEnabled(true);
	}

	/**
	 * Reads only the first 32 buttons and copies their state into m_ToothSelection before building
	 * the mask.
	 */
	public int getToothMask() {

		for(int n = 0; n < 32; n++)
			m_ToothSelection[n] = m_ToothButtons[n].isSelected();
		return ToothMask.makeToothMask(m_ToothSelection);
	}

	/**
	 * Buttons 0–31 form the first int and buttons 32–63 the second, so this needs the 64-button
	 * vet layout.
	 */
	public int[] getToothMaskExt() {

		boolean[] sel = new boolean[32];
		int i1;
		int i2;

		for(int n = 0; n < 32; n++)
			sel[n] = m_ToothButtons[n].isSelected();
		i1 = ToothMask.makeToothMask(sel);

		for(int n = 0; n < 32; n++)
			sel[n] = m_ToothButtons[n + 32].isSelected();
		i2 = ToothMask.makeToothMask(sel);		

		return new int[] { i1, i2 };
	}

	public void setToothMask(int mask) {
		setToothMask(mask, 0);
	}

	/**
	 * This always uses the extended conversion; null buttons are logged and skipped.
	 */
	public void setToothMask(int mask, int mask_ext) {

		m_ToothSelection = ToothMask.selectionFromToothMaskExt(mask, mask_ext);

		int n;
		for(n = 0; n < m_ToothButtons.length; n++) {

			if(n < m_ToothSelection.length) {
				if(m_ToothButtons[n] == null) RxLogWriter.LOG.debug("ToothButtons[" + n + "]==null");
				else {
					boolean selected = m_ToothSelection[n]; 
					m_ToothButtons[n].setSelected(selected);
				}
			}
		}
	}

	ActionListener m_ActionListener;
	IIntraNavigatorListener m_IntraNavigationListener;
	ArrayList<CDecodedImage> m_Images;

	/**
	 * Only one listener of each kind is kept, and a later call replaces the earlier one.
	 */
	public void addSelectionListener(ActionListener listener) {
		m_ActionListener = listener;
	}

	public void addSelectionListener(IIntraNavigatorListener listener) {
		m_IntraNavigationListener = listener;
	}

	/**
	 * Image counts per tooth for the 32-tooth layout, drawn when m_ShowNoOfImages is set.
	 */
	int[] m_ImageCounts = new int[32];

	/**
	 * Keeps a reference to the list, optionally resets the selection, and recounts from zero, so
	 * an image whose mask covers teeth 0 and 1 adds one to each of those two counts.
	 */
	public void setImages(ArrayList<CDecodedImage> images, boolean setDefaultState) {
		m_Images = images;
		if(setDefaultState) clearSelection();
		Arrays.fill(m_ImageCounts,  0);
		if(images != null) {
			for(CDecodedImage cdi : images) {
				// Images with no tooth mask or of type 9999 add nothing to the counts.
				if(cdi.getCImage().getImageInfo().getToothMask() == 0 || cdi.getImageType() == 9999) 
					continue;

				boolean[] sel = new boolean[32];
				ToothMask.selectionFromToothMask(cdi.getCImage().getImageInfo().getToothMask(), sel);

				for(int i = 0; i < 32; i++) {
					if(sel[i]) m_ImageCounts[i]++;
				}
			}
		}				
	}

	JCheckBox bitewings = new JCheckBox(ResImg.L_BITEWINGS);
	JCheckBox periapicals = new JCheckBox(ResImg.L_PERIAPICALS);
	JCheckBox others = new JCheckBox(RxText.L_OTHER);

	ActionListener changeListener;

	/**
	 * Re-runs changeListener on the current state, using the bitewings box as the event source;
	 * changeListener is created only in the 32-tooth layout.
	 */
	public void filterImages() {
		changeListener.actionPerformed(new ActionEvent(bitewings, 0, null));
	}

	public void clearSelection() {

		// The navigator listener is detached while everything is reset and restored afterwards, so
		// changeListener cannot report to it in the meantime.
		IIntraNavigatorListener old = m_IntraNavigationListener;
		m_IntraNavigationListener = null;

		for(JToggleButton b : m_ToothButtons) {
			b.setSelected(false);
		}
		bitewings.setSelected(false);
		periapicals.setSelected(false);
		others.setSelected(false);

		m_IntraNavigationListener = old;
	}


	/**
	 * When this is false, clicking a selected tooth leaves it selected.
	 */
	public void allowDeselection(boolean allow) {
		m_AllowDeselection = allow;
	}


	private void create_UI() {

		JPanel panelUpper = PanelFactory.createEmptyPanel(0);
		JPanel panelLower = PanelFactory.createEmptyPanel(0);

		if(m_IsDark) {
			panelUpper.setBackground(LAFConstants.TOOLBAR_BACKGROUND_DARK);
			panelLower.setBackground(LAFConstants.TOOLBAR_BACKGROUND_DARK);
		}

		if(RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VET)) {

			m_ToothButtons = new JToggleButton[64];

			for(int i = 0; i < 64; i++) {
				// Vet buttons get only text labels and no listener, and they take their selection
				// state only for indices inside the selection array.
				m_ToothButtons[i] = new JToggleButton(ToothMask.getToothLabel(i + 1, 2));				
				if(m_ToothSelection != null && i < m_ToothSelection.length) {
					boolean selected = m_ToothSelection[i];
					m_ToothButtons[i].setSelected(selected);
				}
			}

			// upper row, left half: buttons 37 - 39, 0 - 7
			for(int i = 37; i < 40; i++) {
				panelUpper.add(m_ToothButtons[i]);
			}

			for(int i = 0; i < 8; i++) {
				panelUpper.add(m_ToothButtons[i]);
			}

			// A 4 px gap separates the left and right halves of each row.
			panelUpper.add(Box.createRigidArea(new Dimension(4, 0)));

			// upper row, right half: buttons 8 - 15, 40 - 42
			for(int i = 8; i < 16; i++) {
				panelUpper.add(m_ToothButtons[i]);
			}
			for(int i = 40; i <= 42; i++) {
				panelUpper.add(m_ToothButtons[i]);
			}

			// lower row, left half: buttons 58 - 56, 31 - 24
			for(int i = 58; i >= 56; i--) {
				panelLower.add(m_ToothButtons[i]);
			}
			for(int i = 31; i >= 24; i--) {
				panelLower.add(m_ToothButtons[i]);				
			}

			panelLower.add(Box.createRigidArea(new Dimension(4, 0)));

			// lower row, right half: buttons 23 - 16, 55 - 53
			for(int i = 23; i >= 16; i--) {
				panelLower.add(m_ToothButtons[i]);
			}
			for(int i = 55; i >= 53; i--) {
				panelLower.add(m_ToothButtons[i]);
			}
		}
		else {
			// human dentition: 32 teeth
			m_ToothButtons = new JToggleButton[32];

			// Setting 100, default 0, gives the numbering system passed to the tooth label lookup.
			int toothIdSystem = RxSettings.getGN(100, 0);
			int verticalMargin = 0;

			changeListener = new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent changeEvent) {

					AbstractButton abstractButton = (AbstractButton) changeEvent.getSource();
					ButtonModel buttonModel = abstractButton.getModel();

					// The reselection happens first, so the rules below and the listeners see the
					// button still selected.
					if(m_AllowDeselection == false) {
						buttonModel.setSelected(true);
					}

					// Single-select clears every other tooth button, and the checkboxes are not in
					// that loop.
					if(m_isSingleSelect && buttonModel.isSelected()) {
						for(JToggleButton tb : m_ToothButtons) {
							if(tb != abstractButton) tb.setSelected(false);
						}
					}

					// The plain ActionListener is called whether or not images are set.
					if(m_ActionListener != null) {
						m_ActionListener.actionPerformed(changeEvent);
					}

					if(m_Images != null && m_IntraNavigationListener != null) {


						// Filtering works on a copy, so m_Images itself is never changed.
						ArrayList<CDecodedImage> list = new ArrayList<CDecodedImage>(m_Images); // copy
						boolean checks = bitewings.isSelected() || periapicals.isSelected() || others.isSelected();
						if(checks) {
							ArrayList<CDecodedImage> filtered_list = new ArrayList<CDecodedImage>();
							for(CDecodedImage cdi : list) {
								// Type 9999 entries are checked through their linked study: the
								// entry is kept if some image in m_Images belongs to a study with
								// the same ID and falls in a ticked category, and the search stops
								// at the first such image.
								if(cdi.getImageType() == 9999) {

									CStudy actual = cdi.getThumbnailLinkedStudy();
									boolean found = false;
									ITERATE_CDIS:
										for(CDecodedImage cdi2 : m_Images) {
											LinkedList<CStudyImage> csis = cdi2.getCStudyImages();
											if(csis != null && !csis.isEmpty()) {
												for(CStudyImage csi : csis) {
													if(csi.getStudyImage().getStudyID() == actual.getStudyID()) {
														// Category rule, used in both branches: a nonzero
														// tooth mask with placement 3 counts as bitewing,
														// any other nonzero mask as periapical, and a zero
														// mask as other.
														if(cdi2.getImageInfo().getToothMask() != 0) {
															boolean isBiteWing = cdi2.getCImage().getImagePlacement() == 3;
															if(bitewings.isSelected() && isBiteWing) {
																found = true;
																break ITERATE_CDIS;
															}
															else if(periapicals.isSelected() && !isBiteWing) {
																found = true;
																break ITERATE_CDIS;
															}
														}
														else {
															if(others.isSelected()) {
																found = true;
																break ITERATE_CDIS;
															}
														}
													}
												}
											}
										}
									if(found) {
										// The contains checks stop an image from being added
										// twice.
										if(!filtered_list.contains(cdi)) filtered_list.add(cdi);
									}
								}
								else {
									if(cdi.getImageInfo().getToothMask() != 0) {
										boolean isBiteWing = cdi.getCImage().getImagePlacement() == 3;
										if(bitewings.isSelected() && isBiteWing) {
											if(!filtered_list.contains(cdi)) filtered_list.add(cdi);
										}
										if(periapicals.isSelected() && !isBiteWing) {
											if(!filtered_list.contains(cdi)) filtered_list.add(cdi);
										}
									}
									else {
										if(others.isSelected()) {
											if(!filtered_list.contains(cdi)) filtered_list.add(cdi);
										}
									}
								}
							}
							list = filtered_list;
						}


						LinkedList<CDecodedImage> imageSelection = new LinkedList<CDecodedImage>();
						int mask = getToothMask();
						if(mask != 0) {
							for(CDecodedImage cdi : list) {
								int i = cdi.getImageInfo().getToothMask();
								// An image is kept if it shares any tooth bit with the selection,
								// so selection 0b0110 and image mask 0b0100 give 0b0100, which is
								// nonzero. Images with mask 0 are always dropped here, even with
								// "other" ticked.
								if(mask != 0 && (i&mask) != 0) {
									imageSelection.add(cdi);
								}
							}


						}
						else if(checks) {
							// With no tooth selected but some box ticked, the whole filtered list
							// is used.
							imageSelection.addAll(list);
						}

						// When nothing at all is selected, the listener gets every image; ticked
						// boxes that match nothing send an empty list instead.
						if(mask == 0 && !checks && imageSelection.isEmpty()) {
							LinkedList<CDecodedImage> allImages = new LinkedList<CDecodedImage>();
							allImages.addAll(m_Images);
							m_IntraNavigationListener.navigatorSelectionChanged(allImages);
						}
						else {
							m_IntraNavigationListener.navigatorSelectionChanged(imageSelection);
						}
					}
					else if(m_Images == null) RxLogWriter.LOG.debug("ToothRangePanel:ActionListener: no images to filter");
				}
			};

			if(m_ShowNoOfImages) {
				// Reserves vertical room, 26 or 20 px, inside each button for the painted image
				// count.
				verticalMargin = m_useLargeIcons ? 26 : 20;
			}

			for(int n = 0; n < 32; n++) {
				
				boolean b = false; 

				String toothNumber = ToothMask.getToothLabel(n + 1, b, toothIdSystem);
				// The prefix picks the icon set by size, and the file name comes from the FDI
				// label of the tooth.
				String prefix = m_useLargeIcons ? "t_bright_" : "t_"; 
				
				ImageIcon icon = ResUI.loadImageIcon(prefix + ToothMask.toothLabelFDI(n, b) + ".png", m_IsDark);
				ImageIcon icon_s = ResUI.loadImageIcon(prefix + ToothMask.toothLabelFDI(n, b) + "_selected.png", m_IsDark);
				
				// A final copy of the index, so paint can read the right count.
				final int fn = n;
				
				final float numberLabelY;
				final float countLabelY;

				// Buttons 0–15 go in the upper row and 16–31 in the lower one.
				boolean isUpperPanel = fn < 16;
				
				final Font font;

				// wide spacing pads the buttons, otherwise they are shrunk by one pixel
				int buttonPadding = m_UseWideSpacing ? 5 : -1; 
				
				// With a 40 px icon, wide spacing gives 45 px and normal spacing 39 px.
				int buttonWidth = icon.getIconWidth() + buttonPadding; 
				int buttonHeight = icon.getIconHeight() + buttonPadding;
						
				if(m_useLargeIcons) {
					float fontSize = 16;
					font = RomexisLookAndFeel.getFont().deriveFont(fontSize);
					// Label positions are fractions of the inner height; negative count positions
					// draw above the icon and values of 1 or more draw below it, inside the margin
					// borders set later.
					numberLabelY = isUpperPanel ? 0.475f : 0.375f;
					countLabelY = isUpperPanel ? -0.2f : 1f;
				}
				else { 
					
					float fontSize = 10;					

					if(isUpperPanel) {
						numberLabelY = 0.48f;
						countLabelY = m_UseWideSpacing ? -0.15f : -0.22f;
					}
					else {
						numberLabelY = 0.37f;
						countLabelY = m_UseWideSpacing ? 1f : 1.1f;
					}
					
					font = RomexisLookAndFeel.getFont().deriveFont(fontSize);					
				}

				m_ToothButtons[n] = new JToggleButton(icon) {

					@Override
					public void paint(Graphics g) {
						// Text is drawn after super.paint so it appears on top of the icon.
						super.paint(g);
						Graphics2D g2 = (Graphics2D) g;
						g2.setRenderingHint(
								RenderingHints.KEY_TEXT_ANTIALIASING,
								RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

						g2.setFont(font);

						FontMetrics fontMetrics = g2.getFontMetrics();
						Insets margin = getInsets();
						int width = getWidth() - margin.left - margin.right;
						int height = getHeight() - margin.top - margin.bottom;
						int x = margin.left + width / 2;
						// For example, with an inner height of 40 and numberLabelY 0.48, the
						// number sits 19.2 px below the half-ascent baseline.
						int y = margin.top + fontMetrics.getAscent() / 2;

						// Labels are white on selected buttons so they stay readable on the
						// selected icon.
						g2.setColor(isSelected() ? Color.WHITE : LAFConstants.DARK87);
						
						g2.drawString(
								toothNumber,
								x - fontMetrics.stringWidth(toothNumber) / 2,
								y + numberLabelY * height);
						
						// A count is drawn only when counts are enabled and at least one image
						// covers this tooth.
						if(m_ShowNoOfImages && m_ImageCounts[fn] > 0) {

							String noOfImages = String.valueOf(m_ImageCounts[fn]);
							g2.setColor(m_IsDark ? Color.WHITE : Color.BLACK);
							
							g2.drawString(
									noOfImages,
									x - fontMetrics.stringWidth(noOfImages) / 2,
									y + countLabelY * height);
						}
					}
				};

				m_ToothButtons[n].setSelectedIcon(icon_s);			
				// The upper row aligns to the bottom and the lower row to the top, so the two rows
				// meet in the middle.
				m_ToothButtons[n].setAlignmentY(isUpperPanel ? BOTTOM_ALIGNMENT : TOP_ALIGNMENT);
				m_ToothButtons[n].addActionListener(changeListener);
				// The initial state comes from m_ToothSelection, which therefore needs at least 32
				// entries.
				m_ToothButtons[n].setSelected(m_ToothSelection[n]);
				m_ToothButtons[n].putClientProperty("CYREREX_PLAIN_BUTTON", true);
				
				// The height includes the count margin, which the borders below reserve on the
				// outer side of each row.
				LayoutTools.setComponentSize(m_ToothButtons[n], buttonWidth, buttonHeight + verticalMargin);
			}

			// Add upper row buttons
			for(int n = 0; n < 16; n++) {
				panelUpper.add(m_ToothButtons[n]);
				if(verticalMargin > 0) {
					// Upper-row buttons get the count space above the icon, matching their
					// negative countLabelY.
					m_ToothButtons[n].setBorder(BorderFactory.createEmptyBorder(verticalMargin, 0, 0, 0));
				}
			}
			// Add lower row buttons from right to left
			for(int n = 31; n > 15; n--) {
				panelLower.add(m_ToothButtons[n]);
				if(verticalMargin > 0) {
					// Lower-row buttons get the count space below the icon, matching their
					// countLabelY of 1 or more.
					m_ToothButtons[n].setBorder(BorderFactory.createEmptyBorder(0, 0, verticalMargin, 0));
				}
			}

			// The checkboxes share changeListener, so ticking one re-runs the filter right away.
			bitewings.addActionListener(changeListener);
			periapicals.addActionListener(changeListener);
			others.addActionListener(changeListener);
		}

		// The tooth rows are wrapped with horizontal padding fillers and 4 px vertical gaps above,
		// between and below them.
		JPanel buffer = PanelFactory.createEmptyPanel(0);
		buffer.setOpaque(false);
		buffer.add(PanelFactory.createFillerX(m_leftPadding));
		JPanel buffer_inner = PanelFactory.createEmptyPanel(1);
		buffer_inner.setOpaque(false);
		buffer_inner.add(PanelFactory.createFillerY(4));
		buffer_inner.add(panelUpper);
		buffer_inner.add(PanelFactory.createFillerY(4));
		buffer_inner.add(panelLower);
		buffer_inner.add(PanelFactory.createFillerY(4));
		buffer.add(buffer_inner);
		buffer.add(PanelFactory.createFillerX(m_rightPadding));

		JPanel checks = null;
		JPanel and_balances = null;

		if(this.m_ShowFilters) {			

			checks = PanelFactory.createEmptyPanel(0);
			checks.add(Box.createHorizontalStrut(12));
			checks.add(bitewings);
			checks.add(Box.createHorizontalGlue());
			checks.add(periapicals);
			checks.add(Box.createHorizontalGlue());
			checks.add(others);
			checks.add(Box.createHorizontalStrut(12));

			and_balances = PanelFactory.createEmptyPanel(0);
			// A strut as tall as the checkbox row is added above the tooth rows to balance the
			// checkboxes below them.
			and_balances.add(Box.createVerticalStrut(checks.getPreferredSize().height));

			checks.setOpaque(false);
			and_balances.setOpaque(false);
			
			PanelFactory.setDockedLookAndFeel(checks);
			// Child order is the balancing strut, then the tooth rows, then the checkboxes.
			this.add(and_balances);
		}

		this.add(buffer);
		if(this.m_ShowFilters) this.add(checks);

		LayoutTools.makeSameSize(m_ToothButtons, (short) 4);
	}	
}
