/*
 * Loads the library's localized labels once, when the class is first initialized, and exposes each
 * one as a public string constant. The bundle is fetched through the inherited getResBundle, and
 * every constant is then read from it with getResString. Each constant uses a key spelled exactly
 * like its own field name. Callers only read these fields, and nothing here changes after class
 * initialization.
 */
package sellemex.res;

import java.util.ResourceBundle;

import ralradex.tools.RxRes;

public class ResLibImg extends RxRes {

    /**
     * Base name passed to getResBundle; it equals this class's fully qualified name.
     */
    private static final String MESSAGE_FILE = "sellemex.res.ResLibImg";
    
    /**
     * Must stay declared above every label field. Static fields initialize in textual order, so a
     * label placed before this line would call getResString while bundle is still null.
     */
    private static final ResourceBundle bundle = getResBundle( MESSAGE_FILE );

    /**
     * Each constant is looked up once, at class initialization, under a key identical to its field
     * name; for example, L_UPPER_JAW reads key "L_UPPER_JAW". When adding a label, keep that
     * pairing and add the same key to the bundle's resources.
     */
    public static final String L_UPPER_JAW = getResString( bundle, "L_UPPER_JAW" );
    public static final String L_LOWER_JAW = getResString( bundle, "L_LOWER_JAW" );
    
    public static final String L_DIAMETER = getResString( bundle, "L_DIAMETER" );
    
    public static final String MSG_IMAGE_ADDED_WITHOUT_ID = getResString( bundle, "MSG_IMAGE_ADDED_WITHOUT_ID" );
    
    public static final String L_CROWN = getResString( bundle, "L_CROWN" );
    public static final String L_BONE_LOSS = getResString( bundle, "L_BONE_LOSS" );
    public static final String L_PERIAPICAL_RADIOLUCENCY = getResString( bundle, "L_PERIAPICAL_RADIOLUCENCY" );
    public static final String L_FILLING = getResString( bundle, "L_FILLING" );
    public static final String L_ANATOMY = getResString( bundle, "L_ANATOMY" );
    public static final String L_CARIES = getResString( bundle, "L_CARIES" );
    public static final String L_MARGIN_DISCREPANCY = getResString( bundle, "L_MARGIN_DISCREPANCY" );
    public static final String L_IMPLANT = getResString( bundle, "L_IMPLANT" );
    public static final String L_WIDENED_PDL = getResString( bundle, "L_WIDENED_PDL" );
    public static final String L_ROOT_CANAL = getResString( bundle, "L_ROOT_CANAL" );
    public static final String L_BRIDGE = getResString( bundle, "L_BRIDGE" );
    public static final String L_CALCULUS = getResString( bundle, "L_CALCULUS" );
    public static final String L_MEASUREMENTS = getResString( bundle, "L_MEASUREMENTS" );
    
    /**
     * Subcategory keys reuse their parent label's key as a prefix (L_CARIES_..., L_BONE_LOSS_...,
     * L_CROWN_...). This is a naming pattern only; nothing in this class links a subcategory to
     * its parent.
     */
    public static final String L_CARIES_ENAMEL_ONLY = getResString( bundle, "L_CARIES_ENAMEL_ONLY" );
    public static final String L_CARIES_INTO_DENTIN = getResString( bundle, "L_CARIES_INTO_DENTIN" );
    public static final String L_CARIES_APPROACHING_OR_INTO_PULP = getResString( bundle, "L_CARIES_APPROACHING_OR_INTO_PULP" );
    
    /**
     * The digits in these keys are part of the key text. This class never parses or uses them as
     * numbers.
     */
    public static final String L_BONE_LOSS_2_4MM_FROM_CEJ = getResString( bundle, "L_BONE_LOSS_2_4MM_FROM_CEJ" );
    public static final String L_BONE_LOSS_4_6MM_FROM_CEJ = getResString( bundle, "L_BONE_LOSS_4_6MM_FROM_CEJ" );
    public static final String L_BONE_LOSS_6MM_FROM_CEJ = getResString( bundle, "L_BONE_LOSS_6MM_FROM_CEJ" );
    
    public static final String L_WIDENED_PERIODONTAL_LIGAMENT = getResString( bundle, "L_WIDENED_PERIODONTAL_LIGAMENT" );
    
    public static final String L_CROWN_METAL = getResString( bundle, "L_CROWN_METAL" );
    public static final String L_CROWN_NON_METAL = getResString( bundle, "L_CROWN_NON_METAL" );
    
    public static final String L_FILLING_METAL = getResString( bundle, "L_FILLING_METAL" );
    public static final String L_FILLING_NON_METAL = getResString( bundle, "L_FILLING_NON_METAL" );
    
    public static final String L_INFERIOR_ALVEOLAR_NERVE = getResString( bundle, "L_INFERIOR_ALVEOLAR_NERVE" );
    public static final String L_SINUS = getResString( bundle, "L_SINUS" );
    public static final String L_NASAL_CAVITY = getResString( bundle, "L_NASAL_CAVITY" );
    
    public static final String L_BONE = getResString( bundle, "L_BONE" );
    
    public static final String L_OPEN_MARGIN = getResString( bundle, "L_OPEN_MARGIN" );
    public static final String L_SUB_MARGIN = getResString( bundle, "L_SUB_MARGIN" );
    
    public static final String L_CALCULUS_LIGHT = getResString( bundle, "L_CALCULUS_LIGHT" );
    public static final String L_CALCULUS_HEAVY = getResString( bundle, "L_CALCULUS_HEAVY" );
    
    public static final String L_OVERHANG = getResString( bundle, "L_OVERHANG" );
    
    public static final String L_TOOTH = getResString( bundle, "L_TOOTH" );
    public static final String L_TOOTH_PART = getResString( bundle, "L_TOOTH_PART" );
    public static final String L_BIOWIDTH = getResString( bundle, "L_BIOWIDTH" );
    public static final String L_OCCLUSAL = getResString( bundle, "L_OCCLUSAL" );
    public static final String L_CARIES_RECURRENT_DECAY = getResString( bundle, "L_CARIES_RECURRENT_DECAY" );
    public static final String L_OVERLAP = getResString( bundle, "L_OVERLAP" );
    
    public static final String L_ENAMEL = getResString( bundle, "L_ENAMEL" );
    public static final String L_DENTIN = getResString( bundle, "L_DENTIN" );
    public static final String L_PULP = getResString( bundle, "L_PULP" );
    public static final String L_CEMENTUM = getResString( bundle, "L_CEMENTUM" );
    
    /**
     * Like every field here it is static final, so whatever bundle was resolved at first load
     * stays in use for the life of the class, even if the default locale changes later.
     */
    public static final String L_RESTORATION_E = getResString( bundle, "L_RESTORATION_E" );
}
