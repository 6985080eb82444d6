/*
 * Turns integer configuration IDs into fixed lists of anatomic landmark types and registers each
 * list on an AnatomicLandmarkCollection. Each ID constant is the key to one provider object in a
 * static map that is built once when the class initializes. configureCollection looks up every
 * requested ID, and that ID's provider calls addConfiguration on the collection, passing its own
 * constant and its landmark types. Passing a null ID array applies every registered provider. A
 * second static map links integer segment labels to segment configuration IDs, so a caller holding
 * a label can pick that segment's landmark set. No state is kept per collection; every effect
 * lands in the collection passed in.
 */
package torrotor.ceph;

import java.util.HashMap;

import sellemex.types.AnatomicLandmark;
import sellemex.types.AnatomicLandmarkCollection;

/**
 * All members are static. Every ID constant must be unique, because m_providers.put on a repeated
 * number would replace the earlier provider. A provider always passes its own constant back to
 * addConfiguration, so the ID the caller asked for is the ID the collection receives.
 */
public class AnatomicLandmarkConfigurationProvider {
	
	// tooth_fdi --> landmark named by the FDI number of the tooth
	// dental analysis, jaw segmentation, head orientation, rotation centers
	public static final int CONF_DENTAL_LANDMARKS = 1;
	/**
	 * The jaw segmentation provider registers both condylion points and the right, front and left
	 * segmentation points under this ID.
	 */
	public static final int CONF_SEGMENTATION_POINTS = 2;
	/**
	 * Registers six types: left orbitale, both porions, anterior nasal spine, sella and the upper
	 * incisor centre. All six are also in the orthognathic surgery list.
	 */
	public static final int CONF_SHOW_IN_HEAD_ORIENTATION_DIALOG = 3;
	/**
	 * Registers ten types. All ten also appear in the orthognathic surgery list.
	 */
	public static final int CONF_DEFAULT_ROTATION_CENTERS = 4;
	
	// surgery points
	public static final int CONF_OSTEOTOMY_LEFORT1_1_PIECE = 5;
	public static final int CONF_OSTEOTOMY_LEFORT1_2_PIECE = 6; // LEFORT1_2_*
	public static final int CONF_OSTEOTOMY_LEFORT1_3_PIECE = 7; // LEFORT1_3_*
	/**
	 * Registers five numbered points per side, left side first.
	 */
	public static final int CONF_OSTEOTOMY_BSSO_HUNSUCK = 8; // BSSO_HUNSUCK_*
	/**
	 * This constant is 34, out of sequence with its neighbours. IDs are only map keys, so they
	 * must be unique but need not be contiguous.
	 */
	public static final int CONF_OSTEOTOMY_BSSO_OBWEGESER = 34; // BSSO_OBWEGESER_*
	/**
	 * Registers five unnumbered-side points, GENIOPLASTY_1 through GENIOPLASTY_5.
	 */
	public static final int CONF_OSTEOTOMY_GENIOPLASTY = 9; // GENIOPLASTY_*
	/**
	 * Inverted L and vertical ramus each register three numbered points per side.
	 */
	public static final int CONF_OSTEOTOMY_INVERTED_L = 25; // INVERTED_L_*
	public static final int CONF_OSTEOTOMY_VERTICAL_RAMUS = 26; // VERTICAL_RAMUS_*
	
	// osteotomies
	public static final int CONF_EMPTY = 10;
	/**
	 * The maxilla list of 37 types is exactly the disjoint union of the MAXILLA_SKULL list (11
	 * types) and the MAXILLA_MID list (26 types). A type added to either sub-list should also be
	 * added here to keep that relation.
	 */
	public static final int CONF_SEGMENT_MAXILLA = 11;
	public static final int CONF_SEGMENT_MAXILLA_SKULL = 12; // maxilla without maxillary teeth and palate
	/**
	 * The left, right and middle lists below are subsets of MAXILLA_MID but do not partition it.
	 * For example, the left incisor edge and apex are in both the left and the middle lists.
	 */
	public static final int CONF_SEGMENT_MAXILLA_MID = 13; // subset of maxilla
	public static final int CONF_SEGMENT_MAXILLA_MID_LEFT = 14; // maxilla subset of left half of maxilla
	public static final int CONF_SEGMENT_MAXILLA_MID_RIGHT = 15; // maxilla subset of right half of maxilla
	public static final int CONF_SEGMENT_MAXILLA_MID_MIDDLE = 16; // maxilla subset of a cutout of the middle without lateral points and teeth
	/**
	 * The 31 mandible types split exactly into right ramus (3), left ramus (3) and MANDIBLE_MID
	 * (25), with no overlap.
	 */
	public static final int CONF_SEGMENT_MANDIBLE = 17; // whole mandible
	public static final int CONF_SEGMENT_MANDIBLE_RAMUS_RIGHT = 18; // right ramus
	public static final int CONF_SEGMENT_MANDIBLE_RAMUS_LEFT = 19; // left ramus
	/**
	 * The 25 types here split exactly into MANDIBLE_MID_LOWER (4) and MANDIBLE_MID_UPPER (21).
	 */
	public static final int CONF_SEGMENT_MANDIBLE_MID = 20; // subset of mandible without ramii
	public static final int CONF_SEGMENT_MANDIBLE_MID_LOWER = 21; // subset of mandible without ramii and teeth
	public static final int CONF_SEGMENT_MANDIBLE_MID_UPPER = 22; // just the upper areas of the mandible (alveoarclamp and teeth region)
	/**
	 * The static block puts no provider under 23 or 24, so passing either to configureCollection
	 * adds nothing. They are used only as values in SegmentLandmarkMap.
	 */
	public static final int CONF_SEGMENT_MANDIBLE_LOWER = 23;
	public static final int CONF_SEGMENT_MANDIBLE_UPPER = 24;
	
	
	
	/**
	 * Every one of the seven types is also in the orthognathic surgery list.
	 */
	public static final int CONF_SURGERY_SKELETAL_POINTS = 27; // 7 points for surgery skeletal
	/**
	 * Registers 46 types covering skull, maxilla, mandible and incisor points, plus the first
	 * molars 16, 26, 36 and 46. No TRIM_* or FOSSA_* types are included.
	 */
	public static final int CONF_AI = 28;
	
	/**
	 * Perrotti uses left/right pairs plus seven *_MEDIAN types, 29 in all.
	 */
	public static final int CONF_CEPH_PERROTTI = 29;
	public static final int CONF_CEPH_ORTHOGNATHIC_SURGERY = 30;
	public static final int CONF_CEPH_DELAIRE = 31;
	/**
	 * Both Ricketts IDs are registered with an empty landmark list, the same way as CONF_EMPTY.
	 */
	public static final int CONF_CEPH_RICKETTS_PA = 32;
	public static final int CONF_CEPH_RICKETTS_LATERAL = 33;
	
	public static final int CONF_CEPH_TRANSVERSAL = 35;
	
	/**
	 * The three trim points for each jaw are also part of the maxilla lists (upper) and the
	 * mandible lists (lower).
	 */
	public static final int CONF_DENTAL_TRIM_LEVEL_UPPER = 36;
	public static final int CONF_DENTAL_TRIM_LEVEL_LOWER = 37;
	
	/**
	 * Filled only in the static block below and only read after that, through containsKey, get,
	 * size and keySet. Its size sets the length of the all-IDs array built by
	 * ensureConfigurationsExist.
	 */
	private static final HashMap<Integer, IConfigurationProvider> m_providers = new HashMap<>();
	
	static {
		
		// Creates one provider per ID, and that instance serves every call. The providers have no
		// fields, so a shared instance keeps nothing between collections.
		m_providers.put(CONF_CEPH_PERROTTI, new ConfigurationProviderPerrotti());
		
		m_providers.put(CONF_CEPH_ORTHOGNATHIC_SURGERY, new ConfigurationProviderOrthognathicSurgery());
		
		m_providers.put(CONF_CEPH_DELAIRE, new ConfigurationProviderDelaire());
		
		m_providers.put(CONF_CEPH_RICKETTS_PA, new ConfigurationProviderRickettsPA());
		m_providers.put(CONF_CEPH_RICKETTS_LATERAL, new ConfigurationProviderRickettsLateral());
		
		m_providers.put(CONF_DENTAL_LANDMARKS, new ConfigurationProviderDentalLandmarks());
		m_providers.put(CONF_SEGMENTATION_POINTS, new ConfigurationProviderJawSegmentation());
		m_providers.put(CONF_SHOW_IN_HEAD_ORIENTATION_DIALOG, new ConfigurationProviderShowInHeadOrientation());
		m_providers.put(CONF_DEFAULT_ROTATION_CENTERS, new ConfigurationProviderDefaultRotationCenters());
		
		m_providers.put(CONF_OSTEOTOMY_LEFORT1_1_PIECE, new ConfigurationProviderLeFort1_1());
		m_providers.put(CONF_OSTEOTOMY_LEFORT1_2_PIECE, new ConfigurationProviderLeFort1_2());
		m_providers.put(CONF_OSTEOTOMY_LEFORT1_3_PIECE, new ConfigurationProviderLeFort1_3());
		m_providers.put(CONF_OSTEOTOMY_BSSO_HUNSUCK, new ConfigurationProviderBSSOHunsuck());
		m_providers.put(CONF_OSTEOTOMY_BSSO_OBWEGESER, new ConfigurationProviderBSSOObwegeser());
		m_providers.put(CONF_OSTEOTOMY_GENIOPLASTY, new ConfigurationProviderGenioplasty());
		m_providers.put(CONF_OSTEOTOMY_INVERTED_L, new ConfigurationProviderInvertedL());
		m_providers.put(CONF_OSTEOTOMY_VERTICAL_RAMUS, new ConfigurationProviderVerticalRamus());
		
		// The empty provider is still registered, so asking for CONF_EMPTY reaches
		// addConfiguration rather than being skipped as unknown.
		m_providers.put(CONF_EMPTY, new ConfigurationProviderEmpty());
		m_providers.put(CONF_SEGMENT_MAXILLA, new ConfigurationProviderMaxilla());
		m_providers.put(CONF_SEGMENT_MAXILLA_SKULL, new ConfigurationProviderMaxillaSkull());
		m_providers.put(CONF_SEGMENT_MAXILLA_MID, new ConfigurationProviderMaxillaMid());
		m_providers.put(CONF_SEGMENT_MAXILLA_MID_LEFT, new ConfigurationProviderMaxillaMidLeft());
		m_providers.put(CONF_SEGMENT_MAXILLA_MID_RIGHT, new ConfigurationProviderMaxillaMidRight());
		m_providers.put(CONF_SEGMENT_MAXILLA_MID_MIDDLE, new ConfigurationProviderMaxillaMidMiddle());
		m_providers.put(CONF_SEGMENT_MANDIBLE, new ConfigurationProviderMandible());
		m_providers.put(CONF_SEGMENT_MANDIBLE_RAMUS_LEFT, new ConfigurationProviderMandibleRamusLeft());
		m_providers.put(CONF_SEGMENT_MANDIBLE_RAMUS_RIGHT, new ConfigurationProviderMandibleRamusRight());
		m_providers.put(CONF_SEGMENT_MANDIBLE_MID, new ConfigurationProviderMandibleMid());
		m_providers.put(CONF_SEGMENT_MANDIBLE_MID_LOWER, new ConfigurationProviderMandibleMidLower());
		m_providers.put(CONF_SEGMENT_MANDIBLE_MID_UPPER, new ConfigurationProviderMandibleMidUpper());
		
		m_providers.put(CONF_SURGERY_SKELETAL_POINTS, new ConfigurationProviderSurgerySkeletal());
		m_providers.put(CONF_AI, new ConfigurationProviderAI());
		
		m_providers.put(CONF_CEPH_TRANSVERSAL, new ConfigurationProviderTransversalAnalysis());
		
		m_providers.put(CONF_DENTAL_TRIM_LEVEL_UPPER, new ConfigurationProviderDentalTrimLevelUpper());
		m_providers.put(CONF_DENTAL_TRIM_LEVEL_LOWER, new ConfigurationProviderDentalTrimLevelLower());
	}
	
	/**
	 * Returns at once for a null collection. A null ID array means every registered ID; a
	 * zero-length array configures nothing. IDs run in array order, and an ID with no provider is
	 * ignored. A repeated ID calls its provider again. For example, (c, 11, 99, 17) runs the
	 * maxilla provider, skips 99 and then runs the mandible provider.
	 */
	public static void configureCollection(AnatomicLandmarkCollection collection, int... configurations) {
		if (collection == null)
			return;
		
		// Varargs called with no arguments produce a zero-length array, not null. To apply every
		// provider, a caller must pass (int[]) null explicitly.
		configurations = ensureConfigurationsExist(configurations);
		
		for (int i=0; i<configurations.length; i++) {
			int configurationID = configurations[i];
			// Checking containsKey first keeps unregistered IDs such as 23 from reaching get.
			// There get would return null and configure would throw a NullPointerException.
			if (m_providers.containsKey(configurationID))
				m_providers.get(configurationID).configure(collection);
		}
	}
	
	/**
	 * Each implementation makes exactly one addConfiguration call, passing its own constant and a
	 * fixed list of types.
	 */
	private static interface IConfigurationProvider {
		public void configure(AnatomicLandmarkCollection collection);
	}
	
	/**
	 * Returns a non-null array unchanged, including an empty one. Only null is replaced, by an
	 * array of every key in m_providers. That array follows HashMap key-set order, which the
	 * HashMap contract does not fix, so the run order of providers in the all-IDs case should not
	 * be relied on.
	 */
	private static int[] ensureConfigurationsExist(int[] configurations) {
		if (configurations == null) {
			configurations = new int[m_providers.size()];
			
			// Starting at -1 with a pre-increment makes the first write land at index 0 and the
			// last at size()-1. The array is sized from the same map, so it fills exactly.
			int i = -1;
			for (int configurationID : m_providers.keySet())
				configurations[++i] = configurationID;
		}
		
		return configurations;
	}
	
	
	// jaw segmentations
	
	private static class ConfigurationProviderJawSegmentation implements IConfigurationProvider {
		@Override
		public void configure(AnatomicLandmarkCollection collection) {
			// There is no null check here. The class is private and reachable only through
			// m_providers, and configureCollection has already returned on a null collection.
			collection.addConfiguration(CONF_SEGMENTATION_POINTS,
					AnatomicLandmark.Type.CONDYLION_LEFT,
					AnatomicLandmark.Type.CONDYLION_RIGHT,
					AnatomicLandmark.Type.SEGMENTATION_POINT_RIGHT,
					AnatomicLandmark.Type.SEGMENTATION_POINT_FRONT, 
					AnatomicLandmark.Type.SEGMENTATION_POINT_LEFT);
		}
	}
	
	
	
	// Perrotti analysis
	
	private static class ConfigurationProviderPerrotti implements IConfigurationProvider {
		@Override
		public void configure(AnatomicLandmarkCollection collection) {
			// Repeats configureCollection's null check. It matters only if this provider is ever
			// called some other way.
			if (collection == null)
				return;
			// 22 left/right and midline types, followed by seven *_MEDIAN types, 29 in all.
			collection.addConfiguration(CONF_CEPH_PERROTTI,
				AnatomicLandmark.Type.ANTERIOR_NASAL_SPINE,
				AnatomicLandmark.Type.CONDYLION_LEFT,
				AnatomicLandmark.Type.CONDYLION_RIGHT,
				AnatomicLandmark.Type.POGONION,
				AnatomicLandmark.Type.GNATHION,
				AnatomicLandmark.Type.MENTON,
				AnatomicLandmark.Type.JUGALE_LEFT,
				AnatomicLandmark.Type.JUGALE_RIGHT,
				AnatomicLandmark.Type.LEFT_GONION,
				AnatomicLandmark.Type.RIGHT_GONION,
				AnatomicLandmark.Type.NASION,
				AnatomicLandmark.Type.A,
				AnatomicLandmark.Type.UPPER_MOLAR_CRESTAL_LEFT,
				AnatomicLandmark.Type.UPPER_MOLAR_CRESTAL_RIGHT,
				AnatomicLandmark.Type.UPPER_INCISOR_EDGE_LEFT,
				AnatomicLandmark.Type.UPPER_INCISOR_APEX_LEFT,
				AnatomicLandmark.Type.LOWER_INCISOR_EDGE_LEFT,
				AnatomicLandmark.Type.LOWER_INCISOR_APEX_LEFT,
				AnatomicLandmark.Type.UPPER_INCISOR_EDGE_RIGHT,
				AnatomicLandmark.Type.UPPER_INCISOR_APEX_RIGHT,
				AnatomicLandmark.Type.LOWER_INCISOR_EDGE_RIGHT,
				AnatomicLandmark.Type.LOWER_INCISOR_APEX_RIGHT,
				AnatomicLandmark.Type.CONDYLION_MEDIAN,
				AnatomicLandmark.Type.JUGALE_MEDIAN,
				AnatomicLandmark.Type.GONION_MEDIAN,
				AnatomicLandmark.Type.UPPER_EDGE_MEDIAN,
				AnatomicLandmark.Type.UPPER_APEX_MEDIAN,
				AnatomicLandmark.Type.LOWER_EDGE_MEDIAN,
				AnatomicLandmark.Type.LOWER_APEX_MEDIAN
				);
		}
	}
	
	// Delaire analysis
	
	private static class ConfigurationProviderDelaire implements IConfigurationProvider {
		@Override
		public void configure(AnatomicLandmarkCollection collection) {
			if (collection == null)
				return;
			// 35 types in all. Seven of the left/right pairs (supraorbitale, foramen rotundum,
			// optic canal, posterior clinoid process, frontomaxillar suture junction, PTI and
			// nasopalatine canal) each also have a *_MEDIAN type at the end of the list.
			collection.addConfiguration(CONF_CEPH_DELAIRE,
				AnatomicLandmark.Type.SUPRAORBITALE_RIGHT,
				AnatomicLandmark.Type.SUPRAORBITALE_LEFT,
				AnatomicLandmark.Type.FORAMEN_ROTUNDUM_RIGHT,
				AnatomicLandmark.Type.FORAMEN_ROTUNDUM_LEFT,
				AnatomicLandmark.Type.OPTIC_CANAL_RIGHT,
				AnatomicLandmark.Type.OPTIC_CANAL_LEFT,
				AnatomicLandmark.Type.M_RIGHT,
				AnatomicLandmark.Type.M_LEFT,
				AnatomicLandmark.Type.POSTERIOR_CLINOID_PROCESS_RIGHT,
				AnatomicLandmark.Type.POSTERIOR_CLINOID_PROCESS_LEFT,
				AnatomicLandmark.Type.SPHENO_OCCIPITAL_SYNCHONDROSIS,
				AnatomicLandmark.Type.ODONTOID_PROCESS,
				AnatomicLandmark.Type.FRONTOMAXILLAR_SUTURE_JUNCTION_RIGHT,
				AnatomicLandmark.Type.FRONTOMAXILLAR_SUTURE_JUNCTION_LEFT,
				AnatomicLandmark.Type.PTI_RIGHT,
				AnatomicLandmark.Type.PTI_LEFT,
				AnatomicLandmark.Type.ATLAS_ARCH,
				AnatomicLandmark.Type.NASOPALATINE_CANAL_RIGHT,
				AnatomicLandmark.Type.NASOPALATINE_CANAL_LEFT,
				AnatomicLandmark.Type.NASION,
				AnatomicLandmark.Type.ANTERIOR_NASAL_SPINE,
				AnatomicLandmark.Type.NASION_PROJECTION,
				AnatomicLandmark.Type.ANTERIOR_NASAL_SPINE_PROJECTION,
				AnatomicLandmark.Type.CONSTRUCTED_CHIN_1,
				AnatomicLandmark.Type.CONSTRUCTED_CHIN_2,
				AnatomicLandmark.Type.CONSTRUCTED_OCCLUSAL_PTERYGOID,
				AnatomicLandmark.Type.CONSTRUCTED_GONIAL,
				AnatomicLandmark.Type.CONSTRUCTED_OCCIPITOMANDIBULAR,
				AnatomicLandmark.Type.SUPRAORBITALE_MEDIAN,
				AnatomicLandmark.Type.FORAMEN_ROTUNDUM_MEDIAN,
				AnatomicLandmark.Type.OPTIC_CANAL_MEDIAN,
				AnatomicLandmark.Type.POSTERIOR_CLINOID_PROCESS_MEDIAN,
				AnatomicLandmark.Type.FRONTOMAXILLAR_SUTURE_JUNCTION_MEDIAN,
				AnatomicLandmark.Type.PTI_MEDIAN,
				AnatomicLandmark.Type.NASOPALATINE_CANAL_MEDIAN
				);
		}
	}
	
	// Ricketts analysis PA
	
	private static class ConfigurationProviderRickettsPA implements IConfigurationProvider {
		@Override
		public void configure(AnatomicLandmarkCollection collection) {
			if (collection == null)
				return;
			// Only the ID is passed, so the landmark-type varargs array has length zero.
			collection.addConfiguration(CONF_CEPH_RICKETTS_PA );
		}
	}
	
	// Ricketts analysis lateral
	
	private static class ConfigurationProviderRickettsLateral implements IConfigurationProvider {
		@Override
		public void configure(AnatomicLandmarkCollection collection) {
			if (collection == null)
				return;
			// As with the PA variant, the ID is registered with a zero-length landmark list.
			collection.addConfiguration(CONF_CEPH_RICKETTS_LATERAL);
		}
	}
	
	// orthognathic surgery analysis
	
	private static class ConfigurationProviderOrthognathicSurgery implements IConfigurationProvider {
		@Override
		public void configure(AnatomicLandmarkCollection collection) {
			if (collection == null)
				return;
			// 30 types: 16 skeletal points, then the upper incisor centre with teeth 13, 15, 16,
			// 23, 25 and 26, then the lower incisor centre with teeth 33, 35, 36, 43, 45 and 46.
			// The same twelve tooth types appear in the dental landmarks list.
			collection.addConfiguration(CONF_CEPH_ORTHOGNATHIC_SURGERY,
				AnatomicLandmark.Type.LEFT_ORBITALE,
				AnatomicLandmark.Type.RIGHT_ORBITALE,
				AnatomicLandmark.Type.LEFT_PORION,
				AnatomicLandmark.Type.RIGHT_PORION,
				AnatomicLandmark.Type.ANTERIOR_NASAL_SPINE,
				AnatomicLandmark.Type.SELLA,
				AnatomicLandmark.Type.NASION,
				AnatomicLandmark.Type.CONDYLION_LEFT,
				AnatomicLandmark.Type.MANDIBLE_ROTATION_AXIS_LEFT,
				AnatomicLandmark.Type.CONDYLION_RIGHT,
				AnatomicLandmark.Type.MANDIBLE_ROTATION_AXIS_RIGHT,
				AnatomicLandmark.Type.A,
				AnatomicLandmark.Type.B,
				AnatomicLandmark.Type.POGONION,
				AnatomicLandmark.Type.LEFT_GONION,
				AnatomicLandmark.Type.RIGHT_GONION,

				AnatomicLandmark.Type.CENTER_OF_UPPER_INCISORS,
				AnatomicLandmark.Type.TOOTH_13,
				AnatomicLandmark.Type.TOOTH_15,
				AnatomicLandmark.Type.TOOTH_16,
				AnatomicLandmark.Type.TOOTH_23,
				AnatomicLandmark.Type.TOOTH_25,
				AnatomicLandmark.Type.TOOTH_26,

				AnatomicLandmark.Type.CENTER_OF_LOWER_INCISORS,
				AnatomicLandmark.Type.TOOTH_33,
				AnatomicLandmark.Type.TOOTH_35,
				AnatomicLandmark.Type.TOOTH_36,
				AnatomicLandmark.Type.TOOTH_43,
				AnatomicLandmark.Type.TOOTH_45,
				AnatomicLandmark.Type.TOOTH_46
				);
		}
	}
	
	// transversal analysis
	
	private static class ConfigurationProviderTransversalAnalysis implements IConfigurationProvider {
		@Override
		public void configure(AnatomicLandmarkCollection collection) {
			// There is no null check here; configureCollection returns before this call for a null
			// collection. The list holds two five-type groups that mirror each other (teeth 16/46,
			// then 26/36), followed by the two mesiolingual cusps.
			collection.addConfiguration(CONF_CEPH_TRANSVERSAL,
				AnatomicLandmark.Type.RPP,
				AnatomicLandmark.Type.R16,
				AnatomicLandmark.Type.FOSSA_16,
				AnatomicLandmark.Type.FOSSA_46,
				AnatomicLandmark.Type.R46,

				AnatomicLandmark.Type.LPP,
				AnatomicLandmark.Type.R26,
				AnatomicLandmark.Type.FOSSA_26,
				AnatomicLandmark.Type.FOSSA_36,
				AnatomicLandmark.Type.R36,
			
				AnatomicLandmark.Type.MESIOLINGUAL_CUSP_16,
				AnatomicLandmark.Type.MESIOLINGUAL_CUSP_26
				);
		}
	}
	
	// dental analysis
	
	private static class ConfigurationProviderDentalLandmarks implements IConfigurationProvider {
		@Override
		public void configure(AnatomicLandmarkCollection collection) {
			// 24 types: six incisor types, twelve teeth, then four fossae and two cusps. The fossa
			// and cusp types are the same ones the transversal analysis uses.
			collection.addConfiguration(CONF_DENTAL_LANDMARKS,
					AnatomicLandmark.Type.CENTER_OF_UPPER_INCISORS,
					AnatomicLandmark.Type.CENTER_OF_LOWER_INCISORS,
					AnatomicLandmark.Type.UPPER_INCISOR_EDGE_LEFT,
					AnatomicLandmark.Type.LOWER_INCISOR_EDGE_LEFT,
					AnatomicLandmark.Type.UPPER_INCISOR_EDGE_RIGHT,
					AnatomicLandmark.Type.LOWER_INCISOR_EDGE_RIGHT,
					
					AnatomicLandmark.Type.TOOTH_33, 					// tooth_fdi
					AnatomicLandmark.Type.TOOTH_35, 					// tooth_fdi
					AnatomicLandmark.Type.TOOTH_36, 					// tooth_fdi
					AnatomicLandmark.Type.TOOTH_43, 					// tooth_fdi
					AnatomicLandmark.Type.TOOTH_45, 					// tooth_fdi
					AnatomicLandmark.Type.TOOTH_46, 					// tooth_fdi
					AnatomicLandmark.Type.TOOTH_13, 					// tooth_fdi
					AnatomicLandmark.Type.TOOTH_15, 					// tooth_fdi
					AnatomicLandmark.Type.TOOTH_16, 					// tooth_fdi
					AnatomicLandmark.Type.TOOTH_23, 					// tooth_fdi
					AnatomicLandmark.Type.TOOTH_25, 					// tooth_fdi
					AnatomicLandmark.Type.TOOTH_26, 					// tooth_fdi
					
					AnatomicLandmark.Type.FOSSA_16, 					// tooth_fdi
					AnatomicLandmark.Type.FOSSA_26, 					// tooth_fdi
					AnatomicLandmark.Type.FOSSA_36, 					// tooth_fdi
					AnatomicLandmark.Type.FOSSA_46, 					// tooth_fdi
					AnatomicLandmark.Type.MESIOLINGUAL_CUSP_16, 		// tooth_fdi
					AnatomicLandmark.Type.MESIOLINGUAL_CUSP_26 			// tooth_fdi
				);
		}
	}
	
	private static class ConfigurationProviderShowInHeadOrientation implements IConfigurationProvider {
		@Override
		public void configure(AnatomicLandmarkCollection collection) {
			// Registers a six-type list; see the constant for its contents.
			collection.addConfiguration(CONF_SHOW_IN_HEAD_ORIENTATION_DIALOG,
					AnatomicLandmark.Type.LEFT_ORBITALE,
					AnatomicLandmark.Type.LEFT_PORION,
					AnatomicLandmark.Type.RIGHT_PORION,
					AnatomicLandmark.Type.ANTERIOR_NASAL_SPINE,
					AnatomicLandmark.Type.SELLA,
					AnatomicLandmark.Type.CENTER_OF_UPPER_INCISORS
				);
		}
	}
	
	private static class ConfigurationProviderDefaultRotationCenters implements IConfigurationProvider {
		@Override
		public void configure(AnatomicLandmarkCollection collection) {
			// Ten rotation-centre candidates, starting with pogonion and the anterior nasal spine,
			// followed by both rotation axes, both incisor centres and teeth 13, 16, 23 and 26.
			collection.addConfiguration(CONF_DEFAULT_ROTATION_CENTERS,
					AnatomicLandmark.Type.POGONION,
					AnatomicLandmark.Type.ANTERIOR_NASAL_SPINE,
					AnatomicLandmark.Type.MANDIBLE_ROTATION_AXIS_RIGHT,
					AnatomicLandmark.Type.MANDIBLE_ROTATION_AXIS_LEFT,
					AnatomicLandmark.Type.CENTER_OF_UPPER_INCISORS,
					AnatomicLandmark.Type.CENTER_OF_LOWER_INCISORS,
					AnatomicLandmark.Type.TOOTH_13,
					AnatomicLandmark.Type.TOOTH_16,
					AnatomicLandmark.Type.TOOTH_23,
					AnatomicLandmark.Type.TOOTH_26
				);
		}
	}
	
	
	
	// surgeries
	
	private static class ConfigurationProviderLeFort1_1 implements IConfigurationProvider {
		@Override
		public void configure(AnatomicLandmarkCollection collection) {
			// A single type: the anterior nasal spine.
			collection.addConfiguration(CONF_OSTEOTOMY_LEFORT1_1_PIECE,
					AnatomicLandmark.Type.ANTERIOR_NASAL_SPINE
				);
		}
	}
	
	private static class ConfigurationProviderLeFort1_2 implements IConfigurationProvider {
		@Override
		public void configure(AnatomicLandmarkCollection collection) {
			// Two LEFORT1_2 points plus the anterior nasal spine shared with the one-piece set.
			collection.addConfiguration(CONF_OSTEOTOMY_LEFORT1_2_PIECE,
					AnatomicLandmark.Type.LEFORT1_2_UPPER,
					AnatomicLandmark.Type.LEFORT1_2_LOWER,
					AnatomicLandmark.Type.ANTERIOR_NASAL_SPINE
				);
		}
	}
	
	private static class ConfigurationProviderLeFort1_3 implements IConfigurationProvider {
		@Override
		public void configure(AnatomicLandmarkCollection collection) {
			// Four LEFORT1_3 points, upper and lower on each side, plus the same anterior nasal
			// spine.
			collection.addConfiguration(CONF_OSTEOTOMY_LEFORT1_3_PIECE,
					AnatomicLandmark.Type.LEFORT1_3_UPPER_LEFT,
					AnatomicLandmark.Type.LEFORT1_3_LOWER_LEFT,
					AnatomicLandmark.Type.LEFORT1_3_UPPER_RIGHT,
					AnatomicLandmark.Type.LEFORT1_3_LOWER_RIGHT,
					AnatomicLandmark.Type.ANTERIOR_NASAL_SPINE
				);
		}
	}
	
	private static class ConfigurationProviderBSSOHunsuck implements IConfigurationProvider {
		@Override
		public void configure(AnatomicLandmarkCollection collection) {
			// Ten types: points 1 to 5 on the left, then the same five on the right.
			collection.addConfiguration(CONF_OSTEOTOMY_BSSO_HUNSUCK,
					AnatomicLandmark.Type.BSSO_HUNSUCK_1_LEFT,
					AnatomicLandmark.Type.BSSO_HUNSUCK_2_LEFT,
					AnatomicLandmark.Type.BSSO_HUNSUCK_3_LEFT,
					AnatomicLandmark.Type.BSSO_HUNSUCK_4_LEFT,
					AnatomicLandmark.Type.BSSO_HUNSUCK_5_LEFT,
					AnatomicLandmark.Type.BSSO_HUNSUCK_1_RIGHT,
					AnatomicLandmark.Type.BSSO_HUNSUCK_2_RIGHT,
					AnatomicLandmark.Type.BSSO_HUNSUCK_3_RIGHT,
					AnatomicLandmark.Type.BSSO_HUNSUCK_4_RIGHT,
					AnatomicLandmark.Type.BSSO_HUNSUCK_5_RIGHT
				);
		}
	}
	
	private static class ConfigurationProviderBSSOObwegeser implements IConfigurationProvider {
		@Override
		public void configure(AnatomicLandmarkCollection collection) {
			// Eight types: on each side, points numbered 1 to 4 (front upper, front lower, back
			// upper, back lower), left side first.
			collection.addConfiguration(CONF_OSTEOTOMY_BSSO_OBWEGESER,
					AnatomicLandmark.Type.BSSO_OBWEGESER_FRONT_UPPER_LEFT_1,
					AnatomicLandmark.Type.BSSO_OBWEGESER_FRONT_LOWER_LEFT_2,
					AnatomicLandmark.Type.BSSO_OBWEGESER_BACK_UPPER_LEFT_3,
					AnatomicLandmark.Type.BSSO_OBWEGESER_BACK_LOWER_LEFT_4,
					
					AnatomicLandmark.Type.BSSO_OBWEGESER_FRONT_UPPER_RIGHT_1,
					AnatomicLandmark.Type.BSSO_OBWEGESER_FRONT_LOWER_RIGHT_2,
					AnatomicLandmark.Type.BSSO_OBWEGESER_BACK_UPPER_RIGHT_3,
					AnatomicLandmark.Type.BSSO_OBWEGESER_BACK_LOWER_RIGHT_4
				);
		}
	}
	
	private static class ConfigurationProviderInvertedL implements IConfigurationProvider {
		@Override
		public void configure(AnatomicLandmarkCollection collection) {
			// Six types: points 1 to 3 on the left, then on the right.
			collection.addConfiguration(CONF_OSTEOTOMY_INVERTED_L,
					AnatomicLandmark.Type.INVERTED_L_1_LEFT,
					AnatomicLandmark.Type.INVERTED_L_2_LEFT,
					AnatomicLandmark.Type.INVERTED_L_3_LEFT,
					AnatomicLandmark.Type.INVERTED_L_1_RIGHT,
					AnatomicLandmark.Type.INVERTED_L_2_RIGHT,
					AnatomicLandmark.Type.INVERTED_L_3_RIGHT
				);
		}
	}
	
	private static class ConfigurationProviderVerticalRamus implements IConfigurationProvider {
		@Override
		public void configure(AnatomicLandmarkCollection collection) {
			// Six types, in the same left-then-right layout as inverted L.
			collection.addConfiguration(CONF_OSTEOTOMY_VERTICAL_RAMUS,
				AnatomicLandmark.Type.VERTICAL_RAMUS_1_LEFT,
				AnatomicLandmark.Type.VERTICAL_RAMUS_2_LEFT,
				AnatomicLandmark.Type.VERTICAL_RAMUS_3_LEFT,
				AnatomicLandmark.Type.VERTICAL_RAMUS_1_RIGHT,
				AnatomicLandmark.Type.VERTICAL_RAMUS_2_RIGHT,
				AnatomicLandmark.Type.VERTICAL_RAMUS_3_RIGHT
			);
		}
	}
	
	private static class ConfigurationProviderGenioplasty implements IConfigurationProvider {
		@Override
		public void configure(AnatomicLandmarkCollection collection) {
			// Five types with no side suffix.
			collection.addConfiguration(CONF_OSTEOTOMY_GENIOPLASTY,
					AnatomicLandmark.Type.GENIOPLASTY_1,
					AnatomicLandmark.Type.GENIOPLASTY_2,
					AnatomicLandmark.Type.GENIOPLASTY_3,
					AnatomicLandmark.Type.GENIOPLASTY_4,
					AnatomicLandmark.Type.GENIOPLASTY_5
				);
		}
	}
	
	
	
	// osteotomies
	
	private static class ConfigurationProviderEmpty implements IConfigurationProvider {
		@Override
		public void configure(AnatomicLandmarkCollection collection) {
			// The varargs array is empty, so only the ID is registered.
			collection.addConfiguration(CONF_EMPTY);
		}
	}
	
	private static class ConfigurationProviderMaxilla implements IConfigurationProvider {
		@Override
		public void configure(AnatomicLandmarkCollection collection) {
			// 37 types: 24 skeletal and incisor points, six upper teeth, two fossae, two cusps and
			// the three upper trim points.
			collection.addConfiguration(CONF_SEGMENT_MAXILLA,
					AnatomicLandmark.Type.ANTERIOR_NASAL_SPINE,
					AnatomicLandmark.Type.JUGALE_LEFT,
					AnatomicLandmark.Type.JUGALE_RIGHT,
					AnatomicLandmark.Type.NASION,
					AnatomicLandmark.Type.A,
					AnatomicLandmark.Type.UPPER_MOLAR_CRESTAL_RIGHT,
					AnatomicLandmark.Type.UPPER_MOLAR_CRESTAL_LEFT,
					AnatomicLandmark.Type.UPPER_INCISOR_EDGE_LEFT,
					AnatomicLandmark.Type.UPPER_INCISOR_APEX_LEFT,
					AnatomicLandmark.Type.UPPER_INCISOR_EDGE_RIGHT,
					AnatomicLandmark.Type.UPPER_INCISOR_APEX_RIGHT,
					AnatomicLandmark.Type.LEFT_ORBITALE,
					AnatomicLandmark.Type.LEFT_PORION,
					AnatomicLandmark.Type.RIGHT_PORION,
					AnatomicLandmark.Type.SELLA,
					AnatomicLandmark.Type.CENTER_OF_UPPER_INCISORS,
					AnatomicLandmark.Type.RIGHT_ORBITALE,
					AnatomicLandmark.Type.FORAMEN_INFRAORABITALE_RIGHT,
					AnatomicLandmark.Type.FORAMEN_INFRAORABITALE_LEFT,
					AnatomicLandmark.Type.BASION,
					AnatomicLandmark.Type.POSTERIOR_NASAL_SPINE,
					AnatomicLandmark.Type.FORAMEN_INCISIVUM,
					AnatomicLandmark.Type.FORAMEN_PALATINUM_MAJOR_RIGHT,
					AnatomicLandmark.Type.FORAMEN_PALATINUM_MAJOR_LEFT,
					
					AnatomicLandmark.Type.TOOTH_13, 					// tooth_fdi
					AnatomicLandmark.Type.TOOTH_15, 					// tooth_fdi
					AnatomicLandmark.Type.TOOTH_16, 					// tooth_fdi
					AnatomicLandmark.Type.TOOTH_23, 					// tooth_fdi
					AnatomicLandmark.Type.TOOTH_25, 					// tooth_fdi
					AnatomicLandmark.Type.TOOTH_26, 					// tooth_fdi
					
					AnatomicLandmark.Type.FOSSA_16, 					// tooth_fdi
					AnatomicLandmark.Type.FOSSA_26, 					// tooth_fdi
					AnatomicLandmark.Type.MESIOLINGUAL_CUSP_16, 		// tooth_fdi
					AnatomicLandmark.Type.MESIOLINGUAL_CUSP_26, 		// tooth_fdi
					
					AnatomicLandmark.Type.TRIM_UPPER_RIGHT,
					AnatomicLandmark.Type.TRIM_UPPER_FRONT,
					AnatomicLandmark.Type.TRIM_UPPER_LEFT
				);
		}
	}
	
	private static class ConfigurationProviderMaxillaSkull implements IConfigurationProvider {
		@Override
		public void configure(AnatomicLandmarkCollection collection) {
			// 11 types, none of them dental. This is the part of the maxilla list that MAXILLA_MID
			// leaves out.
			collection.addConfiguration(CONF_SEGMENT_MAXILLA_SKULL,
					AnatomicLandmark.Type.JUGALE_LEFT,
					AnatomicLandmark.Type.JUGALE_RIGHT,
					AnatomicLandmark.Type.NASION,
					AnatomicLandmark.Type.LEFT_ORBITALE,
					AnatomicLandmark.Type.LEFT_PORION,
					AnatomicLandmark.Type.RIGHT_PORION,
					AnatomicLandmark.Type.SELLA,
					AnatomicLandmark.Type.RIGHT_ORBITALE,
					AnatomicLandmark.Type.FORAMEN_INFRAORABITALE_RIGHT,
					AnatomicLandmark.Type.FORAMEN_INFRAORABITALE_LEFT,
					AnatomicLandmark.Type.BASION
				);
		}
	}
	
	private static class ConfigurationProviderMaxillaMid implements IConfigurationProvider {
		@Override
		public void configure(AnatomicLandmarkCollection collection) {
			// 26 types: the maxilla list minus the 11 skull types.
			collection.addConfiguration(CONF_SEGMENT_MAXILLA_MID,
					AnatomicLandmark.Type.ANTERIOR_NASAL_SPINE,
					AnatomicLandmark.Type.A,
					AnatomicLandmark.Type.UPPER_MOLAR_CRESTAL_RIGHT,
					AnatomicLandmark.Type.UPPER_MOLAR_CRESTAL_LEFT,
					AnatomicLandmark.Type.UPPER_INCISOR_EDGE_LEFT,
					AnatomicLandmark.Type.UPPER_INCISOR_APEX_LEFT,
					AnatomicLandmark.Type.UPPER_INCISOR_EDGE_RIGHT,
					AnatomicLandmark.Type.UPPER_INCISOR_APEX_RIGHT,
					AnatomicLandmark.Type.CENTER_OF_UPPER_INCISORS,
					AnatomicLandmark.Type.POSTERIOR_NASAL_SPINE,
					AnatomicLandmark.Type.FORAMEN_INCISIVUM,
					AnatomicLandmark.Type.FORAMEN_PALATINUM_MAJOR_RIGHT,
					AnatomicLandmark.Type.FORAMEN_PALATINUM_MAJOR_LEFT,
					
					AnatomicLandmark.Type.TOOTH_13, 					// tooth_fdi
					AnatomicLandmark.Type.TOOTH_15, 					// tooth_fdi
					AnatomicLandmark.Type.TOOTH_16, 					// tooth_fdi
					AnatomicLandmark.Type.TOOTH_23, 					// tooth_fdi
					AnatomicLandmark.Type.TOOTH_25, 					// tooth_fdi
					AnatomicLandmark.Type.TOOTH_26, 					// tooth_fdi
					
					AnatomicLandmark.Type.FOSSA_16, 					// tooth_fdi
					AnatomicLandmark.Type.FOSSA_26, 					// tooth_fdi
					AnatomicLandmark.Type.MESIOLINGUAL_CUSP_16, 		// tooth_fdi
					AnatomicLandmark.Type.MESIOLINGUAL_CUSP_26, 		// tooth_fdi
					
					AnatomicLandmark.Type.TRIM_UPPER_RIGHT,
					AnatomicLandmark.Type.TRIM_UPPER_FRONT,
					AnatomicLandmark.Type.TRIM_UPPER_LEFT
				);
		}
	}
	
	private static class ConfigurationProviderMaxillaMidLeft implements IConfigurationProvider {
		@Override
		public void configure(AnatomicLandmarkCollection collection) {
			// 14 types. Besides the left-side points, this list also takes the four front types
			// (anterior nasal spine, A, upper incisor centre and the front trim point), which
			// MAXILLA_MID_RIGHT does not.
			collection.addConfiguration(CONF_SEGMENT_MAXILLA_MID_LEFT,
				AnatomicLandmark.Type.UPPER_MOLAR_CRESTAL_LEFT,
				AnatomicLandmark.Type.UPPER_INCISOR_APEX_LEFT,
				AnatomicLandmark.Type.UPPER_INCISOR_EDGE_LEFT,
				AnatomicLandmark.Type.FORAMEN_PALATINUM_MAJOR_LEFT,

				AnatomicLandmark.Type.TOOTH_23, // tooth fdi
				AnatomicLandmark.Type.TOOTH_25, // tooth fdi
				AnatomicLandmark.Type.TOOTH_26, // tooth fdi
				AnatomicLandmark.Type.FOSSA_26,
				AnatomicLandmark.Type.MESIOLINGUAL_CUSP_26,
				
				AnatomicLandmark.Type.TRIM_UPPER_LEFT,
				
				AnatomicLandmark.Type.ANTERIOR_NASAL_SPINE,
				AnatomicLandmark.Type.A,
				AnatomicLandmark.Type.CENTER_OF_UPPER_INCISORS,
				AnatomicLandmark.Type.TRIM_UPPER_FRONT
			);
		}
	}
	
	private static class ConfigurationProviderMaxillaMidRight implements IConfigurationProvider {
		@Override
		public void configure(AnatomicLandmarkCollection collection) {
			// 11 types, all right-side. It shares only the right incisor edge and apex with
			// MAXILLA_MID_MIDDLE.
			collection.addConfiguration(CONF_SEGMENT_MAXILLA_MID_RIGHT,
				AnatomicLandmark.Type.UPPER_MOLAR_CRESTAL_RIGHT,
				AnatomicLandmark.Type.UPPER_INCISOR_EDGE_RIGHT,
				AnatomicLandmark.Type.UPPER_INCISOR_APEX_RIGHT,
				AnatomicLandmark.Type.FORAMEN_PALATINUM_MAJOR_RIGHT,

				AnatomicLandmark.Type.TOOTH_13, // tooth fdi
				AnatomicLandmark.Type.TOOTH_15, // tooth fdi
				AnatomicLandmark.Type.TOOTH_16, // tooth fdi
				AnatomicLandmark.Type.FOSSA_16,
				AnatomicLandmark.Type.MESIOLINGUAL_CUSP_16,
				
				AnatomicLandmark.Type.TRIM_UPPER_RIGHT
			);
		}
	}
	
	private static class ConfigurationProviderMaxillaMidMiddle implements IConfigurationProvider {
		@Override
		public void configure(AnatomicLandmarkCollection collection) {
			// 10 types. It is the only one of the three split subsets that holds the posterior
			// nasal spine and the incisive foramen.
			collection.addConfiguration(CONF_SEGMENT_MAXILLA_MID_MIDDLE,
				AnatomicLandmark.Type.ANTERIOR_NASAL_SPINE,
				AnatomicLandmark.Type.A,
				AnatomicLandmark.Type.UPPER_INCISOR_APEX_RIGHT,
				AnatomicLandmark.Type.UPPER_INCISOR_APEX_LEFT,
				AnatomicLandmark.Type.UPPER_INCISOR_EDGE_RIGHT,
				AnatomicLandmark.Type.UPPER_INCISOR_EDGE_LEFT,
				AnatomicLandmark.Type.CENTER_OF_UPPER_INCISORS,
				AnatomicLandmark.Type.POSTERIOR_NASAL_SPINE,
				AnatomicLandmark.Type.FORAMEN_INCISIVUM,
				
				AnatomicLandmark.Type.TRIM_UPPER_FRONT
			);
		}
	}
	
	private static class ConfigurationProviderMandible implements IConfigurationProvider {
		@Override
		public void configure(AnatomicLandmarkCollection collection) {
			// 31 types: 20 skeletal and incisor points, six lower teeth, two fossae and the three
			// lower trim points.
			collection.addConfiguration(CONF_SEGMENT_MANDIBLE,
					AnatomicLandmark.Type.CONDYLION_LEFT,
					AnatomicLandmark.Type.CONDYLION_RIGHT,
					AnatomicLandmark.Type.POGONION,
					AnatomicLandmark.Type.GNATHION,
					AnatomicLandmark.Type.MENTON,
					AnatomicLandmark.Type.LEFT_GONION,
					AnatomicLandmark.Type.RIGHT_GONION,
					AnatomicLandmark.Type.LOWER_INCISOR_EDGE_LEFT,
					AnatomicLandmark.Type.LOWER_INCISOR_APEX_LEFT,
					AnatomicLandmark.Type.LOWER_INCISOR_EDGE_RIGHT,
					AnatomicLandmark.Type.LOWER_INCISOR_APEX_RIGHT,
					AnatomicLandmark.Type.B,
					AnatomicLandmark.Type.CENTER_OF_LOWER_INCISORS,
					AnatomicLandmark.Type.SPINA_MENTALIS,
					AnatomicLandmark.Type.FORAMEN_MANDIBULAE_RIGHT,
					AnatomicLandmark.Type.FORAMEN_MENTALE_RIGHT,
					AnatomicLandmark.Type.FORAMEN_MANDIBULAE_LEFT,
					AnatomicLandmark.Type.FORAMEN_MENTALE_LEFT,
					AnatomicLandmark.Type.MANDIBLE_ROTATION_AXIS_LEFT,
					AnatomicLandmark.Type.MANDIBLE_ROTATION_AXIS_RIGHT,
					
					AnatomicLandmark.Type.TOOTH_33, 					// tooth_fdi
					AnatomicLandmark.Type.TOOTH_35, 					// tooth_fdi
					AnatomicLandmark.Type.TOOTH_36, 					// tooth_fdi
					AnatomicLandmark.Type.TOOTH_43, 					// tooth_fdi
					AnatomicLandmark.Type.TOOTH_45, 					// tooth_fdi
					AnatomicLandmark.Type.TOOTH_46, 					// tooth_fdi
					
					AnatomicLandmark.Type.FOSSA_36, 					// tooth_fdi
					AnatomicLandmark.Type.FOSSA_46, 					// tooth_fdi
					
					AnatomicLandmark.Type.TRIM_LOWER_RIGHT,
					AnatomicLandmark.Type.TRIM_LOWER_FRONT,
					AnatomicLandmark.Type.TRIM_LOWER_LEFT
				);
		}
	}
	
	private static class ConfigurationProviderMandibleRamusRight implements IConfigurationProvider {
		@Override
		public void configure(AnatomicLandmarkCollection collection) {
			// Three right-side types, none of which appears in MANDIBLE_MID.
			collection.addConfiguration(CONF_SEGMENT_MANDIBLE_RAMUS_RIGHT,
					AnatomicLandmark.Type.CONDYLION_RIGHT,
					AnatomicLandmark.Type.MANDIBLE_ROTATION_AXIS_RIGHT,
					AnatomicLandmark.Type.RIGHT_GONION
				);
		}
	}
	
	private static class ConfigurationProviderMandibleRamusLeft implements IConfigurationProvider {
		@Override
		public void configure(AnatomicLandmarkCollection collection) {
			// The left-side mirror of the right ramus list.
			collection.addConfiguration(CONF_SEGMENT_MANDIBLE_RAMUS_LEFT,
					AnatomicLandmark.Type.CONDYLION_LEFT,
					AnatomicLandmark.Type.MANDIBLE_ROTATION_AXIS_LEFT,
					AnatomicLandmark.Type.LEFT_GONION
				);
		}
	}
	
	private static class ConfigurationProviderMandibleMid implements IConfigurationProvider {
		@Override
		public void configure(AnatomicLandmarkCollection collection) {
			// 25 types: the mandible list minus the six condylion, rotation-axis and gonion types.
			collection.addConfiguration(CONF_SEGMENT_MANDIBLE_MID,
					AnatomicLandmark.Type.B,
					AnatomicLandmark.Type.POGONION,
					AnatomicLandmark.Type.LOWER_INCISOR_APEX_RIGHT,
					AnatomicLandmark.Type.LOWER_INCISOR_APEX_LEFT,
					AnatomicLandmark.Type.LOWER_INCISOR_EDGE_RIGHT,
					AnatomicLandmark.Type.LOWER_INCISOR_EDGE_LEFT,
					AnatomicLandmark.Type.CENTER_OF_LOWER_INCISORS,
					AnatomicLandmark.Type.GNATHION,
					AnatomicLandmark.Type.MENTON,
					AnatomicLandmark.Type.SPINA_MENTALIS,
					AnatomicLandmark.Type.FORAMEN_MANDIBULAE_RIGHT,
					AnatomicLandmark.Type.FORAMEN_MANDIBULAE_LEFT,
					AnatomicLandmark.Type.FORAMEN_MENTALE_RIGHT,
					AnatomicLandmark.Type.FORAMEN_MENTALE_LEFT,
					
					AnatomicLandmark.Type.TOOTH_33, 					// tooth_fdi
					AnatomicLandmark.Type.TOOTH_35, 					// tooth_fdi
					AnatomicLandmark.Type.TOOTH_36, 					// tooth_fdi
					AnatomicLandmark.Type.TOOTH_43, 					// tooth_fdi
					AnatomicLandmark.Type.TOOTH_45, 					// tooth_fdi
					AnatomicLandmark.Type.TOOTH_46, 					// tooth_fdi
					
					AnatomicLandmark.Type.FOSSA_36, 					// tooth_fdi
					AnatomicLandmark.Type.FOSSA_46,						// tooth_fdi
					
					AnatomicLandmark.Type.TRIM_LOWER_RIGHT,
					AnatomicLandmark.Type.TRIM_LOWER_FRONT,
					AnatomicLandmark.Type.TRIM_LOWER_LEFT
				);
		}
	}
	
	private static class ConfigurationProviderMandibleMidLower implements IConfigurationProvider {
		@Override
		public void configure(AnatomicLandmarkCollection collection) {
			// Four chin types. Together with MANDIBLE_MID_UPPER they make up MANDIBLE_MID.
			collection.addConfiguration(CONF_SEGMENT_MANDIBLE_MID_LOWER,
				AnatomicLandmark.Type.POGONION,
				AnatomicLandmark.Type.GNATHION,
				AnatomicLandmark.Type.MENTON,
				AnatomicLandmark.Type.SPINA_MENTALIS
			);
		}
	}
	
	private static class ConfigurationProviderMandibleMidUpper implements IConfigurationProvider {
		@Override
		public void configure(AnatomicLandmarkCollection collection) {
			// 21 types: B, incisor, foramen, tooth, fossa and lower trim types, which is
			// MANDIBLE_MID minus the four chin types.
			collection.addConfiguration(CONF_SEGMENT_MANDIBLE_MID_UPPER,
					AnatomicLandmark.Type.B,
					AnatomicLandmark.Type.LOWER_INCISOR_APEX_RIGHT,
					AnatomicLandmark.Type.LOWER_INCISOR_APEX_LEFT,
					AnatomicLandmark.Type.LOWER_INCISOR_EDGE_RIGHT,
					AnatomicLandmark.Type.LOWER_INCISOR_EDGE_LEFT,
					AnatomicLandmark.Type.CENTER_OF_LOWER_INCISORS,
					AnatomicLandmark.Type.FORAMEN_MANDIBULAE_RIGHT,
					AnatomicLandmark.Type.FORAMEN_MANDIBULAE_LEFT,
					AnatomicLandmark.Type.FORAMEN_MENTALE_RIGHT,
					AnatomicLandmark.Type.FORAMEN_MENTALE_LEFT,
					
					AnatomicLandmark.Type.TOOTH_33, 					// tooth_fdi
					AnatomicLandmark.Type.TOOTH_35, 					// tooth_fdi
					AnatomicLandmark.Type.TOOTH_36, 					// tooth_fdi
					AnatomicLandmark.Type.TOOTH_43, 					// tooth_fdi
					AnatomicLandmark.Type.TOOTH_45, 					// tooth_fdi
					AnatomicLandmark.Type.TOOTH_46, 					// tooth_fdi
					
					AnatomicLandmark.Type.FOSSA_36, 					// tooth_fdi
					AnatomicLandmark.Type.FOSSA_46, 					// tooth_fdi
					
					AnatomicLandmark.Type.TRIM_LOWER_RIGHT,
					AnatomicLandmark.Type.TRIM_LOWER_FRONT,
					AnatomicLandmark.Type.TRIM_LOWER_LEFT
				);
		}
	}
	
	
	
	// surgery skeletal, AI
	
	private static class ConfigurationProviderSurgerySkeletal implements IConfigurationProvider {
		@Override
		public void configure(AnatomicLandmarkCollection collection) {
			// The same null check as in the other analysis providers.
			if (collection == null)
				return;
			// Seven types, all also present in the orthognathic surgery list.
			collection.addConfiguration(CONF_SURGERY_SKELETAL_POINTS,
				AnatomicLandmark.Type.ANTERIOR_NASAL_SPINE,
				AnatomicLandmark.Type.NASION,
				AnatomicLandmark.Type.A,
				AnatomicLandmark.Type.B,
				AnatomicLandmark.Type.POGONION,
				AnatomicLandmark.Type.CONDYLION_LEFT,
				AnatomicLandmark.Type.CONDYLION_RIGHT
				);
		}
	}
	
	private static class ConfigurationProviderAI implements IConfigurationProvider {
		@Override
		public void configure(AnatomicLandmarkCollection collection) {
			// 46 types in anatomical groups: skull, then midline maxilla, upper incisors, lower
			// incisors, chin and gonion, palatal and molar crest, mandibular foramina, and finally
			// the four first molars.
			collection.addConfiguration(CONF_AI,
				AnatomicLandmark.Type.NASION,
				AnatomicLandmark.Type.SELLA,
				AnatomicLandmark.Type.RIGHT_PORION,
				AnatomicLandmark.Type.CONDYLION_RIGHT,
				AnatomicLandmark.Type.JUGALE_RIGHT,
				AnatomicLandmark.Type.RIGHT_ORBITALE,
				AnatomicLandmark.Type.FORAMEN_INFRAORABITALE_RIGHT,
				AnatomicLandmark.Type.LEFT_ORBITALE,
				AnatomicLandmark.Type.FORAMEN_INFRAORABITALE_LEFT,
				AnatomicLandmark.Type.JUGALE_LEFT,
				AnatomicLandmark.Type.CONDYLION_LEFT,
				AnatomicLandmark.Type.LEFT_PORION,
				AnatomicLandmark.Type.BASION,

				AnatomicLandmark.Type.POSTERIOR_NASAL_SPINE,
				AnatomicLandmark.Type.ANTERIOR_NASAL_SPINE,
				AnatomicLandmark.Type.A,
				
				AnatomicLandmark.Type.FORAMEN_INCISIVUM,
				AnatomicLandmark.Type.UPPER_INCISOR_APEX_RIGHT,
				AnatomicLandmark.Type.UPPER_INCISOR_APEX_LEFT,
				AnatomicLandmark.Type.CENTER_OF_UPPER_INCISORS,
				AnatomicLandmark.Type.UPPER_INCISOR_EDGE_RIGHT,
				AnatomicLandmark.Type.UPPER_INCISOR_EDGE_LEFT,
				
				AnatomicLandmark.Type.LOWER_INCISOR_EDGE_RIGHT,
				AnatomicLandmark.Type.LOWER_INCISOR_EDGE_LEFT,
				AnatomicLandmark.Type.CENTER_OF_LOWER_INCISORS,
				AnatomicLandmark.Type.LOWER_INCISOR_APEX_RIGHT,
				AnatomicLandmark.Type.LOWER_INCISOR_APEX_LEFT,
				AnatomicLandmark.Type.B,

				AnatomicLandmark.Type.POGONION,
				AnatomicLandmark.Type.GNATHION,
				AnatomicLandmark.Type.MENTON,
				AnatomicLandmark.Type.SPINA_MENTALIS,
				AnatomicLandmark.Type.RIGHT_GONION,
				AnatomicLandmark.Type.LEFT_GONION,

				AnatomicLandmark.Type.FORAMEN_PALATINUM_MAJOR_RIGHT,
				AnatomicLandmark.Type.FORAMEN_PALATINUM_MAJOR_LEFT,
				AnatomicLandmark.Type.UPPER_MOLAR_CRESTAL_RIGHT,
				AnatomicLandmark.Type.UPPER_MOLAR_CRESTAL_LEFT,
				
				AnatomicLandmark.Type.FORAMEN_MANDIBULAE_RIGHT,
				AnatomicLandmark.Type.FORAMEN_MENTALE_RIGHT,
				AnatomicLandmark.Type.FORAMEN_MANDIBULAE_LEFT,
				AnatomicLandmark.Type.FORAMEN_MENTALE_LEFT,
				
				AnatomicLandmark.Type.TOOTH_36, 					// tooth_fdi
				AnatomicLandmark.Type.TOOTH_46, 					// tooth_fdi
				AnatomicLandmark.Type.TOOTH_26, 					// tooth_fdi
				AnatomicLandmark.Type.TOOTH_16 					// tooth_fdi
				);
		}
	}
	
	private static class ConfigurationProviderDentalTrimLevelUpper implements IConfigurationProvider {
		@Override
		public void configure(AnatomicLandmarkCollection collection) {
			if (collection == null)
				return;
			// Only the three upper trim points, which also appear in the maxilla, maxilla mid and
			// maxilla split lists.
			collection.addConfiguration(CONF_DENTAL_TRIM_LEVEL_UPPER,
				AnatomicLandmark.Type.TRIM_UPPER_RIGHT,
				AnatomicLandmark.Type.TRIM_UPPER_FRONT,
				AnatomicLandmark.Type.TRIM_UPPER_LEFT
				);
		}
	}
	
	private static class ConfigurationProviderDentalTrimLevelLower implements IConfigurationProvider {
		@Override
		public void configure(AnatomicLandmarkCollection collection) {
			if (collection == null)
				return;
			// Only the three lower trim points, which also appear in the mandible, mandible mid
			// and mandible mid upper lists.
			collection.addConfiguration(CONF_DENTAL_TRIM_LEVEL_LOWER,
				AnatomicLandmark.Type.TRIM_LOWER_RIGHT,
				AnatomicLandmark.Type.TRIM_LOWER_FRONT,
				AnatomicLandmark.Type.TRIM_LOWER_LEFT
				);
		}
	}
	
	// region ai segment connectedness
	// maps a segment label to the landmark configuration of that segment
	public static final HashMap<Integer, Integer> SegmentLandmarkMap;
	/**
	 * Runs during class initialization, after m_providers has been filled, following textual
	 * order. final fixes only the reference; the HashMap contents can still be changed with put.
	 */
	static
	{
		SegmentLandmarkMap = new HashMap<Integer, Integer>();
		
		// Keys are 2 to 10 and 12, 15, 18, 19 and 20. get on any other label, such as 1 or 11,
		// returns null, which the caller must handle. For example, label 5 gives 14, and
		// configureCollection(c, 14) then runs the maxilla-mid-left provider.
		SegmentLandmarkMap.put(2, CONF_SEGMENT_MAXILLA);
		SegmentLandmarkMap.put(3, CONF_SEGMENT_MAXILLA_SKULL);
		SegmentLandmarkMap.put(4, CONF_SEGMENT_MAXILLA_MID);
		// Label 20 is entered among the maxilla labels. Insertion order has no effect on lookup.
		SegmentLandmarkMap.put(20, CONF_SEGMENT_MAXILLA_MID_MIDDLE);
		
		SegmentLandmarkMap.put(5, CONF_SEGMENT_MAXILLA_MID_LEFT);
		SegmentLandmarkMap.put(6, CONF_SEGMENT_MAXILLA_MID_RIGHT);
		SegmentLandmarkMap.put(7, CONF_SEGMENT_MANDIBLE);
		SegmentLandmarkMap.put(8, CONF_SEGMENT_MANDIBLE_MID);
		SegmentLandmarkMap.put(9, CONF_SEGMENT_MANDIBLE_MID_LOWER);
		SegmentLandmarkMap.put(10, CONF_SEGMENT_MANDIBLE_MID_UPPER);
		
		// Labels 12 and 15 map to the left and right ramus IDs respectively.
		SegmentLandmarkMap.put(12, CONF_SEGMENT_MANDIBLE_RAMUS_LEFT);
		SegmentLandmarkMap.put(15, CONF_SEGMENT_MANDIBLE_RAMUS_RIGHT);
		// Labels 18 and 19 give IDs 23 and 24. No provider is registered under those IDs, so
		// passing either result to configureCollection changes nothing.
		SegmentLandmarkMap.put(18, CONF_SEGMENT_MANDIBLE_LOWER);
		SegmentLandmarkMap.put(19, CONF_SEGMENT_MANDIBLE_UPPER);
		
	}
	// endregion
}
