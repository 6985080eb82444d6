/*
 * Provides a non-modal dialog for choosing, adding, deleting and defaulting volume-rendering
 * presets, plus preview, quality and background options for the ray-tracing panel. The presets sit
 * in one static Vector that every dialog instance and every static helper shares. readPresets
 * fills that Vector from a system XML file and per-index PNG thumbnails fetched through the
 * application's base proxy, and falls back to the built-in presets when nothing loads.
 * updatePresets writes both back. Selecting a list entry calls setPreset, which pushes the
 * preset's values into the ImageController, the UI and the renderer panel.
 */
package torrotor.renderer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import belsatec.imodule.IRxApplication;
import belsatec.res.AdmText;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.ui.QuickColorChooser;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;

import torrotor.module.ImageController;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.melmetra.LocalSetting;

import sellemex.res.img.RxLibImg;
import sellemex.tools.Lut;

/**
 * The option controls write straight into the ray-tracing panel's public fields and then ask the
 * panel to re-render. Preset edits go through the static helpers, so every instance sees the same
 * list.
 */
public class RendOptions extends RxDialog {
	RendererPanelRT  m_Panel;
	ImageController m_ImageController;
	AbstractUI m_UI;
	
	/**
	 * sbw holds the vertical scroll bar's preferred width, fh the look-and-feel font size, and d
	 * the fixed scroll pane size. addListRendererAndSelectionListener derives the cell geometry
	 * from all three.
	 */
	JList presetList; JScrollPane sp; int sbw; int fh; Dimension d;
	
	IRxApplication m_App; 
	
	/**
	 * Shared by every instance and by the static helpers; readPresets and setPresets replace it
	 * wholesale. The JList is built over this Vector and is not notified of later adds or removes,
	 * so every change is followed by resetList.
	 */
	public static Vector<RendPreset> presets = new Vector<RendPreset>();
	
	/**
	 * Index into presets, not a preset order value. The cell renderer outlines this entry, and
	 * getDefaultPreset returns null when it is beyond the list size.
	 */
	public static int m_DefaultPreset = 0;
	
	/**
	 * Parallel to preset_images and to the mode numbers of getBuildInPreset. getBuildInPresets
	 * loops over this array's length and indexes the image array with the same index, so both
	 * arrays must keep the same length.
	 */
	public static String[] preset_names = {
		ResImg3D.L_REND_MODE_MIP, 
		ResImg3D.L_REND_MODE_XRAY, 
		ResImg3D.L_REND_MODE_XRAY_SHADED, 
		ResImg3D.L_REND_MODE_COMBO, 
		ResImg3D.L_REND_MODE_SHINY, 
		ResImg3D.L_REND_MODE_SURFACE, 
		ResImg3D.L_REND_MODE_BW_XRAY,
		ResImg3D.L_REND_MODE_SOFT_TISSUE,
		ResImg3D.L_REND_MODE_MIP_BW,
		ResImg3D.L_REND_MODE_TRANSFER_XFER,
		ResImg3D.L_REND_MODE_TRANSFER_TRANSPARENT,
		ResImg3D.L_REND_MODE_TRANSFER_ENDO		
	};
	
	
	public static String[] preset_images = {
		"i_rend_preset_0.png", 
		"i_rend_preset_1.png", 
		"i_rend_preset_2.png", 
		"i_rend_preset_3.png", 
		"i_rend_preset_4.png", 
		"i_rend_preset_5.png",
		"i_rend_preset_6.png",
		"i_rend_preset_7.png",
		"i_rend_preset_6.png",
		"i_rend_preset_xfer.png",
		"i_rend_preset_trans.png",
		"i_rend_preset_endo.png"	
	};
	
	
	
	
	/**
	 * Builds the preset list, the add and delete buttons and the options box, then packs the
	 * dialog.
	 */
	public RendOptions(IRxApplication app, RendererPanelRT panel, ImageController imageController, AbstractUI UI ) {
		super(app.getMainFrame(),ResImg3D.L_RENDERING_OPT, false, false, true);
		m_Panel=panel;
		m_ImageController = imageController;
		m_UI = UI;
		
		m_App = app;
		
		JPanel buttonPanel = PanelFactory.createEmptyPanel(1);
		buttonPanel.setOpaque(false);
		buttonPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		
		// readPresets assigns the static presets itself, so its return value is not needed here;
		// the list is therefore loaded only once per process unless it is empty.
		if (presets == null || presets.size()<1) {
			readPresets(m_App);
		}
		
		
		
	
		presetList = new JList(presets);
		// Together with the fixed cell width of about half the viewport, the horizontal wrap lays
		// the presets out in two columns.
		presetList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		
		sp = new JScrollPane(presetList);
		sp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		sp.setOpaque(false);sp.getViewport().setOpaque(false); presetList.setOpaque(false);
		
		sp.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));
		sp.getViewport().setBorder(null);
		// The fixed size of 220 by 354 must be set before addListRendererAndSelectionListener
		// runs, because the cell width is computed from d.width.
		d = new Dimension(220,354);
		sp.setMinimumSize(d); sp.setPreferredSize(d); sp.setMaximumSize(d); sp.setSize(d);
		sp.setAlignmentX(LEFT_ALIGNMENT); sp.setAlignmentY(TOP_ALIGNMENT);
		sp.getVerticalScrollBar().putClientProperty("Romexis.ScrollBarBlack", true);
		// sbw and fh are captured here, before the renderer is attached at the next step, since
		// the cell sizes depend on them.
		sbw = sp.getVerticalScrollBar().getPreferredSize().width;
		fh = RomexisLookAndFeel.getFont().getSize();
		sp.getVerticalScrollBar().setBlockIncrement(presetList.getFixedCellHeight()/3);			
		
		addListRendererAndSelectionListener();
		
		JPanel addPanel = PanelFactory.createEmptyPanel(0);
		addPanel.setOpaque(false);
		JButton addButton = new JButton(ResImg.L_PRINT_EDITOR_CONTENT_ADD);
		addButton.setOpaque(false); PanelFactory.createRoundShadedBorder(addButton);
		JButton delButton = new JButton(ResImg.L_PRINT_EDITOR_CONTENT_DEL);
		delButton.setOpaque(false); PanelFactory.createRoundShadedBorder(delButton);
		addPanel.add(Box.createHorizontalGlue());
		addPanel.add(addButton);addPanel.add(Box.createHorizontalStrut(4));addPanel.add(delButton);
		addPanel.add(Box.createHorizontalGlue());
		
		
		//Options panel
		JPanel options_panel = PanelFactory.createEmptyPanel(1);
		options_panel.setOpaque(false);
		PanelFactory.setTitleBorder(options_panel, "Options");

		// The checkbox starts from the panel's current flag and toggles m_DoPreview directly,
		// without triggering a re-render.
		final JCheckBox usePreview = new JCheckBox("Preview");
		usePreview.setSelected(m_Panel.getRayTracingPanel().m_DoPreview);
		PanelFactory.setDockedLookAndFeel(usePreview);
		usePreview.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				m_Panel.getRayTracingPanel().m_DoPreview=usePreview.isSelected();
				
			}
		});
		String[] quality_vals = {
				AdmText.L_LOW,
				AdmText.L_NORMAL,
				AdmText.L_HIGH,
				AdmText.L_VERY_HIGH
		};
		final JComboBox quality = new JComboBox<String>(quality_vals);
		int q = m_Panel.getRayTracingPanel().m_RendQual;
		// A stored quality outside the four entries leaves the combo box at its default first
		// item.
		if (q>=0 && q < quality.getItemCount()) {quality.setSelectedIndex(q);}
		quality.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent ae) {
				m_Panel.getRayTracingPanel().m_RendQual = quality.getSelectedIndex();
				// The lowest quality forces preview off and a divisor of 1. Every other level
				// restores the checkbox state and uses a divisor of 2. The checkbox itself is not
				// changed, so it can stay ticked while preview is off.
				if (m_Panel.getRayTracingPanel().m_RendQual==0) {
					m_Panel.getRayTracingPanel().m_DoPreview = false;
					m_Panel.getRayTracingPanel().m_Divisor = 1;
				} else {
					m_Panel.getRayTracingPanel().m_DoPreview=usePreview.isSelected();
					m_Panel.getRayTracingPanel().m_Divisor = 2;
				}
				m_Panel.updateRaytracing();
			}
			
		});
		PanelFactory.setDockedLookAndFeel(quality);
		usePreview.setBorder(BorderFactory.createEmptyBorder(0,4,0,4));
		quality.setBorder(BorderFactory.createEmptyBorder(0,4,0,4));
		quality.setAlignmentX(LEFT_ALIGNMENT);
		
		JPanel preview_bg_panel = PanelFactory.createEmptyPanel(0);
		preview_bg_panel.setOpaque(false);
		preview_bg_panel.add(usePreview);
		
		// Colour swatch that paints a faded background image of m_Background over its whole size
		// and paints nothing while the colour is null.
		class BGImagePanel extends JPanel {
			Color m_Background;
			
			public BGImagePanel() {
				setOpaque(false);
			}
			
			public void paintComponent(Graphics g) {
				RxLogWriter.LOG.debug("BGImagePanel:background:"+m_Background);
				if (m_Background==null) {return;}
				BufferedImage fadebi = QuickColorChooser.getFadeBackground(m_Background, this.getWidth(), this.getHeight());
				g.drawImage(fadebi, 0, 0, null);
			}
		}

		final BGImagePanel bgcolor= new BGImagePanel();
		bgcolor.m_Background = m_Panel.getRayTracingPanel().m_BGColor;
		bgcolor.setSize(new Dimension(40,40));
		bgcolor.setBackground(Color.BLACK);
		bgcolor.setBorder(BorderFactory.createLineBorder(Color.WHITE,1));
		
		preview_bg_panel.add(Box.createHorizontalGlue());
		
		preview_bg_panel.add(new JLabel(ResImg3D.L_STITCHING_BG + " "));
		PanelFactory.setDockedLookAndFeel(preview_bg_panel);
		preview_bg_panel.add(bgcolor);
		
		// The chooser opens later on the event thread. A null result (the chooser closed without a
		// colour) leaves everything unchanged. Otherwise the new colour goes to the panel field
		// and the swatch, and the scene is re-rendered.
		bgcolor.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent me) {
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						Color c = new QuickColorChooser(RendOptions.this, bgcolor, m_Panel.getRayTracingPanel().m_BGColor, false, 4).getColor();
						if (c==null) {return;} m_Panel.getRayTracingPanel().m_BGColor = c;
						bgcolor.m_Background = c;
						bgcolor.repaint();
						m_Panel.updateRaytracing();
					}
					
				});
				
			}
		});
		
		options_panel.add(preview_bg_panel);
		options_panel.add(Box.createVerticalStrut(4));
		
		JPanel quality_panel = PanelFactory.createEmptyPanel(0);
		quality_panel.setOpaque(false);
		quality_panel.add(new JLabel(ResImg3D.L_GUIDE_QUALITY + " "));
		quality_panel.add(quality);
		
		options_panel.add(quality_panel);
		
		
		JPanel presets_panel = PanelFactory.createEmptyPanel(1);
		presets_panel.setOpaque(false);
		PanelFactory.setTitleBorder(presets_panel, "Presets");
		presets_panel.add(sp);
		presets_panel.add(Box.createVerticalStrut(4));
		presets_panel.add(addPanel);
		m_OutermostPanel.add(presets_panel);
		m_OutermostPanel.add(Box.createVerticalStrut(4));
		m_OutermostPanel.add(options_panel);
		m_OutermostPanel.add(Box.createVerticalStrut(8));
		
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				onAddPreset();
			}
		});
		delButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				onDeletePreset();
			}
		});
		
		// The delete button gets its minimum width and a height of font size plus 10, so a
		// 12-point font gives a 22-pixel-high button.
		Dimension bdim = new Dimension(delButton.getMinimumSize().width, delButton.getFont().getSize()+10);
		delButton.setPreferredSize(bdim);
		BorderFactory.createLineBorder(Color.BLACK, 1);
		BorderFactory.createLineBorder(UITools.DEFAULT_BACKGROUND_COLOR, 1);

		pack();
		
	}
	
	/**
	 * Runs for each new JList, from the constructor and from resetList, so the cell sizes,
	 * renderer, selection listener and popup are attached to the current list. Example: with sbw
	 * 16 and fh 12, cells are (220-16)/2 = 102 wide and 102+12 = 114 high.
	 */
	private void addListRendererAndSelectionListener() {
		presetList.setFixedCellWidth((d.width - sbw) / 2);
		presetList.setFixedCellHeight((d.width - sbw) / 2 + fh);
		
		ListCellRenderer lcr = new DefaultListCellRenderer() {
			// The cache is keyed by preset object and belongs to this renderer instance only.
			// resetList installs a new renderer, so every thumbnail is rebuilt after an add or
			// delete.
			Hashtable<RendPreset, BufferedImage> imagecache = new Hashtable<RendPreset, BufferedImage>();
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				// The default label is kept as the result for any value that is not a RendPreset.
				Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if ((value instanceof RendPreset)) {
					final RendPreset rp = (RendPreset)value;
					
					// The selection and default flags are copied into finals because paint runs
					// later, after this method has returned.
					final boolean is = isSelected;
					final boolean de = (index == m_DefaultPreset);
					
					JPanel h = new JPanel() {
						public void paint(Graphics g) {
							
							// The drawing width subtracts sbw once more from the cell width.
							// Example: 102-16 gives w 86 and h 98 with fh 12.
							int w = presetList.getFixedCellWidth(); w-=sbw;
							int h = w+fh;
							
							BufferedImage cached = imagecache.get(rp);
							
							// The first paint of a preset draws its frame, thumbnail and name into
							// a bitmap sized to this component at that moment. Later paints reuse
							// it. Selection outlines are drawn over the bitmap on every paint, so
							// the cache holds no selection state.
							if (cached==null) {
								cached = new BufferedImage(this.getWidth(), this.getHeight(), BufferedImage.TYPE_INT_ARGB);
								imagecache.put(rp, cached);
								
								Graphics cg = cached.createGraphics();
								
								((Graphics2D)cg).setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				                ((Graphics2D)cg).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				                ((Graphics2D)cg).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
				                
				                cg.setColor(Color.BLACK);
				                cg.fillRoundRect(5, 5, w-5-1, h-fh-5-1, 16,16);
				                
				                cg.drawImage(rp.bi, 2,2,w-5-4,h-5-4-fh, null);
				                
				                
				                cg.setColor(Color.DARK_GRAY);
				    			((Graphics2D)cg).setStroke(new BasicStroke(3.0f));	
				    			cg.drawRoundRect(1, 1, w-5-2, h-fh-5-2,10,10);
				    			
				    			
				    			cg.setColor(Color.WHITE);
				                cg.setFont(RomexisLookAndFeel.getFont().deriveFont((float)(RomexisLookAndFeel.getFontSize()-1)));
				                Rectangle2D rr = ((Graphics2D)cg).getFontMetrics().getStringBounds(rp.m_Name, cg);
				                // The name is centred across w-5 and drawn with its baseline at h,
				                // in the fh-high strip below the thumbnail frame.
				                cg.drawString(rp.m_Name, (int)((w-5-rr.getWidth())/2d), h);
							}
							
							g.drawImage(cached, 0, 0, null);

			    			// A default preset that is not selected gets a blue outline. A
			    			// selected one gets white when it is also the default and light gray
			    			// otherwise, drawn over the cached dark gray frame.
			    			if (!is && de) {
								((Graphics2D)g).setStroke(new BasicStroke(3.0f));
								g.setColor(LAFConstants.TAB_BLUE);
				    			g.drawRoundRect(1, 1, w-5-2, h-fh-5-2,10,10);
			    			}
			    			
			    			if (is) {
				    			((Graphics2D)g).setStroke(new BasicStroke(3.0f));
				                g.setColor(de? Color.WHITE : Color.LIGHT_GRAY);
				    			g.drawRoundRect(1, 1, w-5-2, h-fh-5-2,10,10);
			    			}

						}
						
					};
					
					// The component size comes from the scroll pane's preferred width minus the
					// scroll bar's current width, with height width plus fh.
					int pw = sp.getPreferredSize().width - sp.getVerticalScrollBar().getWidth();
					int ph = pw+fh;
					Dimension d = new Dimension(pw, ph);
					h.setSize(d);
					h.setMinimumSize(d);
					h.setPreferredSize(d);
					h.setMaximumSize(d);

					return h;
				}

				return c;
			}
		};
		presetList.setCellRenderer(lcr); 
		// Every selection change immediately applies the chosen preset to the controller, UI and
		// panel.
		presetList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				Object o = presetList.getSelectedValue();
				if (o!=null && (o instanceof RendPreset)) {
					RendPreset rp = (RendPreset)o;
					setPreset(m_UI, m_ImageController, m_Panel, rp);
				}
			}
		});
		// The popup trigger is checked on click, press and release because platforms differ in
		// which mouse event reports it.
		presetList.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent me) {
				if (me.isPopupTrigger()) {popup(me);}
			}
			public void mousePressed(MouseEvent me) {
				if (me.isPopupTrigger()) {popup(me);}
			}
			public void mouseReleased(MouseEvent me) {
				if (me.isPopupTrigger()) {popup(me);}
			}
			// The menu acts on the current selection, not on the item under the pointer. It is not
			// shown at all when nothing is selected.
			private void popup(MouseEvent me) {
				Object o = presetList.getSelectedValue();
				if (o==null || !(o instanceof RendPreset)) {return;}
				JPopupMenu def = new JPopupMenu();
				JMenuItem setas = new JMenuItem(ResImg3D.L_SET_AS_DEFAULT_PRESET);
				setas.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent ae) {
						// Saves the selected index as local setting 63 for this workstation's
						// device, the same setting readPresets reads back. A failed save is only
						// logged, and the in-memory default still changes.
						LocalSetting ns = new LocalSetting();
						ns.setIntValue(presetList.getSelectedIndex());
                        ns.setUpdatedBy(m_App.getCurrentUser().getPersonID());
                        try {
                            DbTools.updateSetting(m_App.getBaseProxy(), m_App.getLocalSettings(), 63, m_App.getClientWorkstation().getDeviceID(), ns);
                        } catch (Exception ex) {RxLogWriter.LOG.error(ex);}
                        
						m_DefaultPreset = presetList.getSelectedIndex();
                        
					}
				});
				def.add(setas);
				def.show(presetList, me.getX(), me.getY());
				
			}
		});
	}
	
	/**
	 * Returns the first nine built-in presets, modes 0 to 8, named Preset_0 to Preset_8. They have
	 * no thumbnails and stay in index order, unlike getBuildInPresets.
	 */
	public static Vector<RendPreset> getBuildInPresetsForPanoramic() {
		Vector<RendPreset> buildInSet = new Vector<RendPreset>();
		for (int i=0;i<9;i++) {
			RendPreset rp = getBuildInPreset(i);
			rp.m_Name = String.format("Preset_%d", i);
			buildInSet.add(rp);
		}
		return buildInSet;
	}
	
	/**
	 * Creates one preset per name and loads the thumbnail at the same index. When loading throws,
	 * the no-preview icon is used instead. The result is sorted by each preset's order field.
	 */
	public static Vector<RendPreset> getBuildInPresets(String[] preset_names, String[] preset_images) {
		//create some standard presets
		Vector<RendPreset> buildInSet = new Vector<RendPreset>();
		for (int i=0;i<preset_names.length;i++) {
			RendPreset rp = getBuildInPreset(i);
			rp.m_Name = (preset_names==null)?String.format("Preset_%d", i) : preset_names[i];
			
			if (preset_names!=null) {
				BufferedImage stored = null;
				try {
					ImageIcon icon = ResImg3D.loadIcon(preset_images[i]);
					// The icon is copied into an ARGB BufferedImage because the preset keeps its
					// thumbnail as a BufferedImage.
					stored = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
					Graphics2D g2 = stored.createGraphics();
					g2.drawImage(icon.getImage(), 0, 0, null);
					g2.dispose();
				} catch (Exception ex) {RxLogWriter.LOG.error(ex);}
				
				if (stored!=null) {
					rp.bi = stored;
				} else {
					ImageIcon m_NoPreviewImage = RxLibImg.loadIcon("icon_no_preview.png");
					
					rp.bi = new BufferedImage(m_NoPreviewImage.getIconWidth(), 
							m_NoPreviewImage.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
					Graphics2D g2 = rp.bi.createGraphics();
					g2.drawImage(m_NoPreviewImage.getImage(), 0, 0, null);
					g2.dispose();
				}
			}
			
			buildInSet.add(rp);
		}
		// Sorts ascending by order; Collections.sort is stable. Cases 9, 10 and 11 carry orders 0,
		// 1 and 2 and move to the front, while case 0 (order 3) becomes the fourth entry.
		Collections.sort(buildInSet, (p1, p2) -> p1.order - p2.order);
		return buildInSet;
	}
	
	/**
	 * Fields a case does not set keep RendPreset's defaults, and an index outside 0 to 11 returns
	 * an all-default preset. The index is not the render mode: cases 6, 7 and 8 use modes 1, 2 and
	 * 0, and cases 9 to 11 all use mode 6.
	 */
	public static RendPreset getBuildInPreset(int mode) {
		RendPreset rp = new RendPreset();
		switch(mode) {
		case 0:
			rp.mode = 0;
			rp.transparency = 0;
			rp.threshold = 50;
			rp.gamma = 0.65;
			rp.brightness = 1800;
			rp.contrast = 3500;
			rp.order = 3;
			break;
		case 1:
			rp.mode = 1;
			rp.transparency = 4;
			rp.threshold = 1100;
			rp.brightness = 2050;
			rp.contrast = 2000;
			rp.order = 4;
			break;
		case 2:
			rp.mode = 2;
			rp.transparency = 2;
			rp.smoothing = true;
			rp.brightness = 2200;
			rp.contrast = 2000;
			rp.order = 5;
			break;
		case 3:
			rp.mode = 3;
			rp.transparency = 1;
			rp.threshold = 1500;
			rp.brightness = 2500;
			rp.order = 6;
			break;
		case 4:
			rp.mode = 4;
			rp.transparency = 1;
			rp.threshold = 1500;
			rp.brightness = 2500;
			rp.order = 7;
			break;
		case 5:
			rp.mode = 5;
			rp.transparency = 0;
			rp.threshold = 1500;
			rp.brightness = 2500;
			rp.order = 8;
			break;
		case 6:
			rp.mode = 1;
			rp.transparency = 5;
			rp.gamma = 0.85;
			rp.threshold = 1100;
			rp.brightness = 2050;
			rp.contrast = 2000;
			// Colour control points. Only the x positions vary, and y is always 10, the same value
			// readPresets uses when it rebuilds points from stored x values.
			rp.pointArray = new Point2D.Double[]{
				new Point2D.Double(0.0,10),
				new Point2D.Double(0.2,10),
				new Point2D.Double(0.5,10),
				new Point2D.Double(1.0,10)
			};
			// Paired by index with pointArray; here a four-step gray ramp from black to white.
			rp.colorArray = new Color[]{
				new Color(0.0f,0.0f,0.0f),
				new Color(0.33f,0.33f,0.33f),
				new Color(0.66f,0.66f,0.66f),
				new Color(1.0f,1.0f,1.0f)
			};
			rp.order = 9;
			break;
		case 7:
			rp.mode = 2;
			rp.transparency = 2;
			rp.gamma = 0.9;
			rp.threshold = 250;
			rp.brightness = 1100;
			rp.contrast = 1800;
			rp.smoothing = true;
			rp.pointArray = new Point2D.Double[]{
				new Point2D.Double(0.0,10),
				new Point2D.Double(0.2,10),
				new Point2D.Double(0.5,10),
				new Point2D.Double(0.8,10)
			};
			rp.colorArray = new Color[]{
				new Color(20,0,0),
				new Color(136,52,38),
				new Color(186,167,103),
				new Color(255,255,250)
			};
			rp.order = 10;
			break;
		case 8:
			rp.mode = 0;
			rp.transparency = 0;
			rp.threshold = 50;
			rp.gamma = 0.65;
			rp.brightness = 1800;
			rp.contrast = 3500;
			rp.pointArray = new Point2D.Double[]{
				new Point2D.Double(0.0,10),
				new Point2D.Double(0.2,10),
				new Point2D.Double(0.5,10),
				new Point2D.Double(1.0,10)
			};
			rp.colorArray = new Color[]{
				new Color(0.0f,0.0f,0.0f),
				new Color(0.33f,0.33f,0.33f),
				new Color(0.66f,0.66f,0.66f),
				new Color(1.0f,1.0f,1.0f)
			};
			rp.order = 11;
			break;
		case 9:
			rp.mode = 6;
			rp.transparency = 5;
			rp.gamma = 1.0;
			// Three thresholds and opacities that setPreset applies only for mode 6, through
			// setRendMultiThreshold.
			rp.mThreshold1=315; rp.mThreshold2=1700; rp.mThreshold3=2900;
			rp.mOpacity1=0.0; rp.mOpacity2=38.0; rp.mOpacity3=60.0;
			rp.brightness = 1100;
			rp.contrast = 1800;
			rp.smoothing = true;
			rp.shadingStrength = 1.0;
			rp.pointArray = new Point2D.Double[]{
				new Point2D.Double(0.22,10),
				new Point2D.Double(0.3,10),
				new Point2D.Double(0.47,10),
				new Point2D.Double(0.55,10)
			};
			rp.colorArray = new Color[]{
				new Color(101,178,255),
				new Color(45,0,0),
				new Color(211,135,34),
				new Color(255,237,203)
			};
			rp.order = 0;
			break;
		case 10:
			rp.mode = 6;
			rp.transparency = 6;
			rp.gamma = 1.0;
			rp.mThreshold1=430; rp.mThreshold2=1900; rp.mThreshold3=4095;
			rp.mOpacity1=5.0; rp.mOpacity2=16.0; rp.mOpacity3=32.0;
			rp.brightness = 1100;
			rp.contrast = 1800;
			rp.smoothing = true;
			rp.shadingStrength = 0.5;
			
			rp.pointArray = new Point2D.Double[]{
				new Point2D.Double(0.22,10),
				new Point2D.Double(0.3,10),
				new Point2D.Double(0.52,10),
				new Point2D.Double(0.6,10)
			};
			rp.colorArray = new Color[]{
				new Color(101,178,255),
				new Color(45,0,0),
				new Color(211,135,34),
				new Color(255,237,203)
			};
			rp.order = 1;
			break;
		case 11:
			rp.mode = 6;
			rp.transparency = 4;
			rp.gamma = 1.0;
			rp.mThreshold1=1274; rp.mThreshold2=2122; rp.mThreshold3=4095;
			rp.mOpacity1=11.0; rp.mOpacity2=27.0; rp.mOpacity3=33.0;
			rp.brightness = 1100;
			rp.contrast = 1800;
			rp.linkOpacities = false;
			rp.smoothing = true;
			rp.shadingStrength = 0;
			rp.pointArray = new Point2D.Double[]{
				new Point2D.Double(0.348,10),
				new Point2D.Double(0.46,10),
				new Point2D.Double(0.5,10),
				new Point2D.Double(0.57,10)
			};
			rp.colorArray = new Color[]{
				new Color(20,0,0),
				new Color(160,61,44),
				new Color(234,168,81),
				new Color(250,255,255)
		};
			rp.order = 2;
			break;
			
		}
		return rp;
		
		
	}
	
	/**
	 * Applies the preset and also writes its pseudo colours and points into the current image.
	 */
	public static void setPreset(AbstractUI UI, ImageController imageController, RendererPanelRT panel, RendPreset rp) {
		setPreset(UI, imageController, panel, rp, true);
	}
	
	/**
	 * Scalar values go to channel 0 first, and the UI combo is reset to its first entry. With
	 * setToCImage, the colours and points go to the current image only when one is available. The
	 * lookup table is rebuilt whenever colorArray is present. Mode and UI refreshes follow, the
	 * panel is updated, and mode 6 gets its multi-threshold values last.
	 */
	public static void setPreset(AbstractUI UI, ImageController imageController, RendererPanelRT panel, RendPreset rp, boolean setToCImage) {
		UI.setRendSettingsComboIndex(0);
		imageController.setRendBrightness(rp.brightness);
		imageController.setRendContrast(rp.contrast);
		imageController.setRendGamma(rp.gamma);
		imageController.setRendThreshold(0,rp.threshold);
		imageController.setRendTransparency(0, rp.transparency);
		UI.setRendSmoothing(rp.smoothing);
		
		// A 256-entry table filled from the point and colour pairs; it reaches the panel only when
		// the preset has colours.
		int[] m_ColorLookup = new int[256];
		if (setToCImage) {
			if (rp.colorArray != null && imageController.imageAvailable()) {
				imageController.getCImage().setPseudoColors(rp.colorArray);
			}
			if (rp.pointArray != null && imageController.imageAvailable()) {
				imageController.getCImage().setPseudoPoints(rp.pointArray);
			}
		}

		if (rp.colorArray!=null) {
			UI.getRenderingPanel().updatePseudoColors(0, rp.pointArray, rp.colorArray);
			Lut.calculatePseudoLUT(m_ColorLookup, rp.pointArray, rp.colorArray);
			panel.setColorLookupTable(m_ColorLookup);
		}
		
		imageController.setRendMode(rp.mode);
		
		UI.updateRendValues();
		UI.updateRendSliderValues();
		
		panel.update();
		
		if (rp.mode==6) {
			imageController.setRendMultiThreshold(
					rp.mThreshold1, rp.mThreshold2, rp.mThreshold3, 
					rp.mOpacity1, rp.mOpacity2, rp.mOpacity3, 
					rp.linkOpacities,
					rp.shadingStrength);
		}

	}
	
	public void onCancel() {
		dispose();
	}
	
	/**
	 * Built-in presets are refused with a message. Otherwise the preset is removed, the list
	 * rebuilt, and saving runs on a new background thread that walks the shared Vector.
	 */
	public void onDeletePreset() {
		Object o = presetList.getSelectedValue();
		if (o==null || !(o instanceof RendPreset)) {return;}
		RendPreset rp = (RendPreset)o;
		if (rp.builtin) {
			JOptionPane.showMessageDialog(this, null, ResImg3D.E_DELETE_BUILTIN_PRESET, JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		presets.remove(rp);
		resetList();
		Thread updater = new Thread(() -> updatePresets(presets, m_App));
		updater.start();
	}
	
	public void onOK() {
		dispose();
	}
	
	/**
	 * With a null value array, the dialog shows a free text field. Cancel returns null and aborts,
	 * but an empty name is accepted.
	 */
	public void onAddPreset() {
		String[] vals=null;
		String inputs=new String();
		Object input = JOptionPane.showInputDialog(null, ResImg3D.L_ENTER_NAME_FOR_PRESET, 
				ResImg3D.L_ADD_NEW_PRESET, JOptionPane.PLAIN_MESSAGE, null, vals, inputs);
		if (input==null) {return;}
		RendPreset newrp = new RendPreset();
		newrp.m_Name = (String)input;
		// The panel image becomes the thumbnail. A non-square image is cropped from its top-left
		// corner: 800 by 600 becomes the 600 by 600 region at 0,0.
		BufferedImage bi = m_Panel.getImage(false);
		
		//squaring the image
		if (bi.getWidth()!=bi.getHeight()) {
			int min = bi.getWidth();
			if (bi.getHeight()<min) {min=bi.getHeight();}
			bi = bi.getSubimage(0, 0, min, min);
		}
		
		newrp.bi = bi;
		newrp.mode = m_ImageController.getRendMode();
		newrp.brightness = m_ImageController.getRendBrightness();
		newrp.contrast = m_ImageController.getRendContrast();
		newrp.gamma=m_ImageController.getRendGamma();
		newrp.threshold = m_ImageController.getRendThreshold(0);
		newrp.transparency = m_ImageController.getRendTransparency(0);
		newrp.builtin=false;
		
		newrp.smoothing = m_UI.getRendSmoothing();
		
		// The array is read as three thresholds, three opacities, a link flag where non-zero means
		// true, and the shading strength.
		double[] vs = m_ImageController.getRendMultiThreshold(null);
		newrp.mThreshold1 = (int)vs[0]; newrp.mThreshold2 = (int)vs[1]; newrp.mThreshold3 = (int)vs[2];
		newrp.mOpacity1 = vs[3]; newrp.mOpacity2 = vs[4]; newrp.mOpacity3 = vs[5];
		newrp.linkOpacities = (vs[6]!=0);
		newrp.shadingStrength = vs[7];
		
		newrp.pointArray = m_ImageController.getCImage().getPseudoPoints();
		newrp.colorArray = m_ImageController.getCImage().getPseudoColors();
		// Only the x values are copied into points; readPresets rebuilds pointArray from them with
		// y fixed at 10.
		if (newrp.pointArray!=null) {
			newrp.points = new double[newrp.pointArray.length];
			int c=0;
			for (Point2D p : newrp.pointArray) {
				newrp.points[c] = p.getX(); c++;
			}
		}
		
		// The preset is appended at the end. updatePresets renumbers every order anyway, then the
		// list is rebuilt and saved on the calling thread.
		newrp.order = presets.size();
		presets.add(newrp);
		
		resetList();
		
		updatePresets(presets, m_App);
		
		
	}
	
	/**
	 * A new JList over the same Vector is needed because the old model does not see changes. The
	 * renderer and listeners are attached again, and the view scrolls to the bottom after layout
	 * so the newest preset is visible.
	 */
	private void resetList() {
		//reset the JList model
		presetList = new JList(presets);
		presetList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		sp.getViewport().setView(presetList);
		sp.getViewport().setOpaque(false); presetList.setOpaque(false);
		addListRendererAndSelectionListener();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {sp.getViewport().setViewPosition(new Point(0, presetList.getPreferredSize().height));}
		});
	}
	protected int getHelpCode() {
		return 0;
	}
		
	public static Vector<RendPreset> getPresets() {
		return presets;
	}
	public static void setPresets(Vector<RendPreset> presets_in) {
		presets = presets_in;
	}
	/**
	 * Returns null when the list is null or the stored index is not below its size.
	 */
	public static RendPreset getDefaultPreset() {
		if (presets!=null && m_DefaultPreset < presets.size()) {return presets.get(m_DefaultPreset);}
		return null;
	}
	
	/**
	 * Any failure to fetch or decode the XML leaves an empty list. Thumbnails are matched by list
	 * position, so entry c reads rend_preset_c.png, and a missing or unreadable file keeps
	 * whatever bi was decoded. The result replaces the static presets.
	 */
	public static Vector<RendPreset> readPresets(IRxApplication app) {
		Vector<RendPreset> list = new Vector<RendPreset>();
		ObjectInputStream objStream = null; 
		ByteArrayInputStream inBStream = null; byte[] stream=null;
		
		try {
			stream = app.getBaseProxy().getSysFile("rend_presets/rend_presets.xml");
		} catch (Exception e) {

		}
		if (stream!=null) {
			try {
				inBStream = new ByteArrayInputStream(stream);
				XMLDecoder d = new XMLDecoder(new BufferedInputStream(inBStream));
				// A decoded object that is not a Vector throws inside this try and leaves the list
				// empty.
				list = (Vector<RendPreset>)d.readObject();
				d.close();
			} catch (Exception e) {
			}
		}
		
		int c=0;
		for (RendPreset rp : list) {
			stream = null;
			try {
				stream = app.getBaseProxy().getSysFile("rend_presets/rend_preset_"+c+".png");
			} catch (Exception e) {

			}
			
			if (stream!=null) {
				try {
					BufferedImage bi = ImageIO.read(new ByteArrayInputStream(stream));
					rp.bi = bi;
				} catch (IOException e) {
				}
			}
			
			// Stored x positions are turned back into control points with y 10. A null or empty
			// points array keeps pointArray as decoded.
			if (rp.points!=null && rp.points.length>0) {
				rp.pointArray = new Point2D[rp.points.length];
				int cc=0;
				for (double x : rp.points) {
					rp.pointArray[cc] = new Point2D.Double(x,10);
					cc++;
				}
			}
			
			c++;
		}
		
		RxLogWriter.LOG.debug("RendOptions:read:"+list.size()+" presets");
		presets = list;
		// With nothing loaded, the sorted built-in set becomes the preset list.
		if (presets.isEmpty()) {
			presets = getBuildInPresets(preset_names, preset_images);
			return presets;
		}
		// The first entry's version decides for the whole list.
		boolean old_list_version = (list.get(0).version < 2);
		
		//an old list without any of the newer rendering modes gets the first three
		//built-in presets inserted at its front and is saved again in the new version
		if (old_list_version) {
			boolean has_new_rend_modes=false;
			for (RendPreset rp : list) {
				if (rp.mode > 5) {has_new_rend_modes = true;break;}
			}
			// The migration applies only when no preset uses a mode above 5, so lists that already
			// hold newer modes are left as they are.
			if (!has_new_rend_modes) {
				Vector<RendPreset> buildInSet = getBuildInPresets(preset_names, preset_images);
				// The built-in set is sorted, so indices 0 to 2 are the mode-6 presets with orders
				// 0 to 2. Inserting them at index 0 in reverse keeps that order at the front.
				list.add(0,buildInSet.get(2));
				list.add(0,buildInSet.get(1));
				list.add(0,buildInSet.get(0));
				
				// The stored default index moves by the three inserted entries: 2 becomes 5, while
				// a missing setting (-1) becomes 0.
				int user_defpreset = CLocalSettings.getIntVal(63, -1);
				if (user_defpreset>=0) {
					user_defpreset+=3;
				} else {user_defpreset=0;}
				m_DefaultPreset = user_defpreset;
				
		        LocalSetting ns = new LocalSetting();
		        ns.setIntValue(m_DefaultPreset);
		        ns.setUpdatedBy(app.getCurrentUser().getPersonID());
		        try {
		            DbTools.updateSetting(app.getBaseProxy(), app.getLocalSettings(), 63, app.getClientWorkstation().getDeviceID(), ns);
		        } catch (Exception ex) {RxLogWriter.LOG.error(ex);}
		        
		        // presets already refers to list here. updatePresets sets version 2 on every
		        // entry, so this migration runs only once.
		        updatePresets(list, app);
				
			}
		}
		
		return list;
	}
	
	/**
	 * Renumbers order from 0 and sets version 2 on every entry, writes the list to a temporary XML
	 * file, uploads it and deletes it. Each thumbnail is then uploaded as rend_preset_<index>.png.
	 * Failures in either stage are only logged.
	 */
	public static void updatePresets(Vector<RendPreset> list, IRxApplication app) {
		int order=0;
		for (RendPreset rp : list) {rp.version=2; rp.order=order;order++;}
		
		File xmlFile=null;
        FileOutputStream xmlStream=null;
        XMLEncoder e =null;
        try {
            xmlFile = File.createTempFile("rend_presets", "xml");
            xmlStream= new FileOutputStream(xmlFile);
            e = new XMLEncoder(new BufferedOutputStream(xmlStream));
            e.writeObject(list);
            e.close();
        } catch (IOException ioe) {
            RxLogWriter.LOG.debug("RendOptions:Unable to save presets:"+ioe);
        } finally {
            try {
                if (xmlStream!=null) {xmlStream.close();}
            } catch (IOException ee){}
        }
        try {
            byte[] filebytes = FileTools.readAsBytes(xmlFile);
            app.getBaseProxy().saveSysFile("rend_presets/rend_presets.xml", filebytes);
            xmlFile.delete();
        } catch (Exception ee) {
            RxLogWriter.LOG.debug("RendOptions:Unable to save presets:"+ee);
        }
        // Thumbnails come from the static presets and are numbered by position, matching how
        // readPresets pairs them with the XML entries. A preset whose image fails to write is
        // logged and skipped, and the remaining ones are still saved.
        int c=0;for (RendPreset rp : presets) {

        	try{
        		BufferedImage b = rp.bi;

		    	File tf = File.createTempFile("rend_preset", "png");
			    ImageIO.write(b, "png", tf);
			    byte[] filebytes = FileTools.readAsBytes(tf);
			    app.getBaseProxy().saveSysFile("rend_presets/rend_preset_"+c+".png", filebytes);
			    tf.delete();
        	} catch (Exception ee){
        		RxLogWriter.LOG.debug("RendOptions:Unable to save presets:"+ee);
        	}
			
			c++;
        }
	}
	
}
