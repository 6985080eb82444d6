/*
 * Names the image resources of this package and loads them as Swing icons or AWT images. Every
 * loadIcon overload delegates to ImageFactory. The String overloads first resolve the name with
 * RxLibImg.class.getResource, so a bare name such as "icon_stl.png" is looked up relative to this
 * class's package. The @2x constants and the scale flag select double-resolution variants of the
 * same files, and loadImage builds on the one-argument loadIcon to unwrap the icon. The class
 * holds no state and cannot be instantiated.
 */
package sellemex.res.img;

import java.awt.Image;
import java.net.URL;

import javax.swing.ImageIcon;

import cyrerex.ImageFactory;

import ralradex.tools.RxRes;

public class RxLibImg extends RxRes {

    /**
     * These constants are bare file names. Pass them to the String overloads, not the URL ones,
     * which expect a location the caller has already resolved.
     */
    public static final String I_IMPLANT_30 = "implant_height_30.png";
    public static final String I_IMPLANT_60 = "implant_height_60.png";
    public static final String I_IMPLANT_120 = "implant_height_120.png";

    public static final String I_PROFACE = "icon_proface.png";

    public static final String I_STL = "icon_stl.png";

    public static final String I_NO_PREVIEW = "icon_no_preview.png";
    public static final String I_NO_PREVIEW_DARKER = "icon_no_preview_darker.png";
    public static final String I_CADCAM_SUBTYPE_UPPER = "icon_cadcam_subtype_upper.png";
    public static final String I_CADCAM_SUBTYPE_LOWER = "icon_cadcam_subtype_lower.png";
    public static final String I_CADCAM_SUBTYPE_SCANBODY_UPPER = "icon_cadcam_subtype_scanbody_upper.png";
    public static final String I_CADCAM_SUBTYPE_SCANBODY_LOWER = "icon_cadcam_subtype_scanbody_lower.png";
    public static final String I_CADCAM_SUBTYPE_BUCCAL = "icon_cadcam_subtype_buccal.png";
    public static final String I_CADCAM_SUBTYPE_OPENBITE = "icon_cadcam_subtype_openbite.png";
    public static final String I_CADCAM_RESTORATION = "icon_cadcam_restoration.png";
    public static final String I_ATTACHMENT = "icon_attachment2.png";
    public static final String I_CADCAM_CASE = "icon_cadcam.png";
    public static final String I_CADCAM_ORDER_PDF = "i_generate_pdf.png";
    public static final String ICON_CAMERA = "i_camera_primary.png";
    public static final String ICON_CAMERA_S = "i_camera_selected.png";

    public static final String TAG_LOCKED = "i_tag_locked.png";
    public static final String TAG_4D = "i_tag_4d.png";
    public static final String TAG_ARCHIVED = "i_tag_archived.png";
    public static final String TAG_CADCAM = "i_tag_cadcam.png";
    public static final String TAG_CEPH = "i_tag_ceph.png";
    public static final String TAG_DIAGNOSE = "i_tag_diagnose.png";
    public static final String TAG_IOSCAN = "i_tag_io.png";
    public static final String TAG_MODELS = "i_tag_models.png";
    public static final String TAG_SMILE = "i_tag_smile.png";
    public static final String TAG_SNAPSHOT = "i_tag_snapshot.png";
    public static final String TAG_STACK = "i_tag_stack.png";
    public static final String TAG_STUDY = "i_tag_study.png";
    public static final String TAG_TOOTH = "i_tag_tooth.png";
    public static final String TAG_3DVOLUME = "i_tag_volume.png";
    public static final String TAG_VSP = "i_tag_vsp.png";
    public static final String TAG_SECOND_OPINION = "i_tag_ai.png";
    public static final String TAG_SMART = "i_tag_smart.png";

    public static final String TAG_4D_2x = "i_tag_4d@2x.png";
    public static final String TAG_ARCHIVED_2x = "i_tag_archived@2x.png";
    public static final String TAG_CADCAM_2x = "i_tag_cadcam@2x.png";
    public static final String TAG_CEPH_2x = "i_tag_ceph@2x.png";
    public static final String TAG_DIAGNOSE_2x = "i_tag_diagnose@2x.png";
    public static final String TAG_IOSCAN_2x = "i_tag_io@2x.png";
    public static final String TAG_MODELS_2x = "i_tag_models@2x.png";
    public static final String TAG_SMILE_2x = "i_tag_smile@2x.png";
    public static final String TAG_SNAPSHOT_2x = "i_tag_snapshot@2x.png";
    public static final String TAG_STACK_2x = "i_tag_stack@2x.png";
    public static final String TAG_STUDY_2x = "i_tag_study@2x.png";
    public static final String TAG_TOOTH_2x = "i_tag_tooth@2x.png";
    public static final String TAG_3DVOLUME_2x = "i_tag_volume@2x.png";
    public static final String TAG_VSP_2x = "i_tag_vsp@2x.png";
    public static final String TAG_SECOND_OPINION_2x = "i_tag_ai@2x.png";
    public static final String TAG_SMART_2X = "i_tag_smart@2x.png";

    /**
     * Takes a location the caller has already resolved and passes it on unchanged. No lookup
     * relative to this package happens here.
     */
    public static ImageIcon loadIcon( URL iconPath ) {
        return ImageFactory.loadIcon( iconPath );
    }

    /**
     * Same as the one-argument URL overload, with the cache flag forwarded unchanged to
     * ImageFactory.
     */
    public static ImageIcon loadIcon( URL iconPath, boolean cache ) {
        return ImageFactory.loadIcon( iconPath, cache );
    }

    /**
     * Resolves the name against this class's package, then forwards both flags. getResource yields
     * null for a name not found there, and that null is what ImageFactory receives.
     */
    public static ImageIcon loadIcon( String iconName, boolean cache, boolean dark ) {
        return ImageFactory.loadIcon( RxLibImg.class.getResource( iconName ), cache, dark );
    }

    /**
     * The plain lookup that loadImage relies on; no flags are passed, so ImageFactory's own
     * defaults apply.
     */
    public static ImageIcon loadIcon( String iconName ) {
        return ImageFactory.loadIcon( RxLibImg.class.getResource( iconName ) );
    }

    /**
     * When scale is false, or the name does not split into exactly two parts, the name is loaded
     * as given.
     */
    public static ImageIcon loadIcon( String iconName, boolean scale ) {
        if (scale) {
            // Use the double-resolution variant, e.g. "name.png" -> "name@2x.png"
            String[] sp = iconName.split( "\\." );
            if (sp.length == 2) {
                iconName = sp[0] + "@2x." + sp[1];
            }
            // Both branches load the same way; only the resolved name differs.
            return ImageFactory.loadIcon( RxLibImg.class.getResource( iconName ) );
        }
        return ImageFactory.loadIcon( RxLibImg.class.getResource( iconName ) );
    }

    public static Image loadImage( String imageName ) {
        ImageIcon icon = loadIcon( imageName );
        Image image = null;
        // When no icon comes back, the method returns null instead of throwing, so callers must
        // check the result.
        if (icon != null) {
            image = icon.getImage();
        }
        return image;
    }

    /**
     * Private constructor: every member is static, so an instance is never needed.
     */
    private RxLibImg() {}
}
