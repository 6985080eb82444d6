/*
 * Defines the keys passed to RxCommandExecutor: top-level keys open modules or close a wizard, and
 * nested enums group keys by UI area. Each nested enum implements IRxCommandKey on its own, so
 * constants with the same name, such as IMPORT in Module3D and in CadCamUI, are distinct keys.
 */
package belsatec.imodule;

public enum RxCommandKey implements IRxCommandKey
{
	OPEN_FILES_MODULE,
	OPEN_SMILE_DESIGN_MODULE,
	OPEN_3D_MODULE,
	CLOSE_WIZARD;
	
	/** Within module 3D, the following keys are valid. */
	public enum Module3D implements IRxCommandKey
	{
		IMPORT, 
		CAPTURE_3D, 
		CAPTURE_IMPRESSION, 
		ARTEFACT_REMOVAL,
		STICH_3D,
		OPEN_EXPLORER_MODULE,
		OPEN_IMPLANT_MODULE,
		OPEN_PANORAMIC_MODULE
	};
	
	public enum ExplorerUI implements IRxCommandKey
	{
		LAUNCH_FIT_MODEL_DIALOG
	};
	
	public enum SectionUI implements IRxCommandKey
	{
		LAUNCH_IMPLANT_LIBRARY,
		SET_IMPLANT_CENTRIC_VIEW,
		LAUNCH_GUIDE_DESIGN}
	;
	
	public enum PanoramicUI implements IRxCommandKey
	{
		SET_DRAW_CURVE_TOOL_ON,
		SET_AUTO_FIT_ON,
		SET_AUTO_FOCUS_ON,
		SET_MAP_ON
	};
	
	public enum SmileDesignUI implements IRxCommandKey
	{
		OPEN_SD_IMPORT_DLG, 
		SET_ALIGN_SMILE_ON,
		SET_TEETH_SILHOUETTE_ON,
		SET_DEFINE_SMILE_AREA_ON,
		SET_CALIBRATE_ON, 
		SET_SHOW_COMPARE_ON,
		CREATE_SD_REPORT
	};
	
	public enum CadCamUI implements IRxCommandKey
	{
		START_SCANNING, 
		OPEN_SEND_MODULE,
		IMPORT,
	}
}
