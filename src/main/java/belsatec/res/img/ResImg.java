/*
 * Holds compile-time string constants, each naming one image file relative to the image bundle
 * path the class comment gives. Most entries come as a base name plus _S and _H fields, whose
 * values insert "_s" or "_h" before the file extension. The class has no methods, so a value
 * matters only where other code looks it up as a file name: the literal, not the field name, must
 * match a file. The fields are static final and set from literals, so Java copies their values
 * into every class that reads them when that class is compiled; after changing a value, recompile
 * those readers too.
 */
package belsatec.res.img;
import ralradex.tools.RxRes;

/**
 * Common definitions of icon / image resources.
 * 
 * These are simply names of bundle resources, denoted as 
 * relative path to the "res/img" bundle path. 
 *
 */
public class ResImg extends RxRes {
    
    /**
     * Image viewer - Magnifier state indicator.
     */
    public final static String I_MAGNIFIER_H = "i_magnifier_h.png";    

    /**
     * Image viewer - Pan mouse mode icons
     */
    public final static String I_PAN = "i_pan.png";
    /**
     * The pan variants follow the family rule: take the base value and insert "_s" or "_h" before
     * ".png". Nothing in this class checks that rule or that the file exists, so keep new families
     * to the same pattern by hand.
     */
    public final static String I_PAN_S = "i_pan_s.png";
    public final static String I_PAN_H = "i_pan_h.png";

    /**
     * Image viewer - Flashlight mouse mode icons
     */
    public final static String I_FLASHLIGHT = "i_flashlight.png";
    /**
     * The flashlight triple keeps the same base-plus-suffix layout as the pan triple, so both can
     * be handled by the same pattern.
     */
    public final static String I_FLASHLIGHT_S = "i_flashlight_s.png";
    public final static String I_FLASHLIGHT_H = "i_flashlight_h.png";

    /**
     * Image viewer - Flashlight Setup button.
     */
    public final static String I_FLASHLIGHT_SETUP  = "i_flashlight_setup.png";
    /**
     * The setup button has its own triple, separate from the flashlight mode triple above. The two
     * can take different images without affecting each other. The extra spaces before "=" are only
     * alignment.
     */
    public final static String I_FLASHLIGHT_SETUP_S  = "i_flashlight_setup_s.png";     
    public final static String I_FLASHLIGHT_SETUP_H  = "i_flashlight_setup_h.png"; 

    /**
     * Image viewer - Adjust contrast mouse mode icons
     */
    public final static String I_ADJUST_CONTRAST = "i_adjust_contrast.png";
    /**
     * These mouse-mode contrast files are distinct from the I_ADJUST_CONTRAST_20 triple further
     * down. Changing one triple does not touch the other.
     */
    public final static String I_ADJUST_CONTRAST_S = "i_adjust_contrast_s.png";
    public final static String I_ADJUST_CONTRAST_H = "i_adjust_contrast_h.png";

    /**
     * The overview triple has no doc comment, but its field name and file base match directly.
     */
    public final static String I_SHOW_OVERVIEW = "i_show_overview.png";
    public final static String I_SHOW_OVERVIEW_S = "i_show_overview_s.png";
    public final static String I_SHOW_OVERVIEW_H = "i_show_overview_h.png";

    /**
     * The value here does not repeat the field's name: the file base is "i_dentalreco2". Searching
     * the resource folder by the field name will not find it. The _S and _H values keep that same
     * base.
     */
    public final static String I_SHOW_RADIOLOGY = "i_dentalreco2.png";
    public final static String I_SHOW_RADIOLOGY_S = "i_dentalreco2_s.png";
    public final static String I_SHOW_RADIOLOGY_H = "i_dentalreco2_h.png";

    /**
     * Image viewer - Draw annotations mouse mode icons
     */
    public final static String I_DRAW_ARROW = "i_draw_arrow.png";
    /**
     * Each drawing tool from here down has a base, _S and _H value that share one file base. The
     * tools differ only in that base.
     */
    public final static String I_DRAW_ARROW_S = "i_draw_arrow_s.png";
    public final static String I_DRAW_ARROW_H = "i_draw_arrow_h.png";

    public final static String I_DRAW_ELLIPSE = "i_draw_ellipse.png";
    public final static String I_DRAW_ELLIPSE_S = "i_draw_ellipse_s.png";
    public final static String I_DRAW_ELLIPSE_H = "i_draw_ellipse_h.png";

    public final static String I_DRAW_LINE = "i_draw_line.png";
    public final static String I_DRAW_LINE_S = "i_draw_line_s.png";
    public final static String I_DRAW_LINE_H = "i_draw_line_h.png";

    /**
     * No space comes before "=" here, unlike the entries above. Spacing has no effect on the
     * value.
     */
    public final static String I_DRAW_HORIZ_LINE= "i_draw_horiz_line.png";
    public final static String I_DRAW_HORIZ_LINE_S= "i_draw_horiz_line_s.png";
    public final static String I_DRAW_HORIZ_LINE_H= "i_draw_horiz_line_h.png";

    public final static String I_DRAW_VERT_LINE= "i_draw_vert_line.png";
    public final static String I_DRAW_VERT_LINE_S= "i_draw_vert_line_s.png";
    public final static String I_DRAW_VERT_LINE_H= "i_draw_vert_line_h.png";

    public final static String I_DRAW_SPLINE = "i_draw_spline.png";
    public final static String I_DRAW_SPLINE_S = "i_draw_spline_s.png";
    public final static String I_DRAW_SPLINE_H = "i_draw_spline_h.png";

    public final static String I_DRAW_POLYLINE = "i_draw_polyline.png";
    public final static String I_DRAW_POLYLINE_S = "i_draw_polyline_s.png";
    public final static String I_DRAW_POLYLINE_H = "i_draw_polyline_h.png";

    /**
     * The field says RECT while the file base spells "i_draw_rectangle". Use the literal when
     * looking for the image.
     */
    public final static String I_DRAW_RECT = "i_draw_rectangle.png";
    public final static String I_DRAW_RECT_S = "i_draw_rectangle_s.png";
    public final static String I_DRAW_RECT_H = "i_draw_rectangle_h.png";

    public final static String I_DRAW_CUBE = "i_draw_cube.png";
    public final static String I_DRAW_CUBE_S = "i_draw_cube_s.png";
    public final static String I_DRAW_CUBE_H = "i_draw_cube_h.png";

    public final static String I_DRAW_ELLIPSOID = "i_draw_ellipsoid.png";
    public final static String I_DRAW_ELLIPSOID_S = "i_draw_ellipsoid_s.png";
    public final static String I_DRAW_ELLIPSOID_H = "i_draw_ellipsoid_h.png";

    /**
     * The _H field is declared before _S here. Each field stands alone, so declaration order has
     * no effect on the values.
     */
    public final static String I_DRAW_FREE_REGION = "i_draw_free_region.png";
    public final static String I_DRAW_FREE_REGION_H = "i_draw_free_region_h.png";
    public final static String I_DRAW_FREE_REGION_S = "i_draw_free_region_s.png";

    public final static String I_DRAW_TEXT = "i_draw_text.png";
    public final static String I_DRAW_TEXT_S = "i_draw_text_s.png";
    public final static String I_DRAW_TEXT_H = "i_draw_text_h.png";

    /**
     * I_SELECT_ANNOTATION reads the file base "i_select_object", not a name built from the field.
     */
    public final static String I_SELECT_ANNOTATION = "i_select_object.png";
    public final static String I_SELECT_ANNOTATION_S = "i_select_object_s.png";
    public final static String I_SELECT_ANNOTATION_H = "i_select_object_h.png";

    public final static String I_DELETE_SELECTED = "i_delete_selected.png";
    public final static String I_DELETE_SELECTED_S = "i_delete_selected_s.png";
    public final static String I_DELETE_SELECTED_H = "i_delete_selected_h.png";

    public final static String I_SHOW_ANNOTATIONS = "i_show_annotations.png";
    public final static String I_SHOW_ANNOTATIONS_S = "i_show_annotations_s.png";
    public final static String I_SHOW_ANNOTATIONS_H = "i_show_annotations_h.png";

    public final static String I_SHOW_MEASUREMENTS = "i_show_measurements.png";
    public final static String I_SHOW_MEASUREMENTS_S = "i_show_measurements_s.png";
    public final static String I_SHOW_MEASUREMENTS_H = "i_show_measurements_h.png";

    public final static String I_DRAW_FREE_LINE = "i_draw_free_line.png";
    public final static String I_DRAW_FREE_LINE_S = "i_draw_free_line_s.png";
    public final static String I_DRAW_FREE_LINE_H = "i_draw_free_line_h.png";

    /**
     * This pair is GIF and has no _H field. Code that expects all three forms for every icon has
     * no constant to use here.
     */
    public final static String I_SHOW_DRAWING_TOOLBAR = "i_show_drawing_toolbar.gif";
    public final static String I_SHOW_DRAWING_TOOLBAR_S = "i_show_drawing_toolbar_s.gif";

    public final static String I_MEASURE_CALIB = "i_measure_calib.png";
    public final static String I_MEASURE_CALIB_S = "i_measure_calib_s.png";
    public final static String I_MEASURE_CALIB_H = "i_measure_calib_h.png";

    /**
     * The file base "i_measure_anglel" ends in an extra "l" that the field name lacks. The LOW
     * triple below holds the same three literals.
     */
    public final static String I_MEASURE_ANGLE = "i_measure_anglel.png";
    public final static String I_MEASURE_ANGLE_S = "i_measure_anglel_s.png";
    public final static String I_MEASURE_ANGLE_H = "i_measure_anglel_h.png";

    /**
     * The "_32" in the field name also appears in the file name, as with the other numbered
     * entries.
     */
    public final static String I_ANGLE_32 = "i_angle_32.png";
    public final static String I_ANGLE_32_S = "i_angle_32_s.png";
    public final static String I_ANGLE_32_H = "i_angle_32_h.png";

    /**
     * These LOW fields hold exactly the literals of the I_MEASURE_ANGLE triple. Java interns equal
     * string literals, so each pair is the same String object, and even == cannot tell them apart.
     * Replacing "i_measure_anglel.png" changes what both fields show.
     */
    public final static String I_MEASURE_ANGLE_LOW = "i_measure_anglel.png";
    public final static String I_MEASURE_ANGLE_LOW_S = "i_measure_anglel_s.png";
    public final static String I_MEASURE_ANGLE_LOW_H = "i_measure_anglel_h.png";

    /**
     * This "_nc" length entry stands alone, with no _S or _H form.
     */
    public final static String I_MEASURE_LENGTH_NC = "i_measure_length_nc.png";

    /**
     * As with the angle icons, the "lengthl" base is shared with the LOW triple below.
     * I_MEASURE_LENGTH and I_MEASURE_LENGTH_LOW resolve to the same three files.
     */
    public final static String I_MEASURE_LENGTH = "i_measure_lengthl.png";
    public final static String I_MEASURE_LENGTH_S = "i_measure_lengthl_s.png";
    public final static String I_MEASURE_LENGTH_H = "i_measure_lengthl_h.png";

    /**
     * Equal to the I_MEASURE_LENGTH literals, so the same interning and shared-file note as the
     * angle LOW triple applies.
     */
    public final static String I_MEASURE_LENGTH_LOW = "i_measure_lengthl.png";
    public final static String I_MEASURE_LENGTH_LOW_S = "i_measure_lengthl_s.png";
    public final static String I_MEASURE_LENGTH_LOW_H = "i_measure_lengthl_h.png";

    /**
     * LOWC uses the distinct base "i_measure_length_lc", so unlike LOW it names files of its own.
     */
    public final static String I_MEASURE_LENGTH_LOWC = "i_measure_length_lc.png";
    public final static String I_MEASURE_LENGTH_LOWC_S = "i_measure_length_lc_s.png";
    public final static String I_MEASURE_LENGTH_LOWC_H = "i_measure_length_lc_h.png";

    public final static String I_LENGTH_32 = "i_length_32.png";
    public final static String I_LENGTH_32_S = "i_length_32_s.png";
    public final static String I_LENGTH_32_H = "i_length_32_h.png";

    /**
     * This single polyline "_nc" value is reused below as the base of the LOWC triple.
     */
    public final static String I_MEASURE_LENGTH_POLYLINE_NC = "i_measure_length_polyline_nc.png";

    public final static String I_MEASURE_LENGTH_POLYLINE = "i_measure_length_polyline.png";
    public final static String I_MEASURE_LENGTH_POLYLINE_S = "i_measure_length_polyline_s.png";
    public final static String I_MEASURE_LENGTH_POLYLINE_H = "i_measure_length_polyline_h.png";

    /**
     * As in the free-region triple, _H comes before _S. The values still follow the suffix rule.
     */
    public final static String I_TRIANGLE_32 = "i_triangle_32.png";
    public final static String I_TRIANGLE_32_H = "i_triangle_32_h.png";
    public final static String I_TRIANGLE_32_S = "i_triangle_32_s.png";

    /**
     * The LOW polyline base "i_measure_length_polylinel" differs from the plain polyline base by
     * its trailing "l". So, unlike the length and angle LOW triples, these name separate files.
     */
    public final static String I_MEASURE_LENGTH_POLYLINE_LOW = "i_measure_length_polylinel.png";
    public final static String I_MEASURE_LENGTH_POLYLINE_LOW_S = "i_measure_length_polylinel_s.png";
    public final static String I_MEASURE_LENGTH_POLYLINE_LOW_H = "i_measure_length_polylinel_h.png";

    /**
     * The LOWC base equals I_MEASURE_LENGTH_POLYLINE_NC, while its variants are "..._nc_s" and
     * "..._nc_h". Replacing "i_measure_length_polyline_nc.png" therefore changes two fields at
     * once.
     */
    public final static String I_MEASURE_LENGTH_POLYLINE_LOWC = "i_measure_length_polyline_nc.png";
    public final static String I_MEASURE_LENGTH_POLYLINE_LOWC_S = "i_measure_length_polyline_nc_s.png";
    public final static String I_MEASURE_LENGTH_POLYLINE_LOWC_H = "i_measure_length_polyline_nc_h.png";

    public final static String I_MEASURE_PROFILE = "i_measure_profile.png";
    public final static String I_MEASURE_PROFILE_S = "i_measure_profile_s.png";
    public final static String I_MEASURE_PROFILE_H = "i_measure_profile_h.png";

    public final static String I_MEASURE_HISTOGRAM = "i_measure_histogram.png";
    public final static String I_MEASURE_HISTOGRAM_S = "i_measure_histogram_s.png";
    public final static String I_MEASURE_HISTOGRAM_H = "i_measure_histogram_h.png";    

    /**
     * The image frame buttons from here on carry a size number in both field and file name. The
     * close, maximize and restore sets each keep the usual triple.
     */
    public final static String I_IMAGE_CLOSE_16 = "i_image_close_16.png";
    public final static String I_IMAGE_CLOSE_16_S = "i_image_close_16_s.png";
    public final static String I_IMAGE_CLOSE_16_H = "i_image_close_16_h.png";

    public final static String I_IMAGE_MAXIMIZE_16 = "i_image_maximize_16.png";
    public final static String I_IMAGE_MAXIMIZE_16_S = "i_image_maximize_16_s.png";
    public final static String I_IMAGE_MAXIMIZE_16_H = "i_image_maximize_16_h.png";
    /**
     * This "_12" maximize value has no _S or _H form, unlike its "_16" neighbours.
     */
    public final static String I_IMAGE_MAXIMIZE_12 = "i_image_maximize_12.png";

    public final static String I_IMAGE_MAXIMIZE_BLACK_16 = "i_image_maximize_black_16.png";
    public final static String I_IMAGE_MAXIMIZE_BLACK_16_S = "i_image_maximize_black_16_s.png";
    public final static String I_IMAGE_MAXIMIZE_BLACK_16_H = "i_image_maximize_black_16_h.png";

    public final static String I_IMAGE_RESTORE_BLACK_16 = "i_image_restore_black_16.png";
    public final static String I_IMAGE_RESTORE_BLACK_16_S = "i_image_restore_black_16_s.png";
    public final static String I_IMAGE_RESTORE_BLACK_16_H = "i_image_restore_black_16_h.png";

    public final static String I_MAXIMIZE_WHITE_20 = "i_maximize_white_20.png";
    public final static String I_MAXIMIZE_WHITE_20_S = "i_maximize_white_20_s.png";
    public final static String I_MAXIMIZE_WHITE_20_H = "i_maximize_white_20_h.png";

    /**
     * The view-direction icons come only as base and _S pairs. No _H files are named for them.
     */
    public final static String I_VIEW_UP_16 = "i_view_up_16.png";
    public final static String I_VIEW_UP_16_S = "i_view_up_16_s.png";
    public final static String I_VIEW_RIGHT_16 = "i_view_right_16.png";
    public final static String I_VIEW_RIGHT_16_S = "i_view_right_16_s.png";
    public final static String I_VIEW_QUARTER_16 = "i_view_quarter_16.png";
    public final static String I_VIEW_QUARTER_16_S = "i_view_quarter_16_s.png";
    public final static String I_VIEW_LEFT_16 = "i_view_left_16.png";
    public final static String I_VIEW_LEFT_16_S = "i_view_left_16_s.png";
    public final static String I_VIEW_FRONT_16 = "i_view_front_16.png";
    public final static String I_VIEW_FRONT_16_S = "i_view_front_16_s.png";
    public final static String I_VIEW_DOWN_16 = "i_view_down_16.png";
    public final static String I_VIEW_DOWN_16_S = "i_view_down_16_s.png";
    public final static String I_VIEW_BACK_16 = "i_view_back_16.png";
    public final static String I_VIEW_BACK_16_S = "i_view_back_16_s.png";

    /**
     * These two break the usual lowercase pattern with a hyphen and a capital "F". Resource names
     * inside a jar are matched with case, so the letters must stay exactly as written.
     */
    public final static String I_MAXIMIZE_MAX_F = "i_fullscreen_max-F.png";
    public final static String I_MAXIMIZE_MIN_F = "i_fullscreen_min-F.png";
    /**
     * This value does not start with "i_", so a search for the common prefix will miss it.
     */
    public final static String I_IMAGE_EXPAND = "expand-480-16.png";     

    public final static String I_RESTORE_WHITE_20 = "i_restore_white_20.png";
    public final static String I_RESTORE_WHITE_20_S = "i_restore_white_20_s.png";
    public final static String I_RESTORE_WHITE_20_H = "i_restore_white_20_h.png";
    
    public final static String I_LINK_20 = "i_link_20.png";
    public final static String I_LINK_20_S = "i_link_20_s.png";
    public final static String I_LINK_20_H = "i_link_20_h.png";

    public final static String I_IMAGE_RESTORE_16 = "i_image_restore_16.png";
    public final static String I_IMAGE_RESTORE_16_S = "i_image_restore_16_s.png";
    public final static String I_IMAGE_RESTORE_16_H = "i_image_restore_16_h.png";     

    /**
     * The "_12" restore value stands alone, as does the "_12" maximize value above.
     */
    public final static String I_IMAGE_RESTORE_12 = "i_image_restore_12.png";

    public final static String I_SHOW_IP_TOOLBAR_16 = "i_show_ip_toolbar_16.png";
    public final static String I_SHOW_IP_TOOLBAR_16_S = "i_show_ip_toolbar_16_s.png";
    public final static String I_SHOW_IP_TOOLBAR_16_H = "i_show_ip_toolbar_16_h.png";

    /**
     * The toolbar icon has a lone "_12" value beside a full "_16" triple.
     */
    public final static String I_IMAGE_TOOLBAR_12 = "i_image_toolbar_12.png";
    public final static String I_IMAGE_TOOLBAR_16 = "i_image_toolbar_16.png";
    public final static String I_IMAGE_TOOLBAR_16_S = "i_image_toolbar_16_s.png";
    public final static String I_IMAGE_TOOLBAR_16_H = "i_image_toolbar_16_h.png";

    /**
     * The spaces before "=" in this block are alignment only.
     */
    public final static String I_IMAGE_PROPERTIES_16   = "i_image_properties_16.png";
    public final static String I_IMAGE_PROPERTIES_16_S = "i_image_properties_16_s.png";
    public final static String I_IMAGE_PROPERTIES_16_H = "i_image_properties_16_h.png";

    public final static String I_PROPERTIES_WHITE_20   = "i_properties_white_20.png";
    public final static String I_PROPERTIES_WHITE_20_S = "i_properties_white_20_s.png";
    public final static String I_PROPERTIES_WHITE_20_H = "i_properties_white_20_h.png";

    public final static String I_PROPERTIES_20   = "i_properties_20.png";
    public final static String I_PROPERTIES_20_S = "i_properties_20_s.png";
    public final static String I_PROPERTIES_20_H = "i_properties_20_h.png";

    /**
     * I_SEG_ROORS points at "i_seg_roots_OnDark.png", whose mixed case must be kept as written. It
     * has no variants.
     */
    public final static String I_SEG_ROORS         = "i_seg_roots_OnDark.png";
    public final static String I_ZOOM_TO_FIT_16    = "i_zoom_to_fit_16.png";
    public final static String I_ZOOM_TO_FIT_16_S  = "i_zoom_to_fit_16_s.png";     
    public final static String I_ZOOM_TO_FIT_16_H  = "i_zoom_to_fit_16_h.png";

    /**
     * The zoom-to-one triple uses the file base "i_image_onetoone", not a name built from the
     * field.
     */
    public final static String I_ZOOM_TO_ONE_16    = "i_image_onetoone_16.png";
    public final static String I_ZOOM_TO_ONE_16_S  = "i_image_onetoone_16_s.png";     
    public final static String I_ZOOM_TO_ONE_16_H  = "i_image_onetoone_16_h.png";      

    public final static String I_ADJUST_LEVELS_20  = "i_adjust_levels_20.png";
    public final static String I_ADJUST_LEVELS_20_S = "i_adjust_levels_20_s.png";
    public final static String I_ADJUST_LEVELS_20_H = "i_adjust_levels_20_h.png";

    public final static String I_ADJUST_CONTRAST_20   = "i_adjust_contrast_20.png";
    public final static String I_ADJUST_CONTRAST_20_S = "i_adjust_contrast_20_s.png";
    public final static String I_ADJUST_CONTRAST_20_H = "i_adjust_contrast_20_h.png";

    /**
     * The "_8" pairs from here on use file names that do not follow their "_20" counterparts, for
     * example "i_clarify_8" against "i_local_contrast_20". One cannot be derived from the other by
     * changing the number, and the "_8" sets have no _H form.
     */
    public final static String I_LOCAL_CONTRAST_8      = "i_clarify_8.png";
    public final static String I_LOCAL_CONTRAST_8_S    = "i_clarify_8_s.png";

    public final static String I_LOCAL_CONTRAST_20   = "i_local_contrast_20.png";
    public final static String I_LOCAL_CONTRAST_20_S = "i_local_contrast_20_s.png";
    public final static String I_LOCAL_CONTRAST_20_H = "i_local_contrast_20_h.png";

    /**
     * Likewise, the "_8" unsharp pair reads "i_adv_sharpen_8", unrelated in name to
     * "i_adjust_unsharp_mask_20".
     */
    public final static String I_ADJUST_UNSHARP_MASK_8   = "i_adv_sharpen_8.png";
    public final static String I_ADJUST_UNSHARP_MASK_8_S = "i_adv_sharpen_8_s.png";

    public final static String I_ADJUST_UNSHARP_MASK_20   = "i_adjust_unsharp_mask_20.png";
    public final static String I_ADJUST_UNSHARP_MASK_20_S = "i_adjust_unsharp_mask_20_s.png";
    public final static String I_ADJUST_UNSHARP_MASK_20_H = "i_adjust_unsharp_mask_20_h.png";

    public final static String I_PROCESS_LOWPASS_20   = "i_process_lowpass_20.png";
    public final static String I_PROCESS_LOWPASS_20_S = "i_process_lowpass_20_s.png";
    public final static String I_PROCESS_LOWPASS_20_H = "i_process_lowpass_20_h.png";

    /**
     * The "_8" median pair reads "i_noise_reduction_8", while the "_20" triple below keeps
     * "i_process_median_20".
     */
    public final static String I_PROCESS_MEDIAN_8    = "i_noise_reduction_8.png";
    public final static String I_PROCESS_MEDIAN_8_S  = "i_noise_reduction_8_s.png";

    public final static String I_PROCESS_MEDIAN_20    = "i_process_median_20.png";
    public final static String I_PROCESS_MEDIAN_20_S  = "i_process_median_20_s.png";
    public final static String I_PROCESS_MEDIAN_20_H  = "i_process_median_20_h.png";

    /**
     * I_PROCESS_UNSHARP_MASK_20 names different files from I_ADJUST_UNSHARP_MASK_20 above. Each
     * triple can change its images alone.
     */
    public final static String I_PROCESS_UNSHARP_MASK_20  = "i_process_unsharp_mask_20.png";
    public final static String I_PROCESS_UNSHARP_MASK_20_S = "i_process_unsharp_mask_20_s.png";
    public final static String I_PROCESS_UNSHARP_MASK_20_H = "i_process_unsharp_mask_20_h.png";

    public final static String I_PROCESS_INVERT_8    = "i_invert_8.png";
    public final static String I_PROCESS_INVERT_8_S  = "i_invert_8_s.png";

    public final static String I_PROCESS_INVERT_20    = "i_process_invert_20.png";
    public final static String I_PROCESS_INVERT_20_S  = "i_process_invert_20_s.png";
    public final static String I_PROCESS_INVERT_20_H  = "i_process_invert_20_h.png";

    /**
     * The cephalometric "_8" pair reads "i_ceph_filter_8", while its "_20" triple reads
     * "i_process_ceph_20".
     */
    public final static String I_PROCESS_CEPH_8    = "i_ceph_filter_8.png";
    public final static String I_PROCESS_CEPH_8_S  = "i_ceph_filter_8_s.png";

    public final static String I_PROCESS_CEPH_20    = "i_process_ceph_20.png";
    public final static String I_PROCESS_CEPH_20_S  = "i_process_ceph_20_s.png";
    public final static String I_PROCESS_CEPH_20_H  = "i_process_ceph_20_h.png";

    public final static String I_PROCESS_OPT_CONTRAST_8    = "i_optimize_contrast_8.png";
    public final static String I_PROCESS_OPT_CONTRAST_8_S  = "i_optimize_contrast_8_s.png";

    /**
     * The "_20" optimize-contrast value has no variants. The "_16" triple beside it is GIF, so the
     * extension cannot be assumed from the family.
     */
    public final static String I_PROCESS_OPT_CONTRAST_20    = "i_process_opt_contrast_20.png";
    public final static String I_PROCESS_OPT_CONTRAST_16    = "i_process_opt_contrast_16.gif";
    public final static String I_PROCESS_OPT_CONTRAST_16_S  = "i_process_opt_contrast_16_s.gif";
    public final static String I_PROCESS_OPT_CONTRAST_16_H  = "i_process_opt_contrast_16_h.gif";    

    /**
     * The pseudocolor field names say PSEUDOCOLORS while the files use "i_process_pseudo_20".
     */
    public final static String I_PSEUDOCOLORS_20   = "i_process_pseudo_20.png";
    public final static String I_PSEUDOCOLORS_20_S = "i_process_pseudo_20_s.png";
    public final static String I_PSEUDOCOLORS_20_H = "i_process_pseudo_20_h.png";

    /**
     * The revert-to-original triple follows the standard suffix rule.
     */
    public final static String I_REVERT_TO_ORIGINAL_20   = "i_revert_to_original_20.png";
    public final static String I_REVERT_TO_ORIGINAL_20_S = "i_revert_to_original_20_s.png";
    public final static String I_REVERT_TO_ORIGINAL_20_H = "i_revert_to_original_20_h.png";    

    public final static String I_IMAGE_SAVE_20   = "i_image_save_20.png";
    public final static String I_IMAGE_SAVE_20_S = "i_image_save_20_s.png";
    public final static String I_IMAGE_SAVE_20_H = "i_image_save_20_h.png";

    public final static String I_IMAGE_OPS_20 = "i_image_ops_20.png";
    public final static String I_IMAGE_OPS_20_S = "i_image_ops_20_s.png";
    public final static String I_IMAGE_OPS_20_H = "i_image_ops_20_h.png";

    /**
     * Undo, redo and revert share the "i_edit_" prefix and the "_16" size tag.
     */
    public final static String I_EDIT_UNDO_16 = "i_edit_undo_16.png";
    public final static String I_EDIT_UNDO_16_S = "i_edit_undo_16_s.png";
    public final static String I_EDIT_UNDO_16_H = "i_edit_undo_16_h.png";

    public final static String I_EDIT_REDO_16 = "i_edit_redo_16.png";
    public final static String I_EDIT_REDO_16_S = "i_edit_redo_16_s.png";
    public final static String I_EDIT_REDO_16_H = "i_edit_redo_16_h.png";

    /**
     * Revert has only base and _S values. Code that asks for an _H form here has no constant to
     * read.
     */
    public final static String I_EDIT_REVERT_16 = "i_edit_revert_16.png";
    public final static String I_EDIT_REVERT_16_S = "i_edit_revert_16_s.png";

}
