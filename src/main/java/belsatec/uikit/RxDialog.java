/*
 * Builds a base for borderless, rounded Swing dialogs; subclasses supply the body, the OK handler
 * and a help code. Each full constructor chooses the owner window, which may be a showing
 * always-on-top WindowGlue frame, and then runs initDlg. initDlg creates one outer panel with
 * custom painting, an optional title bar with a close button, and a hidden help line; after that,
 * getContentPane and both add methods send every child into that outer panel. The button helpers
 * append an OK/Cancel row whose actions set m_ReturnValue before calling onOK or onCancel, and the
 * window-closing adapter and the close button end the dialog the same way as Cancel. Showing a
 * modal dialog clears its owner's always-on-top flag, which hiding or dispose puts back, and the
 * static m_DialogTitle is shared by every instance as the window title.
 */
package belsatec.uikit;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.FocusManager;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.text.JTextComponent;

import belsatec.res.ui.ResUI;
import belsatec.tools.RxHelp;
import belsatec.tools.UsageTrackingTools;

import cyrerex.LAFConstants;
import cyrerex.RomexisLAFUtil;
import cyrerex.RomexisLookAndFeel;
import cyrerex.WindowGlue;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

import sellemex.tools.ImageTools;

/**
 * Helper abstract class that supports the most common features of typical RomexisLib
 * dialogs.
 * The following things are taken care about:
 * <ul>
 *  <li>An ok and cancel button can be added. Buttons are created in function
 *  "createOkCancelButtons". When overwriting, a custom panel can be created.
 *  <li>Between the title and the main body an optional
 *  panel for help text displays is added.
 * </ul>
 */
public abstract class RxDialog extends JDialog
{
	/**
	 * Serial ID.
	 */
	private static final long serialVersionUID = 1L;

	/** return value OK pressed.          */
	public static final int IDOK     = 0;
	/** return value cancel pressed.      */
	public static final int IDCANCEL = 2;
	/** return value other button pressed.  */
	public static final int IDOTHER = 3;

	/** A static string that defines the title used for all created dialogs. */
	public static final String ROMEXIS_TITLE = "Romexis";

	/** A static string that defines the title used in the viewer. */
	public static final String VIEWER_TITLE = "Romexis Viewer";

	/** A static string that defines the title used for all calibration app created dialogs **/
	public static final String CALIB_APP_TITLE = "Device Tool";

	/** A static string that defines the default title used for all created dialogs. */
	public static final String DEFAULT_TITLE = ROMEXIS_TITLE;

	/** A static string that defines the dialog title used in message boxes. */
	public static String m_DialogTitle = DEFAULT_TITLE;

	/** Height of the title bar. */
	protected static final int TITLEBAR_HEIGHT = 30;

	/** Contains the value returned after the dialog was closed. */
	protected int m_ReturnValue = IDOK;
	/** If true the help button is displayed on the left side. */
	private static boolean m_HelpEnabled  = true;

	/** Normally should be false, only used when last button doesn't have focus last time a field is changed. */
	protected boolean       m_bIsDirty = false;
	/** Array with dialog fields. Must be initialized in the derived dialogs */
	protected JComponent[]  m_Fields = null;

	/**
	 * Created by createOkButton, so it stays null until one of the button-panel helpers has run;
	 * the OK and Cancel fields are replaced each time those helpers run.
	 */
	protected JButton     m_ButtonOK;
	protected JButton     m_ButtonCancel;
	/**
	 * Set only by createButtonPanelWithHelp, so it is null for dialogs whose button row has no
	 * help button.
	 */
	protected AbstractButton m_ButtonHelp;
	/**
	 * Read by initDlg to fill the help label; the constructors shown assign nothing to it before
	 * initDlg, so the help panel begins hidden until setHelpText supplies text.
	 */
	private String          m_HelpText;
	/**
	 * Body title shown in the title label, kept apart from the window title, which comes from the
	 * shared m_DialogTitle.
	 */
	private String          m_Title;
	protected JPanel  m_HelpPanel;
	protected JLabel  m_HelpLabel;
	/**
	 * Null when initDlg built no title panel; setTitle and setVisible test it to decide whether a
	 * title label must be kept up to date.
	 */
	protected JLabel  m_TitleLabel;

	// LAF fields
	private boolean m_LargeTitle;
	/**
	 * Fixed by the constructor; selects the dark colours and the docked look for added children,
	 * and together with m_LargeTitle it selects the blurred screen backdrop.
	 */
	private boolean m_IsBlack;
	private boolean m_Focusable;
	/**
	 * Both flags are set by initDlg only after setOpacity and setShape succeed, so they stay false
	 * when fades are disabled or the platform rejects per-window shapes.
	 */
	private boolean m_TransparencySupported;
	private boolean m_ShapeSupported;
	/**
	 * Checked by initDlg; because initDlg runs inside the constructor after the field
	 * initializers, the value is already true when it is read.
	 */
	private boolean m_AddTitlePanel = true;

	/**
	 * Blurred capture of the screen around the dialog, taken once by the outer panel's paint and
	 * reused on every repaint until dispose clears it.
	 */
	private BufferedImage m_ScreenBackground;

	/**
	 * Created by initDlg and then returned by getContentPane, so code that adds to the content
	 * pane actually adds to this panel; it is null only for the no-argument constructor.
	 */
	public JPanel m_OutermostPanel;

	/**
	 * Null when the title is null, shorter than two characters, or the title panel is turned off;
	 * when present it also enables the painted title strip.
	 */
	public JPanel m_TitlePanel;
	/**
	 * Exists only together with m_TitlePanel; pressing it calls onCancel.
	 */
	public JButton m_CloseButton;

	/**
	 * Set by addCustomButtonsPanel before the buttons are built; when non-null,
	 * createOkCancelButtons places these buttons in front of OK and Cancel.
	 */
	private JComponent[] m_CustomButtons;

	/**
	 * Registered by initDlg and detached or reattached by disableClose and enableClose, which use
	 * this same instance so that removal finds it.
	 */
	protected RxAdapter m_CloseListener;

	//Deviation area
	public JPanel m_DeviationPanel;

	/**
	 * Assigned by createOkCancelPanel; setOpaque touches it only after that has happened.
	 */
	protected JPanel m_ButtonPanel;

	public float m_Transparency = 1.0f;


	//alignment image adjustment only
	boolean m_AdjustmentDlg;

	/**
	 * Dialog definition dependent on a parent frame.
	 * @see #RxDialog(java.awt.Frame, java.lang.String, boolean, boolean)
	 */
	public RxDialog( Frame frameOwner, String title, boolean modal )
	{
		// Passes isBlack true and, through the six-argument constructor, useTopmostFrame true.
		// This short form therefore yields a dark dialog with a small title that may be owned by
		// an always-on-top WindowGlue frame.
		this( frameOwner, title, modal, false, true );
		m_FrameOwner = frameOwner;
	}

	/**
	 * Dialog definition dependent on a parent dialog.
	 * @see #RxDialog(java.awt.Frame, java.lang.String, boolean, boolean)
	 */
	public RxDialog( Dialog owner, String title, boolean modal )
	{
		// Passes isBlack false, so dialogs owned by another dialog through this form are light and
		// have a small title.
		this( owner, title, modal, false, false );
	}

	/**
	 * Dialog definition dependent on a parent frame. Parent dialogs can use also this definition.
	 * @see #RxDialog(java.awt.Frame, java.lang.String, boolean, boolean)
	 */
	public RxDialog( Frame frameOwner, String title, boolean modal, boolean largetitle )
	{
		// Chains with isBlack true and useTopmostFrame true, like the three-argument frame
		// constructor.
		this( frameOwner, title, modal, largetitle, true );
		m_FrameOwner = frameOwner;
	}

	/**
	 * Uses setLocationRelativeTo(component) to show the dialog in the use window's center.
	 *
	 * @param owner Owner window.
	 * @param title Frame title.
	 * @param modal If true the dialog will be opened modal.
	 * @param largetitle If true a title-panel with a large title is shown.
	 */
	public RxDialog( Window owner, String title, boolean modal, boolean largetitle )
	{
		// The static type Window selects the Window constructor, so the owner may be replaced by
		// an always-on-top glue frame, and the dialog is light.
		this( owner, title, modal, largetitle, false );
		if (owner instanceof Frame)
			m_FrameOwner = (Frame)owner;
	}

	/**
	 * Dialog definition dependent on a parent frame. Parent dialogs can use also this definition.
	 * @see #RxDialog(java.awt.Frame, java.lang.String, boolean, boolean)
	 */
	public RxDialog( Dialog owner, String title, boolean modal, boolean largetitle )
	{
		this( owner, title, modal, largetitle, false );
	}

	/**
	 * Return a on top window if one is found in the window glue
	 * @param f Owner frame.
	 * @return Owner frame or WindowGlue owner.
	 */
	private static Frame getOnTopper(
		Frame f )
	{
		// Returns the first showing always-on-top WindowGlue frame in place of the given owner, so
		// the new dialog is owned by the window that stays above the rest. With no such frame, or
		// an empty glue list, f is returned unchanged.
		JFrame topFrame = getFirstAlwaysOnTopGlueFrame();
		if (topFrame != null)
		{
			RxLogWriter.LOG
				.debug("RxDialog:constructor:getOnTopper:returning always on top WindowGlue Frame: '"
					+ topFrame.getName() + "'");
			return topFrame;
		}
		return f;
	}

	/**
	 * Return a on top window if one is found in the window glue
	 * @param f Owner window.
	 * @return Owner window or WindowGlue owner.
	 */
	private static Window getOnTopper(
		Window f )
	{
		// Same lookup as the Frame version; the Frame overload lets the Frame constructors keep
		// calling the Frame-owned JDialog constructor, while this one serves the Window
		// constructor.
		JFrame topFrame = getFirstAlwaysOnTopGlueFrame();
		if (topFrame != null)
		{
			RxLogWriter.LOG
				.debug("RxDialog:constructor:getOnTopper:returning always on top WindowGlue Window: '"
					+ topFrame.getName() + "'");
			return topFrame;
		}
		return f;
	}

	private static JFrame getFirstAlwaysOnTopGlueFrame()
	{
		// Walks the glues in list order, so the earliest qualifying frame wins; glues without a
		// frame are only logged and skipped.
		for (WindowGlue wg : WindowGlue.m_Glues)
		{
			JFrame frame = wg.getJFrame();
			if (frame != null)
			{
				if (frame.isShowing() && frame.isAlwaysOnTop())
				{
					return frame;
				}
			} else
			{
				RxLogWriter.LOG
					.warn("WindowGlue with JFrame null found, this should not happen.");
			}
		}
		return null;
	}

	/**
	 * Dialog definition dependent on a parent frame.
	 * @param frameOwner Owner frame.
	 * @param title Frame title.
	 * @param modal If true the dialog will be opened modal.
	 * @param largetitle If true a title-panel with a large title is shown.
	 */
	public RxDialog( Frame frameOwner, String title, boolean modal, boolean largetitle, boolean isBlack )
	{
		this( frameOwner, title, modal, largetitle, isBlack, true );
	}

	/**
	 * Dialog definition dependent on a parent frame.
	 * @param frameOwner Owner frame.
	 * @param title Frame title.
	 * @param modal If true the dialog will be opened modal.
	 * @param largetitle If true a title-panel with a large title is shown.
	 * @param useTopmostFrame If true a showing always on top WindowGlue frame is used as owner.
	 */
	public RxDialog(
		Frame frameOwner,
		String title,
		boolean modal,
		boolean largetitle,
		boolean isBlack,
		boolean useTopmostFrame )
	{
		// The owner passed to super may be the glue frame, while m_FrameOwner keeps the caller's
		// frame for centring and for the always-on-top bookkeeping. The window title is the shared
		// m_DialogTitle; title only feeds the title label.
		super( useTopmostFrame ? getOnTopper( frameOwner )
			: frameOwner, m_DialogTitle, modal );
		this.m_LargeTitle = largetitle;
		this.m_IsBlack = isBlack;
		this.m_FrameOwner = frameOwner;

		// initDlg runs inside the constructor, before any subclass field initializers have run, so
		// subclass overrides of methods it calls see those fields at their default values.
		initDlg( frameOwner, title );
	}

	/**
	 * Dialog definition dependent on an arbitrary window.
	 * @param frameOwner Owner window which can be any window object. If it is of type frame, a link to it is kept in m_FrameOwner.
	 * @param title Frame title.
	 * @param modal If true the dialog will be opened modal.
	 * @param largetitle If true a title-panel with a large title is shown.
	 */
	public RxDialog( Window frameOwner, String title, boolean modal, boolean largetitle, boolean isBlack )
	{
		// Unlike the Frame constructors, this one always consults the glue frames; the boolean
		// modal is mapped onto an explicit modality type.
		super( getOnTopper( frameOwner ), m_DialogTitle,
			modal ? Dialog.ModalityType.APPLICATION_MODAL
				: Dialog.ModalityType.MODELESS );
		this.m_LargeTitle = largetitle;
		this.m_IsBlack = isBlack;

		if (frameOwner instanceof Frame)
			this.m_FrameOwner = (Frame)frameOwner;

		initDlg( frameOwner, title );
	}

	/**
	 * Dialog definition dependent on a parent dialog.
	 * @param owner Owner dialog.
	 * @param title Dialog title.
	 * @param modal If true the dialog will be opened modal.
	 * @param largetitle If true a title-panel with a large title is shown.
	 */
	public RxDialog( Dialog owner, String title, boolean modal, boolean largetitle, boolean isBlack )
	{
		// Never replaced by a glue frame; storing m_DialogOwner lets setVisible lift and later
		// restore that dialog's always-on-top flag.
		super( owner, m_DialogTitle, modal );
		this.m_DialogOwner = owner;

		this.m_LargeTitle = largetitle;
		this.m_IsBlack = isBlack;

		initDlg( owner, title );
	}

	/**
	 * Skips initDlg, so no outer panel, listeners or title exist; getContentPane and add then fall
	 * back to plain JDialog behaviour.
	 */
	public RxDialog()
	{
	}

	/**
	 * Resets opacity, shape and background when the dialog gets decorated.
	 */
	@Override
	public void setUndecorated(boolean flag)
	{
		// A dialog cannot become decorated while it has opacity below 1, a shape or a translucent
		// background, so these are reset first when flag is false; when flag is true only the
		// superclass call runs.
		if (!flag)
		{
			setOpacity(1.0f);
			setShape(null);
			setBackground(Color.WHITE);
		}
		super.setUndecorated(flag);
	}

	/**
	 * Position the window in the center the owner frame
	 */
	@Override
	public void setLocationRelativeTo(Component c)
	{
		// A known frame owner always wins over c, so callers that need another reference component
		// must use setLocationRelativeToComponent; initDlg and resizeDlg also go through this
		// rule.
		if (m_FrameOwner != null)
			super.setLocationRelativeTo(m_FrameOwner);
		else
			super.setLocationRelativeTo(c);
	}

	/**
	 * When one needs to override the relative position we often need to
	 * be able to use the regular setLocationRelativeTo even though we
	 * have FrameOwner defined.
	 * Position the window in the center of the given component.
	 */
	public void setLocationRelativeToComponent(Component parent)
	{
		// A null parent is ignored here, so the dialog keeps its position instead of being centred
		// on the screen.
		if (parent != null)
		{
			super.setLocationRelativeTo(parent);
		}
	}

	/**
	 * Stores the focusable flag and applies it to the window state.
	 */
	@Override
	public void setFocusable(boolean focusable)
	{
		// Maps component focusability onto window focus, so false keeps the whole dialog from
		// taking keyboard focus when shown.
		m_Focusable = focusable;
		setFocusableWindowState(focusable);
	}

	@Override
	public Container getContentPane()
	{
		// Before initDlg has built the outer panel, the real content pane is returned; initDlg
		// relies on this at its start, when it captures that pane to hold the outer panel.
		if (m_OutermostPanel != null)
		{
			return m_OutermostPanel;
		} else
		{
			return getRootPane().getContentPane();
		}
	}

	/**
	 * Create a MouseMotionAdapter which permits to move the dialog
	 */
	private MouseMotionAdapter createMouseMotionAdapter()
	{
		// Lets the undecorated dialog be dragged. mouseMoved stores the pointer's screen position
		// and the dialog location while the pointer is over the outer panel; during a drag no move
		// events arrive, so both values stay fixed and every drag event recomputes the location
		// from them.
		return new MouseMotionAdapter()
		{
			int nLocX = 0;
			int nLocY = 0;
			Point orig = null;
			Point loca = null;

			// Remember pointer and dialog position
			@Override
			public void mouseMoved(MouseEvent me)
			{
				// Outside the outer panel the start point is cleared, which disables dragging
				// until the pointer moves back in.
				if (m_OutermostPanel.getBounds().contains(me.getPoint()))
				{
					// Book keeping
					Point conv = new Point(me.getPoint());
					SwingUtilities.convertPointToScreen(conv, m_OutermostPanel);
					orig = conv;
					loca = getLocation();
				} else
				{
					orig = null;
				}
			}

			// Drag Dialog to its new location
			@Override
			public void mouseDragged(MouseEvent me)
			{
				Point conv = new Point(me.getPoint());
				SwingUtilities.convertPointToScreen(conv, m_OutermostPanel);
				Point curp = conv;

				if (orig != null)
				{
					// Deferred to the event queue; orig is checked again because a later
					// mouseMoved may have cleared it before this runs.
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							if (orig != null)
							{
								// The new position is the stored location shifted by the pointer's
								// travel: stored (100,200), start (150,220) and current (160,230)
								// give (100-(150-160), 200-(220-230)) = (110,210).
								nLocX = (loca.x - (orig.x - curp.x));
								nLocY = (loca.y - (orig.y - curp.y));
								// Move window to this position
								setLocation(nLocX, nLocY);
							}
						}
					});
				}
			}
		};
	}

	/**
	 * Builds the undecorated dialog frame with its title and help panel.
	 * Called by the constructors.
	 */
	private void initDlg( Container owner, String title )
	{
		m_Focusable = true;
		m_Title = title; // must be here because used in several functions of derived class

		// Captured while m_OutermostPanel is still null, so this is the root pane's real content
		// pane; the outer panel is placed into it further down.
		Container content = getContentPane();
		content.setLayout( new BoxLayout( getContentPane(), BoxLayout.Y_AXIS ) );

		// Relative to parent frame
		setLocationRelativeTo( owner );
		// Goes through the override, so any global ResizeListener is removed; a subclass must call
		// setResizable(true) to get one.
		setResizable( false );

		m_CloseListener = new RxAdapter();
		addWindowListener( m_CloseListener );
		// The adapter sets IDCANCEL and calls onCancel when the window is asked to close.
		setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );

		// turn off mac window shadow if dialog is non modal
		JRootPane root = this.getRootPane();
		if (!this.isModal())
		{
			RxLogWriter.LOG
				.debug("RxDialog:initDlg:non modal dialog, turning off mac window shadow");
			root.putClientProperty( "Window.shadow", Boolean.FALSE );
		}

		// LAF - begin
		setUndecorated( true );
		if (m_IsBlack)
		{
			setBackground( LAFConstants.GREY6 );
			getContentPane().setBackground( LAFConstants.GREY6 );
		} else
		{
			getContentPane().setBackground( LAFConstants.BACKGROUND );
		}

		// Kept in a field so dispose can remove it and setVisible can create it again.
		m_MoveListener = createMouseMotionAdapter();

		addMouseMotionListener( m_MoveListener );

		m_ShapeSupported = false;
		m_TransparencySupported = false;
		// The shape is built from the current size, which is usually still empty this early; the
		// listener below replaces it on every resize. Any Throwable from setOpacity or setShape
		// leaves both flags false and the dialog rectangular.
		if (!UITools.isNoFades()) // { Disable rounded box when no fade are specified }
		{
			try
			{
				Shape shape = new RoundRectangle2D.Float( 0, 0, this.getWidth(),
					this.getHeight(), 8.0f, 8.0f );
				setOpacity( 1.0f ); // just to test if we can set opacity
				m_TransparencySupported = true;

				setShape(shape);

				m_ShapeSupported = true;
			} catch (Throwable e1)
			{
			}
		}

		if (m_ShapeSupported)
		{
			// Rebuilds the 8-pixel rounded outline from the new size so the clipped window keeps
			// matching its bounds; failures are ignored.
			this.addComponentListener(new ComponentAdapter()
			{
				public void componentResized(ComponentEvent ce)
				{
					Shape shape = null;

					shape = new RoundRectangle2D.Float( 0, 0, RxDialog.this
						.getWidth(), RxDialog.this.getHeight(), 8.0f, 8.0f );
					try
					{
						setShape(shape);
					} catch (Throwable e)
					{
					}
				}
			});
		}

		// { For some reason intrinsic rendering of oval field on mac does not
		// work when transparency flag applied }
		// { So manual rendering is use }
		m_OutermostPanel = new JPanel()
			{

				// Only this single-argument add left- and top-aligns the child for the vertical
				// BoxLayout and, for dark dialogs, applies the docked look to it.
				@Override
				public Component add( Component comp )
				{
					if (comp instanceof JComponent)
					{
						((JComponent)comp).setAlignmentX( JComponent.LEFT_ALIGNMENT );
						((JComponent)comp).setAlignmentY( JComponent.TOP_ALIGNMENT );

						if (m_IsBlack)
							PanelFactory
								.setDockedLookAndFeelToChildren( (JComponent)comp );
					}

					return super.add( comp );
				}

				@Override
				public void paint( Graphics g )
				{
					// Paints the background by hand because the panel is made non-opaque below;
					// the border and children are drawn afterwards by super.paint.
					Graphics2D g2d = (Graphics2D)g;
					int w = 0;
					int h = 0;
					Point p = null;

					// Only dark dialogs with a large title get the frosted backdrop; every other
					// dialog gets a solid fill.
					if (m_IsBlack && m_LargeTitle)
					{
						// Create real time screen capture and manipulate it
						if (m_ScreenBackground == null && RxDialog.this.isShowing())
						{
							try
							{
								Robot r = new Robot();

								w = RxDialog.this.getWidth();
								h = RxDialog.this.getHeight();
								p = RxDialog.this.getLocationOnScreen();

								// The capture reaches 50 pixels past each edge so that blurring
								// has source pixels beyond the border: a 400 by 300 dialog at
								// (300,200) captures 500 by 400 starting at (250,150).
								int offset = 50;

								int x = p.x - offset;
								int y = p.y - offset;

								Rectangle scr = new Rectangle( x, y, w + offset + offset, h + offset + offset );

								m_ScreenBackground = ImageTools
									.blurImage( r.createScreenCapture( scr ), 50, 2, 0 );

							} catch (Exception ex)
							{
								RxLogWriter.LOG.error( ex );
							}
						}

						if (m_ScreenBackground != null)
						{
							try
							{
								w = RxDialog.this.getWidth();
								h = RxDialog.this.getHeight();

								// Drawing at -50,-50 puts the captured pixel that lay under the
								// dialog's top-left corner at the panel origin.
								g.drawImage( m_ScreenBackground, -50, -50, null );

								// The old composite is saved and restored so the 85 percent alpha
								// of the tint does not carry over to the border and children
								// painted by super.paint.
								Composite oldc = ((Graphics2D)g).getComposite();

								// 0.85 change if dark or light
								g2d.setComposite( AlphaComposite.getInstance(
									AlphaComposite.SRC_OVER, 0.85f ) );
								if (m_IsBlack)
									g.setColor( LAFConstants.GREY6 );
								else
									g.setColor( Color.white );
								g.fillRect( 0, 0, w, h );

								((Graphics2D)g).setComposite( oldc );
							} catch (Exception ex)
							{
								RxLogWriter.LOG.error( ex );
							}
						}

					} else
					{
						// Solid fill over the whole panel, dark grey or white depending on the
						// theme.
						if (m_IsBlack)
							g.setColor( LAFConstants.grey7 );
						else
							g.setColor( Color.white );
						g.fillRect( 0, 0, this.getWidth(), this.getHeight() );
					}

					// Fill title bar background if widgetized
					if (!m_LargeTitle && m_TitlePanel != null
						&& m_AdjustmentDlg == false)
					{
						// Small-title dialogs with a title panel get a rounded strip 22 pixels
						// high painted behind the title bar, which serves as their title area in
						// place of a separator line.
						if (m_IsBlack)
						{
							g.setColor( LAFConstants.grey6 );
						} else
						{
							g.setColor( LAFConstants.BACKGROUND );
						}

						// The antialiasing hint stays set on this Graphics for the rest of paint,
						// including the children drawn by super.paint.
						g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING,
							RenderingHints.VALUE_ANTIALIAS_ON );

						g.fillRoundRect( 0, 0, this.getWidth(),
							22, 8, 8 );
					}

					// The border and children are painted over the background drawn above.
					super.paint( g );
				}
			};

		// Repaints on every move so the backdrop is drawn again at the new position; the cached
		// capture itself is not taken again.
		this.addComponentListener( new ComponentAdapter()
		{
			public void componentMoved( ComponentEvent e )
			{
				m_OutermostPanel.repaint();
			}
		} );

		m_OutermostPanel.setLayout( new BoxLayout( m_OutermostPanel,
			BoxLayout.Y_AXIS ) );
		m_OutermostPanel.setAlignmentX( JComponent.LEFT_ALIGNMENT );
		m_OutermostPanel.setAlignmentY( JComponent.TOP_ALIGNMENT );

		// content is the real pane captured above, so this add bypasses RxDialog.add and puts the
		// outer panel directly into the root pane.
		content.add( m_OutermostPanel );

		// Large titles get a 1-pixel rounded line with insets 10 top, 24 left, 24 bottom and 10
		// right; small ones get insets 0, 8, 8 and 4, so the title strip sits flush with the top.
		if (!m_AdjustmentDlg)
		{
			// if form dialog draw inside rounded box
			if (m_LargeTitle) // large dialog
			{
				final Border border1 = RoundedBorder.createRoundedBorder(
					8,
					1f,
					m_IsBlack ? LAFConstants.GREY5
						: LAFConstants.GREY2 );

				final Border border2 = BorderFactory.createEmptyBorder( 10, 24,
					24, 10 );
				final CompoundBorder cb = BorderFactory.createCompoundBorder(
					border1, border2 );
				m_OutermostPanel.setBorder( cb );

			} else // User manage border for widget
			{
				final Color border = (m_IsBlack ? LAFConstants.GREY4
					: LAFConstants.GREY2);
				final Color fill = m_IsBlack ? LAFConstants.grey6 : Color.white;

				final Border border1 = RoundedBorder.createRoundedBorder(
					8,
					1f,
					border );

				final Border border2 = BorderFactory.createEmptyBorder(
					0, 8, 8, 4 );
				final CompoundBorder cb = BorderFactory.createCompoundBorder(
					border1, border2 );

				m_OutermostPanel.setBorder( cb );
			}
		}

		// Non-opaque so Swing does not fill the panel before paint runs; the paint override
		// supplies the background.
		m_OutermostPanel.setOpaque( false );

		// A null title, or one with fewer than two characters, gets no title panel or close button
		// and leaves m_TitleLabel null; setTitle then puts the given text into the window title
		// instead.
		if ((m_AddTitlePanel) && (title != null) && (title.length() > 1))
		{
			m_TitlePanel = new JPanel();
			m_TitlePanel.setLayout( new BoxLayout( m_TitlePanel,
				BoxLayout.X_AXIS ) );
			if (m_IsBlack)
			{
				if (m_LargeTitle)
					m_TitlePanel.setBackground( LAFConstants.PANEL_BACKGROUND_DARK );
				else
					m_TitlePanel.setBackground( LAFConstants.grey6 );

			} else
			{
				m_TitlePanel.setBackground( LAFConstants.BACKGROUND );
			}

			m_TitlePanel.setOpaque( false );

			m_TitleLabel = new JLabel( title );
			m_TitleLabel.setOpaque( false );
			// Small titles sit between two glues and are therefore centred; large titles are
			// left-aligned at 24 points, with trailing glue pushing the close button to the right.
			if (!m_LargeTitle)
			{
				m_TitlePanel.add( Box.createHorizontalGlue() );
				m_TitleLabel.setFont( RomexisLookAndFeel.getMediumFont() );
				m_TitleLabel.setForeground( LAFConstants.CTA_BLUE_TINT );
			} else
			{
				m_TitleLabel.setFont( RomexisLookAndFeel.getFont().deriveFont(
					Font.PLAIN,
					24f ) );
				m_TitleLabel.setForeground( LAFConstants.HERO );
			}

			m_TitlePanel.add( m_TitleLabel );

			m_TitlePanel.add( Box.createHorizontalGlue() );

			// Create a close button
			AbstractAction closeaction = new AbstractAction()
			{
				@Override
				public void actionPerformed( ActionEvent ae )
				{
					onCancel();
				}
			};

			m_CloseButton = (JButton)ButtonFactory.createButton(
				closeaction,
				ResUI.loadImageIcon( "i_image_close_primary.png", m_IsBlack ),
				ResUI.loadImageIcon( "i_image_close_selected.png", m_IsBlack ),
				ResUI.loadImageIcon( "i_image_close_selected.png", m_IsBlack ),
				null,
				false,
				null,
				true );
			UsageTrackingTools.register( m_CloseButton, "Close" );

			if (m_LargeTitle)
			{
				// Alignment 1.0 puts the close button's bottom on the row's alignment line; small
				// titles instead give it 3 pixels of top padding.
				m_CloseButton.setAlignmentY( 1.0f );
				m_TitlePanel.add( m_CloseButton );
			} else
			{
				final Border border2 = BorderFactory.createEmptyBorder( 3, 0, 0, 0 );
				m_CloseButton.setBorder( border2 );

				m_TitlePanel.add( m_CloseButton );
			}

			m_OutermostPanel.add( m_TitlePanel );

			// Large titles get a 16-pixel gap and a 1-pixel matte line as separator; small titles
			// get only a 6-pixel gap, since their title area is the strip drawn in paint.
			if (m_LargeTitle)
			{

				m_OutermostPanel.add( Box.createVerticalStrut( 16 ) );

				JPanel line = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
				line.setOpaque( false );
				line.setBorder( BorderFactory.createMatteBorder( 1,
					0,
					0,
					0,
					m_IsBlack ? LAFConstants.GREY4 : LAFConstants.GREY2 ) );
				m_OutermostPanel.add( line );

			}
			// { Widgetized dialog the line is drawed by hand at title part painting}
			else
			{
				m_OutermostPanel.add( Box.createVerticalStrut( 6 ) );
			}
		}

		// The help panel is always added but stays hidden without text, which keeps its place
		// between title and body fixed for when setHelpText shows it.
		JPanel helpPanel = new JPanel();
		helpPanel.setLayout( new BoxLayout( helpPanel, BoxLayout.X_AXIS ) );
		helpPanel.setOpaque( false );
		helpPanel.setBorder( BorderFactory.createEmptyBorder( 8, 8, 2, 8 ) );

		m_HelpLabel = new JLabel();
		if (m_IsBlack)
			m_HelpLabel.setForeground( LAFConstants.WHITE69 );

		m_OutermostPanel.add( helpPanel );

		helpPanel.add( m_HelpLabel );

		if (m_HelpText != null)
		{
			m_HelpLabel.setText( m_HelpText );
		} else
		{
			helpPanel.setVisible( false );
		}

		m_HelpPanel = helpPanel;
	}

	@Override
	public Component add( Component comp )
	{
		// Before initDlg, m_OutermostPanel is null and JDialog behaviour applies. For dark dialogs
		// the docked look is applied here and again by the outer panel's own add.
		if (m_OutermostPanel != null)
		{
			if (comp instanceof JComponent && m_IsBlack)
				PanelFactory.setDockedLookAndFeelToChildren( (JComponent)comp );

			m_OutermostPanel.add( comp );
			return comp;
		} else
		{
			return super.add( comp );
		}
	}

	/**
	 * This form calls the panel's two-argument add, which the panel does not override, so no
	 * left/top alignment is set; the panel's BoxLayout takes no notice of the constraints.
	 */
	@Override
	public void add( Component comp, Object constraints )
	{
		if (m_OutermostPanel != null)
		{
			if (comp instanceof JComponent && m_IsBlack)
				PanelFactory.setDockedLookAndFeelToChildren( (JComponent)comp );

			m_OutermostPanel.add( comp, constraints );
		} else
		{
			super.add( comp, constraints );
		}
	}

	/**
	 * Touches only the outer panel and, once it is created, the button panel; the dialog window
	 * itself is left unchanged.
	 */
	public void setOpaque( boolean opaque )
	{
		if (m_OutermostPanel != null)
		{
			m_OutermostPanel.setOpaque( opaque );
		}

		if (m_ButtonPanel != null)
			m_ButtonPanel.setOpaque( opaque );
	}

	public void setTransparency( float alpha )
	{

	}

	/**
	 * Overwriten function which re-adds the move listener if needed
	 * and shows the dialog always on top.
	 */
	@Override
	public void setVisible( boolean flag )
	{
		// Needed because, sometime because of reuse, the listener is somehow
		// released
		if (getMouseMotionListeners().length == 0)
		{
			RxLogWriter.LOG.debug("Adding MouseMotionListener");
			// Needed for event: intercept click and drag
			m_MoveListener = createMouseMotionAdapter();
			addMouseMotionListener( m_MoveListener );
		}
		// Always requests always-on-top, so any dialog shown through the standard setVisible stays
		// above other windows.
		setVisible( flag, true );
	}

	public void setVisible( boolean flag, boolean setAlwaysOnTop )
	{
		// Reset label if case
		if (m_TitleLabel != null)
		{
			// The title colour is reset on every show and hide, undoing any colour set while the
			// dialog was in use.
			if (!m_LargeTitle)
				m_TitleLabel.setForeground( LAFConstants.CTA_BLUE_TINT );
			else
				m_TitleLabel.setForeground( LAFConstants.HERO );
		}

		// always release first if we cannot show and we have an owner set
		// cases arise when sub dialogs are opened while alwaysontop parent
		// then an event raise setVisible on false
		// we need to reset before disposing
		if (flag && isModal())
		{
			// A dialog owner takes precedence, and the frame owner is examined only when there is
			// no dialog owner; the flag records that the owner must later get its always-on-top
			// state back.
			if (m_DialogOwner != null)
			{
				if (m_DialogOwner.isAlwaysOnTop())
				{
					m_ownerWasOnTop = true;
					m_DialogOwner.setAlwaysOnTop( false );
				}
			} else if (m_FrameOwner != null
				&& m_FrameOwner.isAlwaysOnTop())
			{
				m_ownerWasOnTop = true;
				m_FrameOwner.setAlwaysOnTop( false );
			}
		}

		if (setAlwaysOnTop)
		{
			setAlwaysOnTop( true );
		}

		if (!flag)
		{
			// Hiding restores the owner's always-on-top flag at once instead of waiting for
			// dispose.
			resetOwnersAlwaysOnTopState();
		}

		// Make sure we bring the frame on top
		if (flag && !m_preventAlwaysOnTopRetryLogic)
		{
			// Started before super.setVisible because, for a modal dialog, that call blocks until
			// the dialog closes. After 200 ms the worker posts a request to raise the dialog
			// again, which the event queue still processes while the modal dialog is open. One
			// thread is started per show, and m_preventAlwaysOnTopRetryLogic turns this off.
			Thread waiter = new Thread( () ->
			{
				try
				{
					Thread.sleep( 200 );
				} catch (InterruptedException e)
				{
					RxLogWriter.LOG.catching( e );
				}
				SwingUtilities.invokeLater( () ->
				{

					// For show, set top again and bring to front
					if (setAlwaysOnTop)
					{
						RxLogWriter.LOG
							.debug("RxDialog:setVisible:Setting again to front and top");
						setAlwaysOnTop( true );
						toFront();
					}
				} );
			} );
			waiter.start();
		}

		super.setVisible( flag );
	}

	/**
	 * The ResizeListener is registered with the Toolkit and so receives mouse events from the
	 * whole application; it has to be removed, which setResizable(false) and dispose do.
	 */
	ResizeListener m_Listener = null;

	@Override
	public void setResizable( boolean resizable )
	{
		super.setResizable( resizable );

		if (resizable)
		{
			// At most one listener is registered per dialog; repeated calls with true reuse it.
			if (m_Listener == null)
			{
				m_Listener = new ResizeListener( this );
				Toolkit.getDefaultToolkit().addAWTEventListener( m_Listener,
					AWTEvent.MOUSE_EVENT_MASK
						| AWTEvent.MOUSE_MOTION_EVENT_MASK );
			}
		} else
		{
			if (m_Listener != null)
			{
				Toolkit.getDefaultToolkit().removeAWTEventListener( m_Listener );
				m_Listener = null;
			}
		}
	}

	public void disableClose()
	{
		// Window-close requests are then ignored entirely; the title-bar close button still calls
		// onCancel directly.
		removeWindowListener( m_CloseListener );
		setDefaultCloseOperation( JDialog.DO_NOTHING_ON_CLOSE );
	}

	public void enableClose()
	{
		// Reattaches the same adapter that disableClose took off and restores disposal on close.
		addWindowListener( m_CloseListener );
		setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );

	}

	/**
	 * Returns the value that has been changed when the
	 * Dialog was closed by then user. If closed by cancel,
	 * then RxDialog.IDCANCEL will be returned.
	 * @return ok or cancel.
	 */
	public final int getReturnValue()
	{
		// Starts at IDOK, so a dialog ended by a path that never sets it, such as a subclass
		// calling dispose directly, reports IDOK.
		return m_ReturnValue;
	}

	/**
	 * Sets the text displayed in the help label and shows the help panel
	 * if a text is given.
	 * @param h Help text.
	 */
	public void setHelpText( String h )
	{
		// A non-null text makes the help panel visible; null clears the label but leaves the panel
		// visible if it was already shown. Before initDlg only the field is stored.
		m_HelpText = h;
		if (m_HelpLabel != null)
		{
			if (h != null && m_HelpPanel != null)
			{
				m_HelpPanel.setVisible( true );
			}
			m_HelpLabel.setText( m_HelpText );
		}
	}

	public static void setDialogTitleToRomexis()
	{
		// These setters change the shared window title for dialogs constructed afterwards and for
		// setTitle calls on dialogs that have a title label; existing window titles are unchanged.
		m_DialogTitle = DEFAULT_TITLE;
	}

	public static void setDialogTitleToCalibApp()
	{
		m_DialogTitle = CALIB_APP_TITLE;
	}

	public static void setDialogTitleToViewer()
	{
		m_DialogTitle = VIEWER_TITLE;
	}

	/**
	 * Enables or disables the "Help" button in the button panel.
	 */
	public static void setHelpEnabled( boolean enabled )
	{
		// Static, so it affects every dialog whose button row is built afterwards; with false,
		// createOkCancelPanel never creates the help button.
		m_HelpEnabled = enabled;
	}

	/**
	 * Sets the shared dialog title and uses it as the window title of this dialog.
	 * This title is used when the Dialog is shown in the task bar.
	 * @param t Title of the dialog.
	 */
	public void setDialogTitle( String t )
	{
		// Also changes the shared static, so later dialogs get the same window title.
		m_DialogTitle = t;
		super.setTitle( m_DialogTitle );
	}

	/**
	 * Sets the title of the dialog. If a title label exists, the window title
	 * is set to the shared dialog title and the label shows the given title.
	 * @param t Title of the dialog.
	 */
	@Override
	public void setTitle( String t )
	{
		// With a title label, the window title keeps the shared title and t goes only into the
		// label; without one, t becomes the window title.
		if (m_TitleLabel != null)
			super.setTitle( m_DialogTitle );
		else
			super.setTitle( t ); 
		
		m_Title = t; // must be here because used in several functions of derived class

		if (m_TitleLabel != null)
			m_TitleLabel.setText( m_Title );
	}

	/**
	 * Only set the panel title.
	 */
	public void setBodyTitle( String title )
	{
		// The window title is left unchanged.
		m_Title = title; // must be here because used in several functions of derived class

		if (m_TitleLabel != null)
			m_TitleLabel.setText( m_Title );
	}

	/**
	 * Function used to set dialog to minimum envolop of visible frame.
	 * @param frameOwner Parent frame.
	 * @param nMinWidth Min width of returned rectangle.
	 * @param nMinHeight Min height of returned rectangle.
	 * @return Position rectangle.
	 */
	public final Rectangle resizeWithOwner( Frame frameOwner,
		int nMinWidth,
		int nMinHeight )
	{
		double scale = 1;

		Window activeWindow = FocusManager.getCurrentManager()
			.getActiveWindow();

		// The scale comes from the display under the active window; it stays 1 when no window is
		// active.
		if (activeWindow != null && activeWindow.getBounds() != null)
		{
			scale = getWindowScale( activeWindow );
		}

		// The owner bounds are divided by the scale: with scale 2, a 1920 by 1080 owner at (0,0)
		// becomes 960 by 540.
		double newWidth = frameOwner.getSize().getWidth() / scale;
		double newHeight = frameOwner.getSize().getHeight() / scale;

		Rectangle rect = new Rectangle();
		rect.setFrame( frameOwner.getX() / scale, frameOwner.getY() / scale,
			newWidth, newHeight );

		// Shrink the rectangle by the dialog window border size.
		Insets insets = getInsets();
		// Each side shrinks by the insets plus (int)(5/scale) pixels, and grow applies to both
		// sides, so with zero insets and scale 2 the example becomes 956 by 536 at (2,2).
		rect.grow(
			-(insets.left + insets.right + (int)(5 / scale)),
			-(insets.top + insets.bottom + (int)(5 / scale)) );

		// In case rectangle to small centrate.
		int dx = nMinWidth - rect.width;
		// Negative differences are clamped, so the rectangle is only ever enlarged, with the
		// growth split between both sides. Width 956 with nMinWidth 1000 gives dx 44 and a final
		// width of 1000, while nMinWidth 1001 gives dx 45, grows by 22 per side and still ends at
		// 1000.
		if (dx < 0)
			dx = 0;
		int dy = nMinHeight - rect.height;
		if (dy < 0)
			dy = 0;
		if (dx > 0 || dy > 0)
			rect.grow( dx / 2, dy / 2 );

		//Set this dialog to the frame size.
		setBounds( rect );

		// A copy is returned, so changing it does not move the dialog.
		return new Rectangle( rect );
	}

	/**
	 * Resizes the dialog window. If known a source component must be given
	 * to reposition the dialog relative to this component.
	 * @param source Component on top of which this dialog is shown.
	 * @param w The new width.
	 * @param h The new height.
	 */
	public final void resizeDlg( Component source, int w, int h )
	{
		// Keeps the current position; with a source, the setLocationRelativeTo override centres on
		// the frame owner instead whenever one is set.
		Rectangle rect = new Rectangle( getBounds() );;
		rect.width = w;
		rect.height = h;
		setBounds( rect );

		if (source != null)
			setLocationRelativeTo( source );
	}

	/**
	 * Calculates the scale factor of window being resized across multiple display devices having different scale factors
	 * @param window parent Window
	 * @return the scale as double value
	 */
	public static double getWindowScale( Window window )
	{
		// Ratio of the display mode's pixel width to the device bounds width: a 3840-pixel mode
		// with bounds 1920 wide gives 2.0, and an unscaled display gives 1.0.
		GraphicsDevice device = getWindowDevice( window );
		return (double)device.getDisplayMode().getWidth()
			/ (double)device.getDefaultConfiguration().getBounds().width;
	}

	/**
	 * Returns the GraphicsDevice with maximum intersection of Window bounds
	 */
	public static GraphicsDevice getWindowDevice( Window window )
	{
		Rectangle bounds = window.getBounds();
		// Keeps only devices whose bounds intersect the window, sorts them by overlap area in
		// ascending order and keeps the last, which has the largest overlap. When none intersects,
		// the window's own device is used; equal overlaps keep their device order, so the later
		// device wins.
		return Arrays
			.asList( GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices() )
			.stream()
			.filter(
				d -> d.getDefaultConfiguration().getBounds().intersects( bounds ) )
			.sorted(
				(f,
					s) ->
					Long.compare(
						RxDialog.square( f
							.getDefaultConfiguration()
							.getBounds()
							.intersection( bounds ) ), RxDialog.square( s  
							.getDefaultConfiguration()
							.getBounds()
							.intersection( bounds ) ) ) ).reduce( ( f, s ) ->
					s ).orElse( window
						.getGraphicsConfiguration().getDevice() );
	}

	private static long square( Rectangle rec )
	{
		// Area of the overlap; the filter ensures the rectangles intersect, so width and height
		// are positive.
		return Math.abs( rec.width * rec.height );
	}

	/**
	 * Returns true if the dialog has data that was changed, but no exit was done.
	 *
	 * @return true if the dialog has data that was changed, but no exit was done
	 */
	public boolean isDirty()
	{
		// The flag latches: once any RxTextField reports a change the scan stops, and later calls
		// return true without scanning. Nothing in this class resets m_bIsDirty, and fields of
		// other types are never consulted.
		if (m_Fields != null)
		{
			for (int n = 0; n < m_Fields.length && !m_bIsDirty; n++)
			{
				if (m_Fields[n] != null && m_Fields[n] instanceof RxTextField)
				{
					if (((RxTextField)m_Fields[n]).isDirty())
						m_bIsDirty = true;
				}
			}
		}
		return m_bIsDirty;
	}

	/**
	 * Clears all dialog fields.
	 */
	public void clearFields()
	{
		if (m_Fields != null)
		{
			for (int n = 0; n < m_Fields.length; n++)
			{
				if (m_Fields[n] != null)
				{
					// Types are tested in this order, so a component matching an earlier type
					// takes that branch; index -1 leaves a combo box with no selection.
					if (m_Fields[n] instanceof JTextComponent)
					{
						((JTextComponent)m_Fields[n]).setText( "" );
					} else if (m_Fields[n] instanceof JComboBox)
					{
						((JComboBox)m_Fields[n]).setSelectedIndex( -1 );
					} else if (m_Fields[n] instanceof DateComboBox)
					{
						((DateComboBox)m_Fields[n]).setDateInt( 0 );
					}
				}
			}
		}
	}

	/**
	 * Called when the "Ok" button is pressed. Must be implemented by derived classes.
	 */
	protected abstract void onOK();

	/**
	 * Returns the unique help code used for this dialog. Must be implemented by derived
	 * classes. This ensures, that no help id got forgotten.
	 * @return Id of dialog used by help system.
	 */
	protected abstract int getHelpCode();

	/**
	 * Sets the cancel return value and disposes the dialog.
	 */
	protected void onCancel()
	{
		// The Cancel action and the window adapter set IDCANCEL themselves before calling this; a
		// subclass that overrides it takes over disposal.
		m_ReturnValue = IDCANCEL;
		dispose();
	}

	@Override
	public void dispose()
	{
		// Owners are restored first, so their always-on-top flag returns even when the dialog is
		// disposed without being hidden. Then the application-wide resize listener is removed, the
		// cached backdrop is dropped and the move listener is removed; setVisible creates a new
		// move listener if the dialog is shown again.
		resetOwnersAlwaysOnTopState();

		if (m_Listener != null)
		{
			Toolkit.getDefaultToolkit().removeAWTEventListener( m_Listener );
			m_Listener = null;
		}

		m_ScreenBackground = null;

		if (m_MoveListener != null)
		{
			removeMouseMotionListener( m_MoveListener );
			m_MoveListener = null;
		}

		super.dispose();
	}

	/**
	 * If the AlwaysOnTop property of the owner was removed when this modal
	 * dialog was shown, it is set back on the owner.
	 */
	private void resetOwnersAlwaysOnTopState()
	{
		// Only modal dialogs cleared the owner's flag in setVisible, so only they restore it.
		if (this.isModal())
		{
			if (m_DialogOwner != null && m_ownerWasOnTop)
			{
				RxLogWriter.LOG
					.debug("RxDialog:dispose:setting dialog owner back to alwaysontop");
				m_DialogOwner.setAlwaysOnTop( true );
			}
			if (m_FrameOwner != null && m_ownerWasOnTop)
			{
				RxLogWriter.LOG
					.debug("RxDialog:dispose:setting frame owner back to alwaysontop");
				m_FrameOwner.setAlwaysOnTop( true );
			}
		}
	}

	/**
	 * Set when setVisible cleared an owner's always-on-top flag.
	 */
	private boolean m_ownerWasOnTop = false;
	/**
	 * The frame given by the caller, which may differ from the actual owner when a glue frame was
	 * chosen; it is used for centring and for the always-on-top bookkeeping.
	 */
	protected Frame m_FrameOwner;
	protected Dialog m_DialogOwner;

	/**
	 * When true, setVisible starts no thread to raise the dialog again after showing.
	 */
	protected boolean m_preventAlwaysOnTopRetryLogic = false;
	private MouseMotionAdapter m_MoveListener;

	protected String getDlgTitle()
	{
		return m_Title;
	}

	/**
	 * Adds the ok/cancel button panel at the bottom of the dialog.
	 * @return The panel containing ok and cancel button.
	 */
	protected final JPanel addOkCancelPanel()
	{
		// Dark dialogs add straight to the outer panel; the other branch normally reaches the same
		// panel, because getContentPane returns it once initDlg has run.
		return addOkCancelPanel( m_IsBlack ? m_OutermostPanel : getContentPane() );
	}

	/**
	 * Utility function to add own buttons +
	 * the ok + cancel buttons at the bottom of the dialog.
	 * @param customButtons Array of buttons to be added to the ok+cancel button.
	 * @return The panel containing ok and cancel button and given buttons.
	 */
	protected final JPanel addCustomButtonsPanel( JButton[] customButtons )
	{
		// Must be stored before addOkCancelPanel builds the buttons, since createOkCancelButtons
		// reads it.
		m_CustomButtons = customButtons;

		return addOkCancelPanel(m_IsBlack ? m_OutermostPanel : getContentPane() );
	}

	/**
	 * Adds the ok/cancel button panel to the given Container.
	 * @param contentpanel The dialog's content panel where the ok/cancel panel will be added.
	 * @return The panel containing ok and cancel button.
	 */
	protected final JPanel addOkCancelPanel( Container contentpanel )
	{
		JPanel panel = createOkCancelPanel();
		// Left/top alignment matches the other children of the outer panel's vertical BoxLayout.
		panel.setAlignmentX( JComponent.LEFT_ALIGNMENT );
		panel.setAlignmentY( JComponent.TOP_ALIGNMENT );

		return addPanel( panel, contentpanel );
	}

	/**
	 * Adds the ok button panel at the bottom of the dialog.
	 * @return The panel containing ok button.
	 */
	protected final JPanel addOkPanel( Container contentpanel )
	{
		JPanel panel = createOkPanel();
		return addPanel( panel, contentpanel );
	}

	/**
	 * Adds the passed panel at the given position of the dialog after some gap.
	 * @param panel Panel to be added to the dialog.
	 * @param contentpanel Dialog's content panel.
	 * @return The panel passed in as panel.
	 */
	protected final JPanel addPanel( JPanel panel, Container contentpanel )
	{
		// The 24-pixel strut always goes into the outer panel, even when contentpanel is another
		// container.
		m_OutermostPanel.add( Box.createVerticalStrut( 24 ) );
		contentpanel.add( panel );

		return panel;
	}

	/**
	 * Utility function to create a new look for almost each Dialog.
	 * @param panel Panel with OK + Cancel buttons.
	 * @param content Panel with Dialog content for dialog to be resized.
	 * @return Resulting panel with decorations.
	 */
	protected JPanel createNewLookOkCancelPanel( JPanel panel, Container content )
	{
		JPanel t = new JPanel();

		JLabel la = RomexisLAFUtil.createFiller( 16, 16, LAFConstants.DIALOG_BOT );
		JLabel lc = RomexisLAFUtil.createFiller( 16, 16, LAFConstants.DIALOG_BOT );
		JLabel lb = RomexisLAFUtil.createFiller( 16, 16, LAFConstants.DIALOG_BOT );

		t.setLayout( new BorderLayout() );
		JPanel ttt = new JPanel();
		ttt.setBackground( LAFConstants.DIALOG_BOT );
		ttt.setOpaque( false );
		ttt.setLayout( new BoxLayout( ttt, BoxLayout.X_AXIS ) );
		ttt.add( la );
		ttt.add( panel );
		ttt.add( lb );
		t.add( ttt, BorderLayout.CENTER );
		t.add( lc, BorderLayout.SOUTH );

		JPanel tt = new JPanel( new BorderLayout() );
		tt.setBackground( LAFConstants.DIALOG_BOT );
		tt.add( RomexisLAFUtil.createSeparatorBar( 5 ), BorderLayout.NORTH );
		tt.add( t, BorderLayout.CENTER );
		tt.setAlignmentX( JComponent.LEFT_ALIGNMENT );
		tt.setAlignmentY( JComponent.TOP_ALIGNMENT );

		// move content of old dialog into content of new dialog ...
		final JPanel main = new JPanel();
		main.setLayout( new BoxLayout( main, BoxLayout.Y_AXIS ) );
		// The count is read first and index 0 is taken on each pass, because every removal shifts
		// the remaining components down; all of content's children end up in main in their
		// original order.
		final int i = content.getComponentCount();
		for (int j = 0; j < i; j++)
		{
			Component c = content.getComponent( 0 );
			content.remove( c );
			main.add( c );
		}
		main.doLayout();

		JPanel buffer = new JPanel( new BorderLayout() );

		JLabel bn = RomexisLAFUtil.createFiller( 16, 16, LAFConstants.DIALOG_TOP );
		buffer.add( bn, BorderLayout.NORTH );
		JLabel be = RomexisLAFUtil.createFiller( 16, 16, LAFConstants.DIALOG_TOP );
		buffer.add( be, BorderLayout.EAST );
		JLabel bs = RomexisLAFUtil.createFiller( 16, 16, LAFConstants.DIALOG_TOP );
		buffer.add( bs, BorderLayout.SOUTH );
		JLabel bw = RomexisLAFUtil.createFiller( 16, 16, LAFConstants.DIALOG_TOP );
		buffer.add( bw, BorderLayout.WEST );

		// and the title + the help panel ...
		JPanel buffer3 = new JPanel( new BorderLayout() );

		// Replaces m_TitleLabel and m_HelpLabel with new labels, so setTitle and setHelpText
		// update these from now on instead of the labels built by initDlg.
		m_TitleLabel = new JLabel( m_Title );
		Font f = m_TitleLabel.getFont();
		float fs = f.getSize();
		// The title grows by half: a 12-point font becomes 18 points.
		m_TitleLabel.setFont( f.deriveFont( (float)(fs * 1.5) ) );
		m_TitleLabel.setForeground( LAFConstants.MAGENTA );

		JPanel buffer4 = new JPanel();
		buffer4.setLayout( new BoxLayout( buffer4, BoxLayout.Y_AXIS ) );

		buffer4.add( m_TitleLabel );
		// buffer4 uses BoxLayout, which ignores the BorderLayout constraint.
		buffer4.add(
			RomexisLAFUtil.createFiller(
				16,
				16,
				LAFConstants.DIALOG_TOP ),
			BorderLayout.CENTER );

		m_HelpLabel = new JLabel();
		if (m_HelpText != null)
		{
			m_HelpLabel.setText( m_HelpText );
			buffer4.add( m_HelpLabel );
			buffer4.add(
				RomexisLAFUtil.createFiller(
					8,
					8,
					LAFConstants.DIALOG_TOP ) );
		}

		JPanel buffer5 = new JPanel( new BorderLayout() );

		buffer5.add( RomexisLAFUtil.createFiller( 8, 8, LAFConstants.DIALOG_TOP ),
			BorderLayout.WEST );
		buffer5.add( main, BorderLayout.CENTER );

		buffer3.add( buffer4, BorderLayout.NORTH );
		buffer3.add( buffer5, BorderLayout.CENTER );

		buffer.add( buffer3, BorderLayout.CENTER );

		// now add buffer and (as a separated panel) the buttons.
		JPanel buffer2 = new JPanel( new BorderLayout() );
		buffer2.add( buffer, BorderLayout.CENTER );
		buffer2.add( t, BorderLayout.SOUTH );
		// The caller has to add this panel itself; content is left empty.
		return buffer2;
	}

	/**
	 * Creates two buttons for "Ok" and "Cancel".
	 * @return The panel that contains both buttons arranged vertically.
	 */
	protected final JPanel createVerticalOkCancelPanel()
	{
		// Only OK and Cancel are placed, even when custom buttons were stored.
		createOkCancelButtons();

		JPanel panel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );

		panel.add( m_ButtonOK );
		panel.add( PanelFactory.createFillerY() );
		panel.add( m_ButtonCancel );

		return panel;
	}

	/**
	 * Creates two buttons for "Ok" and "Cancel". Each button is created by the Action.
	 * Optionally a third button:"Help" is added on the left hand side.
	 * Should only be called once for a dialog!
	 * @return The panel that contains all buttons.
	 */
	protected JPanel createOkCancelPanel()
	{
		// Each call creates new buttons and overwrites the button fields, so after a second call
		// the fields no longer refer to the first panel's buttons.
		JComponent[] buttons = createOkCancelButtons();
		LayoutTools.checkMinWidth( buttons );

		JPanel panel;
		if (m_HelpEnabled && getHelpCode() != 0)
		{
			panel = createButtonPanelWithHelp( buttons );
		} else
		{
			panel = PanelFactory.createButtonPanel( buttons, false );
			// Glue at index 0 pushes the buttons to the right edge.
			panel.add( Box.createHorizontalGlue(), 0 );
		}

		m_ButtonPanel = panel;

		if (m_IsBlack)
		{
			// The client property marks each button for dark rendering by the look and feel.
			for (JComponent button : buttons)
				button.putClientProperty(
					"CYREREX_DARK_BUTTON",
					Boolean.TRUE );

			m_ButtonPanel.setOpaque( false );

			PanelFactory.setDockedLookAndFeel( m_ButtonPanel );
		}

		return panel;
	}

	/**
	 * Returns the help button used in this class
	 * @return Help button
	 */
	protected AbstractButton getHelpButton()
	{
		return m_ButtonHelp;
	}

	/**
	 * Creates a button panel for buttons with Help button on the left and glue or spacing between Help and other buttons.
	 * @param buttons Buttons to be used in the button panel.
	 * @return The resulting panel.
	 */
	protected JPanel createButtonPanelWithHelp( JComponent[] buttons )
	{
		JPanel panel = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
		Dimension d = new Dimension( 20, 0 );
		Dimension dSep = new Dimension( 20, 0 );

		int BUTTON_WIDTH = 100;

		LayoutTools.makeSameSize( buttons, (short)4 );

		// If the first button is narrower than 100 pixels, it is fixed at 100 and the sizes are
		// equalised again, so the other buttons also grow to at least that width.
		if (buttons[0].getPreferredSize().width < BUTTON_WIDTH)
		{
			Dimension dim = buttons[0].getPreferredSize();
			dim.width = BUTTON_WIDTH;
			buttons[0].setPreferredSize( dim );
			buttons[0].setMinimumSize( dim );
			buttons[0].setMaximumSize( dim );
			buttons[0].setSize( dim );

			LayoutTools.makeSameSize( buttons, (short)4 );
		}

		m_ButtonHelp = createHelpButton();

		boolean helpConfigured = RxHelp
			.isHelpCodeConfigured( getHelpCode() );

		// Hidden when no help is configured for the code; an invisible component takes no space in
		// BoxLayout, so the row then starts with the glue.
		m_ButtonHelp.setVisible( helpConfigured );
		m_ButtonHelp.setAlignmentY( 0.5f );
		panel.add( m_ButtonHelp );

		panel.add( Box.createHorizontalGlue() );

		// Non-null buttons are separated by 20-pixel gaps, with none after the last, and a null
		// entry adds another 20-pixel gap. For {A, null, B} the row is help, glue, A, 20, 20, B,
		// then the 10-pixel end gap.
		for (int n = 0; n < buttons.length; n++)
		{
			if (buttons[n] != null)
			{
				panel.add( buttons[n] );

				buttons[n].setAlignmentX( 0.0f );

				if (n < buttons.length - 1)
					panel.add( Box.createRigidArea( d ) );

			} else
			{
				panel.add( Box.createRigidArea( dSep ) );
			}
		}

		panel.add( Box.createRigidArea( new Dimension( 10, 0 ) ) );
		panel.setAlignmentX( JComponent.LEFT_ALIGNMENT );
		panel.setAlignmentY( JComponent.TOP_ALIGNMENT );

		return panel;
	}

	/**
	 * Creates the "Ok" button for this dialog and puts it on a panel
	 * of same layout as from the createOkCancelPanel function.
	 * @return The resulting panel with one button.
	 * @see #createOkCancelPanel()
	 */
	protected final JPanel createOkPanel()
	{
		// Uses the single-argument createButtonPanel and never adds a help button.
		JComponent[] buttons = createOkButton();
		LayoutTools.checkMinWidth( buttons );

		JPanel panel = PanelFactory.createButtonPanel( buttons );

		return panel;
	}

	/**
	 * Creates the "Ok" button for this dialog.
	 * @return An array of the components created for the ok-button.
	 * @see #createOkCancelPanel()
	 */
	protected JComponent[] createOkButton()
	{
		Action actionOK = new AbstractAction( RxText.L_OK )
		{
			public void actionPerformed( ActionEvent e )
			{
				// IDOK is set before onOK runs, so onOK can change it and decides itself whether
				// to dispose.
				m_ReturnValue = IDOK;
				onOK();
			}
		};
		m_ButtonOK = new JButton( actionOK );
		UsageTrackingTools.register( m_ButtonOK, "RxText.L_OK" );

		return new JComponent[] { m_ButtonOK };
	}

	/**
	 * Creates the "Help" button for this dialog and displays a help text
	 * for this dialog mask if pressed.
	 * @return The help button.
	 * @see #getHelpCode()
	 */
	protected AbstractButton createHelpButton()
	{
		AbstractButton btnHelp = ButtonFactory.createButton(
			ResUI.loadIcon( "i_settings_primary.png" ),
			ResUI.loadIcon( "i_settings_selected.png" ),
			ResUI.loadIcon( "i_settings_selected.png" ),
			null,
			"RxDialog_Help",
			false );

		// The help code is fetched at click time.
		btnHelp.addActionListener( l ->
		{
			RxHelp.launchHelp( getHelpCode() );
		} );
		return btnHelp;
	}

	/**
	 * Creates two buttons for "Ok" and "Cancel". Each button is created by the Action.
	 * Custom buttons, if set, are put in front of them.
	 * Should only be called once for a dialog!
	 * @return An array of the created buttons.
	 */
	protected JComponent[] createOkCancelButtons()
	{
		createOkButton();
		Action actionCancel = new AbstractAction( RxText.L_CANCEL )
		{
			public void actionPerformed( ActionEvent e )
			{
				// The return value is set to IDCANCEL here and again by the default onCancel.
				m_ReturnValue = IDCANCEL;
				onCancel();
			}
		};
		m_ButtonCancel = new JButton( actionCancel );
		UsageTrackingTools.register( m_ButtonCancel, "RxText.L_CANCEL" );

		JComponent[] buttons =
			{ m_ButtonOK, m_ButtonCancel };

		//add custom buttons if any
		if (m_CustomButtons != null)
		{
			// Custom buttons come before OK and Cancel: two custom buttons give the order custom
			// 1, custom 2, OK, Cancel.
			buttons = addCustomButtons();
		}

		LayoutTools.makeSameSize( buttons, (short)4 );

		m_ButtonOK.setOpaque( false );
		m_ButtonCancel.setOpaque( false );

		return buttons;
	}

	private JComponent[] addCustomButtons()
	{
		// Two slots beyond the custom buttons hold OK and Cancel.
		JComponent[] buttons =
			new JComponent[m_CustomButtons.length + 2];
		for (int i = 0; i < m_CustomButtons.length; i++)
		{
			buttons[i] = m_CustomButtons[i];
		}
		buttons[m_CustomButtons.length] = m_ButtonOK;
		buttons[m_CustomButtons.length + 1] = m_ButtonCancel;
		return buttons;
	}

	/**
	 * Routes window-closing requests to onCancel with IDCANCEL, the same outcome as the Cancel
	 * button.
	 */
	public class RxAdapter extends WindowAdapter
	{
		RxAdapter()
		{
		}

		public void windowClosing( WindowEvent e )
		{
			m_ReturnValue = IDCANCEL;
			onCancel();
		}
	}
}
