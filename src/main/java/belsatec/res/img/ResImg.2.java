/*
 * Holds the file names of image icons, cursors, dialog pictures and wizard animations as string
 * constants, and declares the label and tooltip fields that the static initializer fills in. Icons
 * mostly come in groups: an unsuffixed base file plus _S and _H variants, each its own constant.
 * The literal-valued constants are compile-time constants, so javac copies their text into every
 * class that uses them, and a changed file name reaches callers only after they are recompiled.
 * The blank final label fields are not copied this way. Reading one triggers class initialization,
 * which initializes RxRes before this class's own static code runs.
 */
package belsatec.res.img;

import ralradex.tools.RxRes;

/**
 * Resource-name constants for image icons, cursors, dialog images and UI labels and tooltips.
 */
public class ResImg extends RxRes {

	// History Icons
	public final static String I_EDIT_REVERT_16_H = "i_edit_revert_16_h.png";
	// List
	public final static String I_EDIT_UNDOLIST_16 = "i_edit_undo_list.png";
	/**
	 * Every value is a bare file name with no folder, so the code that loads it must supply the
	 * location. Renaming the file without changing the string here leaves the lookup with nothing
	 * to match.
	 */
	public final static String I_EDIT_UNDOLIST_16_S = "i_edit_undo_list_s.png";
	// Rotate
	public final static String I_EDIT_ROTATE_16 = "i_edit_rotate_16.png";
	/**
	 * A trio lets a caller pick a variant by constant instead of building the string. For example,
	 * I_EDIT_ROTATE_16_H yields "i_edit_rotate_16_h.png". A new icon of this kind usually needs
	 * all three constants added together.
	 */
	public final static String I_EDIT_ROTATE_16_S = "i_edit_rotate_16_s.png";
	public final static String I_EDIT_ROTATE_16_H = "i_edit_rotate_16_h.png";
	// Undo
	public final static String I_EDIT_UNDO_20 = "i_edit_undo_20.png";
	/**
	 * Undo and redo exist in separate sets here and under I_PF_*. Each constant is independent, so
	 * changing one set's file leaves the other untouched.
	 */
	public final static String I_EDIT_UNDO_20_S = "i_edit_undo_20_s.png";
	public final static String I_EDIT_UNDO_20_H = "i_edit_undo_20_h.png";
	// Redo
	public final static String I_EDIT_REDO_20 = "i_edit_redo_20.png";
	public final static String I_EDIT_REDO_20_S = "i_edit_redo_20_s.png";
	public final static String I_EDIT_REDO_20_H = "i_edit_redo_20_h.png";

	//2D Button Images
	public final static String I_IMAGE_2D_WHITE = "i_2d_white.png";
	/**
	 * Constant names and file names are not always the same word for word, as with
	 * I_IMAGE_2D_WHITE and "i_2d_white.png". Search by file name when tracing which constant loads
	 * a given image.
	 */
	public final static String I_IMAGE_2D_WHITE_S = "i_2d_white_s.png";
	public final static String I_IMAGE_2D_WHITE_H = "i_2d_white_h.png";
	//3D Button Images
	public final static String I_IMAGE_3D_WHITE = "i_3d_white.png";
	public final static String I_IMAGE_3D_WHITE_S = "i_3d_white_s.png";
	public final static String I_IMAGE_3D_WHITE_H = "i_3d_white_h.png";



	// PF undo/redo
	public final static String I_PF_UNDO = "i_pf_undo.png";
	/**
	 * This group declares only unsuffixed and _S constants. Code that refers to an _H name here
	 * fails to compile rather than failing at run time.
	 */
	public final static String I_PF_UNDO_S = "i_pf_undo_s.png";
	public final static String I_PF_REDO = "i_pf_trim_redo.png";
	public final static String I_PF_REDO_S = "i_pf_redo_s.png";

	//Browser Buttons
	public final static String I_BROWSER_CATEGORIES = "i_browser_categories.png";
	/**
	 * The browser buttons have one constant each and no _S or _H partner, so a reference such as
	 * I_BROWSER_GRID_S does not compile.
	 */
	public final static String I_BROWSER_ALL_IMAGES = "i_browser_all_images.png";
	public final static String I_BROWSER_GRID = "i_browser_grid.png";
	public final static String I_BROWSER_FILMSTRIP = "i_browser_filmstrip.png";
	public final static String I_BROWSER_CAROUSEL = "i_browser_carousel.png";
	public final static String I_BROWSER_TABLE = "i_browser_table.png";
	public final static String I_BROWSER_SETTINGS = "i_browser_settings.png";
	public final static String I_BROWSER_PREVIOUS = "i_browser_previous.png";
	public final static String I_BROWSER_NEXT = "i_browser_next.png";
	
	// LOCK-UNLOCK IMAGES
	public final static String I_LOCKED_16="i_locked_16.png";
	/**
	 * Lock icons exist in several separate families: plain 16, white 20, black 16, plain 20 and a
	 * single shadow 16. Switching families means using a different constant, not editing a value
	 * here.
	 */
	public final static String I_LOCKED_16_S="i_locked_16_s.png";
	public final static String I_LOCKED_16_H="i_locked_16_h.png";
	// Locked white
	public final static String I_LOCKED_WHITE_20="i_locked_white_20.png";
	public final static String I_LOCKED_WHITE_20_S="i_locked_white_20_s.png";
	public final static String I_LOCKED_WHITE_20_H="i_locked_white_20_h.png";
	// Target white
	public final static String I_TARGET_WHITE_20="i_target_white_20.png";
	public final static String I_TARGET_WHITE_20_S="i_target_white_20_s.png";
	public final static String I_TARGET_WHITE_20_H="i_target_white_20_h.png";
	/**
	 * The tangent-cross trio sits under the target heading but has its own three files. Changing
	 * one trio leaves the other as it is.
	 */
	public final static String I_TANGENT_CROSS_WHITE_20="i_tangent_cross_white_20.png";
	public final static String I_TANGENT_CROSS_WHITE_20_S="i_tangent_cross_white_20_s.png";
	public final static String I_TANGENT_CROSS_WHITE_20_H="i_tangent_cross_white_20_h.png";
	
	
	// LOCK-UNLOCK IMAGES BLACK
	public final static String I_LOCKED_BLACK_16_S="i_locked_black_16_s.png";
	/**
	 * The black lock group declares only _S and _H, with no unsuffixed base, unlike the plain and
	 * white lock groups.
	 */
	public final static String I_LOCKED_BLACK_16_H="i_locked_black_16_h.png";

	// MIRROR IMAGES
	// Mirror
	public final static String I_MIRROR_16="i_mirror_16.png";
	public final static String I_MIRROR_16_S="i_mirror_16_s.png";
	public final static String I_MIRROR_16_H="i_mirror_16_h.png";
	// Mirror Arch
	public final static String I_MIRROR_ARCH_16="i_mirror_arch_16.png";
	public final static String I_MIRROR_ARCH_16_S="i_mirror_arch_16_s.png";
	public final static String I_MIRROR_ARCH_16_H="i_mirror_arch_16_h.png";
	// Mirror Black
	public final static String I_MIRROR_BLACK_16="i_mirror_black_16.png";
	/**
	 * The mirror family splits by kind (plain, arch, AP), by colour and by the number token, and
	 * each combination is declared on its own. For example, I_MIRROR_ARCH_BLACK_16 does not exist
	 * even though its _S and _H partners do.
	 */
	public final static String I_MIRROR_BLACK_16_S="i_mirror_black_16_s.png";										
	public final static String I_MIRROR_BLACK_16_H="i_mirror_black_16_h.png";
	// Mirror Arch Black
	public final static String I_MIRROR_ARCH_BLACK_16_S="i_mirror_arch_black_16_s.png";
	public final static String I_MIRROR_ARCH_BLACK_16_H="i_mirror_arch_black_16_h.png";
	// Mirror Arch 20
	public final static String I_MIRROR_ARCH_20 = "i_mirror_arch_20.png";
	public final static String I_MIRROR_ARCH_20_S = "i_mirror_arch_20_s.png";
	public final static String I_MIRROR_ARCH_20_H = "i_mirror_arch_20_h.png";

	// Mirror arch White 20
	public final static String I_MIRROR_ARCH_WHITE_20 = "i_mirror_arch_white_20.png";
	public final static String I_MIRROR_ARCH_WHITE_20_S = "i_mirror_arch_white_20_s.png";
	public final static String I_MIRROR_ARCH_WHITE_20_H = "i_mirror_arch_white_20_h.png";

	/**
	 * The white 20 and plain 20 mirror groups have no heading but keep the usual trio of base, _S
	 * and _H.
	 */
	public final static String I_MIRROR_WHITE_20 = "i_mirror_white_20.png";
	public final static String I_MIRROR_WHITE_20_S = "i_mirror_white_20_s.png";
	public final static String I_MIRROR_WHITE_20_H = "i_mirror_white_20_h.png";

	public final static String I_MIRROR_20 = "i_mirror_20.png";
	public final static String I_MIRROR_20_S = "i_mirror_20_s.png";
	public final static String I_MIRROR_20_H = "i_mirror_20_h.png";

	// Mirror AP Black 16
	public final static String I_MIRROR_AP_BLACK_16 = "i_mirror_ap_black_16.png";
	public final static String I_MIRROR_AP_BLACK_16_S = "i_mirror_ap_black_16_s.png";
	public final static String I_MIRROR_AP_BLACK_16_H = "i_mirror_ap_black_16_h.png";
	// Mirror AP White 20
	public final static String I_MIRROR_AP_WHITE_20 = "i_mirror_ap_white_20.png";
	public final static String I_MIRROR_AP_WHITE_20_S = "i_mirror_ap_white_20_s.png";
	public final static String I_MIRROR_AP_WHITE_20_H = "i_mirror_ap_white_20_h.png";
	// Snapshot
	public final static String I_SNAPSHOT_16 = "i_snapshot_16.png";
	/**
	 * The snapshot groups differ in completeness: the 16 and white 20 groups are trios, while
	 * black 20 has only a base constant.
	 */
	public final static String I_SNAPSHOT_16_S = "i_snapshot_16_s.png";
	public final static String I_SNAPSHOT_16_H = "i_snapshot_16_h.png";

	// Snapshot black 20
	public final static String I_SNAPSHOT_BLACK_20 = "i_snapshot_black_20.png";

	// Snapshot white 20
	public final static String I_SNAPSHOT_WHITE_20 = "i_snapshot_white_20.png";
	public final static String I_SNAPSHOT_WHITE_20_S = "i_snapshot_white_20_s.png";
	public final static String I_SNAPSHOT_WHITE_20_H = "i_snapshot_white_20_h.png";

	// Image Diagnose 16x16
	public final static String I_IMAGE_DIAGNOSE_16 = "i_image_diagnose_16.png";
	/**
	 * The image-diagnose trio follows the same base, _S and _H pattern, so code that chooses a
	 * variant by suffix works for it unchanged.
	 */
	public final static String I_IMAGE_DIAGNOSE_16_S = "i_image_diagnose_16_s.png";
	public final static String I_IMAGE_DIAGNOSE_16_H = "i_image_diagnose_16_h.png";

	/**
	 * Each single entry from here down to I_LOCKED_SHADOW_16 has no _S or _H partner. Each shadow
	 * file is separate from the trio with a similar name, for example I_MIRROR_SHADOW_16 versus
	 * I_MIRROR_16.
	 */
	public final static String I_SNAPSHOT_IP_16 = "i_snapshot_ip_16.png";

	public final static String I_MIRROR_SHADOW_16 = "i_mirror_shadow_16.png";

	public final static String I_MIRROR_AP_SHADOW_16 = "i_mirror_ap_shadow_16.png";

	public final static String I_SNAPSHOT_SHADOW_16 = "i_snapshot_shadow_16.png";

	public final static String I_IMAGE_RESTORE_SHADOW_16 = "i_image_restore_shadow_16.png";

	public final static String I_IMAGE_MAXIMIZE_SHADOW_16 = "i_image_maximize_shadow_16.png";

	public final static String I_SHOW_IP_TOOLBAR_SHADOW_16 = "i_show_ip_toolbar_shadow_16.png";

	public final static String I_MIRROR_ARCH_SHADOW_16 = "i_mirror_arch_shadow_16.png";

	public final static String I_LOCKED_SHADOW_16 = "i_locked_shadow_16.png";
	
	// Choose color
	public final static String I_CHOOSE_COLOR = "i_choose_color.png";
	/**
	 * Choose-color mixes an unsuffixed pair with a 20 trio, so only the 20 group offers an _H
	 * constant.
	 */
	public final static String I_CHOOSE_COLOR_S = "i_choose_color_s.png";
	public final static String I_CHOOSE_COLOR_20 = "i_choose_color_20.png";
	public final static String I_CHOOSE_COLOR_20_S = "i_choose_color_20_s.png";
	public final static String I_CHOOSE_COLOR_20_H = "i_choose_color_20_h.png";


	/**
	 * The delete trio keeps the usual file pattern, unlike the add group below.
	 */
	public final static String I_DELETE_20="i_delete_20.png";
	public final static String I_DELETE_20_S="i_delete_20_s.png";
	public final static String I_DELETE_20_H="i_delete_20_h.png";

	/**
	 * Values need not follow the name_s.png pattern: the add files use "primary" and "selected" in
	 * their names. New constants must copy the actual file name rather than derive it from the
	 * constant name.
	 */
	public final static String I_ADD_20="i_add_20_primary.png";
	public final static String I_ADD_20_S="i_add_20_selected.png";
	public final static String I_ADD_20_H="i_add_20_selected.png";


	// Implant Library
	public final static String I_IMPLANT_LIBRARY="i_implant_library.png";
	/**
	 * The implant library, implant properties and crown dialog trios each point to files whose
	 * names match the constant in lower case.
	 */
	public final static String I_IMPLANT_LIBRARY_S="i_implant_library_s.png";
	public final static String I_IMPLANT_LIBRARY_H="i_implant_library_h.png";

	// Implant Dialog
	public final static String I_IMPLANT_PROPERTIES_DLG="i_implant_properties_dlg.png";
	public final static String I_IMPLANT_PROPERTIES_DLG_S="i_implant_properties_dlg_s.png";
	public final static String I_IMPLANT_PROPERTIES_DLG_H="i_implant_properties_dlg_h.png";

	// Crown Dialog
	public final static String I_CROWN_DLG="i_crown_dlg.png";
	public final static String I_CROWN_DLG_S="i_crown_dlg_s.png";
	public final static String I_CROWN_DLG_H="i_crown_dlg_h.png";

	// Abutment Editor
	public final static String I_ABUTMENT_EDITOR="i_abutment.png";
	public final static String I_ABUTMENT_EDITOR_S="i_abutment_s.png";
	public final static String I_ABUTMENT_EDITOR_H="i_abutment_h.png";

	// User Settings
	public final static String I_USER_SETTINGS="i_user_settings.png";
	public final static String I_USER_SETTINGS_S="i_user_settings_s.png";
	public final static String I_USER_SETTINGS_H="i_user_settings_h.png";

	// Up Black
	public final static String I_BLACK_UP="i_black_up.png";
	public final static String I_BLACK_UP_S="i_black_up_s.png";
	public final static String I_BLACK_UP_H="i_black_up_h.png";
	// Down Black
	public final static String I_BLACK_DOWN="i_black_down.png";
	public final static String I_BLACK_DOWN_S="i_black_down_s.png";
	public final static String I_BLACK_DOWN_H="i_black_down_h.png";
    
    // Cloud Support
	public final static String I_CLOUD_OPENED = "i_cloud_avattu50_32.png";
	public final static String I_CLOUD_SENT_OPENED = "i_cloud_lahetetty-avattu50_32.png";
	public final static String I_CLOUD_SENT = "i_cloud_lahetetty50_32.png";
	public final static String I_CLOUD_RECEIVED = "i_cloud_saapunut50_32.png";
	public final static String I_CLOUD_RECEIVING_NOT_LOADED = "i_cloud_saapuva50_32.png";
	public final static String I_CLOUD_RESPONDED = "i_cloud_vastattu50_32.png";
    public final static String I_CLOUD_ERROR = "i_cloud_saapunut-error50_32.png";
    
    /**
     * Not every file name here starts with "i_", for example "addplus-24.png" and
     * "icon_plancad_premium.png", so a prefix-based search for icons misses them.
     */
    public final static String I_ADD_PLUS = "addplus-24.png";
    public final static String I_PARTITION_IMAGE = "i_partition_image.png";
    
    public final static String I_PLANCAD_PREMIUM = "icon_plancad_premium.png";
	public final static String I_3SHAPE = "i_3shape_logo.png";
    
    
    /**
     * Hyphens are part of the file name as written, so "i_full_size-5.png" must match the stored
     * file exactly, hyphen included.
     */
    public final static String I_FULL_SIZE_5 = "i_full_size-5.png";
    public final static String I_BEFORE_AFTER = "i_beforeafter.png";
    public final static String I_BEFORE_AFTER_S = "i_beforeafter_s.png";
    
    public final static String I_ALIGN_20 = "i_align_20.png";
    public final static String I_ALIGN_20_S = "i_align_20_s.png";
    public final static String I_ALIGN_20_H = "i_align_20_h.png";
    
    /**
     * I_LOCKED_20 is a separate trio from I_LOCKED_16 and I_LOCKED_WHITE_20. The three share no
     * files.
     */
    public final static String I_LOCKED_20 = "i_locked_20.png";
    public final static String I_LOCKED_20_S = "i_locked_20_s.png";
    public final static String I_LOCKED_20_H = "i_locked_20_h.png";
    
    
	// -----------------------------------------------------------------------------------------------------------
	// Cursors
	public final static String CURSOR_ADJUST = "c_adjust.gif";
	public final static String CURSOR_BLANK = "c_blank.gif";
	public final static String CURSOR_DRAW = "c_draw.gif";
	public final static String CURSOR_ZOOM_IN = "c_zoom_in.gif";
	public final static String CURSOR_ZOOM_OUT = "c_zoom_out.gif";
	public final static String CURSOR_SELECT_OBJECT = "c_select_object.gif";
	public final static String CURSOR_HAND = "c_hand.gif";
	public final static String CURSOR_DRAG_MOVE = "c_drag_move.png";
	public final static String CURSOR_DRAG_COPY = "c_drag_copy.png";
	

	// Dialog Images
	public final static String D_CONTRAST = "d_contrast.png";
	public final static String D_BRIGHTNESS = "d_brightness.png";
	public final static String D_TRANSPARENCY = "d_transparency.png";
	public final static String D_OVERLAY_TRANSPARENCY = "d_adjust_overlay.png";
	public final static String D_THRESHOLD_DOWN = "d_threshold_down.png";
	public final static String D_THRESHOLD_UP = "d_threshold_up.png";
	public final static String D_NOSE = "d_nose.png";
	public final static String D_BONE = "d_bone.png";
	public final static String D_TOOTH = "d_tooth.png";

    /**
     * The implant 32 group declares _H before _S. Declaration order has no effect, because each
     * field is set from its own literal.
     */
    public final static String I_IMPLANT_32 = "i_implant_32.png";
	public final static String I_IMPLANT_32_H = "i_implant_32_h.png";
	public final static String I_IMPLANT_32_S = "i_implant_32_s.png";
	
	/**
	 * XPan, XImpression and XArtefact have only a base and an _S. The artefact pair uses the ICON_
	 * prefix for the constant and "icon_" for the file.
	 */
	public final static String I_XPAN = "i_xpan.png";
	public final static String I_XPAN_S = "i_xpan_s.png";
	public final static String I_XIMPRESSION = "i_ximpression.png";
	public final static String I_XIMPRESSION_S = "i_ximpression_s.png";
	public final static String ICON_XARTEFACT = "icon_xartefact.png";
	public final static String ICON_XARTEFACT_S = "icon_xartefact_s.png";
	
	public final static String I_STITCH = "i_stitch.png";
	public final static String I_STITCH_S = "i_stitch_s.png";
	/**
	 * I_STITCH2 is a separate pair of files from I_STITCH, not a variant of it.
	 */
	public final static String I_STITCH2 = "i_stitch2.png";
	public final static String I_STITCH2_S = "i_stitch2_s.png";

	public final static String I_PLANCAD_NEWSCAN = "i_plancad_newscan.png";
	public final static String I_PLANCAD_NEWSCAN_S = "i_plancad_newscan_s.png";
	public final static String I_PLANCAD_NEWSCAN_ONLY = "i_plancad_newscan_only.png";
	public final static String I_PLANCAD_NEWSCAN_ONLY_S = "i_plancad_newscan_only_s.png";
	public final static String I_PLANCAD_CONTINUE = "i_plancad_continue.png";
	public final static String I_PLANCAD_CONTINUE_S = "i_plancad_continue_s.png";
	public final static String I_PLANCAD_NEWSCAN_MODELS = "i_plancad_newscan_models.png";
	public final static String I_PLANCAD_NEWSCAN_MODELS_S = "i_plancad_newscan_models_s.png";
	/**
	 * The model "continue" constants point at "continuescan" files, while the plain
	 * I_PLANCAD_CONTINUE pair points at "continue" files.
	 */
	public final static String I_PLANCAD_CONTINUE_MODELS = "i_plancad_continuescan_models.png";
	public final static String I_PLANCAD_CONTINUE_MODELS_S = "i_plancad_continuescan_models_s.png";
	
	/**
	 * Wizard pictures come in ANIM and STILL pairs that share a base name: ANIM ends in .gif and
	 * STILL in .jpg. These names use capitals and no "i_" prefix. Resource names inside a jar are
	 * case-sensitive, so "FitModel.gif" must keep its exact spelling.
	 */
	public final static String I_IMPLANT_WIZARD_MAP_STL_ANIM = "FitModel.gif";
	public final static String I_IMPLANT_WIZARD_MAP_STL_STILL = "FitModel.jpg";
	public final static String I_IMPLANT_WIZARD_ADJUST_IMPLANT_ANIM = "ImplantCentric.gif";
	public final static String I_IMPLANT_WIZARD_ADJUST_IMPLANT_STILL = "ImplantCentric.jpg";
	
	public final static String I_BONE_LEVELS = "i_bone_levels.png";
	public final static String I_BONE_LEVELS_S = "i_bone_levels_S.png";
	public final static String I_TOOTH_PARTS = "i_tooth_parts.png";
	public final static String I_TOOTH_PARTS_S = "i_tooth_parts_S.png";
	
	// Smile Design Wizard Images	
	public final static String I_SMILE_DESIGN_WIZARD_ALIGN_AND_CROP_ANIM = "Orient.gif";
	public final static String I_SMILE_DESIGN_WIZARD_ALIGN_AND_CROP_STILL = "Orient.jpg";
	public final static String I_SMILE_DESIGN_WIZARD_SILHOUETTE_ANIM = "Silhouette.gif";
	public final static String I_SMILE_DESIGN_WIZARD_SILHOUETTE_STILL = "Silhouette.jpg";
	public final static String I_SMILE_DESIGN_WIZARD_SMILE_AREA_ANIM = "Area.gif";
	public final static String I_SMILE_DESIGN_WIZARD_SMILE_AREA_STILL = "Area.jpg";
	public final static String I_SMILE_DESIGN_WIZARD_PHOTOREALISM_ANIM = "Photorealism.gif";
	public final static String I_SMILE_DESIGN_WIZARD_PHOTOREALISM_STILL = "Photorealism.jpg";
	
	
	/**
	 * I_VERTEX_COLORS and its _S partner load the "i_colorize" files.
	 */
	public final static String I_VERTEX_COLORS = "i_colorize.png";
	public final static String I_VERTEX_COLORS_S = "i_colorize_s.png";
	
	/**
	 * ICON_FOLDER and ICON_FOLDER_OPEN are two separate files, not a base and a variant.
	 */
	public final static String ICON_FOLDER = "i_folder.png";
	public final static String ICON_FOLDER_OPEN = "i_folder_open.png";
	public final static String ICON_3D_MODULE = "i_module_3d.png";
	
	public final static String I_CROP = "i_crop.png";
	public final static String I_CROP_S = "i_crop_s.png";
	public final static String I_FREE_ROTATE = "i_free_rotate.png";
	public final static String I_FREE_ROTATE_S = "i_free_rotate_s.png";
	/**
	 * I_MIRROR_H and I_MIRROR_V carry H and V as part of the name. I_MIRROR_H_S is therefore the
	 * _S partner of I_MIRROR_H and is unrelated to I_MIRROR_16_H.
	 */
	public final static String I_MIRROR_H = "i_mirror_h.png";
	public final static String I_MIRROR_H_S = "i_mirror_h_s.png";
	public final static String I_MIRROR_V = "i_mirror_v.png";
	public final static String I_MIRROR_V_S = "i_mirror_v_s.png";
	public final static String I_ROTATE_LEFT = "i_rotate_left.png";
	public final static String I_ROTATE_LEFT_S = "i_rotate_left_s.png";
	public final static String I_ROTATE_RIGHT = "i_rotate_right.png";
	public final static String I_ROTATE_RIGHT_S = "i_rotate_right_s.png";
	
	
	/**
	 * The 20 crop and free-rotate entries have no variants and are files separate from I_CROP and
	 * I_FREE_ROTATE.
	 */
	public final static String I_CROP_20 = "i_crop_20.png";
	public final static String I_FREE_ROTATE_20 = "i_free_rotate_20.png";


	// Localized labels and tooltips; assigned in the class's static initializer
	public final static String L_IMPRESSION_CAPTURE;

	/**
	 * As blank finals, each of these must be assigned exactly once during static initialization or
	 * the class does not compile. None of them can be reassigned afterwards.
	 */
	public final static String TIP_IMPRESSION_CAPTURE;
	public final static String TIP_CAPTURE;
	public final static String TIP_ARTEFACT_REMOVAL;
	public final static String TIP_STITCHING;

	/**
	 * Unlike the file-name constants, these fields are read at run time, so changing how one is
	 * assigned needs no recompilation of the classes that read it.
	 */
	public final static String L_PLEASE_WAIT;
	public final static String L_LAYOUT;
    public final static String L_OTHER_IMAGES;
	public final static String L_PANORAMIC_EXP;
	public final static String L_CEPHALOMETRIC_EXP;
	public final static String L_INTRA_EXP;
	public final static String L_INTRA_STUDY_EXP;
	public final static String L_INTRA_PSP_EXP;
	public final static String L_INTRA_PSP_EXP_STUDY;
	public final static String L_CAPTURE_CAM;
	public final static String L_CAPTURE_SOLANNA;
	public final static String L_MULTI_SHOT;
	public final static String L_FREEZE;
	public final static String L_RESUME;
	public final static String L_FULLSCREEN;
	public final static String L_AUDIO;
	/**
	 * Each state of a toggle has its own field, for example L_RECORD_OFF and L_RECORD_ON, so a
	 * caller picks one field per state.
	 */
	public final static String L_RECORD_OFF;
	public final static String L_RECORD_ON;
	public final static String L_STOP_CAPTURE;
	public final static String L_VIDEO_CAPTURE;
	public final static String L_IMAGE_FORMAT;
	public final static String L_BITS_PER_PIXEL;
	public final static String L_PIXEL_SIZE;
	public final static String L_VOXEL_SIZE;
	public final static String L_NUM_FRAMES;
	public final static String L_RESOLUTION;
	public final static String L_JPEG_QUALITY;
	public final static String L_XRAY_SERIAL_NUMBER;
	public final static String L_XRAY_CURRENT;
	public final static String L_XRAY_VOLTAGE;
	public final static String L_XRAY_EXP_TIME;
	public final static String L_XRAY_DAP;
	public final static String L_XRAY_QUALITY;
	public final static String L_XRAY_CTDIVOL;
	public final static String L_XRAY_CTDI_PHANTOM;

	/**
	 * T_, L_ and TIP_ are different prefixes, but all three kinds are declared the same way, as
	 * String fields set during class initialization.
	 */
	public final static String T_IMAGE_OPERATIONS;
	public final static String L_CLICK_TO_EDIT_HISTORY;
	public final static String L_PROCESS;
	public final static String L_CONTR_BRIGHT;
	
	/**
	 * L_CONTRAST and L_BRIGHTNESS are separate from L_CONTR_BRIGHT. Each needs its own assignment
	 * in the static initializer.
	 */
	public final static String L_CONTRAST;
	public final static String L_BRIGHTNESS;
	public final static String L_GAMMA;
	public final static String L_INVERT;
	public final static String L_EQUALIZE;
	public final static String L_SHARPEN;
	public final static String L_EMBOSS;
	public final static String L_ROI;
	public final static String L_3DROI;
	public final static String L_REGION;
	public final static String L_AIRWAY;
	public final static String L_PERIAPICALS;
	public final static String L_BITEWINGS;
	public final static String L_ALL_DATES;
	public final static String L_TREATMENT_PLAN;
	public final static String L_PROGRESS_NOTES;
	public final static String L_TOOTH_HISTORY;
	public final static String L_OVERVIEW;
	public final static String L_COMPARE;
	public final static String L_COMPARE_SHORT;
	public final static String L_ZOOM_IN;
	public final static String L_ZOOM_OUT;
	/**
	 * Each zoom field is separate, so adding a zoom label means declaring a new blank final here
	 * and assigning it in the static initializer. Otherwise the class does not compile.
	 */
	public final static String L_ZOOM_TO_FIT;
	public final static String L_ZOOM_ACTUAL;
	public final static String L_ZOOM_UNIFORM;
	public final static String L_MAGNIFIER;
	public final static String L_PAN;
	public final static String L_PREV_STUDY_IMAGE;
	public final static String L_NEXT_STUDY_IMAGE;
	public final static String L_ADJUST_LEVELS;
	public final static String L_ADJUST_CONTRAST;
	public final static String L_INPUT_LEVELS;
}
