/*
 * The smile-design side of an image frame: it owns the project with its shells, follows which
 * shell and image are selected, and keeps the view state the frame's smile-design buttons switch
 * (teeth and smile overlays, the intraoral image shown, before/after comparison, calibration).
 * It also owns the teeth library, a small dialog to pick the teeth shape; the chosen shape is
 * kept here. View changes are passed to the listeners added with addChangeListener.
 */
package renvitec.smiledesign;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.util.LinkedList;

import javax.swing.JDialog;
import javax.swing.JToggleButton;
import javax.swing.ButtonGroup;

import renvitec.smiledesign.interfaces.IImage;

import ralradex.tools.RxLogWriter;

public class SmileDesignUI
{
	/** The teeth shapes of the library, with the frame's shape ids 113 to 117. */
	private static final String[] SHAPE_NAMES = { "Standard", "Rectangular", "Oval", "Triangular", "Square" };
	private static final int FIRST_SHAPE_ID = 113;

	private final Project m_Project = new Project(this);
	private final LinkedList<Runnable> m_ChangeListeners = new LinkedList<Runnable>();
	private JDialog m_TeethLibraryDialog;
	private boolean m_ShowTeeth = true;
	private boolean m_ShowSmile = true;
	private boolean m_BeforeAfter = false;
	private boolean m_CalibrationMode = false;
	private int m_IntraOralView = 0;
	private int m_TeethShape = FIRST_SHAPE_ID;

	public Project getProject()
	{
		return m_Project;
	}

	/** Run on the event thread whenever the view state changes. */
	public void addChangeListener(Runnable listener)
	{
		m_ChangeListeners.add(listener);
	}

	public void updateUI()
	{
		for (Runnable r : m_ChangeListeners)
			r.run();
	}

	// ----------------------------------------------------------- project events

	/** Ends an edit in progress (a calibration) before the selection changes. */
	public void finishCurrentControl()
	{
		if (m_CalibrationMode)
			onCalibrationModeStarted(false);
	}

	public void onCloseShell()
	{
		closeTeethLibrary();
		m_BeforeAfter = false;
	}

	public void onShellChanged(Shell shell)
	{
		RxLogWriter.LOG.debug("SmileDesignUI::onShellChanged() " + shell.getId());
		updateUI();
	}

	public void onSelectImage(Shell shell)
	{
		RxLogWriter.LOG.debug("SmileDesignUI::onSelectImage() " + shell.getId());
	}

	public void onDeactivateImage(Shell shell, IImage image)
	{
		if (shell.getSelectedImage() == image)
			shell.setSelectedImage(null);
		updateUI();
	}

	/** The image becomes the shell's face photo: it moves to the front of the shell. */
	public void onAssignPhoto(Shell shell, IImage image)
	{
		shell.getImages().remove(image);
		shell.getImages().add(0, image);
		updateUI();
	}

	// ----------------------------------------------------------- view state

	/** Toggles the before/after comparison of the selected shell. */
	public void onBeforeAfter()
	{
		m_BeforeAfter = !m_BeforeAfter;
		updateUI();
	}

	public void onCalibrationModeStarted(boolean started)
	{
		m_CalibrationMode = started;
		if (started) {
			showTeeth(false);
			showSmile(false);
		}
		updateUI();
	}

	/** Which intraoral image is superimposed (0 none). */
	public void onShowIntraOral(int view)
	{
		m_IntraOralView = view;
		updateUI();
	}

	public void showTeeth(boolean show)
	{
		m_ShowTeeth = show;
		updateUI();
	}

	public void showSmile(boolean show)
	{
		m_ShowSmile = show;
		updateUI();
	}

	public boolean isTeethShown()
	{
		return m_ShowTeeth;
	}

	public boolean isSmileShown()
	{
		return m_ShowSmile;
	}

	public boolean isBeforeAfter()
	{
		return m_BeforeAfter;
	}

	public int getIntraOralView()
	{
		return m_IntraOralView;
	}

	public int getTeethShape()
	{
		return m_TeethShape;
	}

	// ----------------------------------------------------------- teeth library

	public void createTeethLibraryDialog(Frame parent)
	{
		m_TeethLibraryDialog = new JDialog(parent, "Teeth library", false);
		m_TeethLibraryDialog.getContentPane().setLayout(new GridLayout(0, 1, 2, 2));
		ButtonGroup group = new ButtonGroup();
		for (int i = 0; i < SHAPE_NAMES.length; i++) {
			final int shape = FIRST_SHAPE_ID + i;
			JToggleButton b = new JToggleButton(SHAPE_NAMES[i], shape == m_TeethShape);
			b.addActionListener(e -> {
				m_TeethShape = shape;
				updateUI();
			});
			group.add(b);
			m_TeethLibraryDialog.getContentPane().add(b);
		}
		m_TeethLibraryDialog.pack();
	}

	public Dialog getTeethLibraryDialog()
	{
		return m_TeethLibraryDialog;
	}

	public boolean isTeethLibraryVisible()
	{
		return m_TeethLibraryDialog != null && m_TeethLibraryDialog.isVisible();
	}

	public void showTeethLibraryDialog(boolean show)
	{
		if (m_TeethLibraryDialog != null)
			m_TeethLibraryDialog.setVisible(show);
	}

	public void closeTeethLibrary()
	{
		if (m_TeethLibraryDialog != null) {
			m_TeethLibraryDialog.dispose();
			m_TeethLibraryDialog = null;
		}
	}
}
