/*
 * Holds compile-time string constants, each naming one image file relative to the image bundle
 * path the class comment gives. Most entries come as a base name plus _S and _H fields, whose
 * values insert "_s" or "_h" before the file extension. The class has no methods, so a value
 * matters only where other code looks it up as a file name: the literal, not the field name, must
 * match a file. The fields are static final and set from literals, so Java copies their values
 * into every class that reads them when that class is compiled; after changing a value, recompile
 * those readers too.
 */
/*
 * Holds the file names of image icons, cursors, dialog pictures and wizard animations as string
 * constants, and declares the label and tooltip fields that the static initializer fills in. Icons
 * mostly come in groups: an unsuffixed base file plus _S and _H variants, each its own constant.
 * The literal-valued constants are compile-time constants, so javac copies their text into every
 * class that uses them, and a changed file name reaches callers only after they are recompiled.
 * The blank final label fields are not copied this way. Reading one triggers class initialization,
 * which initializes RxRes before this class's own static code runs.
 */
/*
 * Holds the imaging client's user-facing text as public static final String fields on a subclass
 * of RxRes, and callers read them as ResImg.NAME. None of the fields has an initializer, so each
 * is a blank final that Java requires to be assigned exactly once during class initialization. The
 * first read of any field initializes RxRes and then ResImg. After that, every thread sees the
 * same fixed values. Because blank finals are not constant variables, the compiler never inlines
 * them into calling classes: callers fetch each value at run time, and these fields cannot serve
 * as switch case labels or annotation values.
 */
/*
 * Declares a flat set of public String constants on a subclass of RxRes, grouped by the comments
 * below into images, e-mail errors, print editor, reprocessing, DICOM film printing, camera and
 * Didimage API errors, toolbar labels, tool tips, status messages and page setup labels. Callers
 * read them as static fields, for example ResImg.L_SEND_EMAIL_IMAGE. Each is a blank final, so it
 * gets its single value during class initialization, which the first read of any of these fields
 * triggers. Having no initializer expression, none is a compile-time constant, so callers read the
 * value at run time instead of a copy inlined when they were compiled.
 */
/*
 * Holds a flat set of shared text constants and image file names, all public static final Strings
 * on a subclass of RxRes. The string fields from PRINT_EDITOR down to
 * ANOTHER_SCANNING_SW_PROCESS_RUNNING have no initializer here, so they are blank finals: each
 * must be assigned exactly once while the class initializes, and readers always get that value
 * through the field at run time. The image name fields at the end are initialized with literals,
 * which makes them compile-time constants. There is no per-instance state or method, so callers
 * only ever read the static fields.
 */
/*
 * Holds the string keys this client uses for its resources. Image entries are public compile-time
 * constants naming files. Label, tooltip and message entries are public static string fields that
 * get no value in their declarations. No method is declared, so other code reads these fields
 * directly, and the only shared state is these statics plus a private cursor table. Most text
 * fields are blank finals that must each receive exactly one value while the class initializes. A
 * small group of non-final text fields can be reassigned by any caller at any time.
 */
/*
 * Holds the image module's user-facing texts as constants and loads its icons, images and cursors.
 * The first time the class is used, its static initializer fetches one resource bundle by base
 * name and copies a large set of keyed strings into public static final fields, so callers read
 * plain constants instead of doing bundle lookups. The Swing icon loaders resolve names relative
 * to this class's package and pass the URL to ImageFactory. loadImage builds on loadIcon, and
 * getCursor builds on loadImage, keeping the cursors it creates in a shared Hashtable keyed by
 * file name. loadFxIcon works separately: it opens JavaFX images straight from resource streams
 * and prefers double-resolution and dark-background variants of a name. There is no instance
 * state, and the private constructor leaves only static use.
 */
package belsatec.res.img;
import ralradex.tools.RxRes;
import java.awt.Cursor;
import java.util.Hashtable;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.InputStream;
import java.net.URL;
import java.util.ResourceBundle;
import javafx.scene.image.Image;
import javax.swing.ImageIcon;
import cyrerex.ImageFactory;
import ralradex.tools.RxLogWriter;

/**
 * Resource-name constants for image icons, cursors, dialog images and UI labels and tooltips.
 */
// Static string resources for image, import/export, burning, DICOM, print editor and TWAIN/ProScanner texts.
// The constants are blank finals; their values are assigned in the class's static initializer.
/**
 * Class for string resources in img package.
 */
/**
 * Touching any blank-final field triggers class initialization, and Java initializes RxRes before
 * ResImg. If that initialization throws, the first access fails with ExceptionInInitializerError
 * and every later access in the same class loader fails with NoClassDefFoundError. Reading an I_
 * literal constant from another class does not trigger initialization, because javac copies the
 * literal into the caller.
 */
/**
 * Resource name constants for images, labels, tooltips and messages, along with the
 * cursor cache.
 */
/**
 * The static block calls getResString with no class name in front, so it must be a static member
 * reached through RxRes; extending RxRes is what lets those calls compile unqualified. Because the
 * class holds no instance state, the inheritance supplies only static helpers, and getResBundle is
 * still called qualified as RxRes.getResBundle.
 */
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


	/**
	 * Each of these is a blank final with no initializer, so the static block must assign it
	 * exactly once, or the class won't compile. The value comes from a method call, not a constant
	 * expression, so the compiler can't inline it into other classes, and reading any of these
	 * fields from elsewhere first runs the static block.
	 */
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
	 * Holds the text of key L_PLEASE_WAIT. The static block also reads a separate key,
	 * T_PLEASE_WAIT, into another field, so the two strings come from distinct bundle entries and
	 * may differ even though their names look alike.
	 */
	/**
	 * Unlike the file-name constants, these fields are read at run time, so changing how one is
	 * assigned needs no recompilation of the classes that read it.
	 */
	public final static String L_PLEASE_WAIT;
	public final static String L_LAYOUT;
	/**
	 * Filled from key L_OTHER_IMAGES. A different key, L_OTHER_IMAGES_STR, feeds a separate field,
	 * so editing one bundle entry leaves the other text unchanged.
	 */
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
	/**
	 * Read from its own key rather than cut down from L_COMPARE. Nothing in this class shortens or
	 * derives one text from another, so a shorter label must exist as its own bundle entry.
	 */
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

	/**
	 * Adding a declaration without assigning it exactly once in the static initializer is a
	 * compile error, and so is assigning it twice. A new field and its assignment must therefore
	 * be added together. Renaming or removing a field breaks every class that refers to it by
	 * name. Changing only an assigned value needs no edit in callers, because the value is not
	 * copied into their class files.
	 */
	public static final String L_OUTPUT_LEVELS;
	public static final String L_CEPH_FILTER;
	public static final String L_LOCAL_CONTRAST_FILTER;
	/**
	 * Singular and plural forms, L_ANNOTATION here and L_ANNOTATIONS on the line above, are
	 * separate bundle keys. This class has no pluralization logic, so a caller picks the field
	 * that fits.
	 */
	public static final String L_ANNOTATIONS;
	public static final String L_ANNOTATION;
	public static final String L_DELETE_SELECTED_ANNOTATIONS;
	public static final String L_PRINT_EDITOR;
	public static final String L_PAGE_SETUP;
	/**
	 * Assigned near the very end of the static block rather than next to its neighbours here.
	 * Placement inside the block doesn't matter, because no assignment reads another field, so
	 * reordering the block changes nothing as long as each field is still assigned exactly once.
	 */
	public static final String L_SEGMENTED_OBJECTS;
	public static final String L_TOOLS;
	public static final String L_CUSTOM;
	public static final String L_STUDY;
	public static final String L_MOVE_IMAGE;
	
	/**
	 * This export block runs through L_TRY_AGAIN, and L_CANCEL and L_OK live inside it.
	 * Declaration order does not affect how callers reach a field, since each is looked up by
	 * name.
	 */
	public static final String L_EXPORT_SELECTED_IMAGES;
	public static final String L_EXPORT_ALL_IMAGES;
	/**
	 * getResString receives only the bundle and the key, so no count can be put into this text
	 * when it is loaded. If the text needs a number, the caller has to add it after reading the
	 * field.
	 */
	public static final String L_NUM_IMAGES_EXPORTED;
	public static final String L_EXPORT_PERMISSION_DENIED;
	public static final String L_CANCEL;
	public static final String L_OK;
	public static final String L_TRY_AGAIN;
	
	public static final String L_ALIGNMENTS;
	public static final String L_ALIGNMENT_X;
	public static final String L_ALIGNMENT_Y;
	
	public static final String L_COPY_TO_CLIPBOARD;
	public static final String L_ASSIGN_PHOTO;
	
	/**
	 * Assigned late in the static block, just after the two preprocessing labels. Like every field
	 * here, it is set once at class initialization and never changes afterwards, so a bundle
	 * change at run time does not reach it.
	 */
	public static final String L_PRESETS;
	
	/**
	 * The Q_ texts are fetched like all the others. Q_INACTIVATE_IMAGE and
	 * Q_INACTIVATE_WHOLE_STACK are distinct keys, and the later Q_INACTIVATE_IMAGES1 and
	 * Q_INACTIVATE_IMAGES2 are two more separate entries; none of them are joined here.
	 */
	/**
	 * The Q_ fields name the same actions as L_MOVE_IMAGE, L_DELETE_STUDY and some L_APPROVAL_FOR_
	 * and M_NO_APPROVAL_ fields further down. Rewording an action can mean touching several
	 * separate fields, because none of them shares a value with another.
	 */
	public static final String Q_DELETE_IMAGE;
	public static final String Q_INACTIVATE_IMAGE;
	public static final String Q_INACTIVATE_WHOLE_STACK;
	public static final String Q_DELETE_STUDY;
	public static final String Q_MOVE_IMAGE;
	
	/**
	 * T_ fields appear in several separate blocks in this class. Finding every one of them means
	 * searching by prefix rather than relying on this position.
	 */
	public static final String T_NOT_A_CEPH_IMAGE;
	public static final String T_ROI_NOT_WORKING_WITH_STACKS;
	public static final String T_CHOOSE_LAYOUT;
	public static final String T_CHOOSE_EXPORT_FOLDER;
	public static final String T_TWAIN_ERROR;
	public static final String T_DICOM_ERROR;
	public static final String T_PROSCANNER_ERROR;
	public static final String T_REFERENCE_LENGTH;
	
	/**
	 * L_LENGTH_IN_PIXELS and L_LENGTH_IN_MM are separate strings, so a caller that shows both
	 * units makes two independent reads.
	 */
	public static final String L_LENGTH_IN_PIXELS;
	public static final String L_LENGTH_IN_MM;

	/**
	 * Each import variant, including the _MF and _SF pair, is its own field rather than a
	 * parameter on a shared one. Adding a variant means a new field plus its assignment.
	 */
	public static final String L_IMPORT;
	public static final String L_IMPORT_ALL;
	public static final String L_IMPORT_DICOM;
	public static final String L_IMPORT_DICOMDIR;
	public static final String L_IMPORT_DICOM_MF;
	public static final String L_IMPORT_DICOM_SF;

	/**
	 * L_2DEXPORT and L_3DEXPORT begin with a digit after the prefix. This is legal only because
	 * the identifier as a whole starts with a letter, so keep that shape when adding similar
	 * names.
	 */
	public static final String L_EXPORT;
	public static final String L_2DEXPORT;
	public static final String L_3DEXPORT;
	public static final String L_EXPORT_DICOM;
	public static final String L_EXPORT_DICOMDIR;
	public static final String L_EXPORT_VIEWER;
	public static final String L_BURN_VIEWER;
	public static final String L_EXPORT_DICOMDIR_AND_VIEWER;
	public static final String L_EXP_VIEWEROPTIONS;
	public static final String L_EXP_EXPORTTO;
	public static final String L_EXP_TOFOLDER;
	public static final String L_EXP_TOISO;
	public static final String L_EXP_BURNTOCD;
	public static final String L_EXP_ASNEWIMAGE;
	public static final String L_EXP_WITHVIEWER;
	public static final String L_EXP_SKIPLAUNCHER;
	public static final String L_EXP_VIEWERLANGUAGE;
	
	public static final String T_OPEN_IMAGE_FOR_EXPORT;

	/**
	 * The MSG_ fields from here to MSG_ISO_CONTINUE cover export, ISO and disc texts. The class
	 * holds only fixed strings and does no formatting, so any substitution into them happens in
	 * callers.
	 */
	public static final String MSG_CDR_PREPARE_VIEWER;
	public static final String MSG_EXPORT_SUCCESSFUL;
	public static final String MSG_EXPORT_FAILED;
	public static final String MSG_EXPORT_CANCELLED;
	public static final String MSG_ISO_SUCCESS;
	public static final String MSG_ISO_FAILED;
	public static final String MSG_INITIALIZING_BURNER;
	public static final String MSG_INITIALIZING_ISO;
	public static final String MSG_ISO_READY;
	public static final String MSG_BURN_ONLY_WIN_SYS;
	public static final String MSG_INSERT_BLANK_CD;
	public static final String MSG_INSERT_BLANK_DVD;
	public static final String MSG_DISC_STATUS_FAILED;
	public static final String MSG_CHANGE_CD_DVD;
	public static final String MSG_CANNOT_FIT_DVD;
	public static final String MSG_BURN_NOT_SUPPORTED;
	public static final String MSG_CDR_CREATING_ISO_IMAGE;
	public static final String MSG_CDR_WRITING_ISO_IMAGE_FAILED;
	public static final String MSG_ISO_CREATION_SUCCESS;
	public static final String MSG_ISO_CREATION_FAILED;
	public static final String MSG_ISO_LARGER_THAN_FAT;
	public static final String MSG_ISO_LARGER_THAN_DVD_DUALLAYER;
	public static final String MSG_ISO_CONTINUE;
	
	/**
	 * L_IMPLANT_LIBRARY_LINK, at the end of this block, carries the L_ prefix although it sits
	 * among MSG_ fields. Prefix and position do not always agree, so grouping by either alone can
	 * miss entries.
	 */
	public static final String MSG_CDR_BURNING_CD;
	public static final String MSG_CDR_BURNING_CD_FAILED;
	public static final String MSG_CDR_CD_READY;
	public static final String MSG_CDR_BURNING_SUCCESS;
	public static final String MSG_CDR_BURNING_CANCELED;
	public static final String MSG_CANNOT_BURN_TOO_BIG;
	public static final String MSG_FILENAME_REQUIRED;
	public static final String MSG_IMPLANT_LIBRARY_DISCLAIMER;
	public static final String MSG_IMPLANT_LIBRARY_LINK_TEXT;
	public static final String L_IMPLANT_LIBRARY_LINK;

	/**
	 * These three DICOM fields are separate from the E_DICOM_ and T_DICOMDIR_ fields further down.
	 * A wording change in one group does not reach the others.
	 */
	public static final String L_DICOM_PRINT;
	public static final String L_DICOM_STORAGE;
	public static final String L_DICOM_AE_TITLE;
	
	public static final String L_LAUNCH_APP;
	public static final String L_VIEW_SELECTED;
	public static final String L_VIEW_STUDY;
	public static final String L_DELETE_STUDY;
	public static final String L_NEW_STUDY;
	public static final String L_SELECTED;
	public static final String L_SET_COMMENT;
	public static final String L_RETRIEVE_IMAGES_QUERY;
	public static final String L_RETRIEVE_IMAGE_QUERY;
	public static final String L_IMAGE_ARHIVED_INTO;
	public static final String L_TEMPLATES;
	public static final String L_IMAGING;
	public static final String L_BROWSE;
	public static final String L_DICOMDIR_ALLOW_DUPLICATES;
	public static final String L_DICOMDIR_PROMPT_ON_EXISTING;
	public static final String L_STACK_SINGLE_FRAME_CT_IMAGES;
	public static final String L_ANONYMIZE_CANT_BE_USED_WITH_EXP_ORIG;
	public static final String L_ADDITIONAL_OPTIONS;
		
	/**
	 * L_IMGS_SELECTED and the earlier L_SELECTED are distinct fields. A caller picks one by name,
	 * and changing either leaves the other as it was.
	 */
	public static final String L_CHOOSE_OPTIONS;
	public static final String L_IMGS_SELECTED;
	public static final String L_ADD_PATIENT;
	public static final String L_SAVEAS;
	public static final String L_USE_PROC_IMG;
	public static final String L_SAVE_ANNOTATIONS;
	
	/**
	 * T_DICOMDIR_HELP_I and T_DICOMDIR_HELP_E are a pair of independent fields that differ only in
	 * their last letter; the suffixes are used as they stand.
	 */
	public static final String T_DICOMDIR_HELP_I;
	public static final String T_DICOMDIR_HELP_E;
	public static final String T_DICOMDIR_NOT_VALID;
	public static final String T_DICOMDIR_DUPLICATES;
	public static final String T_SPECIFY_FILENAME;
	public static final String T_SPECIFY_ISO_IMAGE_FILENAME;
	public static final String T_SELECT_AT_LEAST_ONE;
	public static final String T_HAS_NO_IMAGES;
	public static final String T_HAS_IMAGES_IN_LTA;
	public static final String T_HAS_IMAGES_ONLY_IN_LTA;
	public static final String T_DICOMDIR_IMPORT_SUCCESS;
	public static final String T_DICOMDIR_EXPORT_SUCCESS;
	public static final String T_IMPORT_IMAGES;
	public static final String T_EXPORT_IMAGES;
	public static final String T_DICOMDIR_CONFIRM_IMPORT;
	
	/**
	 * E_ fields are spread over this line, the block from E_INIT_CAM_FAILED_1 on and
	 * E_PRINT_EDITOR_PRINT_FAILED. Any sweep over error texts has to cover all three places.
	 */
	public static final String E_CROP_RAWIMAGE_TO_12_BIT_FAILED;
	
	/**
	 * The storage commitment title, success text and failure text are three fields, so a caller
	 * chooses the outcome text itself; nothing here links them.
	 */
	public static final String T_STORAGE_COMMITMENT;
	public static final String T_STORAGE_COMMITMENTS_SUCCESSFUL;
	public static final String T_STORAGE_COMMITMENTS_FAILED;
	
	public static final String T_LOADING_IMAGES;
	public static final String T_PLEASE_WAIT;
	
	// TOOLTIPS SECTION
	
	public static final String TIP_TWAIN;
	
	/**
	 * TIP_TWAIN and TIP_TWAIN_SOURCE are independent tooltips. They are unrelated to the L_TWAIN_
	 * and MSG_TWAIN_ fields declared near the end of the class.
	 */
	public static final String TIP_TWAIN_SOURCE;
	
	public static final String TIP_CLOSE_ALL;
	
	public static final String TIP_FLASHLIGHT;
	public static final String TIP_FLASHLIGHT_SETUP;
	
	public static final String TIP_SHOW_OVERVIEW;
	
	public static final String TIP_IMAGE_MAXIMIZE;
	public static final String TIP_IMAGE_RESTORE;
	public static final String TIP_IMAGE_CLOSE;
	public static final String TIP_IMAGE_PROPERTIES;
	public static final String TIP_IMAGE_DIAGNOSE;

	// IP TOOLBAR	
	public static final String TIP_SHOW_IP_TOOLBAR;
	/**
	 * TIP_SHOW_3D_PRINTERS_LIST sits under the IP TOOLBAR marker next to TIP_SHOW_IP_TOOLBAR. The
	 * markers are comments only and group nothing at run time.
	 */
	public static final String TIP_SHOW_3D_PRINTERS_LIST;

	/**
	 * The drawing and measuring tooltips each have their own field. A tool added elsewhere gets no
	 * tooltip text until a field and its assignment are added here.
	 */
	public static final String TIP_DRAW_ARROW;
	public static final String TIP_DRAW_ELLIPSE;
	public static final String TIP_DRAW_LINE;
	public static final String TIP_DRAW_HORIZ_LINE;
	public static final String TIP_DRAW_VERT_LINE;
	public static final String TIP_DRAW_POLYLINE;
	public static final String TIP_DRAW_SPLINE;
	public static final String TIP_DRAW_RECT;
	public static final String TIP_DRAW_TEXT;
	public static final String TIP_DRAW_CUBE;
	public static final String TIP_DRAW_ELLIPSOID;
	public static final String TIP_DRAW_IMPLANT;
	public static final String TIP_MEASURE_CALIB;
	public static final String TIP_MEASURE_ANGLE;
	public static final String TIP_MEASURE_LENGTH;
	public static final String TIP_MEASURE_LENGTH_POLYLINE;
	public static final String TIP_MEASURE_PROFILE;
	public static final String TIP_MEASURE_HISTOGRAM;
	
	public static final String TIP_SHOW_DRAWING_TOOLBAR;
	public static final String TIP_SHOW_ANNOTATIONS;
	public static final String TIP_SHOW_MEASUREMENTS;
	public static final String TIP_SELECT_ANNOTATION;
	public static final String TIP_DRAW_FREE_LINE;
	
	public static final String TIP_IMAGE_OPS;
	public static final String TIP_ADJUST_CONTRAST;
	public static final String TIP_ADJUST_ROI;
	public static final String TIP_ADJUST_PRINT_CROP;
	public static final String TIP_ADJUST_UNSHARP_MASK;
	
	/**
	 * The TIP_PROCESS_UNSHARP_MASK and TIP_ADJUST_UNSHARP_MASK fields are separate. Editing one
	 * does not change the text shown for the other.
	 */
	public static final String TIP_PROCESS_LOWPASS;
	public static final String TIP_PROCESS_MEDIAN;
	public static final String TIP_PROCESS_UNSHARP_MASK;
	public static final String TIP_PROCESS_INVERT;
	public static final String TIP_PROCESS_CEPH_FILTER;
	public static final String TIP_PROCESS_OPT_CONTRAST;
	
	
	public static final String TIP_PSEUDOCOLORS;
	public static final String TIP_LOCAL_CONTRAST;
	public static final String TIP_REVERT_TO_ORIGINAL;

	public static final String TIP_IMAGE_SAVE;
    public static final String TIP_EDIT_UNDO;
    public static final String TIP_EDIT_REDO;
    
    /**
     * L_EDIT_UNDO and L_EDIT_REDO pair with TIP_EDIT_UNDO and TIP_EDIT_REDO above, so each command
     * has a separate label field and tooltip field.
     */
    public static final String L_EDIT_REVERT;
    public static final String L_EDIT_UNDO;
    public static final String L_EDIT_REDO;
    
    public static final String L_IMAGE_OVERVIEW;
    public static final String L_IMAGE_HISTOGRAM;
    public static final String L_IMAGE_ADJUST;
    public static final String L_IMAGE_PROCESSING;
	
    public static final String TIP_PRINT_EDITOR_SAVE;
    public static final String TIP_PRINT_EDITOR_SELECT;
    public static final String TIP_PRINT_EDITOR_DELETE;
	
    public static final String TIP_BEFORE_AFTER;
    
    /**
     * The L_APPROVAL_FOR_ fields and the M_NO_APPROVAL_ fields below are not a one-to-one set.
     * M_NO_APPROVAL_FOR_XRAY, _RETRIEVE and _ADDING_PATIENTS have no L_APPROVAL_FOR_ counterpart.
     * DELETE_IMAGE, INACTIVATE_IMAGE and MOVE_IMAGE here match DELETE, INACTIVATE and MOVE there.
     * Code that maps one set onto the other therefore cannot derive names by swapping prefixes.
     */
    public static final String L_APPROVAL_FOR_ACTION;
    public static final String L_APPROVAL_FOR_EXPORT;
    public static final String L_APPROVAL_FOR_IMPORT;
    public static final String L_APPROVAL_FOR_DELETE_IMAGE;
    public static final String L_APPROVAL_FOR_INACTIVATE_IMAGE;
    public static final String L_APPROVAL_FOR_DELETE_STUDY;
    public static final String L_APPROVAL_FOR_PRINTING;
    public static final String L_APPROVAL_FOR_TWAIN;
    public static final String L_APPROVAL_FOR_MOVE_IMAGE;
    
    public static final String M_NO_APPROVAL;
    public static final String M_NO_APPROVAL_FOR_XRAY;
    public static final String M_NO_APPROVAL_FOR_EXPORT;
    public static final String M_NO_APPROVAL_FOR_IMPORT;
    public static final String M_NO_APPROVAL_FOR_RETRIEVE;
    public static final String M_NO_APPROVAL_FOR_DELETE;
    public static final String M_NO_APPROVAL_FOR_INACTIVATE;
    public static final String M_NO_APPROVAL_FOR_DELETE_STUDY;
    public static final String M_NO_APPROVAL_FOR_PRINTING;
    public static final String M_NO_APPROVAL_FOR_TWAIN;
    public static final String M_NO_APPROVAL_FOR_MOVE;
    public static final String M_NO_APPROVAL_FOR_ADDING_PATIENTS;

	/**
	 * Declared with final static rather than static final. Modifier order has no meaning in Java,
	 * so this field follows the same blank-final rules as the rest.
	 */
	public final static String M_MUST_BE_LOGGED_IN;

	/**
	 * E_INIT_CAM_FAILED_1 and _2 are two separate strings. Whether and how they are joined is left
	 * entirely to the caller.
	 */
	public static final String E_INIT_CAM_FAILED_1;
	public static final String E_INIT_CAM_FAILED_2;
	
	/**
	 * The three E_INIT_SOLANNA_FAILED_ fields and E_SOLANNA_SAVE_NO_PATIENT are used as named.
	 * Each is independent, so a caller picks the one matching the case it detected.
	 */
	public static final String E_INIT_SOLANNA_FAILED_NO_UNIT;
	public static final String E_INIT_SOLANNA_FAILED_GENERIC;
	public static final String E_INIT_SOLANNA_FAILED_NO_CAMERA;
	
	public static final String E_SOLANNA_SAVE_NO_PATIENT;
			
	public static final String E_GET_IMAGING_PLANS;
	
	public static final String E_GET_IMAGE_FROM_SERVER;
	public static final String E_WRITE_IMAGE_FAILED;
	public static final String E_DELETE_IMAGE;
	public static final String E_DELETE_STUDY;
	public static final String E_DECODE_IMAGE;
	public static final String E_REGENERATE_IMAGE;
	public static final String E_UPDATE_IMAGE;
	
	/**
	 * Keep these DICOM and DICOMDIR error fields in step with the T_DICOMDIR_ texts when wording
	 * changes, since none of them shares a value with another.
	 */
	public static final String E_DICOM_LOAD;
	public static final String E_DICOM_CHECK;
	public static final String E_DATABASE;
	public static final String E_IMPORT_DICOMDIR;
	public static final String E_EXPORT_DICOMDIR;
	public static final String E_DICOMDIR_SOP_INSTANCE;
	public static final String E_DICOMDIR_FILE_NOT_FOUND;
	public static final String E_SAVE_DICOM_IMAGE;
	public static final String E_UNSUPPORTED_BIT_DEPTH;
	public static final String E_RETRIEVE_BEFORE_SELECTION;

	/**
	 * TAB_GENERAL and TAB_DIAGNOSIS are plain strings. Which tab shows which text is decided by
	 * the code that reads them.
	 */
	public static final String TAB_GENERAL;
	public static final String TAB_DIAGNOSIS;
	
	/**
	 * MSG_PRINT_EDITOR_ fields mix dialog texts with command names such as centering, scaling,
	 * ordering and crop. All are plain strings, so their role depends only on where a caller
	 * places them.
	 */
	public static final String MSG_PRINT_EDITOR_KEEP;
	public static final String MSG_PRINT_EDITOR_ADD_AGAIN;
	public static final String MSG_PRINT_EDITOR_IMAGE_EXISTS;
	public static final String MSG_PRINT_EDITOR_ARE_YOU_SURE;
	public static final String MSG_PRINT_EDITOR_REMOVE_FROM_LAYOUT;
	
	public static final String MSG_PRINT_EDITOR_CENTER_HORIZONTALLY;
	public static final String MSG_PRINT_EDITOR_CENTER_VERTICALLY;
	public static final String MSG_PRINT_EDITOR_SCALE_TO_FIT;
	public static final String MSG_PRINT_EDITOR_SEND_TO_BACK;
	public static final String MSG_PRINT_EDITOR_BRING_TO_FRONT;
	public static final String MSG_PRINT_EDITOR_APPLY_CROP;
	public static final String MSG_PRINT_EDITOR_RESET_CROP;
	public static final String MSG_PRINT_EDITOR_PRINTING;
	public static final String MSG_PRINT_EDITOR_RENDERING_PAGE;
	public static final String MSG_PRINT_EDITOR_NOT_CALIBRATED;
	public static final String MSG_PRINT_EDITOR_SENDING_TO_PRINTER;
	public static final String MSG_PRINT_EDITOR_EDIT_TEXT;
	
	/**
	 * The _SHORT fields are separate from any longer labels. The class does not shorten or derive
	 * one text from another.
	 */
	public static final String L_PRINT_EDITOR_SNAP_TO_AREA_EDGES;
	public static final String L_PRINT_EDITOR_SNAP_TO_OBJECT_EDGES;
	public static final String L_PRINT_EDITOR_POSITION_AND_SIZE;
	public static final String L_PRINT_EDITOR_IMAGE_BORDER;
	public static final String L_PRINT_EDITOR_BACKGROUND_SHORT;
	public static final String L_PRINT_EDITOR_FOREGROUND_SHORT;
	public static final String L_PRINT_EDITOR_WIDTH_SHORT;
	public static final String L_PRINT_EDITOR_HEIGHT_SHORT;
	public static final String L_PRINT_EDITOR_RADIUS_SHORT;
	public static final String L_PRINT_EDITOR_NO_IMAGE_SELECTED;
	public static final String L_PRINT_EDITOR_RELATIVE_POSITION;
	public static final String L_PRINT_EDITOR_TEXT_BOX;
	public static final String L_PRINT_EDITOR_SHOW_TEXT_BOX;
	public static final String L_PRINT_EDITOR_SET_FOR_ALL_FIELDS;
	public static final String L_PRINT_EDITOR_FONT;
	public static final String L_PRINT_EDITOR_OPACITY;
	public static final String L_PRINT_EDITOR_CONTENTS;
	public static final String L_PRINT_EDITOR_CONTENT_ADD;
	public static final String L_PRINT_EDITOR_CONTENT_DEL;
	public static final String L_PRINT_EDITOR_CONTENT_UP;
	public static final String L_PRINT_EDITOR_CONTENT_DOWN;
	public static final String L_PRINT_EDITOR_KEEP;
	
	public static final String E_PRINT_EDITOR_PRINT_FAILED;
	
	/**
	 * Each position, size and border control of the print editor has its own tooltip field. Adding
	 * a control means adding a field and assigning it in the static initializer.
	 */
	public static final String TIP_PRINT_EDITOR_IMAGE_X;
	public static final String TIP_PRINT_EDITOR_IMAGE_Y;
	public static final String TIP_PRINT_EDITOR_IMAGE_WIDTH;
	public static final String TIP_PRINT_EDITOR_IMAGE_HEIGHT;
	public static final String TIP_PRINT_EDITOR_IMAGE_BORDER_WIDTH;
	public static final String TIP_PRINT_EDITOR_IMAGE_BORDER_HEIGHT;
	public static final String TIP_PRINT_EDITOR_IMAGE_BORDER_RADIUS;
	public static final String TIP_PRINT_EDITOR_IMAGE_BORDER_FILL;
	public static final String TIP_PRINT_EDITOR_IMAGE_BORDER_EDGE;
	public static final String TIP_PRINT_EDITOR_APPLY_POS_FOR_ALL;
	public static final String TIP_PRINT_EDITOR_SET_TEXT_BOX_POS;
	public static final String TIP_PRINT_EDITOR_ADD_TEXT_BOX;
	public static final String TIP_PRINT_EDITOR_ADD_IMPLANT_LIST;
	public static final String TIP_PRINT_EDITOR_ADD_DIAGNOSIS;
	
	//***** TWAIN client strings *****
	public static final String L_TWAIN_SETTINGS;
	/**
	 * L_TWAIN_SETTING_NEEDS_RESTART is only text: this class triggers nothing, and acting on a
	 * setting change is left to callers.
	 */
	public static final String L_TWAIN_SELECT_INPUT_DIR;
	public static final String L_TWAIN_SELECT_ERROR_DIR;
	public static final String L_TWAIN_INPUT_DIR;
	public static final String L_TWAIN_ERROR_DIR;
	public static final String L_TWAIN_AUTO_IMPORT;
	public static final String L_TWAIN_AUTO_IMPORT_SETTINGS;
	public static final String L_TWAIN_SELECT_SOURCE;
	public static final String L_TWAIN_USE_AS_INTRACAM;
	public static final String L_TWAIN_WAIT_FOR_CLOSE;
	public static final String L_TWAIN_PREFER_MEMXFER;
	public static final String L_TWAIN_SHOW_LAUNCH_DIALOG;
	public static final String L_TWAIN_SHOW_IMPORT_DIALOG;
	public static final String L_TWAIN_SOURCE_SETTINGS;
	public static final String L_TWAIN_QUICKLAUNCH_ICON;
	public static final String L_TWAIN_QUICKLAUNCH_TEXT;
	public static final String L_TWAIN_QUICKLAUNCH_TOOLTIP;
	public static final String L_TWAIN_SETTING_NEEDS_RESTART;
	public static final String L_TWAIN_SOURCE_QUICK_LAUNCH;
	public static final String L_TWAIN_SHOW_QUICKLAUNCH;
	public static final String L_TWAIN_SELECT_QUICK_LAUNCH_ICON;
	public static final String L_TWAIN_DEFAULT_SOURCE_NAME;
	public static final String L_TWAIN_REMOVE_SETTINGS;
	public static final String L_TWAIN_REMOVE_SETTINGS_TOOLTIP;
	public static final String L_TWAIN_USE_STUDY;
	public static final String L_TWAIN_DONT_USE_STUDY;
	public static final String L_TWAIN_SELECT_STUDY_MODE;
	public static final String L_TWAIN_STUDY_CONFIRMATION;
	
	//***** External TWAIN driver messages *****
	public static final String MSG_TWAIN_EXTERNAL_CALLED;
	/**
	 * The MSG_TWAIN_ and MSG_PROSCANNER_ blocks use the same suffixes one to one, from
	 * EXTERNAL_CALLED through SCANNED_IMAGES_WARNING2. They remain independent fields, so a change
	 * made to one set does not carry over to the other.
	 */
	public static final String MSG_TWAIN_PLEASE_CLOSE;
	public static final String MSG_TWAIN_STILL_RUNNING;
	public static final String MSG_TWAIN_CONFIRM_ABORT;
	public static final String MSG_TWAIN_TRYING_ABORT;
	public static final String MSG_TWAIN_SCANNED_IMAGES_WARNING1;
	public static final String MSG_TWAIN_SCANNED_IMAGES_WARNING2;
	
	//***** External ProScanner driver messages *****
	public static final String MSG_PROSCANNER_EXTERNAL_CALLED;
	public static final String MSG_PROSCANNER_PLEASE_CLOSE;
	public static final String MSG_PROSCANNER_STILL_RUNNING;
	public static final String MSG_PROSCANNER_CONFIRM_ABORT;
	public static final String MSG_PROSCANNER_TRYING_ABORT;
	public static final String MSG_PROSCANNER_SCANNED_IMAGES_WARNING1;
	public static final String MSG_PROSCANNER_SCANNED_IMAGES_WARNING2;
	
	// 2 UNSAVED SCANS
	public static final String MSG_PROSCANNER_2_UNSAVED_SCANS;
	/**
	 * The unsaved-scans message and its title are two fields, so a dialog that shows both performs
	 * two independent reads.
	 */
	public static final String MSG_PROSCANNER_2_UNSAVED_SCANS_TITLE;
		
	// EXPORT
	public static final String L_EXP_FILETYPE;
	/**
	 * L_EXP_FILETYPE, L_EXP_DPI and the numbered L_EXP_TYPE_ fields are declared apart from the
	 * L_EXP_ fields near the top. Searching by prefix finds both groups.
	 */
	public static final String L_EXP_DPI;
	
	/**
	 * L_EXP_TYPE_1 to _5 differ only by number, and nothing here ties a number to a meaning. Code
	 * that builds these names from an index, or lists them in order, must be updated alongside any
	 * added or removed entry.
	 */
	public static final String L_EXP_TYPE_1;
	public static final String L_EXP_TYPE_2;
	public static final String L_EXP_TYPE_3;
	public static final String L_EXP_TYPE_4;
	public static final String L_EXP_TYPE_5;
	
	// ANONYMIZATION
	public static final String L_ANONYMIZE_DICOM_FILE;
	/**
	 * L_CREATE_INFO_FILE sits under the anonymization marker, while
	 * L_ANONYMIZE_CANT_BE_USED_WITH_EXP_ORIG is declared much earlier. Related texts are not all
	 * in this block.
	 */
	public static final String L_CREATE_INFO_FILE;
	/**
	 * Like every field here, this is a blank static final: the language requires it to be assigned
	 * exactly once during class initialization, and a read made during that initialization before
	 * the assignment sees null.
	 */
	public static final String L_BURN_INFO_TO_IMAGE;

	// image.edit
	public static final String L_EXPORT_IMAGE_AND_VIEWER_TO_ISO;
	/**
	 * The names of these constants are the interface other code compiles against, so renaming or
	 * removing one breaks every reference, while changing only its assigned value needs no change
	 * elsewhere.
	 */
	public static final String L_BURN_IMAGE_AND_VIEWER_TO_CD;
	public static final String L_SEND_EMAIL_IMAGE;
	public static final String L_REGENERATE_DICOM_HEADERS;

	// E-mail
	public static final String E_MAIL_SEND;
	/**
	 * The e-mail constants form a parallel set of distinct names, one per outcome named; each is
	 * an independent field, so two of them may hold equal strings without either affecting the
	 * other.
	 */
	public static final String E_MAIL_INITLIB;
	public static final String E_MAIL_USER_ABORT;
	public static final String E_MAIL_TOO_MANY_FILES;
	public static final String E_MAIL_ATTACHMENT_NOT_FOUND;
	public static final String E_MAIL_ACCESS_DENIED;
	public static final String E_MAIL_ATTACHMENT_OPEN_FAILURE;
	public static final String E_MAIL_DISK_FULL;
	public static final String E_MAIL_FAILURE;
	public static final String E_MAIL_INSUFFICIENT_MEMORY;
	public static final String E_MAIL_INVALID_MESSAGE;
	public static final String E_MAIL_INVALID_SESSION;
	public static final String E_MAIL_INVALID_RECIPS;
	public static final String E_MAIL_LOGIN_FAILURE;
	public static final String E_MAIL_NETWORK_FAILURE;
	public static final String E_MAIL_NOT_SUPPORTED;
	public static final String E_MAIL_NO_MESSAGES;
	public static final String E_MAIL_TEXT_TOO_LARGE;
	public static final String E_MAIL_UNKNOWN_RECIPIENT;
	public static final String E_MAIL_BAD_RECIPTYPE;
	public static final String E_MAIL_MESSAGE_IN_USE;
	public static final String E_MAIL_TOO_MANY_RECIPIENTS;
	/**
	 * Like the others, this is only a field; nothing in the declarations ties it to the entries
	 * above, and any choice among them is made by the code that reads them.
	 */
	public static final String E_MAIL_DEFAULT;

	// Print editor
	public static final String MSG_PRINT_EDITOR_EXPORTING;
	/**
	 * Both print editor messages are plain Strings; any text formatting or argument substitution
	 * is up to the reader of the value.
	 */
	public static final String MSG_PRINT_EDITOR_WRITING_TO_FILE;

	// Image reprocessing
	public static final String L_REPROCESS_LATEST;
	/**
	 * The reprocessing group mixes L_ and MSG_ names; the prefixes are a naming pattern only, and
	 * the type is String for all of them.
	 */
	public static final String L_REPROCESS_CHOOSE;
	public static final String L_REPROCESS_CALL_DIDAPI;
	public static final String L_REPROCESS_TURN_OFF;
	public static final String MSG_REPROCESSING_ON;
	public static final String MSG_REPROCESSING_TITLE;
	public static final String MSG_REPROCESSING_ERROR;
	public static final String MSG_REPROCESSING_LAUNCH_ERROR;

	// DICOM film printer
	public static final String L_DICOM_FILM_ORIENTATION;
	/**
	 * The DICOM film printer group holds five separate fields with no relation declared between
	 * them.
	 */
	public static final String L_DICOM_FILM_SIZE;
	public static final String L_DICOM_MAGNIFICATION;
	public static final String L_DICOM_MAGNIFICATION_NOT_USED;
	public static final String L_DICOM_INCLUDE_MARGINS;

	// Intra Med Camera
	public static final String E_INTRACAM_ERR_CREATE_FILTER_GRAPH;
	/**
	 * Each camera error is its own constant, so adding a new case means declaring a new field and
	 * assigning it during class initialization, or the class no longer compiles.
	 */
	public static final String E_INTRACAM_ERR_DEVICE_DRIVER_NOT_FOUND;
	public static final String E_INTRACAM_ERR_DEVICE_NOT_FOUND;
	public static final String E_INTRACAM_ERR_DLL_NOT_FOUND;
	public static final String E_INTRACAM_ERR_SET_MEDIA_TYPE;
	public static final String E_INTRACAM_ERR_CONNECT_CAPTURE_PIN;
	public static final String E_INTRACAM_ERR_SET_GRABBER_IN_GRAPH;
	public static final String E_INTRACAM_ERR_RENDER_OUTPUT_PIN;
	public static final String E_INTRACAM_ERR_SET_MEDIA_INPUT;
	public static final String E_INTRACAM_ERR_GET_VIDEO_WINDOW;
	public static final String L_INTRACAM_ERR;
	public static final String E_MSG_LAUNCH_TARGET_UNDEFINED;
	public static final String E_MSG_FAILED_TO_FIND_DEVICE;
	
	// Didimage API failures
	public static final String T_DIDAPI_ERROR;
	public static final String T_DIDAPI_WARNING;
	public static final String L_DIDAPI_CODE;
	
	/**
	 * The Didimage API messages follow as one long run of separate constants; their order in the
	 * source has no effect, since fields are reached by name and not by position.
	 */
	public static final String MSG_DIDAPI_NOT_AVAILABLE;
	public static final String E_MSG_DIDAPI_DEV_NOT_PRESENT;
	public static final String E_MSG_DIDAPI_NOT_INITIALIZED;
	public static final String E_MSG_DIDAPI_OS_ERROR;
	public static final String E_MSG_DIDAPI_GRAB_TIMEOUT;
	public static final String E_MSG_DIDAPI_TRANSFER_ERROR;
	public static final String E_MSG_DIDAPI_GRAB_NOT_READY;
	public static final String E_MSG_DIDAPI_GRAB_BUSY;
	public static final String E_MSG_DIDAPI_GRAB_DONE;
	public static final String E_MSG_DIDAPI_BAD_PARAM_INDEX;
	public static final String E_MSG_DIDAPI_BAD_PARAM_VALUE;
	public static final String E_MSG_DIDAPI_BAD_PARAM_OPERATION;
	public static final String E_MSG_DIDAPI_ROI_OUT_OF_BOUNDS;
	public static final String E_MSG_DIDAPI_DEV_NOT_CALIBRATED;
	public static final String E_MSG_DIDAPI_CALIB_FAILURE;
	public static final String E_MSG_DIDAPI_FILE_NOT_OPENED;
	public static final String E_MSG_DIDAPI_FILE_WRITE_FAILURE;
	public static final String E_MSG_DIDAPI_HW_NOT_PRESENT;
	public static final String E_MSG_DIDAPI_BAD_MODE;
	public static final String E_MSG_DIDAPI_BAD_PROG;
	public static final String E_MSG_DIDAPI_IMAGE_UNFINISHED;
	public static final String E_MSG_DIDAPI_OUT_OF_MEMORY;
	public static final String E_MSG_DIDAPI_MISSING_TEMP_DIR;
	public static final String E_MSG_DIDAPI_NO_IMAGE_DATA;
	public static final String E_MSG_DIDAPI_WARNING_OLD_CAL_FILE;
	public static final String E_MSG_DIDAPI_INCORRECT_PASSWORD;
	public static final String E_MSG_DIDAPI_PAN_SENSOR_NOT_CONNECTED;
	public static final String E_MSG_DIDAPI_CEPH_SENSOR_NOT_CONNECTED;
	public static final String E_MSG_DIDAPI_PC_COMM_DISABLED_IN_XRAY;
	public static final String E_MSG_DIDAPI_UNABLE_TO_RESOLVE_HOST_NAME;
	public static final String E_MSG_DIDAPI_UNABLE_TO_MAKE_TCP_CONNECTION;
	public static final String E_MSG_DIDAPI_CONNECTION_TO_SENSOR_IS_BAD;
	public static final String E_MSG_DIDAPI_BUFFER_TOO_SMALL_PARAMS;
	public static final String E_MSG_DIDAPI_BUFFER_TOO_SMALL_STRINGDATA;
	public static final String E_MSG_DIDAPI_VALUE_NOT_AVAILABLE;
	public static final String E_MSG_DIDAPI_CANNOT_SET_PARAMETER;
	public static final String E_MSG_DIDAPI_DEVICE_NOT_SELECTED;
	public static final String E_MSG_DIDAPI_INVALID_PARAMETER_VALUE;
	public static final String E_MSG_DIDAPI_X_RAY_NOT_WORKING_PROPERLY;
	public static final String E_MSG_DIDAPI_XRAY_BUSY;
	
	// ---------------------------
	// Toolbar group labels
	// ---------------------------

		// Print editor
	public static final String L_TB_PE_PRINT;
	/**
	 * The print editor toolbar labels end with numbered G1 to G5 names; the numbers are part of
	 * the names only, and no array or index is formed from them.
	 */
	public static final String L_TB_PE_PAGE_SETUP;
	public static final String L_TB_PE_EXPORT;
	public static final String L_TB_PE_BROWSER;
	public static final String L_TB_PE_ADD_TEXT_BOX;
	public static final String L_TB_PE_ADJUST_CROP;
	public static final String L_TB_PE_SHOW_ANNOTATIONS;
	public static final String L_TB_PE_SHOW_MEASUREMENTS;
	public static final String L_TB_PE_SAVE_TEMPLATE;
	public static final String L_TB_PE_SELECT_TEMPLATE;
	public static final String L_TB_PE_DELETE_TEMPLATE;
	public static final String L_TB_PE_ZOOM_IN;
	public static final String L_TB_PE_ZOOM_OUT;
	public static final String L_TB_PE_ZOOM_FIT;
	public static final String L_TB_PE_G1;
	public static final String L_TB_PE_G2;
	public static final String L_TB_PE_G3;
	public static final String L_TB_PE_G4;
	public static final String L_TB_PE_G5;

		// Home panel
	public static final String L_TB_H_PAN_EXP;
	/**
	 * The home panel set has numbered names from G0 to G6, which is seven fields, unlike the G1 to
	 * G5 runs in the other panels.
	 */
	public static final String L_TB_H_CEPH_EXP;
	public static final String L_TB_H_INTRA_STUDY;
	public static final String L_TB_H_INTRA_EXP;
	public static final String L_TB_H_INTRA_PSP;
	public static final String L_TB_H_INTRA_CAM;
	public static final String L_TB_H_SOLANNA_VISION;
	public static final String L_TB_H_TWAIN_SETUP;
	public static final String L_TB_H_TWAIN_CAPTURE;
	public static final String L_TB_H_PROSCANNER;
	public static final String L_TB_H_PROSCANNER_STUDY;
	public static final String L_TB_H_PROSCANNER_2;
	public static final String L_TB_H_PROSCANNER_2_STUDY;
	public static final String L_TB_H_IMPORT_IMAGE;
	public static final String L_TB_H_DICOM_IMPORT;
	public static final String L_TB_H_DICOMDIR_IMPORT;
	public static final String L_TB_H_NEW_STUDY;
	public static final String L_TB_H_IMAGE_BROWSER;
	public static final String L_TB_H_SET_LAYOUT;
	public static final String L_TB_H_CLOSE_ALL;
	public static final String L_TB_H_EXPORT_IMAGE;
	public static final String L_TB_H_DICOM_EXPORT;
	public static final String L_TB_H_DICOMDIR_EXPORT;
	public static final String L_TB_H_CLOUD_EXPORT;
	public static final String L_TB_H_CLOUD_IMPORT;
	public static final String L_TB_H_DDX_EXPORT;
	public static final String L_TB_H_PEARL_LAUNCH;
	public static final String L_TB_H_PRINT_EDITOR;
	public static final String L_TB_H_DICOM_PRINT;
	public static final String L_TB_H_DICOM_STORAGE;
	public static final String L_TB_H_LAUNCH;
	public static final String L_TB_H_PRINT_SETUP;
	public static final String L_TB_H_PRINT;
	public static final String L_TB_H_G0;
	public static final String L_TB_H_G1;
	public static final String L_TB_H_G2;
	public static final String L_TB_H_G3;
	public static final String L_TB_H_G4;
	public static final String L_TB_H_G5;
	public static final String L_TB_H_G6;
	/**
	 * The PSO and DDX names that follow share this group with the home panel toolbar labels;
	 * grouping here is only by position and comment, not by any type.
	 */
	public static final String L_TB_H_DDX_KEYS;
	public static final String L_TB_H_PSO_KEYS;
	public static final String L_TB_H_PSO_AUTHENTICATION;
	public static final String L_TB_H_PSO_PERMISSIONS;
	public static final String L_TB_H_PSO_ERRORS_AT_PROCESSING;
	public static final String L_TB_H_PSO_ERRORS_NON_SUPPORTED;
	public static final String L_TB_H_PSO_WAITING;
	public static final String L_TB_H_PSO_CLOSE_WAITING;
	public static final String L_TB_H_PSO_ALREADY_REQUESTED;
	public static final String L_TB_H_PSO_WRONG_IMAGE_TYPE;
	public static final String L_TB_H_PSO_TOO_OLD_IMAGE;
	public static final String L_TB_H_PSO_REJECTED_BY;
	

		// Image reprocessing panel
	public static final String L_TB_V_G1;
	/**
	 * The image reprocessing panel declares its G names only, again from G1 to G5.
	 */
	public static final String L_TB_V_G2;
	public static final String L_TB_V_G3;
	public static final String L_TB_V_G4;
	public static final String L_TB_V_G5;
	
		// 3D Home panel
	public static final String L_TB_3DH_CAPTURE;
	/**
	 * The 3D home panel labels are separate from the 2D home panel ones, so a label common to
	 * both, such as the print editor or DICOM storage entry, exists as two independent constants.
	 */
	public static final String L_TB_3DH_ARTEFACT_REMOVAL;
	public static final String L_TB_3DH_STITCHING;
	public static final String L_TB_3DH_IMPORT_RAW;
	public static final String L_TB_3DH_IMPORT_MF;
	public static final String L_TB_3DH_IMPORT_SF;
	public static final String L_TB_3DH_EXPORT;
	public static final String L_TB_3DH_PRINT_EDITOR;
	public static final String L_TB_3DH_DICOM_PRINT;
	public static final String L_TB_3DH_DICOM_STORAGE;
	public static final String L_TB_3DH_LAUNCH;
	public static final String L_TB_3DH_EXPORT_PLAN_STL;
	public static final String L_TB_3DH_PROMODEL;
	public static final String L_TB_3DH_ADJUST_LEVELS;
	public static final String L_TB_3DH_SAVE_2D_VIEW;
	public static final String L_TB_3DH_MEASURE_LENGTH;
	public static final String L_TB_3DH_MEASURE_ANGLE;
	public static final String L_TB_3DH_SAVE_VIEW;
	public static final String L_TB_3DH_SELECT_VIEW;
	public static final String L_TB_3DH_DELETE_VIEW;
	public static final String L_TB_3DH_RESET_VIEW;
	public static final String L_TB_3DH_SHOW_ANNOS;
	public static final String L_TB_3DH_ZOOM_MODE;
	public static final String L_TB_3DH_PROPERTIES;
	public static final String L_TB_3DH_INACTIVATE;
	public static final String L_TB_3DH_DICOM_OPEN;
	public static final String L_TB_3DH_DICOMDIR_OPEN;
	public static final String L_TB_3DH_G1;
	public static final String L_TB_3DH_G2;
	public static final String L_TB_3DH_G3;
	public static final String L_TB_3DH_G4;
	public static final String L_TB_3DH_G5;

		// Tool tips
	public static final String TIP_IMPORT;
	
	/**
	 * Tool tip constants use the TIP_ prefix and sit beside, not inside, the label groups; there
	 * is no field linking a tip to its label.
	 */
	public static final String TIP_IMPORT_DICOM;
	public static final String TIP_IMPORT_DICOMDIR;
	public static final String TIP_NEW_STUDY;
	public static final String TIP_IMAGE_BROWSER;
	public static final String TIP_SET_LAYOUT;
	public static final String TIP_EXPORT;
	public static final String TIP_EXPORT_DICOM;
	public static final String TIP_EXPORT_DICOMDIR;
	public static final String TIP_PRINT_EDITOR;
	public static final String TIP_DICOM_PRINT_EDITOR;
	public static final String TIP_DICOM_STORAGE;
	public static final String TIP_LAUNCH_APP;
	public static final String TIP_EXPORT_PLAN_STL;
	public static final String TIP_EXPORT_CLOUD;
	public static final String TIP_EXPORT_DDX;
	public static final String TIP_PEARL_LAUNCH;
	
	// SmartPan and exposure status messages
	public static final String L_SMARTPANS_CALCULATED;
	/**
	 * SmartPan and exposure status texts are all declared with the same String type, so nothing in
	 * the declarations marks which ones are transient progress messages and which are results.
	 */
	public static final String L_ERROR_RETRIEVING;
	public static final String L_SMARTPAN_LAYERS;
	public static final String L_ADJUST_SMARTPAN_LAYER;
	public static final String L_RETRIEVING_SMARTPAN_LAYERS;
	public static final String L_SMARTPAN_READY;
	public static final String L_INITIALIZING_EXPOSURE;
	public static final String L_INITIALIZING_CONNECTION;
	public static final String L_SAVING_IMAGE_TO_DATABASE;
	public static final String L_WAITING_FOR_READY;
	public static final String L_WAITING_FOR_EXPOSURE;
	public static final String L_WAITING_FOR_SCAN;
	public static final String L_READY_FOR_SCANNING;
	public static final String L_WAITING_FOR_RFID;
	public static final String L_LOADING_CALS;
	public static final String L_WAITING_RETAKE;
	public static final String L_ALL_IMAGES_SCANNED;
	public static final String L_PROSCANNER_APPLICATION_CLOSED;
	public static final String L_SCANNED_IMAGES;

	// Image Browser status messages
	public static final String L_BROWSER_DATES;
	/**
	 * L_BROWSER_COUNT_IMAGE and L_BROWSER_COUNT_IMAGES are two distinct fields, so code that picks
	 * between them by count has to refer to both names.
	 */
	public static final String L_BROWSER_NO_IMAGES;
	public static final String L_BROWSER_CATEGORIES;
	public static final String L_BROWSER_ALL_IMAGES;
	public static final String L_BROWSER_GRID;
	public static final String L_BROWSER_FILMSTRIP;
	public static final String L_BROWSER_ADD_COMMENT;
	public static final String L_BROWSER_COUNT_IMAGE;
	public static final String L_BROWSER_COUNT_IMAGES;
	public static final String L_BROWSER_SETTINGS;
	public static final String L_BROWSER_PREVIOUS;
	public static final String L_BROWSER_NEXT;
	public static final String L_BROWSER_COL_THUMBNAIL;
	public static final String L_BROWSER_COL_EXPOSURE_DATE;
	public static final String L_BROWSER_COL_UPDATED_DATE;
	public static final String L_BROWSER_COL_COMMENT;
	public static final String L_BROWSER_COL_TOOTH_SITES;
	public static final String L_BROWSER_COL_EVALUATION;
	public static final String L_BROWSER_COL_DIAGNOSIS;
	

	// Print edit page setup dialog labels
	public static final String L_PRINT_PAGE_SETUP_PORTRAIT;
	/**
	 * The page setup group declares page size names as individual fields, and
	 * L_PRINT_PAGE_SETUP_PAGE_CUSTOM as one more field beside them; the set is fixed by these
	 * declarations.
	 */
	public static final String L_PRINT_PAGE_SETUP_LANDSCAPE;
	public static final String L_PRINT_PAGE_SETUP_HEADER;
	public static final String L_PRINT_PAGE_SETUP_FOOTER;
	public static final String L_PRINT_PAGE_SETUP_PAGE_CUSTOM;
	public static final String L_PRINT_PAGE_SETUP_PAGE_A3;
	public static final String L_PRINT_PAGE_SETUP_PAGE_A4;
	public static final String L_PRINT_PAGE_SETUP_PAGE_A5;
	public static final String L_PRINT_PAGE_SETUP_PAGE_B4;
	public static final String L_PRINT_PAGE_SETUP_PAGE_LEGAL;
	public static final String L_PRINT_PAGE_SETUP_PAGE_LETTER;
	public static final String L_PRINT_PAGE_SETUP_PAGE_EXECUTIVE;
	public static final String L_PRINT_PAGE_SETUP_VISIBLE;
	public static final String L_PRINT_PAGE_SETUP_SHOW_HEADER;
	public static final String L_PRINT_PAGE_SETUP_SHOW_FOOTER;
	public static final String L_PRINT_PAGE_SETUP_EDITABLE;
	public static final String L_PRINT_PAGE_SETUP_RESET;
	public static final String L_PRINT_PAGE_SETUP_RESET_HEADER;
	public static final String L_PRINT_PAGE_SETUP_HEIGHT;
	public static final String L_PRINT_PAGE_SETUP_RESET_FOOTER;
	public static final String L_PRINT_PAGE_SETUP_TOP_MARGIN;
	public static final String L_PRINT_PAGE_SETUP_BOTTOM_MARGIN;
	public static final String L_PRINT_PAGE_SETUP_LEFT_MARGIN;
	public static final String L_PRINT_PAGE_SETUP_RIGHT_MARGIN;
	public static final String L_PRINT_PAGE_SETUP_MARGINS;
	public static final String L_PRINT_PAGE_SETUP_ORIENTATION;
	public static final String L_PRINT_PAGE_SETUP_PAGE_SIZE;
	public static final String L_PRINT_PAGE_SETUP_CUSTOM_PAGE_WIDTH;
	public static final String L_PRINT_PAGE_SETUP_CUSTOM_PAGE_HEIGHT;
	
	//Intra Camera Errors
    public static final String E_LOADING_DIDAPI;
    /**
     * These loading errors come in pairs with and without the MSG_ part in the name, each pair
     * being two separate constants.
     */
    public static final String E_MSG_LOADING_DIDAPI;
    public static final String E_MSG_DIDAPI_REMOVE_3D_SENSOR;
    public static final String E_MSG_DIDAPI_TOO_OLD_DEVICE_SW;
    public static final String E_LOADING_PMII;
    public static final String E_MSG_LOADING_PMII;
   
    /**
     * This field stands alone between the camera errors and the cancel exposure group; its
     * position does not tie it to either.
     */
    public static final String L_GENERATING_SMARTPAN;
    
	// Cancel exposure task labels and tasks
	public static final String L_CANCEL_EXPOSURE;
	/**
	 * L_CANCEL_EXPOSURE and MSG_CANCEL_EXPOSURE are two separate constants that callers refer to
	 * independently.
	 */
	public static final String MSG_CANCEL_EXPOSURE;
	 
	// Print editor text box labels
	public final static String L_PRINT_EDITOR_LABEL_FREE_TEXT;
	/**
	 * The previous declaration writes its modifiers as final static rather than static final; Java
	 * treats both orders the same, so it is a blank static final like the rest.
	 */
	public static final String L_PRINT_EDITOR_LABEL_IMG_DATE;
	public static final String L_PRINT_EDITOR_LABEL_IMG_TIME;
	public static final String L_PRINT_EDITOR_LABEL_IMG_EXP_KV;
	public static final String L_PRINT_EDITOR_LABEL_IMG_EXP_MA;
	public static final String L_PRINT_EDITOR_LABEL_IMG_EXP_TIME;
	public static final String L_PRINT_EDITOR_LABEL_IMG_EXP_DAP;
	public static final String L_PRINT_EDITOR_LABEL_IMG_SCALE;
	public static final String L_PRINT_EDITOR_LABEL_IMG_COMMENT;
	public static final String L_PRINT_EDITOR_LABEL_IMG_EVAL;
	public static final String L_PRINT_EDITOR_LABEL_IMG_DIAGNOSIS;
	public static final String L_PRINT_EDITOR_LABEL_PAT_NAME;
	public static final String L_PRINT_EDITOR_LABEL_PAT_ID;
	public static final String L_PRINT_EDITOR_LABEL_PAT_DOB;
	public static final String L_PRINT_EDITOR_LABEL_LOGO_1;
	public static final String L_PRINT_EDITOR_LABEL_LOGO_2;
	public static final String L_PRINT_EDITOR_LABEL_LOGO_3;
	public static final String L_PRINT_EDITOR_LABEL_RULER;
	public static final String L_PRINT_EDITOR_LABEL_PRINT_DATE;
	public static final String L_PRINT_EDITOR_LABEL_PRINT_TIME;
	public static final String L_PRINT_EDITOR_LABEL_PAT_AGE;
	public static final String L_PRINT_EDITOR_LABEL_PAT_SEX;
	public static final String L_PRINT_EDITOR_LABEL_PAT_ACCESSION;
	public static final String L_PRINT_EDITOR_LABEL_CUR_PAGE;
	public static final String L_PRINT_EDITOR_LABEL_NO_OF_PAGES;
	public static final String L_PRINT_EDITOR_LABEL_IMG_TYPE;
	public static final String L_PRINT_EDITOR_LABEL_SLICE_THICKNESS;
	public static final String L_PRINT_EDITOR_LABEL_SLICE_DISTANCE;
	public static final String L_PRINT_EDITOR_LABEL_SCALE;
	
	// Setup text boxes labels
	public static final String L_PRINT_EDITOR_SEND_TO_PAGE;
	/**
	 * These text box setup labels are independent of the text box content labels above, even where
	 * the names overlap.
	 */
	public static final String L_PRINT_EDITOR_COPY_TO_PAGE;
	public static final String L_PRINT_EDITOR_EDIT_FREE_TEXT;
	public static final String L_PRINT_EDITOR_TEXTBOX;
	
	/**
	 * Both fields here are plain String constants and get their values in class initialization
	 * like all others.
	 */
	public static final String L_PRINT_EDITOR_NO_IMAGE_SELECT;
	public static final String L_PRINT_EDITOR_SLOT;
	
	// Page thumbnails view for print editor
	public static final String L_PRINT_EDITOR_PAGE_THUMBNAILS;
	
	/**
	 * This tip belongs to the page thumbnails label declared just before it and uses the same TIP_
	 * prefix as the toolbar tips.
	 */
	public static final String TIP_PRINT_EDITOR_SHOW_PAGE_THUMBNAILS;
	// Print editor template
	public static final String L_PRINT_EDITOR_SAVE_AS_DEFAULT_TEMPLATE;
	/**
	 * The template labels close the class; a new constant added after them is a blank final too
	 * and must likewise be assigned once during class initialization.
	 */
	public static final String L_PRINT_EDITOR_SAVE_AS_NAMED_TEMPLATE;

    /**
     * The blank finals are not compile-time constants, so referring classes do not inline their
     * values. A new value assigned during initialization reaches existing callers without
     * recompiling them. Renaming or removing any of these public fields still breaks every class
     * that names it.
     */
    public static final String L_PRINT_EDITOR_ENTER_NAME_FOR_TEMPLATE;
    public static final String L_PRINT_EDITOR_ADD_NEW_PAGE;
    public static final String TIP_PRINT_EDITOR_ADD_NEW_PAGE;
    public static final String L_PRINT_EDITOR_NEXT_PAGE;
    public static final String TIP_PRINT_EDITOR_NEXT_PAGE;
    public static final String L_PRINT_EDITOR_PREV_PAGE;
    public static final String TIP_PRINT_EDITOR_PREV_PAGE;
    public static final String L_PRINT_EDITOR_SAVE_PRINT;
    public static final String TIP_PRINT_EDITOR_SAVE_PRINT;
    public static final String L_PRINT_EDITOR_CLOSE;
    public static final String L_PRINT_EDITOR_PAGE;
    public static final String L_PRINT_EDITOR_SCALE_IMAGE_WITH_SLOT;
    public static final String L_PRINT_EDITOR_PAGES;
    public static final String L_PRINT_EDITOR_REMOVE_PAGE_FROM_LAYOUT;
    public static final String MSG_PRINT_EDITOR_REMOVE_PAGE;
    public static final String L_PRINT_EDITOR_REMOVE_PAGE;
    public static final String MSG_PRINT_EDITOR_NO_IMAGE_TO_PRINT;
    public static final String L_PRINT_EDITOR_TEMPLATE_DELETE;
    public static final String L_PRINT_EDITOR_TEMPLATE_SELECT;
    public static final String MSG_PRINT_EDITOR_TEMPLATE_DELETE;
    public static final String MSG_PRINT_EDITOR_TEMPLATE_EXISTS;
    public static final String MSG_PRINT_EDITOR_REPLACE_TEMPLATE;
    public static final String MSG_PRINT_EDITOR_DOUBLE_CLICK_TO_EDIT;
    public static final String MSG_PRINT_EDITOR_NO_IMPLANTS_IN_IMAGE;
    public static final String MSG_PRINT_EDITOR_IMPLANT_LIST_NAME;
    public static final String MSG_PRINT_EDITOR_IMPLANT_LIST_COLOR;
    public static final String MSG_PRINT_EDITOR_IMPLANT_LIST_LENGTH_MM;
    public static final String MSG_PRINT_EDITOR_IMPLANT_LIST_DIAMETER_MM;
    public static final String MSG_PRINT_EDITOR_IMPLANT_LIST_MODEL;
    public static final String MSG_PRINT_EDITOR_IMPLANT_LIST_PRODUCT;
    public static final String MSG_PRINT_EDITOR_IMPLANT_LIST_MANUFACTURER;
    public static final String MSG_PRINT_EDITOR_NO_DIAGNOSIS_IN_IMAGE;
    public static final String MSG_PRINT_EDITOR_SAVE_PRINTOUT;
    public static final String L_PRINT_EDITOR_SAVE_PRINTOUT;
    public static final String E_PRINT_EDITOR_SAVE_PRINTOUT;
    public static final String L_PRINT_EDITOR_ADD_EMPTY_PAGE;
    public static final String L_PRINT_EDITOR_ADD_COPY_PAGE;
    /**
     * The AE constants sit in the same flat namespace as the print editor ones. Nothing ties a
     * field to a screen except its name, so moving a constant between groups only changes its
     * order in the source.
     */
    public static final String L_SELECT_PRINTER_AE;
    public static final String ERR_NO_PRINTER_AE_DEFINED;
    public static final String MSG_NO_PRINTER_AE_DEFINED;
    /**
     * The TWAIN, PRO scanning and PROX fields follow the same L_ and MSG_ prefix pairing as the
     * rest of the file. The pairing is only a naming pattern: the compiler links no L_ field to
     * its MSG_ partner.
     */
    public static final String L_TWAIN_SCANNING_STARTED;
    public static final String MSG_TWAIN_SCANNING_STARTED;
    public static final String MSG_PROX_CONNECTION_STATUS;
    public static final String L_PRO_SCANNING_STARTED;
    public static final String MSG_PRO_SCANNING_STARTED;
    public static final String TIP_INTRA_NAVIGATOR;
    public static final String L_BROWSER_ALL_IMAGES_TABLE_FORMAT;
    public static final String L_BROWSER_CAROUSEL;
    public static final String L_BROWSER_SORT;
    /**
     * The four numbered sort fields are separate constants, not an array. Nothing here lets code
     * loop over them or look one up by its number, so adding a fifth means adding a new field and
     * updating every place that names them one by one.
     */
    public static final String L_BROWSER_SORT_0;
    public static final String L_BROWSER_SORT_1;
    public static final String L_BROWSER_SORT_2;
    public static final String L_BROWSER_SORT_3;
    public static final String L_BROWSER_DEFAULT_VIEW;
    public static final String L_BROWSER_FIRST_GRID;
    public static final String L_BROWSER_FIRST_FILMSTRIP;
    public static final String L_BROWSER_FIRST_CAROUSEL;
    public static final String L_BROWSER_GRID_WITH_CATEGORY;
    public static final String L_BROWSER_IMAGE_TAGS;
    public static final String L_BROWSER_SMALL_HEADINGS;
    public static final String L_BROWSER_SHOW_ZOOM;
    public static final String L_BROWSER_OPTIONS;
    public static final String L_BROWSER_SHOW;
    public static final String L_BROWSER_EXPOSURE_DATE;
    public static final String L_BROWSER_UPDATED_DATE;
    public static final String L_BROWSER_IMAGE_COMMENT;
    public static final String L_BROWSER_TOOTH_SITES;
    public static final String L_BROWSER_INTRAORAL_NAVIGATOR;
    public static final String L_BROWSER_DIVIDE_INTRAORAL;
    public static final String L_BROWSER_CLOSE_ON_DOUBLE_CLICK;
    public static final String L_BROWSER_EVALUATION;
    public static final String L_BROWSER_VIEW;
    public static final String L_BROWSER_HIDE_PROPERTIES;
    public static final String L_BROWSER_SHOW_PROPERTIES;
    public static final String L_BROWSER_RESET_TO_DEFAULTS;
    public static final String L_BROWSER_LAST_UPDATED;
    /**
     * These two label fields share the PRINT_EDITOR_LABEL infix but are declared apart from the
     * print editor block above. Field order within the class has no effect on how the values are
     * looked up.
     */
    public static final String L_PRINT_EDITOR_LABEL_PAT_SSN;
    public static final String L_PRINT_EDITOR_LABEL_IMG_TEETH;
    /**
     * The two Q_INACTIVATE_IMAGES fields differ only by their trailing digit. They are independent
     * fields, so any text built from both depends on each one being assigned.
     */
    public static final String Q_INACTIVATE_IMAGES1;
    public static final String Q_INACTIVATE_IMAGES2;
    public static final String L_IMAGE_MOVED_TO;
    public static final String E_MOVE_IMAGE;
    public static final String L_LOADING_IMAGES;
    public static final String Q_CONTINUE_IMPORTING_IMAGES;
    public static final String L_IMPORT_PREVIEW;
    public static final String L_IMPORT_NO_PREVIEW_AVAILABLE;
    public static final String L_IMPORT_LOADING_PREVIEW;
    public static final String L_IMPORT_IMAGE_INFORMATION;
    public static final String L_SELECT_TEMPLATE;
    public static final String L_SELECT_STUDY_OR_TEMPLATE;
    public static final String L_MOVED_IMAGES_ARE_IN_STUDIES;
    /**
     * The E_ fields follow the same blank-final rule as every other field up to the image names.
     * None of them carries a literal in this class, so their text cannot be checked by reading
     * this file.
     */
    public static final String E_TWAIN_FAILED;
    public static final String E_PROSCANNER_FAILED;
    public static final String L_DICOM_STORAGE_SENDING;
    public static final String L_DICOM_STORAGE_IN_PROGRESS;
    public static final String L_DICOM_STORAGE_SELECT_AE;
    public static final String E_DICOM_STORAGE_OPEN_IMAGES;
    public static final String E_LAUNCH_OPEN_IMAGES;
    public static final String E_LAUNCH_ONLY_SINGLE;
    public static final String E_UPGRADE_JAVA;
    /**
     * Library, model and part labels start here and run through the connection type label. They
     * are plain Strings with no structure beyond their names, so related names such as singular
     * and plural forms are unrelated fields to the compiler.
     */
    public static final String L_IMPLANT_LIBRARY;
    public static final String L_FIXATION_PIN_LIBRARY;
    public static final String L_ABUTMENT_LIBRARY;
    public static final String L_CROWN_LIBRARY;
    public static final String L_CROWN_ADDING;
    public static final String L_CROWNS;
    public static final String L_FITTED_MODELS;
    public static final String L_DENTAL_MODELS;
    public static final String L_IMPLANTS;
    public static final String L_IMPLANT_GUIDES;
    public static final String L_DENTAL_MODEL;
    public static final String L_PROFACE;
    public static final String L_RENDERING_SNAPSHOT;
    public static final String L_IMPLANT_GUIDE;
    public static final String L_SURFACE_MODEL;
    public static final String L_SURFACE_MODELS;
    public static final String L_IMPLANT_LIB_SEARCH;
    /**
     * MSG_ADD_IMPLANT_OF_TYPE is one String like the rest. Whether it holds placeholders for
     * formatting cannot be told from this class, so check every place it is read before changing
     * it.
     */
    public static final String MSG_ADD_IMPLANT_OF_TYPE;
    public static final String L_ADD_TO_PLAN;
    public static final String L_REPLACE;
    public static final String L_CLOSE;
    public static final String L_HIDE;
    public static final String L_MANUFACTURER;
    public static final String L_PRODUCT;
    public static final String L_IMPLANT;
    public static final String L_FIXATION_PIN;
    public static final String L_IMPLANT_EXTENSION;
    public static final String L_SURFACE_SCAN;
    public static final String L_SEGMENTED_TOOTH;
    public static final String L_SEGMENTED_TEETH;
    public static final String L_SEGMENTED_JAWS;
    public static final String L_PREVIEW;
    public static final String L_SEARCH_OPTIONS;
    public static final String L_SEARCH_RESULT;
    public static final String L_ANY;
    public static final String L_CLEAR;
    /**
     * The generic labels and messages in this stretch, such as close, delete and search, are
     * shared by name with any caller that reads them. Changing one affects every screen that uses
     * it.
     */
    public static final String MSG_INPUT_ERROR;
    public static final String MSG_INVALID_INPUT;
    public static final String MSG_CONFIRM_DELETE;
    public static final String MSG_DELETE_FOLDER;
    public static final String MSG_CREATE_NEW_IMPLANT_TO_LIB;
    public static final String MSG_CREATE_COPY_OF_IMPLANT;
    public static final String MSG_DELETE_IMPLANT_FROM_LIB;
    public static final String MSG_DELETE_ABUTMENT_FROM_LIB;
    public static final String MSG_SET_SELECTED_IMPLANT_AS_DEFAULT;
    public static final String MSG_MATCH_IMPLANT_TYPE_FROM_LIB;
    public static final String MSG_MODEL_UNDEFINED;
    public static final String MSG_VALUES_MISSING;
    public static final String L_LENGTH_MIN_MAX;
    public static final String L_DIAM_MIN_MAX;
    public static final String L_SEARCH;
    public static final String L_NEW;
    public static final String L_COPY;
    public static final String L_DELETE;
    public static final String L_DELETE_ALL;
    public static final String L_SET_DEFAULT;
    public static final String L_IMPLANT_PROPERTIES;
    public static final String L_ABUTMENT_PROPERTIES;
    public static final String L_PROPERTIES;
    public static final String MSG_AND_ALL_ITS_CONTENTS;
    public static final String MSG_EMPTY_SEARCH_RESULT;
    public static final String L_IMPLANT_LIST;
    /**
     * Being final, each field keeps the same String reference for the life of the loaded class.
     * String itself is immutable, so callers cannot change the shared text through these fields.
     */
    public static final String MSG_IMPLANT_LIBRARY_DEPRECATED;
    public static final String L_DIAMETER;
    public static final String L_NAME;
    public static final String L_MODEL;
    public static final String L_COLOR;
    public static final String L_LENGTH;
    public static final String L_LIBRARY;
    public static final String L_CREATE_NEW_IMPLANT;
    public static final String L_CHOOSE_COLOR;
    public static final String L_RGB_VALUE;
    public static final String L_ABUTMENT;
    public static final String L_CROWN;
    public static final String L_GENERIC_CROWN;
    public static final String L_CATALOG_DIAMETER;
    public static final String L_CATALOG_LENGTH;
    public static final String L_PLATFORM_DIAMETER;
    public static final String L_PLATFORM;
    public static final String L_TOTAL_LENGTH;
    public static final String L_COLLAR_HEIGHT;
    public static final String L_INTRA_OSSEOUS_LENGTH;
    public static final String L_INTRA_OSSEOUS_DIAMETER;
    public static final String L_DRILL_TIP_LENGTH;
    public static final String L_EXTENSION_ANGLE;
    public static final String L_EXTENSION_HEIGHT;
    public static final String L_EXTENSION_LENGTH;
    public static final String L_PRODUCT_LINE;
    public static final String L_APICAL_DIAMETER;
    public static final String L_OCCLUSAL_DIAMETER;
    public static final String L_CONNECTION_TYPE;
    /**
     * SELECT_SINGLE_IMG and TT_OPEN_FINDINGS_DLG use prefixes found nowhere else in the file. They
     * are still ordinary blank-final Strings with the same rules as their neighbours.
     */
    public static final String SELECT_SINGLE_IMG;
    public static final String L_FINDINGS;
    public static final String L_DENTAL_FINDINGS;
    public static final String L_RADIOLOGICAL_FINDINGS;
    public static final String L_ODONTOGRAM;
    public static final String L_ADD_MOUTH_GRAPHICS;
    public static final String L_ADD_FREE_TEXT;
    public static final String L_REQUEST;
    public static final String L_APPROVE;
    public static final String L_RETAKE;
    public static final String L_INTERPRETATION;
    public static final String L_EVALUATION;
    public static final String L_SHOW_ALL_IMGS;
    public static final String L_CREATE_GROUP;
    public static final String TT_OPEN_FINDINGS_DLG;
    public static final String MSG_YOU_SELECTED_CUR_PATIENT;
    public static final String MSG_IMG_MOVED_TO;
    public static final String L_USE_NORMAL_PREPROCESSING;
    public static final String L_USE_CUSTOM_PREPROCESSING;
    /**
     * The cloud case and DDX fields use mixed-case names, unlike the upper-case style elsewhere.
     * Java treats case as significant, so callers must match the exact spelling, for example
     * L_CloudCaseURL and not L_CLOUDCASEURL.
     */
    public static final String L_CloudCasePatientName;
    public static final String L_CloudCaseURL;
    public static final String L_CloudCaseName;
    public static final String L_CloudCaseCreateDate;
    public static final String L_CloudCaseCreateTime;
    public static final String L_CloudCaseDownloadDate;
    public static final String L_CloudCaseDownloadTime;
    public static final String L_CloudCaseStatus;
    public static final String L_CloudCaseFileSize;
    public static final String L_CloudCaseReceiverEmail;
    public static final String L_CloudCaseSenderEmail;
    public static final String L_CloudCaseNotes;
    public static final String L_CloudCaseFileType;
    public static final String L_CloudContainerName;
    public static final String L_CloudCasePW;
    public static final String L_DDXAccountId;
    public static final String L_DDXAppRegName;
    public static final String L_DDXAccountRole;
    public static final String L_DDXAccountSubdomain;
    public static final String L_DDXAccountName;
    public static final String L_DDXAccountAddress;
    public static final String L_DDXAccountZipcode;
    public static final String L_DDXAccountCity;
    public static final String L_DDXAccountState;
    public static final String L_DDXAccountCountry;
    public static final String L_DDXAccountTelephone;
    public static final String L_DDXAccountEmail;
    public static final String L_DDXAccountTimezone;
    public static final String L_DDXAccountPractice_status;
    public static final String L_DDXCaseImport;
    public static final String L_DDXCasesLabel;
    public static final String L_DDXCaseFiles;
    public static final String L_DDXCaseId;
    public static final String L_DDXCaseLabName;
    public static final String L_DDXCaseLabId;
    public static final String L_DDXCasePracticeId;
    public static final String L_DDXCaseAddDate;
    public static final String L_DDXCaseUpdateDate;
    public static final String L_DDXCaseCancelledDate;
    public static final String L_DDXCaseCancelledBy;
    public static final String L_DDXCasePatientAppointmentDate;
    public static final String L_DDXCaseStatus;
    public static final String L_DDXCasePatientExternalId;
    public static final String L_DDXCasePatientName;
    public static final String L_DDXCaseFileNums;
    /**
     * The three Q_ DDX fields are separate constants with the same suffix. Each must be assigned
     * on its own during initialization.
     */
    public static final String Q_CANCEL_DDXSEND;
    public static final String Q_DELETE_DDXSEND;
    public static final String Q_DOWNLOAD_DDXSEND;
    public static final String MSG_NO_IMAGES;
    /**
     * The CEPH fields from here down to the new analysis types are contiguous only in the source.
     * The language groups them no more tightly than any other fields in the class.
     */
    public static final String L_CEPH_MODULE;
    public static final String TIP_CEPH_MODULE;
    public static final String MSG_CEPH_MODULE_LAUNCHED;
    public static final String L_CEPH_MODULE_RUNNING;
    public static final String L_CEPH_TRACING_FILES_FOUND;
    public static final String MSG_CEPH_RESCUE_FILES;
    public static final String E_CEPH_FILES_NOT_RESCUED;
    /**
     * The two CONFIRM_ABORT fields differ only by a trailing digit, just as the inactivate-images
     * pair above does. Any message assembled from them needs both fields.
     */
    public static final String MSG_CEPH_MODULE_CONFIRM_ABORT1;
    public static final String MSG_CEPH_MODULE_CONFIRM_ABORT2;
    public static final String L_CEPH_MODULE_ERROR;
    public static final String E_CEPH_PROCESS_ENDED;
    public static final String E_CEPH_PROCESS_ENDED_BY_USER;
    public static final String MSG_PROCESSING_CEPH_FILES;
    public static final String L_CEPH_MODULE_STARTING;
    public static final String MSG_CEPH_MODULE_STARTING;
    public static final String MSG_NO_AVAILABLE_CEPH_LICENSES;
    public static final String MSG_CEPH_CONFIRM_ABORT_LAUNCH;
    public static final String E_CEPH_MODULE_ERROR_IN_INITIALIZATION;
    public static final String L_CEPH_NEW_ANALYSIS_TYPES;
    /**
     * FIRST_PART and REMAINDER are two separate fields. Any caller that joins them controls the
     * order and separator, and this class does not.
     */
    public static final String MSG_CEPH_NEW_ANALYSIS_TYPES_FIRST_PART;
    public static final String MSG_CEPH_NEW_ANALYSIS_TYPES_REMAINDER;
    /**
     * This run, from the abutment delete label through the slice unit and grayscale message, holds
     * independent constants. They have no grouping beyond being adjacent in the source.
     */
    public static final String L_DELETE_ABUTMENT;
    public static final String L_DELETE_SLEEVE;
    public static final String L_DELETE_BOTH;
    public static final String L_UNITE;
    public static final String L_ATTACH;
    public static final String L_SLICE_THICKNESS;
    public static final String L_SLICE_DISTANCE;
    public static final String L_SLICE_UNIT_MM;
    public static final String MSG_GRAYSCALE_ONLY;
    /**
     * The clinic and patient label fields are read-only shared Strings. Adding a field here is
     * safe for existing callers, but removing or renaming one is a binary-incompatible change for
     * them.
     */
    public static final String L_COMMENTS;
    public static final String TIP_NAME;
    public static final String L_CLINIC;
    public static final String L_CLINIC_NAME;
    public static final String L_CLINIC_INFO;
    public static final String L_CLINIC_EMAIL;
    public static final String L_CONTACT_NAME;
    public static final String L_PATIENT;
    public static final String L_PATIENT_INFO;
    public static final String L_PATIENT_ID;
    public static final String L_PATIENT_AGE;
    public static final String L_PATIENT_GENDER;
    public static final String L_OTHER_IMAGES_STR;
    /**
     * The smile design report and tooth measurement labels that follow are blank finals like the
     * rest. Only the I_SMILEDESIGN image names at the end of the class carry values visible here.
     */
    public static final String L_SMILEDESIGN_REPORT;
    public static final String L_BEFORE_AFTER_IMAGES;
    public static final String L_SMILE_DESIGN;
    public static final String L_TOOTH_MEASUREMENTS;
    public static final String L_TOOTH_NUMBER_FDI;
    public static final String L_TOOTH_NUMBER_ADA;
    /**
     * L_TOOTH_RATIO_FDI22ADA10 is used as it stands. Its name alone is what links it to
     * L_TOOTH_NUMBER_FDI and L_TOOTH_NUMBER_ADA above, and the compiler enforces no relation
     * between them.
     */
    public static final String L_TOOTH_RATIO_FDI22ADA10;
    public static final String L_TOOTH_RATIO_WIDTH_HEIGHT;
    public static final String L_WIDTH;
    public static final String L_SHADE;
    public static final String L_SAVE_TO_PDF_FILE;
    public static final String L_SMILEDESIGN_CREATE_REPORT;
    public static final String L_SMILEDESIGN_REPORT_EXPORT_PANEL_TITLE;
    public static final String L_SMILEDESIGN_REPLACE_EXISTING_SILHOUETTE;
    public static final String L_MIRROR_TOOTH_TO_ANOTHER;
    public static final String L_MIRROR_TEETH_TO_OPPOSITE_SIDE;
    public static final String L_HIDE_TOOTH;
    public static final String L_SHOW_TOOTH;
    public static final String L_SHOW_ALL_TEETH;
    public static final String L_HIDE_ALL_OTHER_TEETH;
    public static final String L_SHOW_PROPORTIONS_WIDTH_HEIGHT;
    public static final String L_SHOW_PROPORTIONS_FDI22;
    public static final String L_RESET_TOOTH;
    public static final String L_RESET_ALL_TEETH;
    public static final String L_SAVE_DESIGN_TO_LIBRARY;
    public static final String L_NAME_FOR_DESIGN;
    public static final String L_SAVE_DESIGN;
    public static final String L_GIVE_NAME_FOR_DESIGN;
    public static final String L_DESIGN_ALREADY_EXISTS;
    public static final String L_LOAD_DESIGN_FROM_FILE;
    public static final String L_TEETH_LIBRARY;
    public static final String L_DELETE_DESIGN_FROM_LIBRARY;
    public static final String L_CREATE_REPORT;
    /**
     * The scan and design labels, tooltips and messages up to the CADCAM fields follow the same
     * prefix conventions. Each remains an independent field.
     */
    public static final String L_CLONE_BRUSH;
    public static final String L_SCAN_AND_DESIGN;
    public static final String L_SCAN_ONLY;
    public static final String L_NEW_SCAN;
    public static final String L_CONTINUE_SCANNING;
    public static final String MSG_CONTINUE_SCAN;
    public static final String TIP_SCAN_AND_DESIGN;
    public static final String TIP_SCAN_ONLY;
    public static final String TIP_START_MODEL_ANALYSER_SCAN;
    /**
     * The seven CADCAM labels are separate fields in a fixed source order. Nothing in this class
     * exposes that order to callers, so reordering the declarations changes no behaviour.
     */
    public static final String L_CADCAM_SCAN;
    public static final String L_CADCAM_MARGIN;
    public static final String L_CADCAM_ANALYSE;
    public static final String L_CADCAM_SIMULATION;
    public static final String L_CADCAM_SEND;
    public static final String L_CADCAM_DESIGN;
    public static final String L_CADCAM_MILL;
    /**
     * The restart, PlanCAD and scanning-software messages from here to the last blank final end
     * the blank-final section. Every field above this point must be assigned during class
     * initialization or the class cannot load.
     */
    public static final String MSG_MARGIN_VIEW_NOT_AVAILABLE;
    public static final String MSG_RESTART_ROMEXIS;
    public static final String MSG_RESTART_ROMEXIS_IF_PROBLEM_OCCURS_AGAIN;
    public static final String L_PLANCAD_TERMINATED_UNEXPECTEDLY;
    public static final String MSG_CONTINUE_SCANNING_AFTER_RESTART;
    public static final String MSG_TRY_CONTINUE_SCANNING;
    public static final String L_FAILED_PROCESSING_PLANCAD_OUTPUT;
    public static final String L_FAILED_SAVING_SCAN_DATA;
    public static final String MSG_SCAN_DATA_RECOVERY;
    public static final String L_UNABLE_TO_CLOSE_SCANNING_SW;
    public static final String MSG_ENSURE_SCANNER_IS_SWITCHED_OFF;
    public static final String L_UNABLE_TO_LAUNCH_SCANNING_SW;
    public static final String MSG_ANOTHER_SCANNING_SW_PROCESS_RUNNING;

    /**
     * From here on every field has a literal, so each is a compile-time constant that javac
     * inlines into referring classes. After changing one of these names, recompile the callers, or
     * they keep using the old string. These three names have no size or variant suffix, unlike
     * those that follow.
     */
    public static final String I_SMILEDESIGN_IMAGES = "browse_images.png";
    public static final String I_SMILEDESIGN_IMPORT = "import_images.png";
    public static final String I_SMILEDESIGN_EXPORT = "export_images.png";
    /**
     * The alignment, teeth-holder and corner icons each come as a triple: a base name, then the
     * same name with _h and with _s before ".png". For example, "i_sd_aim_32.png" becomes
     * "i_sd_aim_32_h.png" and "i_sd_aim_32_s.png". When renaming an image, keep all three in step.
     */
    public static final String I_SMILEDESIGN_ALIGNMENT = "i_sd_aim_32.png";
    public static final String I_SMILEDESIGN_ALIGNMENT_H = "i_sd_aim_32_h.png";
    public static final String I_SMILEDESIGN_ALIGNMENT_S = "i_sd_aim_32_s.png";
    public static final String I_SMILEDESIGN_TEETHHOLDER = "i_sd_teeth_32.png";
    public static final String I_SMILEDESIGN_TEETHHOLDER_H = "i_sd_teeth_32_h.png";
    public static final String I_SMILEDESIGN_TEETHHOLDER_S = "i_sd_teeth_32_s.png";
    /**
     * The corner triple follows the same pattern as the two above it, with _h and _s inserted
     * before the extension.
     */
    public static final String I_SMILEDESIGN_TEETHHOLDER_CORNER = "i_sd_teeth_corner_32.png";
    public static final String I_SMILEDESIGN_TEETHHOLDER_CORNER_H = "i_sd_teeth_corner_32_h.png";
    public static final String I_SMILEDESIGN_TEETHHOLDER_CORNER_S = "i_sd_teeth_corner_32_s.png";

    /**
     * The smile area icon is declared with only its base name. It has no _h or _s companion, so
     * code that expects the three-variant pattern would find no match here.
     */
    public static final String I_SMILEDESIGN_SMILEAREA = "i_sd_smile_area_32.png";
	
	/**
	 * Each image entry is a compile-time constant, so Java copies the literal into every class
	 * that reads it. Renaming a file means changing the string here and recompiling those callers,
	 * or they keep the old name.
	 */
	public static final String I_SMILEDESIGN_SMILEAREA_H = "i_sd_smile_area_32_h.png";
	public static final String I_SMILEDESIGN_SMILEAREA_S = "i_sd_smile_area_32_s.png";
	/**
	 * Constants named VIEW resolve to files whose names contain hide. For example,
	 * I_SMILEDESIGN_SMILEAREA_VIEW is i_sd_smile_area_hide_32.png, so searching the image files
	 * for the constant's wording will not find the file.
	 */
	public static final String I_SMILEDESIGN_SMILEAREA_VIEW = "i_sd_smile_area_hide_32.png";
	public static final String I_SMILEDESIGN_SMILEAREA_VIEW_H = "i_sd_smile_area_hide_32_h.png";
	public static final String I_SMILEDESIGN_SMILEAREA_VIEW_S = "i_sd_smile_area_hide_32_s.png";
	
	/**
	 * The INTRAIMAGE constants map to files with the superimposed_image stem, not intraimage. Its
	 * VIEW trio again resolves to the hide files, each with plain, _h and _s names.
	 */
	public static final String I_SMILEDESIGN_INTRAIMAGE = "i_sd_superimposed_image_32.png";
	public static final String I_SMILEDESIGN_INTRAIMAGE_H = "i_sd_superimposed_image_32_h.png";
	public static final String I_SMILEDESIGN_INTRAIMAGE_S = "i_sd_superimposed_image_32_s.png";
	public static final String I_SMILEDESIGN_INTRAIMAGE_VIEW = "i_sd_superimposed_image_hide_32.png";
	public static final String I_SMILEDESIGN_INTRAIMAGE_VIEW_H = "i_sd_superimposed_image_hide_32_h.png";
	public static final String I_SMILEDESIGN_INTRAIMAGE_VIEW_S = "i_sd_superimposed_image_hide_32_s.png";
	
	/**
	 * TEETHHOLDER_VIEW_OFF and its two variants resolve to the i_sd_teeth_hide_32 stem, so neither
	 * TEETHHOLDER nor VIEW appears in the file names.
	 */
	public static final String I_SMILEDESIGN_TEETHHOLDER_VIEW_OFF = "i_sd_teeth_hide_32.png";
	public static final String I_SMILEDESIGN_TEETHHOLDER_VIEW_OFF_H = "i_sd_teeth_hide_32_h.png";
	public static final String I_SMILEDESIGN_TEETHHOLDER_VIEW_OFF_S = "i_sd_teeth_hide_32_s.png";
	/**
	 * Slider images use their own i_slider_ stem and have no _h or _s variants. The superimposed
	 * slider carries 20 in its file name, while the teeth sliders carry no number.
	 */
	public static final String I_SMILEDESIGN_TEETHHOLDER_TRANSPARENCY_SLIDER = "i_slider_teeth.png";
	public static final String I_SMILEDESIGN_INTRAIMAGE_TRANSPARENCY_SLIDER = "i_slider_superimposed_20.png";
	
	public static final String I_SMILEDESIGN_SIM_TRANSPARENCY_SLIDER = "i_slider_teeth_sim.png";
	public static final String I_SMILEDESIGN_SIM_TEMP_SLIDER = "i_slider_teeth_tem.png";
	
	/**
	 * This pair has only the plain file and the _s file, with no _h entry beside them.
	 */
	public static final String I_AUTO_ALIGN = "i_autoalign.png";
	public static final String I_AUTO_ALIGN_S = "i_autoalign_s.png";
	
	
	public static final String I_BUTTON_COLOR_PICKER = "i_picker.png";
	
	/**
	 * The arrow families drop the i_ prefix used by most other images. Each group repeats the same
	 * three-file pattern: plain, _h and _s.
	 */
	public static final String I_BUTTON_LEFTARROW = "left_arrow.png";
	public static final String I_BUTTON_LEFTARROW_H = "left_arrow_h.png";
	public static final String I_BUTTON_LEFTARROW_S = "left_arrow_s.png";
	
	public static final String I_BUTTON_RIGHTARROW = "right_arrow.png";
	public static final String I_BUTTON_RIGHTARROW_H = "right_arrow_h.png";
	public static final String I_BUTTON_RIGHTARROW_S = "right_arrow_s.png";
	
	/**
	 * The numbered groups insert the number before the suffix, as in left_arrow_16_h.png. The
	 * unnumbered group above has no number in its file names, so picking a group means picking a
	 * different set of files.
	 */
	public static final String I_BUTTON_LEFTARROW_16 = "left_arrow_16.png";
	public static final String I_BUTTON_LEFTARROW_16_H = "left_arrow_16_h.png";
	public static final String I_BUTTON_LEFTARROW_16_S = "left_arrow_16_s.png";
	
	public static final String I_BUTTON_RIGHTARROW_16 = "right_arrow_16.png";
	public static final String I_BUTTON_RIGHTARROW_16_H = "right_arrow_16_h.png";
	public static final String I_BUTTON_RIGHTARROW_16_S = "right_arrow_16_s.png";
	
	public static final String I_BUTTON_LEFTARROW_24 = "left_arrow_24.png";
	public static final String I_BUTTON_LEFTARROW_24_H = "left_arrow_24_h.png";
	public static final String I_BUTTON_LEFTARROW_24_S = "left_arrow_24_s.png";
	
	public static final String I_BUTTON_RIGHTARROW_24 = "right_arrow_24.png";
	public static final String I_BUTTON_RIGHTARROW_24_H = "right_arrow_24_h.png";
	public static final String I_BUTTON_RIGHTARROW_24_S = "right_arrow_24_s.png";
	
	/**
	 * Here the _s constant is declared before _h. Declaration order has no effect, because each
	 * constant is independent and needs no initialization order.
	 */
	public static final String I_DRAW_PAN_CURVE_GREY = "i_draw_pan_curve_grey.png";
	public static final String I_DRAW_PAN_CURVE_GREY_S = "i_draw_pan_curve_grey_s.png";
	public static final String I_DRAW_PAN_CURVE_GREY_H = "i_draw_pan_curve_grey_h.png";
	
	public static final String I_QUICK_LAUNCH_SIM_TO_CARE = "i_quick_launch_sim_to_care.png";
	
	/**
	 * The trash suffix is an upper-case S, as in i_trash_large_S.png, so wherever a lookup
	 * compares names by exact case the file must carry the same case. I_TRASH_16 maps to
	 * i_trash.png, which has no 16 in its file name.
	 */
	public static final String I_TRASH_LARGE = "i_trash_large.png";
	public static final String I_TRASH_LARGE_S = "i_trash_large_S.png";
	public static final String I_TRASH_16 = "i_trash.png";
	public static final String I_TRASH_16_S = "i_trash_S.png";
	
	/**
	 * From here the text fields have no initializer, so Java treats them as blank finals. Each
	 * must be assigned exactly once while the class initializes. Adding a field to this list
	 * therefore also requires its assignment, and both a missing and a second assignment are
	 * compile errors. Unlike the image names, these are not compile-time constants, so callers
	 * read the value at run time rather than a copied literal.
	 */
	public static final String L_PARTITION_IMAGE;
	public static final String TIP_PARTITION_IMAGE;
	public static final String L_PARTITION_LINK;
	public static final String L_PARTITION_HZOOM;
	public static final String L_PARTITION_VZOOM;
	public static final String L_PARTITION_ZOOM;
	public static final String L_PARTITION_HOVERLAP;
	public static final String L_PARTITION_VOVERLAP;
	public static final String L_PARTITION_OVERLAP;
	public static final String L_PARTITION_MOVE_TEMPLATE;
	public static final String L_PARTITION_SET_DEFAULTS;
	public static final String MSG_PARTITION_IMAGE;
	public static final String E_PARTITION_OPEN_ONLY_ONE_IMAGE;
	public static final String E_FREE_REGION_GROW_DRAWING_PREVENT;
	
	public static final String L_ABUTMENT_EDITOR;
	public static final String M_SELECT_IMPLANT_FOR_ABUTMENT_EDITOR;
	public static final String L_3D_PREVIEW;
	public static final String M_CLOSE_AND_DISCARD;
	public static final String M_DISCARD_CHANGES;
	public static final String L_COLLAR_DIAMETER;
	public static final String L_TILT_ANGLE;
	public static final String L_UPDATE_EXISTING;

	
	/**
	 * Like every blank final here, this field has no value in its declaration; its text is
	 * whatever class initialization assigns.
	 */
	public static final String MSG_VALUES_1_OR_MORE;
	
	public static final String L_OBJECT_BROWSER;
	public static final String T_START_NEW_CAPTURE;
	public static final String L_BROWSE_IMAGES;
	public static final String T_BROWSE_IMAGES;
	public static final String L_STUDIES;
	public static final String T_STUDIES;
	public static final String L_RADIOLOGY;
	public static final String T_RADIOLOGY;
	public static final String T_ATTACHMENTS;
	public static final String L_CAPTURE_NEW_IMAGES;
	public static final String L_SCAN_NEW_IMAGES;
	public static final String L_BROWSE_SD_CARD;
	public static final String L_OPEN_SCANNER_LIST;
	public static final String L_IMPORT_IMAGES;
	public static final String L_BROWSE_DATA;
	public static final String T_BROWSE_DATA;
	public static final String T_OPEN_CURRENTLY_SELECTED;
	public static final String L_GENERIC_IMPLANT;
	public static final String L_GENERIC_ABUTMENT;
	public static final String L_SHOW_HIDE;
	/**
	 * This field starts with a lower-case l, unlike its neighbours, so a search for the upper-case
	 * L_ prefix skips it; refer to it exactly as l_LOCK.
	 */
	public static final String l_LOCK;
	public static final String L_DELETE_SELECTED;
	public static final String L_SO_DELETE_SELECTED;
	public static final String L_SHOW_ALL_VALUES;
	public static final String L_SHOW_ONLY_FAVORITES;
	
	public static final String L_TOOTH_NUMBER;
	public static final String L_ROTATION_TAB_TITLE;
	public static final String L_SLEEVE_TAB_TITLE;
	public static final String L_DEFAULT_COLORS;
	public static final String L_IMAGE_ADJUSTMENTS;
	public static final String L_HORIZONTAL_LENGTH;
	public static final String L_VERTICAL_LENGTH;
	public static final String L_TEXT;
	public static final String L_ARROW;
	public static final String L_SQUARE;
	public static final String L_ELLIPSE;
	public static final String L_CUBE;
	public static final String L_CIRCLE;
	public static final String L_DRAW;
	public static final String L_LINE;
	public static final String L_HORIZ_LINE;
	public static final String L_VERT_LINE;
	public static final String L_ANGLE;
	public static final String L_RECTANGLE;
	public static final String L_ELLIPSOID;
	public static final String L_TRANSPARENCY;
	
	public static final String L_LOCK_SILHOUETTE;
	public static final String TIP_LOCK_SILHOUETTE;
	
	public static final String L_IMAGE_EXPORT;
	public static final String L_STL_EXPORT;
	public static final String L_CADCAM_EXPORT;
	public static final String L_CLOUD_EXPORT;
	public static final String L_IROMEXIS_EXPORT;
	
	public static final String L_IMAGES;
	public static final String L_DESIGN;
	public static final String L_SMILEDESIGNPROJECT;
	public static final String L_TEETH;
	public static final String L_SMILEAREA;
	public static final String L_IO_IMAGE_IMPORT;
	public static final String L_SHOW_TEETH;
	public static final String L_VIEW_INTRATORAL;
	public static final String L_VIEW_SMILEAREA;
	
	public static final String L_ALIGNMENT;
	public static final String L_SIMULATION;
	public static final String L_SMILEDESIGN;
	public static final String L_TEETH_TRANSPARENCY;
	public static final String L_SIMULATION_TRANSPARENCY;
	public static final String L_SIMULATION_COLOR;
	public static final String L_INTRAORAL_TRANSPARENCY;
	
	public static final String L_STANDARD;
	public static final String L_TEETH_STANDARD;
	public static final String L_OVAL;
	public static final String L_TEETH_OVAL;
	public static final String L_RECTANGULAR;
	public static final String L_TEETH_RECTANGULAR;
	public static final String L_TRIANGULAR;
	public static final String L_TEETH_TRIANGULAR;
	public static final String L_TEETH_SQUARE;
	public static final String L_TEETH_SHADES;
	public static final String L_TOOTH_SHADE;
	public static final String L_SELECTED_SHADE;
	
	public static final String L_PRESS_ESC_TO_RETURN;
	public static final String L_CREATE_TEETH_SILHOUETTES_FIRST;
	public static final String L_SILHOUETTES;
	public static final String L_DELETE_SELECTED_SILHOUETTE;
	
	public static final String L_HIGHLIGHTS;
	public static final String L_WHITENING;
	public static final String L_LIP_SHADOW;
	public static final String L_OPACITY_SHADOW;
	
	public static final String L_SMILEDESIGN_DELETE_SMILEAREA;
	public static final String L_DEFAULT_SETTINGS;
	public static final String L_FINISH;
	public static final String L_CONFIRM;
	public static final String L_SNAPSHOT_TO_CLIPBOARD;
	public static final String L_REPLACE_FILE_CONFIRMATION;
	public static final String L_FILE_CANT_DELETE;
	public static final String L_CANT_WRITE_REPORT_TO_FILE;
	public static final String L_CANT_CREATE_SD_REPORT;
	public static final String L_SD_IMAGE_MATCH_DLG_TEXT;
	public static final String L_IMAGE_MATCH;
	public static final String L_SLEEVE;
	public static final String L_RESET_TO_ORIGINAL_POSITION;
	public static final String L_GUIDED_SURGERY_KIT;
	
	public static final String L_OUTER_DIAMETER;
	public static final String L_INNER_DIAMETER;
	public static final String L_DRILL_KEY_HEIGHT;
	public static final String L_DISTANCE_TO_IMPLANT;
	public static final String L_DISTANCE_TO_PIN;
	public static final String L_TOTAL_DRILL_LENGTH;
	
	public static final String L_SELECT_KIT;
	public static final String L_SELECT_SLEEVE;
	
	public static final String L_MOVE_IN_WORLD_COORDS;
	public static final String L_MOVE_IN_OBJECT_COORDS;
	public static final String L_PLACE_MEASUREMENT_LABEL_MANUALLY;
	
	public static final String L_APPLY_SUPERPAN_TO_NEW_IMAGES;
	
	/**
	 * The two numbered parts are separate fields, each needing its own assignment. Changing the
	 * text of one leaves the other untouched.
	 */
	public static final String L_BEFORE_AFTER_TOOLTIP_1;
	public static final String L_BEFORE_AFTER_TOOLTIP_2;
	
	public static final String L_SLEEVE_ERROR_IMPLANT_LENGTH_MISSING;
	public static final String L_SLEEVE_ERROR_OFFSETS_MISSING;
	
	/**
	 * The order confirmation is also split into _1 and _2 fields, and each is an independent blank
	 * final under the same once-only rule.
	 */
	public static final String MSG_CEPHX_ORDER_CONFIRMATION_1;
	public static final String MSG_CEPHX_ORDER_CONFIRMATION_2;
	public static final String MSG_CEPHX_WRONG_NUMBER_OF_IMAGES_OPENED;
	public static final String MSG_CEPHX_WRONG_TYPE_OF_IMAGE_OPENED;
	public static final String MSG_CEPHX_PATIENT_AGE_OR_GENDER_MISSING;
	public static final String MSG_CEPHX_ANALYSIS_ALREADY_ORDERED;
	public static final String MSG_CEPHX_ANALYSIS_SUCCEEDED;
	public static final String MSG_CEPHX_REQUEST_IN_MANUAL_TRACING_QUEUE;
	public static final String MSG_CEPHX_MANUAL_TRACING_NOT_READY;
	public static final String MSG_CEPHX_ACCOUNT_ALREADY_EXISTS;
	public static final String MSG_CEPHX_CREATE_ACCOUNT_FAILED;
	public static final String MSG_CEPHX_LOGIN_FAILED;
	public static final String MSG_CEPHX_ASK_CREDENTIALS;
	
	/**
	 * The TIP_, L_ and L_..._LONG entries for the module are three independent fields, so editing
	 * one text never changes the others.
	 */
	public static final String TIP_CEPHX_MODULE;
	public static final String L_CEPHX_MODULE;
	public static final String L_CEPHX_MODULE_LONG;
	
	public static final String T_CEPHX_ANALYSIS_SUCCEEDED;
	public static final String T_CEPHX_ANALYSIS_ALREADY_ORDERED;
	public static final String T_CEPHX_MANUAL_ANALYSIS_NOT_COMPLETED;
	public static final String T_CEPHX_ANALYSIS_FAILED;
	public static final String L_CEPHX_SERVICE_DESCRIPTION;
	public static final String T_CEPHX_CREATE_ACCOUNT_FAILED;
	
	public static final String L_CEPHX_SIGN_IN;
	public static final String L_CEPHX_ORDER_ANALYSIS;
	public static final String L_CEPHX_CREATE_ACCOUNT;
	public static final String L_CEPHX_GOTO_MY_ACCOUNT;
	public static final String L_CEPHX_ORDER_NEW_ANALYSIS;
	public static final String T_CEPHX_CREATE_ACCOUNT_SUCCEEDED;
	
	public static final String L_CEPHX_CONFIGURE_PAYMENT;
 
	public static final String E_IMAGE_NOT_CALIBRATED;
	
	public static final String L_FULLSCREENMODE_CONTROL_MESSAGE;
	public static final String L_FULLSCREENMODE_TOOLBAR_TITLE;
	public static final String L_FULLSCREENMODE_TOOLTIP;	
	
	public static final String L_IMAGE_ALIGNTOOL_ROTATE_MESSAGE;
	public static final String L_IMAGE_ALIGNTOOL_ALIGN_MESSAGE;
	public static final String L_ALIGN;
	public static final String L_ROTATE;
	public static final String L_RESET;
	public static final String L_ROTATE_AND_CROP_TITLE;

	public static final String L_FILTER_EXTENT;
	public static final String L_FILTER_STRENGTH;
	
	public static final String L_ATTACHMENT_COMMENT;
	public static final String ERR_ATTACHMENT_NO_FILE;
	public static final String ERR_ATTACHMENT_INACTIVATE;
	public static final String MSG_ATTACHMENT_INACTIVATE;
	public static final String L_ATTACHMENT_FILE_NAME;
	public static final String L_ATTACHMENT_FORMAT;
	public static final String L_ATTACHMENT_FILE_DATE;
	public static final String L_ATTACHMENT_ATTACHMENT_DATE;
	public static final String L_ATTACHMENT_ATTACHED_BY;
	public static final String L_ATTACHMENT_SELECT_FILE;
	public static final String L_BROWSER_DONT_CLOSE_OPEN_IMAGES;
	public static final String L_BROWSER_OPTIONS_CATEGORIES;	
	public static final String ERR_ATTACHMENT_TOO_LARGE;
	public static final String ERR_ATTACHMENT_WRONG_TYPE;
	public static final String ERR_ATTACHMENT_READ;
	public static final String ERR_ATTACHMENT_PROCESS;
	
	/**
	 * The segmentation icons end in _OnDark and, unlike most images, have no _h or _s variants.
	 * I_SEG_TOOTH has an upper-case S inside its file name, i_tooth_S_OnDark.png, so keep that
	 * exact case when renaming.
	 */
	public static final String I_SEG_DENT_MDL = "i_seg_dent_mdl_color_OnDark.png";
	public static final String I_SEG_IMPL = "i_seg_impl_color_OnDark.png";
	public static final String I_SEG_NERVE = "i_seg_nerve_color_OnDark.png";
	public static final String I_SEG_SCREW = "i_seg_screw_color_OnDark.png";
	public static final String I_SEG_LANDMARK = "i_anatomical_landmark_OnDark.png";	
	public static final String I_SEG_TOOTH = "i_tooth_S_OnDark.png";
	public static final String I_SEG_NON_EDITABLE_LANDMARK = "i_anatomical_landmark_grey_OnDark.png";	
	public static final String I_SEG_USER_OWN_LANDMARK = "i_anatomical_landmark_own_OnDark.png";	
	public static final String I_SEG_SEGMENT_MANDIBLE = "i_seg_segment_mandible_OnDark.png";
	public static final String I_SEG_SEGMENT_MAXILLA = "i_seg_segment_maxilla_OnDark.png";
	
	/**
	 * Each of these effect icons is a single file, with no _h or _s variants.
	 */
	public static final String I_SD_WHITENING = "i_sd_whitening.png";
	public static final String I_SD_HIGHLIGHTS = "i_sd_highlights.png";
	public static final String I_SD_BRIGHTNESS = "i_sd_brightness.png";
	public static final String I_SD_SHADOW_UP = "i_sd_shadow_up.png";
	public static final String I_SD_SHADOW_SIDES = "i_sd_shadow_sides.png";
	
	/**
	 * Most launch icons use the i_launch_ stem with mixed-case parts after it. One begins with
	 * icon_ instead of i_, so a search for the i_launch_ prefix misses it.
	 */
	public static final String I_LAUNCH_EXOCAD = "i_launch_exocad.png";
	public static final String I_LAUNCH_PLANCAD_PREMIUM = "icon_plancad_premium.png";
	public static final String I_LAUNCH_DDX = "i_launch_DDX.png";	
	public static final String I_LAUNCH_TRUABUTMENT = "i_launch_TruAbutment.png";	
	public static final String I_LAUNCH_HEYSMILE = "i_launch_HeySmile.png";
	public static final String I_LAUNCH_SIMTOCARE = "i_launch_Sim_to_Care.png";
	
	// GUI resource caching and handling
	/**
	 * Private, so only code in this class can fill or read it. It has no initializer, so it holds
	 * null until assigned, and calling a method on it before then throws a NullPointerException.
	 * Hashtable synchronizes each individual call, so single gets and puts from several threads
	 * need no extra lock. It rejects null keys and null values with a NullPointerException, so an
	 * absent cursor cannot be recorded as a null entry.
	 */
	private static Hashtable<String, Cursor> m_Cursors;
	
	
	/**
	 * These fields are neither final nor initialized in their declarations, so each is null until
	 * some code assigns it, and any class can overwrite it later. Code reading one cannot assume
	 * it still holds its first value. Being non-final, they are also outside the compiler's
	 * once-only check that covers the blank finals above.
	 */
	public static String L_DSD_ERROR_SEND_STL_DICOM_FAILED;
	public static String L_DSD_ERROR_SEND_PLY_DICOM_FAILED;
	public static String L_DSD_ERROR_CREATE_DICOM_FILE;
	public static String L_DSD_ONLY_ONE_MODEL_VISIBLE;
	
	/**
	 * The same rules as the group above apply: public, mutable and null until set.
	 */
	public static String L_DSD_STORE_FITTED_MODEL;
	public static String L_DSD_STORE_AS_STL;
	public static String L_DSD_STORE_AS_PLY;
	public static String L_DSD_CROP_EMPTY_SPACE_FROM_VOLUME;
	public static String L_DSD_ADVANCED_OPTIONS;
	public static String L_DSD_STORE_AS_DICOM_STL;
	public static String L_DSD_STORE_AS_DICOM_PLY;
	
	/**
	 * The declarations return to blank finals, so the exactly-once assignment rule applies again
	 * from here to the end of the text fields.
	 */
	public static final String L_NO_PATIENT_SELECTED;
	public static final String MSG_SELECT_PATIENT_FIRST;
	public static final String L_INVALID_DATA_TYPE;
	public static final String MSG_OPEN_CBCT;
	
	/**
	 * The step titles and instructions for this wizard are separate fields. Their declaration
	 * order has no effect on Java, because blank finals take their values only from their
	 * assignments.
	 */
	public static final String L_SELECT_WIZARD;
	public static final String L_IMPLANT_PLANNING_WIZARD;
	public static final String T_OPEN_IMAGE;
	public static final String T_MAP_STL;
	public static final String T_BRING_STL_CROWN;
	public static final String T_SELECT_IMPLANT;
	public static final String T_ADJUST_POSITION;
	public static final String L_SELECT_DATA;
	public static final String L_SELECT_MODEL;
	public static final String L_SELECT_MAPPING_POINTS;
	public static final String L_CHECK_FIT;
	public static final String L_USE_EXISTING_MATCH;
	public static final String L_DRAW_PANORAMIC_CURVE;
	public static final String L_CHOOSE_IMPLANT;
	public static final String L_IMPLANT_CENTRIC_VIEW;
	public static final String L_CONTINUE_TO_GUIDE_DESIGN;
	
	/**
	 * The second wizard group follows the same pattern of separate step titles and instructions,
	 * each assigned once during initialization.
	 */
	public static final String L_SMILE_DESIGN_WIZARD;
	public static final String T_IMPORT_SMILE;
	public static final String T_ALIGN_AND_CROP;
	public static final String T_CALIBRATE;
	public static final String T_SILHOUETTE;
	public static final String T_SMILE_AREA;
	public static final String T_PHOTOREALISM;
	public static final String T_COMPARISON;
	public static final String T_CREATE_REPORT;
	public static final String L_DRAG_DOTS;
	public static final String L_CALIBRATE_IMAGE;
	public static final String L_SELECT_SILHOUETTE;
	public static final String L_ADD_DOTS;
	public static final String L_MOVE_SD_SLIDERS;
	public static final String L_SHOW_COMPARISON;
	public static final String L_CREATE_SD_REPORT;
	
	public static final String M_SELECT_CADCAM_CASE_FOR_EXPORT;
	public static final String L_FILTER_BY_TOOTH_NUMBER;
	public static final String L_FILTER_BY_DATE;
	
	/**
	 * Error and message entries for the same situation are distinct fields, so code showing both
	 * must read each one.
	 */
	public static final String ERR_UNABLE_TO_MOVE_STUDIES;
	public static final String MSG_MOVE_INDIVIDUAL_IMAGES;
	
	/**
	 * The error and message entries for the same query outcome are separate blank finals, each
	 * needing its own assignment.
	 */
	public static final String ERR_WORKLIST_QUERY_NO_RESULTS;
	public static final String MSG_WORKLIST_QUERY_NO_RESULTS;
	public static final String MSG_WORKLIST_NOT_CONFIGURED;
	public static final String L_GO_TO_PATIENT;
	
	public static final String TIP_ROTATE_LEFT;
	public static final String TIP_ROTATE_RIGHT;
	public static final String TIP_MIRROR_VERTICAL;
	public static final String TIP_MIRROR_HORIZONTAL;
	public static final String TIP_FREE_ROTATE;
	public static final String L_APPLY_ALL;
	
	/**
	 * The tooltip, toolbar label and error text for the portal launch are all blank finals. All
	 * three are therefore assigned as soon as the class initializes, whether or not a launch is
	 * ever attempted.
	 */
	public static final String TIP_LAUNCH_EXTERNAL_PORTAL;
	public static final String L_TB_3DH_LAUNCH_EXTERNAL_PORTAL;
	public static final String M_EXTERNAL_PORTAL_LAUNCH_ERROR;
	
	public static final String L_SHOW_INACTIVATED_IMAGES;
	
	/**
	 * These are the last blank finals in the class, and they are bound by the same exactly-once
	 * rule as the rest.
	 */
	public static final String TIP_TOOTH_PARTS;
	public static final String TIP_BONE_LEVELS;
	public static final String L_PATHOLOGY;
	public static final String L_NON_PATHOLOGY;
	
	/**
	 * A package-private compile-time constant equal to this class's fully qualified name, its
	 * package plus ResImg. It is a fixed literal, so it must be kept in step by hand if the class
	 * or package is renamed. Only classes in the same package can read it, and the literal is
	 * copied into them when they compile.
	 */
	static final String MESSAGE_FILE = "belsatec.res.img.ResImg";
	
	/**
	 * Runs once, when the JVM initializes ResImg, which happens on first access to any of its
	 * static fields or methods from another class. Every blank final above gets its text here, and
	 * the cursor cache is created at the block's end. Other classes can't call getCursor until
	 * this block has finished, so the cache exists before any cursor request. If a call in this
	 * block throws, initialization fails, and later uses of the class fail with
	 * NoClassDefFoundError.
	 */
	static
	{
		// Fetched once and reused for every lookup below, so all fields come from one bundle
		// object. The same base name string is repeated in getResourceBundle; if the two ever
		// diverge, the constants and the bundle handed to callers would come from different
		// resources.
		ResourceBundle rb = RxRes.getResBundle("belsatec.res.img.ResImg");
		
		// The rule throughout the block is that the field name and the bundle key are spelled the
		// same, so a field's entry can be found by searching the bundle for the field's name. The
		// exceptions are L_CloudCaseReceiverEmail and L_CloudCaseSenderEmail, which read shortened
		// keys, and L_SO_DELETE_SELECTED, which reuses the key of L_DELETE_SELECTED.
		L_IMPRESSION_CAPTURE = getResString(rb, "L_IMPRESSION_CAPTURE");		
		TIP_IMPRESSION_CAPTURE = getResString(rb, "TIP_IMPRESSION_CAPTURE");
		TIP_CAPTURE = getResString(rb, "TIP_CAPTURE");
		TIP_ARTEFACT_REMOVAL = getResString(rb, "TIP_ARTEFACT_REMOVAL");
		TIP_STITCHING = getResString(rb, "TIP_STITCHING");
		
		// Several library texts below come as singular and plural pairs under distinct keys, such
		// as L_DENTAL_MODEL with L_DENTAL_MODELS, L_IMPLANT_GUIDE with L_IMPLANT_GUIDES and
		// L_SURFACE_MODEL with L_SURFACE_MODELS, so each form can be translated on its own.
		L_IMPLANT_LIBRARY = getResString(rb, "L_IMPLANT_LIBRARY");
		L_FIXATION_PIN_LIBRARY = getResString(rb, "L_FIXATION_PIN_LIBRARY");
		L_ABUTMENT_LIBRARY = getResString(rb, "L_ABUTMENT_LIBRARY");
		L_CROWN_LIBRARY = getResString(rb, "L_CROWN_LIBRARY");
		L_CROWN_ADDING = getResString(rb, "L_CROWN_ADDING");
		L_CROWNS = getResString(rb, "L_CROWNS");
		L_FITTED_MODELS = getResString(rb, "L_FITTED_MODELS");
		L_GENERIC_CROWN = getResString(rb, "L_GENERIC_CROWN");		
		L_DENTAL_MODELS = getResString(rb, "L_DENTAL_MODELS");
		L_IMPLANTS = getResString(rb, "L_IMPLANTS");
		L_PROFACE = getResString(rb, "L_PROFACE");
		L_RENDERING_SNAPSHOT = getResString(rb, "L_RENDERING_SNAPSHOT");
		L_IMPLANT_GUIDES = getResString(rb, "L_IMPLANT_GUIDES");
		L_DENTAL_MODEL = getResString(rb, "L_DENTAL_MODEL");
		L_IMPLANT_GUIDE = getResString(rb, "L_IMPLANT_GUIDE");
		L_SURFACE_MODEL = getResString(rb, "L_SURFACE_MODEL");
		L_SURFACE_MODELS = getResString(rb, "L_SURFACE_MODELS");
		
		// The tabs before some values are layout only; they affect neither the key nor the text
		// that is read.
		L_IMPLANT_LIB_SEARCH =	getResString(rb, "L_IMPLANT_LIB_SEARCH");
		// This message is fetched with only the bundle and key, so the type it refers to can't be
		// inserted here. Callers that need it in the text must add it after reading the field.
		MSG_ADD_IMPLANT_OF_TYPE =	getResString(rb, "MSG_ADD_IMPLANT_OF_TYPE");
		L_ADD_TO_PLAN =	getResString(rb, "L_ADD_TO_PLAN");
		L_REPLACE =	getResString(rb, "L_REPLACE");
		L_CLOSE =	getResString(rb, "L_CLOSE");
		L_MANUFACTURER = getResString(rb, "L_MANUFACTURER");
		L_PRODUCT = getResString(rb, "L_PRODUCT");
		L_IMPLANT = getResString(rb, "L_IMPLANT");
		L_FIXATION_PIN = getResString(rb, "L_FIXATION_PIN");
		L_IMPLANT_EXTENSION = getResString(rb, "L_IMPLANT_EXTENSION");
		L_SURFACE_SCAN = getResString(rb, "L_SURFACE_SCAN");
		L_SEGMENTED_TOOTH =	getResString(rb, "L_SEGMENTED_TOOTH");
		L_SEGMENTED_TEETH =	getResString(rb, "L_SEGMENTED_TEETH");
		L_SEGMENTED_JAWS =	getResString(rb, "L_SEGMENTED_JAWS");
		L_PREVIEW =	getResString(rb, "L_PREVIEW");
		L_SEARCH_OPTIONS =	getResString(rb, "L_SEARCH_OPTIONS");
		L_SEARCH_RESULT =	getResString(rb, "L_SEARCH_RESULT");
		L_ANY =	getResString(rb, "L_ANY");
		L_CLEAR =	getResString(rb, "L_CLEAR");
		MSG_INPUT_ERROR =	getResString(rb, "MSG_INPUT_ERROR");
		MSG_INVALID_INPUT =	getResString(rb, "MSG_INVALID_INPUT");
		// The delete confirmations for a folder, an implant and an abutment use three distinct
		// keys, separate from the generic MSG_CONFIRM_DELETE, so each dialog's wording can be
		// changed alone.
		MSG_CONFIRM_DELETE =	getResString(rb, "MSG_CONFIRM_DELETE");
		MSG_DELETE_FOLDER =	getResString(rb, "MSG_DELETE_FOLDER");
		MSG_CREATE_NEW_IMPLANT_TO_LIB =	getResString(rb, "MSG_CREATE_NEW_IMPLANT_TO_LIB");
		MSG_CREATE_COPY_OF_IMPLANT =	getResString(rb, "MSG_CREATE_COPY_OF_IMPLANT");
		MSG_DELETE_IMPLANT_FROM_LIB =	getResString(rb, "MSG_DELETE_IMPLANT_FROM_LIB");
		MSG_DELETE_ABUTMENT_FROM_LIB =	getResString(rb, "MSG_DELETE_ABUTMENT_FROM_LIB");
		MSG_SET_SELECTED_IMPLANT_AS_DEFAULT =	getResString(rb, "MSG_SET_SELECTED_IMPLANT_AS_DEFAULT");
		MSG_MATCH_IMPLANT_TYPE_FROM_LIB =	getResString(rb, "MSG_MATCH_IMPLANT_TYPE_FROM_LIB");
		MSG_MODEL_UNDEFINED =	getResString(rb, "MSG_MODEL_UNDEFINED");
		MSG_VALUES_MISSING =	getResString(rb, "MSG_VALUES_MISSING");
		L_SEARCH =	getResString(rb, "L_SEARCH");
		L_DELETE =	getResString(rb, "L_DELETE");
		L_DELETE_ALL = getResString(rb, "L_DELETE_ALL");
		L_SET_DEFAULT =	getResString(rb, "L_SET_DEFAULT");
		L_IMPLANT_PROPERTIES =	getResString(rb, "L_IMPLANT_PROPERTIES");
		L_ABUTMENT_PROPERTIES =	getResString(rb, "L_ABUTMENT_PROPERTIES");
		L_NEW =	getResString(rb, "L_NEW");
		L_COPY =	getResString(rb, "L_COPY");
		L_LENGTH_MIN_MAX =	getResString(rb, "L_LENGTH_MIN_MAX");
		L_DIAM_MIN_MAX =	getResString(rb, "L_DIAM_MIN_MAX");
		L_PROPERTIES =	getResString(rb, "L_PROPERTIES");		
		// Stored on its own. Nothing in this class attaches it to MSG_DELETE_FOLDER or to any
		// other message, so any joining happens where the texts are shown.
		MSG_AND_ALL_ITS_CONTENTS =	getResString(rb, "MSG_AND_ALL_ITS_CONTENTS");
		MSG_EMPTY_SEARCH_RESULT =	getResString(rb, "MSG_EMPTY_SEARCH_RESULT");
		L_IMPLANT_LIST =	getResString(rb, "L_IMPLANT_LIST");
		MSG_IMPLANT_LIBRARY_DEPRECATED =	getResString(rb, "MSG_IMPLANT_LIBRARY_DEPRECATED");

		L_NAME = getResString(rb, "L_NAME");
		L_MODEL = getResString(rb, "L_MODEL");
		L_COLOR = getResString(rb, "L_COLOR");
		L_DIAMETER = getResString(rb, "L_DIAMETER");
		L_LENGTH = getResString(rb, "L_LENGTH");
		
		L_LIBRARY = getResString(rb, "L_LIBRARY");
		L_CREATE_NEW_IMPLANT = getResString(rb, "L_CREATE_NEW_IMPLANT");
		L_CHOOSE_COLOR = getResString(rb, "L_CHOOSE_COLOR");
		L_RGB_VALUE = getResString(rb, "L_RGB_VALUE");
			
		// The abutment, crown and dimension labels that follow are plain strings. No unit or
		// number is added here, so the text contains only what the bundle entry holds.
		L_ABUTMENT = getResString(rb, "L_ABUTMENT");
		L_CROWN = getResString(rb, "L_CROWN");
		L_CATALOG_DIAMETER = getResString(rb, "L_CATALOG_DIAMETER");
		L_CATALOG_LENGTH = getResString(rb, "L_CATALOG_LENGTH");
		L_PLATFORM_DIAMETER = getResString(rb, "L_PLATFORM_DIAMETER");
		L_PLATFORM = getResString(rb, "L_PLATFORM");
		L_TOTAL_LENGTH = getResString(rb, "L_TOTAL_LENGTH");
		L_COLLAR_HEIGHT = getResString(rb, "L_COLLAR_HEIGHT");
		L_INTRA_OSSEOUS_LENGTH = getResString(rb, "L_INTRA_OSSEOUS_LENGTH");		
		L_INTRA_OSSEOUS_DIAMETER = getResString(rb, "L_INTRA_OSSEOUS_DIAMETER");
		L_DRILL_TIP_LENGTH = getResString(rb, "L_DRILL_TIP_LENGTH");
		L_EXTENSION_ANGLE = getResString(rb, "L_EXTENSION_ANGLE");
		L_EXTENSION_HEIGHT = getResString(rb, "L_EXTENSION_HEIGHT");
		L_EXTENSION_LENGTH = getResString(rb, "L_EXTENSION_LENGTH");
		L_PRODUCT_LINE = getResString(rb, "L_PRODUCT_LINE");
		L_APICAL_DIAMETER = getResString(rb, "L_APICAL_DIAMETER");
		L_OCCLUSAL_DIAMETER = getResString(rb, "L_OCCLUSAL_DIAMETER");
		L_CONNECTION_TYPE = getResString(rb, "L_CONNECTION_TYPE");
		

		L_PLEASE_WAIT =	getResString(rb, "L_PLEASE_WAIT");
		
		L_LAYOUT = getResString(rb, "L_LAYOUT");
		
		L_OTHER_IMAGES = getResString(rb, "L_OTHER_IMAGES");
		L_PANORAMIC_EXP = getResString(rb, "L_PANORAMIC_EXP");
		L_CEPHALOMETRIC_EXP = getResString(rb, "L_CEPHALOMETRIC_EXP");
		L_INTRA_EXP = getResString(rb, "L_INTRA_EXP");
		L_INTRA_STUDY_EXP = getResString(rb, "L_INTRA_STUDY_EXP");
		L_INTRA_PSP_EXP = getResString(rb, "L_INTRA_PSP_EXP");
		L_INTRA_PSP_EXP_STUDY = getResString(rb, "L_INTRA_PSP_EXP_STUDY");
		L_CAPTURE_CAM = getResString(rb, "L_CAPTURE_CAM");
		L_CAPTURE_SOLANNA = getResString(rb, "L_CAPTURE_SOLANNA");
		// Four separate keys cover these scanner labels: a base form and a _STUDY form, each for
		// the first scanner and for the _2 scanner. The study variant and the second device can
		// therefore be worded independently.
		L_TB_H_PROSCANNER = getResString(rb, "L_TB_H_PROSCANNER");
		L_TB_H_PROSCANNER_STUDY = getResString(rb, "L_TB_H_PROSCANNER_STUDY");
		L_TB_H_PROSCANNER_2 = getResString(rb, "L_TB_H_PROSCANNER_2");
		L_TB_H_PROSCANNER_2_STUDY = getResString(rb, "L_TB_H_PROSCANNER_2_STUDY");
		L_MULTI_SHOT = getResString(rb, "L_MULTI_SHOT");
		L_FREEZE = getResString(rb, "L_FREEZE");
		L_RESUME = getResString(rb, "L_RESUME");
		L_FULLSCREEN = getResString(rb, "L_FULLSCREEN");
		L_AUDIO = getResString(rb, "L_AUDIO");
		L_RECORD_OFF = getResString(rb, "L_RECORD_OFF");
		L_RECORD_ON = getResString(rb, "L_RECORD_ON");
		L_STOP_CAPTURE = getResString(rb, "L_STOP_CAPTURE");
		L_VIDEO_CAPTURE = getResString(rb, "L_VIDEO_CAPTURE");
		// The two sleeve error texts, for a missing implant length and for missing offsets, are
		// separate keys. Which one appears depends on the caller's check, not on anything in this
		// class.
		L_SLEEVE = getResString(rb, "L_SLEEVE");
		L_SLEEVE_ERROR_IMPLANT_LENGTH_MISSING = getResString(rb, "L_SLEEVE_ERROR_IMPLANT_LENGTH_MISSING");
		L_SLEEVE_ERROR_OFFSETS_MISSING = getResString(rb, "L_SLEEVE_ERROR_OFFSETS_MISSING");
		// The CEPHX texts are fetched as independent entries. When a dialog uses, for example,
		// T_CEPHX_ANALYSIS_SUCCEEDED together with MSG_CEPHX_ANALYSIS_SUCCEEDED, the pairing is
		// made by the caller; here they are two unrelated lookups.
		MSG_CEPHX_WRONG_NUMBER_OF_IMAGES_OPENED = getResString(rb, "MSG_CEPHX_WRONG_NUMBER_OF_IMAGES_OPENED");
		MSG_CEPHX_WRONG_TYPE_OF_IMAGE_OPENED = getResString(rb, "MSG_CEPHX_WRONG_TYPE_OF_IMAGE_OPENED");
		MSG_CEPHX_PATIENT_AGE_OR_GENDER_MISSING = getResString(rb, "MSG_CEPHX_PATIENT_AGE_OR_GENDER_MISSING");
		// The order confirmation text is split over two keys, _1 and _2, and each lands in its own
		// field. They are not joined here, so whoever shows them must read both and combine them.
		MSG_CEPHX_ORDER_CONFIRMATION_1 = getResString(rb, "MSG_CEPHX_ORDER_CONFIRMATION_1");
		MSG_CEPHX_ORDER_CONFIRMATION_2 = getResString(rb, "MSG_CEPHX_ORDER_CONFIRMATION_2");
		MSG_CEPHX_ANALYSIS_ALREADY_ORDERED = getResString(rb, "MSG_CEPHX_ANALYSIS_ALREADY_ORDERED");
		MSG_CEPHX_ANALYSIS_SUCCEEDED = getResString(rb, "MSG_CEPHX_ANALYSIS_SUCCEEDED");
		MSG_CEPHX_REQUEST_IN_MANUAL_TRACING_QUEUE = getResString(rb, "MSG_CEPHX_REQUEST_IN_MANUAL_TRACING_QUEUE");
		MSG_CEPHX_MANUAL_TRACING_NOT_READY = getResString(rb, "MSG_CEPHX_MANUAL_TRACING_NOT_READY");
		MSG_CEPHX_ACCOUNT_ALREADY_EXISTS = getResString(rb, "MSG_CEPHX_ACCOUNT_ALREADY_EXISTS");
		MSG_CEPHX_CREATE_ACCOUNT_FAILED = getResString(rb, "MSG_CEPHX_CREATE_ACCOUNT_FAILED");
		MSG_CEPHX_LOGIN_FAILED = getResString(rb, "MSG_CEPHX_LOGIN_FAILED");
		MSG_CEPHX_ASK_CREDENTIALS = getResString(rb, "MSG_CEPHX_ASK_CREDENTIALS");
		TIP_CEPHX_MODULE = getResString(rb, "TIP_CEPHX_MODULE");
		L_CEPHX_MODULE = getResString(rb, "L_CEPHX_MODULE");
		L_CEPHX_MODULE_LONG = getResString(rb, "L_CEPHX_MODULE_LONG");
		L_CEPHX_SIGN_IN = getResString(rb, "L_CEPHX_SIGN_IN");
		L_CEPHX_ORDER_ANALYSIS = getResString(rb, "L_CEPHX_ORDER_ANALYSIS");
		L_CEPHX_CREATE_ACCOUNT = getResString(rb, "L_CEPHX_CREATE_ACCOUNT");
		L_CEPHX_GOTO_MY_ACCOUNT = getResString(rb, "L_CEPHX_GOTO_MY_ACCOUNT");
		L_CEPHX_ORDER_NEW_ANALYSIS = getResString(rb, "L_CEPHX_ORDER_NEW_ANALYSIS");
		L_CEPHX_SERVICE_DESCRIPTION = getResString(rb, "L_CEPHX_SERVICE_DESCRIPTION");
		T_CEPHX_ANALYSIS_SUCCEEDED = getResString(rb, "T_CEPHX_ANALYSIS_SUCCEEDED");
		T_CEPHX_ANALYSIS_ALREADY_ORDERED = getResString(rb, "T_CEPHX_ANALYSIS_ALREADY_ORDERED");
		T_CEPHX_MANUAL_ANALYSIS_NOT_COMPLETED = getResString(rb, "T_CEPHX_MANUAL_ANALYSIS_NOT_COMPLETED");
		T_CEPHX_ANALYSIS_FAILED = getResString(rb, "T_CEPHX_ANALYSIS_FAILED");
		T_CEPHX_CREATE_ACCOUNT_FAILED = getResString(rb, "T_CEPHX_CREATE_ACCOUNT_FAILED");
		T_CEPHX_CREATE_ACCOUNT_SUCCEEDED = getResString(rb, "T_CEPHX_CREATE_ACCOUNT_SUCCEEDED");
		L_CEPHX_CONFIGURE_PAYMENT = getResString(rb, "L_CEPHX_CONFIGURE_PAYMENT");
		L_RESET_TO_ORIGINAL_POSITION = getResString(rb, "L_RESET_TO_ORIGINAL_POSITION");
		L_MOVE_IN_WORLD_COORDS = getResString(rb, "L_MOVE_IN_WORLD_COORDS");
		L_MOVE_IN_OBJECT_COORDS = getResString(rb, "L_MOVE_IN_OBJECT_COORDS");
		L_PLACE_MEASUREMENT_LABEL_MANUALLY = getResString(rb, "L_PLACE_MEASUREMENT_LABEL_MANUALLY");
		L_APPLY_SUPERPAN_TO_NEW_IMAGES = getResString(rb, "L_APPLY_SUPERPAN_TO_NEW_IMAGES");
		// The image property labels, from format and bit depth through the X-ray exposure values,
		// are fetched in the same order as their declarations at the top of the class. Keeping
		// that order makes it easy to check that every declared field has its assignment.
		L_IMAGE_FORMAT = getResString(rb, "L_IMAGE_FORMAT");
		L_BITS_PER_PIXEL = getResString(rb, "L_BITS_PER_PIXEL");
		L_PIXEL_SIZE = getResString(rb, "L_PIXEL_SIZE");
		L_VOXEL_SIZE = getResString(rb, "L_VOXEL_SIZE");
		L_NUM_FRAMES = getResString(rb, "L_NUM_FRAMES");
		L_RESOLUTION = getResString(rb, "L_RESOLUTION");
		L_JPEG_QUALITY = getResString(rb, "L_JPEG_QUALITY");
		L_XRAY_SERIAL_NUMBER = getResString(rb, "L_XRAY_SERIAL_NUMBER");
		L_XRAY_CURRENT = getResString(rb, "L_XRAY_CURRENT");
		L_XRAY_VOLTAGE = getResString(rb, "L_XRAY_VOLTAGE");
		L_XRAY_EXP_TIME = getResString(rb, "L_XRAY_EXP_TIME");
		L_XRAY_DAP = getResString(rb, "L_XRAY_DAP");
		L_XRAY_QUALITY = getResString(rb, "L_XRAY_QUALITY");
		L_XRAY_CTDIVOL = getResString(rb, "L_XRAY_CTDIVOL");
		L_XRAY_CTDI_PHANTOM = getResString(rb, "L_XRAY_CTDI_PHANTOM");

		// From T_IMAGE_OPERATIONS down to L_TOOTH_HISTORY, and on through the zoom, study
		// navigation and level labels, the assignments again follow the declaration order above,
		// one field per key.
		T_IMAGE_OPERATIONS = getResString(rb, "T_IMAGE_OPERATIONS");
		L_CLICK_TO_EDIT_HISTORY = getResString(rb, "L_CLICK_TO_EDIT_HISTORY");
		L_PROCESS = getResString(rb, "L_PROCESS");
		// L_CONTR_BRIGHT is its own entry alongside L_CONTRAST and L_BRIGHTNESS; it is not built
		// by joining those two.
		L_CONTR_BRIGHT = getResString(rb, "L_CONTR_BRIGHT");
		L_CONTRAST = getResString(rb, "L_CONTRAST");
		L_BRIGHTNESS = getResString(rb, "L_BRIGHTNESS");
		L_GAMMA = getResString(rb, "L_GAMMA");
		L_INVERT = getResString(rb, "L_INVERT");

		L_EQUALIZE = getResString(rb, "L_EQUALIZE");
		L_SHARPEN = getResString(rb, "L_SHARPEN");
		L_EMBOSS = getResString(rb, "L_EMBOSS");
		L_ROI = getResString(rb, "L_ROI");
		L_3DROI = getResString(rb, "L_3DROI");
		L_REGION = getResString(rb, "L_REGION");
		L_AIRWAY = getResString(rb, "L_AIRWAY");
		L_PERIAPICALS = getResString(rb, "L_PERIAPICALS");
		L_BITEWINGS = getResString(rb, "L_BITEWINGS");
		L_ALL_DATES = getResString(rb, "L_ALL_DATES");
		L_TREATMENT_PLAN = getResString(rb, "L_TREATMENT_PLAN");
		L_PROGRESS_NOTES = getResString(rb, "L_PROGRESS_NOTES");
		L_TOOTH_HISTORY = getResString(rb, "L_TOOTH_HISTORY");

		L_OVERVIEW = getResString(rb, "L_OVERVIEW");
		L_COMPARE = getResString(rb, "L_COMPARE");
		L_COMPARE_SHORT = getResString(rb, "L_COMPARE_SHORT");
		L_ZOOM_IN = getResString(rb, "L_ZOOM_IN");
		L_ZOOM_OUT = getResString(rb, "L_ZOOM_OUT");
		L_ZOOM_TO_FIT = getResString(rb, "L_ZOOM_TO_FIT");
		L_ZOOM_ACTUAL = getResString(rb, "L_ZOOM_ACTUAL");
		L_ZOOM_UNIFORM = getResString(rb, "L_ZOOM_UNIFORM");
		L_MAGNIFIER = getResString(rb, "L_MAGNIFIER");
		L_PAN = getResString(rb, "L_PAN");
		L_PREV_STUDY_IMAGE = getResString(rb, "L_PREV_STUDY_IMAGE");
		L_NEXT_STUDY_IMAGE = getResString(rb, "L_NEXT_STUDY_IMAGE");
		
		L_ADJUST_LEVELS = getResString(rb, "L_ADJUST_LEVELS");
		L_ADJUST_CONTRAST = getResString(rb, "L_ADJUST_CONTRAST");
		L_INPUT_LEVELS = getResString(rb, "L_INPUT_LEVELS");
		L_OUTPUT_LEVELS = getResString(rb, "L_OUTPUT_LEVELS");
		L_CEPH_FILTER = getResString(rb, "L_CEPH_FILTER");
		L_LOCAL_CONTRAST_FILTER = getResString(rb, "L_LOCAL_CONTRAST_FILTER");
		L_ANNOTATIONS = getResString(rb, "L_ANNOTATIONS");
		L_ANNOTATION = getResString(rb, "L_ANNOTATION");

		// After L_DELETE_SELECTED_ANNOTATIONS, the declaration list continues with L_PRINT_EDITOR,
		// L_PAGE_SETUP and L_SEGMENTED_OBJECTS, but those are assigned much further down. The
		// compiler's definite-assignment check, not their position, guarantees that each one is
		// set.
		L_DELETE_SELECTED_ANNOTATIONS = getResString(rb, "L_DELETE_SELECTED_ANNOTATIONS");
		L_TOOLS = getResString(rb, "L_TOOLS");
		L_CUSTOM = getResString(rb, "L_CUSTOM");
		L_STUDY = getResString(rb, "L_STUDY");
		L_MOVE_IMAGE = getResString(rb,"L_MOVE_IMAGE");
		L_EXPORT_SELECTED_IMAGES = getResString(rb,"L_EXPORT_SELECTED_IMAGES");
		L_EXPORT_ALL_IMAGES = getResString(rb, "L_EXPORT_ALL_IMAGES");
		L_NUM_IMAGES_EXPORTED = getResString(rb, "L_NUM_IMAGES_EXPORTED");
		L_EXPORT_PERMISSION_DENIED = getResString(rb, "L_EXPORT_PERMISSION_DENIED");
		L_CANCEL = getResString(rb, "L_CANCEL");
		L_OK = getResString(rb, "L_OK");
		L_HIDE = getResString(rb, "L_HIDE");
		L_TRY_AGAIN = getResString(rb, "L_TRY_AGAIN");
		// The alignment labels keep the declared order: L_ALIGNMENTS, then X, then Y. A singular
		// L_ALIGNMENT is read later in the smile design group under its own key.
		L_ALIGNMENTS =	getResString(rb, "L_ALIGNMENTS");
		L_ALIGNMENT_X =	getResString(rb, "L_ALIGNMENT_X");
		L_ALIGNMENT_Y =	getResString(rb, "L_ALIGNMENT_Y");
		L_COPY_TO_CLIPBOARD = getResString(rb, "L_COPY_TO_CLIPBOARD");
		L_ASSIGN_PHOTO = getResString(rb, "L_ASSIGN_PHOTO");
		
		// These three questions close the list declared at the top of the class. The delete-study
		// and move-image questions that follow are further fields with their own keys.
		Q_DELETE_IMAGE = getResString(rb, "Q_DELETE_IMAGE");
		Q_INACTIVATE_IMAGE = getResString(rb, "Q_INACTIVATE_IMAGE");
		Q_INACTIVATE_WHOLE_STACK =	getResString(rb, "Q_INACTIVATE_WHOLE_STACK");
		Q_DELETE_STUDY = getResString(rb, "Q_DELETE_STUDY");
		Q_MOVE_IMAGE = getResString(rb, "Q_MOVE_IMAGE");
		
		T_NOT_A_CEPH_IMAGE = getResString(rb, "T_NOT_A_CEPH_IMAGE");
		T_ROI_NOT_WORKING_WITH_STACKS =	getResString(rb, "T_ROI_NOT_WORKING_WITH_STACKS");
		T_CHOOSE_LAYOUT =	getResString(rb, "T_CHOOSE_LAYOUT");
		T_CHOOSE_EXPORT_FOLDER = getResString(rb, "T_CHOOSE_EXPORT_FOLDER");
		
		// These three T_ texts are separate entries from E_TWAIN_FAILED and E_PROSCANNER_FAILED,
		// which are read later. No lookup here falls back from one to another.
		T_TWAIN_ERROR =	getResString(rb, "T_TWAIN_ERROR");
		T_DICOM_ERROR =	getResString(rb, "T_DICOM_ERROR");
		T_PROSCANNER_ERROR = getResString(rb, "T_PROSCANNER_ERROR");				

		T_REFERENCE_LENGTH = getResString(rb, "T_REFERENCE_LENGTH");
		L_LENGTH_IN_PIXELS = getResString(rb, "L_LENGTH_IN_PIXELS");
		L_LENGTH_IN_MM = getResString(rb, "L_LENGTH_IN_MM");
		
		// The import labels have variants for plain, all, DICOM, DICOMDIR and the _MF and _SF
		// forms, each under its own key. The 3D toolbar labels L_TB_3DH_IMPORT_MF and
		// L_TB_3DH_IMPORT_SF read later are yet further keys.
		L_IMPORT = getResString(rb, "L_IMPORT");
		L_IMPORT_ALL = getResString(rb, "L_IMPORT_ALL");
		L_IMPORT_DICOM = getResString(rb, "L_IMPORT_DICOM");
		L_IMPORT_DICOMDIR = getResString(rb, "L_IMPORT_DICOMDIR");
		L_IMPORT_DICOM_MF = getResString(rb, "L_IMPORT_DICOM_MF");
		L_IMPORT_DICOM_SF =	getResString(rb, "L_IMPORT_DICOM_SF");
		
		L_EXPORT = getResString(rb, "L_EXPORT");
		L_2DEXPORT = getResString(rb, "L_2DEXPORT");
		L_3DEXPORT = getResString(rb, "L_3DEXPORT");
		L_EXPORT_DICOM = getResString(rb, "L_EXPORT_DICOM");
		L_EXPORT_DICOMDIR = getResString(rb, "L_EXPORT_DICOMDIR");
		L_EXPORT_VIEWER	= getResString(rb, "L_EXPORT_VIEWER");
		L_BURN_VIEWER = getResString(rb, "L_BURN_VIEWER");
		L_EXPORT_DICOMDIR_AND_VIEWER = getResString(rb, "L_EXPORT_DICOMDIR_AND_VIEWER");
		L_EXP_EXPORTTO = getResString(rb, "L_EXP_EXPORTTO");
		L_EXP_TOFOLDER = getResString(rb, "L_EXP_TOFOLDER");
		L_EXP_WITHVIEWER = getResString(rb, "L_EXP_WITHVIEWER");
		L_EXP_TOISO = getResString(rb, "L_EXP_TOISO");
		L_EXP_BURNTOCD = getResString(rb, "L_EXP_BURNTOCD");
		L_EXP_ASNEWIMAGE = getResString(rb, "L_EXP_ASNEWIMAGE");
		L_EXP_VIEWEROPTIONS = getResString(rb, "L_EXP_VIEWEROPTIONS");
		L_EXP_SKIPLAUNCHER = getResString(rb, "L_EXP_SKIPLAUNCHER");
		L_EXP_VIEWERLANGUAGE = getResString(rb, "L_EXP_VIEWERLANGUAGE");
		// The CD, DVD and ISO progress and result messages below are all fetched at class
		// initialization, not when an export starts. The text shown later is whatever was read at
		// that moment.
		MSG_CDR_PREPARE_VIEWER = getResString(rb, "MSG_CDR_PREPARE_VIEWER");
		MSG_EXPORT_SUCCESSFUL = getResString(rb, "MSG_EXPORT_SUCCESSFUL");
		MSG_EXPORT_FAILED =	getResString(rb, "MSG_EXPORT_FAILED");
		MSG_EXPORT_CANCELLED = getResString(rb, "MSG_EXPORT_CANCELLED");
		MSG_ISO_SUCCESS = getResString(rb, "MSG_ISO_SUCCESS");
		MSG_ISO_FAILED = getResString(rb, "MSG_ISO_FAILED");
		MSG_INITIALIZING_BURNER = getResString(rb, "MSG_INITIALIZING_BURNER");
		MSG_INITIALIZING_ISO = getResString(rb, "MSG_INITIALIZING_ISO");
		MSG_ISO_READY = getResString(rb, "MSG_ISO_READY");
		T_OPEN_IMAGE_FOR_EXPORT = getResString(rb, "T_OPEN_IMAGE_FOR_EXPORT");
		MSG_FILENAME_REQUIRED = getResString(rb, "MSG_FILENAME_REQUIRED");
		MSG_CDR_CREATING_ISO_IMAGE = getResString(rb, "MSG_CDR_CREATING_ISO_IMAGE");
		MSG_CDR_WRITING_ISO_IMAGE_FAILED = getResString(rb, "MSG_CDR_WRITING_ISO_IMAGE_FAILED");
		MSG_ISO_CREATION_SUCCESS = getResString(rb, "MSG_ISO_CREATION_SUCCESS");
		MSG_ISO_CREATION_FAILED = getResString(rb, "MSG_ISO_CREATION_FAILED");
		MSG_ISO_LARGER_THAN_FAT = getResString(rb, "MSG_ISO_LARGER_THAN_FAT");
		MSG_ISO_LARGER_THAN_DVD_DUALLAYER = getResString(rb, "MSG_ISO_LARGER_THAN_DVD_DUALLAYER");
		MSG_ISO_CONTINUE = getResString(rb, "MSG_ISO_CONTINUE");
		MSG_CDR_BURNING_CD = getResString(rb, "MSG_CDR_BURNING_CD");
		MSG_CDR_BURNING_CD_FAILED =	getResString(rb, "MSG_CDR_BURNING_CD_FAILED");
		MSG_CDR_CD_READY = getResString(rb, "MSG_CDR_CD_READY");
		MSG_CDR_BURNING_SUCCESS = getResString(rb, "MSG_CDR_BURNING_SUCCESS");
		MSG_CDR_BURNING_CANCELED = getResString(rb, "MSG_CDR_BURNING_CANCELED");
		MSG_CANNOT_BURN_TOO_BIG = getResString(rb, "MSG_CANNOT_BURN_TOO_BIG");
		MSG_BURN_ONLY_WIN_SYS =	getResString(rb, "MSG_BURN_ONLY_WIN_SYS");
		MSG_INSERT_BLANK_CD = getResString(rb, "MSG_INSERT_BLANK_CD");
		MSG_INSERT_BLANK_DVD = getResString(rb, "MSG_INSERT_BLANK_DVD");
		MSG_DISC_STATUS_FAILED = getResString(rb, "MSG_DISC_STATUS_FAILED");
		MSG_CHANGE_CD_DVD = getResString(rb, "MSG_CHANGE_CD_DVD");
		MSG_CANNOT_FIT_DVD = getResString(rb, "MSG_CANNOT_FIT_DVD");
		MSG_BURN_NOT_SUPPORTED = getResString(rb, "MSG_BURN_NOT_SUPPORTED");

		MSG_IMPLANT_LIBRARY_DISCLAIMER = getResString(rb, "MSG_IMPLANT_LIBRARY_DISCLAIMER");
		MSG_IMPLANT_LIBRARY_LINK_TEXT = getResString(rb, "MSG_IMPLANT_LIBRARY_LINK_TEXT");
		L_IMPLANT_LIBRARY_LINK = getResString(rb, "L_IMPLANT_LIBRARY_LINK");
		L_DICOM_PRINT = getResString(rb, "L_DICOM_PRINT");
		L_DICOM_STORAGE =  getResString(rb, "L_DICOM_STORAGE");
		L_DICOM_AE_TITLE =  getResString(rb, "L_DICOM_AE_TITLE");
		
		L_PRINT_EDITOR = getResString(rb, "L_PRINT_EDITOR");
		L_PAGE_SETUP = getResString(rb, "L_PAGE_SETUP");

		L_LAUNCH_APP  = getResString(rb, "L_LAUNCH_APP");
		L_VIEW_SELECTED = getResString(rb, "L_VIEW_SELECTED");
		L_VIEW_STUDY = getResString(rb, "L_VIEW_STUDY");
		L_DELETE_STUDY = getResString(rb, "L_DELETE_STUDY");
		L_NEW_STUDY = getResString(rb, "L_NEW_STUDY");
		L_SELECTED = getResString(rb, "L_SELECTED");
		L_SET_COMMENT = getResString(rb, "L_SET_COMMENT");
		L_RETRIEVE_IMAGES_QUERY = getResString(rb, "L_RETRIEVE_IMAGES_QUERY");
		L_RETRIEVE_IMAGE_QUERY = getResString(rb, "L_RETRIEVE_IMAGE_QUERY");

		// The key is spelled L_IMAGE_ARHIVED_INTO, matching the field. Renaming either side alone
		// breaks the lookup, so a rename must change the field, this key string and the bundle
		// entry together.
		L_IMAGE_ARHIVED_INTO  = getResString(rb, "L_IMAGE_ARHIVED_INTO");
		L_TEMPLATES = getResString(rb, "L_TEMPLATES");
		L_IMAGING = getResString(rb, "L_IMAGING");

		L_BROWSE = getResString(rb, "L_BROWSE");
		L_DICOMDIR_ALLOW_DUPLICATES = getResString(rb, "L_DICOMDIR_ALLOW_DUPLICATES");
		L_DICOMDIR_PROMPT_ON_EXISTING = getResString(rb, "L_DICOMDIR_PROMPT_ON_EXISTING");
		L_STACK_SINGLE_FRAME_CT_IMAGES = getResString(rb, "L_STACK_SINGLE_FRAME_CT_IMAGES");
		L_ANONYMIZE_CANT_BE_USED_WITH_EXP_ORIG = getResString(rb, "L_ANONYMIZE_CANT_BE_USED_WITH_EXP_ORIG");
		L_CHOOSE_OPTIONS = getResString(rb, "L_CHOOSE_OPTIONS");
		L_ADDITIONAL_OPTIONS = getResString(rb, "L_ADDITIONAL_OPTIONS");
		L_IMGS_SELECTED = getResString(rb, "L_IMGS_SELECTED");
		L_ADD_PATIENT = getResString(rb, "L_ADD_PATIENT");
		L_SAVEAS = getResString(rb, "L_SAVEAS");
		L_USE_PROC_IMG = getResString(rb, "L_USE_PROC_IMG");
		L_SAVE_ANNOTATIONS = getResString(rb, "L_SAVE_ANNOTATIONS");

		// The _I and _E help texts are two separate keys. This class does not choose between them;
		// callers decide which one applies.
		T_DICOMDIR_HELP_I = getResString(rb, "T_DICOMDIR_HELP_I");
		T_DICOMDIR_HELP_E = getResString(rb, "T_DICOMDIR_HELP_E");
		T_DICOMDIR_NOT_VALID  = getResString(rb, "T_DICOMDIR_NOT_VALID");
		T_DICOMDIR_DUPLICATES = getResString(rb, "T_DICOMDIR_DUPLICATES");
		T_SPECIFY_FILENAME = getResString(rb, "T_SPECIFY_FILENAME");
		T_SPECIFY_ISO_IMAGE_FILENAME = getResString(rb, "T_SPECIFY_ISO_IMAGE_FILENAME");
		T_SELECT_AT_LEAST_ONE = getResString(rb, "T_SELECT_AT_LEAST_ONE");
		T_HAS_NO_IMAGES = getResString(rb, "T_HAS_NO_IMAGES");
		T_HAS_IMAGES_IN_LTA = getResString(rb, "T_HAS_IMAGES_IN_LTA");
		T_HAS_IMAGES_ONLY_IN_LTA = getResString(rb, "T_HAS_IMAGES_ONLY_IN_LTA");
		T_DICOMDIR_IMPORT_SUCCESS = getResString(rb, "T_DICOMDIR_IMPORT_SUCCESS");
		T_DICOMDIR_EXPORT_SUCCESS = getResString(rb, "T_DICOMDIR_EXPORT_SUCCESS");
		T_IMPORT_IMAGES = getResString(rb, "T_IMPORT_IMAGES");
		T_EXPORT_IMAGES = getResString(rb, "T_EXPORT_IMAGES");
		T_DICOMDIR_CONFIRM_IMPORT = getResString(rb, "T_DICOMDIR_CONFIRM_IMPORT");
		
		E_CROP_RAWIMAGE_TO_12_BIT_FAILED = getResString(rb, "E_CROP_RAWIMAGE_TO_12_BIT_FAILED");

		T_STORAGE_COMMITMENT = getResString(rb, "T_STORAGE_COMMITMENT");
		T_STORAGE_COMMITMENTS_SUCCESSFUL = getResString(rb, "T_STORAGE_COMMITMENTS_SUCCESSFUL");
		T_STORAGE_COMMITMENTS_FAILED = getResString(rb, "T_STORAGE_COMMITMENTS_FAILED");
		T_LOADING_IMAGES = getResString(rb, "T_LOADING_IMAGES");
		T_PLEASE_WAIT = getResString(rb, "T_PLEASE_WAIT");
		
		// TIP_ texts are separate entries from L_ texts even where the rest of the name matches.
		// For example, TIP_EDIT_UNDO and L_EDIT_UNDO below are two keys, so each can be worded on
		// its own.
		TIP_TWAIN = getResString(rb, "TIP_TWAIN");
		TIP_TWAIN_SOURCE = getResString(rb, "TIP_TWAIN_SOURCE");
		TIP_CLOSE_ALL =	getResString(rb, "TIP_CLOSE_ALL");
		TIP_FLASHLIGHT = getResString(rb, "TIP_FLASHLIGHT");
		TIP_FLASHLIGHT_SETUP = getResString(rb, "TIP_FLASHLIGHT_SETUP");
		TIP_SHOW_OVERVIEW =	getResString(rb, "TIP_SHOW_OVERVIEW");
		TIP_IMAGE_MAXIMIZE = getResString(rb, "TIP_IMAGE_MAXIMIZE");
		TIP_IMAGE_RESTORE =	getResString(rb, "TIP_IMAGE_RESTORE");
		TIP_IMAGE_CLOSE	 = getResString(rb, "TIP_IMAGE_CLOSE");
		TIP_IMAGE_PROPERTIES = getResString(rb, "TIP_IMAGE_PROPERTIES");
		TIP_IMAGE_DIAGNOSE = getResString(rb, "TIP_IMAGE_DIAGNOSE");
		TIP_SHOW_IP_TOOLBAR = getResString(rb, "TIP_SHOW_IP_TOOLBAR");
		TIP_SHOW_3D_PRINTERS_LIST = getResString(rb, "TIP_SHOW_3D_PRINTERS_LIST");
		TIP_DRAW_ARROW = getResString(rb, "TIP_DRAW_ARROW");
		TIP_DRAW_ELLIPSE = getResString(rb, "TIP_DRAW_ELLIPSE");
		TIP_DRAW_LINE =	getResString(rb, "TIP_DRAW_LINE");
		TIP_DRAW_HORIZ_LINE = getResString(rb, "TIP_DRAW_HORIZ_LINE");
		TIP_DRAW_VERT_LINE = getResString(rb, "TIP_DRAW_VERT_LINE");
		TIP_DRAW_POLYLINE =	getResString(rb, "TIP_DRAW_POLYLINE");
		TIP_DRAW_SPLINE	 = getResString(rb, "TIP_DRAW_SPLINE");
		TIP_DRAW_RECT =	getResString(rb, "TIP_DRAW_RECT");
		TIP_DRAW_TEXT =	getResString(rb, "TIP_DRAW_TEXT");
		TIP_DRAW_CUBE =	getResString(rb, "TIP_DRAW_CUBE");
		TIP_DRAW_ELLIPSOID = getResString(rb, "TIP_DRAW_ELLIPSOID");
		TIP_DRAW_IMPLANT = getResString(rb, "TIP_DRAW_IMPLANT");
		TIP_MEASURE_CALIB = getResString(rb, "TIP_MEASURE_CALIB");
		TIP_MEASURE_ANGLE =	getResString(rb, "TIP_MEASURE_ANGLE");
		TIP_MEASURE_LENGTH = getResString(rb, "TIP_MEASURE_LENGTH");
		TIP_MEASURE_LENGTH_POLYLINE = getResString(rb, "TIP_MEASURE_LENGTH_POLYLINE");
		TIP_MEASURE_PROFILE = getResString(rb, "TIP_MEASURE_PROFILE");
		TIP_MEASURE_HISTOGRAM =	getResString(rb, "TIP_MEASURE_HISTOGRAM");
		TIP_SHOW_DRAWING_TOOLBAR = getResString(rb, "TIP_SHOW_DRAWING_TOOLBAR");
		TIP_SELECT_ANNOTATION =	getResString(rb, "TIP_SELECT_ANNOTATION");
		TIP_SHOW_ANNOTATIONS = getResString(rb, "TIP_SHOW_ANNOTATIONS");
		TIP_SHOW_MEASUREMENTS =	getResString(rb, "TIP_SHOW_MEASUREMENTS");
		TIP_DRAW_FREE_LINE = getResString(rb, "TIP_DRAW_FREE_LINE");
		TIP_IMAGE_OPS = getResString(rb, "TIP_IMAGE_OPS");
		TIP_ADJUST_CONTRAST	= getResString(rb, "TIP_ADJUST_CONTRAST");
		TIP_ADJUST_ROI = getResString(rb, "TIP_ADJUST_ROI");
		TIP_ADJUST_PRINT_CROP = getResString(rb, "TIP_ADJUST_PRINT_CROP");
		TIP_ADJUST_UNSHARP_MASK = getResString(rb, "TIP_ADJUST_UNSHARP_MASK");
		TIP_PROCESS_LOWPASS = getResString(rb, "TIP_PROCESS_LOWPASS");
		TIP_PROCESS_MEDIAN = getResString(rb, "TIP_PROCESS_MEDIAN");
		TIP_PROCESS_UNSHARP_MASK = getResString(rb, "TIP_PROCESS_UNSHARP_MASK");
		TIP_PROCESS_INVERT = getResString(rb, "TIP_PROCESS_INVERT");
		TIP_PROCESS_CEPH_FILTER = getResString(rb, "TIP_PROCESS_CEPH_FILTER");
		TIP_PROCESS_OPT_CONTRAST =	getResString(rb, "TIP_PROCESS_OPT_CONTRAST");
		TIP_PSEUDOCOLORS = getResString(rb, "TIP_PSEUDOCOLORS");
		TIP_LOCAL_CONTRAST = getResString(rb, "TIP_LOCAL_CONTRAST");
		TIP_REVERT_TO_ORIGINAL = getResString(rb, "TIP_REVERT_TO_ORIGINAL");
		TIP_IMAGE_SAVE = getResString(rb, "TIP_IMAGE_SAVE");
		TIP_EDIT_UNDO =	getResString(rb, "TIP_EDIT_UNDO");
		TIP_EDIT_REDO =	getResString(rb, "TIP_EDIT_REDO");
		L_EDIT_REVERT = getResString(rb, "L_EDIT_REVERT");
		L_EDIT_UNDO = getResString(rb, "L_EDIT_UNDO");
		L_EDIT_REDO = getResString(rb, "L_EDIT_REDO");
		L_IMAGE_OVERVIEW = getResString(rb, "L_IMAGE_OVERVIEW");
		L_IMAGE_HISTOGRAM =	getResString(rb, "L_IMAGE_HISTOGRAM");
		L_IMAGE_ADJUST = getResString(rb, "L_IMAGE_ADJUST");
		L_IMAGE_PROCESSING = getResString(rb, "L_IMAGE_PROCESSING");
		TIP_PRINT_EDITOR_DELETE = getResString(rb, "TIP_PRINT_EDITOR_DELETE");
		TIP_PRINT_EDITOR_SAVE = getResString(rb, "TIP_PRINT_EDITOR_SAVE");
		TIP_PRINT_EDITOR_SELECT = getResString(rb, "TIP_PRINT_EDITOR_SELECT");
		TIP_BEFORE_AFTER = getResString(rb, "TIP_BEFORE_AFTER");

		// The approval labels and the M_NO_APPROVAL_ messages after them are unrelated lookups.
		// Nothing maps an L_APPROVAL_FOR_ key to an M_NO_APPROVAL_FOR_ key, and the M_ list has
		// entries, such as the one for adding patients, with no L_ partner.
		L_APPROVAL_FOR_ACTION =	getResString(rb, "L_APPROVAL_FOR_ACTION");
		L_APPROVAL_FOR_EXPORT =	getResString(rb, "L_APPROVAL_FOR_EXPORT");
		L_APPROVAL_FOR_IMPORT =	getResString(rb, "L_APPROVAL_FOR_IMPORT");
		L_APPROVAL_FOR_DELETE_IMAGE =	getResString(rb, "L_APPROVAL_FOR_DELETE_IMAGE");
		L_APPROVAL_FOR_INACTIVATE_IMAGE = getResString(rb, "L_APPROVAL_FOR_INACTIVATE_IMAGE");
		L_APPROVAL_FOR_DELETE_STUDY = getResString(rb, "L_APPROVAL_FOR_DELETE_STUDY");
		L_APPROVAL_FOR_PRINTING = getResString(rb, "L_APPROVAL_FOR_PRINTING");
		L_APPROVAL_FOR_TWAIN = getResString(rb, "L_APPROVAL_FOR_TWAIN");
		L_APPROVAL_FOR_MOVE_IMAGE = getResString(rb, "L_APPROVAL_FOR_MOVE_IMAGE");

		M_NO_APPROVAL =	getResString(rb, "M_NO_APPROVAL");
		M_NO_APPROVAL_FOR_XRAY = getResString(rb, "M_NO_APPROVAL_FOR_XRAY");
		M_NO_APPROVAL_FOR_EXPORT = getResString(rb, "M_NO_APPROVAL_FOR_EXPORT");
		M_NO_APPROVAL_FOR_IMPORT = getResString(rb, "M_NO_APPROVAL_FOR_IMPORT");
		M_NO_APPROVAL_FOR_RETRIEVE = getResString(rb, "M_NO_APPROVAL_FOR_RETRIEVE");
		M_NO_APPROVAL_FOR_DELETE = getResString(rb, "M_NO_APPROVAL_FOR_DELETE");
		M_NO_APPROVAL_FOR_INACTIVATE =  getResString(rb, "M_NO_APPROVAL_FOR_INACTIVATE");
		M_NO_APPROVAL_FOR_DELETE_STUDY = getResString(rb, "M_NO_APPROVAL_FOR_DELETE_STUDY");
		M_NO_APPROVAL_FOR_PRINTING = getResString(rb, "M_NO_APPROVAL_FOR_PRINTING");
		M_NO_APPROVAL_FOR_TWAIN = getResString(rb, "M_NO_APPROVAL_FOR_TWAIN");
		M_NO_APPROVAL_FOR_MOVE = getResString(rb, "M_NO_APPROVAL_FOR_MOVE");
		M_NO_APPROVAL_FOR_ADDING_PATIENTS = getResString(rb, "M_NO_APPROVAL_FOR_ADDING_PATIENTS");
		M_MUST_BE_LOGGED_IN	= getResString(rb, "M_MUST_BE_LOGGED_IN");

		// The camera failure text comes from two keys, _1 and _2, stored in separate fields. Any
		// joining is left to the code that shows them.
		E_INIT_CAM_FAILED_1 = getResString(rb, "E_INIT_CAM_FAILED_1");
		E_INIT_CAM_FAILED_2 = getResString(rb, "E_INIT_CAM_FAILED_2");
		E_INIT_SOLANNA_FAILED_NO_UNIT = getResString(rb, "E_INIT_SOLANNA_FAILED_NO_UNIT");
		E_INIT_SOLANNA_FAILED_GENERIC = getResString(rb, "E_INIT_SOLANNA_FAILED_GENERIC");
		E_INIT_SOLANNA_FAILED_NO_CAMERA = getResString(rb, "E_INIT_SOLANNA_FAILED_NO_CAMERA");
		E_SOLANNA_SAVE_NO_PATIENT = getResString(rb, "E_SOLANNA_SAVE_NO_PATIENT");
		
		// This class keeps only the E_MAIL_ texts, ending with E_MAIL_DEFAULT. It holds no mapping
		// from a failure to one of them, so the choice is made where the error is reported.
		E_MAIL_SEND = getResString(rb, "E_MAIL_SEND");
		E_MAIL_INITLIB = getResString(rb, "E_MAIL_INITLIB");
		E_MAIL_USER_ABORT = getResString(rb, "E_MAIL_USER_ABORT");
		E_MAIL_TOO_MANY_FILES =	getResString(rb, "E_MAIL_TOO_MANY_FILES");
		E_MAIL_ATTACHMENT_NOT_FOUND = getResString(rb, "E_MAIL_ATTACHMENT_NOT_FOUND");
		E_MAIL_ACCESS_DENIED = getResString(rb, "E_MAIL_ACCESS_DENIED");
		E_MAIL_ATTACHMENT_OPEN_FAILURE = getResString(rb, "E_MAIL_ATTACHMENT_OPEN_FAILURE");
		E_MAIL_DISK_FULL = getResString(rb, "E_MAIL_DISK_FULL");
		E_MAIL_FAILURE	= getResString(rb, "E_MAIL_FAILURE");
		E_MAIL_INSUFFICIENT_MEMORY = getResString(rb, "E_MAIL_INSUFFICIENT_MEMORY");
		E_MAIL_INVALID_MESSAGE = getResString(rb, "E_MAIL_INVALID_MESSAGE");
		E_MAIL_INVALID_SESSION = getResString(rb, "E_MAIL_INVALID_SESSION");
		E_MAIL_INVALID_RECIPS = getResString(rb, "E_MAIL_INVALID_RECIPS");
		E_MAIL_LOGIN_FAILURE = getResString(rb, "E_MAIL_LOGIN_FAILURE");
		E_MAIL_NETWORK_FAILURE = getResString(rb, "E_MAIL_NETWORK_FAILURE");
		E_MAIL_NOT_SUPPORTED = getResString(rb, "E_MAIL_NOT_SUPPORTED");
		E_MAIL_NO_MESSAGES = getResString(rb, "E_MAIL_NO_MESSAGES");
		E_MAIL_TEXT_TOO_LARGE = getResString(rb, "E_MAIL_TEXT_TOO_LARGE");
		E_MAIL_UNKNOWN_RECIPIENT = getResString(rb, "E_MAIL_UNKNOWN_RECIPIENT");
		E_MAIL_BAD_RECIPTYPE = getResString(rb, "E_MAIL_BAD_RECIPTYPE");
		E_MAIL_MESSAGE_IN_USE =  getResString(rb, "E_MAIL_MESSAGE_IN_USE");
		E_MAIL_TOO_MANY_RECIPIENTS = getResString(rb, "E_MAIL_TOO_MANY_RECIPIENTS");
		E_MAIL_DEFAULT = getResString(rb, "E_MAIL_DEFAULT");
		E_GET_IMAGING_PLANS = getResString(rb, "E_GET_IMAGING_PLANS");
		E_GET_IMAGE_FROM_SERVER = getResString(rb, "E_GET_IMAGE_FROM_SERVER");
		E_WRITE_IMAGE_FAILED = getResString(rb, "E_WRITE_IMAGE_FAILED");
		E_DELETE_IMAGE = getResString(rb, "E_DELETE_IMAGE");
		E_DELETE_STUDY = getResString(rb, "E_DELETE_STUDY");			
		E_DECODE_IMAGE = getResString(rb, "E_DECODE_IMAGE");
		E_REGENERATE_IMAGE = getResString(rb, "E_REGENERATE_IMAGE");
		E_UPDATE_IMAGE = getResString(rb, "E_UPDATE_IMAGE");
		E_DICOM_LOAD = getResString(rb, "E_DICOM_LOAD");
		E_DICOM_CHECK = getResString(rb, "E_DICOM_CHECK");
		E_DATABASE = getResString(rb, "E_DATABASE");
		E_IMPORT_DICOMDIR =	getResString(rb, "E_IMPORT_DICOMDIR");
		E_EXPORT_DICOMDIR = getResString(rb, "E_EXPORT_DICOMDIR");
		E_DICOMDIR_SOP_INSTANCE = getResString(rb, "E_DICOMDIR_SOP_INSTANCE");
		E_DICOMDIR_FILE_NOT_FOUND = getResString(rb, "E_DICOMDIR_FILE_NOT_FOUND");
		E_SAVE_DICOM_IMAGE = getResString(rb, "E_SAVE_DICOM_IMAGE");
		E_UNSUPPORTED_BIT_DEPTH = getResString(rb, "E_UNSUPPORTED_BIT_DEPTH");
		E_RETRIEVE_BEFORE_SELECTION = getResString(rb, "E_RETRIEVE_BEFORE_SELECTION");
		
		// Other
		TAB_GENERAL = getResString(rb, "TAB_GENERAL");
		TAB_DIAGNOSIS = getResString(rb, "TAB_DIAGNOSIS");
		
		// Print editor		 				
		MSG_PRINT_EDITOR_KEEP = getResString(rb, "MSG_PRINT_EDITOR_KEEP");
		MSG_PRINT_EDITOR_ADD_AGAIN = getResString(rb, "MSG_PRINT_EDITOR_ADD_AGAIN");
		MSG_PRINT_EDITOR_IMAGE_EXISTS = getResString(rb, "MSG_PRINT_EDITOR_IMAGE_EXISTS");
		MSG_PRINT_EDITOR_ARE_YOU_SURE = getResString(rb, "MSG_PRINT_EDITOR_ARE_YOU_SURE");
		MSG_PRINT_EDITOR_REMOVE_FROM_LAYOUT = getResString(rb, "MSG_PRINT_EDITOR_REMOVE_FROM_LAYOUT");
		MSG_PRINT_EDITOR_CENTER_HORIZONTALLY = getResString(rb, "MSG_PRINT_EDITOR_CENTER_HORIZONTALLY");
		MSG_PRINT_EDITOR_CENTER_VERTICALLY = getResString(rb, "MSG_PRINT_EDITOR_CENTER_VERTICALLY");
		MSG_PRINT_EDITOR_SCALE_TO_FIT = getResString(rb, "MSG_PRINT_EDITOR_SCALE_TO_FIT");	
		MSG_PRINT_EDITOR_SEND_TO_BACK = getResString(rb, "MSG_PRINT_EDITOR_SEND_TO_BACK");
		MSG_PRINT_EDITOR_BRING_TO_FRONT	= getResString(rb, "MSG_PRINT_EDITOR_BRING_TO_FRONT");
		MSG_PRINT_EDITOR_APPLY_CROP	= getResString(rb, "MSG_PRINT_EDITOR_APPLY_CROP");
		MSG_PRINT_EDITOR_RESET_CROP =	getResString(rb, "MSG_PRINT_EDITOR_RESET_CROP");		
		MSG_PRINT_EDITOR_PRINTING = getResString(rb, "MSG_PRINT_EDITOR_PRINTING");
		MSG_PRINT_EDITOR_RENDERING_PAGE = getResString(rb, "MSG_PRINT_EDITOR_RENDERING_PAGE");
		MSG_PRINT_EDITOR_NOT_CALIBRATED = getResString(rb, "MSG_PRINT_EDITOR_NOT_CALIBRATED");
		MSG_PRINT_EDITOR_SENDING_TO_PRINTER = getResString(rb, "MSG_PRINT_EDITOR_SENDING_TO_PRINTER");
		MSG_PRINT_EDITOR_EDIT_TEXT = getResString(rb, "MSG_PRINT_EDITOR_EDIT_TEXT");
		
		E_IMAGE_NOT_CALIBRATED = getResString(rb, "E_IMAGE_NOT_CALIBRATED");
		L_PRINT_EDITOR_SNAP_TO_AREA_EDGES = getResString(rb, "L_PRINT_EDITOR_SNAP_TO_AREA_EDGES");
		L_PRINT_EDITOR_SNAP_TO_OBJECT_EDGES = getResString(rb, "L_PRINT_EDITOR_SNAP_TO_OBJECT_EDGES");
		L_PRINT_EDITOR_POSITION_AND_SIZE = getResString(rb, "L_PRINT_EDITOR_POSITION_AND_SIZE");
		L_PRINT_EDITOR_IMAGE_BORDER	= getResString(rb, "L_PRINT_EDITOR_IMAGE_BORDER");
		L_PRINT_EDITOR_BACKGROUND_SHORT	= getResString(rb, "L_PRINT_EDITOR_BACKGROUND_SHORT");
		L_PRINT_EDITOR_FOREGROUND_SHORT = getResString(rb, "L_PRINT_EDITOR_FOREGROUND_SHORT");
		L_PRINT_EDITOR_WIDTH_SHORT = getResString(rb, "L_PRINT_EDITOR_WIDTH_SHORT");
		L_PRINT_EDITOR_HEIGHT_SHORT = getResString(rb, "L_PRINT_EDITOR_HEIGHT_SHORT");
		L_PRINT_EDITOR_RADIUS_SHORT = getResString(rb, "L_PRINT_EDITOR_RADIUS_SHORT");
		L_PRINT_EDITOR_NO_IMAGE_SELECTED = getResString(rb, "L_PRINT_EDITOR_NO_IMAGE_SELECTED");
		L_PRINT_EDITOR_RELATIVE_POSITION = getResString(rb, "L_PRINT_EDITOR_RELATIVE_POSITION");
		L_PRINT_EDITOR_TEXT_BOX	= getResString(rb, "L_PRINT_EDITOR_TEXT_BOX");
		L_PRINT_EDITOR_SHOW_TEXT_BOX = getResString(rb, "L_PRINT_EDITOR_SHOW_TEXT_BOX");	
		L_PRINT_EDITOR_SET_FOR_ALL_FIELDS = getResString(rb, "L_PRINT_EDITOR_SET_FOR_ALL_FIELDS");
		L_PRINT_EDITOR_FONT	= getResString(rb, "L_PRINT_EDITOR_FONT");
		L_PRINT_EDITOR_OPACITY = getResString(rb, "L_PRINT_EDITOR_OPACITY");
		L_PRINT_EDITOR_CONTENTS	= getResString(rb, "L_PRINT_EDITOR_CONTENTS");
		L_PRINT_EDITOR_CONTENT_ADD = getResString(rb, "L_PRINT_EDITOR_CONTENT_ADD");
		L_PRINT_EDITOR_CONTENT_DEL = getResString(rb, "L_PRINT_EDITOR_CONTENT_DEL");
		L_PRINT_EDITOR_CONTENT_UP = getResString(rb, "L_PRINT_EDITOR_CONTENT_UP");
		L_PRINT_EDITOR_CONTENT_DOWN = getResString(rb, "L_PRINT_EDITOR_CONTENT_DOWN");
		L_PRINT_EDITOR_KEEP = getResString(rb, "L_PRINT_EDITOR_KEEP");
		E_PRINT_EDITOR_PRINT_FAILED = getResString(rb, "E_PRINT_EDITOR_PRINT_FAILED");
		
		TIP_PRINT_EDITOR_ADD_TEXT_BOX = getResString(rb, "TIP_PRINT_EDITOR_ADD_TEXT_BOX");
		TIP_PRINT_EDITOR_IMAGE_X = getResString(rb, "TIP_PRINT_EDITOR_IMAGE_X");
		TIP_PRINT_EDITOR_IMAGE_Y = getResString(rb, "TIP_PRINT_EDITOR_IMAGE_Y");
		TIP_PRINT_EDITOR_IMAGE_WIDTH = getResString(rb, "TIP_PRINT_EDITOR_IMAGE_WIDTH");
		TIP_PRINT_EDITOR_IMAGE_HEIGHT = getResString(rb, "TIP_PRINT_EDITOR_IMAGE_HEIGHT");
		TIP_PRINT_EDITOR_IMAGE_BORDER_WIDTH	= getResString(rb, "TIP_PRINT_EDITOR_IMAGE_BORDER_WIDTH");
		TIP_PRINT_EDITOR_IMAGE_BORDER_HEIGHT = getResString(rb, "TIP_PRINT_EDITOR_IMAGE_BORDER_HEIGHT");
		TIP_PRINT_EDITOR_IMAGE_BORDER_RADIUS = getResString(rb, "TIP_PRINT_EDITOR_IMAGE_BORDER_RADIUS");
		TIP_PRINT_EDITOR_IMAGE_BORDER_FILL = getResString(rb, "TIP_PRINT_EDITOR_IMAGE_BORDER_FILL");
		TIP_PRINT_EDITOR_IMAGE_BORDER_EDGE = getResString(rb, "TIP_PRINT_EDITOR_IMAGE_BORDER_EDGE");				
		TIP_PRINT_EDITOR_APPLY_POS_FOR_ALL = getResString(rb, "TIP_PRINT_EDITOR_APPLY_POS_FOR_ALL");
		TIP_PRINT_EDITOR_SET_TEXT_BOX_POS = getResString(rb, "TIP_PRINT_EDITOR_SET_TEXT_BOX_POS");
		TIP_PRINT_EDITOR_ADD_IMPLANT_LIST = getResString(rb, "TIP_PRINT_EDITOR_ADD_IMPLANT_LIST");
		TIP_PRINT_EDITOR_ADD_DIAGNOSIS = getResString(rb, "TIP_PRINT_EDITOR_ADD_DIAGNOSIS");
		
				
		// TWAIN settings
		
		L_TWAIN_SETTINGS = getResString(rb, "L_TWAIN_SETTINGS");
		L_TWAIN_SELECT_INPUT_DIR = getResString(rb, "L_TWAIN_SELECT_INPUT_DIR");
		L_TWAIN_SELECT_ERROR_DIR = getResString(rb, "L_TWAIN_SELECT_ERROR_DIR");
		L_TWAIN_INPUT_DIR = getResString(rb, "L_TWAIN_INPUT_DIR");
		L_TWAIN_ERROR_DIR = getResString(rb, "L_TWAIN_ERROR_DIR");
		L_TWAIN_AUTO_IMPORT = getResString(rb, "L_TWAIN_AUTO_IMPORT");
		L_TWAIN_AUTO_IMPORT_SETTINGS = getResString(rb, "L_TWAIN_AUTO_IMPORT_SETTINGS");
		L_TWAIN_SELECT_SOURCE = getResString(rb, "L_TWAIN_SELECT_SOURCE");
		L_TWAIN_USE_AS_INTRACAM = getResString(rb, "L_TWAIN_USE_AS_INTRACAM");
		L_TWAIN_WAIT_FOR_CLOSE = getResString(rb, "L_TWAIN_WAIT_FOR_CLOSE");
		L_TWAIN_PREFER_MEMXFER = getResString(rb, "L_TWAIN_PREFER_MEMXFER");
		L_TWAIN_SHOW_LAUNCH_DIALOG = getResString(rb, "L_TWAIN_SHOW_LAUNCH_DIALOG");
		L_TWAIN_SHOW_IMPORT_DIALOG = getResString(rb, "L_TWAIN_SHOW_IMPORT_DIALOG");
		L_TWAIN_SOURCE_SETTINGS = getResString(rb, "L_TWAIN_SOURCE_SETTINGS");
		L_TWAIN_QUICKLAUNCH_ICON = getResString(rb, "L_TWAIN_QUICKLAUNCH_ICON");
		L_TWAIN_QUICKLAUNCH_TEXT = getResString(rb, "L_TWAIN_QUICKLAUNCH_TEXT");
		L_TWAIN_QUICKLAUNCH_TOOLTIP = getResString(rb, "L_TWAIN_QUICKLAUNCH_TOOLTIP");
		L_TWAIN_SOURCE_QUICK_LAUNCH = getResString(rb, "L_TWAIN_SOURCE_QUICK_LAUNCH");
		L_TWAIN_SHOW_QUICKLAUNCH = getResString(rb, "L_TWAIN_SHOW_QUICKLAUNCH");
		L_TWAIN_SELECT_QUICK_LAUNCH_ICON = getResString(rb, "L_TWAIN_SELECT_QUICK_LAUNCH_ICON");
		L_TWAIN_SETTING_NEEDS_RESTART = getResString(rb, "L_TWAIN_SETTING_NEEDS_RESTART");
		L_TWAIN_DEFAULT_SOURCE_NAME = getResString(rb, "L_TWAIN_DEFAULT_SOURCE_NAME");
		L_TWAIN_REMOVE_SETTINGS = getResString(rb, "L_TWAIN_REMOVE_SETTINGS");
		L_TWAIN_REMOVE_SETTINGS_TOOLTIP = getResString(rb, "L_TWAIN_REMOVE_SETTINGS_TOOLTIP");
		L_TWAIN_USE_STUDY = getResString(rb, "L_TWAIN_USE_STUDY");
		L_TWAIN_DONT_USE_STUDY = getResString(rb, "L_TWAIN_DONT_USE_STUDY");
		L_TWAIN_SELECT_STUDY_MODE = getResString(rb, "L_TWAIN_SELECT_STUDY_MODE");
		L_TWAIN_STUDY_CONFIRMATION = getResString(rb, "L_TWAIN_STUDY_CONFIRMATION");
		
		// The TWAIN and scanner message sets match key for key: EXTERNAL_CALLED, PLEASE_CLOSE,
		// STILL_RUNNING, CONFIRM_ABORT, TRYING_ABORT, WARNING1 and WARNING2. They are still
		// separate entries, so a wording change meant for both devices must be made in both sets.
		MSG_TWAIN_EXTERNAL_CALLED =	getResString(rb, "MSG_TWAIN_EXTERNAL_CALLED");
		MSG_TWAIN_PLEASE_CLOSE = getResString(rb, "MSG_TWAIN_PLEASE_CLOSE");
		MSG_TWAIN_STILL_RUNNING = getResString(rb, "MSG_TWAIN_STILL_RUNNING");
		MSG_TWAIN_CONFIRM_ABORT = getResString(rb, "MSG_TWAIN_CONFIRM_ABORT");
		MSG_TWAIN_TRYING_ABORT = getResString(rb, "MSG_TWAIN_TRYING_ABORT");
		MSG_TWAIN_SCANNED_IMAGES_WARNING1 = getResString(rb, "MSG_TWAIN_SCANNED_IMAGES_WARNING1");		
		MSG_TWAIN_SCANNED_IMAGES_WARNING2 = getResString(rb, "MSG_TWAIN_SCANNED_IMAGES_WARNING2");

		MSG_PROSCANNER_EXTERNAL_CALLED = getResString(rb, "MSG_PROSCANNER_EXTERNAL_CALLED");
		MSG_PROSCANNER_PLEASE_CLOSE = getResString(rb, "MSG_PROSCANNER_PLEASE_CLOSE");
		MSG_PROSCANNER_STILL_RUNNING = getResString(rb, "MSG_PROSCANNER_STILL_RUNNING");
		MSG_PROSCANNER_CONFIRM_ABORT = getResString(rb, "MSG_PROSCANNER_CONFIRM_ABORT");
		MSG_PROSCANNER_TRYING_ABORT = getResString(rb, "MSG_PROSCANNER_TRYING_ABORT");
		MSG_PROSCANNER_SCANNED_IMAGES_WARNING1 = getResString(rb, "MSG_PROSCANNER_SCANNED_IMAGES_WARNING1");		
		MSG_PROSCANNER_SCANNED_IMAGES_WARNING2 = getResString(rb, "MSG_PROSCANNER_SCANNED_IMAGES_WARNING2");
		// The _2 scanner has two texts about unsaved scans that have no TWAIN counterpart.
		MSG_PROSCANNER_2_UNSAVED_SCANS = getResString(rb, "MSG_PROSCANNER_2_UNSAVED_SCANS");		
		MSG_PROSCANNER_2_UNSAVED_SCANS_TITLE = getResString(rb, "MSG_PROSCANNER_2_UNSAVED_SCANS_TITLE");
		
		L_EXP_FILETYPE = getResString(rb, "L_EXP_FILETYPE");
		L_EXP_DPI = getResString(rb, "L_EXP_DPI");
		// The five export type labels are numbered 1 to 5 in their keys. This class gives the
		// numbers no meaning, so any code that picks one by index must keep its own mapping in
		// line with these names.
		L_EXP_TYPE_1 = getResString(rb, "L_EXP_TYPE_1");
		L_EXP_TYPE_2 = getResString(rb, "L_EXP_TYPE_2");
		L_EXP_TYPE_3 = getResString(rb, "L_EXP_TYPE_3");
		L_EXP_TYPE_4 = getResString(rb, "L_EXP_TYPE_4");
		L_EXP_TYPE_5 = getResString(rb, "L_EXP_TYPE_5");
		L_ANONYMIZE_DICOM_FILE = getResString(rb, "L_ANONYMIZE_DICOM_FILE");
		L_CREATE_INFO_FILE = getResString(rb, "L_CREATE_INFO_FILE");
		L_BURN_INFO_TO_IMAGE = getResString(rb, "L_BURN_INFO_TO_IMAGE");
		L_EXPORT_IMAGE_AND_VIEWER_TO_ISO = getResString(rb, "L_EXPORT_IMAGE_AND_VIEWER_TO_ISO");
		L_BURN_IMAGE_AND_VIEWER_TO_CD = getResString(rb, "L_BURN_IMAGE_AND_VIEWER_TO_CD");
		L_SEND_EMAIL_IMAGE =  getResString(rb, "L_SEND_EMAIL_IMAGE");
		L_REGENERATE_DICOM_HEADERS = getResString(rb, "L_REGENERATE_DICOM_HEADERS");


		MSG_PRINT_EDITOR_EXPORTING = getResString(rb, "MSG_PRINT_EDITOR_EXPORTING");
		MSG_PRINT_EDITOR_WRITING_TO_FILE = getResString(rb, "MSG_PRINT_EDITOR_WRITING_TO_FILE");
		
		L_REPROCESS_LATEST = getResString(rb, "L_REPROCESS_LATEST");
		L_REPROCESS_CHOOSE = getResString(rb, "L_REPROCESS_CHOOSE");
		L_REPROCESS_CALL_DIDAPI = getResString(rb, "L_REPROCESS_CALL_DIDAPI");
		L_REPROCESS_TURN_OFF = getResString(rb, "L_REPROCESS_TURN_OFF");
		
		MSG_REPROCESSING_ON = getResString(rb, "MSG_REPROCESSING_ON");
		MSG_REPROCESSING_TITLE = getResString(rb, "MSG_REPROCESSING_TITLE");
		MSG_REPROCESSING_ERROR = getResString(rb, "MSG_REPROCESSING_ERROR");
		MSG_REPROCESSING_LAUNCH_ERROR = getResString(rb, "MSG_REPROCESSING_LAUNCH_ERROR");
		
		L_DICOM_FILM_ORIENTATION  = getResString(rb, "L_DICOM_FILM_ORIENTATION");
		L_DICOM_FILM_SIZE = getResString(rb, "L_DICOM_FILM_SIZE");
		L_DICOM_MAGNIFICATION = getResString(rb, "L_DICOM_MAGNIFICATION");
		L_DICOM_MAGNIFICATION_NOT_USED = getResString(rb, "L_DICOM_MAGNIFICATION_NOT_USED");
		L_DICOM_INCLUDE_MARGINS = getResString(rb, "L_DICOM_INCLUDE_MARGINS");
		
		// Intracam error messages
		E_INTRACAM_ERR_CREATE_FILTER_GRAPH = getResString(rb, "E_INTRACAM_ERR_CREATE_FILTER_GRAPH");
		E_INTRACAM_ERR_DEVICE_DRIVER_NOT_FOUND = getResString(rb, "E_INTRACAM_ERR_DEVICE_DRIVER_NOT_FOUND");
		E_INTRACAM_ERR_DEVICE_NOT_FOUND = getResString(rb, "E_INTRACAM_ERR_DEVICE_NOT_FOUND");
		E_INTRACAM_ERR_DLL_NOT_FOUND = getResString(rb, "E_INTRACAM_ERR_DLL_NOT_FOUND");
		E_INTRACAM_ERR_SET_MEDIA_TYPE = getResString(rb, "E_INTRACAM_ERR_SET_MEDIA_TYPE");
		E_INTRACAM_ERR_CONNECT_CAPTURE_PIN = getResString(rb, "E_INTRACAM_ERR_CONNECT_CAPTURE_PIN");
		E_INTRACAM_ERR_SET_GRABBER_IN_GRAPH	 = getResString(rb, "E_INTRACAM_ERR_SET_GRABBER_IN_GRAPH");
		E_INTRACAM_ERR_RENDER_OUTPUT_PIN = getResString(rb, "E_INTRACAM_ERR_RENDER_OUTPUT_PIN");
		E_INTRACAM_ERR_SET_MEDIA_INPUT = getResString(rb, "E_INTRACAM_ERR_SET_MEDIA_INPUT");
		E_INTRACAM_ERR_GET_VIDEO_WINDOW = getResString(rb, "E_INTRACAM_ERR_GET_VIDEO_WINDOW");
		L_INTRACAM_ERR = getResString(rb, "L_INTRACAM_ERR");
		E_MSG_LAUNCH_TARGET_UNDEFINED = getResString(rb, "E_MSG_LAUNCH_TARGET_UNDEFINED");
		E_MSG_FAILED_TO_FIND_DEVICE = getResString(rb, "E_MSG_FAILED_TO_FIND_DEVICE");
		// Didapi error messages
		T_DIDAPI_ERROR = getResString(rb, "T_DIDAPI_ERROR");
		T_DIDAPI_WARNING = getResString(rb, "T_DIDAPI_WARNING");
		// The code that this label goes with is not part of the text, since getResString receives
		// no value to insert.
		L_DIDAPI_CODE = getResString(rb, "L_DIDAPI_CODE");
		MSG_DIDAPI_NOT_AVAILABLE = getResString(rb, "MSG_DIDAPI_NOT_AVAILABLE");
		// Each E_MSG_DIDAPI_ entry is one fixed text, and there is no table here from a device
		// code to a message. Adding a device error text therefore means declaring a field,
		// assigning it here with its key and adding the bundle entry.
		E_MSG_DIDAPI_DEV_NOT_PRESENT = getResString(rb, "E_MSG_DIDAPI_DEV_NOT_PRESENT");
		E_MSG_DIDAPI_NOT_INITIALIZED = getResString(rb, "E_MSG_DIDAPI_NOT_INITIALIZED");
		E_MSG_DIDAPI_OS_ERROR = getResString(rb, "E_MSG_DIDAPI_OS_ERROR");
		E_MSG_DIDAPI_GRAB_TIMEOUT = getResString(rb, "E_MSG_DIDAPI_GRAB_TIMEOUT");
		E_MSG_DIDAPI_TRANSFER_ERROR = getResString(rb, "E_MSG_DIDAPI_TRANSFER_ERROR");
		E_MSG_DIDAPI_GRAB_NOT_READY	= getResString(rb, "E_MSG_DIDAPI_GRAB_NOT_READY");
		E_MSG_DIDAPI_GRAB_BUSY = getResString(rb, "E_MSG_DIDAPI_GRAB_BUSY");
		E_MSG_DIDAPI_GRAB_DONE = getResString(rb, "E_MSG_DIDAPI_GRAB_DONE");
		E_MSG_DIDAPI_BAD_PARAM_INDEX = getResString(rb, "E_MSG_DIDAPI_BAD_PARAM_INDEX");
		E_MSG_DIDAPI_BAD_PARAM_VALUE = getResString(rb, "E_MSG_DIDAPI_BAD_PARAM_VALUE");
		E_MSG_DIDAPI_BAD_PARAM_OPERATION = getResString(rb, "E_MSG_DIDAPI_BAD_PARAM_OPERATION");
		E_MSG_DIDAPI_ROI_OUT_OF_BOUNDS = getResString(rb, "E_MSG_DIDAPI_ROI_OUT_OF_BOUNDS");
		E_MSG_DIDAPI_DEV_NOT_CALIBRATED = getResString(rb, "E_MSG_DIDAPI_DEV_NOT_CALIBRATED");
		E_MSG_DIDAPI_CALIB_FAILURE = getResString(rb, "E_MSG_DIDAPI_CALIB_FAILURE");
		E_MSG_DIDAPI_FILE_NOT_OPENED = getResString(rb, "E_MSG_DIDAPI_FILE_NOT_OPENED");
		E_MSG_DIDAPI_FILE_WRITE_FAILURE	= getResString(rb, "E_MSG_DIDAPI_FILE_WRITE_FAILURE");
		E_MSG_DIDAPI_HW_NOT_PRESENT = getResString(rb, "E_MSG_DIDAPI_HW_NOT_PRESENT");
		E_MSG_DIDAPI_BAD_MODE = getResString(rb, "E_MSG_DIDAPI_BAD_MODE");
		E_MSG_DIDAPI_BAD_PROG = getResString(rb, "E_MSG_DIDAPI_BAD_PROG");
		E_MSG_DIDAPI_IMAGE_UNFINISHED = getResString(rb, "E_MSG_DIDAPI_IMAGE_UNFINISHED");
		E_MSG_DIDAPI_OUT_OF_MEMORY = getResString(rb, "E_MSG_DIDAPI_OUT_OF_MEMORY");
		E_MSG_DIDAPI_MISSING_TEMP_DIR  = getResString(rb, "E_MSG_DIDAPI_MISSING_TEMP_DIR");
		E_MSG_DIDAPI_NO_IMAGE_DATA = getResString(rb, "E_MSG_DIDAPI_NO_IMAGE_DATA");
		E_MSG_DIDAPI_WARNING_OLD_CAL_FILE = getResString(rb, "E_MSG_DIDAPI_WARNING_OLD_CAL_FILE");
		E_MSG_DIDAPI_INCORRECT_PASSWORD = getResString(rb, "E_MSG_DIDAPI_INCORRECT_PASSWORD");
		E_MSG_DIDAPI_PAN_SENSOR_NOT_CONNECTED = getResString(rb, "E_MSG_DIDAPI_PAN_SENSOR_NOT_CONNECTED");
		E_MSG_DIDAPI_CEPH_SENSOR_NOT_CONNECTED = getResString(rb, "E_MSG_DIDAPI_CEPH_SENSOR_NOT_CONNECTED");
		E_MSG_DIDAPI_PC_COMM_DISABLED_IN_XRAY = getResString(rb, "E_MSG_DIDAPI_PC_COMM_DISABLED_IN_XRAY");
		E_MSG_DIDAPI_UNABLE_TO_RESOLVE_HOST_NAME = getResString(rb, "E_MSG_DIDAPI_UNABLE_TO_RESOLVE_HOST_NAME");
		E_MSG_DIDAPI_UNABLE_TO_MAKE_TCP_CONNECTION = getResString(rb, "E_MSG_DIDAPI_UNABLE_TO_MAKE_TCP_CONNECTION");
		E_MSG_DIDAPI_CONNECTION_TO_SENSOR_IS_BAD = getResString(rb, "E_MSG_DIDAPI_CONNECTION_TO_SENSOR_IS_BAD");
		E_MSG_DIDAPI_BUFFER_TOO_SMALL_PARAMS = getResString(rb, "E_MSG_DIDAPI_BUFFER_TOO_SMALL_PARAMS");
		E_MSG_DIDAPI_BUFFER_TOO_SMALL_STRINGDATA = getResString(rb, "E_MSG_DIDAPI_BUFFER_TOO_SMALL_STRINGDATA");
		E_MSG_DIDAPI_VALUE_NOT_AVAILABLE = getResString(rb, "E_MSG_DIDAPI_VALUE_NOT_AVAILABLE");
		E_MSG_DIDAPI_CANNOT_SET_PARAMETER = getResString(rb, "E_MSG_DIDAPI_CANNOT_SET_PARAMETER");
		E_MSG_DIDAPI_DEVICE_NOT_SELECTED = getResString(rb, "E_MSG_DIDAPI_DEVICE_NOT_SELECTED");
		E_MSG_DIDAPI_INVALID_PARAMETER_VALUE = getResString(rb, "E_MSG_DIDAPI_INVALID_PARAMETER_VALUE");
		E_MSG_DIDAPI_X_RAY_NOT_WORKING_PROPERLY = getResString(rb, "E_MSG_DIDAPI_X_RAY_NOT_WORKING_PROPERLY");
		E_MSG_DIDAPI_XRAY_BUSY = getResString(rb, "E_MSG_DIDAPI_XRAY_BUSY");		
		// The L_TB_ keys are split into families by the second part of the name (PE, H, 3DH, V).
		// Each key is distinct, so zoom-in, for example, exists separately as L_ZOOM_IN and
		// L_TB_PE_ZOOM_IN and can be worded differently.
		L_TB_PE_PRINT = getResString(rb, "L_TB_PE_PRINT");					
		L_TB_PE_PAGE_SETUP = getResString(rb, "L_TB_PE_PAGE_SETUP");	
		L_TB_PE_EXPORT = getResString(rb, "L_TB_PE_EXPORT");		
		L_TB_PE_BROWSER = getResString(rb, "L_TB_PE_BROWSER");					
		L_TB_PE_ADD_TEXT_BOX = getResString(rb, "L_TB_PE_ADD_TEXT_BOX");	
		L_TB_PE_ADJUST_CROP = getResString(rb, "L_TB_PE_ADJUST_CROP");		
		L_TB_PE_SHOW_ANNOTATIONS = getResString(rb, "L_TB_PE_SHOW_ANNOTATIONS");					
		L_TB_PE_SHOW_MEASUREMENTS = getResString(rb, "L_TB_PE_SHOW_MEASUREMENTS");	
		L_TB_PE_SAVE_TEMPLATE = getResString(rb, "L_TB_PE_SAVE_TEMPLATE");		
		L_TB_PE_SELECT_TEMPLATE = getResString(rb, "L_TB_PE_SELECT_TEMPLATE");					
		L_TB_PE_DELETE_TEMPLATE = getResString(rb, "L_TB_PE_DELETE_TEMPLATE");	
		L_TB_PE_ZOOM_IN = getResString(rb, "L_TB_PE_ZOOM_IN");		
		L_TB_PE_ZOOM_OUT = getResString(rb, "L_TB_PE_ZOOM_OUT");					
		L_TB_PE_ZOOM_FIT = getResString(rb, "L_TB_PE_ZOOM_FIT");	
		L_TB_H_PAN_EXP = getResString(rb, "L_TB_H_PAN_EXP");		
		L_TB_H_CEPH_EXP = getResString(rb, "L_TB_H_CEPH_EXP");					
		L_TB_H_INTRA_STUDY = getResString(rb, "L_TB_H_INTRA_STUDY");
		L_TB_H_INTRA_EXP = getResString(rb, "L_TB_H_INTRA_EXP");
		L_TB_H_INTRA_PSP = getResString(rb, "L_TB_H_INTRA_PSP");
		L_TB_H_INTRA_CAM = getResString(rb, "L_TB_H_INTRA_CAM");
		L_TB_H_SOLANNA_VISION = getResString(rb, "L_TB_H_SOLANNA_VISION");
		L_TB_H_TWAIN_SETUP = getResString(rb, "L_TB_H_TWAIN_SETUP");					
		L_TB_H_TWAIN_CAPTURE = getResString(rb, "L_TB_H_TWAIN_CAPTURE");	
		L_TB_H_IMPORT_IMAGE = getResString(rb, "L_TB_H_IMPORT_IMAGE");		
		L_TB_H_DICOM_IMPORT = getResString(rb, "L_TB_H_DICOM_IMPORT");					
		L_TB_H_DICOMDIR_IMPORT = getResString(rb, "L_TB_H_DICOMDIR_IMPORT");	
		L_TB_H_NEW_STUDY = getResString(rb, "L_TB_H_NEW_STUDY");		
		L_TB_H_IMAGE_BROWSER = getResString(rb, "L_TB_H_IMAGE_BROWSER");					
		L_TB_H_SET_LAYOUT = getResString(rb, "L_TB_H_SET_LAYOUT");		
		L_TB_H_CLOSE_ALL = getResString(rb, "L_TB_H_CLOSE_ALL");		
		L_TB_H_EXPORT_IMAGE = getResString(rb, "L_TB_H_EXPORT_IMAGE");					
		L_TB_H_DICOM_EXPORT = getResString(rb, "L_TB_H_DICOM_EXPORT");	
		L_TB_H_DICOMDIR_EXPORT = getResString(rb, "L_TB_H_DICOMDIR_EXPORT");		
		L_TB_H_CLOUD_EXPORT = getResString(rb, "L_TB_H_CLOUD_EXPORT");					
		L_TB_H_CLOUD_IMPORT = getResString(rb, "L_TB_H_CLOUD_IMPORT");
		L_TB_H_DDX_EXPORT = getResString(rb, "L_TB_H_DDX_EXPORT");
		L_TB_H_PEARL_LAUNCH = getResString(rb, "L_TB_H_PEARL_LAUNCH");	
		L_TB_H_PRINT_EDITOR = getResString(rb, "L_TB_H_PRINT_EDITOR");		
		L_TB_H_DICOM_PRINT = getResString(rb, "L_TB_H_DICOM_PRINT");					
		L_TB_H_DICOM_STORAGE = getResString(rb, "L_TB_H_DICOM_STORAGE");	
		L_TB_H_LAUNCH = getResString(rb, "L_TB_H_LAUNCH");		
		L_TB_H_PRINT_SETUP = getResString(rb, "L_TB_H_PRINT_SETUP");					
		L_TB_H_PRINT = getResString(rb, "L_TB_H_PRINT");		
		L_TB_3DH_CAPTURE = getResString(rb, "L_TB_3DH_CAPTURE");					
		L_TB_3DH_ARTEFACT_REMOVAL = getResString(rb, "L_TB_3DH_ARTEFACT_REMOVAL");	
		L_TB_3DH_STITCHING = getResString(rb, "L_TB_3DH_STITCHING");		
		L_TB_3DH_IMPORT_RAW = getResString(rb, "L_TB_3DH_IMPORT_RAW");					
		L_TB_3DH_IMPORT_MF = getResString(rb, "L_TB_3DH_IMPORT_MF");	
		L_TB_3DH_IMPORT_SF = getResString(rb, "L_TB_3DH_IMPORT_SF");		
		L_TB_3DH_EXPORT = getResString(rb, "L_TB_3DH_EXPORT");					
		L_TB_3DH_PRINT_EDITOR = getResString(rb, "L_TB_3DH_PRINT_EDITOR");	
		L_TB_3DH_DICOM_PRINT = getResString(rb, "L_TB_3DH_DICOM_PRINT");		
		L_TB_3DH_DICOM_STORAGE = getResString(rb, "L_TB_3DH_DICOM_STORAGE");					
		L_TB_3DH_LAUNCH = getResString(rb, "L_TB_3DH_LAUNCH");		
		L_TB_3DH_EXPORT_PLAN_STL = getResString(rb, "L_TB_3DH_EXPORT_PLAN_STL");					
		L_TB_3DH_PROMODEL = getResString(rb, "L_TB_3DH_PROMODEL");	
		L_TB_3DH_ADJUST_LEVELS = getResString(rb, "L_TB_3DH_ADJUST_LEVELS");		
		L_TB_3DH_SAVE_2D_VIEW = getResString(rb, "L_TB_3DH_SAVE_2D_VIEW");					
		L_TB_3DH_MEASURE_LENGTH = getResString(rb, "L_TB_3DH_MEASURE_LENGTH");	
		L_TB_3DH_MEASURE_ANGLE = getResString(rb, "L_TB_3DH_MEASURE_ANGLE");		
		L_TB_3DH_SAVE_VIEW = getResString(rb, "L_TB_3DH_SAVE_VIEW");					
		L_TB_3DH_SELECT_VIEW = getResString(rb, "L_TB_3DH_SELECT_VIEW");	
		L_TB_3DH_DELETE_VIEW = getResString(rb, "L_TB_3DH_DELETE_VIEW");		
		L_TB_3DH_RESET_VIEW = getResString(rb, "L_TB_3DH_RESET_VIEW");					
		L_TB_3DH_SHOW_ANNOS = getResString(rb, "L_TB_3DH_SHOW_ANNOS");	
		L_TB_3DH_ZOOM_MODE = getResString(rb, "L_TB_3DH_ZOOM_MODE");		
		L_TB_3DH_PROPERTIES = getResString(rb, "L_TB_3DH_PROPERTIES");					
		L_TB_3DH_INACTIVATE = getResString(rb, "L_TB_3DH_INACTIVATE");	
		L_TB_3DH_DICOM_OPEN = getResString(rb, "L_TB_3DH_DICOM_OPEN");		
		L_TB_3DH_DICOMDIR_OPEN = getResString(rb, "L_TB_3DH_DICOMDIR_OPEN");					
		// The group labels are numbered per family: L_TB_PE_G1 to G5, L_TB_H_G0 to G6, L_TB_V_G1
		// to G5 and L_TB_3DH_G1 to G5. Only the H family starts at 0 and has seven entries, so
		// code that loops over one family can't assume another family has the same range.
		L_TB_PE_G1 = getResString(rb, "L_TB_PE_G1");	
		L_TB_PE_G2 = getResString(rb, "L_TB_PE_G2");		
		L_TB_PE_G3 = getResString(rb, "L_TB_PE_G3");					
		L_TB_PE_G4 = getResString(rb, "L_TB_PE_G4");	
		L_TB_PE_G5 = getResString(rb, "L_TB_PE_G5");		
		L_TB_H_G0 = getResString(rb, "L_TB_H_G0");					
		L_TB_H_G1 = getResString(rb, "L_TB_H_G1");	
		L_TB_H_G2 = getResString(rb, "L_TB_H_G2");		
		L_TB_H_G3 = getResString(rb, "L_TB_H_G3");					
		L_TB_H_G4 = getResString(rb, "L_TB_H_G4");	
		L_TB_H_G5 = getResString(rb, "L_TB_H_G5");		
		L_TB_H_G6 = getResString(rb, "L_TB_H_G6");					
		L_TB_H_DDX_KEYS = getResString(rb, "L_TB_H_DDX_KEYS");	
		L_TB_H_PSO_KEYS = getResString(rb, "L_TB_H_PSO_KEYS");		
		L_TB_H_PSO_AUTHENTICATION = getResString(rb, "L_TB_H_PSO_AUTHENTICATION");					
		L_TB_H_PSO_PERMISSIONS = getResString(rb, "L_TB_H_PSO_PERMISSIONS");	
		L_TB_H_PSO_ERRORS_AT_PROCESSING = getResString(rb, "L_TB_H_PSO_ERRORS_AT_PROCESSING");		
		L_TB_H_PSO_ERRORS_NON_SUPPORTED = getResString(rb, "L_TB_H_PSO_ERRORS_NON_SUPPORTED");					
		L_TB_H_PSO_WAITING = getResString(rb, "L_TB_H_PSO_WAITING");	
		L_TB_H_PSO_CLOSE_WAITING = getResString(rb, "L_TB_H_PSO_CLOSE_WAITING");		
		L_TB_H_PSO_ALREADY_REQUESTED = getResString(rb, "L_TB_H_PSO_ALREADY_REQUESTED");					
		L_TB_H_PSO_WRONG_IMAGE_TYPE = getResString(rb, "L_TB_H_PSO_WRONG_IMAGE_TYPE");	
		L_TB_H_PSO_TOO_OLD_IMAGE = getResString(rb, "L_TB_H_PSO_TOO_OLD_IMAGE");		
		L_TB_H_PSO_REJECTED_BY = getResString(rb, "L_TB_H_PSO_REJECTED_BY");					
		L_TB_V_G1 = getResString(rb, "L_TB_V_G1");	
		L_TB_V_G2 = getResString(rb, "L_TB_V_G2");		
		L_TB_V_G3 = getResString(rb, "L_TB_V_G3");					
		L_TB_V_G4 = getResString(rb, "L_TB_V_G4");	
		L_TB_V_G5 = getResString(rb, "L_TB_V_G5");		
		L_TB_3DH_G1 = getResString(rb, "L_TB_3DH_G1");					
		L_TB_3DH_G2 = getResString(rb, "L_TB_3DH_G2");	
		L_TB_3DH_G3 = getResString(rb, "L_TB_3DH_G3");		
		L_TB_3DH_G4 = getResString(rb, "L_TB_3DH_G4");					
		L_TB_3DH_G5 = getResString(rb, "L_TB_3DH_G5");	

		
		// These TIP_ texts parallel many L_TB_H_ labels above, for example TIP_IMPORT_DICOM beside
		// L_TB_H_DICOM_IMPORT. The key names are not built from one another, so no rule derives
		// one key from the other.
		TIP_IMPORT = getResString(rb, "TIP_IMPORT");					
		TIP_IMPORT_DICOM = getResString(rb, "TIP_IMPORT_DICOM");	
		TIP_IMPORT_DICOMDIR = getResString(rb, "TIP_IMPORT_DICOMDIR");		
		TIP_NEW_STUDY = getResString(rb, "TIP_NEW_STUDY");					
		TIP_IMAGE_BROWSER = getResString(rb, "TIP_IMAGE_BROWSER");	
		TIP_SET_LAYOUT = getResString(rb, "TIP_SET_LAYOUT");		
		TIP_EXPORT = getResString(rb, "TIP_EXPORT");					
		TIP_EXPORT_DICOM = getResString(rb, "TIP_EXPORT_DICOM");	
		TIP_EXPORT_DICOMDIR = getResString(rb, "TIP_EXPORT_DICOMDIR");		
		TIP_EXPORT_CLOUD = getResString(rb, "TIP_EXPORT_CLOUD");					
		TIP_EXPORT_DDX = getResString(rb, "TIP_EXPORT_DDX");
		TIP_PEARL_LAUNCH = getResString(rb, "TIP_PEARL_LAUNCH");	
		TIP_PRINT_EDITOR = getResString(rb, "TIP_PRINT_EDITOR");		
		TIP_DICOM_PRINT_EDITOR = getResString(rb, "TIP_DICOM_PRINT_EDITOR");					
		TIP_DICOM_STORAGE = getResString(rb, "TIP_DICOM_STORAGE");	
		TIP_LAUNCH_APP = getResString(rb, "TIP_LAUNCH_APP");		
		TIP_EXPORT_PLAN_STL = getResString(rb, "TIP_EXPORT_PLAN_STL");	
		
		
		L_SMARTPANS_CALCULATED = getResString(rb, "L_SMARTPANS_CALCULATED");
		L_ERROR_RETRIEVING = getResString(rb, "L_ERROR_RETRIEVING");
		L_SMARTPAN_LAYERS = getResString(rb, "L_SMARTPAN_LAYERS");
		L_ADJUST_SMARTPAN_LAYER = getResString(rb, "L_ADJUST_SMARTPAN_LAYER");
		L_RETRIEVING_SMARTPAN_LAYERS = getResString(rb, "L_RETRIEVING_SMARTPAN_LAYERS");
		L_SMARTPAN_READY = getResString(rb, "L_SMARTPAN_READY");
		L_INITIALIZING_EXPOSURE = getResString(rb, "L_INITIALIZING_EXPOSURE");
		L_INITIALIZING_CONNECTION = getResString(rb, "L_INITIALIZING_CONNECTION");
		L_SAVING_IMAGE_TO_DATABASE = getResString(rb, "L_SAVING_IMAGE_TO_DATABASE");
		
		L_WAITING_FOR_READY = getResString(rb, "L_WAITING_FOR_READY");
		L_WAITING_FOR_EXPOSURE = getResString(rb, "L_WAITING_FOR_EXPOSURE");
		L_WAITING_FOR_SCAN = getResString(rb, "L_WAITING_FOR_SCAN");
		L_READY_FOR_SCANNING = getResString(rb, "L_READY_FOR_SCANNING");
		L_WAITING_FOR_RFID = getResString(rb, "L_WAITING_FOR_RFID");
		L_LOADING_CALS = getResString(rb, "L_LOADING_CALS");
		L_WAITING_RETAKE = getResString(rb, "L_WAITING_RETAKE");
		L_ALL_IMAGES_SCANNED = getResString(rb, "L_ALL_IMAGES_SCANNED");
		L_PROSCANNER_APPLICATION_CLOSED = getResString(rb, "L_PROSCANNER_APPLICATION_CLOSED");

		L_SCANNED_IMAGES = getResString(rb, "L_SCANNED_IMAGES");
		L_BROWSER_DATES =	getResString(rb, "L_BROWSER_DATES");
		L_BROWSER_NO_IMAGES =	getResString(rb, "L_BROWSER_NO_IMAGES");
		L_BROWSER_CATEGORIES = getResString(rb, "L_BROWSER_CATEGORIES");
		L_BROWSER_ALL_IMAGES = getResString(rb, "L_BROWSER_ALL_IMAGES");
		L_BROWSER_GRID = getResString(rb, "L_BROWSER_GRID");
		L_BROWSER_FILMSTRIP = getResString(rb, "L_BROWSER_FILMSTRIP");
		L_BROWSER_ADD_COMMENT = getResString(rb, "L_BROWSER_ADD_COMMENT");
		// The singular and plural image counts are separate keys. No count reaches getResString,
		// so the caller decides which form to show and adds the number.
		L_BROWSER_COUNT_IMAGE =	getResString(rb, "L_BROWSER_COUNT_IMAGE");
		L_BROWSER_COUNT_IMAGES = getResString(rb, "L_BROWSER_COUNT_IMAGES");
		L_BROWSER_SETTINGS = getResString(rb, "L_BROWSER_SETTINGS");
		L_BROWSER_PREVIOUS = getResString(rb, "L_BROWSER_PREVIOUS");
		L_BROWSER_NEXT = getResString(rb, "L_BROWSER_NEXT");
		L_BROWSER_COL_THUMBNAIL	= getResString(rb, "L_BROWSER_COL_THUMBNAIL");
		L_BROWSER_COL_EXPOSURE_DATE	= getResString(rb, "L_BROWSER_COL_EXPOSURE_DATE");
		L_BROWSER_COL_UPDATED_DATE = getResString(rb, "L_BROWSER_COL_UPDATED_DATE");
		L_BROWSER_COL_COMMENT = getResString(rb, "L_BROWSER_COL_COMMENT");
		L_BROWSER_COL_TOOTH_SITES = getResString(rb, "L_BROWSER_COL_TOOTH_SITES");
		L_BROWSER_COL_EVALUATION = getResString(rb, "L_BROWSER_COL_EVALUATION");
		L_BROWSER_COL_DIAGNOSIS	= getResString(rb, "L_BROWSER_COL_DIAGNOSIS");
		
		// Each paper size gets its own label, beside a custom one. Only the texts live here; no
		// page dimensions are stored in this class.
		L_PRINT_PAGE_SETUP_PORTRAIT = getResString(rb, "L_PRINT_PAGE_SETUP_PORTRAIT");
		L_PRINT_PAGE_SETUP_LANDSCAPE = getResString(rb, "L_PRINT_PAGE_SETUP_LANDSCAPE");
		L_PRINT_PAGE_SETUP_HEADER = getResString(rb, "L_PRINT_PAGE_SETUP_HEADER");
		L_PRINT_PAGE_SETUP_FOOTER = getResString(rb, "L_PRINT_PAGE_SETUP_FOOTER");
		L_PRINT_PAGE_SETUP_PAGE_CUSTOM	= getResString(rb, "L_PRINT_PAGE_SETUP_PAGE_CUSTOM");
		L_PRINT_PAGE_SETUP_PAGE_A3 = getResString(rb, "L_PRINT_PAGE_SETUP_PAGE_A3");
		L_PRINT_PAGE_SETUP_PAGE_A4 = getResString(rb, "L_PRINT_PAGE_SETUP_PAGE_A4");
		L_PRINT_PAGE_SETUP_PAGE_A5 = getResString(rb, "L_PRINT_PAGE_SETUP_PAGE_A5");
		L_PRINT_PAGE_SETUP_PAGE_B4 = getResString(rb, "L_PRINT_PAGE_SETUP_PAGE_B4");
		L_PRINT_PAGE_SETUP_PAGE_LEGAL =	getResString(rb, "L_PRINT_PAGE_SETUP_PAGE_LEGAL");
		L_PRINT_PAGE_SETUP_PAGE_LETTER = getResString(rb, "L_PRINT_PAGE_SETUP_PAGE_LETTER");
		L_PRINT_PAGE_SETUP_PAGE_EXECUTIVE =	getResString(rb, "L_PRINT_PAGE_SETUP_PAGE_EXECUTIVE");
		L_PRINT_PAGE_SETUP_VISIBLE = getResString(rb, "L_PRINT_PAGE_SETUP_VISIBLE");
		L_PRINT_PAGE_SETUP_SHOW_HEADER = getResString(rb, "L_PRINT_PAGE_SETUP_SHOW_HEADER");
		L_PRINT_PAGE_SETUP_SHOW_FOOTER = getResString(rb, "L_PRINT_PAGE_SETUP_SHOW_FOOTER");
		L_PRINT_PAGE_SETUP_EDITABLE = getResString(rb, "L_PRINT_PAGE_SETUP_EDITABLE");
		L_PRINT_PAGE_SETUP_RESET = getResString(rb, "L_PRINT_PAGE_SETUP_RESET");
		L_PRINT_PAGE_SETUP_RESET_HEADER = getResString(rb, "L_PRINT_PAGE_SETUP_RESET_HEADER");
		L_PRINT_PAGE_SETUP_HEIGHT = getResString(rb, "L_PRINT_PAGE_SETUP_HEIGHT");
		L_PRINT_PAGE_SETUP_RESET_FOOTER = getResString(rb, "L_PRINT_PAGE_SETUP_RESET_FOOTER");
		L_PRINT_PAGE_SETUP_TOP_MARGIN =	getResString(rb, "L_PRINT_PAGE_SETUP_TOP_MARGIN");
		L_PRINT_PAGE_SETUP_BOTTOM_MARGIN = getResString(rb, "L_PRINT_PAGE_SETUP_BOTTOM_MARGIN");
		L_PRINT_PAGE_SETUP_LEFT_MARGIN = getResString(rb, "L_PRINT_PAGE_SETUP_LEFT_MARGIN");
		L_PRINT_PAGE_SETUP_RIGHT_MARGIN = getResString(rb, "L_PRINT_PAGE_SETUP_RIGHT_MARGIN");
		L_PRINT_PAGE_SETUP_MARGINS = getResString(rb, "L_PRINT_PAGE_SETUP_MARGINS");
		L_PRINT_PAGE_SETUP_ORIENTATION = getResString(rb, "L_PRINT_PAGE_SETUP_ORIENTATION");
		L_PRINT_PAGE_SETUP_PAGE_SIZE = getResString(rb, "L_PRINT_PAGE_SETUP_PAGE_SIZE");
		L_PRINT_PAGE_SETUP_CUSTOM_PAGE_WIDTH = getResString(rb, "L_PRINT_PAGE_SETUP_CUSTOM_PAGE_WIDTH");
		L_PRINT_PAGE_SETUP_CUSTOM_PAGE_HEIGHT = getResString(rb, "L_PRINT_PAGE_SETUP_CUSTOM_PAGE_HEIGHT");
		
		E_LOADING_DIDAPI = getResString(rb, "E_LOADING_DIDAPI");
		E_MSG_LOADING_DIDAPI = getResString(rb, "E_MSG_LOADING_DIDAPI");
		E_MSG_DIDAPI_REMOVE_3D_SENSOR =  getResString(rb, "E_MSG_DIDAPI_REMOVE_3D_SENSOR");
		E_MSG_DIDAPI_TOO_OLD_DEVICE_SW = getResString(rb, "E_MSG_DIDAPI_TOO_OLD_DEVICE_SW");
		E_LOADING_PMII = getResString(rb, "E_LOADING_PMII");
		E_MSG_LOADING_PMII = getResString(rb, "E_MSG_LOADING_PMII");
		
		L_GENERATING_SMARTPAN = getResString(rb, "L_GENERATING_SMARTPAN");
		L_CANCEL_EXPOSURE = getResString(rb, "L_CANCEL_EXPOSURE");
		MSG_CANCEL_EXPOSURE = getResString(rb, "MSG_CANCEL_EXPOSURE");
		
		// The print editor field labels cover image, patient, logo, page and slice values. Each is
		// fetched as fixed text, and the values shown next to these labels are not known at load
		// time, so they can't be part of these strings.
		L_PRINT_EDITOR_LABEL_FREE_TEXT = getResString(rb, "L_PRINT_EDITOR_LABEL_FREE_TEXT");
		L_PRINT_EDITOR_LABEL_IMG_DATE = getResString(rb, "L_PRINT_EDITOR_LABEL_IMG_DATE");
		L_PRINT_EDITOR_LABEL_IMG_TIME =  getResString(rb, "L_PRINT_EDITOR_LABEL_IMG_TIME");
		L_PRINT_EDITOR_LABEL_IMG_EXP_KV = getResString(rb, "L_PRINT_EDITOR_LABEL_IMG_EXP_KV");
		L_PRINT_EDITOR_LABEL_IMG_EXP_MA =  getResString(rb, "L_PRINT_EDITOR_LABEL_IMG_EXP_MA");
		L_PRINT_EDITOR_LABEL_IMG_EXP_TIME =  getResString(rb, "L_PRINT_EDITOR_LABEL_IMG_EXP_TIME");
		L_PRINT_EDITOR_LABEL_IMG_EXP_DAP =  getResString(rb, "L_PRINT_EDITOR_LABEL_IMG_EXP_DAP");
		L_PRINT_EDITOR_LABEL_IMG_SCALE = getResString(rb, "L_PRINT_EDITOR_LABEL_IMG_SCALE");
		L_PRINT_EDITOR_LABEL_IMG_COMMENT = getResString(rb, "L_PRINT_EDITOR_LABEL_IMG_COMMENT");
		L_PRINT_EDITOR_LABEL_IMG_EVAL = getResString(rb, "L_PRINT_EDITOR_LABEL_IMG_EVAL");
		L_PRINT_EDITOR_LABEL_IMG_DIAGNOSIS =  getResString(rb, "L_PRINT_EDITOR_LABEL_IMG_DIAGNOSIS");
		L_PRINT_EDITOR_LABEL_IMG_TEETH =  getResString(rb, "L_PRINT_EDITOR_LABEL_IMG_TEETH");
		L_PRINT_EDITOR_LABEL_PAT_NAME =  getResString(rb, "L_PRINT_EDITOR_LABEL_PAT_NAME");
		L_PRINT_EDITOR_LABEL_PAT_ID =  getResString(rb, "L_PRINT_EDITOR_LABEL_PAT_ID");
		L_PRINT_EDITOR_LABEL_PAT_DOB =  getResString(rb, "L_PRINT_EDITOR_LABEL_PAT_DOB");
		L_PRINT_EDITOR_LABEL_LOGO_1 = getResString(rb, "L_PRINT_EDITOR_LABEL_LOGO_1");
		L_PRINT_EDITOR_LABEL_LOGO_2 =  getResString(rb, "L_PRINT_EDITOR_LABEL_LOGO_2");
		L_PRINT_EDITOR_LABEL_LOGO_3 =  getResString(rb, "L_PRINT_EDITOR_LABEL_LOGO_3");
		L_PRINT_EDITOR_LABEL_RULER =  getResString(rb, "L_PRINT_EDITOR_LABEL_RULER");
		L_PRINT_EDITOR_LABEL_PRINT_DATE =  getResString(rb, "L_PRINT_EDITOR_LABEL_PRINT_DATE");
		L_PRINT_EDITOR_LABEL_PRINT_TIME =  getResString(rb, "L_PRINT_EDITOR_LABEL_PRINT_TIME");
		L_PRINT_EDITOR_LABEL_PAT_AGE =  getResString(rb, "L_PRINT_EDITOR_LABEL_PAT_AGE");
		L_PRINT_EDITOR_LABEL_PAT_SEX =  getResString(rb, "L_PRINT_EDITOR_LABEL_PAT_SEX");
		L_PRINT_EDITOR_LABEL_PAT_ACCESSION =  getResString(rb, "L_PRINT_EDITOR_LABEL_PAT_ACCESSION");
		L_PRINT_EDITOR_LABEL_CUR_PAGE =  getResString(rb, "L_PRINT_EDITOR_LABEL_CUR_PAGE");
		L_PRINT_EDITOR_LABEL_NO_OF_PAGES =  getResString(rb, "L_PRINT_EDITOR_LABEL_NO_OF_PAGES");
		L_PRINT_EDITOR_LABEL_IMG_TYPE =  getResString(rb, "L_PRINT_EDITOR_LABEL_IMG_TYPE");
		L_PRINT_EDITOR_LABEL_SLICE_THICKNESS =  getResString(rb, "L_PRINT_EDITOR_LABEL_SLICE_THICKNESS");
		L_PRINT_EDITOR_LABEL_SLICE_DISTANCE =  getResString(rb, "L_PRINT_EDITOR_LABEL_SLICE_DISTANCE");
		L_PRINT_EDITOR_LABEL_SCALE  =  getResString(rb, "L_PRINT_EDITOR_LABEL_SCALE");
		
		L_PRINT_EDITOR_SEND_TO_PAGE = getResString(rb, "L_PRINT_EDITOR_SEND_TO_PAGE");
		L_PRINT_EDITOR_COPY_TO_PAGE = getResString(rb, "L_PRINT_EDITOR_COPY_TO_PAGE");
		L_PRINT_EDITOR_EDIT_FREE_TEXT = getResString(rb, "L_PRINT_EDITOR_EDIT_FREE_TEXT");
		L_PRINT_EDITOR_TEXTBOX = getResString(rb, "L_PRINT_EDITOR_TEXTBOX");
		L_PRINT_EDITOR_NO_IMAGE_SELECT = getResString(rb, "L_PRINT_EDITOR_NO_IMAGE_SELECT");
		L_PRINT_EDITOR_SLOT = getResString(rb, "L_PRINT_EDITOR_SLOT");
		
		L_PRINT_EDITOR_PAGE_THUMBNAILS =  getResString(rb, "L_PRINT_EDITOR_PAGE_THUMBNAILS");
		TIP_PRINT_EDITOR_SHOW_PAGE_THUMBNAILS =  getResString(rb, "TIP_PRINT_EDITOR_SHOW_PAGE_THUMBNAILS");
		L_PRINT_EDITOR_SAVE_AS_DEFAULT_TEMPLATE = getResString(rb, "L_PRINT_EDITOR_SAVE_AS_DEFAULT_TEMPLATE");
		L_PRINT_EDITOR_SAVE_AS_NAMED_TEMPLATE = getResString(rb, "L_PRINT_EDITOR_SAVE_AS_NAMED_TEMPLATE");
		L_PRINT_EDITOR_ENTER_NAME_FOR_TEMPLATE = getResString(rb, "L_PRINT_EDITOR_ENTER_NAME_FOR_TEMPLATE");
		L_PRINT_EDITOR_ADD_NEW_PAGE = getResString(rb, "L_PRINT_EDITOR_ADD_NEW_PAGE");
		TIP_PRINT_EDITOR_ADD_NEW_PAGE = getResString(rb, "TIP_PRINT_EDITOR_ADD_NEW_PAGE");
		L_PRINT_EDITOR_NEXT_PAGE =  getResString(rb, "L_PRINT_EDITOR_NEXT_PAGE");
		TIP_PRINT_EDITOR_NEXT_PAGE =  getResString(rb, "TIP_PRINT_EDITOR_NEXT_PAGE");
		L_PRINT_EDITOR_PREV_PAGE =  getResString(rb, "L_PRINT_EDITOR_PREV_PAGE");
		TIP_PRINT_EDITOR_PREV_PAGE =  getResString(rb, "TIP_PRINT_EDITOR_PREV_PAGE");
		L_PRINT_EDITOR_SAVE_PRINT =  getResString(rb, "L_PRINT_EDITOR_SAVE_PRINT");
		TIP_PRINT_EDITOR_SAVE_PRINT =  getResString(rb, "TIP_PRINT_EDITOR_SAVE_PRINT");
		L_PRINT_EDITOR_CLOSE =  getResString(rb, "L_PRINT_EDITOR_CLOSE");
		L_PRINT_EDITOR_PAGE =  getResString(rb, "L_PRINT_EDITOR_PAGE");
		L_PRINT_EDITOR_SCALE_IMAGE_WITH_SLOT =  getResString(rb, "L_PRINT_EDITOR_SCALE_IMAGE_WITH_SLOT");
		L_PRINT_EDITOR_PAGES =  getResString(rb, "L_PRINT_EDITOR_PAGES");
		L_PRINT_EDITOR_REMOVE_PAGE_FROM_LAYOUT =  getResString(rb, "L_PRINT_EDITOR_REMOVE_PAGE_FROM_LAYOUT");
		// MSG_PRINT_EDITOR_REMOVE_PAGE sits between two L_ keys with similar names,
		// L_PRINT_EDITOR_REMOVE_PAGE_FROM_LAYOUT and L_PRINT_EDITOR_REMOVE_PAGE. All three are
		// distinct entries, so changing one leaves the others as they were.
		MSG_PRINT_EDITOR_REMOVE_PAGE = getResString(rb, "MSG_PRINT_EDITOR_REMOVE_PAGE");
		L_PRINT_EDITOR_REMOVE_PAGE =  getResString(rb, "L_PRINT_EDITOR_REMOVE_PAGE");
		MSG_PRINT_EDITOR_NO_IMAGE_TO_PRINT =  getResString(rb, "MSG_PRINT_EDITOR_NO_IMAGE_TO_PRINT");
		L_PRINT_EDITOR_TEMPLATE_DELETE =  getResString(rb, "L_PRINT_EDITOR_TEMPLATE_DELETE");
		L_PRINT_EDITOR_TEMPLATE_SELECT =  getResString(rb, "L_PRINT_EDITOR_TEMPLATE_SELECT");
		MSG_PRINT_EDITOR_TEMPLATE_DELETE =  getResString(rb, "MSG_PRINT_EDITOR_TEMPLATE_DELETE");
		MSG_PRINT_EDITOR_TEMPLATE_EXISTS =  getResString(rb, "MSG_PRINT_EDITOR_TEMPLATE_EXISTS");
		MSG_PRINT_EDITOR_REPLACE_TEMPLATE =  getResString(rb, "MSG_PRINT_EDITOR_REPLACE_TEMPLATE");
		MSG_PRINT_EDITOR_DOUBLE_CLICK_TO_EDIT = getResString(rb, "MSG_PRINT_EDITOR_DOUBLE_CLICK_TO_EDIT");
		MSG_PRINT_EDITOR_NO_IMPLANTS_IN_IMAGE =  getResString(rb, "MSG_PRINT_EDITOR_NO_IMPLANTS_IN_IMAGE");
		MSG_PRINT_EDITOR_IMPLANT_LIST_NAME =  getResString(rb, "MSG_PRINT_EDITOR_IMPLANT_LIST_NAME");
		MSG_PRINT_EDITOR_IMPLANT_LIST_COLOR =  getResString(rb, "MSG_PRINT_EDITOR_IMPLANT_LIST_COLOR");
		MSG_PRINT_EDITOR_IMPLANT_LIST_LENGTH_MM =  getResString(rb, "MSG_PRINT_EDITOR_IMPLANT_LIST_LENGTH_MM");
		MSG_PRINT_EDITOR_IMPLANT_LIST_DIAMETER_MM =  getResString(rb, "MSG_PRINT_EDITOR_IMPLANT_LIST_DIAMETER_MM");
		MSG_PRINT_EDITOR_IMPLANT_LIST_MODEL =  getResString(rb, "MSG_PRINT_EDITOR_IMPLANT_LIST_MODEL");
		MSG_PRINT_EDITOR_IMPLANT_LIST_PRODUCT =  getResString(rb, "MSG_PRINT_EDITOR_IMPLANT_LIST_PRODUCT");
		MSG_PRINT_EDITOR_IMPLANT_LIST_MANUFACTURER =  getResString(rb, "MSG_PRINT_EDITOR_IMPLANT_LIST_MANUFACTURER");
		MSG_PRINT_EDITOR_NO_DIAGNOSIS_IN_IMAGE =  getResString(rb, "MSG_PRINT_EDITOR_NO_DIAGNOSIS_IN_IMAGE");
		MSG_PRINT_EDITOR_SAVE_PRINTOUT  =  getResString(rb, "MSG_PRINT_EDITOR_SAVE_PRINTOUT");
		L_PRINT_EDITOR_SAVE_PRINTOUT  =  getResString(rb, "L_PRINT_EDITOR_SAVE_PRINTOUT");
		E_PRINT_EDITOR_SAVE_PRINTOUT =  getResString(rb, "E_PRINT_EDITOR_SAVE_PRINTOUT");
		L_PRINT_EDITOR_ADD_EMPTY_PAGE =  getResString(rb, "L_PRINT_EDITOR_ADD_EMPTY_PAGE");
		L_PRINT_EDITOR_ADD_COPY_PAGE = getResString(rb, "L_PRINT_EDITOR_ADD_COPY_PAGE");
		
		L_SELECT_PRINTER_AE = getResString(rb, "L_SELECT_PRINTER_AE");
		ERR_NO_PRINTER_AE_DEFINED = getResString(rb, "ERR_NO_PRINTER_AE_DEFINED");
		MSG_NO_PRINTER_AE_DEFINED = getResString(rb, "MSG_NO_PRINTER_AE_DEFINED");
			
		L_TWAIN_SCANNING_STARTED = getResString(rb, "L_TWAIN_SCANNING_STARTED");
		MSG_TWAIN_SCANNING_STARTED = getResString(rb, "MSG_TWAIN_SCANNING_STARTED");
		MSG_PROX_CONNECTION_STATUS = getResString(rb, "MSG_PROX_CONNECTION_STATUS");
		L_PRO_SCANNING_STARTED = getResString(rb, "L_PRO_SCANNING_STARTED");
		MSG_PRO_SCANNING_STARTED = getResString(rb, "MSG_PRO_SCANNING_STARTED");
		
		TIP_INTRA_NAVIGATOR = getResString(rb, "TIP_INTRA_NAVIGATOR");
		
		// The sort option labels use indexed keys L_BROWSER_SORT_0 to L_BROWSER_SORT_3, starting
		// at 0, unlike the export types, which start at 1. Code that picks one by number has to
		// follow this 0-based naming.
		L_BROWSER_ALL_IMAGES_TABLE_FORMAT = getResString(rb, "L_BROWSER_ALL_IMAGES_TABLE_FORMAT");
		L_BROWSER_CAROUSEL = getResString(rb, "L_BROWSER_CAROUSEL");
		L_BROWSER_SORT = getResString(rb, "L_BROWSER_SORT");
		L_BROWSER_SORT_0 = getResString(rb, "L_BROWSER_SORT_0");
		L_BROWSER_SORT_1 = getResString(rb, "L_BROWSER_SORT_1");
		L_BROWSER_SORT_2 = getResString(rb, "L_BROWSER_SORT_2");
		L_BROWSER_SORT_3 = getResString(rb, "L_BROWSER_SORT_3");
		L_BROWSER_DEFAULT_VIEW = getResString(rb, "L_BROWSER_DEFAULT_VIEW");
		L_BROWSER_FIRST_GRID = getResString(rb, "L_BROWSER_FIRST_GRID");
		L_BROWSER_FIRST_FILMSTRIP = getResString(rb, "L_BROWSER_FIRST_FILMSTRIP");
		L_BROWSER_FIRST_CAROUSEL = getResString(rb, "L_BROWSER_FIRST_CAROUSEL");
		L_BROWSER_OPTIONS = getResString(rb, "L_BROWSER_OPTIONS");
		L_BROWSER_SHOW = getResString(rb, "L_BROWSER_SHOW");
		L_BROWSER_EXPOSURE_DATE = getResString(rb, "L_BROWSER_EXPOSURE_DATE");
		L_BROWSER_UPDATED_DATE = getResString(rb, "L_BROWSER_UPDATED_DATE");
		L_BROWSER_IMAGE_COMMENT = getResString(rb, "L_BROWSER_IMAGE_COMMENT");
		L_BROWSER_TOOTH_SITES = getResString(rb, "L_BROWSER_TOOTH_SITES");
		L_BROWSER_INTRAORAL_NAVIGATOR = getResString(rb, "L_BROWSER_INTRAORAL_NAVIGATOR");
		L_BROWSER_DIVIDE_INTRAORAL = getResString(rb, "L_BROWSER_DIVIDE_INTRAORAL");
		L_BROWSER_CLOSE_ON_DOUBLE_CLICK = getResString(rb, "L_BROWSER_CLOSE_ON_DOUBLE_CLICK");
		L_BROWSER_EVALUATION = getResString(rb, "L_BROWSER_EVALUATION");
		L_BROWSER_VIEW = getResString(rb, "L_BROWSER_VIEW");
		L_BROWSER_HIDE_PROPERTIES = getResString(rb, "L_BROWSER_HIDE_PROPERTIES");
		L_BROWSER_SHOW_PROPERTIES = getResString(rb, "L_BROWSER_SHOW_PROPERTIES");
		L_BROWSER_RESET_TO_DEFAULTS = getResString(rb, "L_BROWSER_RESET_TO_DEFAULTS");
		L_BROWSER_LAST_UPDATED = getResString(rb, "L_BROWSER_LAST_UPDATED");
		
		L_PRINT_EDITOR_LABEL_PAT_SSN =  getResString(rb, "L_PRINT_EDITOR_LABEL_PAT_SSN");

		// The inactivation question is split into two keys, IMAGES1 and IMAGES2. They are kept
		// apart here, and any text joined with them is added by the caller.
		Q_INACTIVATE_IMAGES1 = getResString(rb, "Q_INACTIVATE_IMAGES1");
		Q_INACTIVATE_IMAGES2 = getResString(rb, "Q_INACTIVATE_IMAGES2");
		
		L_IMAGE_MOVED_TO = getResString(rb, "L_IMAGE_MOVED_TO");
		E_MOVE_IMAGE = getResString(rb, "E_MOVE_IMAGE");
		
		L_LOADING_IMAGES = getResString(rb, "L_LOADING_IMAGES");
		Q_CONTINUE_IMPORTING_IMAGES = getResString(rb, "Q_CONTINUE_IMPORTING_IMAGES");
		
		L_IMPORT_PREVIEW = getResString(rb, "L_IMPORT_PREVIEW");
		L_IMPORT_NO_PREVIEW_AVAILABLE = getResString(rb, "L_IMPORT_NO_PREVIEW_AVAILABLE");
		L_IMPORT_LOADING_PREVIEW = getResString(rb, "L_IMPORT_LOADING_PREVIEW");
		L_IMPORT_IMAGE_INFORMATION = getResString(rb, "L_IMPORT_IMAGE_INFORMATION");
		
		L_SELECT_TEMPLATE = getResString(rb, "L_SELECT_TEMPLATE");
		L_SELECT_STUDY_OR_TEMPLATE = getResString(rb, "L_SELECT_STUDY_OR_TEMPLATE");
		L_MOVED_IMAGES_ARE_IN_STUDIES = getResString(rb, "L_MOVED_IMAGES_ARE_IN_STUDIES");

		E_TWAIN_FAILED = getResString(rb, "E_TWAIN_FAILED");
		E_PROSCANNER_FAILED = getResString(rb, "E_PROSCANNER_FAILED");
		
		L_DICOM_STORAGE_SENDING = getResString(rb, "L_DICOM_STORAGE_SENDING");
		L_DICOM_STORAGE_IN_PROGRESS = getResString(rb, "L_DICOM_STORAGE_IN_PROGRESS");
		L_DICOM_STORAGE_SELECT_AE = getResString(rb, "L_DICOM_STORAGE_SELECT_AE");
		E_DICOM_STORAGE_OPEN_IMAGES = getResString(rb, "E_DICOM_STORAGE_OPEN_IMAGES");
		E_LAUNCH_OPEN_IMAGES = getResString(rb, "E_LAUNCH_OPEN_IMAGES");
		E_LAUNCH_ONLY_SINGLE = getResString(rb, "E_LAUNCH_ONLY_SINGLE");
		E_UPGRADE_JAVA = getResString(rb, "E_UPGRADE_JAVA");
		
		SELECT_SINGLE_IMG = getResString(rb, "SELECT_SINGLE_IMG");
		
		L_FINDINGS = getResString(rb, "L_FINDINGS");
		L_DENTAL_FINDINGS = getResString(rb, "L_DENTAL_FINDINGS");
		L_RADIOLOGICAL_FINDINGS = getResString(rb, "L_RADIOLOGICAL_FINDINGS");
		L_ODONTOGRAM = getResString(rb, "L_ODONTOGRAM");
		L_ADD_MOUTH_GRAPHICS = getResString(rb, "L_ADD_MOUTH_GRAPHICS");
		L_ADD_FREE_TEXT = getResString(rb, "L_ADD_FREE_TEXT");
		L_APPROVE = getResString(rb, "L_APPROVE");
		L_REQUEST = getResString(rb, "L_REQUEST");
		L_RETAKE = getResString(rb, "L_RETAKE");
		L_INTERPRETATION = getResString(rb, "L_INTERPRETATION");
		L_EVALUATION = getResString(rb, "L_EVALUATION");
		
		L_SHOW_ALL_IMGS = getResString(rb, "L_SHOW_ALL_IMGS");
		L_CREATE_GROUP = getResString(rb, "L_CREATE_GROUP");
		
		TT_OPEN_FINDINGS_DLG = getResString(rb, "TT_OPEN_FINDINGS_DLG");
		
		MSG_YOU_SELECTED_CUR_PATIENT = getResString(rb, "MSG_YOU_SELECTED_CUR_PATIENT");
		MSG_IMG_MOVED_TO = getResString(rb, "MSG_IMG_MOVED_TO");
		
		L_USE_NORMAL_PREPROCESSING = getResString(rb, "L_USE_NORMAL_PREPROCESSING");
		L_USE_CUSTOM_PREPROCESSING = getResString(rb, "L_USE_CUSTOM_PREPROCESSING");
		L_PRESETS = getResString(rb, "L_PRESETS");
		
		// The cloud case labels use mixed-case field names. Bundle keys are case-sensitive, so the
		// bundle must contain each key in exactly this case.
		L_CloudCasePatientName = getResString(rb, "L_CloudCasePatientName");
		L_CloudCaseURL = getResString(rb, "L_CloudCaseURL");
		L_CloudCaseName = getResString(rb, "L_CloudCaseName");
		L_CloudCaseCreateDate = getResString(rb, "L_CloudCaseCreateDate");
		L_CloudCaseCreateTime = getResString(rb, "L_CloudCaseCreateTime");
		L_CloudCaseDownloadDate = getResString(rb, "L_CloudCaseDownloadDate");
		L_CloudCaseDownloadTime = getResString(rb, "L_CloudCaseDownloadTime");
		L_CloudCaseStatus = getResString(rb, "L_CloudCaseStatus");
		L_CloudCaseFileSize = getResString(rb, "L_CloudCaseFileSize");
		// Here the field name and the key differ: this field reads L_CloudCaseRecEmail, and the
		// next line reads L_CloudCaseSendEmail. Searching the bundle by field name will miss these
		// two entries, and renaming the field does not change the key.
		L_CloudCaseReceiverEmail = getResString(rb, "L_CloudCaseRecEmail");
		L_CloudCaseSenderEmail = getResString(rb, "L_CloudCaseSendEmail");
		L_CloudCaseNotes = getResString(rb, "L_CloudCaseNotes");
		L_CloudCaseFileType = getResString(rb, "L_CloudCaseFileType");
		L_CloudContainerName = getResString(rb, "L_CloudContainerName");
		L_CloudCasePW = getResString(rb, "L_CloudCasePW");
		
		L_DDXAccountId = getResString(rb, "L_DDXAccountId");
		L_DDXAppRegName = getResString(rb, "L_DDXAppRegName");
		L_DDXAccountRole = getResString(rb, "L_DDXAccountRole");
		L_DDXAccountSubdomain = getResString(rb, "L_DDXAccountSubdomain");
		L_DDXAccountName = getResString(rb, "L_DDXAccountName");
		L_DDXAccountAddress = getResString(rb, "L_DDXAccountAddress");
		L_DDXAccountZipcode = getResString(rb, "L_DDXAccountZipcode");
		L_DDXAccountCity = getResString(rb, "L_DDXAccountCity");
		L_DDXAccountState = getResString(rb, "L_DDXAccountState");
		L_DDXAccountCountry = getResString(rb, "L_DDXAccountCountry");
		L_DDXAccountTelephone = getResString(rb, "L_DDXAccountTelephone");
		L_DDXAccountEmail = getResString(rb, "L_DDXAccountEmail");
		L_DDXAccountTimezone = getResString(rb, "L_DDXAccountTimezone");
		L_DDXAccountPractice_status = getResString(rb, "L_DDXAccountPractice_status");

		L_DDXCaseImport = getResString(rb, "L_DDXCaseImport");
		L_DDXCasesLabel = getResString(rb, "L_DDXCasesLabel");
		L_DDXCaseFiles = getResString(rb, "L_DDXCaseFiles");
		L_DDXCaseId = getResString(rb, "L_DDXCaseId");
		L_DDXCaseLabId = getResString(rb, "L_DDXCaseLabId");
		L_DDXCaseLabName = getResString(rb, "L_DDXCaseLabName");
		L_DDXCasePracticeId = getResString(rb, "L_DDXCasePracticeId");
		L_DDXCaseAddDate = getResString(rb, "L_DDXCaseAddDate");
		L_DDXCaseUpdateDate = getResString(rb, "L_DDXCaseUpdateDate");
		L_DDXCaseCancelledDate = getResString(rb, "L_DDXCaseCancelledDate");
		L_DDXCaseCancelledBy = getResString(rb, "L_DDXCaseCancelledBy");
		L_DDXCasePatientAppointmentDate = getResString(rb, "L_DDXCasePatientAppointmentDate");
		L_DDXCaseStatus = getResString(rb, "L_DDXCaseStatus");
		L_DDXCasePatientExternalId = getResString(rb, "L_DDXCasePatientExternalId");
		L_DDXCasePatientName = getResString(rb, "L_DDXCasePatientName");
		L_DDXCaseFileNums = getResString(rb, "L_DDXCaseFileNums");
		
		Q_CANCEL_DDXSEND = getResString(rb, "Q_CANCEL_DDXSEND");
		Q_DELETE_DDXSEND = getResString(rb, "Q_DELETE_DDXSEND");
		Q_DOWNLOAD_DDXSEND = getResString(rb, "Q_DOWNLOAD_DDXSEND");
		
		MSG_NO_IMAGES = getResString(rb, "MSG_NO_IMAGES");
		
		L_CEPH_MODULE = getResString(rb, "L_CEPH_MODULE");
		TIP_CEPH_MODULE = getResString(rb, "TIP_CEPH_MODULE");
		MSG_CEPH_MODULE_LAUNCHED = getResString(rb, "MSG_CEPH_MODULE_LAUNCHED");		
		L_CEPH_MODULE_RUNNING = getResString(rb, "L_CEPH_MODULE_RUNNING");
		L_CEPH_TRACING_FILES_FOUND = getResString(rb, "L_CEPH_TRACING_FILES_FOUND");
		MSG_CEPH_RESCUE_FILES = getResString(rb, "MSG_CEPH_RESCUE_FILES");
		E_CEPH_FILES_NOT_RESCUED = getResString(rb, "E_CEPH_FILES_NOT_RESCUED");		
		// The abort confirmation comes from two keys, ABORT1 and ABORT2, held in separate fields;
		// nothing here joins them.
		MSG_CEPH_MODULE_CONFIRM_ABORT1 = getResString(rb, "MSG_CEPH_MODULE_CONFIRM_ABORT1");
		MSG_CEPH_MODULE_CONFIRM_ABORT2 = getResString(rb, "MSG_CEPH_MODULE_CONFIRM_ABORT2");
		L_CEPH_MODULE_ERROR = getResString(rb, "L_CEPH_MODULE_ERROR");
		E_CEPH_PROCESS_ENDED = getResString(rb, "E_CEPH_PROCESS_ENDED");
		E_CEPH_PROCESS_ENDED_BY_USER = getResString(rb, "E_CEPH_PROCESS_ENDED_BY_USER");
		MSG_PROCESSING_CEPH_FILES = getResString(rb, "MSG_PROCESSING_CEPH_FILES");
		L_CEPH_MODULE_STARTING = getResString(rb, "L_CEPH_MODULE_STARTING");
		MSG_CEPH_MODULE_STARTING = getResString(rb, "MSG_CEPH_MODULE_STARTING");
		MSG_NO_AVAILABLE_CEPH_LICENSES = getResString(rb, "MSG_NO_AVAILABLE_CEPH_LICENSES");
		MSG_CEPH_CONFIRM_ABORT_LAUNCH = getResString(rb, "MSG_CEPH_CONFIRM_ABORT_LAUNCH");
		E_CEPH_MODULE_ERROR_IN_INITIALIZATION = getResString(rb, "E_CEPH_MODULE_ERROR_IN_INITIALIZATION");
		L_CEPH_NEW_ANALYSIS_TYPES = getResString(rb, "L_CEPH_NEW_ANALYSIS_TYPES");
		// The new-analysis-types message is split under two keys, a first part and a remainder.
		// Any text placed between them is added by the caller.
		MSG_CEPH_NEW_ANALYSIS_TYPES_FIRST_PART = getResString(rb, "MSG_CEPH_NEW_ANALYSIS_TYPES_FIRST_PART");
		MSG_CEPH_NEW_ANALYSIS_TYPES_REMAINDER = getResString(rb, "MSG_CEPH_NEW_ANALYSIS_TYPES_REMAINDER");
		L_DELETE_ABUTMENT = getResString(rb, "L_DELETE_ABUTMENT");
		L_DELETE_SLEEVE = getResString(rb, "L_DELETE_SLEEVE");
		L_DELETE_BOTH = getResString(rb, "L_DELETE_BOTH");
		L_UNITE = getResString(rb, "L_UNITE");
		L_ATTACH = getResString(rb, "L_ATTACH");
		
		// L_SLICE_UNIT_MM is a separate text from the thickness and distance labels; this class
		// does not attach the unit to them.
		L_SLICE_THICKNESS = getResString(rb, "L_SLICE_THICKNESS");
		L_SLICE_DISTANCE = getResString(rb, "L_SLICE_DISTANCE");
		L_SLICE_UNIT_MM = getResString(rb, "L_SLICE_UNIT_MM");
		
		MSG_GRAYSCALE_ONLY = getResString(rb, "MSG_GRAYSCALE_ONLY");
		
		L_PARTITION_IMAGE = getResString(rb, "L_PARTITION_IMAGE");
		TIP_PARTITION_IMAGE = getResString(rb, "TIP_PARTITION_IMAGE");	
		L_PARTITION_LINK = getResString(rb, "L_PARTITION_LINK");
		L_PARTITION_HZOOM = getResString(rb, "L_PARTITION_HZOOM");
		L_PARTITION_VZOOM = getResString(rb, "L_PARTITION_VZOOM");
		L_PARTITION_ZOOM = getResString(rb, "L_PARTITION_ZOOM");
		L_PARTITION_HOVERLAP = getResString(rb, "L_PARTITION_HOVERLAP");
		L_PARTITION_VOVERLAP = getResString(rb, "L_PARTITION_VOVERLAP");
		L_PARTITION_OVERLAP = getResString(rb, "L_PARTITION_OVERLAP");
		L_PARTITION_MOVE_TEMPLATE = getResString(rb, "L_PARTITION_MOVE_TEMPLATE");
		L_PARTITION_SET_DEFAULTS = getResString(rb, "L_PARTITION_SET_DEFAULTS");
		MSG_PARTITION_IMAGE = getResString(rb, "MSG_PARTITION_IMAGE");
		E_PARTITION_OPEN_ONLY_ONE_IMAGE = getResString(rb, "E_PARTITION_OPEN_ONLY_ONE_IMAGE");
		
		E_FREE_REGION_GROW_DRAWING_PREVENT = getResString(rb, "E_FREE_REGION_GROW_DRAWING_PREVENT");
		
		L_ABUTMENT_EDITOR = getResString(rb, "L_ABUTMENT_EDITOR");
		M_SELECT_IMPLANT_FOR_ABUTMENT_EDITOR = getResString(rb, "M_SELECT_IMPLANT_FOR_ABUTMENT_EDITOR");
		L_3D_PREVIEW = getResString(rb, "L_3D_PREVIEW");
		M_CLOSE_AND_DISCARD = getResString(rb, "M_CLOSE_AND_DISCARD");
		M_DISCARD_CHANGES = getResString(rb, "M_DISCARD_CHANGES");
		
		L_COLLAR_DIAMETER =  getResString(rb, "L_COLLAR_DIAMETER");
		L_TILT_ANGLE = getResString(rb, "L_TILT_ANGLE");
		
		L_UPDATE_EXISTING = getResString(rb, "L_UPDATE_EXISTING");
		
		MSG_VALUES_1_OR_MORE = getResString(rb, "MSG_VALUES_1_OR_MORE");
		
		L_OBJECT_BROWSER = getResString(rb, "L_OBJECT_BROWSER");		
		T_START_NEW_CAPTURE = getResString(rb, "T_START_NEW_CAPTURE");		
		L_BROWSE_IMAGES = getResString(rb, "L_BROWSE_IMAGES");
		T_BROWSE_IMAGES = getResString(rb, "T_BROWSE_IMAGES");
		L_STUDIES = getResString(rb, "L_STUDIES");
		T_STUDIES = getResString(rb, "T_STUDIES");
		L_RADIOLOGY = getResString(rb, "L_RADIOLOGY");
		T_RADIOLOGY = getResString(rb, "T_RADIOLOGY");
		T_ATTACHMENTS = getResString(rb, "T_ATTACHMENTS");
		L_CAPTURE_NEW_IMAGES = getResString(rb, "L_CAPTURE_NEW_IMAGES");
		L_SCAN_NEW_IMAGES = getResString(rb, "L_SCAN_NEW_IMAGES");
		L_BROWSE_SD_CARD = getResString(rb, "L_BROWSE_SD_CARD");
		L_OPEN_SCANNER_LIST = getResString(rb, "L_OPEN_SCANNER_LIST");
		L_IMPORT_IMAGES = getResString(rb, "L_IMPORT_IMAGES");
		L_BROWSE_DATA = getResString(rb, "L_BROWSE_DATA");
		T_BROWSE_DATA = getResString(rb, "T_BROWSE_DATA");
		T_OPEN_CURRENTLY_SELECTED = getResString(rb, "T_OPEN_CURRENTLY_SELECTED");
		
		L_GENERIC_IMPLANT = getResString(rb, "L_GENERIC_IMPLANT");
		L_GENERIC_ABUTMENT = getResString(rb, "L_GENERIC_ABUTMENT");
		L_SHOW_HIDE = getResString(rb, "L_SHOW_HIDE");
		// Both the field and the key start with a lowercase l. Because keys are case-sensitive, a
		// bundle entry spelled L_LOCK would not match this lookup.
		l_LOCK = getResString(rb, "l_LOCK");
		
		// This line and the next read the same key, so L_DELETE_SELECTED and L_SO_DELETE_SELECTED
		// always hold the same text. To word them differently, the second one needs its own key,
		// both in its call and in the bundle.
		L_DELETE_SELECTED = getResString(rb, "L_DELETE_SELECTED");
		L_SO_DELETE_SELECTED = getResString(rb, "L_DELETE_SELECTED");
		L_SHOW_ALL_VALUES = getResString(rb, "L_SHOW_ALL_VALUES");
		L_SHOW_ONLY_FAVORITES = getResString(rb, "L_SHOW_ONLY_FAVORITES");
		L_TOOTH_NUMBER = getResString(rb, "L_TOOTH_NUMBER");
		L_ROTATION_TAB_TITLE = getResString(rb, "L_ROTATION_TAB_TITLE");
		L_SLEEVE_TAB_TITLE = getResString(rb, "L_SLEEVE_TAB_TITLE");
		L_DEFAULT_COLORS = getResString(rb, "L_DEFAULT_COLORS");
		L_IMAGE_ADJUSTMENTS = getResString(rb, "L_IMAGE_ADJUSTMENTS");
		L_HORIZONTAL_LENGTH = getResString(rb, "L_HORIZONTAL_LENGTH");
		L_VERTICAL_LENGTH = getResString(rb, "L_VERTICAL_LENGTH");
		
		L_TEXT = getResString(rb, "L_TEXT");
		L_ARROW = getResString(rb, "L_ARROW");
		L_SQUARE = getResString(rb, "L_SQUARE");
		L_ELLIPSE = getResString(rb, "L_ELLIPSE");
		L_CUBE = getResString(rb, "L_CUBE");
		L_ELLIPSOID = getResString(rb, "L_ELLIPSOID");
		L_CIRCLE = getResString(rb, "L_CIRCLE");
		L_DRAW = getResString(rb, "L_DRAW");
		L_LINE = getResString(rb, "L_LINE");
		L_HORIZ_LINE = getResString(rb, "L_HORIZ_LINE");
		L_VERT_LINE = getResString(rb, "L_VERT_LINE");
		L_ANGLE = getResString(rb, "L_ANGLE");
		L_RECTANGLE = getResString(rb, "L_RECTANGLE");
		
		L_BROWSER_GRID_WITH_CATEGORY = getResString(rb, "L_BROWSER_GRID_WITH_CATEGORY");
		L_BROWSER_IMAGE_TAGS = getResString(rb, "L_BROWSER_IMAGE_TAGS");
		L_BROWSER_SMALL_HEADINGS = getResString(rb, "L_BROWSER_SMALL_HEADINGS");
		L_BROWSER_SHOW_ZOOM = getResString(rb, "L_BROWSER_SHOW_ZOOM");
		
		L_TRANSPARENCY = getResString(rb, "L_TRANSPARENCY");
		L_LOCK_SILHOUETTE = getResString(rb, "L_LOCK_SILHOUETTE");
		TIP_LOCK_SILHOUETTE = getResString(rb, "TIP_LOCK_SILHOUETTE");
		
		L_IMAGE_EXPORT = getResString(rb, "L_IMAGE_EXPORT");
		L_STL_EXPORT = getResString(rb, "L_STL_EXPORT");
		L_CADCAM_EXPORT = getResString(rb, "L_CADCAM_EXPORT");
		L_CLOUD_EXPORT = getResString(rb, "L_CLOUD_EXPORT");
		L_IROMEXIS_EXPORT = getResString(rb, "L_IROMEXIS_EXPORT");
		L_IMAGES = getResString(rb, "L_IMAGES");
		L_DESIGN = getResString(rb, "L_DESIGN");
		L_OTHER_IMAGES_STR = getResString(rb, "L_OTHER_IMAGES_STR");
		L_SMILEDESIGNPROJECT = getResString(rb, "L_SMILEDESIGNPROJECT");
		L_SMILEDESIGN_REPORT = getResString(rb, "L_SMILEDESIGN_REPORT");
		L_BEFORE_AFTER_IMAGES = getResString(rb, "L_BEFORE_AFTER_IMAGES");
		L_SMILE_DESIGN = getResString(rb, "L_SMILE_DESIGN");
		L_TOOTH_MEASUREMENTS = getResString(rb, "L_TOOTH_MEASUREMENTS");
		L_ALIGNMENT = getResString(rb, "L_ALIGNMENT");
		L_TEETH = getResString(rb, "L_TEETH");
		L_SMILEAREA = getResString(rb, "L_SMILEAREA");
		L_IO_IMAGE_IMPORT = getResString(rb, "L_IO_IMAGE_IMPORT");
		L_SHOW_TEETH = getResString(rb, "L_SHOW_TEETH");
		L_VIEW_INTRATORAL = getResString(rb, "L_VIEW_INTRATORAL");
		L_VIEW_SMILEAREA = getResString(rb, "L_VIEW_SMILEAREA");
		L_SIMULATION = getResString(rb, "L_SIMULATION");
		L_SMILEDESIGN = getResString(rb, "L_SMILEDESIGN");
		L_TEETH_TRANSPARENCY = getResString(rb, "L_TEETH_TRANSPARENCY");
		L_SIMULATION_TRANSPARENCY = getResString(rb, "L_SIMULATION_TRANSPARENCY");
		L_SIMULATION_COLOR = getResString(rb, "L_SIMULATION_COLOR");
		L_INTRAORAL_TRANSPARENCY = getResString(rb, "L_INTRAORAL_TRANSPARENCY");
		L_DEFAULT_SETTINGS = getResString(rb, "L_DEFAULT_SETTINGS");
		L_FINISH = getResString(rb, "L_FINISH");
		L_CONFIRM = getResString(rb, "L_CONFIRM");
		
		L_STANDARD = getResString(rb, "L_STANDARD");
		L_TEETH_STANDARD = getResString(rb, "L_TEETH_STANDARD");
		L_OVAL = getResString(rb, "L_OVAL");
		L_TEETH_OVAL = getResString(rb, "L_TEETH_OVAL");
		L_RECTANGULAR = getResString(rb, "L_RECTANGULAR");
		L_TEETH_RECTANGULAR = getResString(rb, "L_TEETH_RECTANGULAR");
		L_TRIANGULAR = getResString(rb, "L_TRIANGULAR");
		L_TEETH_TRIANGULAR = getResString(rb, "L_TEETH_TRIANGULAR");
		L_TEETH_SQUARE = getResString(rb, "L_TEETH_SQUARE");
		
		L_TEETH_SHADES = getResString(rb, "L_TEETH_SHADES");
		L_TOOTH_SHADE = getResString(rb, "L_TOOTH_SHADE");
		L_SELECTED_SHADE = getResString(rb, "L_SELECTED_SHADE");
		L_COMMENTS = getResString(rb, "L_COMMENTS");
		TIP_NAME = getResString(rb, "TIP_NAME");
		L_CLINIC = getResString(rb, "L_CLINIC");
		L_CLINIC_NAME = getResString(rb, "L_CLINIC_NAME");
		L_CLINIC_EMAIL = getResString(rb, "L_CLINIC_EMAIL");
		L_CLINIC_INFO = getResString(rb, "L_CLINIC_INFO");
		L_CONTACT_NAME = getResString(rb, "L_CONTACT_NAME");
		
		L_PATIENT = getResString(rb, "L_PATIENT");
		L_PATIENT_INFO = getResString(rb, "L_PATIENT_INFO");
		L_PATIENT_ID = getResString(rb, "L_PATIENT_ID");
		L_PATIENT_AGE = getResString(rb, "L_PATIENT_AGE");
		L_PATIENT_GENDER = getResString(rb, "L_PATIENT_GENDER");
		L_TOOTH_NUMBER_FDI = getResString(rb, "L_TOOTH_NUMBER_FDI");
		L_TOOTH_NUMBER_ADA = getResString(rb, "L_TOOTH_NUMBER_ADA");
		L_TOOTH_RATIO_FDI22ADA10 = getResString(rb, "L_TOOTH_RATIO_FDI22ADA10");
		L_TOOTH_RATIO_WIDTH_HEIGHT = getResString(rb, "L_TOOTH_RATIO_WIDTH_HEIGHT");
		L_WIDTH = getResString(rb, "L_WIDTH");
		L_SHADE = getResString(rb, "L_SHADE");
		
		L_SAVE_TO_PDF_FILE = getResString(rb, "L_SAVE_TO_PDF_FILE");
		L_SMILEDESIGN_CREATE_REPORT = getResString(rb, "L_SMILEDESIGN_CREATE_REPORT");
		L_SMILEDESIGN_REPORT_EXPORT_PANEL_TITLE = getResString(rb, "L_SMILEDESIGN_REPORT_EXPORT_PANEL_TITLE");
		L_SMILEDESIGN_REPLACE_EXISTING_SILHOUETTE = getResString(rb, "L_SMILEDESIGN_REPLACE_EXISTING_SILHOUETTE");
		
		L_MIRROR_TOOTH_TO_ANOTHER = getResString(rb, "L_MIRROR_TOOTH_TO_ANOTHER");
		L_MIRROR_TEETH_TO_OPPOSITE_SIDE = getResString(rb, "L_MIRROR_TEETH_TO_OPPOSITE_SIDE");
		L_HIDE_TOOTH = getResString(rb, "L_HIDE_TOOTH");
		L_SHOW_TOOTH = getResString(rb, "L_SHOW_TOOTH");
		L_SHOW_ALL_TEETH = getResString(rb, "L_SHOW_ALL_TEETH");
		L_HIDE_ALL_OTHER_TEETH = getResString(rb, "L_HIDE_ALL_OTHER_TEETH");
		L_SHOW_PROPORTIONS_WIDTH_HEIGHT = getResString(rb, "L_SHOW_PROPORTIONS_WIDTH_HEIGHT");
		L_SHOW_PROPORTIONS_FDI22 = getResString(rb, "L_SHOW_PROPORTIONS_FDI22");
		L_RESET_TOOTH = getResString(rb, "L_RESET_TOOTH");
		L_RESET_ALL_TEETH = getResString(rb, "L_RESET_ALL_TEETH");
		
		L_SAVE_DESIGN_TO_LIBRARY = getResString(rb, "L_SAVE_DESIGN_TO_LIBRARY");
		L_NAME_FOR_DESIGN = getResString(rb, "L_NAME_FOR_DESIGN");
		L_SAVE_DESIGN = getResString(rb, "L_SAVE_DESIGN");
		L_GIVE_NAME_FOR_DESIGN = getResString(rb, "L_GIVE_NAME_FOR_DESIGN");
		L_DESIGN_ALREADY_EXISTS = getResString(rb, "L_DESIGN_ALREADY_EXISTS");
		L_LOAD_DESIGN_FROM_FILE = getResString(rb, "L_LOAD_DESIGN_FROM_FILE");
		L_TEETH_LIBRARY = getResString(rb, "L_TEETH_LIBRARY");
		L_DELETE_DESIGN_FROM_LIBRARY = getResString(rb, "L_DELETE_DESIGN_FROM_LIBRARY");
		
		L_CREATE_REPORT = getResString(rb, "L_CREATE_REPORT");
		L_CLONE_BRUSH = getResString(rb, "L_CLONE_BRUSH");
		L_SNAPSHOT_TO_CLIPBOARD = getResString(rb, "L_SNAPSHOT_TO_CLIPBOARD");
		
		L_REPLACE_FILE_CONFIRMATION = getResString(rb, "L_REPLACE_FILE_CONFIRMATION");
		L_FILE_CANT_DELETE = getResString(rb, "L_FILE_CANT_DELETE");
		L_CANT_WRITE_REPORT_TO_FILE = getResString(rb, "L_CANT_WRITE_REPORT_TO_FILE");
		L_CANT_CREATE_SD_REPORT = getResString(rb, "L_CANT_CREATE_SD_REPORT");
		L_SD_IMAGE_MATCH_DLG_TEXT = getResString(rb, "L_SD_IMAGE_MATCH_DLG_TEXT");
		L_IMAGE_MATCH = getResString(rb, "L_IMAGE_MATCH");
		
		L_PRESS_ESC_TO_RETURN = getResString(rb, "L_PRESS_ESC_TO_RETURN");
		L_CREATE_TEETH_SILHOUETTES_FIRST = getResString(rb, "L_CREATE_TEETH_SILHOUETTES_FIRST");
		L_SILHOUETTES = getResString(rb, "L_SILHOUETTES");
		L_DELETE_SELECTED_SILHOUETTE = getResString(rb, "L_DELETE_SELECTED_SILHOUETTE");
		
		L_HIGHLIGHTS = getResString(rb, "L_HIGHLIGHTS");
		L_WHITENING = getResString(rb, "L_WHITENING");
		L_LIP_SHADOW = getResString(rb, "L_LIP_SHADOW");
		L_OPACITY_SHADOW = getResString(rb, "L_OPACITY_SHADOW");
		L_SMILEDESIGN_DELETE_SMILEAREA = getResString(rb, "L_SMILEDESIGN_DELETE_SMILEAREA");
		
		L_SCAN_AND_DESIGN = getResString(rb, "L_SCAN_AND_DESIGN");
		L_SCAN_ONLY = getResString(rb, "L_SCAN_ONLY");
		L_NEW_SCAN = getResString(rb, "L_NEW_SCAN");
		L_CONTINUE_SCANNING = getResString(rb, "L_CONTINUE_SCANNING");
		MSG_CONTINUE_SCAN = getResString(rb, "MSG_CONTINUE_SCAN");
		TIP_SCAN_AND_DESIGN = getResString(rb, "TIP_SCAN_AND_DESIGN");
		TIP_SCAN_ONLY = getResString(rb, "TIP_SCAN_ONLY");
		TIP_START_MODEL_ANALYSER_SCAN = getResString(rb, "TIP_START_MODEL_ANALYSER_SCAN");
		
		L_GUIDED_SURGERY_KIT = getResString(rb, "L_GUIDED_SURGERY_KIT");
		L_OUTER_DIAMETER = getResString(rb, "L_OUTER_DIAMETER");
		L_INNER_DIAMETER = getResString(rb, "L_INNER_DIAMETER");
		L_DRILL_KEY_HEIGHT = getResString(rb, "L_DRILL_KEY_HEIGHT");
		L_DISTANCE_TO_IMPLANT = getResString(rb, "L_DISTANCE_TO_IMPLANT");
		L_DISTANCE_TO_PIN = getResString(rb, "L_DISTANCE_TO_PIN");
		L_TOTAL_DRILL_LENGTH = getResString(rb, "L_TOTAL_DRILL_LENGTH");
		L_SELECT_KIT = getResString(rb, "L_SELECT_KIT");
		L_SELECT_SLEEVE = getResString(rb, "L_SELECT_SLEEVE");
		// The before/after text is split over keys _1 and _2, each kept in its own field.
		L_BEFORE_AFTER_TOOLTIP_1 = getResString(rb, "L_BEFORE_AFTER_TOOLTIP_1");
		L_BEFORE_AFTER_TOOLTIP_2 = getResString(rb, "L_BEFORE_AFTER_TOOLTIP_2");
		
		L_FULLSCREENMODE_CONTROL_MESSAGE = getResString(rb, "L_FULLSCREENMODE_CONTROL_MESSAGE");
		L_FULLSCREENMODE_TOOLBAR_TITLE = getResString(rb, "L_FULLSCREENMODE_TOOLBAR_TITLE");
		L_FULLSCREENMODE_TOOLTIP = getResString(rb, "L_FULLSCREENMODE_TOOLTIP");
		
		L_IMAGE_ALIGNTOOL_ROTATE_MESSAGE = getResString(rb, "L_IMAGE_ALIGNTOOL_ROTATE_MESSAGE");
		L_IMAGE_ALIGNTOOL_ALIGN_MESSAGE = getResString(rb, "L_IMAGE_ALIGNTOOL_ALIGN_MESSAGE");
		L_ROTATE = getResString(rb, "L_ROTATE");
		L_ALIGN = getResString(rb, "L_ALIGN");
		L_RESET = getResString(rb, "L_RESET");
		
		L_ROTATE_AND_CROP_TITLE = getResString(rb, "L_ROTATE_AND_CROP_TITLE");
		
		L_FILTER_EXTENT = getResString(rb, "L_FILTER_EXTENT");
		L_FILTER_STRENGTH = getResString(rb, "L_FILTER_STRENGTH");
		
		L_ATTACHMENT_COMMENT = getResString(rb, "L_ATTACHMENT_COMMENT");
		ERR_ATTACHMENT_NO_FILE = getResString(rb, "ERR_ATTACHMENT_NO_FILE");
		ERR_ATTACHMENT_INACTIVATE = getResString(rb, "ERR_ATTACHMENT_INACTIVATE");
		MSG_ATTACHMENT_INACTIVATE = getResString(rb, "MSG_ATTACHMENT_INACTIVATE");
		L_ATTACHMENT_FILE_NAME = getResString(rb, "L_ATTACHMENT_FILE_NAME");
		L_ATTACHMENT_FORMAT = getResString(rb, "L_ATTACHMENT_FORMAT");
		L_ATTACHMENT_FILE_DATE = getResString(rb, "L_ATTACHMENT_FILE_DATE");
		L_ATTACHMENT_ATTACHMENT_DATE = getResString(rb, "L_ATTACHMENT_ATTACHMENT_DATE");
		L_ATTACHMENT_ATTACHED_BY = getResString(rb, "L_ATTACHMENT_ATTACHED_BY");
		L_ATTACHMENT_SELECT_FILE = getResString(rb, "L_ATTACHMENT_SELECT_FILE");
		
		L_BROWSER_DONT_CLOSE_OPEN_IMAGES = getResString(rb, "L_BROWSER_DONT_CLOSE_OPEN_IMAGES");
		L_BROWSER_OPTIONS_CATEGORIES = getResString(rb, "L_BROWSER_OPTIONS_CATEGORIES");
		
		ERR_ATTACHMENT_TOO_LARGE = getResString(rb, "ERR_ATTACHMENT_TOO_LARGE");
		ERR_ATTACHMENT_WRONG_TYPE = getResString(rb, "ERR_ATTACHMENT_WRONG_TYPE");
		ERR_ATTACHMENT_READ = getResString(rb, "ERR_ATTACHMENT_READ");
		ERR_ATTACHMENT_PROCESS = getResString(rb, "ERR_ATTACHMENT_PROCESS");
		
		L_DSD_ERROR_SEND_STL_DICOM_FAILED = getResString(rb, "L_DSD_ERROR_SEND_STL_DICOM_FAILED");
		L_DSD_ERROR_SEND_PLY_DICOM_FAILED = getResString(rb, "L_DSD_ERROR_SEND_PLY_DICOM_FAILED");
		L_DSD_ERROR_CREATE_DICOM_FILE = getResString(rb, "L_DSD_ERROR_CREATE_DICOM_FILE");
		L_DSD_ONLY_ONE_MODEL_VISIBLE = getResString(rb, "L_DSD_ONLY_ONE_MODEL_VISIBLE");
		L_DSD_STORE_FITTED_MODEL = getResString(rb, "L_DSD_STORE_FITTED_MODEL");
		L_DSD_STORE_AS_STL = getResString(rb, "L_DSD_STORE_AS_STL");
		L_DSD_STORE_AS_PLY = getResString(rb, "L_DSD_STORE_AS_PLY");
		L_DSD_CROP_EMPTY_SPACE_FROM_VOLUME = getResString(rb, "L_DSD_CROP_EMPTY_SPACE_FROM_VOLUME");
		L_DSD_ADVANCED_OPTIONS = getResString(rb, "L_DSD_ADVANCED_OPTIONS");
		L_DSD_STORE_AS_DICOM_STL = getResString(rb, "L_DSD_STORE_AS_DICOM_STL");
		L_DSD_STORE_AS_DICOM_PLY = getResString(rb, "L_DSD_STORE_AS_DICOM_PLY");
		
		L_NO_PATIENT_SELECTED = getResString(rb, "L_NO_PATIENT_SELECTED");
		MSG_SELECT_PATIENT_FIRST = getResString(rb, "MSG_SELECT_PATIENT_FIRST");
		
		L_INVALID_DATA_TYPE = getResString(rb, "L_INVALID_DATA_TYPE");
		MSG_OPEN_CBCT = getResString(rb, "MSG_OPEN_CBCT");
		
		L_SELECT_WIZARD = getResString(rb, "L_SELECT_WIZARD");
		L_IMPLANT_PLANNING_WIZARD = getResString(rb, "L_IMPLANT_PLANNING_WIZARD");
		
		T_OPEN_IMAGE = getResString(rb, "T_OPEN_IMAGE");
		T_MAP_STL = getResString(rb, "T_MAP_STL");
		T_BRING_STL_CROWN = getResString(rb, "T_BRING_STL_CROWN");
		T_SELECT_IMPLANT = getResString(rb, "T_SELECT_IMPLANT");
		T_ADJUST_POSITION = getResString(rb, "T_ADJUST_POSITION");
		
		L_SELECT_DATA = getResString(rb, "L_SELECT_DATA");
		L_SELECT_MODEL = getResString(rb, "L_SELECT_MODEL");
		L_SELECT_MAPPING_POINTS = getResString(rb, "L_SELECT_MAPPING_POINTS");
		L_CHECK_FIT = getResString(rb, "L_CHECK_FIT");
		L_USE_EXISTING_MATCH = getResString(rb, "L_USE_EXISTING_MATCH");
		L_DRAW_PANORAMIC_CURVE = getResString(rb, "L_DRAW_PANORAMIC_CURVE");
		L_CHOOSE_IMPLANT = getResString(rb, "L_CHOOSE_IMPLANT");
		L_IMPLANT_CENTRIC_VIEW = getResString(rb, "L_IMPLANT_CENTRIC_VIEW");
		L_CONTINUE_TO_GUIDE_DESIGN = getResString(rb, "L_CONTINUE_TO_GUIDE_DESIGN");
		
		L_SMILE_DESIGN_WIZARD = getResString(rb, "L_SMILE_DESIGN_WIZARD");
		
		T_IMPORT_SMILE = getResString(rb, "T_IMPORT_SMILE");
		T_ALIGN_AND_CROP = getResString(rb, "T_ALIGN_AND_CROP");
		T_CALIBRATE = getResString(rb, "T_CALIBRATE");
		T_SILHOUETTE = getResString(rb, "T_SILHOUETTE");
		T_SMILE_AREA = getResString(rb, "T_SMILE_AREA");
		T_PHOTOREALISM = getResString(rb, "T_PHOTOREALISM");
		T_COMPARISON = getResString(rb, "T_COMPARISON");
		T_CREATE_REPORT = getResString(rb, "T_CREATE_REPORT");
		
		L_DRAG_DOTS = getResString(rb, "L_DRAG_DOTS");
		L_CALIBRATE_IMAGE = getResString(rb, "L_CALIBRATE_IMAGE");
		L_SELECT_SILHOUETTE = getResString(rb, "L_SELECT_SILHOUETTE");
		L_ADD_DOTS = getResString(rb, "L_ADD_DOTS");
		L_MOVE_SD_SLIDERS = getResString(rb, "L_MOVE_SD_SLIDERS");
		L_SHOW_COMPARISON = getResString(rb, "L_SHOW_COMPARISON");
		L_CREATE_SD_REPORT = getResString(rb, "L_CREATE_SD_REPORT");
		
		M_SELECT_CADCAM_CASE_FOR_EXPORT = getResString(rb, "M_SELECT_CADCAM_CASE_FOR_EXPORT");
		
		L_FILTER_BY_TOOTH_NUMBER = getResString(rb, "L_FILTER_BY_TOOTH_NUMBER");
		L_FILTER_BY_DATE = getResString(rb, "L_FILTER_BY_DATE");
		
		ERR_UNABLE_TO_MOVE_STUDIES = getResString(rb, "ERR_UNABLE_TO_MOVE_STUDIES");
		MSG_MOVE_INDIVIDUAL_IMAGES = getResString(rb, "MSG_MOVE_INDIVIDUAL_IMAGES");
		ERR_WORKLIST_QUERY_NO_RESULTS = getResString(rb, "ERR_WORKLIST_QUERY_NO_RESULTS");
		MSG_WORKLIST_QUERY_NO_RESULTS = getResString(rb, "MSG_WORKLIST_QUERY_NO_RESULTS");
		MSG_WORKLIST_NOT_CONFIGURED = getResString(rb, "MSG_WORKLIST_NOT_CONFIGURED");
		L_GO_TO_PATIENT = getResString(rb, "L_GO_TO_PATIENT");				
		
		TIP_ROTATE_LEFT = getResString(rb, "TIP_ROTATE_LEFT");
		TIP_ROTATE_RIGHT = getResString(rb, "TIP_ROTATE_RIGHT");
		TIP_MIRROR_VERTICAL = getResString(rb, "TIP_MIRROR_VERTICAL");
		TIP_MIRROR_HORIZONTAL = getResString(rb, "TIP_MIRROR_HORIZONTAL");
		TIP_FREE_ROTATE = getResString(rb, "TIP_FREE_ROTATE");
		L_APPLY_ALL = getResString(rb, "L_APPLY_ALL");				
		
		L_CADCAM_SCAN = getResString(rb, "L_CADCAM_SCAN");		
		L_CADCAM_MARGIN = getResString(rb, "L_CADCAM_MARGIN");				
		L_CADCAM_ANALYSE = getResString(rb, "L_CADCAM_ANALYSE");		
		L_CADCAM_SIMULATION = getResString(rb, "L_CADCAM_SIMULATION");				
		L_CADCAM_SEND = getResString(rb, "L_CADCAM_SEND");		
		L_CADCAM_DESIGN = getResString(rb, "L_CADCAM_DESIGN");				
		L_CADCAM_MILL = getResString(rb, "L_CADCAM_MILL");
		MSG_MARGIN_VIEW_NOT_AVAILABLE = getResString(rb, "MSG_MARGIN_VIEW_NOT_AVAILABLE");
		
		MSG_RESTART_ROMEXIS = getResString(rb, "MSG_RESTART_ROMEXIS");
		MSG_RESTART_ROMEXIS_IF_PROBLEM_OCCURS_AGAIN = getResString(rb, "MSG_RESTART_ROMEXIS_IF_PROBLEM_OCCURS_AGAIN");
		L_PLANCAD_TERMINATED_UNEXPECTEDLY = getResString(rb, "L_PLANCAD_TERMINATED_UNEXPECTEDLY");
		MSG_CONTINUE_SCANNING_AFTER_RESTART = getResString(rb, "MSG_CONTINUE_SCANNING_AFTER_RESTART");
		MSG_TRY_CONTINUE_SCANNING = getResString(rb, "MSG_TRY_CONTINUE_SCANNING");
		L_FAILED_PROCESSING_PLANCAD_OUTPUT = getResString(rb, "L_FAILED_PROCESSING_PLANCAD_OUTPUT");
		L_FAILED_SAVING_SCAN_DATA = getResString(rb, "L_FAILED_SAVING_SCAN_DATA");
		MSG_SCAN_DATA_RECOVERY = getResString(rb, "MSG_SCAN_DATA_RECOVERY");
		L_UNABLE_TO_CLOSE_SCANNING_SW = getResString(rb, "L_UNABLE_TO_CLOSE_SCANNING_SW");
		MSG_ENSURE_SCANNER_IS_SWITCHED_OFF = getResString(rb, "MSG_ENSURE_SCANNER_IS_SWITCHED_OFF");
		L_UNABLE_TO_LAUNCH_SCANNING_SW = getResString(rb, "L_UNABLE_TO_LAUNCH_SCANNING_SW");
		MSG_ANOTHER_SCANNING_SW_PROCESS_RUNNING = getResString(rb, "MSG_ANOTHER_SCANNING_SW_PROCESS_RUNNING");				
		
		TIP_LAUNCH_EXTERNAL_PORTAL = getResString(rb, "TIP_LAUNCH_EXTERNAL_PORTAL");
		L_TB_3DH_LAUNCH_EXTERNAL_PORTAL = getResString(rb, "L_TB_3DH_LAUNCH_EXTERNAL_PORTAL");
		M_EXTERNAL_PORTAL_LAUNCH_ERROR = getResString(rb, "M_EXTERNAL_PORTAL_LAUNCH_ERROR");
		
		L_SHOW_INACTIVATED_IMAGES = getResString(rb, "L_SHOW_INACTIVATED_IMAGES");

		// L_SEGMENTED_OBJECTS is declared near the top with the other display labels but is only
		// assigned here. This still counts as the single required assignment for that blank final.
		L_SEGMENTED_OBJECTS = getResString(rb, "L_SEGMENTED_OBJECTS");
		
		// Tooth parts and bone levels as tooltips for tabs in segmentation panel
		TIP_TOOTH_PARTS = getResString(rb, "TIP_TOOTH_PARTS");
		TIP_BONE_LEVELS = getResString(rb, "TIP_BONE_LEVELS");
		
		// These are the last texts read. The block then creates the empty cursor cache, and no
		// further bundle access happens during initialization.
		L_PATHOLOGY = getResString(rb, "L_PATHOLOGY");
		L_NON_PATHOLOGY = getResString(rb, "L_NON_PATHOLOGY");
		
	
		// Hashtable to hold cursor references to save loading of them by class reference
		m_Cursors = new Hashtable<String, Cursor>();		
	}
	
	/**
	 * Uses the same bundle base name as the static block, giving callers access to keys that have
	 * no field here. Unlike the fields, this makes a fresh RxRes.getResBundle call every time;
	 * whether that returns a cached object is up to RxRes.
	 */
	public static ResourceBundle getResourceBundle()
	{
		return RxRes.getResBundle("belsatec.res.img.ResImg");	
	}
	
	/**
	 * All Swing icon loading goes through ImageFactory. These URL overloads pass their arguments
	 * on unchanged, so caching and dark-variant handling are whatever ImageFactory does with them.
	 */
	public static ImageIcon loadIcon(URL iconPath)
	{
		return ImageFactory.loadIcon(iconPath);
	}
	/**
	 * Same as the one-argument form, but the caller decides whether ImageFactory should cache the
	 * result.
	 */
	public static ImageIcon loadIcon(URL iconPath, boolean cache)
	{
		return ImageFactory.loadIcon(iconPath, cache);
	}
	/**
	 * Adds the dark flag. The String overload with a dark flag below calls this same ImageFactory
	 * method with cache fixed to true.
	 */
	public static ImageIcon loadIcon(URL iconPath, boolean cache, boolean dark)
	{
		return ImageFactory.loadIcon(iconPath, cache, dark);
	}	
	/**
	 * Resolves iconName through ResImg.class.getResource. A plain name such as zoom.png is looked
	 * up in this class's package directory, belsatec/res/img, while a name starting
	 * with a slash is looked up from the class path root. If no resource exists, getResource
	 * returns null, and that null is what ImageFactory receives.
	 */
	public static ImageIcon loadIcon(String iconName)
	{
		return ImageFactory.loadIcon(ResImg.class.getResource(iconName));
	}
	/**
	 * Resolves the name the same way as the one-argument form, but always asks ImageFactory to
	 * cache and passes the dark flag through. No String overload turns caching off.
	 */
	public static ImageIcon loadIcon(String iconName, boolean dark)
	{
		return ImageFactory.loadIcon(ResImg.class.getResource(iconName), true, dark);
	}
	/**
	 * Unlike the other loaders, this builds a JavaFX Image straight from a resource stream without
	 * ImageFactory, and it tries variant files whose names are derived from strIconName. The name
	 * must contain a dot. Only the part before the first dot and the part between the first and
	 * second dots are used, so for a.b.png the variants are built from a and b.
	 */
	public static Image loadFxIcon(String strIconName, boolean dark)
	{
		Image i = null;
		// split takes a regular expression, so the dot is escaped to split on a literal dot. For
		// zoom.png this gives {zoom, png}. For a name with no dot the array has one element, and
		// strs[1] below throws ArrayIndexOutOfBoundsException.
		String[] strs = strIconName.split("\\.");
		// The non-dark path tries only the double-resolution file and then the name as given; it
		// never looks for _OnDark files.
		if(!dark)
		{
			String name =strs[0]+"@2x."+strs[1];
			InputStream is = ResImg.class.getResourceAsStream(name);
			// A missing @2x file is logged at debug level with the name that was tried, and the
			// plain name is used instead. If that is missing too, is stays null and is still
			// passed to the Image constructor.
			if(is==null)
			{
				RxLogWriter.LOG.debug("FAILED:"+name);
				is = ResImg.class.getResourceAsStream(strIconName);
			}
			// Returns straight from this branch, so the local i is used only by the dark branch.
			return new Image(is);
		}
		else
		{
			InputStream is = ResImg.class.getResourceAsStream(strs[0]+"_OnDark@2x."+strs[1]);
			if(is==null)
				is = ResImg.class.getResourceAsStream(strs[0]+"_OnDark."+strs[1]);
			if(is==null)
				is = ResImg.class.getResourceAsStream(strIconName);
			// The stream from whichever name matched is decoded here. If none of the three names
			// existed, is is null at this point, as in the light path.
			i = new Image(is);
			i.getWidth();
			i.getHeight();
		
		}			
		// Reached only from the dark branch, where i was assigned by a constructor, so this never
		// returns the initial null.
		return i;
	}
	/**
	 * Turns an icon into a plain AWT image, with the same name resolution as loadIcon(String).
	 */
	public static java.awt.Image loadImage(String imageName)
	{
		ImageIcon icon = loadIcon(imageName);
		java.awt.Image image = null;

		// A null icon gives a null image rather than an exception, and getCursor relies on this to
		// skip cursor creation for a missing file.
		if(icon!=null)
			image = icon.getImage();
		return image;
	}
	// Loads and caches a cursor, if the cursor exists in the cache it's given 
	// instead, returns null if no cursor found/loaded
	public static Cursor getCursor(String filename)
	{

		// See if the cursor already exists
		Cursor c = m_Cursors.get(filename);
		// A cache hit returns the stored instance, so repeated requests for one file get the same
		// Cursor object and its image is loaded only once. Files that failed earlier always miss,
		// since failures are never stored, so a missing file is retried on every call.
		if(c != null)
			return c;

		// Load cursor image
		java.awt.Image image = loadImage(filename);

		// Create cursor
		Cursor cursor = null;
		// Without an image, no cursor is made, and the method falls through to return null.
		if(image != null)
		{
			// getWidth(null) and getHeight(null) return -1 while the size isn't known yet. Java
			// integer division gives -1/2 = 0, so in that case the hotspot lands at the top-left
			// corner.
			int w = image.getWidth(null);
			int h = image.getHeight(null);
			// The hotspot is the image centre, found by integer division: a 32 by 32 image gives
			// (16, 16), and a 31 by 31 image gives (15, 15). The file name is also used as the
			// cursor's name.
			cursor = Toolkit.getDefaultToolkit().createCustomCursor(image, new Point(w/2, h/2), filename);        						
		}

		// Save to cache and return; Hashtable does not accept null values
		if(cursor != null)
			m_Cursors.put(filename, cursor);
		// Returns null when the file couldn't be loaded. Callers must handle that, since nothing
		// here substitutes a default cursor.
		return cursor;
	}
	// This class is not for instantiation
	private ResImg()
	{
	}

}
