/*
 * Keeps the state for a guide-design session over the 3D volume, mainly backups of voxel data, of
 * the ray-tracing panel's removal and undo state and of renderer settings, so that the options
 * dialog can put them back through revert. Key events are routed here: Ctrl/Cmd+Z clicks the undo
 * or redo guide button, and q/w step the renderer threshold. Model change events keep the
 * per-implant collar offsets in step with the sleeve offsets of visible implants, matching
 * implants to selection indices through index_to_key.
 */
package torrotor.ui;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;

import javafx.event.EventHandler;
import javafx.scene.input.KeyEvent;
import javax.media.j3d.Transform3D;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.ProgressMonitor;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

import belsatec.imodule.IRxApplication;
import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import torrotor.implant.ImplantModel;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.renderer.ControlledOverlay3D;
import torrotor.renderer.RayTracerData;
import torrotor.renderer.RayTracingPanel;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import sellemex.math.RxVector3;
import sellemex.types.CSleeve;
import sellemex.types.RawImage;

import solmetra.types.CUser;

public class GuideCreation implements
		IDrawListener,
		ModelChangeListener,
		EventHandler<KeyEvent> // used for undo / redo
{
	IRxApplication m_App;
	RendererPanelRT m_RendererPanel;
	AbstractUI m_UI;
	ImageController m_ImageController;
	private ActionController m_ActionController;

	/**
	 * Indexed by implant position in the selection list (0..31), and holds the sleeve implant
	 * offset plus collar_offset_extra for that index.
	 */
	float[] collar_offset = new float[32];
	/**
	 * Keyed by implant key, and holds the last sleeve offset seen. Only keys already present here
	 * get updated in modelChangePerformed.
	 */
	HashMap<Integer, Double> last_known_offsets = new HashMap<>();
	/**
	 * Maps a list index to an implant key, and is searched by value to turn a key back into its
	 * index.
	 */
	HashMap<Integer, Integer> index_to_key = new HashMap<>();
	float[] collar_offset_extra = new float[32];
	/**
	 * When non-null, revert copies each row back into the controller's voxel cube, so it needs at
	 * least as many rows, each at least as long, as the current data.
	 */
	short[][] m_DataBackup;
	HashMap<Integer, SleeveParams> stored_sleeve_params = new HashMap<>();
	/**
	 * This and the following backups are written back to the ray-tracing panel only when
	 * m_BackupCleanData is non-null.
	 */
	ArrayList<Vector3f> m_BackupRemoveRays;
	ArrayList<Float> m_BackupRemoveScales;
	ArrayList<Vector3f> m_BackupRemoveHits;
	ArrayList<RayTracingPanel.UndoPoint> m_BackupUndoPoints;
	int m_BackupCurrentUndoPoint;
	short[][] m_BackupCleanData;
	boolean m_BackupHadCleanData;
	RayTracerData m_BackupRendRemovalData_;
	int m_BackupTransparencyMix;
	JButton m_UndoGuide;
	JButton m_RedoGuide;
	float[] m_ColorBackup;
	RxTextField offset;
	JComboBox implant_selection;
	/**
	 * Value that revert hands back to the ray-tracing panel's controlling flag and the cube
	 * renderer's rotation tool.
	 */
	boolean allow_controlling_restore_value = true;
	/**
	 * Gates the invertRestoreOriginal and invertUpdate3DModel calls in revert.
	 */
	boolean m_origSaved = false;

	/**
	 * Per-implant collar settings keyed like last_known_offsets; modelChangePerformed rewrites
	 * collar_offset when the sleeve offset moves.
	 */
	class SleeveParams {
		public float collar_diam_inner;
		public float collar_diam_outer;
		public float collar_height;
		public float collar_height_extra;
		public float collar_offset;
		public float collar_offset_extra;
	};
	GuideVoxelCube m_guideVoxelCube = new GuideVoxelCube();
	IBaseProxy m_baseProxy;
	private CUser m_currentUser;

	class OptionsDialog extends RxDialog {
		public OptionsDialog(Window frameOwner, String title, boolean modal,
				boolean largetitle, boolean isBlack) {
			super(frameOwner, title, modal, largetitle, isBlack);
		}

		@Override
		protected void onOK() {
			// OK also runs revert, then leaves arch mode with the second flag false where cancel
			// passes true.
			revert();
			m_UI.archMode(false, false);
			RxLogWriter.LOG.debug("OK:");
		}

		@Override
		public void onCancel() {
			// A guide counts as absent when guideParams has no voxelb volume.
			boolean noguide = guideParams == null;
			if( guideParams!=null && guideParams.voxelb==null )
				noguide = true;
			// With no colour backup and no guide volume there is nothing to discard, so the dialog
			// closes without asking.
			if (m_ColorBackup == null && noguide) {
				revert();
				super.onCancel();
				m_UI.archMode(false, true);
				return;
			}
			int v = JOptionPane.showConfirmDialog(m_UI,
					ResImg3D.MSG_CANCEL_GUIDE_DESIGN,
					ResImg3D.L_CANCEL_GUIDE_DESIGN, JOptionPane.YES_NO_OPTION);
			// On any answer other than YES the dialog stays open and nothing is reverted.
			if (v == JOptionPane.YES_OPTION) {
				revert();
				super.onCancel();
				m_UI.archMode(false, true);
			}
		}

		public void revert() {
			m_RendererPanel.getRayTracingPanel().setAllowControlling(
					allow_controlling_restore_value);
			m_RendererPanel.getCubeRenderer().enableRotationTool(
					allow_controlling_restore_value);

			if (m_origSaved) {
				invertRestoreOriginal();
				invertUpdate3DModel();
			}

			if (m_DataBackup != null) {
				GuideVoxelCube cube = getVoxelCube();
				// Reinstates the stored raw image and re-initialises the panel, with extents in mm
				// as voxel count times pixel size, e.g. 400 px at 0.2 mm gives 80 mm.
				if (m_OldRaw != null) {
					cube.getCImage().setRawImage(m_OldRaw);
					m_RendererPanel.m_RayTracingPanel
							.init(m_ImageController.getImageID(0), m_OldRaw
									.getData16(), m_OldRaw.getWidth(),
									m_OldRaw.getHeight(), m_OldRaw
											.getNumFrames(), m_OldRaw
											.getWidth()
											* m_ImageController
													.getPixelSizeMM(),
									m_OldRaw.getHeight()
											* m_ImageController
													.getPixelSizeMM(),
									m_OldRaw.getNumFrames()
											* m_ImageController
													.getPixelSizeMM(),
									m_RendererPanel.m_RayTracingPanel.m_CurrentPseudoPoints,
									m_RendererPanel.m_RayTracingPanel.m_CurrentPseudoColors,
									true, true);
				}
				// Copies into the existing arrays rather than replacing them, so everything
				// already holding this data sees the restored values.
				short[][] data = m_ImageController.getVoxelCube(0).getData();
				for (int i = 0; i < data.length; i++) {
					System.arraycopy(m_DataBackup[i], 0, data[i], 0,
							data[i].length);
				}

				m_RendererPanel.getCubeRenderer().setGuideOffset(0.0, 0.0, 0.0);

				m_RendererPanel.m_RayTracingPanel
						.setTransparencyMix(m_BackupTransparencyMix, true);
				// The clean-data backup, when present, overwrites the copy just made from
				// m_DataBackup, and the panel's removal and undo fields are set back to the
				// backed-up objects.
				if (m_BackupCleanData != null) {
					for (int i = 0; i < data.length; i++) {
						System.arraycopy(m_BackupCleanData[i], 0, data[i], 0,
								data[i].length);
					}
					m_RendererPanel.m_RayTracingPanel
							.setCleanedData(m_BackupCleanData);
					m_RendererPanel.m_RayTracingPanel.m_RemoveRays = m_BackupRemoveRays;
					m_RendererPanel.m_RayTracingPanel.m_RemoveScales = m_BackupRemoveScales;
					m_RendererPanel.m_RayTracingPanel.m_RemoveHits = m_BackupRemoveHits;
					m_RendererPanel.m_RayTracingPanel.m_UndoPoints = m_BackupUndoPoints;
					m_RendererPanel.m_RayTracingPanel.m_CurrentUndoPoint = m_BackupCurrentUndoPoint;
					m_RendererPanel.m_RayTracingPanel.m_CleanData = m_BackupCleanData;
					m_RendererPanel.m_RayTracingPanel.m_HadCleanData = m_BackupHadCleanData;
					m_RendererPanel.m_RayTracingPanel.rendRemovalData_ = m_BackupRendRemovalData_;
				}
			}
		}

		@Override
		protected int getHelpCode() {
			return -1;
		}
	}

	/**
	 * Returns this instance so callers can register it as the key handler.
	 */
	public EventHandler<KeyEvent> getKeyEventHandler() {
		return this;
	}

	@Override
	public void handle(KeyEvent ke) {
		// Character 26 is the control code that Ctrl+Z produces, so it is checked as well as a
		// plain "z" with Meta held. The code expects getCharacter to hold at least one character.
		boolean isCtrlz = false;
		if (ke.isControlDown() && ke.getCharacter() != null) {
			char input[] = ke.getCharacter().toCharArray();
			int inp = input[0];
			if (inp == 26)
				isCtrlz = true;
		}
		// Without Shift the combination means undo; with Shift it means redo. Both work by
		// clicking the guide buttons, so the buttons' own listeners do the work.
		if (!ke.isShiftDown()
				&& ((ke.getCharacter().equals("z") && ke.isMetaDown()) || isCtrlz)) {
			m_UndoGuide.doClick();
		}
		if (ke.isShiftDown()
				&& ((ke.getCharacter().equals("z") && ke.isMetaDown()) || isCtrlz)) {
			m_RedoGuide.doClick();
		}
		// q raises and w lowers the renderer threshold by one step.
		if (ke.getCharacter().equals("q")) {
			int t = m_RendererPanel.getThreshold();
			m_RendererPanel.setThreshold(t + 1, false);
		}
		if (ke.getCharacter().equals("w")) {
			int t = m_RendererPanel.getThreshold();
			m_RendererPanel.setThreshold(t - 1, false);
		}
	}

	/**
	 * Working buffers for guide generation. In this class only voxelb is read, as the sign that a
	 * guide volume exists.
	 */
	class GuideParams {
		ControlledOverlay3D controlledOverlay;
		int cpus;
		int xstep;
		int ystep;
		int zstep;
		int[][] voxelii;
		int[][] voxelcc;
		short[][] voxelba;
		short[][] voxelba_ext;
		short[][] voxelbaf;
		short[][] data;
		float dataMinX;
		float dataMinY;
		float dataMinZ;
		int dataXs;
		int dataYs;
		int dataZs;
		float dataZoffset;
		float zShift = 0.0f;
		short[][] voxelSplintMask;
		Vector4f[][] vec_vol;
		byte[] silhouette;
		BufferedImage silhouette_i;
		int xs;
		int ys;
		int zs;
		Transform3D tf;
		int crad;
		int rad;
		int rad2;
		int cgrad;
		double dgrad;
		int gap_rad;
		int gap_rad2;
		int off;
		double draw_gen_scale;
		double draw_gen_scale2;
		int bi_xs;
		int bi_ys;
		int bi_zs;
		int bi_xs2;
		int bi_ys2;
		int bi_zs2;
		short[][] voxelb;
		RxVector3 uwy;
		RxVector3 uhy;
		RxVector3 udy;
		RxVector3 uwx;
		RxVector3 uhx;
		RxVector3 udx;
		RxVector3 uwz;
		RxVector3 uhz;
		RxVector3 udz;
		double unit_x;
		double unit_y;
		double unit_z;
		int trace_x;
		int trace_y;
		Point3i[][] hit_points;
		Point3i[][] hit_pointsF;
		Point3d[][] hit_pointsD;
		boolean[][] hit_pointsD_onExtractionArea;
		Vector3d[][] hit_normals;
		byte[][] dont_go_here;
		Point3f[] vertices;
		int[] indices;
		JProgressBar progressBar;
		ProgressMonitor progressMonitor;
	}

	/**
	 * Final and created at construction, so it is never null.
	 */
	final GuideParams guideParams = new GuideParams();
	/**
	 * Raw image that revert puts back into the guide cube before re-initialising the ray-tracing
	 * panel.
	 */
	RawImage m_OldRaw;

	public GuideCreation(AbstractUI ui,
			ImageController controller,
			ActionController actionController,
			RendererPanelRT renderer,
			CUser currentUser,
			IBaseProxy baseProxy) {
		this.m_UI = ui;
		this.m_ImageController = controller;
		this.m_ActionController = actionController;
		this.m_RendererPanel = renderer;
		this.m_currentUser = currentUser;
		this.m_baseProxy = baseProxy;
		this.m_App = m_ImageController.getModule().m_App;
	}

	/**
	 * Only the controller is set; the UI, renderer and proxies stay null.
	 */
	public GuideCreation(ImageController controller) {
		m_ImageController = controller;
	}

	/////////////////////// JUST SOME HELPER METHODS

	private GuideVoxelCube getVoxelCube() {
		return m_guideVoxelCube;
	}
	
	@Override
	public void modelChangePerformed(ModelChangeEvent event) {
		if(event.getID() == 37 ) {
			// List changed e.g. implant added /removed
			refreshImplantsUIAndArrays(true);
		} 
		else if ( event.getID() == 1) {
			// trace updates
			int selected=-1;
			if( this.implant_selection!=null ) {
				selected = this.implant_selection.getSelectedIndex();
			}
			// Entry 0 of the combo box is not an implant, so list entry n maps to array index n-1;
			// for example, selection 3 gives index 2.
			if(selected>0) {
				selected--;
				HashMap<Integer,ImplantModel> implants = getVisibleImplants(true);
				for(Integer key : implants.keySet()) {
					// Skips implants that have no list index; otherwise the inner loop finds the
					// index by linear search over index_to_key.
					if(!index_to_key.containsValue(key))
						continue;
					// find the key to locate the index!
					for(Integer index : index_to_key.keySet()) {
						if( !index_to_key.get(index).equals(key))
							continue;
						// we have our index now.
						if( !last_known_offsets.containsKey(key))
							break;
						ImplantModel overlay = implants.get(key);
						CSleeve sleevi = null;
                        if(sleeveExistsForImplantModel(overlay)) {
                            sleevi = overlay.getSleeveModel().getSleeve();
                        }
						// Acts only when the sleeve offset differs from the recorded one by more
						// than 0.0001.
						if( sleevi != null && Math.abs(sleevi.getImplantOffset()-last_known_offsets.get(key))>0.0001 )
						{
							// special case: if sleeve-params available, store it there too!
							if( stored_sleeve_params.get(key)!=null) {
								SleeveParams sp = stored_sleeve_params.get(key);
								// Offset shifted by catalog length minus intra-osseous length when
								// the latter is positive, e.g. 10 − 8 = 2 with sleeve offset 1.5
								// gives 3.5.
								double intra_ld = 0.0f;
								if( overlay.getImplant().getIntraOsseousLength()>0 )
									intra_ld = overlay.getImplant().getCatalogLength() - overlay.getImplant().getIntraOsseousLength();
								sp.collar_offset = (float) ( sleevi.getImplantOffset() + intra_ld );
							}
							last_known_offsets.put(key,sleevi.getImplantOffset());
							// Stores offset plus extra; the text field for the selected implant
							// shows the value without the extra, e.g. 1.5 + 0.5 stored and 1.5
							// displayed.
							collar_offset[index] = (float)sleevi.getImplantOffset() + collar_offset_extra[index];
							if(index == selected)
								offset.setText(Float.toString(collar_offset[index]-collar_offset_extra[index]));
						}
						break;
					}
				}
			}
		}
	}
    
    private boolean sleeveExistsForImplantModel(ImplantModel implantModel) {
        // A sleeve is read only when one is active and its model object is present.
        return implantModel.hasActiveSleeve() &&
               implantModel.getSleeveModel() != null;
    }
}
