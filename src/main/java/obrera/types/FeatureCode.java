/*
 * Defines an int-coded catalogue of licensable modules and features, kept as two version tables
 * (RX4 and RX5) plus a combined map, and a table from FE code strings to those int codes. A static
 * initializer fills all tables once at class load: RX5 entries first, then RX4 entries, then the
 * FE links. Lookups such as fromInt, getText, getModuleFeatures and getFeatureNames read the
 * combined map, while featureCodes picks one version table. Each instance records its int value, a
 * module field that is either a negative module type or the code of its parent module, and display
 * text.
 */
package obrera.types;

import java.io.Serializable;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

/**
 * Class to hold feature codes of PLM product
 *
 */
public class FeatureCode implements Comparable<FeatureCode>, Serializable {

    /**
     * Fixed stream version, so serialized instances stay readable by builds that keep the same
     * instance fields.
     */
    private static final long serialVersionUID = 1L;

    /* Function to return true if input code is a Romexis Smart feature code */
    public static boolean isSmart(int m) {
        // Linear scan of smartList, so 210, 211 and 212 give true and any other value, such as
        // 100, gives false.
        boolean rv=false;
        if(
            Arrays.stream(smartList).anyMatch(i -> i==m)
        ) { rv=true; }
        return rv;
    }
    /*
     * Table to map table from FE codes to feature codes (module codes),
     * to support storing PLM module only, without having to store FE codes as
     * well.
     * String corresponds to FE code, int[] corresponds to module codes.
     */
    private static Hashtable<String, int[]> m_FECodeMap = new Hashtable<String, int[]>();

    /**
     * Combined lookup map read by fromInt, getText and getModuleFeatures. Both init methods write
     * into it, RX5 first. A key that both tables share, such as 20, ends up holding the RX4
     * object, but it keeps the position where RX5 first inserted it, because re-putting an
     * existing key does not change LinkedHashMap order.
     */
    private static LinkedHashMap<Integer, FeatureCode> m_ModsAndFeats = new LinkedHashMap<Integer, FeatureCode>();
    /**
     * Per-version tables. Each holds only its own version's entries in registration order, and
     * featureCodes returns their values in that order.
     */
    private static LinkedHashMap<Integer, FeatureCode> m_RX4_ModsAndFeats = new LinkedHashMap<Integer, FeatureCode>();
    private static LinkedHashMap<Integer, FeatureCode> m_RX5_ModsAndFeats = new LinkedHashMap<Integer, FeatureCode>();

    // Symbolic constants for module types
    public static final int NUMBER_MODULE = 0;
    /**
     * Module types are zero or negative while every registered code is positive, so the sign of
     * m_Module tells a parent code from a module type. The one overlap is 0, which is also the
     * value of RX4_ROMEXIS.
     */
    public static final int SITE_MODULE = -1;
    public static final int DATE_MODULE = -2;
    public static final int CLOUD_MODULE = -3;
    private final int m_Value;                  // feature code, or module code
    private final int m_Module;                 // module type (0, -1, -2, -3) or the code of the parent module of a feature

    private final String m_Text;


    /*****************************
     * Symbolic constants for feature codes
     *****************************/
    /**
     * Romexis feature
     */
    private static final int RX4_STUDIES					= 20;
    /**
     * Because this value equals NUMBER_MODULE, RX4 entries registered with parent RX4_ROMEXIS
     * store module 0 and isModule reports them as modules. RX4_ROMEXIS itself is never passed to
     * initR4FeatureCode, so fromInt(0) throws.
     */
    public static final int RX4_ROMEXIS					= 0 ;	//module
    public static final int RX4_3D_EXPLORER				= 1;	//module!
    public static final int RX4_3D_PANORAMIC_MODULE 		= 2;
    public static final int RX4_3D_CROSS_SECTIONS_MODULE 	= 3;
    public static final int RX4_3D_IMPLANT_MODULE           = 4;
    public static final int RX4_3D_TMJ_MODULE             = 22;
    public static final int RX4_3D_TMJ_PLUS_IMPLANT_MODULE          = 24;
    public static final int RX4_3D_SURFACE_SCAN_MODULE    = 27;
    public static final int RX4_DICOM_FULL 				= 8;
    /**
     * Codes such as this one, RX4_PROCETA_LAUNCH, PM_CLINIC_CARE_SOFTWARE and
     * RX4_ROMEXIS_3D_ADVANCED_TOOLS appear only in the FE table and are never registered. getText
     * therefore returns an empty string for them.
     */
    public static final int RX4_SIMPLANT_LAUNCH 			= 5;
    public static final int RX4_PROCETA_LAUNCH 			= 6;
    public static final int RX4_DICOM_PRINT 				= 7;
    public static final int RX4_DENTAL_RECORD_MODULE      = 9;
    public static final int RX4_MEDICAL_HISTORY = 13;
    public static final int RX4_TREATMENT_PLANNING = 14;
    public static final int RX4_MUCOSAL_CHARTING = 15;
    public static final int RX4_EXTRAORAL_CHARTING = 16;
    public static final int RX4_CLINIC_MODULE             = 10;
    public static final int RX4_EDUCATION_MODULE          = 11;
    public static final int RX4_CUSTOM_REPORTS = 17;
    public static final int RX4_SCHEDULER_MODULE          = 12;
    public static final int PM_PLANLINK_FOR_COMPACT_I     = 18;
    public static final int PM_CLINIC_CARE_SOFTWARE       = 19;
    public static final int RX4_CLOUD_ACCESS				= 28;
    public static final int RX4_CEPH_MODULE				= 29;
    private static final int RX4_MEDICAL					= 30;
    private static final int RX4_PLANSCAN_LAUNCH			= 31;
    private static final int RX4_PLANCAD_LAUNCH			= 32;
    public static final int RX4_CLOUD_SUBSCRIPTION_MODULE	= 33;
    public static final int RX4_CLOUD_BRONZE				= 34;
    public static final int RX4_CLOUD_SILVER				= 35;
    public static final int RX4_CLOUD_GOLD					= 36;
    public static final int RX4_CLOUD_PLATINUM				= 37;
    public static final int RX4_CLOUD_DIAMOND				= 38;
    public static final int RX4_PLANCAD_EASY_SCAN_ONLY_1ST_YEAR				= 39;
    public static final int RX4_PLANCAD_EASY_SCAN_ONLY_3_YEAR_EXTENSION		= 40;
    public static final int RX4_PLANCAD_EASY_SCAN_ONLY_5_YEAR_EXTENSION		= 41;
    public static final int RX4_PLANCAD_EASY_DESIGN_ONLY_SINGLE_USER		= 42;
    public static final int RX4_PLANCAD_EASY_DESIGN_ONLY_ADDITIONAL_USER	= 43;
    public static final int RX4_PLANCAD_EASY_DESIGN_ONLY_5_USERS			= 44;
    public static final int RX4_PLANCAD_EASY_DESIGN_ONLY_10_USERS			= 45;
    public static final int RX4_PLANCAD_EASY_SCAN_AND_DESIGN_MODULE			= 46;
    public static final int RX4_PLANCAD_EASY_SCAN_AND_DESIGN_1ST_YEAR		= 47;
    public static final int RX4_PLANCAD_EASY_SCAN_AND_DESIGN_3_YEAR_EXTENSION	= 48;
    public static final int RX4_PLANCAD_EASY_SCAN_AND_DESIGN_5_YEAR_EXTENSION	= 49;
    private static final int RX4_HIDE_2D_IMAGING_MODULE		= 50;
    private static final int RX4_PLANCAD_STL_EXPORT_LIMITED	= 51;
    private static final int RX4_CADCAM_DISABLE_STL_TRANSACTIONS_IF_EXPIRED	= 57;
    private static final int RX4_CADCAM_IMPORT_FOR_MILLING	= 58;
    private static final int RX4_VETERINARY					= 91;
    public static final int RX4_INSIGHTS					= 92;
    public static final int RX4_3D_JAWTRACKING_MODULE		= 55;
    public static final int RX4_3D_SUPERIMPOSE_MODULE		= 54;
    public static final int RX4_3D_TOOTH_SEGMENTATION		= 56;
    public static final int RX4_ROMEXIS_IMPLANT_GUIDE		= 59;
    public static final int RX4_RADIOLOGY_INTERPRETATION_MODULE		= 25;
    public static final int RX4_2D_IMPLANTS					= 26;
    private static final int RX4_ONLINE_LICENSE				= 60;
    public static final int RX4_JAPANESE					= 23;
    public static final int RX4_SMILEDESIGN_MODULE			= 52;
    public static final int RX4_SMILEDESIGN_STANDALONE		= 53;
    public static final int RX4_ROMEXIS_3D_ADVANCED_TOOLS	= 80;
    public static final int RX4_SURGERY_MODULE				= 90;


    /**
     * Most RX codes are their RX4 counterpart plus 100 (101 against 1, 109 against 9). This lets
     * both versions live in the combined map without overwriting each other.
     */
    public static final int RX_ROMEXIS 					= 100;  //module of PLM in RX

    public static final int RX_3D_EXPLORER				 		= 101;
    public static final int RX_3D_PANORAMIC_MODULE 				= 102;
    public static final int RX_3D_CROSS_SECTIONS_MODULE 		= 103;
    public static final int RX_3D_IMPLANT_MODULE                = 104;
    public static final int RX_DICOM_PRINT 						= 107;
    public static final int RX_DICOM_FULL 						= 108;
    public static final int RX_DENTAL_RECORD_MODULE       		= 109;
    public static final int RX_MEDICAL_HISTORY 					= 113;
    public static final int RX_TREATMENT_PLANNING 				= 114;
    public static final int RX_MUCOSAL_CHARTING 				= 115;
    public static final int RX_EXTRAORAL_CHARTING 				= 116;
    public static final int RX_CLINIC_MODULE              		= 110;
    public static final int RX_REPORT_MODULE					= 111;
    /**
     * Unlike the codes above, this shares the value 20 with RX4_STUDIES. Both tables register an
     * object under 20, and the combined map keeps the RX4 one.
     */
    public static final int RX_STUDIES							= 20;
    public static final int RX_CUSTOM_REPORTS					= 117;
    public static final int RX_3D_TMJ_MODULE                  	= 122;
    public static final int RX_RADIOLOGY_INTERPRETATION_MODULE	= 125;
    public static final int RX_2D_IMPLANTS						= 126;
    public static final int RX_3D_SURFACE_SCAN_MODULE     		= 127;
    public static final int RX_CEPH_MODULE						= 129;
    public static final int RX_MEDICAL							= 30;

    public static final int RX_SMILEDESIGN_MODULE		= 152;
    public static final int RX_SMILEDESIGN_STANDALONE	= 153;
    public static final int RX_LABAPP_STANDALONE	= 160;
    public static final int RX_3D_SUPERIMPOSE_MODULE	= 154;
    public static final int RX_3D_JAWTRACKING_MODULE	= 155;
    public static final int RX_3D_TOOTH_SEGMENTATION	= 156;
    public static final int RX_CADCAM					= 157;
    public static final int RX_ORTHO_SIMULATOR			= 158;
    public static final int RX_ROMEXIS_IMPLANT_GUIDE	= 159;

    public static final int RX_SURGERY_MODULE			= 190;
    public static final int RX_3DCEPH_MODULE			= 191;


    /**
     * These codes (31, 32, 33, 50, 51) carry the same numbers as their RX4 constants. Wherever
     * both versions register one, fromInt returns the RX4 object.
     */
    public static final int RX_PLANSCAN_LAUNCH       = 31;
    public static final int RX_PLANCAD_LAUNCH 			=32;
    public static final int RX_CLOUD_SUBSCRIPTION_MODULE   			= 33;
    public static final int RX_HIDE_2D_IMAGING_MODULE        = 50;
    public static final int RX_PLANCAD_STL_EXPORT_LIMITED 		= 51;

    public static final int RX_VETERINARY					= 91;
    public static final int RX_INSIGHTS					= 92;

    public static final int RX_DICOM_QR_SCP					= 199;


    /**
     * Also shared with RX4 (57, 58), just like RX_ONLINE_LICENSE (60), RX_MEDICAL (30),
     * RX_VETERINARY (91) and RX_INSIGHTS (92).
     */
    public static final int RX_CADCAM_DISABLE_STL_TRANSACTIONS_IF_EXPIRED = 57;
    public static final int RX_CADCAM_IMPORT_FOR_MILLING		= 58;

    public static final int RX_ONLINE_LICENSE = 60;
    public static final int RX_ORTHO_STUDIO_BASIC = 193;
    public static final int RX_ORTHO_STUDIO_ADVANCED = 194;
    public static final int RX_MODEL_ANALYZER = 195;
    public static final int RX_DATABASE_SYNCHRONIZATION = 196;
    public static final int RX_DICOM_PACS = 197;
    public static final int RX_SURGERY_MODULE_FDA_LIMITED = 198;



    /******************
     * Romexis Smart
     ******************/
    public static final int RX_SMART					= 210;
    public static final int RX_SMART_TRIAL				= 211; //trial license
    public static final int RX_SMART_RND				= 212; //software development only
    /**
     * Membership list that isSmart scans. All three codes are registered in RX5 as site modules.
     */
    public static final int[] smartList=new int[]{	RX_SMART, RX_SMART_TRIAL,RX_SMART_RND };
    public static final int[]  RX_REMOVE_FROM_DEMO_LICENSE= {
    };


    /*****************************
     * Initialization of features and of the FE code table.
     *
     *NOTE! every module obviously has no 'parent feature/module', but every feature should have parent, don't confuse those terms
     *
     *****************************/

    static
    {
        // RX5 initializations
        {
            // Initialization of PLM modules


            initR5FeatureCode( RX_ROMEXIS, 0, "2D Imaging" );
            // Module argument 0 marks a number module. A positive module argument names a parent,
            // so that entry becomes a feature that getModuleFeatures of the parent returns.
            initR5FeatureCode( RX_2D_IMPLANTS, 0, "2D Implant Tools" );
            initR5FeatureCode( RX_RADIOLOGY_INTERPRETATION_MODULE, 0, "Radiology Interpretation Module" );
            initR5FeatureCode( RX_CEPH_MODULE, 0, "Ceph Analysis Module" );
            initR5FeatureCode( RX_SMILEDESIGN_MODULE, 0, "Smile Design Module" );


            initR5FeatureCode( RX_3D_EXPLORER, 0, "3D Explorer" );
            initR5FeatureCode( RX_3D_PANORAMIC_MODULE, 0, "3D Panoramic Module" );
            initR5FeatureCode( RX_3D_CROSS_SECTIONS_MODULE, 0, "3D Cross Sections Module" );
            initR5FeatureCode( RX_3D_TOOTH_SEGMENTATION, 0, "Segmentation Tools" );
            initR5FeatureCode( RX_3D_SURFACE_SCAN_MODULE, 0, "Surface Module" );
            initR5FeatureCode( RX_3D_TMJ_MODULE, 0, "TMJ Module" );
            initR5FeatureCode( RX_3D_SUPERIMPOSE_MODULE, 0, "Superimpose Module" );

            initR5FeatureCode( RX_3D_IMPLANT_MODULE, 0, "3D Implant Planning Tools" );
            initR5FeatureCode( RX_ROMEXIS_IMPLANT_GUIDE, 0, "Implant Guide Design Tools" );


            initR5FeatureCode( RX_SURGERY_MODULE, 0, "Surgery Module" );


            // The only RX5 feature under RX_SURGERY_MODULE, so getModuleFeatures on code 190
            // returns just this entry.
            initR5FeatureCode( RX_SURGERY_MODULE_FDA_LIMITED, RX_SURGERY_MODULE, "US/FDA, splint creation disabled" );
            initR5FeatureCode( RX_3DCEPH_MODULE, 0, "3D Ceph Module" );

            initR5FeatureCode( RX_3D_JAWTRACKING_MODULE, 0, "4D Jaw Motion" );


            // DATE_MODULE (-2) type. isModule treats these as modules.
            initR5FeatureCode( RX_PLANSCAN_LAUNCH, DATE_MODULE, "PlanCAD Easy - Scan" );
            initR5FeatureCode( RX_PLANCAD_LAUNCH, DATE_MODULE, "PlanCAD Easy - Design" );


            initR5FeatureCode( RX_CADCAM_IMPORT_FOR_MILLING, DATE_MODULE, "PlanCAD Easy - Import for Milling" );


            initR5FeatureCode( RX_INSIGHTS, SITE_MODULE, "Romexis Insights" );


            initR5FeatureCode( RX_CLINIC_MODULE, 0, "Clinic Management Module" );
            initR5FeatureCode( RX_DENTAL_RECORD_MODULE, 0, "Digital Dental Record Module" );
            // The four children of 109. getModuleFeatures on 109 returns 113, 114, 115 and 116 in
            // that order after sorting.
            initR5FeatureCode( RX_MEDICAL_HISTORY, RX_DENTAL_RECORD_MODULE, "Medical/Dental History" );
            initR5FeatureCode( RX_TREATMENT_PLANNING, RX_DENTAL_RECORD_MODULE, "Treatment Planning" );
            initR5FeatureCode( RX_MUCOSAL_CHARTING, RX_DENTAL_RECORD_MODULE, "Mucosal Charting" );
            initR5FeatureCode( RX_EXTRAORAL_CHARTING, RX_DENTAL_RECORD_MODULE, "Extraoral Charting"  );
            // A literal -1 here is the same as SITE_MODULE.
            initR5FeatureCode( RX_STUDIES, -1, "Studies" );
            initR5FeatureCode( RX_REPORT_MODULE, -1, "Report Module" );
            initR5FeatureCode( RX_CUSTOM_REPORTS, -1, "Custom Reports" );
            initR5FeatureCode( RX_MEDICAL, -1, "Medical Version" );
            initR5FeatureCode( RX_VETERINARY, -1, "Veterinary Edition" );


            initR5FeatureCode( RX_CADCAM_DISABLE_STL_TRANSACTIONS_IF_EXPIRED, -1, "Disable only STL transactions when PlanCAD license expires" );
            initR5FeatureCode( RX_PLANCAD_STL_EXPORT_LIMITED, -1, "Deny CAD/CAM STL Export" );
            initR5FeatureCode( RX_HIDE_2D_IMAGING_MODULE, -1, "Hide 2D Imaging module from CAD/CAM only license" );
            initR5FeatureCode( RX_SMILEDESIGN_STANDALONE, 0, "Smile Design Standalone" );//SmileDesign  license
            initR5FeatureCode( RX_LABAPP_STANDALONE, 0, "LabApp Standalone" );//labapp license

            initR5FeatureCode( RX_ONLINE_LICENSE, -1, "Online License" );

            initR5FeatureCode( RX_ORTHO_STUDIO_BASIC, 0, "3D Ortho Studio Basic" );
            initR5FeatureCode( RX_ORTHO_STUDIO_ADVANCED, 0, "3D Ortho Advanced" );
            initR5FeatureCode( RX_MODEL_ANALYZER, 0, "Model Analyzer (for Romexis 6.3 or older)" );

            initR5FeatureCode( RX_DICOM_FULL, -1, "DICOM Full" );
            initR5FeatureCode( RX_DICOM_PRINT, -1, "DICOM Print" );
            initR5FeatureCode( RX_DICOM_PACS, -1, "DICOM PACS" );
            initR5FeatureCode( RX_DICOM_QR_SCP, 0, "DICOM PACS - Q/R Client Workstations" );

            initR5FeatureCode( RX_CADCAM, 0, "CAD/CAM (for Romexis 6.4 or newer)" );

            // Registering the same code twice in the RX5 table would throw inside the static
            // initializer, which makes class loading fail.
            initR5FeatureCode( RX_SMART, -1, "Romexis Smart (for Romexis 6.4.5 or newer)" );
            initR5FeatureCode( RX_SMART_TRIAL, -1, "Romexis Smart 3 months Trial (Requires approval)" );
            initR5FeatureCode( RX_SMART_RND, -1, "Romexis Smart RND sofware development only" );

            initR5FeatureCode( RX_ORTHO_SIMULATOR, 0, "Ortho Simulator" );


        }
        // RX4 initializations
        {
            // Initialization of modules
            // RX4 entries replace RX5 entries with the same code in the common map


            initR4FeatureCode(RX4_3D_EXPLORER, RX4_ROMEXIS, "3D Explorer");
            // The RX4 block runs after the RX5 block. For each shared code it replaces the RX5
            // object in the combined map, but the RX4 table starts empty, so shared codes do not
            // trigger its duplicate check.
            initR4FeatureCode(RX4_3D_PANORAMIC_MODULE, RX4_3D_EXPLORER, "3D Panoramic Module");
            initR4FeatureCode(RX4_3D_CROSS_SECTIONS_MODULE, RX4_3D_EXPLORER, "3D Cross Sections Module");
            initR4FeatureCode(RX4_3D_IMPLANT_MODULE, RX4_3D_EXPLORER, "3D Implant Planning Module");

            initR4FeatureCode(RX4_3D_TMJ_MODULE, RX4_3D_EXPLORER, "3D TMJ Module");
            initR4FeatureCode(RX4_3D_SURFACE_SCAN_MODULE, RX4_3D_EXPLORER, "3D ProFace Module");
            initR4FeatureCode( RX4_3D_SUPERIMPOSE_MODULE, RX4_3D_EXPLORER, "Superimpose Module" ); // Superimpose

            initR4FeatureCode( RX4_3D_JAWTRACKING_MODULE, RX4_3D_EXPLORER, "Jawtracking Module" ); // Jawtracking

            initR4FeatureCode( RX4_3D_TOOTH_SEGMENTATION, RX4_3D_EXPLORER, "Tooth Segmentation" ); // tooth segmentation tool
            initR4FeatureCode( RX4_ROMEXIS_IMPLANT_GUIDE, RX4_ROMEXIS, "Romexis Implant Guide" );
            initR4FeatureCode( RX4_SURGERY_MODULE, RX4_ROMEXIS, "Surgery Module" );

            // SITE_MODULE type. Same meaning as the literal -1 used in the RX5 block.
            initR4FeatureCode(RX4_DICOM_PRINT, SITE_MODULE, "DICOM Print");
            initR4FeatureCode(RX4_DICOM_FULL, SITE_MODULE, "DICOM Full");

            initR4FeatureCode( RX4_STUDIES, SITE_MODULE, "Studies" );
            initR4FeatureCode( RX4_2D_IMPLANTS, SITE_MODULE, "2D Implants" );
            initR4FeatureCode( RX4_RADIOLOGY_INTERPRETATION_MODULE, SITE_MODULE, "Radiology Interpretation Module" );
            initR4FeatureCode( RX4_JAPANESE, SITE_MODULE, "Japanese Language Support" );

            initR4FeatureCode(RX4_DENTAL_RECORD_MODULE, RX4_ROMEXIS, "Digital Dental Record Module");
            // Children of RX4_DENTAL_RECORD_MODULE (9). getModuleFeatures on 9 yields 13, 14, 15
            // and 16.
            initR4FeatureCode(RX4_MEDICAL_HISTORY, RX4_DENTAL_RECORD_MODULE, "Medical/Dental History");
            initR4FeatureCode(RX4_TREATMENT_PLANNING, RX4_DENTAL_RECORD_MODULE, "Treatment Planning");
            initR4FeatureCode(RX4_MUCOSAL_CHARTING, RX4_DENTAL_RECORD_MODULE, "Mucosal Charting");
            initR4FeatureCode(RX4_EXTRAORAL_CHARTING, RX4_DENTAL_RECORD_MODULE, "Extraoral Charting");

            initR4FeatureCode(RX4_CLINIC_MODULE, RX4_ROMEXIS, "Clinic Management Module");
            initR4FeatureCode(RX4_EDUCATION_MODULE, RX4_ROMEXIS, "Report Module");
            initR4FeatureCode(RX4_CUSTOM_REPORTS, RX4_EDUCATION_MODULE, "Custom Reports");
            initR4FeatureCode(RX4_SCHEDULER_MODULE, RX4_ROMEXIS, "Scheduler Module");
            initR4FeatureCode(RX4_CLOUD_ACCESS, SITE_MODULE, "Taltalor Online");
            initR4FeatureCode(RX4_CEPH_MODULE, RX4_ROMEXIS, "Ceph Module");
            initR4FeatureCode(RX4_MEDICAL, SITE_MODULE, "Medical Version");
            initR4FeatureCode(RX4_VETERINARY, SITE_MODULE, "Veterinary Edition");

            //PlanCAD module codes.
            initR4FeatureCode( RX4_PLANSCAN_LAUNCH, DATE_MODULE, "PlanCAD Easy - Scan" );
            initR4FeatureCode( RX4_PLANCAD_LAUNCH, DATE_MODULE, "PlanCAD Easy - Design" );
            initR4FeatureCode( RX4_PLANCAD_EASY_SCAN_AND_DESIGN_MODULE, DATE_MODULE, "PlanCAD Easy - Scan+Design" );
            initR4FeatureCode( RX4_CADCAM_IMPORT_FOR_MILLING, DATE_MODULE, "PlanCAD Easy - Import for Milling" );
            initR4FeatureCode( RX4_CADCAM_DISABLE_STL_TRANSACTIONS_IF_EXPIRED, SITE_MODULE, "Disable only STL transactions when PlanCAD license expires" );
            initR4FeatureCode( RX4_PLANCAD_STL_EXPORT_LIMITED, SITE_MODULE, "Deny CAD/CAM STL Export" );

            initR4FeatureCode( PM_PLANLINK_FOR_COMPACT_I, RX4_ROMEXIS, "PlanLink interface for Compact i unit" );

            // CLOUD_MODULE (-3) is not one of the three types isModule tests, so this entry
            // reports false there. Its five level entries below still list under it through
            // getModuleFeatures(33).
            initR4FeatureCode( RX4_CLOUD_SUBSCRIPTION_MODULE, CLOUD_MODULE, "Romexis Cloud Subscription" );

            initR4FeatureCode( RX4_CLOUD_BRONZE, RX4_CLOUD_SUBSCRIPTION_MODULE, "Bronze level" );
            initR4FeatureCode( RX4_CLOUD_SILVER, RX4_CLOUD_SUBSCRIPTION_MODULE, "Silver level" );
            initR4FeatureCode( RX4_CLOUD_GOLD, RX4_CLOUD_SUBSCRIPTION_MODULE, "Gold level" );
            initR4FeatureCode( RX4_CLOUD_PLATINUM, RX4_CLOUD_SUBSCRIPTION_MODULE, "Platinum level" );
            initR4FeatureCode( RX4_CLOUD_DIAMOND, RX4_CLOUD_SUBSCRIPTION_MODULE, "Diamond level" );
            //
            initR4FeatureCode( RX4_PLANCAD_EASY_SCAN_ONLY_1ST_YEAR, RX4_PLANSCAN_LAUNCH, "PlanCAD Easy - Scan only, 1st year subscription" );
            initR4FeatureCode( RX4_PLANCAD_EASY_SCAN_ONLY_3_YEAR_EXTENSION, RX4_PLANSCAN_LAUNCH, "PlanCAD Easy - Scan only, 3 year subscription extension" );
            initR4FeatureCode( RX4_PLANCAD_EASY_SCAN_ONLY_5_YEAR_EXTENSION, RX4_PLANSCAN_LAUNCH, "PlanCAD Easy - Scan only, 5 year subscription extension" );
            //
            initR4FeatureCode( RX4_PLANCAD_EASY_DESIGN_ONLY_SINGLE_USER, RX4_PLANCAD_LAUNCH, "PlanCAD Easy - Design only, Single user" );
            initR4FeatureCode( RX4_PLANCAD_EASY_DESIGN_ONLY_ADDITIONAL_USER, RX4_PLANCAD_LAUNCH, "PlanCAD Easy - Design only, Additional user" );
            initR4FeatureCode( RX4_PLANCAD_EASY_DESIGN_ONLY_5_USERS, RX4_PLANCAD_LAUNCH, "PlanCAD Easy - Design only, 5 users" );
            initR4FeatureCode( RX4_PLANCAD_EASY_DESIGN_ONLY_10_USERS, RX4_PLANCAD_LAUNCH, "PlanCAD Easy - Design only, 10 users" );
            //
            initR4FeatureCode( RX4_PLANCAD_EASY_SCAN_AND_DESIGN_1ST_YEAR, RX4_PLANCAD_EASY_SCAN_AND_DESIGN_MODULE, "PlanCAD Easy - Scan+Design, 1st year subscription" );
            initR4FeatureCode( RX4_PLANCAD_EASY_SCAN_AND_DESIGN_3_YEAR_EXTENSION, RX4_PLANCAD_EASY_SCAN_AND_DESIGN_MODULE, "PlanCAD Easy - Scan+Design, 3 year subscription extension" );
            initR4FeatureCode( RX4_PLANCAD_EASY_SCAN_AND_DESIGN_5_YEAR_EXTENSION, RX4_PLANCAD_EASY_SCAN_AND_DESIGN_MODULE, "PlanCAD Easy - Scan+Design, 5 year subscription extension" );
            initR4FeatureCode( RX4_HIDE_2D_IMAGING_MODULE, SITE_MODULE, "Hide 2D Imaging module from CAD/CAM only license" );

            initR4FeatureCode( RX4_SMILEDESIGN_MODULE, RX4_ROMEXIS, "Smile Design Module license" );
            initR4FeatureCode( RX4_SMILEDESIGN_STANDALONE, RX4_ROMEXIS, "Smile Design Standalone license" );
            initR4FeatureCode( RX4_ONLINE_LICENSE, -1, "Online License" );

            initR4FeatureCode( RX4_INSIGHTS, -1, "Romexis Insights" );
        }

        {
            // Fe code initializations

            initFE("FE001383", RX4_ROMEXIS);
            // Several FE strings may point to one code, and one FE string may collect several
            // codes. initFE handles both by appending to the FE string's array.
            initFE("FE002426", RX4_ROMEXIS);
            initFE("FE003692", RX4_ROMEXIS);

            initFE("FE001386", RX4_3D_EXPLORER);
            initFE("FE001390", RX4_3D_EXPLORER);
            initFE("FE002425", RX4_3D_EXPLORER);

            initFE("FE001388", RX4_3D_PANORAMIC_MODULE);
            initFE("FE001387", RX4_3D_CROSS_SECTIONS_MODULE);
            initFE("FE001389", RX4_3D_IMPLANT_MODULE);
            initFE("FE002190", RX4_3D_TMJ_MODULE);
            initFE("FE003028", RX4_3D_SURFACE_SCAN_MODULE);
            // RX4_3D_TMJ_PLUS_IMPLANT_MODULE is never registered, so getFeatureNames for this FE
            // string returns one empty name.
            initFE("FE002215", RX4_3D_TMJ_PLUS_IMPLANT_MODULE);

            initFE("FE001393", RX4_DICOM_FULL);
            initFE("FE002018", RX4_DICOM_FULL);
            initFE("FE001392", RX4_SIMPLANT_LAUNCH);
            initFE("FE001394", RX4_PROCETA_LAUNCH);
            initFE("FE001450", RX4_DICOM_PRINT);
            initFE("FE002017", RX4_DICOM_PRINT);
            initFE("FE001803", PM_CLINIC_CARE_SOFTWARE);
            initFE("FE001804", PM_PLANLINK_FOR_COMPACT_I);
            initFE("FE001833", RX4_CLINIC_MODULE);

            initFE("FE002727", RX4_2D_IMPLANTS);
            initFE("FE002728", RX4_RADIOLOGY_INTERPRETATION_MODULE);
            initFE("FE003127", RX4_CEPH_MODULE);
            initFE("FE003429", RX4_MEDICAL);

            initFE("FE003430", RX4_CLOUD_SUBSCRIPTION_MODULE);
            initFE("FE003684", RX4_CLOUD_BRONZE);
            initFE("FE003431", RX4_CLOUD_SILVER);
            initFE("FE003432", RX4_CLOUD_GOLD);
            initFE("FE003433", RX4_CLOUD_PLATINUM);
            initFE("FE003434", RX4_CLOUD_DIAMOND);

            initFE("FE003557", RX4_PLANCAD_EASY_SCAN_ONLY_1ST_YEAR);
            initFE("FE003559", RX4_PLANCAD_EASY_SCAN_ONLY_3_YEAR_EXTENSION);
            initFE("FE003560", RX4_PLANCAD_EASY_SCAN_ONLY_5_YEAR_EXTENSION);

            initFE("FE003678", RX4_PLANCAD_EASY_DESIGN_ONLY_SINGLE_USER);
            initFE("FE003603", RX4_PLANCAD_EASY_DESIGN_ONLY_ADDITIONAL_USER);
            initFE("FE003598", RX4_PLANCAD_EASY_DESIGN_ONLY_5_USERS);
            initFE("FE003599", RX4_PLANCAD_EASY_DESIGN_ONLY_10_USERS);

            initFE("FE003561", RX4_PLANCAD_EASY_SCAN_AND_DESIGN_1ST_YEAR);
            initFE("FE003563", RX4_PLANCAD_EASY_SCAN_AND_DESIGN_3_YEAR_EXTENSION);
            initFE("FE003564", RX4_PLANCAD_EASY_SCAN_AND_DESIGN_5_YEAR_EXTENSION);

            initFE("FE004989", RX_CADCAM);

            initFE("FE005195", RX_SMART);

            initFE("FE005231", RX_ORTHO_SIMULATOR);

            initFE("FE003903", RX4_SMILEDESIGN_MODULE);
            initFE("FE003904", RX4_SMILEDESIGN_STANDALONE);
            initFE("FE003906", RX4_SMILEDESIGN_MODULE);

            initFE("FE003939", RX4_3D_TOOTH_SEGMENTATION);
            initFE("FE003940", RX4_3D_SUPERIMPOSE_MODULE);
            initFE("FE004009", RX4_3D_JAWTRACKING_MODULE);
            initFE("FE004131", RX4_ROMEXIS_3D_ADVANCED_TOOLS);
            initFE("FE004132", RX4_ROMEXIS_IMPLANT_GUIDE);
            initFE("FE004133", RX4_ROMEXIS_IMPLANT_GUIDE);

            initFE("FE004190", RX4_INSIGHTS);

            initFE("FE004216", RX4_VETERINARY);
            initFE("FE004247", RX4_PLANSCAN_LAUNCH);
            initFE("FE004248", RX4_PLANSCAN_LAUNCH);
            // Second call for FE004248 with a new code, so its array grows from [31] to [31, 32].
            initFE("FE004248", RX4_PLANCAD_LAUNCH);


            // FE001393 already holds [8], so it becomes [8, 108] and getFeatureNames returns two
            // names for it.
            initFE("FE001393", RX_DICOM_FULL);
            initFE("FE001450", RX_DICOM_PRINT);
            // FE004190 already holds 92, the same number as RX_INSIGHTS, so initFE returns early
            // and the array stays [92].
            initFE("FE004190", RX_INSIGHTS);

            initFE("FE004278", RX_MEDICAL);
            initFE("FE004279", RX_VETERINARY);

            initFE("FE004569", RX_DICOM_PACS);
            // Second code for FE004569, giving [197, 199].
            initFE("FE004569", RX_DICOM_QR_SCP);
            initFE("FE004858", RX_LABAPP_STANDALONE);


        }

    }

    /**
     * Registers an RX5 feature code
     * @param featureCode Value of feature code
     * @param module Module type or parent module code
     * @param text Text, which describes feature
     * @throws IllegalArgumentException If the feature code has already been added
     */
    public static void initR5FeatureCode(int featureCode, int module, String text) {
        // The duplicate check looks only at the RX5 table. The later put into the combined map
        // overwrites any RX4 entry with the same code without error.
        if (m_RX5_ModsAndFeats.containsKey(featureCode)) {
            throw new IllegalArgumentException("FeatureCode " + text + " (" + featureCode + " already added");
        }
        // The constructor only stores fields. Registration happens solely through these two puts.
        FeatureCode code = new FeatureCode(featureCode, module, text);
        m_RX5_ModsAndFeats.put(featureCode,code);
        // Putting the same object into both maps means fromInt returns the identical instance
        // found in featureCodes(5), unless an RX4 entry later took the key.
        m_ModsAndFeats.put(featureCode,code);
    }

    private static void initR4FeatureCode(int featureCode, int module, String text) {
        // Same rule as initR5FeatureCode, applied to the RX4 table. Being private, it is reachable
        // only from the static initializer.
        if (m_RX4_ModsAndFeats.containsKey(featureCode)) {
            throw new IllegalArgumentException("FeatureCode " + text + " (" + featureCode + " already added");
        }
        FeatureCode code = new FeatureCode(featureCode, module, text);
        m_RX4_ModsAndFeats.put(featureCode,code);
        m_ModsAndFeats.put(featureCode,code);
    }

    /**
     * Initialize the FE code table.
     * @param fecode FE code, e.g. FE001383
     * @param moduleCode Module or feature code linked to the FE code
     */
    private static void initFE(String fecode, int moduleCode) {
        // Arrays in the FE table are replaced, never grown in place, so an array already handed
        // out by getFECodes' scan or by getFeatureNames' lookup is not altered by a later call.
        int[] moduleArray;

        // Check if already in
        if (m_FECodeMap.containsKey(fecode)) {
            // yes. Is it in also?
            int[] oldArray = m_FECodeMap.get(fecode);

            // A repeated (FE string, code) pair changes nothing. This keeps each code at most once
            // per FE string, and getFECodes relies on that when it adds one key per match.
            for (int oldMC : oldArray) {
                if (oldMC == moduleCode) {
                    // Yes, is in. Nothing changes.
                    return;
                }
            }
            // No, is not in. Put it in.
            moduleArray = Arrays.copyOf(oldArray, oldArray.length + 1);
            moduleArray[moduleArray.length - 1] = moduleCode;
        } else {
            // No, is not in at all. Put it in.
            moduleArray = new int[1];
            moduleArray[0] = moduleCode;
        }
        // Stores either the one-element array or the grown copy, replacing the previous array for
        // that key.
        m_FECodeMap.put(fecode, moduleArray);
    }

    /** Returns the text of feature code (or module code).
     * @param module Module code (feature code)
     *
     */
    public static String getText(int module) {
        try {
            // Resolves through the combined map, so for a shared code such as 20 the text comes
            // from the RX4 entry.
            return fromInt(module).m_Text;
        } catch (IllegalArgumentException e) {
            // Unknown codes print the stack trace and yield an empty string instead of
            // propagating, so callers such as getFeatureNames never see the exception.
            e.printStackTrace();
            return "";
        }

    }

    /**
     * Returns the FE codes linked to a module code.
     * @param moduleCode Module code
     * @return FE codes linked to moduleCode
     */
    public static LinkedList<String> getFECodes(int moduleCode) {
        // Iterates over the whole FE code table.
        LinkedList<String> list = new LinkedList<String>();

        // Full scan of the FE table, costing time proportional to all stored links. Hashtable
        // iteration order is unspecified, so the returned list order is not stable; for 8 it
        // contains FE001393 and FE002018 in some order.
        for (Map.Entry<String, int[]> entry : m_FECodeMap.entrySet()) {
            for (int mc : entry.getValue()) {
                if (mc == moduleCode) {
                    // Each FE string is added at most once per code, because initFE never stores a
                    // code twice under one key.
                    list.add(entry.getKey()); // Found, enter to list.
                }
            }
        }
        return list;
    }

    /**
     * Function to get list of features in this FE code
     * @param feCode FE code, case insensitive
     * @return A list of features (text) in String Array
     */
    public static ArrayList<String> getFeatureNames(String feCode) {
        ArrayList<String> names = new ArrayList<String>();

        // Keys are stored in upper case, so "fe001393" finds the same entry. Locale.ROOT avoids
        // locale-specific case rules. A null feCode throws NullPointerException here.
        int[] featureCodeInts = m_FECodeMap.get(feCode.toUpperCase(Locale.ROOT));
        if (featureCodeInts == null) {
            // An unknown FE code gives an empty list, never null.
            return names;
        }

        for (int featureCode : featureCodeInts) {
            // One name per stored code in storage order, so FE001393 yields "DICOM Full" twice,
            // once from code 8 and once from 108.
            names.add(getText(featureCode));
        }
        return names;
    }

    /*******************************
     * Followed by methods needed to create enum type
     *******************************/

    /**
     * Create object instance from int value
     *
     * @param i Integer value
     * @throws IllegalArgumentException If no FeatureCode instance has value 'i'
     * @return FeatureCode corresponding the value 'i'
     */
    public static FeatureCode fromInt(int i) throws IllegalArgumentException {
        // Looks up the combined map, so any code registered by either version resolves, with RX4
        // winning on shared numbers.
        if (!m_ModsAndFeats.containsKey(i)) {
            throw new IllegalArgumentException("FeatureCode::fromInt: no instance for int value: " + i);
        }
        return m_ModsAndFeats.get(i);
    }

    /**
     * Return the feature codes
     *
     * @param romexisVersion Romexis major version; 5 or newer returns the RX5 codes, otherwise the RX4 codes
     * @return featureCodes
     */
    public static ArrayList<FeatureCode> featureCodes(int romexisVersion) {
        LinkedHashMap<Integer, FeatureCode> modulesAndFeats;

        // Major version 5 or higher selects RX5. For example 4 gives the RX4 table and 6 gives
        // RX5.
        if (romexisVersion >= 5) {
            modulesAndFeats = m_RX5_ModsAndFeats;
        } else {
            modulesAndFeats = m_RX4_ModsAndFeats;
        }

        // A new list is built each call, so callers may modify it without affecting the tables.
        // The FeatureCode objects inside are the shared registry instances.
        ArrayList<FeatureCode> list = new ArrayList<FeatureCode>(modulesAndFeats.values());
        // values() from LinkedHashMap retains the insertion order of the map, so the list is not sorted
        // explicitly.
        return list;
    }

    // Constructor
    public FeatureCode(int value, int module, String text) {
        // Building an instance here does not register it, so fromInt and getModuleFeatures never
        // see objects made outside the two init methods.
        m_Value = value;
        m_Module = module;
        m_Text = text;
    }

    public int intValue() {
        return m_Value;
    }

    /**
     * Returns true if this code is a number, site or date module.
     *
     * @return true for module codes
     */
    public boolean isModule() {
        // Tests only types 0, -1 and -2, so CLOUD_MODULE (-3) entries and any entry with a
        // positive parent return false.
        return m_Module == 0 || m_Module == -1 || m_Module == -2;
    }

    /**
     * Returns the same field as getModuleInt. Callers get a negative type or a positive parent
     * code depending on the entry.
     */
    public int getModuleType() {
        return m_Module;
    }

    public int getModuleInt() {
        return m_Module;
    }

    /**
     * toString method for nicer look in UI
     */
    @Override
    public String toString() {
        // Used as the display text, for example in list widgets, so it returns the registered text
        // unchanged.
        return m_Text;
    }

    /**
     * Returns the features whose parent module is this code
     *
     * @return List of features of this module, sorted by value
     */
    public LinkedList<FeatureCode> getModuleFeatures() {
        LinkedList<FeatureCode> list = new LinkedList<FeatureCode>();

        // Scans the combined map for entries whose parent equals this value, then sorts them with
        // compareTo by ascending value. Because the match is on the number alone, a module whose
        // value is shared by RX4 and RX5 collects children from both tables.
        for (FeatureCode fc : m_ModsAndFeats.values()) {
            if (fc.getModuleInt() == m_Value) {
                list.add(fc);
            }
        }

        // Sort the list
        Collections.sort(list);

        return list;
    }

    /**
     * Comparator for sorting
     */
    @Override
    public int compareTo(FeatureCode o) {
        FeatureCode fc = o;
        // Orders by int value. Comparing 113 with 116 gives -3, so 113 sorts first, and equal
        // values give 0 even when text or module differ.
        return this.m_Value - fc.m_Value;
    }


    /**
     * PrettyString
     */
    public static String prettyString(FeatureCode c, String indent) {
        // lookupClass here resolves to this class, so the label is its simple name. A null item
        // prints only the braces and label.
        String str=" {"+MethodHandles.lookup().lookupClass().getSimpleName()+" non static: ";
        if(c!=null) {
            // Indent goes before the fields, so nested calls from the list overload line up under
            // their index.
            str+=indent+"Value="+c.m_Value+", Module="+c.m_Module+", Text="+c.m_Text+"";
        }
        str+=" }";
        return str;
    }
    /**
     * PrettyString
     */
    public static String prettyString(LinkedList<FeatureCode> c, String indent) {
        String str=" {"+MethodHandles.lookup().lookupClass().getSimpleName()+"[]: ";
        if(c!=null) {
            str+="len="+c.size();
            for(int i=0;i<c.size();i++) {
                // Index width is the digit count of the list size. With 12 items the format is
                // "%2d", giving " 1/12: " up to "12/12: ". Each item's fields are indented two
                // more spaces than the list line.
                str+="\n"+indent+String.format("%"+String.valueOf( c.size() ).length()+"d", i+1 )+"/"+c.size()+": "+prettyString( c.get(i),indent+"  " );
            }
        }
        str+=" }";
        return str;
    }

}
