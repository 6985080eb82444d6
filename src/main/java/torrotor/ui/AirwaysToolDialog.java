/*
 * Small window shown while the airway tool is active. It tells the user to click the path of
 * the airway on the sagittal slice; Done becomes usable once enough points are set and starts the
 * measurement, Cancel leaves the tool. For a redo of an airway measured before, the points are
 * taken from that airway's centre line and no clicking is needed.
 */
package torrotor.ui;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.vecmath.Point3d;

import belsatec.imodule.IRxApplication;
import belsatec.uikit.RxDialog;

import torrotor.panoramic.ROI3D;
import torrotor.res.ResImg3D;

public class AirwaysToolDialog extends RxDialog
{
	private static final long serialVersionUID = 1L;

	/** Points taken from the line of the redone airway, about every 5 voxels. */
	private static final int REDO_POINT_STEP = 10;

	/** True while a dialog for a redo is shown: the slice panels then take no new points. */
	private static volatile boolean s_RedoCase = false;

	private final VoxelCubeUI m_UI;
	private final ROI3D m_RedoROI;
	private final JLabel m_Info = new JLabel();
	private final JButton m_Done = new JButton("Done");
	private final JButton m_Cancel = new JButton("Cancel");

	public AirwaysToolDialog(IRxApplication app, VoxelCubeUI ui, AirwaysTool tool, ROI3D redoROI)
	{
		super(app.getMainFrame(), ResImg3D.L_EXTRACT_AIRWAYS, false);
		m_UI = ui;
		m_RedoROI = redoROI;
		s_RedoCase = redoROI != null;
		m_Info.setText(redoROI != null ? "Press Done to measure the selected airway again."
				: "Click points along the airway on the sagittal slice, from top to bottom.");
		m_Done.setEnabled(false);
		if (redoROI != null && tool != null && redoROI.getAirwaysHiResSpline3D().length > 1)
		{
			Point3d[] line = redoROI.getAirwaysHiResSpline3D();
			Point3d[] pts = new Point3d[(line.length - 1) / REDO_POINT_STEP + 2];
			for (int i = 0; i < pts.length - 1; i++)
				pts[i] = line[i * REDO_POINT_STEP];
			pts[pts.length - 1] = line[line.length - 1];
			tool.setControlPoints(pts);
			m_Done.setEnabled(true);
		}
		m_Done.addActionListener(e -> m_UI.runAirwaysExtraction(m_RedoROI));
		m_Cancel.addActionListener(e -> onCancel());
		JPanel buttons = new JPanel();
		buttons.add(m_Done);
		buttons.add(m_Cancel);
		JPanel content = new JPanel(new BorderLayout(0, 6));
		content.add(m_Info, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		getContentPane().add(content);
		pack();
	}

	public static boolean isRedoCase()
	{
		return s_RedoCase;
	}

	public void enableDone()
	{
		m_Done.setEnabled(true);
	}

	/** Locks the buttons while the measurement runs. */
	public void indicateCalculationInProgress()
	{
		m_Info.setText("Measuring the airway...");
		m_Done.setEnabled(false);
		m_Cancel.setEnabled(false);
	}

	@Override
	public void setVisible(boolean visible)
	{
		if (!visible)
			s_RedoCase = false;
		super.setVisible(visible);
	}

	@Override
	protected void onOK()
	{
		m_UI.runAirwaysExtraction(m_RedoROI);
	}

	@Override
	protected void onCancel()
	{
		m_ReturnValue = IDCANCEL;
		m_UI.endAirwaysMode(false);
	}

	@Override
	protected int getHelpCode()
	{
		return 0;
	}
}
