/*
 * Answers which parts of the 3D module are available: each sub-module and tool is offered when
 * its feature is licensed, and the 3D views only while rendering works (not on the headless MPR
 * client, nor after the renderer failed to start).
 */
package torrotor.module;

import java.awt.GraphicsEnvironment;

import belsatec.imodule.IRxApplication;

public class Module3dFeatureQueryHelper {

	private static final int FEATURE_PANORAMIC = 102;
	private static final int FEATURE_CROSS_SECTIONS = 103;
	private static final int FEATURE_IMPLANT = 104;
	private static final int FEATURE_TMJ = 122;
	private static final int FEATURE_SURFACE_SCAN = 127;
	private static final int FEATURE_SUPERIMPOSE = 154;
	private static final int FEATURE_JAWTRACKING = 155;
	private static final int FEATURE_TOOTH_SEGMENTATION = 156;
	private static final int FEATURE_SURGERY = 190;
	private static final int FEATURE_3DCEPH = 191;

	private final IRxApplication m_App;
	private final boolean m_IsMPRClient;
	private boolean m_RenderingDisabled;

	public Module3dFeatureQueryHelper(IRxApplication app, boolean isMPRClient) {
		m_App = app;
		m_IsMPRClient = isMPRClient;
	}

	private boolean licensed(int feature) {
		return m_App != null && m_App.isFeatureLicensed(feature);
	}

	/** Called when the 3D renderer could not be created; the 3D views are then left out. */
	public void disableRendering() {
		m_RenderingDisabled = true;
	}

	public boolean isRenderingEnabled() {
		return !m_RenderingDisabled && !m_IsMPRClient && !GraphicsEnvironment.isHeadless();
	}

	public boolean isPanoramicEnabled() {
		return licensed(FEATURE_PANORAMIC);
	}

	public boolean isSectionalEnabled() {
		return licensed(FEATURE_CROSS_SECTIONS);
	}

	public boolean isImplantEnabled() {
		return licensed(FEATURE_IMPLANT);
	}

	public boolean isTMJEnabled() {
		return licensed(FEATURE_TMJ);
	}

	public boolean isProFaceEnabled() {
		return licensed(FEATURE_SURFACE_SCAN);
	}

	public boolean isSegmentationEnabled() {
		return isRenderingEnabled() && licensed(FEATURE_TOOTH_SEGMENTATION);
	}

	public boolean isCompareEnabled() {
		return isRenderingEnabled() && licensed(FEATURE_SUPERIMPOSE);
	}

	public boolean isSurfaceScanEnabled() {
		return isRenderingEnabled() && licensed(FEATURE_SURFACE_SCAN);
	}

	public boolean isJawTrackingEnabled() {
		return isRenderingEnabled() && licensed(FEATURE_JAWTRACKING);
	}

	public boolean is3dCephEnabled() {
		return isRenderingEnabled() && licensed(FEATURE_3DCEPH);
	}

	public boolean isSurgeryEnabled() {
		return isRenderingEnabled() && licensed(FEATURE_SURGERY);
	}
}
