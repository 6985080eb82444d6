/*
 * Builds the toolbar buttons for measuring, drawing, second-opinion annotations and implant
 * dialogs, and sorts them into public button lists that other code can lay out. Most tool actions
 * look up the currently selected frame through m_ImgOverviewListener and switch that frame into a
 * mode, so one set of buttons drives whichever frame is selected. The second-opinion actions act
 * on this frame's own image controls instead. Two buttons carry a corner popup that swaps between
 * a plain and a polyline variant and records the choice in a boolean field. The SMILEDESIGN flag
 * is read while createAnnotationButtons runs, so it must be set first; it drops several
 * measurement tools and merges the remaining measurement buttons into the drawing group.
 */
package renvitec.ui;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import belsatec.imodule.IRxModule;
import belsatec.implant.ActionStateChangeListener;
import belsatec.implant.ImplantActionController;
import belsatec.res.img.ResImg;
import belsatec.ui.ImageControl;
import belsatec.ui.MultiImageFrame;
import belsatec.ui.RomexisToolBar;
import renvitec.module.XRayModule;
import ralradex.tools.RxLogWriter;
import sellemex.second_opinion.SecondOpinionTools;

/**
 * The button fields are filled only by createAnnotationButtons, so they stay null until it has
 * run. Fields created under a condition can stay null for the life of the frame.
 */
public class MainImageFrame extends MultiImageFrame implements ActionStateChangeListener {
    /**
     * Visibility toggle for ordinary annotations; it starts selected because m_ShowAnnotations is
     * set to true just before the button state is applied.
     */
    private AbstractButton m_ButtonShowAnnotations;
    /**
     * Created only when SMILEDESIGN is false, so in smile design mode it remains null and any
     * later access must allow for that.
     */
    private AbstractButton m_ButtonShowMeasurements;
    /**
     * Public so other code can reach the annotation select toggle; it is a mode button in the
     * drawing group.
     */
    public AbstractButton m_SelectAnnotationButton;
    // Implant
    private JToggleButton m_ImplantDlgButton;
    /**
     * Both implant dialog buttons are created only when one of two licensed features is present;
     * without either they remain null.
     */
    private JToggleButton m_ImplantPropDlgButton;

    /**
     * Groups that receive the new buttons: each addToggleButton or addButton call is given one of
     * these lists. Under SMILEDESIGN the measurement list is emptied at the end of
     * createAnnotationButtons and its buttons move to the end of m_DrawingButtons.
     */
    public LinkedList<AbstractButton> m_SecondOpinionButtons = new LinkedList<>();
    public LinkedList<AbstractButton> m_MeasurementButtons = new LinkedList<>();
    public LinkedList<AbstractButton> m_DrawingButtons = new LinkedList<>();
    public LinkedList<AbstractButton> m_ImplantButtons = new LinkedList<>();
    /**
     * Remembers whether the line tool's corner menu last chose polyline. The line button's own
     * action reads it, so a plain click repeats the last menu choice.
     */
    private boolean m_PolyLine = false;
    /**
     * Set to true or false by the length tool's corner menu to record whether polyline measuring
     * was chosen; it is not read within createAnnotationButtons.
     */
    private boolean m_PolyMeasure = false;
    /**
     * Receives the source button and visibility requests from both implant dialog actions, so it
     * must be non-null by the time either button is pressed.
     */
    private ImplantActionController m_ImplantActionControl;
    /**
     * Read only inside createAnnotationButtons, so changing it after the buttons are built does
     * not add or remove any of them.
     */
    public boolean SMILEDESIGN = false;

    /**
     * Implant drawing tool. Outside smile design it belongs to no button list after creation,
     * because it is removed from the measurement list right after being added.
     */
    private JToggleButton m_GenericImplantButton;
   
    // Second opinion buttons
    private JToggleButton m_BoneLevelsButton;
    /**
     * Second-opinion visibility toggles: bone levels starts selected and tooth parts starts
     * unselected.
     */
    private JToggleButton m_ToothPartsButton;

    /**
     * Second-opinion show and select toggles, plus a one-shot delete button that has no selected
     * state.
     */
    private JToggleButton m_SecondOpinionShowAnnotationsButton;
    private JToggleButton m_SecondOpinionSelectAnnotationsButton;
    private JButton m_SecondOpinionTrashButton;

    /**
     * Creates every toolbar button in a fixed order, and that order is also the order within each
     * group list. Each button gets an action, three icons (normal, selected, rollover, with null
     * where there is none), a tooltip text, a group list, a mode flag and a key string. Most
     * actions cast the selected multi-frame to MainImageFrame, so a selected frame of any other
     * MultiImageFrame type would throw ClassCastException when the button fires.
     */
    private void createAnnotationButtons() {
        Action action = null;
        // True for tools that change what mouse input does on the image. It is switched to false
        // for the two show toggles and back to true before the free-hand tool.
        boolean isModeButton = true;

        // Calibration exists only outside smile design.
        if (!SMILEDESIGN) {
            // Calibration
            action = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    ((MainImageFrame) m_ImgOverviewListener.getSelectedMultiFrame()).onCalibrationMode(e);
                }
            };
            // Stored in the inherited m_CalibrationButton field and grouped with the measurement
            // tools.
            m_CalibrationButton = addToggleButton(action,
                    ResImg.loadIcon("i_measure_calib.png"),
                    ResImg.loadIcon("i_measure_calib_s.png"),
                    ResImg.loadIcon("i_measure_calib_h.png"),
                    ResImg.TIP_MEASURE_CALIB,
                    m_MeasurementButtons, isModeButton, "ResImg.TIP_MEASURE_CALIB");
        }
        // Implant

            action = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    ((MainImageFrame) m_ImgOverviewListener.getSelectedMultiFrame()).onDrawMode(e, 65);
                }
            };
            // This action passes draw type 65 to onDrawMode on the selected frame.
            m_GenericImplantButton = addToggleButton(action, ResImg.loadIcon("i_implant_32.png"),
                ResImg.loadIcon("i_implant_32_s.png"),
                ResImg.loadIcon("i_implant_32_h.png"),
                "Implant", m_MeasurementButtons, isModeButton, "Implant");
            // Removing it from m_MeasurementButtons keeps the generic implant tool out of the
            // measurement group. Only the SMILEDESIGN branch at the end of the method puts it
            // back, at the head of m_DrawingButtons.
            m_MeasurementButtons.remove(m_GenericImplantButton);


        // Angle
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ((MainImageFrame) m_ImgOverviewListener.getSelectedMultiFrame()).onMeasureAngleMode(e);
            }
        };
        // The local button and abtn variables only hold the latest created button; each later
        // creation overwrites them.
        JToggleButton button = addToggleButton(action,
                ResImg.loadIcon("i_angle_32.png"),
                ResImg.loadIcon("i_angle_32_s.png"),
                ResImg.loadIcon("i_angle_32_h.png"),
                ResImg.TIP_MEASURE_ANGLE,
                m_MeasurementButtons, isModeButton, "ResImg.TIP_MEASURE_ANGLE");
            // Length and polyline measures
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ((MainImageFrame) m_ImgOverviewListener.getSelectedMultiFrame()).onMeasureLengthMode(e);
            }
        };
        // Declared final so the corner-menu listener and its deferred runnables can reach the
        // button to change its selection and icons.
        final AbstractButton dbutton = addToggleButton(action,
                ResImg.loadIcon("i_length_32.png"),
                ResImg.loadIcon("i_length_32_s.png"),
                ResImg.loadIcon("i_length_32_h.png"),
                ResImg.TIP_MEASURE_LENGTH,
                m_MeasurementButtons, isModeButton, "ResImg.TIP_MEASURE_LENGTH");
            
        // Corner menu: long press or click in the lower right corner chooses length or polyline measure
        MouseListener ml1 = new MouseAdapter() {
            // Press timestamp in milliseconds from the event's getWhen, kept between the press and
            // release callbacks of the same button.
            long down;

            @Override
            public void mousePressed(MouseEvent me) {
                    // Overwritten on every press, so only the most recent press counts toward the
                    // long-press test.
                    down = me.getWhen();
            }

            @Override
            public void mouseReleased(MouseEvent me) {
                // Opens the popup on a press held longer than 500 ms, or on a release more than 25
                // px right and below the button's top-left corner. For example, press at 1000 and
                // release at 1600 gives 600 > 500 and opens it. A quick click at (30, 30) also
                // opens it, while a quick click at (10, 30) does not.
                if(me.getWhen() - down > 500 || (me.getX() > 25 && me.getY() > 25)) {
                        // A new popup and its two items are built on every qualifying release, so
                        // no menu state carries over between openings.
                        final JPopupMenu pop = new JPopupMenu();
                        final JMenuItem it1 = new JMenuItem(ResImg.TIP_MEASURE_LENGTH, 
                                RomexisToolBar.getScaledIcon(ResImg.loadIcon("i_length_32.png")));
                        it1.addActionListener(new ActionListener() {

                            @Override
                            public void actionPerformed(ActionEvent ae) {
                                // The mode switch is deferred with invokeLater so the button's
                                // selection, icons and mode change run after the menu item's own
                                // event handling has finished.
                                SwingUtilities.invokeLater(new Runnable() {

                                    @Override
                                    public void run() {
                                            // The button is selected by code, so its action does
                                            // not fire. The mode is therefore set by calling
                                            // onMeasureLengthMode directly with a new ActionEvent
                                            // that names the button as source and copies its
                                            // action command.
                                            dbutton.setSelected(true);
                                            dbutton.setIcon(ResImg.loadIcon("i_length_32.png"));
                                            dbutton.setSelectedIcon(ResImg.loadIcon("i_length_32_s.png"));
                                            // Cleared before the mode call so the flag already
                                            // shows plain length measuring when
                                            // onMeasureLengthMode runs.
                                            m_PolyMeasure = false;
                                            ((MainImageFrame) m_ImgOverviewListener.getSelectedMultiFrame()).
                                                    onMeasureLengthMode(new ActionEvent(dbutton, ae.getID(), dbutton.getActionCommand()));
                                    }
                                });
                            }
                        });
                        // Polyline variant: it swaps both button icons to the polyline images and
                        // sets m_PolyMeasure to true, then enters the same length mode as the
                        // plain item.
                        final JMenuItem it2 = new JMenuItem(ResImg.TIP_MEASURE_LENGTH_POLYLINE, 
                                RomexisToolBar.getScaledIcon(ResImg.loadIcon("i_measure_length_polyline_nc.png")));
                        it2.addActionListener(new ActionListener() {

                            @Override
                            public void actionPerformed(ActionEvent ae) {
                                SwingUtilities.invokeLater(new Runnable() {

                                    @Override
                                    public void run() {
                                            dbutton.setSelected(true);
                                            dbutton.setIcon(ResImg.loadIcon("i_measure_length_polyline_nc.png"));
                                            dbutton.setSelectedIcon(ResImg.loadIcon("i_measure_length_polyline_nc_s.png"));
                                            m_PolyMeasure = true;
                                            ((MainImageFrame) m_ImgOverviewListener.getSelectedMultiFrame()).
                                                    onMeasureLengthMode(new ActionEvent(dbutton, ae.getID(), dbutton.getActionCommand()));
                                    }
                                });
                            }
                        });
                        pop.add(it1);
                        pop.add(it2);
                        // Shows the popup anchored 25 px right and down inside the pressed
                        // component, which is the source of the mouse event.
                        pop.show((Component) me.getSource(), 25, 25);
              }       

            }
        };
            // The listener is stored under the client property key and not registered with
            // addMouseListener in this method, so it takes effect only where that property is
            // read.
            dbutton.putClientProperty("Romexis.cornerMenu", ml1);
        
        // Profile and histogram tools are created only outside smile design.
        if (!SMILEDESIGN) {
            // Profile
                action = new AbstractAction() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        ((MainImageFrame) m_ImgOverviewListener.getSelectedMultiFrame()).onMeasureProfileMode(e);
                    }
                };
                addToggleButton(action,
                        ResImg.loadIcon("i_measure_profile.png"),
                        ResImg.loadIcon("i_measure_profile_s.png"),
                        ResImg.loadIcon("i_measure_profile_h.png"),
                        ResImg.TIP_MEASURE_PROFILE,
                        m_MeasurementButtons, isModeButton, "ResImg.TIP_MEASURE_PROFILE");
                // Histogram
                    action = new AbstractAction() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            ((MainImageFrame) m_ImgOverviewListener.getSelectedMultiFrame()).onShowHistogramMode(e);
                        }
                    };
                    button = addToggleButton(action,
                            ResImg.loadIcon("i_measure_histogram.png"),
                            ResImg.loadIcon("i_measure_histogram_s.png"),
                            ResImg.loadIcon("i_measure_histogram_h.png"),
                            ResImg.TIP_MEASURE_HISTOGRAM,
                            m_MeasurementButtons, isModeButton, "ResImg.TIP_MEASURE_HISTOGRAM");
            
        }
        // Drawing ------------------------------------------------------------------------------
        // Line and polyline
        action = new AbstractAction() {
            // A plain click uses draw type 3 if the corner menu last chose polyline and 1
            // otherwise. For example, after picking polyline, later clicks keep passing 3 until
            // the line item is picked again.
            @Override
            public void actionPerformed(ActionEvent e) {
                ((MainImageFrame) m_ImgOverviewListener.getSelectedMultiFrame()).onDrawMode(e, m_PolyLine ? 3 : 1);

            }
        };
        // Final for the same reason as dbutton: the corner-menu runnables change its state and
        // icons.
        final AbstractButton dl = addToggleButton(action,
                ResImg.loadIcon("i_draw_line.png"),
                ResImg.loadIcon("i_draw_line_s.png"),
                ResImg.loadIcon("i_draw_line_h.png"),
                ResImg.TIP_DRAW_LINE,
                m_DrawingButtons, isModeButton, "ResImg.TIP_DRAW_LINE");
            // Same corner-menu rule as the length button: a press held longer than 500 ms, or a
            // release past 25 px in both directions, opens the line/polyline choice.
            MouseListener ml = new MouseAdapter() {
                long down;

                @Override
                public void mousePressed(MouseEvent me) {
                    down = me.getWhen();
                }

                @Override
                public void mouseReleased(MouseEvent me) {

                    if (me.getWhen() - down > 500 || (me.getX() > 25 && me.getY() > 25)) {
                        final JPopupMenu pop = new JPopupMenu();
                        final JMenuItem it1 = new JMenuItem(ResImg.TIP_DRAW_LINE, RomexisToolBar.getScaledIcon((ResImg.loadIcon("i_draw_line.png"))));
                        it1.addActionListener(new ActionListener() {

                            @Override
                            public void actionPerformed(ActionEvent ae) {
                                SwingUtilities.invokeLater(new Runnable() {

                                    @Override
                                    public void run() {

                                        // As with the length menu, selecting the button by code
                                        // does not run its action. onDrawMode is therefore called
                                        // with an explicit draw type 1.
                                        dl.setSelected(true);
                                        dl.setIcon(ResImg.loadIcon("i_draw_line.png"));
                                        dl.setSelectedIcon(ResImg.loadIcon("i_draw_line_s.png"));
                                        ((MainImageFrame) m_ImgOverviewListener.getSelectedMultiFrame()).onDrawMode(new ActionEvent(dl, ae.getID(), dl.getActionCommand()), 1);
                                        // Set after the mode call, which already received the
                                        // explicit type; the flag only affects later plain clicks
                                        // on the button.
                                        m_PolyLine = false;
                                    }
                                });
                            }
                        });
                        final JMenuItem it2 = new JMenuItem(ResImg.TIP_DRAW_POLYLINE, RomexisToolBar.getScaledIcon(ResImg.loadIcon("i_draw_polyline.png")));
                        it2.addActionListener(new ActionListener() {

                            @Override
                            public void actionPerformed(ActionEvent ae) {
                                // The polyline item defers its changes the same way: polyline
                                // icons, draw type 3, then m_PolyLine set to true.
                                javax.swing.SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {

                                        dl.setSelected(true);
                                        dl.setIcon(ResImg.loadIcon("i_draw_polyline.png"));
                                        dl.setSelectedIcon(ResImg.loadIcon("i_draw_polyline_s.png"));
                                        ((MainImageFrame) m_ImgOverviewListener.getSelectedMultiFrame()).onDrawMode(new ActionEvent(dl, ae.getID(), dl.getActionCommand()), 3);
                                        m_PolyLine = true;
                                    }
                                });
                            }
                        });
                        pop.add(it1);
                        pop.add(it2);
                        // Popup anchor matches the length tool's menu, offset 25 px into the
                        // button.
                        pop.show((Component) me.getSource(), 25, 25);
                    }
                }
            };

        // Stored under the same client property key as the length button, so both buttons share
        // one mechanism for their corner menus.
        dl.putClientProperty("Romexis.cornerMenu", ml);

        // Horizontal line
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ((MainImageFrame) m_ImgOverviewListener.getSelectedMultiFrame()).onDrawMode(e, 31);
            }
        };
        // Horizontal, vertical and arrow tools pass fixed draw types 31, 41 and 2 to onDrawMode.
        AbstractButton abtn = addToggleButton(action,
                ResImg.loadIcon("i_draw_horiz_line.png"),
                ResImg.loadIcon("i_draw_horiz_line_s.png"),
                ResImg.loadIcon("i_draw_horiz_line_h.png"),
                ResImg.TIP_DRAW_HORIZ_LINE,
                m_DrawingButtons, isModeButton, "ResImg.TIP_DRAW_HORIZ_LINE");
        // Vertical line
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ((MainImageFrame) m_ImgOverviewListener.getSelectedMultiFrame()).onDrawMode(e, 41);
            }
        };
        abtn = addToggleButton(action,
                ResImg.loadIcon("i_draw_vert_line.png"),
                ResImg.loadIcon("i_draw_vert_line_s.png"),
                ResImg.loadIcon("i_draw_vert_line_h.png"),
                ResImg.TIP_DRAW_VERT_LINE,
                m_DrawingButtons, isModeButton, "ResImg.TIP_DRAW_VERT_LINE");
        // Arrow
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ((MainImageFrame) m_ImgOverviewListener.getSelectedMultiFrame()).onDrawMode(e, 2);
            }
        };
        abtn = addToggleButton(action,
                ResImg.loadIcon("i_draw_arrow.png"),
                ResImg.loadIcon("i_draw_arrow_s.png"),
                ResImg.loadIcon("i_draw_arrow_h.png"),
                ResImg.TIP_DRAW_ARROW,
                m_DrawingButtons, isModeButton, "ResImg.TIP_DRAW_ARROW");

        // Polyline
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ((MainImageFrame) m_ImgOverviewListener.getSelectedMultiFrame()).onDrawMode(e, 3);
            }
        };
        
        
        // Spline curve
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ((MainImageFrame) m_ImgOverviewListener.getSelectedMultiFrame()).onDrawMode(e, 5);
            }
        };
        // Spline, rectangle, ellipse and text tools pass fixed draw types 5, 8, 6 and 11.
        abtn = addToggleButton(action,
                ResImg.loadIcon("i_draw_spline.png"),
                ResImg.loadIcon("i_draw_spline_s.png"),
                ResImg.loadIcon("i_draw_spline_h.png"),
                ResImg.TIP_DRAW_SPLINE,
                m_DrawingButtons, isModeButton, "ResImg.TIP_DRAW_SPLINE");
        // Rect
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ((MainImageFrame) m_ImgOverviewListener.getSelectedMultiFrame()).onDrawMode(e, 8);
            }
        };
        abtn = addToggleButton(action,
                ResImg.loadIcon("i_draw_rectangle.png"),
                ResImg.loadIcon("i_draw_rectangle_s.png"),
                ResImg.loadIcon("i_draw_rectangle_h.png"),
                ResImg.TIP_DRAW_RECT,
                m_DrawingButtons, isModeButton, "ResImg.TIP_DRAW_RECT");
        // Ellipse
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ((MainImageFrame) m_ImgOverviewListener.getSelectedMultiFrame()).onDrawMode(e, 6);
            }
        };
        abtn = addToggleButton(action,
                ResImg.loadIcon("i_draw_ellipse.png"),
                ResImg.loadIcon("i_draw_ellipse_s.png"),
                ResImg.loadIcon("i_draw_ellipse_h.png"),
                ResImg.TIP_DRAW_ELLIPSE,
                m_DrawingButtons, isModeButton, "ResImg.TIP_DRAW_ELLIPSE");
        // Text
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ((MainImageFrame) m_ImgOverviewListener.getSelectedMultiFrame()).onDrawMode(e, 11);
            }
        };
        abtn = addToggleButton(action,
                ResImg.loadIcon("i_draw_text.png"),
                ResImg.loadIcon("i_draw_text_s.png"),
                ResImg.loadIcon("i_draw_text_h.png"),
                ResImg.TIP_DRAW_TEXT,
                m_DrawingButtons, isModeButton, "ResImg.TIP_DRAW_TEXT");
        // Select annotation
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ((MainImageFrame) m_ImgOverviewListener.getSelectedMultiFrame()).onSelectAnnotationMode(e);
            }
        };
        // Kept in a field, unlike most tools, so other code can change the select-annotation
        // toggle directly.
        m_SelectAnnotationButton = addToggleButton(action,
                ResImg.loadIcon("i_select_object.png"),
                ResImg.loadIcon("i_select_object_s.png"),
                ResImg.loadIcon("i_select_object_h.png"),
                ResImg.TIP_SELECT_ANNOTATION,
                m_DrawingButtons, isModeButton, "ResImg.TIP_SELECT_ANNOTATION");
        // Delete selected
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ((MainImageFrame) m_ImgOverviewListener.getSelectedMultiFrame()).onDeleteSelected(e);
            }
        };
        // Delete-selected is created as a mode toggle in the drawing group; its action calls
        // onDeleteSelected on the selected frame.
        button = addToggleButton(action,
                ResImg.loadIcon("i_delete_selected.png"),
                ResImg.loadIcon("i_delete_selected_s.png"),
                ResImg.loadIcon("i_delete_selected_h.png"),
                ResImg.L_DELETE_SELECTED_ANNOTATIONS,
                m_DrawingButtons, isModeButton, "ResImg.L_DELETE_SELECTED_ANNOTATIONS");
        // Show annotations
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ((MainImageFrame) m_ImgOverviewListener.getSelectedMultiFrame()).onShowAnnotationsMode(e);
            }
        };
        // From here until it is reset, buttons are added as non-mode toggles, so they show
        // visibility on or off rather than joining the exclusive tool set.
        isModeButton = false;    // Visibility toggles are not mode buttons
        m_ButtonShowAnnotations = addToggleButton(action,
                ResImg.loadIcon("i_show_annotations.png"),
                ResImg.loadIcon("i_show_annotations_s.png"),
                ResImg.loadIcon("i_show_annotations_h.png"),
                ResImg.TIP_SHOW_ANNOTATIONS,
                m_DrawingButtons, isModeButton, "ResImg.TIP_SHOW_ANNOTATIONS");
        // Sets the inherited flag before syncing the button, so the toggle and the frame state
        // both start with annotations shown.
        m_ShowAnnotations = true;
        m_ButtonShowAnnotations.setSelected(m_ShowAnnotations);
        // Show measurements
        if (!SMILEDESIGN) {
            action = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    ((MainImageFrame) m_ImgOverviewListener.getSelectedMultiFrame()).onShowMeasurementsMode(e);
                }
            };
            m_ButtonShowMeasurements = addToggleButton(action,
                    ResImg.loadIcon("i_show_measurements.png"),
                    ResImg.loadIcon("i_show_measurements_s.png"),
                    ResImg.loadIcon("i_show_measurements_h.png"),
                    ResImg.TIP_SHOW_MEASUREMENTS,
                    m_MeasurementButtons, isModeButton, "ResImg.TIP_SHOW_MEASUREMENTS");
            // Uses m_ShowAnnotations, which is true at this point, so measurements also start
            // shown.
            m_ButtonShowMeasurements.setSelected(m_ShowAnnotations);
        }
        // Free hand line
        isModeButton = true;
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ((MainImageFrame) m_ImgOverviewListener.getSelectedMultiFrame()).onSketchMode(e);
            }
        };
        button = addToggleButton(action,
                ResImg.loadIcon("i_draw_free_line.png"),
                ResImg.loadIcon("i_draw_free_line_s.png"),
                ResImg.loadIcon("i_draw_free_line_h.png"),
                ResImg.TIP_DRAW_FREE_LINE,
                m_DrawingButtons, isModeButton, "ResImg.TIP_DRAW_FREE_LINE");
      
        /* Second opinion buttons */

        // Tooth Parts
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                RxLogWriter.LOG.debug("Second opinion Tooth Parts button pressed");
                AbstractButton button = (AbstractButton) e.getSource();
                boolean bSelected = button.isSelected();
                // Tooth parts passes no category list and type 2. The toggle's current selected
                // state is the visibility to apply, and the frame is repainted afterwards to show
                // the change.
                setSecondOpinionAnnotationVisibility(null, null, bSelected, 2);
                repaintFrame();
            }
        };
        m_ToothPartsButton = addToggleButton(action,
                ResImg.loadIcon("i_tooth_parts.png"),
                ResImg.loadIcon("i_tooth_parts_S.png"),
                null, // No rollover icon
                ResImg.TIP_TOOTH_PARTS,
                m_SecondOpinionButtons, false, "ResImg.TIP_TOOTH_PARTS");

        // Bone levels
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                RxLogWriter.LOG.debug("Second opinion Bone Levels button pressed");
                AbstractButton button = (AbstractButton) e.getSource();
                boolean bSelected = button.isSelected();
                // Bone levels limits the change to one category, the ID returned by
                // SecondOpinionTools.getBoneLevelsCategoryID, and uses type 1.
                LinkedList<Integer> affectedCategoryIDs = new LinkedList<>();
                affectedCategoryIDs.add(SecondOpinionTools.getBoneLevelsCategoryID());
                setSecondOpinionAnnotationVisibility(null, affectedCategoryIDs, bSelected, 1);
                repaintFrame();
            }
        };
        m_BoneLevelsButton = addToggleButton(action,
                ResImg.loadIcon("i_bone_levels.png"), 
                ResImg.loadIcon("i_bone_levels_S.png"),
                null, // No rollover icon
                ResImg.TIP_BONE_LEVELS,
                m_SecondOpinionButtons, false, "ResImg.TIP_BONE_LEVELS");
        // Starts selected, while tooth parts starts unselected, so the two second-opinion overlays
        // begin in different states.
        m_BoneLevelsButton.setSelected(true);

        // Show annotations
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                AbstractButton source = (AbstractButton) e.getSource();
                boolean bSelected = source.isSelected();
                RxLogWriter.LOG.info ("Second Opinion annotations visibility " + (bSelected?"on":"off"));
                // Every image control of this frame gets the new visibility. The state is also
                // stored in m_ShowSecondOpinionAnnotations before the repaint.
                for(ImageControl ctrl : m_ImageControls) {
                    ctrl.setShowSecondOpinionAnnotationsMode(bSelected);
                }
                m_ShowSecondOpinionAnnotations = bSelected;
                repaintFrame();
            }
        };
        m_SecondOpinionShowAnnotationsButton = addToggleButton(action,
                ResImg.loadIcon("i_show_annotations.png"),
                ResImg.loadIcon("i_show_annotations_s.png"),
                null, // No rollover icon
                ResImg.TIP_SHOW_ANNOTATIONS,
                m_SecondOpinionButtons, false, "ResImg.TIP_SHOW_ANNOTATIONS");
        // Starts selected, matching second-opinion annotations being shown by default.
        m_SecondOpinionShowAnnotationsButton.setSelected(true);

        // SO annotation select mode
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                AbstractButton source = (AbstractButton) e.getSource();
                boolean bSelected = source.isSelected();
                // Turns second-opinion selection on or off for all image controls of this frame;
                // there is no repaint here.
                for(ImageControl ctrl : m_ImageControls) {
                    ctrl.setSOAnnotationSelectionMode(bSelected);
                }
            }
        };
        // The only second-opinion button created as a mode button, because it changes how clicks
        // on the image behave.
        m_SecondOpinionSelectAnnotationsButton = addToggleButton(action,
                ResImg.loadIcon("i_select_object.png"),
                ResImg.loadIcon("i_select_object_s.png"),
                null, // No rollover icon
                ResImg.TIP_SELECT_ANNOTATION,
                m_SecondOpinionButtons, true, "ResImg.TIP_SELECT_ANNOTATION");

        // Trash button
        action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                RxLogWriter.LOG.debug("Second opinion Trash button pressed");
                onDeleteSoAnnotations();
            }
        };
        // A plain button built with addButton, because deleting is a single action with no
        // selected state.
        m_SecondOpinionTrashButton = addButton(action, 
                ResImg.loadIcon("i_trash_large.png"), 
                ResImg.loadIcon("i_trash_large_S.png"),
                null, // No rollover icon
                ResImg.L_DELETE_SELECTED,
                m_SecondOpinionButtons, false, "ResImg.TIP_SO_DELETE_SELECTED");

        // Implant library and properties dialog buttons, only with either licensed feature
        if(m_App.isFeatureLicensed(126) || 
                m_App.isFeatureLicensed(104)) {
            // Opens or closes the implant library dialog according to the toggle's state, showing
            // a wait cursor while that call runs.
            action = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    XRayModule xRayModule = null;
                    Cursor cc = null, cc2 = null;                  
                    // When the current module exists but is not an XRayModule, the action returns
                    // without touching the dialog. When m_App or its module is null, it continues
                    // without changing any cursor.
                    if(m_App != null) {
                        IRxModule mod2 = m_App.getCurrentModule();
                        if(mod2 != null) 
                        {
                            if(!(mod2 instanceof XRayModule))
                                return;
                            xRayModule = (XRayModule)mod2;
                        }
                    }
                    if(xRayModule != null) {
                        // Saves both the main panel's cursor and the selected image control's
                        // cursor before setting them to the wait cursor, so they can be restored
                        // afterwards.
                        cc = xRayModule.getMainPanel().getCursor();
                        cc2 = getSelectedImageControl().getCursor();
                        xRayModule.getMainPanel().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        getSelectedImageControl().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    }
                    // The toggle is passed as the source before the visibility call, so the
                    // controller knows which button to keep in step with the dialog.
                    m_ImplantActionControl.setImplantLibSource(m_ImplantDlgButton);
                    m_ImplantActionControl.setImplantLibDlgVisible(m_ImplantDlgButton.isSelected());
                    if(xRayModule != null) {
                        // Each saved cursor is restored only if it was non-null.
                        if (cc != null) xRayModule.getMainPanel().setCursor(cc);
                        if (cc2 != null) getSelectedImageControl().setCursor(cc2);
                    }
                }
            };
            m_ImplantDlgButton = addToggleButton(action,
                    ResImg.loadIcon("i_implant_library.png"),
                    ResImg.loadIcon("i_implant_library_s.png"),
                    ResImg.loadIcon("i_implant_library_h.png"),
                    ResImg.L_IMPLANT_LIBRARY,
                    m_ImplantButtons, isModeButton, "ResImg.L_IMPLANT_LIBRARY");

            action = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // If the controller refuses to show the properties dialog and returns false,
                    // the toggle is deselected so its state matches the dialog.
                    m_ImplantActionControl.setImplantPropSource(m_ImplantPropDlgButton);
                    if(!m_ImplantActionControl.setImplantPropDlgVisible(m_ImplantPropDlgButton.isSelected())) {
                        m_ImplantPropDlgButton.setSelected(false); // revert the button state
                    }
                }
            };
            // Second implant button, also created only under the licence check and added to
            // m_ImplantButtons.
            m_ImplantPropDlgButton = addToggleButton(action,
                ResImg.loadIcon("i_implant_properties_dlg.png"),  
                ResImg.loadIcon("i_implant_properties_dlg_s.png"), 
                ResImg.loadIcon("i_implant_properties_dlg_h.png"),
                ResImg.L_IMPLANT_PROPERTIES,
                m_ImplantButtons, isModeButton, "ResImg.L_IMPLANT_PROPERTIES");
        }
        
        // In smile design the generic implant tool goes first in the drawing group, and the
        // remaining measurement buttons are appended. Calibration, profile, histogram and
        // show-measurements were never created, so what moves is whatever angle and length put
        // into the list. Clearing the list afterwards leaves a single combined group.
        if(SMILEDESIGN) {
            m_DrawingButtons.add(0, m_GenericImplantButton);
            for(AbstractButton btn:m_MeasurementButtons) {
                m_DrawingButtons.add(btn);
            }
            m_MeasurementButtons.clear();
        }
    }
}
