/*
 * Builds the vertical tool column beside the 2D image frame and keeps its adjustment widgets bound
 * to whichever ImageControl is currently selected. createGUI lays out collapsible sections
 * registered with a PanelFiFo, and setImageControl later fills the histogram, contrast/brightness,
 * overview, history, processing and crop/rotate sections with dialogs built for the chosen
 * control. Contrast, brightness and sharpen slider moves are turned into a low/high window on a
 * background thread and stored as a levels image op. checkForLevelsOp and adjustmentAccepted
 * convert a stored op back into slider positions. Frame, undo and adjust callbacks re-sync these
 * widgets after layout changes, undo/redo, revert and LevelsDlg edits.
 */
package renvitec.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.res.ui.ResUI;
import belsatec.tools.FxTools;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.ContrastBrightnessDlg;
import belsatec.ui.IAdjustListener;
import belsatec.ui.IImageFrameListener;
import belsatec.ui.IPanelFiFoAction;
import belsatec.ui.IUndoListener;
import belsatec.ui.ImageAlignmentTool;
import belsatec.ui.ImageControl;
import belsatec.ui.ImageOpHistoryDlg;
import belsatec.ui.LevelsDlg;
import belsatec.ui.OverviewDlg;
import belsatec.ui.PanelFiFo;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;

import ralradex.interfaces.smiledesign.IImageControlPaintListener;
import ralradex.tools.RxLogWriter;

import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImageOp;
import sellemex.types.CStudy;

/**
 * Registered as IImageFrameListener in createGUI, added as IUndoListener to each bound control's
 * undo controller in setImageControl, and added as IAdjustListener to each LevelsDlg it creates,
 * so all three callback groups arrive here.
 */
public class ImageAdjustment extends JPanel implements IAdjustListener, IUndoListener, IImageFrameListener {

	private static final long serialVersionUID = 1L;
	/**
	 * Fixed in the constructor. When true, createGUI leaves out the histogram, adjust,
	 * rotate/crop, processing, measurement, implant and history sections and uses the SmileDesign
	 * toolbar ids, and setImageControl skips rebuilding the crop/rotate buttons.
	 */
	private boolean m_SmileDesign = false;

	public JPanel innerPanel, overviewPanel, m_HistoLabelPanel, m_AdjustLabelPanel, histoPanel, adjustpanel, cbPanel;
	public JPanel m_HistoryPanel;

	/**
	 * Disposed by both onOK and onCancel when set; this class never assigns it itself.
	 */
	public RxDialog linked;

	public IRxApplication m_App;
	public MainImageFrame m_ImageFrame;
	public ImageControl m_ImageControl;
	/**
	 * Image id of the bound control's view image. It is -1 after clear or when setImageControl
	 * found no image, and 0 before any binding. frameChanged only acts on a positive id.
	 */
	public int m_LastImageSeen;

	/**
	 * Static, so every instance shares one width; all section placeholders and fixed-size panels
	 * below are sized from it.
	 */
	public static int m_PanelWidth = 274;

	/**
	 * Handed to every history dialog created in setImageControl; setParentScrollPanel keeps it
	 * current.
	 */
	private JScrollPane m_ParentScrollPane;

	public ImageAdjustment(Frame f, Component parent, IRxApplication rxApp, MainImageFrame imageFrame) {
		this(f, parent, rxApp, imageFrame, false);
	}

	public ImageAdjustment(Frame f, Component parent, IRxApplication rxApp, MainImageFrame imageFrame,
			boolean isSmileDesign) {
		m_SmileDesign = isSmileDesign;
		m_App = rxApp;
		m_ImageFrame = imageFrame;
		// Because the width is static, the 264 set by one SmileDesign instance also applies to
		// every instance built afterwards in the same run.
		if (m_SmileDesign)
			m_PanelWidth = 264;
		// createGUI reads m_SmileDesign, m_App, m_ImageFrame and m_PanelWidth, so it must run
		// after they are assigned above.
		createGUI();
		this.setMinimumSize(new Dimension(m_PanelWidth, 100));
	}

	@Override
	public void imageListChanged(LinkedList<CDecodedImage> images) {
		RxLogWriter.LOG.debug("ImageAdjustment:IImageFrameListener:imageListChanged");
		frameChanged();
	}

	@Override
	public void studyChanged(CStudy study) {
		RxLogWriter.LOG.debug("ImageAdjustment:IImageFrameListener:studyChanged");
		frameChanged();
	}

	/**
	 * After the frame's image list or study changes, the last image shown here may now sit in
	 * another ImageControl. The lookup is posted with invokeLater so it runs on the event thread
	 * after the current event has been handled.
	 */
	private void frameChanged() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Skipped when the id is -1 (cleared or no image) or 0 (never bound).
				if (m_LastImageSeen > 0) {
					try {
						RxLogWriter.LOG.debug(
								"ImageAdjustment:frameChanged:see if layout change resulted in previous image being now in a different ImageControl");
						ImageControl current = m_ImageFrame.findControlByImageId(m_LastImageSeen);
						// Rebinding only when the control really differs avoids tearing down and
						// recreating all dialogs for a layout change that kept the image in place.
						if (current != null && current != m_ImageControl) {
							RxLogWriter.LOG.debug("ImageAdjustment:frameChanged:set new control");
							setImageControl(current);
						}
					} catch (Exception ex) {
						RxLogWriter.LOG.error("ImageAdjustment:frameChanged", ex);
					}
				}
			}
		});
	}

	/**
	 * The instance created here is replaced in createGUI by one built with the m_SmileDesign
	 * setting; section ids handed to it come from fifo_counter.
	 */
	PanelFiFo m_PanelFiFo = new PanelFiFo();
	/**
	 * Incremented once per registered section, so ids follow creation order. In full mode, with
	 * implants licensed, they are overview 0, histogram 1, adjust 2, rotate/crop 3, processing 4,
	 * view 5, measurements 6, drawing 7, implants 8 and history 9. In SmileDesign mode they are
	 * overview 0, histogram 1, view 2 and drawing 3.
	 */
	int fifo_counter = 0;

	/**
	 * Builds innerPanel top to bottom. Each section is a title panel from PanelFiFo.getLabelPanel
	 * plus a content panel registered with m_PanelFiFo under a unique id, and a mouse press on the
	 * title opens or closes that id. Content placeholders are rigid areas that setImageControl and
	 * the set*Dlg methods later replace.
	 */
	private void createGUI() {
		m_ImageFrame.addImageFrameListener(this);
		m_PanelFiFo = new PanelFiFo(!m_SmileDesign);
		innerPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		innerPanel.setOpaque(false);
		innerPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

		if (!m_SmileDesign)
			RomexisToolBar.registerMainToolBar(innerPanel, RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_VERTICAL,
					ResBase.L_TOOLBAR_2DIMAGING_VERTICAL);
		else
			RomexisToolBar.registerMainToolBar(innerPanel, RomexisToolBar.TOOLBAR_MAIN_SMILEDESIGN_VERTICAL,
					"SmileDesign");
		// The frame receives the FiFo and the column panel with its width, so it can host and
		// drive the collapsible sections.
		m_ImageFrame.setToolsHolderFifo(m_PanelFiFo);
		m_ImageFrame.setToolsHolderPanel(innerPanel, m_PanelWidth);
		JPanel ocPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		ocPanel.setOpaque(false);
		ocPanel.setAlignmentX(0.5f);

		overviewPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		overviewPanel.setOpaque(false);
		// Placeholder of the same 102-pixel height that setOverviewDlg fixes later, so the section
		// does not jump in size when the overview dialog is swapped in.
		overviewPanel.add(Box.createRigidArea(new Dimension(m_PanelWidth, 102)));
		overviewPanel.setAlignmentX(0.5f);
		JPanel m_OverviewLabelPanel = PanelFiFo.getLabelPanel(null, null, null, ResImg.L_IMAGE_OVERVIEW, true,
				m_PanelWidth, true, null, !m_SmileDesign);
		// A final copy of the counter is needed so the anonymous listener captures this section's
		// own id, not the counter's later value.
		final int ffifo_counter = fifo_counter++;
		m_OverviewLabelPanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				// The content panel's visibility decides the toggle direction: a visible section
				// is closed and a hidden one is opened.
				if (ocPanel.isVisible())
					m_PanelFiFo.close(ffifo_counter);
				else
					m_PanelFiFo.open(ffifo_counter);
			}
		});
		// Component index 3 of the title panel must be a JLabel, or this cast fails; the same
		// index is used for every section.
		int fifo_index = m_PanelFiFo.addElement(ffifo_counter, ocPanel,
				(JLabel) m_OverviewLabelPanel.getComponent(3), null, false);
		RxLogWriter.LOG.debug("\nImageAdjustment create overviewpanel fifo index: " + fifo_index);
		ocPanel.add(Box.createVerticalStrut(8));
		ocPanel.add(overviewPanel);
		ocPanel.add(Box.createVerticalStrut(1));

		JPanel overviewGroupBorderPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		overviewGroupBorderPanel.setOpaque(false);
		overviewGroupBorderPanel.setAlignmentX(0.5f);
		overviewGroupBorderPanel.add(m_OverviewLabelPanel);
		overviewGroupBorderPanel.add(ocPanel);

		innerPanel.add(overviewGroupBorderPanel);
		innerPanel.add(Box.createVerticalStrut(2));

		m_ImageFrame.createSecondOpinionObjectBrowser();

		JPanel hcPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		hcPanel.setOpaque(false);
		hcPanel.setAlignmentX(0.5f);
		histoPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		histoPanel.setOpaque(false);
		histoPanel.setAlignmentX(0.5f);
		histoPanel.add(Box.createRigidArea(new Dimension(m_PanelWidth, 102)));

		m_HistoLabelPanel = PanelFiFo.getLabelPanel(null, null, null, ResImg.L_IMAGE_HISTOGRAM, true, m_PanelWidth, true,
				null, !m_SmileDesign);
		final int ffifo_counter2 = fifo_counter++;
		m_HistoLabelPanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				if (hcPanel.isVisible())
					m_PanelFiFo.close(ffifo_counter2);
				else
					m_PanelFiFo.open(ffifo_counter2);
			}
		});
		// The histogram section is registered even in SmileDesign mode, but it is only added to
		// innerPanel in full mode.
		m_PanelFiFo.addElement(ffifo_counter2, hcPanel,
				(JLabel) m_HistoLabelPanel.getComponent(3), null, false);
		hcPanel.add(Box.createVerticalStrut(2));
		hcPanel.add(histoPanel);
		hcPanel.add(Box.createVerticalStrut(2));
		if (!m_SmileDesign) {
			innerPanel.add(m_HistoLabelPanel);
			innerPanel.add(hcPanel);
			innerPanel.add(Box.createVerticalStrut(2));
		}

		adjustpanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		adjustpanel.setOpaque(false);
		adjustpanel.setAlignmentX(0.5f);
		cbPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		cbPanel.setAlignmentX(0.5f);
		cbPanel.setOpaque(false);
		// The width is reduced by 16 to leave room for the two 8-pixel struts added around cbPanel
		// in buffer_x.
		cbPanel.add(Box.createRigidArea(new Dimension(m_PanelWidth - 16, 83)));
		JPanel buffer_x = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		buffer_x.setOpaque(false);
		buffer_x.add(Box.createHorizontalStrut(8));
		buffer_x.add(cbPanel);
		buffer_x.add(Box.createHorizontalStrut(8));
		adjustpanel.add(buffer_x);
		JPanel addPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		addPanel.setOpaque(false);
		// Revert, undo and redo act on whatever control is bound when clicked, and do nothing
		// while m_ImageControl is null (for example after clear).
		AbstractAction revertAction = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				if (m_ImageControl != null)
					m_ImageControl.getUndoController().revertToOriginal();
			}
		};
		JButton revertButton = (JButton) ButtonFactory.createButton(revertAction,
				ResUI.loadIcon("i_revert_primary.png"), ResUI.loadIcon("i_revert_selected.png"), null, null, false,
				"ResImg.L_EDIT_REVERT",
				true);
		revertButton.setText(ResImg.L_EDIT_REVERT);
		UsageTrackingTools.register(revertButton, "ResImg.L_EDIT_REVERT");
		PanelFactory.createRoundShadedBorder(revertButton, false);
		revertButton.putClientProperty("CYREREX_PLAIN_BUTTON", Boolean.FALSE);
		// One fixed size shared by the undo, redo and revert buttons so glue spreads them evenly
		// across the row.
		Dimension but_dim = new Dimension(83, 30);

		revertButton.setMaximumSize(but_dim);
		revertButton.setPreferredSize(but_dim);
		// The wait cursor is set on the clicked button before undo runs and reset to the default
		// cursor afterwards.
		AbstractAction undoAction = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				if (m_ImageControl != null) {
					((JButton) ae.getSource()).setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					m_ImageControl.getUndoController().undo();
					((JButton) ae.getSource()).setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			}
		};
		JButton undoButton = (JButton) ButtonFactory.createButton(undoAction, ResUI.loadIcon("i_undo_primary.png"),
				ResUI.loadIcon("i_undo_selected.png"), null, null, false, "ResImg.L_EDIT_UNDO",
				true);
		undoButton.setText(ResImg.L_EDIT_UNDO);
		UsageTrackingTools.register(undoButton, "ResImg.L_EDIT_UNDO");
		PanelFactory.createRoundShadedBorder(undoButton, false);
		undoButton.putClientProperty("CYREREX_PLAIN_BUTTON", false);

		undoButton.setMaximumSize(but_dim);
		undoButton.setPreferredSize(but_dim);

		AbstractAction redoAction = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				if (m_ImageControl != null) {
					((JButton) ae.getSource()).setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					m_ImageControl.getUndoController().redo();
					((JButton) ae.getSource()).setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			}
		};
		JButton redoButton = (JButton) ButtonFactory.createButton(redoAction, ResUI.loadIcon("i_redo_primary.png"),
				ResUI.loadIcon("i_redo_selected.png"), null, null, false, "ResImg.L_EDIT_REDO",
				true);
		redoButton.setText(ResImg.L_EDIT_REDO);
		UsageTrackingTools.register(redoButton, "ResImg.L_EDIT_REDO");
		PanelFactory.createRoundShadedBorder(redoButton, false);
		redoButton.putClientProperty("CYREREX_PLAIN_BUTTON", false);
		redoButton.setMaximumSize(but_dim);
		redoButton.setPreferredSize(but_dim);

		addPanel.add(Box.createHorizontalStrut(4));
		addPanel.add(undoButton);
		addPanel.add(Box.createHorizontalGlue());
		addPanel.add(redoButton);
		addPanel.add(Box.createHorizontalGlue());
		addPanel.add(revertButton);
		addPanel.add(Box.createHorizontalStrut(4));
		adjustpanel.add(Box.createVerticalStrut(4));
		adjustpanel.add(addPanel);
		// wrapInStrutPanel returns a new panel, so the field now refers to the wrapper. The
		// visibility check and the FiFo registration below both use that wrapper. Its size is then
		// pinned to its preferred size so BoxLayout cannot stretch it.
		adjustpanel = UITools.wrapInStrutPanel(adjustpanel);
		Dimension ap = adjustpanel.getPreferredSize();
		adjustpanel.setMinimumSize(ap);
		adjustpanel.setSize(ap);
		adjustpanel.setMaximumSize(ap);
		if (!m_SmileDesign) {
			m_AdjustLabelPanel = PanelFiFo.getLabelPanel(null, null, null, ResImg.L_IMAGE_ADJUST, true, m_PanelWidth,
					true, null, !m_SmileDesign);
			final int ffifo_counter3 = fifo_counter++;
			m_AdjustLabelPanel.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent me) {
					if (adjustpanel.isVisible())
						m_PanelFiFo.close(ffifo_counter3);
					else
						m_PanelFiFo.open(ffifo_counter3);
				}
			});
			m_PanelFiFo.addElement(ffifo_counter3, adjustpanel,
					(JLabel) m_AdjustLabelPanel.getComponent(3), null, false);
			innerPanel.add(m_AdjustLabelPanel);
			innerPanel.add(adjustpanel);
			innerPanel.add(Box.createVerticalStrut(2));
		}

		JPanel rcPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		rcPanel.setOpaque(false);
		rcPanel.setAlignmentX(0.5f);

		if (!m_SmileDesign) {
			JPanel m_RotateLabelPanel = PanelFiFo.getLabelPanel(null, null, null, ResImg.L_ROTATE_AND_CROP_TITLE, true,
					m_PanelWidth, true, null, !m_SmileDesign);
			final int ffifo_counter4 = fifo_counter++;
			m_RotateLabelPanel.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent me) {
					if (rcPanel.isVisible())
						m_PanelFiFo.close(ffifo_counter4);
					else
						m_PanelFiFo.open(ffifo_counter4);
				}
			});
			m_PanelFiFo.addElement(ffifo_counter4, rcPanel,
					(JLabel) m_RotateLabelPanel.getComponent(3), null, false);
			innerPanel.add(m_RotateLabelPanel);
			innerPanel.add(rcPanel);
			innerPanel.add(Box.createVerticalStrut(2));
			// Starts with the frame's rotate buttons; setImageControl later replaces the content
			// with buttons bound to the selected control.
			m_CropPanel1 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
			m_CropPanel1 = RomexisToolBar.createToolBarPanel(ResImg.L_ROTATE_AND_CROP_TITLE, m_ImageFrame.m_RotateButtons,
					-6, RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_VERTICAL,
					RomexisToolBar.TOOLBAR_SUB_2DIMAGING_VERTICAL_S6, true, false);
			rcPanel.add(Box.createVerticalStrut(8));
			rcPanel.add(m_CropPanel1);
			rcPanel.add(Box.createVerticalStrut(8));
		}

		JPanel fcPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		fcPanel.setOpaque(false);
		fcPanel.setAlignmentX(0.5f);
		m_FilterPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_FilterPanel.setOpaque(false);
		m_FilterPanel.setAlignmentX(0.5f);
		// The field is reassigned to the strut wrapper, which is the panel setImageControl empties
		// and refills with the control's processing buttons.
		m_FilterPanel = UITools.wrapInStrutPanel(m_FilterPanel);
		fcPanel.add(Box.createVerticalStrut(8));
		fcPanel.add(m_FilterPanel);
		fcPanel.add(Box.createVerticalStrut(8));
		if (!m_SmileDesign) {
			JPanel m_FilterLabelPanel = PanelFiFo.getLabelPanel(null, null, null, ResImg.L_IMAGE_PROCESSING, true,
					m_PanelWidth, true, null, !m_SmileDesign);
			final int ffifo_counter4 = fifo_counter++;
			m_FilterLabelPanel.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent me) {
					if (fcPanel.isVisible())
						m_PanelFiFo.close(ffifo_counter4);
					else
						m_PanelFiFo.open(ffifo_counter4);
				}
			});
			m_PanelFiFo.addElement(ffifo_counter4, fcPanel,
					(JLabel) m_FilterLabelPanel.getComponent(3), null, false);
			innerPanel.add(m_FilterLabelPanel);
			innerPanel.add(fcPanel);
			innerPanel.add(Box.createVerticalStrut(2));
		}
		// In SmileDesign mode the smile tools go to a separate hiding tool panel on the frame
		// instead of into innerPanel.
		if (m_SmileDesign)
			createSmileDesignPanels();
		JPanel viewPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		viewPanel.setOpaque(false);
		viewPanel.setAlignmentX(0.5f);
		JPanel viewPanel1;
		if (m_SmileDesign)
			viewPanel1 = RomexisToolBar.createToolBarPanel(ResImg.L_TB_V_G1, m_ImageFrame.m_ZoomingButtons,
					-6, RomexisToolBar.TOOLBAR_MAIN_SMILEDESIGN_VERTICAL,
					RomexisToolBar.TOOLBAR_SUB_SMILEDESIGN_VERTICAL_S2, true, false);
		else
			viewPanel1 = RomexisToolBar.createToolBarPanel(ResImg.L_TB_V_G1, m_ImageFrame.m_ZoomingButtons,
					-6, RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_VERTICAL,
					RomexisToolBar.TOOLBAR_SUB_2DIMAGING_VERTICAL_S1, true, false);
		JPanel m_ViewLabelPanel = PanelFiFo.getLabelPanel(null, null, null, ResImg.L_TB_V_G1, true, m_PanelWidth, true,
				null, !m_SmileDesign);
		final int ffifo_counter8 = fifo_counter++;
		m_ViewLabelPanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				if (viewPanel.isVisible())
					m_PanelFiFo.close(ffifo_counter8);
				else
					m_PanelFiFo.open(ffifo_counter8);
			}
		});
		m_PanelFiFo.addElement(ffifo_counter8, viewPanel,
				(JLabel) m_ViewLabelPanel.getComponent(3), null, false);
		viewPanel.add(Box.createVerticalStrut(8));
		viewPanel.add(viewPanel1);
		viewPanel.add(Box.createVerticalStrut(8));

		JPanel viewGroupBorderPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		viewGroupBorderPanel.setOpaque(false);
		viewGroupBorderPanel.setAlignmentX(0.5f);
		viewGroupBorderPanel.add(m_ViewLabelPanel);
		viewGroupBorderPanel.add(viewPanel);

		innerPanel.add(viewGroupBorderPanel);
		innerPanel.add(Box.createVerticalStrut(2));
		if (!m_SmileDesign) {
			JPanel measPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
			measPanel.setOpaque(false);
			measPanel.setAlignmentX(0.5f);
			JPanel measPanel1 = RomexisToolBar.createToolBarPanel(ResImg.L_TB_V_G2, m_ImageFrame.m_MeasurementButtons,
					m_SmileDesign ? -6 : -6,
					RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_VERTICAL,
					RomexisToolBar.TOOLBAR_SUB_2DIMAGING_VERTICAL_S2, true, false);
			measPanel.add(Box.createVerticalStrut(8));
			measPanel.add(measPanel1);
			measPanel.add(Box.createVerticalStrut(8));
			JPanel m_MeasLabelPanel = PanelFiFo.getLabelPanel(null, null, null, ResImg.L_TB_V_G2, true, m_PanelWidth,
					true, null, !m_SmileDesign);
			final int ffifo_counter9 = fifo_counter++;
			m_MeasLabelPanel.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent me) {
					if (measPanel.isVisible())
						m_PanelFiFo.close(ffifo_counter9);
					else
						m_PanelFiFo.open(ffifo_counter9);
				}
			});
			m_PanelFiFo.addElement(ffifo_counter9, measPanel,
					(JLabel) m_MeasLabelPanel.getComponent(3), null, false);
			innerPanel.add(m_MeasLabelPanel);
			innerPanel.add(measPanel);
			innerPanel.add(Box.createVerticalStrut(2));
		}

		JPanel annoPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		annoPanel.setOpaque(false);
		annoPanel.setAlignmentX(0.5f);
		JPanel annoPanel1;
		String strDrawingToobarTitle = ResImg.L_TB_V_G3;
		if (m_SmileDesign) {
			// SmileDesign has no measurement section, so the drawing section's title names both
			// groups.
			strDrawingToobarTitle = ResImg.L_TB_V_G3 + " & " + ResImg.L_TB_V_G2;
			annoPanel1 = RomexisToolBar.createToolBarPanel(strDrawingToobarTitle,
					m_ImageFrame.m_DrawingButtons,
					m_SmileDesign ? -6 : -6,
					RomexisToolBar.TOOLBAR_MAIN_SMILEDESIGN_VERTICAL,
					RomexisToolBar.TOOLBAR_SUB_SMILEDESIGN_VERTICAL_S3, true, false);
		} else {
			annoPanel1 = RomexisToolBar.createToolBarPanel(strDrawingToobarTitle,
					m_ImageFrame.m_DrawingButtons,
					m_SmileDesign ? -6 : -6,
					RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_VERTICAL,
					RomexisToolBar.TOOLBAR_SUB_2DIMAGING_VERTICAL_S3, true, false);
		}
		annoPanel.add(Box.createVerticalStrut(8));
		annoPanel.add(annoPanel1);
		annoPanel.add(Box.createVerticalStrut(8));
		JPanel m_AnnoLabelPanel = PanelFiFo.getLabelPanel(null, null, null, strDrawingToobarTitle, true, m_PanelWidth,
				true, null, !m_SmileDesign);
		final int ffifo_counter10 = fifo_counter++;
		m_AnnoLabelPanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				if (annoPanel.isVisible())
					m_PanelFiFo.close(ffifo_counter10);
				else
					m_PanelFiFo.open(ffifo_counter10);
			}
		});
		m_PanelFiFo.addElement(ffifo_counter10, annoPanel,
				(JLabel) m_AnnoLabelPanel.getComponent(3), null, false);
		// In SmileDesign mode the drawing section is closed from the start.
		if (m_SmileDesign) {
			m_PanelFiFo.close(ffifo_counter10);
		}
		innerPanel.add(m_AnnoLabelPanel);
		innerPanel.add(annoPanel);
		innerPanel.add(Box.createVerticalStrut(2));

		// The implant section is built when either of the two feature codes is licensed. In
		// SmileDesign mode it is built but never registered or added.
		if (m_App.isFeatureLicensed(126)
				|| m_App.isFeatureLicensed(104)) {
			JPanel impPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
			impPanel.setOpaque(false);
			JPanel impPanel1;
			if (m_SmileDesign)
				impPanel1 = RomexisToolBar.createToolBarPanel(ResImg.L_TB_V_G4,
						m_ImageFrame.m_ImplantButtons,
						-6, RomexisToolBar.TOOLBAR_MAIN_SMILEDESIGN_VERTICAL,
						RomexisToolBar.TOOLBAR_SUB_SMILEDESIGN_VERTICAL_S4, true, false);
			else
				impPanel1 = RomexisToolBar.createToolBarPanel(ResImg.L_TB_V_G4,
						m_ImageFrame.m_ImplantButtons,
						-6, RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_VERTICAL,
						RomexisToolBar.TOOLBAR_SUB_2DIMAGING_VERTICAL_S4, true, false);

			impPanel.setAlignmentX(0.5f);
			impPanel.add(Box.createVerticalStrut(8));
			impPanel.add(impPanel1);
			impPanel.add(Box.createVerticalStrut(8));
			if (!m_SmileDesign) {
				JPanel m_ImpLabelPanel = PanelFiFo.getLabelPanel(null, null, null, ResImg.L_TB_V_G4, true,
						m_PanelWidth, true, null, !m_SmileDesign);
				final int ffifo_counter11 = fifo_counter++;
				m_ImpLabelPanel.addMouseListener(new MouseAdapter() {
					@Override
					public void mousePressed(MouseEvent me) {
						if (impPanel.isVisible())
							m_PanelFiFo.close(ffifo_counter11);
						else
							m_PanelFiFo.open(ffifo_counter11);
					}
				});
				m_PanelFiFo.addElement(ffifo_counter11, impPanel,
						(JLabel) m_ImpLabelPanel.getComponent(3), null, false);
				innerPanel.add(m_ImpLabelPanel);
				innerPanel.add(impPanel);
				innerPanel.add(Box.createVerticalStrut(2));
			}
		}

		m_ImageFrame.createAnnotationsAndMeasurementsObjectBrowser();

		m_HistoryPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		UsageTrackingTools.setOnlyIdForRobot(m_HistoryPanel, "HistoryPanel");
		m_HistoryPanel.setAlignmentX(0.5f);
		m_HistoryPanel.setOpaque(false);
		if (!m_SmileDesign) {
			// The 144-pixel placeholder matches the minimum height setImageControl uses when it
			// puts the history dialog here.
			m_HistoryPanel.add(Box.createRigidArea(new Dimension(m_PanelWidth, 144)));
			JPanel m_HistoryLabelPanel = PanelFiFo.getLabelPanel(null, null, null, ResImg.L_TB_V_G5, true, m_PanelWidth,
					true, null, !m_SmileDesign);
			final int ffifo_counter12 = fifo_counter++;
			m_HistoryLabelPanel.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent me) {
					if (m_HistoryPanel.isVisible())
						m_PanelFiFo.close(ffifo_counter12);
					else
						m_PanelFiFo.open(ffifo_counter12);
				}
			});
			m_PanelFiFo.addElement(ffifo_counter12, m_HistoryPanel,
					(JLabel) m_HistoryLabelPanel.getComponent(3), null, false);
			innerPanel.add(m_HistoryLabelPanel);
			innerPanel.add(m_HistoryPanel);
			innerPanel.add(Box.createVerticalStrut(20));
		}

	}

	/**
	 * Column container handed to the frame's hiding tool panel. Its IPanelFiFoAction callbacks
	 * only log and do not change the layout.
	 */
	private class SmilePanel extends JPanel implements IPanelFiFoAction {
		public SmilePanel() {
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		}

		@Override
		public void onContentResized(int height, int fifo_element_height) {
			RxLogWriter.LOG.debug("SmilePanel:: onContentResized");
		}

		@Override
		public void onPanelActivated(int height, int fifo_element_height) {
			RxLogWriter.LOG.debug("SmilePanel:: onPanelActivated");
		}
	}

	/**
	 * Wraps the SmileDesign toolbar in a SmilePanel and hands it to the frame, which hosts it
	 * under its own title and tracking id.
	 */
	private void createSmileDesignPanels() {
		JPanel smileButtonPanel = RomexisToolBar.createToolBarPanel(ResImg.L_SMILEDESIGN,
				m_ImageFrame.m_SmileDesignButtons,
				-6, RomexisToolBar.TOOLBAR_MAIN_SMILEDESIGN_VERTICAL,
				RomexisToolBar.TOOLBAR_SUB_SMILEDESIGN_VERTICAL_S1, true, false);
		smileButtonPanel.setAlignmentX(0.5f);
		SmilePanel smilePanel = new SmilePanel();
		smilePanel.add(smileButtonPanel);
		smilePanel.setOpaque(false);
		m_ImageFrame.createHidingToolPanel(smilePanel, ResImg.L_SMILEDESIGN, "TP.SMILE_DESIGN");
	}

	/**
	 * After revert, the levels dialog gets the original and current levels images and is reset,
	 * then the sliders are reset. checkForLevelsOp then reloads whatever levels op is still valid.
	 */
	@Override
	public void revertToOriginalDone() {
		RxLogWriter.LOG.debug("ImageAdjustment:revertToOriginalDone");
		if (m_LevelsDlg != null) {
			BufferedImage[] images = getCurrentImages();
			m_LevelsDlg.setImages(images[0], images[1]);
			m_LevelsDlg.reset();
			// The listener is detached while the sliders reset, because a slider change event
			// would otherwise start the levels worker thread and write a levels op.
			m_CBAdjustmentDlg.removeChangeListeners(m_ChangeListener);
			m_CBAdjustmentDlg.reset();
			m_CBAdjustmentDlg.addChangeListeners(m_ChangeListener);
			checkForLevelsOp();
		}
	}

	/**
	 * After undo or redo the levels dialog is given the current levels image (or the plain image
	 * when there is none) in both slots, and the sliders are re-derived from the remaining ops.
	 */
	@Override
	public void undoDone() {
		RxLogWriter.LOG.debug("ImageAdjustment:undoDone");
		if (m_LevelsDlg != null) {
			BufferedImage[] images = getCurrentImages();
			m_LevelsDlg.setImages(images[1], images[1]);
			checkForLevelsOp();
		}
	}

	@Override
	public void redoDone() {
		RxLogWriter.LOG.debug("ImageAdjustment:redoDone");
		if (m_LevelsDlg != null) {
			BufferedImage[] images = getCurrentImages();
			m_LevelsDlg.setImages(images[1], images[1]);
			checkForLevelsOp();
		}
	}


	/**
	 * Refreshes the levels dialog for the bound image. Unless the view is closing, it also
	 * regenerates the scaled image and replaces the overview dialog later on the event thread,
	 * rechecking the control there because it may have been cleared meanwhile.
	 */
	public void updateCurrentImage(boolean isClosing) {
		if (m_LevelsDlg != null) {
			BufferedImage[] images = getCurrentImages();
			m_LevelsDlg.setImages(images[1], images[1]);
			checkForLevelsOp();
		}
		if (!isClosing) {

			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					if (m_ImageControl != null && m_ImageControl.getImageView() != null) {
						m_ImageControl.getImageView().makeScaledImage(true);
						m_ImageControl.getImageView().getImageScale();
						// The previous overview dialog is cleared before a new one takes its place
						// in overviewPanel and on the control.
						if (m_OverviewDlg != null)
							m_OverviewDlg.clear();
						m_OverviewDlg = new OverviewDlg(m_App.getMainFrame(), m_ImageFrame, null, m_ImageControl,
								m_ImageControl.getImageView(), m_PanelWidth);
						setOverviewDlg(m_OverviewDlg);
						m_ImageControl.m_OverviewDlg = m_OverviewDlg;
					}
				}
			});
		}
	}

	/**
	 * Mouse-drag deltas not yet forwarded to the contrast/brightness dialog.
	 */
	int m_CumulativeDeltaX, m_CumulativeDeltaY;
	{
		m_CumulativeDeltaX = m_CumulativeDeltaY = 0;
	}

	/**
	 * Converts image-control drag deltas into dialog steps of one unit per 4 pixels.
	 */
	public void adjustContrast(int deltaX, int deltaY, boolean actionDone) {
		RxLogWriter.LOG.debug("ImageAdjustment:adjustContrast:dX:" + deltaX + ":dY:" + deltaY);
		if (m_CBAdjustmentDlg != null) {
			m_CumulativeDeltaX += deltaX;
			m_CumulativeDeltaY += deltaY;
			// Forwarding happens once either accumulated delta reaches 4 in magnitude, or on every
			// call while actionDone is false. Example with actionDone true: dX 3 is stored, then
			// dX 2 makes 5, 5/4 = 1 step is forwarded, and the remaining 1 pixel is dropped by the
			// reset.
			if (Math.abs(m_CumulativeDeltaX) / 4 > 0 || Math.abs(m_CumulativeDeltaY) / 4 > 0 || !actionDone) {
				m_CBAdjustmentDlg.mouseDragged(m_CumulativeDeltaX / 4, m_CumulativeDeltaY / 4, false, actionDone);
				m_CumulativeDeltaX = m_CumulativeDeltaY = 0;
			}
		}
	}

	/**
	 * ROI the adjustment dialogs were built for, taken from the control's active ROI in
	 * setImageControl; it is compared by reference here and by annotation id against stored levels
	 * ops.
	 */
	CAnnotation m_LastROI = null;

	/**
	 * Switching ROI rebinds the same control, because setImageControl rebuilds all dialogs with
	 * the control's current active ROI.
	 */
	public void activateROI(CAnnotation ROI) {
		RxLogWriter.LOG.debug("ImageAdjustment:activateROI:" + ROI);
		if (m_LastROI == ROI) {
			RxLogWriter.LOG.debug("ImageAdjustment:activateROI:was already active ROI:" + ROI);
		} else {
			setImageControl(m_ImageControl);
		}
	}

	/**
	 * Non-null only while the overlay created by disableAdjustmentPanel is shown, so repeated
	 * disable calls add no second overlay.
	 */
	JPanel disabler = null;

	/**
	 * Covers the histogram and adjust sections with a half-transparent gray panel on the window's
	 * layered pane while a crop or free-rotate tool is active. It does nothing unless at least one
	 * of them is on screen.
	 */
	public void disableAdjustmentPanel() {
		if (disabler == null && histoPanel != null && adjustpanel != null
				&& (histoPanel.isShowing() || adjustpanel.isShowing())) {
			int height = 0;
			Point p1, p2;
			Dimension d1, d2;
			// Height grows by title plus content plus 16 for each visible section. The overlay's
			// top-left corner is the histogram title when that section shows, otherwise the adjust
			// title.
			if (histoPanel.isShowing()) {
				p1 = m_HistoLabelPanel.getLocationOnScreen();
				height += m_HistoLabelPanel.getHeight();
				height += histoPanel.getHeight();
				height += 16;
				d1 = histoPanel.getSize();
			} else {
				p1 = m_AdjustLabelPanel.getLocationOnScreen();
				d1 = adjustpanel.getSize();
			}
			if (adjustpanel.isShowing()) {
				p2 = adjustpanel.getLocationOnScreen();
				height += m_AdjustLabelPanel.getHeight();
				height += adjustpanel.getHeight();
				height += 16;
			} else {
				p2 = new Point(p1);
				p2.y += d1.height;
			}
			d2 = adjustpanel.getSize();
			disabler = new JPanel() {
				@Override
				public void paint(Graphics g) {
					super.paint(g);
					Graphics2D g2 = (Graphics2D) g;
					Composite oldc = g2.getComposite();
					g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
					g2.setColor(Color.GRAY);
					g2.fillRect(0, 0, getWidth(), getHeight());
					g2.setComposite(oldc);
				}
			};
			disabler.setBackground(Color.GRAY);
			// An empty listener is enough to make the overlay a mouse target, so clicks stop at it
			// instead of reaching the sliders underneath.
			disabler.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent me) {
				}
			});
			disabler.setOpaque(false);
			disabler.setSize(new Dimension(d1.width, height));
			JPanel mainPanel = m_ImageFrame.getMainPanel();
			if (mainPanel != null) {
				Window ancestor = SwingUtilities.getWindowAncestor(mainPanel);
				if (ancestor != null && (ancestor instanceof RootPaneContainer)) {
					JLayeredPane lp = ((RootPaneContainer) ancestor).getLayeredPane();
					// PALETTE_LAYER lies above the default layer holding normal content. The
					// screen point is converted to layered-pane coordinates before setLocation
					// uses it.
					lp.add(disabler, JLayeredPane.PALETTE_LAYER);
					SwingUtilities.convertPointFromScreen(p1, lp);
				}
			}
			disabler.setLocation(p1);
			disabler.setVisible(true);
		}
	}

	/**
	 * Removes the overlay from the main frame's layered pane and forces the covered panels to lay
	 * out and repaint.
	 */
	public void enableAdjustmentPanel() {
		RxLogWriter.LOG.debug("ImageAdjustment:enableAdjustmentPanel!");
		if (disabler != null) {
			JLayeredPane lp = ((RootPaneContainer) m_App.getMainFrame()).getLayeredPane();
			lp.remove(disabler);
			disabler.setVisible(false);
			disabler = null;
			innerPanel.invalidate();
			innerPanel.repaint();
			histoPanel.invalidate();
			histoPanel.repaint();
			adjustpanel.invalidate();
			adjustpanel.repaint();
		}
	}

	/**
	 * State shared between the slider listener on the event thread and the levels worker thread,
	 * hence volatile. The listener writes the latest type, value and adjusting flag, and the
	 * worker reads them when m_LevelsCalcRequested is set.
	 */
	volatile Thread m_LevelsCalc;
	volatile boolean m_LevelsCalcRequested;
	volatile String m_LevelsCalcType;
	volatile int m_LevelsCalcValue;
	volatile boolean m_LevelsCalcAdjusting;

	/**
	 * Loads slider and levels-dialog positions from the image's stored ops: the last op with
	 * status 1 is used only if its operation code is 2 and it fits the current ROI context;
	 * otherwise the dialogs are set to neutral values. When the image has no ops at all nothing is
	 * changed.
	 */
	private void checkForLevelsOp() {
		if (m_ImageControl != null && m_ImageControl.getImageView().getViewImage() != null) {
			CDecodedImage cdi = m_ImageControl.getImageView().getViewImage();
			LinkedList<CImageOp> ops = cdi.getCImage().getImageOps();
			CImageOp levels = null;
			if (ops != null && !ops.isEmpty()) {
				CImageOp last = null;
				// Every op is scanned and the last one with status 1 wins, whatever its operation
				// code.
				for (CImageOp ciop : ops) {
					if (ciop.getStatus() == 1) {
						last = ciop;
					}
				}
				if (last != null && last.getOperationCode() == 2) {
					// An op tied to an annotation is used only when it matches m_LastROI's id. An
					// op for the whole image (annotation number 0) is dropped when the control has
					// an active ROI.
					if (last.getAnnotationNumber() != 0) {
						if (m_LastROI != null && m_LastROI.getAnnotationID() == last.getAnnotationNumber()) {
							RxLogWriter.LOG
									.debug("ImageAdjustment:last levels op is for current ROI, using it for init:"
											+ last.getAnnotationNumber());
						} else {
							RxLogWriter.LOG.debug("ImageAdjustment:last levels op is for ROI, discarding for init:"
									+ last.getAnnotationNumber());
							last = null;
						}
					} else if (m_ImageControl.getActiveROI() != null) {
						RxLogWriter.LOG.debug(
								"ImageAdjustment:last levels op is not for ROI and we have active ROI, discarding for init:"
										+ last.getAnnotationNumber());
						last = null;
					}
				}
				if (last != null && last.getOperationCode() == 2) {
					levels = last;
					int low = levels.getMinVal();
					int high = levels.getMaxVal();
					// A non-positive stored maximum means the image's full gray range.
					if (high <= 0)
						high = cdi.getMaxGray();
					double gamma = levels.getGamma();
					int sharpen = (int) levels.getFilterAmount();
					m_LevelsDlg.setValues(low, high, gamma, sharpen);
					int[] range = m_LevelsDlg.getRange();
					double max = range[2];
					double contrast = 0, brightness = 0;
					// Inverse of the slider formulas used by the worker thread. Example: range max
					// 1000, low 200, high 600 gives mid 400 and width 400, so b3 = 1 - 400/1000 =
					// 0.6, brightness = 120 - 100 = 20, c3 = 0.6 and contrast = 60.
					double mid = (high + low) / 2.0;
					double cont = high - low;
					double b1 = high - cont / 2.0;
					double b2 = low + cont / 2.0;
					double b3 = 1 - ((b1 + b2) / 2.0 / max);
					brightness = 200 * b3 - 100;
					double c1 = (high - mid) * 2.0;
					double c2 = (mid - low) * 2.0;
					double c3 = 1 - ((c1 + c2) / 2.0 / max);
					contrast = 100 * c3;

					RxLogWriter.LOG.debug("ImageAdjustment:setting initial values from CImageOp:b:" + brightness
							+ ":C:" + contrast + ":s:" + sharpen + ":l:" + low + ":h:" + high);
					// Adding 0.5 before the cast rounds positive values, but the cast truncates
					// toward zero, so a brightness of -20.4 becomes -19.
					final int ib = (int) (brightness + 0.5);
					final int ic = (int) (contrast + 0.5);
					final int is = sharpen;
					// Slider updates go to the event thread with the listener detached, so loading
					// values does not trigger a new levels calculation.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							if (m_CBAdjustmentDlg != null) {
								m_CBAdjustmentDlg.removeChangeListeners(m_ChangeListener);
								m_CBAdjustmentDlg.setSliders(ic, ib, is);
								m_CBAdjustmentDlg.addChangeListeners(m_ChangeListener);
							}
						}
					});
				} else {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							RxLogWriter.LOG.debug("ImageAdjustment:setting initial values to zero");
							if (m_ImageControl != null) {
								// Neutral window is 0..255, or 0..4095 for 12- and 16-bit images;
								// gamma 1.0, no sharpening and all sliders at 0.
								int maxval = 255;
								if (cdi.getBitsPerPixel() == 12 || cdi.getBitsPerPixel() == 16)
									maxval = 4095;
								if (m_LevelsDlg != null)
									m_LevelsDlg.setValues(0, maxval, 1.0, 0);
								if (m_CBAdjustmentDlg != null) {
									m_CBAdjustmentDlg.removeChangeListeners(m_ChangeListener);
									m_CBAdjustmentDlg.setSliders(0, 0, 0);
									m_CBAdjustmentDlg.addChangeListeners(m_ChangeListener);
								}
							}
						}
					});
				}
			}
		}
	}

	public JPanel getInnerPanel() {
		return innerPanel;
	}

	OverviewDlg m_OverviewDlg;
	ImageOpHistoryDlg m_HistoryDlg;
	JPanel m_FilterPanel;
	JToggleButton m_FreeRotateButton, m_CropButton;
	JPanel m_CropPanel1;

	private JPanel createFilterPanel() {
		JButton filter1 = new JButton("Filter1");
		JPanel filters = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		filters.add(filter1);
		return filters;
	}

	/**
	 * Unbinds from any control: hides and clears every dialog but keeps the references, and sets
	 * m_LastImageSeen to -1 so frameChanged stops rebinding.
	 */
	public void clear() {
		m_ImageControl = null;
		if (m_CBAdjustmentDlg != null) {
			m_CBAdjustmentDlg.setVisible(false);
			m_CBAdjustmentDlg.clear();
		}
		if (m_OverviewDlg != null) {
			m_OverviewDlg.setVisible(false);
			m_OverviewDlg.clear();
		}
		if (m_LevelsDlg != null) {
			m_LevelsDlg.getBasePanel().setVisible(false);
			m_LevelsDlg.clear();
		}
		if (m_HistoryDlg != null) {
			m_HistoryDlg.setVisible(false);
			m_HistoryDlg.clear();
		}
		m_LastImageSeen = -1;
	}

	/**
	 * The cursor is applied to the scene of the application's primary JavaFX stage, mapped from
	 * the Swing cursor type, instead of to this Swing panel.
	 */
	@Override
	public void setCursor(Cursor cursor) {
		m_App.getPrimaryStage().getScene().setCursor(FxTools.mapSwingCursorToFxCursor(cursor));
	}

	@Override
	public void repaintFrame() {
	}

	@Override
	public void adjustmentRejected() {
	}

	/**
	 * Called with the op produced by LevelsDlg. It updates the last levels op (status 1, code 2)
	 * in place or appends the given op, then moves the sliders to match with the listener detached
	 * and refreshes history.
	 */
	@Override
	public void adjustmentAccepted(CImageOp cimageOp) {
		if (m_ImageControl != null && m_ImageControl.getImageView().getViewImage() != null) {
			CDecodedImage cdi = m_ImageControl.getImageView().getViewImage();
			LinkedList<CImageOp> ops = cdi.getCImage().getImageOps();
			CImageOp levels = null;
			if (ops != null && !ops.isEmpty()) {
				CImageOp last = null;
				for (CImageOp ciop : ops) {
					if (ciop.getStatus() == 1) {
						last = ciop;
					}
				}
				if (last != null && last.getOperationCode() == 2) {
					levels = last;
				}
			}
			// An existing op for another annotation is not reused while an ROI is bound; the
			// incoming op is appended instead.
			if (levels != null && m_LastROI != null && levels.getAnnotationNumber() != m_LastROI.getAnnotationID()) {
				levels = null;
			}
			if (levels == null) {
				levels = cimageOp;
				// Ops without status 1 are removed before the new op is appended and tagged with
				// this image's id.
				cdi.getCImage().removeInactiveImageOps();
				cdi.getCImage().addImageOp(levels);
				levels.setImageID(cdi.getImageID());
			} else {
				levels.setMinVal(cimageOp.getMinVal());
				levels.setMaxVal(cimageOp.getMaxVal());
				levels.setGamma(cimageOp.getGamma());
				levels.setFilterAmount(cimageOp.getFilterAmount());
			}
			int low = levels.getMinVal();
			int high = levels.getMaxVal();
			int sharpen = (int) levels.getFilterAmount();
			int[] range = m_LevelsDlg.getRange();
			double max = range[2];
			double contrast = 0, brightness = 0;
			// This sum is divided as an int, so an odd sum is truncated: low 1, high 2 gives mid
			// 1. Example: max 1000, low 200, high 600 gives mid 400, brightness 200*0.6 - 100 = 20
			// and contrast -40 + 100 = 60, the same as checkForLevelsOp.
			double mid = (high + low) / 2;
			brightness = 200 * (1 - mid / max) - 100;
			contrast = -100 * (high - low) / max + 100;
			contrast /= 1.;
			RxLogWriter.LOG.debug("ImageAdjustment:setting values from LevelsDlg:b:" + brightness + ":C:" + contrast
					+ ":s:" + sharpen + ":l:" + low + ":h:" + high);
			m_CBAdjustmentDlg.removeChangeListeners(m_ChangeListener);
			m_CBAdjustmentDlg.setSliders((int) (contrast + 0.5), (int) (brightness + 0.5), sharpen);
			m_CBAdjustmentDlg.addChangeListeners(m_ChangeListener);
			// m_HistoryDlg is only created in setImageControl, so this callback relies on a
			// binding having happened.
			m_HistoryDlg.update();
			cdi.setModifiedFlag();
		}
	}


	/**
	 * Returns a two-element array: the plain image first, then the levels image, or the plain
	 * image again when there is no levels image. Both slots stay null when no view image is bound.
	 */
	private BufferedImage[] getCurrentImages() {
		BufferedImage[] image = new BufferedImage[2];
		CDecodedImage viewImage = null;
		if (m_ImageControl != null && m_ImageControl.getImageView() != null
				&& m_ImageControl.getImageView().getViewImage() != null) {
			viewImage = m_ImageControl.getImageView().getViewImage();
			image[0] = viewImage.getImage();
			if (viewImage.getLevelsImage() != null) {
				image[1] = viewImage.getLevelsImage();
			} else {
				image[1] = image[0];
			}
		}
		return image;
	}

	public ImageControl getImageControl() {
		return m_ImageControl;
	}

	public void setImageControl(final ImageControl ic) {
		setImageControl(ic, true);
	}

	/**
	 * Rebinds every adjustment widget to ic. It records the image id and active ROI, clears and
	 * recreates the levels, contrast/brightness, overview and history dialogs, and replaces the
	 * processing and crop/rotate buttons with ones built for ic.
	 */
	public void setImageControl(final ImageControl ic, boolean updateObjectBrowser) {
		m_ImageControl = ic;
		BufferedImage image = null;
		CDecodedImage viewImage = null;
		// Reset first, so a control without a view image leaves frameChanged with nothing to
		// track.
		m_LastImageSeen = -1;
		if (ic != null && ic.getImageView() != null && ic.getImageView().getViewImage() != null) {
			viewImage = ic.getImageView().getViewImage();
			if (viewImage.getCImage().isThumbnail())
				RxLogWriter.LOG.debug("ImageAdjustment:setImageControl:image is thumbnail!");
			image = viewImage.getImage();
			RxLogWriter.LOG
					.debug("ImageAdjustment:setImageControl:got image:"
							+ ((image != null) ? (image.getWidth() + ":" + image.getHeight()) : "null"));
			m_LastROI = ic.getActiveROI();
			// The levels image feeds the new dialogs only when no ROI is active; with an ROI they
			// start from the plain image.
			if (m_LastROI == null && viewImage.getLevelsImage() != null) {
				image = viewImage.getLevelsImage();
			}
			m_LastImageSeen = viewImage.getImageID();
			ic.updateImagePanelTitleBar();
		}
		// Old dialogs are cleared and dropped before new ones are built, so none of them keeps
		// working on the previous control.
		if (m_CBAdjustmentDlg != null) {
			m_CBAdjustmentDlg.clear();
			m_CBAdjustmentDlg = null;
		}
		if (m_OverviewDlg != null) {
			m_OverviewDlg.clear();
			m_OverviewDlg = null;
		}
		if (m_LevelsDlg != null) {
			m_LevelsDlg.clear();
			m_LevelsDlg = null;
		}
		if (m_HistoryDlg != null) {
			m_HistoryDlg.clear();
			m_HistoryDlg = null;
		}
		// ic must be non-null from here on, since the dialogs are constructed from
		// ic.getImageView() and ic.getActiveROI() without a check.
		m_LevelsDlg = new LevelsDlg(m_App.getMainFrame(), this, ic, image, ic.getImageView(), ic.getActiveROI());
		m_LevelsDlg.addAdjustListener(this);
		setLevelsDlg(m_LevelsDlg);
		m_CBAdjustmentDlg = new ContrastBrightnessDlg( ic, image,
				ic.getImageView(), ic.getActiveROI());
		((JPanel) m_CBAdjustmentDlg.getContentPane()).setBorder(null);
		// One listener is created per binding and attached to the contrast/brightness dialog's
		// sliders. It starts a levels calculation for each slider change.
		m_ChangeListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				if (e.getSource() instanceof JSlider) {
					final JSlider sl = (JSlider) e.getSource();
					// Only sliders carrying a String type property take part; "C", "B" and "S"
					// select the contrast, brightness and sharpen branches in the worker.
					Object op = sl.getClientProperty("Romexis.SliderType");
					if (op == null || !(op instanceof String))
						return;
					final String ftype = (String) op;
					final boolean fisAdjusting = sl.getValueIsAdjusting();

					final int fsliderValue = sl.getValue();
					// Latest values are published before the thread check so that a worker already
					// running finds them when it picks up the request flag.
					m_LevelsCalcType = ftype;
					m_LevelsCalcValue = fsliderValue;
					m_LevelsCalcAdjusting = fisAdjusting;
					// while a calculation runs, only flag a request; the running thread picks up the latest values
					if (m_LevelsCalc == null || !m_LevelsCalc.isAlive()) {
						// The worker first computes with the values captured at start, then loops
						// while newer requests are flagged. When the loop ends it writes the final
						// low, high, gamma and sharpen values into the image's levels op.
						m_LevelsCalc = new Thread(() -> {
							int low = 0, high = 0, sharpen = 0;
							double gamma = 0.0;
							String type = ftype;
							int sliderValue = fsliderValue;
							boolean isAdjusting = fisAdjusting;
							while (true) {
								// Each pass starts from the levels dialog's current range and
								// gamma, so a branch only changes the values its own slider
								// controls.
								int[] range = m_LevelsDlg.getRange();
								low = range[0];
								high = range[1];
								int max = range[2];

								sharpen = range[3];
								gamma = m_LevelsDlg.getGamma();
								// Contrast keeps the window centre and sets its width to max * (1
								// - contrast/100). Example: max 1000, low 200, high 600, contrast
								// 60 gives mid 400 and width 400, so low 200 and high 600 again.
								// Contrast 100 gives width 0, and negative values make the window
								// wider than max.
								if (type == "C") {
									int contrast = sliderValue;
									double mid = (high + low) / 2.0;
									contrast *= 1;
									double c = ((double) contrast) / 100.0;
									c = max * (1 - c);
									low = (int) ((mid - c / 2.0) + 0.5);
									high = (int) ((mid + c / 2.0) + 0.5);
									int[] ld_range = m_LevelsDlg.getRange();
									double ld_gamma = m_LevelsDlg.getGamma();
									// updateValues is called only when something differs from the
									// dialog's current values, which avoids redundant updates
									// while dragging.
									if (low != ld_range[0] || high != ld_range[1] || sharpen != ld_range[3]
											|| gamma != ld_gamma) {

										m_LevelsDlg.updateValues(low, high, gamma, sharpen);
									} else {
										RxLogWriter.LOG
												.debug("ImageAdjustment:Contrast Slider:same values already set");
									}
									RxLogWriter.LOG.debug("Contrast value:" + sl.getValue() + ":low:" + low + ":high:"
											+ high + ":mid:" + mid);
								}
								if (type == "B") {
									RxLogWriter.LOG.debug("Brigthness value:" + sl.getValue() + ":low:" + low
											+ ":high:" + high + ":max:" + max);
									// Brightness keeps the window width and moves its centre to
									// max * (1 - (brightness+100)/200). Slider -100 centres on
									// max, 0 on max/2 and +100 on 0. Example: max 1000, width 400,
									// brightness 20 gives centre 400, so low 200 and high 600.
									double brightness = sliderValue;
									double mid = (high + low) / 2.0;
									double cont = high - low;
									brightness += 100.0;
									double c = brightness / 200.0;
									c = max * (1 - c);
									low = (int) ((c - cont / 2.0) + 0.5);
									high = (int) ((c + cont / 2.0) + 0.5);
									int[] ld_range = m_LevelsDlg.getRange();
									double ld_gamma = m_LevelsDlg.getGamma();
									if (low != ld_range[0] || high != ld_range[1] || sharpen != ld_range[3]
											|| gamma != ld_gamma) {
										m_LevelsDlg.updateValues(low, high, gamma, sharpen);
									} else {
										RxLogWriter.LOG
												.debug("ImageAdjustment:Brightness Slider:same values already set");
									}
									RxLogWriter.LOG.debug("Brigthness value:" + sl.getValue() + ":low:" + low
											+ ":high:" + high + ":mid:" + mid);
								}
								// Sharpen replaces only the sharpen amount and keeps the range and
								// gamma read at the top of this pass.
								if (type == "S") {
									RxLogWriter.LOG.debug("Sharpen value:" + sl.getValue());
									sharpen = sliderValue;
									int[] ld_range = m_LevelsDlg.getRange();
									double ld_gamma = m_LevelsDlg.getGamma();
									if (low != ld_range[0] || high != ld_range[1] || sharpen != ld_range[3]
											|| gamma != ld_gamma) {
										m_LevelsDlg.updateValues(low, high, gamma, sharpen);
									} else {
										RxLogWriter.LOG.debug("ImageAdjustment:Sharpen Slider:same values already set");
									}
									RxLogWriter.LOG.debug("Sharpness value:" + sl.getValue() + ":low:" + low
											+ ":high:" + high + ":mid:" + sharpen);
								}
								// A request that arrived during this pass is consumed here and the
								// loop runs again with the newest values; the loop ends only when
								// no request is pending.
								if (m_LevelsCalcRequested) {
									m_LevelsCalcRequested = false;
									type = m_LevelsCalcType;
									sliderValue = m_LevelsCalcValue;
									isAdjusting = m_LevelsCalcAdjusting;
									continue;
								}
								break;
							}
							// The result is persisted on the image bound when the loop finishes,
							// which may differ from the image bound when the thread started.
							if (m_ImageControl != null && m_ImageControl.getImageView().getViewImage() != null) {
								CDecodedImage cdi = m_ImageControl.getImageView().getViewImage();
								LinkedList<CImageOp> ops = cdi.getCImage().getImageOps();
								CImageOp levels = null;
								if (ops != null && !ops.isEmpty()) {
									CImageOp last = null;
									for (CImageOp ciop : ops) {
										if (ciop.getStatus() == 1) {
											last = ciop;
										}
									}
									if (last != null && last.getOperationCode() == 2) {
										levels = last;
									}
								}
								// The last levels op is reused only when it fits the active ROI:
								// the same annotation id, or no ROI and annotation number 0.
								if (levels != null) {
									CAnnotation ROI = m_ImageControl.getActiveROI();
									if (ROI != null && (ROI.getAnnotationID() != levels.getAnnotationNumber())) {
										RxLogWriter.LOG
												.debug("ImageAdjustment:last levels op is for different ROI:"
														+ levels.getAnnotationNumber() + ":" + ROI.getAnnotationID());
										levels = null;
									}
									if (ROI == null && levels.getAnnotationNumber() != 0) {
										RxLogWriter.LOG.debug(
												"ImageAdjustment:last levels op is for ROI but there is no current ROI:"
														+ levels.getAnnotationNumber());
										levels = null;
									}
								}
								// Otherwise ops without status 1 are removed and a new code-2 op,
								// tied to the active ROI, is appended for this image.
								if (levels == null) {
									levels = new CImageOp(2, m_ImageControl.getActiveROI());
									levels.setImageID(cdi.getImageID());
									cdi.getCImage().removeInactiveImageOps();
									cdi.getCImage().addImageOp(levels);
								}
								levels.setMinVal(low);
								levels.setMaxVal(high);
								levels.setGamma(gamma);
								levels.setFilterAmount(sharpen);
								cdi.setModifiedFlag();
								// History is refreshed only once the slider is released, not for
								// each intermediate drag value.
								if (!isAdjusting)
									m_HistoryDlg.update();
							}
						});
						m_LevelsCalc.start();
					} else if (!m_LevelsCalcRequested) {
						m_LevelsCalcRequested = true;
					}
				}
			}
		};
		// The listener must be attached before checkForLevelsOp, which detaches and reattaches it
		// around its own slider updates.
		m_CBAdjustmentDlg.addChangeListeners(m_ChangeListener);
		checkForLevelsOp();
		setCBDlg(m_CBAdjustmentDlg);
		// The overview dialog is built later on the event thread and only when an image was found;
		// the control is checked again there because it may have been cleared meanwhile.
		if (image != null) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					if (m_ImageControl != null && m_ImageControl.getImageView() != null
							&& m_ImageControl.getImageView().getViewImage() != null) {
						m_ImageControl.getImageView().getImageScale();
						if (m_OverviewDlg != null)
							m_OverviewDlg.clear();
						m_OverviewDlg = new OverviewDlg(m_App.getMainFrame(), m_ImageFrame, null, m_ImageControl,
								m_ImageControl.getImageView(), m_PanelWidth);
						setOverviewDlg(m_OverviewDlg);
						m_ImageControl.m_OverviewDlg = m_OverviewDlg;
					}
				}
			});
		}
		// The history dialog follows ic's undo controller, and this panel registers for its undo,
		// redo and revert callbacks.
		m_HistoryDlg = new ImageOpHistoryDlg(viewImage, ic.getUndoController());
		m_HistoryDlg.setParentScrollPanel(m_ParentScrollPane);
		ic.getUndoController().addListener(this);
		ic.m_ImageOpHistoryDlg = m_HistoryDlg;
		m_HistoryDlg.hideLowerButtons();
		m_HistoryPanel.removeAll();
		JPanel panel = m_HistoryDlg.getBasePanel();
		Dimension pref = panel.getPreferredSize();
		// The history area uses at least the 144-pixel height of its createGUI placeholder.
		int ysize = m_HistoryPanel.getSize().height;
		if (ysize < 144)
			ysize = 144;
		pref.width = m_PanelWidth;
		pref.height = ysize;
		pref.height = 9999;
		m_HistoryPanel.add(panel);
		m_FilterPanel.removeAll();
		JPanel buttonPanel;
		// Processing buttons come from the control. A null list leaves an empty panel so the
		// section stays in place.
		LinkedList<AbstractButton> buttonList = ic.getIpToolbarButtons();

		if (buttonList == null) {
			buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		} else {
			if (m_SmileDesign) {
				buttonPanel = RomexisToolBar.createToolBarPanel("Image Processing",
						buttonList,
						-UITools.DEFAULT_BUTTONS_PER_ROW,
						RomexisToolBar.TOOLBAR_MAIN_SMILEDESIGN_VERTICAL,
						RomexisToolBar.TOOLBAR_SUB_SMILEDESIGN_VERTICAL_S5, true, false);

			} else {
				buttonPanel = RomexisToolBar.createToolBarPanel("Image Processing",
						buttonList,
						-UITools.DEFAULT_BUTTONS_PER_ROW,
						RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_VERTICAL,
						RomexisToolBar.TOOLBAR_SUB_2DIMAGING_VERTICAL_S5, true, false);
			}
		}
		m_FilterPanel.add(buttonPanel);
		if (!m_SmileDesign) {
			// Crop/rotate buttons are recreated for each binding, which also reassigns
			// m_FreeRotateButton and m_CropButton to the new buttons.
			LinkedList<AbstractButton> cropAndRotateButtons = createCropAndRotateButtons(ic);
			JPanel cropAndRotatePanel;
			if (cropAndRotateButtons == null) {
				cropAndRotatePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

			} else {
				cropAndRotatePanel = RomexisToolBar.createToolBarPanel(ResImg.L_ROTATE_AND_CROP_TITLE,
						cropAndRotateButtons, -6,
						RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_VERTICAL,
						RomexisToolBar.TOOLBAR_SUB_2DIMAGING_VERTICAL_S6, true, false);
			}
			m_CropPanel1.removeAll();
			m_CropPanel1.add(cropAndRotatePanel);
		}
		if (m_ImageFrame != null) {
			m_ImageFrame.updateAnnotationObjectBrowser(ic);
		}
		// The section contents were swapped, so the column is revalidated and this panel re-laid
		// out.
		innerPanel.revalidate();
		this.invalidate();
		this.validate();
	}

	/**
	 * Builds free rotate, rotate left, rotate right, crop, horizontal mirror and vertical mirror
	 * buttons, all acting on ic and collected in creation order. The free rotate and crop toggles
	 * share one action, which enables an ImageAlignmentTool when selected and applies its result
	 * when deselected.
	 */
	protected LinkedList<AbstractButton> createCropAndRotateButtons(final ImageControl ic) {
		LinkedList<AbstractButton> cropAndRotateButtons = new LinkedList<AbstractButton>();
		// Keeps the alignment tool, image and paint listener between the select and deselect
		// clicks of a toggle.
		AbstractAction rotaction = new AbstractAction() {
			ImageAlignmentTool m_ImageAlignmentTool;
			CDecodedImage m_CDImage;
			IImageControlPaintListener m_ImageControlPaint;

			@Override
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() instanceof AbstractButton) {
					// Without a view image the toggle is reset at once and the adjustment overlay
					// is removed.
					if (ic == null || ic.getImageView() == null || ic.getImageView().getViewImage() == null) {
						AbstractButton btn = (AbstractButton) e.getSource();
						btn.setSelected(false);
						enableAdjustmentPanel();
						return;
					}
					AbstractButton btn = (AbstractButton) e.getSource();
					// Both toggles run this action, so the source button tells crop mode from
					// free-rotate mode.
					boolean isCrop = btn == m_CropButton;
					if (btn.isSelected()) {
						// Crop and free rotate exclude each other: selecting one deselects the
						// other.
						if (isCrop && m_FreeRotateButton.isSelected())
							m_FreeRotateButton.setSelected(false);
						if (!isCrop && m_CropButton != null && m_CropButton.isSelected())
							m_CropButton.setSelected(false);
						if (ic != null && ic.getImageView() != null) {

							// The adjustment dialog is closed, the adjustment sections are covered
							// and panning is turned off before the tool starts taking mouse input.
							ic.closeAdjustmentDlg();
							disableAdjustmentPanel();
							ic.setPanMode(false);
							m_CDImage = ic.getImageView().getViewImage();

							if (m_CDImage != null) {
								m_ImageAlignmentTool = new ImageAlignmentTool(ic, m_CDImage, false);


								// The rotation point is the image centre; the int halves truncate,
								// so a 1001-pixel width gives 500.
								Point2D p = new Point2D.Double(m_CDImage.getWidth() / 2,
										m_CDImage.getHeight() / 2);

								m_ImageAlignmentTool.setRotationPoint(p.getX(), p.getY());

								m_ImageAlignmentTool.setImageControl(ic);

								m_ImageAlignmentTool.enableGrid(false);

								m_ImageAlignmentTool.setDragEnabled(true);

								m_ImageAlignmentTool.enableRotateControls(false);

								// Crop mode never allows free rotation. Free-rotate mode allows
								// cropping only if the image already has cropping enabled.
								if (isCrop) {
									m_ImageAlignmentTool.enableFreeRotate(false);
									m_ImageAlignmentTool.enableCrop(true);
								} else {
									m_ImageAlignmentTool.enableFreeRotate(true);
									if (m_CDImage.imageCropEnabled())
										m_ImageAlignmentTool.enableCrop(true);
									else
										m_ImageAlignmentTool.enableCrop(false);
								}
								m_ImageAlignmentTool.addListener(new ActionListener() {
									@Override
									public void actionPerformed(ActionEvent e) {
										ic.repaint();
									}
								});

								// The tool is drawn over the image on each paint of the control,
								// using the clip rectangle and scale it is given.
								m_ImageControlPaint = new IImageControlPaintListener() {
									@Override
									public void imageContolPaint(ImageControlPaintData g) {
										if (m_ImageAlignmentTool != null)
											m_ImageAlignmentTool.draw(g.g, g.rect, g.scale);
									}

									@Override
									public void imageContolScale(double scale) {
									}
								};

								// A fresh handler receives the paint listener and the tool's mouse
								// and motion listeners, so drags go to the tool.
								ic.createImageControlHandler();
								ic.getImageControlHandler().setImageView(ic.getImageView());
								ic.getImageControlHandler().registerPaintListener(m_ImageControlPaint, 0);
								ic.getImageControlHandler()
										.registerExternalMouseListener((MouseListener) m_ImageAlignmentTool);
								ic.getImageControlHandler()
										.registerExternalMouseListener((MouseMotionListener) m_ImageAlignmentTool);
							}
						}
					} else {
						// Deselecting uncovers the adjustment sections and, if a tool exists,
						// applies its final crop, unregisters all handler listeners and broadcasts
						// the change before cleaning up.
						enableAdjustmentPanel();
						if (m_ImageAlignmentTool != null) {
							if (m_ImageControl != null && m_ImageControl.getImageView() != null) {

								// Cropping is enabled before the final crop is applied, including
								// in free-rotate mode.
								m_ImageAlignmentTool.enableCrop(true);

								CDecodedImage ci = m_ImageControl.getImageView().getViewImage();
								if (ci != null)
									m_ImageAlignmentTool.applyFinalCrop();
								if (m_ImageControl.getImageControlHandler() != null)
									m_ImageControl.getImageControlHandler().unregisterAll();
								m_ImageControl.getImageView().setImageControlHandler(null);
							}
							m_ImageControl.broadcastAdjustmentDone();

							m_ImageAlignmentTool.cleanUp();
							if (m_OverviewDlg != null)
								m_OverviewDlg.refreshImage();

							m_ImageControl.repaint();
						}
						// Pan mode is restored only for images that are not part of a study.
						if (!m_CDImage.getIsInStudy()) {
							m_ImageControl.setPanMode(true);
						}
						m_ImageFrame.getMainPanel().repaint();
					}
				}
			}
		};

		m_FreeRotateButton = m_ImageFrame.addToggleButton(rotaction, ResImg.loadIcon("i_free_rotate.png"),
				ResImg.loadIcon("i_free_rotate_s.png"), null, ResImg.TIP_FREE_ROTATE, cropAndRotateButtons, true,
				"ResImg.TIP_FREE_ROTATE");

		// Rotate left adds 90 degrees and wraps at 360: 270 becomes 0. The image is regenerated
		// and the view, overview, title bar and listeners are refreshed.
		AbstractAction action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (ic != null && ic.getImageView() != null) {
					CDecodedImage m_CDImage = ic.getImageView().getViewImage();
					if (m_CDImage != null) {
						int angle = m_CDImage.getImageInfo().getRotationAngle();
						angle = angle + 90;
						if (angle >= 360)
							angle = 0;
						m_CDImage.rotateAndRegen(angle);
					}
					ic.getImageView().resetDisplayImage();
					m_OverviewDlg.refreshImage();
					ic.updateImagePanelTitleBar();
					ic.repaint();
					ic.broadcastAdjustmentDone();
				}
			}
		};
		m_ImageFrame.addButton(action, ResImg.loadIcon("i_rotate_left.png"), ResImg.loadIcon("i_rotate_left_s.png"),
				null, ResImg.TIP_ROTATE_LEFT, cropAndRotateButtons, false, "ResImg.TIP_ROTATE_LEFT");
		// Rotate right subtracts 90 degrees and wraps below 0: 0 becomes 270.
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (ic != null && ic.getImageView() != null) {
					CDecodedImage m_CDImage = ic.getImageView().getViewImage();
					if (m_CDImage != null) {
						int angle = m_CDImage.getImageInfo().getRotationAngle();
						angle = angle - 90;
						if (angle < 0)
							angle = 270;
						m_CDImage.rotateAndRegen(angle);
					}
					ic.getImageView().resetDisplayImage();
					m_OverviewDlg.refreshImage();
					ic.updateImagePanelTitleBar();
					ic.repaint();
					ic.broadcastAdjustmentDone();
					m_ImageFrame.getMainPanel().repaint();
				}
			}
		};
		m_ImageFrame.addButton(action, ResImg.loadIcon("i_rotate_right.png"), ResImg.loadIcon("i_rotate_right_s.png"),
				null, ResImg.TIP_ROTATE_RIGHT, cropAndRotateButtons, false, "ResImg.TIP_ROTATE_RIGHT");
		// The crop toggle reuses rotaction, which is why that action compares its source with
		// m_CropButton.
		m_CropButton = m_ImageFrame.addToggleButton(rotaction, ResImg.loadIcon("i_crop.png"),
				ResImg.loadIcon("i_crop_s.png"),
				null, ResImg.L_TB_PE_ADJUST_CROP, cropAndRotateButtons, true, "ResImg.L_CROP");
		m_FreeRotateButton.setToolTipText(ResImg.TIP_FREE_ROTATE);

		// Horizontal mirror toggles the mirrored flag between 0 and 1 and regenerates the image.
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (ic != null && ic.getImageView() != null) {
					CDecodedImage m_CDImage = ic.getImageView().getViewImage();
					if (m_CDImage != null) {
						int isMirrored = m_CDImage.getImageInfo().getIsMirrored();

						m_CDImage.mirrorAndRegen((isMirrored == 0) ? 1 : 0);
					}
					ic.getImageView().resetDisplayImage();
					ic.updateImagePanelTitleBar();
					ic.repaint();
					ic.broadcastAdjustmentDone();
					m_ImageFrame.getMainPanel().repaint();
				}
			}
		};
		m_ImageFrame.addButton(action, ResImg.loadIcon("i_mirror_h.png"), ResImg.loadIcon("i_mirror_h_s.png"), null,
				ResImg.TIP_MIRROR_HORIZONTAL, cropAndRotateButtons, false, "ResImg.TIP_MIRROR_HORIZONTAL");
		// Vertical mirror toggles the mirrored flag and then turns the image by 180 degrees.
		// Example: angle 90 becomes -90, which wraps to 270.
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (ic != null && ic.getImageView() != null) {
					CDecodedImage m_CDImage = ic.getImageView().getViewImage();
					if (m_CDImage != null) {
						int isMirrored = m_CDImage.getImageInfo().getIsMirrored();

						m_CDImage.mirrorAndRegen((isMirrored == 0) ? 1 : 0);
						int angle = m_CDImage.getImageInfo().getRotationAngle();
						angle -= 180;
						if (angle < 0)
							angle += 360;
						m_CDImage.rotateAndRegen(angle);
					}
					ic.getImageView().resetDisplayImage();

					ic.updateImagePanelTitleBar();
					ic.repaint();
					ic.broadcastAdjustmentDone();
					m_ImageFrame.getMainPanel().repaint();
				}
			}
		};
		m_ImageFrame.addButton(action, ResImg.loadIcon("i_mirror_v.png"), ResImg.loadIcon("i_mirror_v_s.png"), null,
				ResImg.TIP_MIRROR_VERTICAL, cropAndRotateButtons, false, "ResImg.TIP_MIRROR_VERTICAL");
		return cropAndRotateButtons;
	}

	/**
	 * Puts the overview dialog's inner panel into the overview section and pins both panels to
	 * width by 102 pixels, the same size as the placeholder, so the column layout does not shift.
	 */
	public void setOverviewDlg(OverviewDlg overview) {
		m_OverviewDlg = overview;
		m_OverviewDlg.getRootPane().setBorder(BorderFactory.createEmptyBorder());
		if (overviewPanel.getComponentCount() > 0)
			overviewPanel.removeAll();
		JPanel overviewp = m_OverviewDlg.getInnerPanel();
		overviewPanel.add(overviewp);
		Dimension rigid = new Dimension(m_PanelWidth, 102);

		overviewPanel.setMinimumSize(rigid);
		overviewPanel.setPreferredSize(rigid);
		overviewPanel.setMaximumSize(rigid);
		overviewPanel.setSize(rigid);

		overviewp.setMinimumSize(rigid);
		overviewp.setPreferredSize(rigid);
		overviewp.setMaximumSize(rigid);
		overviewp.setSize(rigid);
		overviewp.setOpaque(false);
	}

	LevelsDlg m_LevelsDlg;

	/**
	 * Stores the dialog, hides its lower buttons and shows its base panel in the histogram
	 * section.
	 */
	public void setLevelsDlg(LevelsDlg levels) {
		m_LevelsDlg = levels;
		m_LevelsDlg.hideLowerButtons();
		m_LevelsDlg.getRootPane().setBorder(BorderFactory.createEmptyBorder());
		setHistoPanel(levels.getBasePanel());
	}

	/**
	 * Replaces the histogram section content and pins it to width by 106 pixels, 4 more than the
	 * createGUI placeholder.
	 */
	public void setHistoPanel(Container histo) {
		if (histoPanel.getComponentCount() > 0)
			histoPanel.removeAll();
		histoPanel.add(histo);
		Dimension rigid = new Dimension(m_PanelWidth, 106);
		histoPanel.setMinimumSize(rigid);
		histoPanel.setPreferredSize(rigid);
		histoPanel.setMaximumSize(rigid);
		histoPanel.setSize(rigid);
	}

	ContrastBrightnessDlg m_CBAdjustmentDlg;
	ChangeListener m_ChangeListener;

	/**
	 * Stores the dialog and embeds its content pane, made non-opaque, in the contrast/brightness
	 * area of the adjust section.
	 */
	public void setCBDlg(ContrastBrightnessDlg cb) {
		m_CBAdjustmentDlg = cb;
		m_CBAdjustmentDlg.getRootPane().setBorder(BorderFactory.createEmptyBorder());
		m_CBAdjustmentDlg.getRootPane().setOpaque(false);
		((JPanel) m_CBAdjustmentDlg.getContentPane()).setOpaque(false);
		setCBPanel(m_CBAdjustmentDlg.getContentPane());
	}

	/**
	 * Replaces the contrast/brightness area's content and marks it for layout.
	 */
	public void setCBPanel(Container histo) {
		if (cbPanel.getComponentCount() > 0)
			cbPanel.removeAll();
		cbPanel.add(histo);
		cbPanel.invalidate();
	}

	/**
	 * Builds a centred bold white title on a half-transparent gray background.
	 */
	private JPanel createLabPanel(String title) {
		JPanel annoPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JLabel l = new JLabel(title);
		annoPanel.setBackground(new Color(128, 128, 128, 128));
		l.setFont(l.getFont().deriveFont(Font.BOLD));
		l.setForeground(Color.WHITE);
		annoPanel.add(Box.createHorizontalGlue());
		annoPanel.add(l);
		annoPanel.add(Box.createHorizontalGlue());
		return annoPanel;
	}

	/**
	 * onCancel and onOK both only dispose the linked dialog when one is set.
	 */
	public void onCancel() {
		if (linked != null) {
			linked.dispose();
		}
	}

	public void onOK() {
		if (linked != null) {
			linked.dispose();
		}
	}

	protected int getHelpCode() {
		return 0;
	}


	/**
	 * Stores the scroll pane for history dialogs created later and passes it to the current
	 * history dialog at once.
	 */
	public void setParentScrollPanel(JScrollPane sp) {
		m_ParentScrollPane = sp;
		if (m_HistoryDlg != null)
			m_HistoryDlg.setParentScrollPanel(sp);
	}


}
