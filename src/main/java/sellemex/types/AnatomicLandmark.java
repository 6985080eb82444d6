/*
 * Wraps a stored annotation as a named 3D landmark of one fixed Type and keeps the two in step.
 * The landmark's point is cached in a field, but setPoint also writes it into the annotation's
 * X1/Y1/Z1 as integers scaled by 1000, and the annotation-based paths read it back with the factor
 * 0.001. The annotation's vertex list is reused to record which configurations the landmark
 * belongs to and at which order number. Each vertex holds up to three (ID, order) slots, and its
 * vertex type marks the last filled slot. saveConfigurationInfo appends entries, and the getters
 * walk every vertex from slot 0 up to that mark.
 */
package sellemex.types;

import java.awt.Color;
import java.io.Serializable;
import java.util.LinkedList;

import javax.vecmath.Point3d;

import ralradex.types.RxSettings;

import sellemex.cadcam.Tooth;
import sellemex.melmetra.AnnotationVertex;

/**
 * Anatomic landmarks and measurement points.
 * This class mainly encapsulates the annotation of type CAnnotation.
 * <br><br>
 * Constructor {@link #AnatomicLandmark(CAnnotation)} creates a landmark from
 * an existing annotation. A landmark can be updated from its annotation by
 * using {@link #setPointFromAnnotation()}, which overrides any manual change
 * of the point. {@link #setPoint(Point3d)} writes the new position into the
 * annotation as well. {@link #createNewCAnnotation()} replaces the annotation
 * with an unsaved copy of it.
 * <br><br>
 * The {@link LinkedList} of {@link AnnotationVertex} objects of the
 * CAnnotation is used to store the configurations this landmark belongs to.
 * Each vertex holds up to three pairs of configuration ID and order number.
 * This is done with {@link #saveConfigurationInfo(int, int)}
 * and read with {@link #getOrderNumberInConfiguration(int)}. If there is no
 * such configuration {@link #getOrderNumberInConfiguration(int)} returns
 * -1. This returned value should be used always with
 * {@link #isInlcudedInConfiguration(int)}.
 */
public class AnatomicLandmark implements Serializable
{
	private static final long serialVersionUID = 1L;
	/**
	 * Read once, when the class initializes. The tooth labels in Type are built from it when Type
	 * is first used, so those names keep that numbering for the rest of the run.
	 */
	static final int TOOTH_NUMBER_SYSTEM = RxSettings.getGN(100, 0);
	
	/** Annotation type and the name of the landmark */
	public enum Type
	{
		/**
		 * Each entry takes its annotation subtype code, its display name, and whether it is a
		 * calculated point. The constructor that takes an annotation matches the subtype against
		 * these codes in declaration order and takes the first hit, so each code must appear only
		 * once.
		 */
		NASION(2,
				"(N) Nasion",
				false),
		LEFT_ORBITALE(3,
				"(OrL) Orbitale Left",
				false),
		RIGHT_ORBITALE(28,
				"(OrR) Orbitale Right",
				false),
		LEFT_PORION(4,
				"(PoL) Porion Left",
				false),
		RIGHT_PORION(5,
				"(PoR) Porion Right",
				false),
		SELLA(6,
				"(S) Sella Turcica",
				false),
		A(7,
				"(A) Subspinale",
				false),
		B(8,
				"(B) Supramentale",
				false),
		ANTERIOR_NASAL_SPINE(10,
				"(ANS) Anterior Nasal Spine",
				false),
		POSTERIOR_NASAL_SPINE(29,
				"(PNS) Posterior Nasal Spine",
				false),
		MANDIBLE_ROTATION_AXIS_RIGHT(12,
				"(RotR) Mandible Rotation Axis Right",
				false),
		MANDIBLE_ROTATION_AXIS_LEFT(11,
				"(RotL) Mandible Rotation Axis Left",
				false),
		CONDYLION_RIGHT(181,
				"(CoR) Condylion Right",
				false),
		CONDYLION_LEFT(180,
				"(CoL) Condylion Left",
				false),
		CONDYLION_MEDIAN(66,
				"(CoM) Condylion Median",
				true),
		MENTON(13,
				"(Me) Menton",
				false),
		POGONION(21,
				"(Pog) Pogonion",
				false),
		GNATHION(30,
				"(Gn) Gnathion",
				false),
		LEFT_GONION(31,
				"(GoL) Gonion Left",
				false),
		RIGHT_GONION(32,
				"(GoR) Gonion Right",
				false),
		GONION_MEDIAN(67,
				"(GoM) Gonion Median",
				true),
		ARTICULARE(33,
				"(Ar) Articulare",
				false),
		BASION(34,
				"(Ba) Basion",
				false),
		FORAMEN_PALATINUM_MAJOR_LEFT(40,
				"(FPalL) Foramen Palatinum major Left",
				false),
		FORAMEN_PALATINUM_MAJOR_RIGHT(41,
				"(FPalR) Foramen Palatinum major Right",
				false),
		FORAMEN_INCISIVUM(42,
				"(FI) Foramen Incisivum",
				false),
		FORAMEN_MENTALE_LEFT(43,
				"(FMenL) Foramen Mentale Left",
				false),
		FORAMEN_MENTALE_RIGHT(44,
				"(FMenR) Foramen Mentale Right",
				false),
		FORAMEN_MANDIBULAE_LEFT(45,
				"(FManL) Foramen Mandibulae Left",
				false),
		FORAMEN_MANDIBULAE_RIGHT(46,
				"(FManR) Foramen Mandibulae Right",
				false),
		FORAMEN_INFRAORABITALE_LEFT(47,
				"(FInfL) Foramen Infraorbitale Left",
				false),
		FORAMEN_INFRAORABITALE_RIGHT(48,
				"(FInfR) Foramen Infraorbitale Right",
				false),
		SPINA_MENTALIS(49,
				"(SM) Spina Mentalis",
				false),
		JUGALE_LEFT(50,
				"(JL) Jugale Left",
				false),
		JUGALE_RIGHT(51,
				"(JR) Jugale Right",
				false),
		JUGALE_MEDIAN(65,
				"(JM) Jugale Median",
				true),
		M_RIGHT(72,
				"(MR) Junction of nasal and frontal sutures Right",
				false),
		M_LEFT(73,
				"(ML) Junction of nasal and frontal sutures Left",
				false),
		POSTERIOR_CLINOID_PROCESS_RIGHT(74,
				"(PCPR) Posterior Clinoid Process Right",
				false),
		POSTERIOR_CLINOID_PROCESS_LEFT(75,
				"(PCPL) Posterior Clinoid Process Left",
				false),
		POSTERIOR_CLINOID_PROCESS_MEDIAN(147,
				"(PCPM) Posterior Clinoid Process Median",
				true),
		SPHENO_OCCIPITAL_SYNCHONDROSIS(76,
				"(SSO) Centre of Sphenooccipital Synchondrosis",
				false),
		ODONTOID_PROCESS(77,
				"(OD) ODontoid process",
				false),
		FRONTOMAXILLAR_SUTURE_JUNCTION_RIGHT(78,
				"(FMR) Junction of FrontoMaxillar sutures Right",
				false),
		FRONTOMAXILLAR_SUTURE_JUNCTION_LEFT(79,
				"(FML) Junction of FrontoMaxillar sutures Left",
				false),
		FRONTOMAXILLAR_SUTURE_JUNCTION_MEDIAN(148,
				"(FMM) Junction of FrontoMaxillar sutures Median",
				true),
		FORAMEN_ROTUNDUM_RIGHT(80,
				"(FRR) Foramen Rotundum Right",
				false),
		FORAMEN_ROTUNDUM_LEFT(81,
				"(FRL) Foramen Rotundum Left",
				false),
		PTI_RIGHT(82,
				"(PTIR) Junction of palatine bone and pterygoid process Right",
				false),
		PTI_LEFT(83,
				"(PTIL) Junction of palatine bone and pterygoid process Left",
				false),
		PTI_MEDIAN(149,
				"(PTIM) Junction of palatine bone and pterygoid process Median",
				true),
		ATLAS_ARCH(84,
				"(AT) Anterior border of atlas arch",
				false),
		NASOPALATINE_CANAL_RIGHT(85,
				"(NPR) Anterior wall of nasopalatine canal Right",
				false),
		NASOPALATINE_CANAL_LEFT(86,
				"(NPL) Anterior wall of nasopalatine canal Left",
				false),
		NASOPALATINE_CANAL_MEDIAN(150,
				"(NPM) Anterior wall of nasopalatine canal Median",
				true),
		NA(87,
				"(NA) Junction of nasal and frontal bones",
				false),
		NASION_PROJECTION(88,
				"(NAP) Anterior and sagittal projection of na landmark",
				false),
		OPTIC_CANAL_RIGHT(89,
				"(OptR) Optic canal Right",
				false),
		OPTIC_CANAL_LEFT(90,
				"(OptL) Optic canal Left",
				false),
		ANTERIOR_NASAL_SPINE_PROJECTION(91,
				"(ANSC) Constructed ANS",
				true),
		CONSTRUCTED_CHIN_1(92,
				"(Chin') Constructed Chin'",
				true),
		CONSTRUCTED_CHIN_2(93,
				"(Chin) Constructed Chin",
				true),
		CONSTRUCTED_OCCLUSAL_PTERYGOID(94,
				"(OCP) Constructed occlusal pterygoid",
				true),
		CONSTRUCTED_GONIAL(95,
				"(GOT) Constructed gonial",
				true),
		CONSTRUCTED_OCCIPITOMANDIBULAR(96,
				"(OM) Constructed occipitomandibular",
				true),
		SUPRAORBITALE_RIGHT(151,
				"(SOR) Supraorbital Foramen Right",
				false),
		SUPRAORBITALE_LEFT(152,
				"(SOL) Supraorbital Foramen Left",
				false),
		SUPRAORBITALE_MEDIAN(153,
				"(SOM) Supraorbital Foramen Median",
				true),
		FORAMEN_ROTUNDUM_MEDIAN(154,
				"(FRM) Foramen Rotundum Median",
				true),
		OPTIC_CANAL_MEDIAN(155,
				"(OptM) Optic canal Median",
				true),
		
		RPP(156,
				"(RPP) Point between cortical of palatal plane Right",
				false),
		LPP(157,
				"(LPP) Point between cortical of palatal plane Left",
				false),
		/**
		 * The label is built at enum initialization by converting the fixed two-digit tooth number
		 * into the numbering system chosen above; the same pattern holds for all the tooth-based
		 * entries below.
		 */
		R16(158,
				"(R" + Tooth.getToothNumberInCurrentSystem(16, TOOTH_NUMBER_SYSTEM) + ") Point between roots",
				false),
		R26(159,
				"(R" + Tooth.getToothNumberInCurrentSystem(26, TOOTH_NUMBER_SYSTEM) + ") Point between roots",
				false),
		R46(162,
				"(R" + Tooth.getToothNumberInCurrentSystem(46, TOOTH_NUMBER_SYSTEM) + ") Point between roots",
				false),
		R36(163,
				"(R" + Tooth.getToothNumberInCurrentSystem(36, TOOTH_NUMBER_SYSTEM) + ") Point between roots",
				false),  
		CENTER_OF_UPPER_INCISORS(9,
				"(CUI) Center of upper incisors",
				false),
		CENTER_OF_LOWER_INCISORS(35,
				"(CLI) Center of lower incisors",
				false),
		TOOTH_16(38,
				"(" + Tooth.getToothNumberInCurrentSystem(16, TOOTH_NUMBER_SYSTEM) + ") Mesiobuccal Cusp",
				false),
		TOOTH_26(36,
				"(" + Tooth.getToothNumberInCurrentSystem(26, TOOTH_NUMBER_SYSTEM) + ") Mesiobuccal Cusp",
				false),
		TOOTH_36(37,
				"(" + Tooth.getToothNumberInCurrentSystem(36, TOOTH_NUMBER_SYSTEM) + ") Mesiobuccal Cusp",
				false),
		TOOTH_46(39,
				"(" + Tooth.getToothNumberInCurrentSystem(46, TOOTH_NUMBER_SYSTEM) + ") Mesiobuccal Cusp",
				false),
		TOOTH_15(14,
				"(" + Tooth.getToothNumberInCurrentSystem(15, TOOTH_NUMBER_SYSTEM) + ") Buccal Cusp",
				false),
		TOOTH_25(15,
				"(" + Tooth.getToothNumberInCurrentSystem(25, TOOTH_NUMBER_SYSTEM) + ") Buccal Cusp",
				false),
		TOOTH_35(16,
				"(" + Tooth.getToothNumberInCurrentSystem(35, TOOTH_NUMBER_SYSTEM) + ") Buccal Cusp",
				false),
		TOOTH_45(17,
				"(" + Tooth.getToothNumberInCurrentSystem(45, TOOTH_NUMBER_SYSTEM) + ") Buccal Cusp",
				false),
		TOOTH_13(182,
				"(" + Tooth.getToothNumberInCurrentSystem(13, TOOTH_NUMBER_SYSTEM) + ") Cusp",
				false),
		TOOTH_23(183,
				"(" + Tooth.getToothNumberInCurrentSystem(23, TOOTH_NUMBER_SYSTEM) + ") Cusp",
				false),
		TOOTH_33(184,
				"(" + Tooth.getToothNumberInCurrentSystem(33, TOOTH_NUMBER_SYSTEM) + ") Cusp",
				false),
		TOOTH_43(185,
				"(" + Tooth.getToothNumberInCurrentSystem(43, TOOTH_NUMBER_SYSTEM) + ") Cusp",
				false),
		FOSSA_16(160,
				"(F" + Tooth.getToothNumberInCurrentSystem(16, TOOTH_NUMBER_SYSTEM) + ") Central Fossa",
				false),
		FOSSA_26(161,
				"(F" + Tooth.getToothNumberInCurrentSystem(26, TOOTH_NUMBER_SYSTEM) + ") Central Fossa",
				false),
		FOSSA_46(164,
				"(F" + Tooth.getToothNumberInCurrentSystem(46, TOOTH_NUMBER_SYSTEM) + ") Central Fossa",
				false),
		FOSSA_36(165,
				"(F" + Tooth.getToothNumberInCurrentSystem(36, TOOTH_NUMBER_SYSTEM) + ") Central Fossa",
				false),
		MESIOLINGUAL_CUSP_16(166,
				"(C" + Tooth.getToothNumberInCurrentSystem(16, TOOTH_NUMBER_SYSTEM) + ") Mesiolingual Cusp",
				false),
		MESIOLINGUAL_CUSP_26(167,
				"(C" + Tooth.getToothNumberInCurrentSystem(26, TOOTH_NUMBER_SYSTEM) + ") Mesiolingual Cusp",
				false),
		SEGMENTATION_POINT_LEFT(18,
				"(SL) Most posterior buccal point, left",
				false),
		SEGMENTATION_POINT_FRONT(19,
				"(SF) Most anterior buccal point, front",
				false),
		SEGMENTATION_POINT_RIGHT(20,
				"(SR) Most posterior buccal point, right",
				false),
		UPPER_INCISOR_EDGE_RIGHT(53,
				"(UIER) Upper Incisor Edge Right",
				false),
		UPPER_INCISOR_EDGE_LEFT(54,
				"(UIEL) Upper Incisor Edge Left",
				false),
		UPPER_INCISOR_APEX_RIGHT(55,
				"(UIAR) Upper Incisor Apex Right",
				false),
		UPPER_INCISOR_APEX_LEFT(56,
				"(UIAL) Upper Incisor Apex Left",
				false),
		LOWER_INCISOR_EDGE_RIGHT(57,
				"(LIER) Lower Incisor Edge Right",
				false),
		LOWER_INCISOR_EDGE_LEFT(58,
				"(LIEL) Lower Incisor Edge Left",
				false),
		LOWER_INCISOR_APEX_RIGHT(59,
				"(LIAR) Lower Incisor Apex Right",
				false),
		LOWER_INCISOR_APEX_LEFT(60,
				"(LIAL) Lower Incisor Apex Left",
				false),
		LOWER_APEX_MEDIAN(71,
				"(LAM) Apex Median Lower",
				true),
		LOWER_EDGE_MEDIAN(70,
				"(LEM) Edge Median Lower",
				true),
		UPPER_APEX_MEDIAN(69,
				"(UAM) Apex Median Upper",
				true),
		UPPER_EDGE_MEDIAN(68,
				"(UEM) Edge Median Upper",
				true),
		UPPER_MOLAR_CRESTAL_RIGHT(61,
				"(PcmUR) Crestal point between molars, Upper Right",
				false),
		UPPER_MOLAR_CRESTAL_LEFT(62,
				"(PcmUL) Crestal point between molars, Upper Left",
				false),
		LOWER_MOLAR_CRESTAL_RIGHT(63,
				"(PcmLR) Crestal point between molars, Lower Right",
				false),
		LOWER_MOLAR_CRESTAL_LEFT(64,
				"(PcmLL) Crestal point between molars, Lower Left",
				false),
		/**
		 * Generic types such as this one carry no abbreviation in their name, unlike the
		 * anatomical entries.
		 */
		USER_DEFINED(1,
				"User defined landmark",
				false),
		ROOT_TIP(25,
				"Root point",
				false),
		ROTATION_CENTER(26,
				"Rotation center",
				false),
		/**
		 * The surgical cut-point entries reuse short names such as "(1) Upper" across groups, so a
		 * name alone does not identify the type; the code does.
		 */
		LEFORT1_2_UPPER(100,
				"(1) " + "Upper",
				false),
		LEFORT1_2_LOWER(101,
				"(2) " + "Lower",
				false),
		LEFORT1_3_UPPER_LEFT(102,
				"(1) " + "Upper left",
				false),
		LEFORT1_3_LOWER_LEFT(103,
				"(2) " + "Lower left",
				false),
		LEFORT1_3_UPPER_RIGHT(104,
				"(1) " + "Upper right",
				false),
		LEFORT1_3_LOWER_RIGHT(105,
				"(2) " + "Lower right",
				false),
			
		BSSO_HUNSUCK_1_LEFT(106,
			"(1) " + "Left",
			false),
		BSSO_HUNSUCK_2_LEFT(107,
				"(2) " + "Left",
				false),
		BSSO_HUNSUCK_5_LEFT(108,
				"(5) " + "Left",
				false),
		BSSO_HUNSUCK_3_LEFT(115,
				"(3) " + "Left",
				false),
		BSSO_HUNSUCK_4_LEFT(113,
				"(4) " + "Left",
				false),
		BSSO_HUNSUCK_1_RIGHT(109,
				"(1) " + "Right",
				false),
		BSSO_HUNSUCK_2_RIGHT(110,
				"(2) " + "Right",
				false),
		BSSO_HUNSUCK_5_RIGHT(111,
				"(5) " + "Right",
				false),
		BSSO_HUNSUCK_3_RIGHT(114,
				"(3) " + "Right",
				false),
		BSSO_HUNSUCK_4_RIGHT(112,
				"(4) " + "Right",
				false),
		
		BSSO_OBWEGESER_FRONT_LOWER_LEFT_2(128,
				"(2) " + "Lower left",
				false),
		BSSO_OBWEGESER_BACK_LOWER_LEFT_4(129,
				"(4) " + "Lower left",
				false),
		BSSO_OBWEGESER_FRONT_UPPER_LEFT_1(130,
				"(1) " + "Upper left",
				false),
		BSSO_OBWEGESER_BACK_UPPER_LEFT_3(131,
				"(3) " + "Upper left",
				false),
		BSSO_OBWEGESER_FRONT_LOWER_RIGHT_2(132,
				"(2) " + "Lower right",
				false),
		BSSO_OBWEGESER_BACK_LOWER_RIGHT_4(133,
				"(4) " + "Lower right",
				false),
		BSSO_OBWEGESER_FRONT_UPPER_RIGHT_1(134,
				"(1) " + "Upper right",
				false),
		BSSO_OBWEGESER_BACK_UPPER_RIGHT_3(135,
				"(3) " + "Upper right",
				false),
		
		INVERTED_L_1_LEFT(116,
				"(1) " + "Left",
				false),
		INVERTED_L_2_LEFT(117,
				"(2) " + "Left",
				false),
		INVERTED_L_3_LEFT(118,
				"(3) " + "Left",
				false),
		INVERTED_L_1_RIGHT(119,
				"(1) " + "Right",
				false),
		INVERTED_L_2_RIGHT(120,
				"(2) " + "Right",
				false),
		INVERTED_L_3_RIGHT(121,
				"(3) " + "Right",
				false),
		VERTICAL_RAMUS_1_LEFT(122,
				"(1) " + "Left",
				false),
		VERTICAL_RAMUS_2_LEFT(123,
				"(2) " + "Left",
				false),
		VERTICAL_RAMUS_3_LEFT(124,
				"(3) " + "Left",
				false),
		VERTICAL_RAMUS_1_RIGHT(125,
				"(1) " + "Right",
				false),
		VERTICAL_RAMUS_2_RIGHT(126,
				"(2) " + "Right",
				false),
		VERTICAL_RAMUS_3_RIGHT(127,
				"(3) " + "Right",
				false),
		
		GENIOPLASTY_1(136,
				"(1) " + "Left",
				false),
		GENIOPLASTY_2(137,
				"(2) " + "Left",
				false),
		GENIOPLASTY_3(138,
				"(3) " + "Front",
				false),
		GENIOPLASTY_4(139,
				"(4) " + "Right",
				false),
		GENIOPLASTY_5(140,
				"(5) " + "Right",
				false),
		
		LEFORT1_1_1(141,
				"(1) " + "Left",
				false),
		LEFORT1_1_2(142,
				"(2) " + "Left",
				false),
		LEFORT1_1_3(143,
				"(3) " + "Left",
				false),
		LEFORT1_1_4(144,
				"(4) " + "Right",
				false),
		LEFORT1_1_5(145,
				"(5) " + "Right",
				false),
		LEFORT1_1_6(146,
				"(6) " + "Right",
				false),
		
		TRIM_UPPER_LEFT(170,
				"(UL) Upper trim level, left",
				false),
		TRIM_UPPER_FRONT(171,
				"(UF) Upper trim level, front",
				false),
		TRIM_UPPER_RIGHT(172,
				"(UR) Upper trim level, right",
				false),
		TRIM_LOWER_LEFT(173,
				"(LL) Lower trim level, left",
				false),
		TRIM_LOWER_FRONT(174,
				"(LF) Lower trim level, front",
				false),
		TRIM_LOWER_RIGHT(175,
				"(LR) Lower trim level, right",
				false),
		VOLUME_CENTER(27,
			"Volume center",
			false),
		/**
		 * The lone semicolon ends the constant list, so the fields and methods below belong to
		 * every constant.
		 */
		;
		
		private int m_Type;
		private String m_Name;
		/**
		 * True only for the median and constructed entries in the table above; the flag is only
		 * stored and returned here.
		 */
		private boolean m_IsCalculatedPoint;
	
		Type(final int type,
				final String name,
				final boolean calculatedPoint)
		{
			m_Type = type;
			m_Name = name;
			m_IsCalculatedPoint = calculatedPoint;
		}
	
		public int getAnnotationType()
		{
			return m_Type;
		}
	
		public String getName()
		{
			return m_Name;
		}
		
		public boolean isCalculatedPoint()
		{
			return m_IsCalculatedPoint;
		}
	}
	
	////////////////////////////////////////////////////////////////////////////
	// FIELDS
	private Point3d m_Point;
	/**
	 * Not final: setCAnnotation and createNewCAnnotation replace it. Name, colour, checked state
	 * and configurations all live in this object, not in separate fields.
	 */
	private CAnnotation m_CAnnotation;
	/**
	 * Fixed for the life of the landmark; setCAnnotation checks any new annotation against it.
	 */
	private final Type m_Type;
	
	////////////////////////////////////////////////////////////////////////////
	// CONSTRUCTORS
	/**
	 * The constructor is used while a new landmark is created. A new
	 * annotation is created for the landmark.
	 * @param type - Type
	 * @param name - String
	 * @param point - javax.vecmath.Point3d
	 */
	public AnatomicLandmark(final Type type,
			final String name,
			final Point3d point)
	{
		m_Type = type;
		// The subtype is set right after creation so that the type can later be recovered from the
		// annotation alone by the annotation-based constructor.
		m_CAnnotation = new CAnnotation(0, 71);
		m_CAnnotation.getAnnotation().setAnnotationSubType(type.getAnnotationType());
		m_CAnnotation.setColor(Color.YELLOW);
		// setPoint must run after the annotation exists because it writes coordinates into it. A
		// null point leaves the annotation's coordinates as created and the landmark undefined.
		setName(name);
		setPoint(point);
	}

	/**
	 * Creates a landmark from an existing annotation.
	 * @param annotation - CAnnotation
	 * @throws IllegalArgumentException if the annotation subtype matches no Type
	 */
	public AnatomicLandmark(final CAnnotation annotation)
	{
		// Stays null when no Type code equals the annotation's subtype; that case ends in the
		// exception below.
		Type type = null;
		//value verification
		for (Type actType : Type.values())
		{
			if (actType.getAnnotationType() != annotation.getSubType()) continue;
			type = actType;
			break;
		}
		
		m_Type = type;
		m_CAnnotation = annotation;
		// Reads the scaled coordinates back, so a landmark built this way is never undefined, even
		// if the annotation never had a point set.
		setPoint(annotation);
		
		if (m_Type == null)
		{
			throw new IllegalArgumentException("Invalid annotation type.");
		}
	}
	
////////////////////////////////////////////////////////////////////////////////
// METHODS
	public Type getType()
	{
		return m_Type;
	}
	
	/**
	 * Returns a copy, so callers cannot move the landmark without going through setPoint, which
	 * also updates the annotation.
	 */
	public Point3d getPoint()
	{
		if (m_Point == null) return null;
		return new Point3d(m_Point);
	}
	
	/**
	 * Keeps the caller's object itself, not a copy. Each coordinate is scaled by 1000 and
	 * truncated toward zero by the int cast, e.g. x = 12.3456 is stored as 12345 and x = -0.0009
	 * as 0. Passing null clears the point but leaves the annotation's last coordinates untouched.
	 */
	public void setPoint(final Point3d point)
	{
		m_Point = point;
		
		if (m_Point != null)
		{
			m_CAnnotation.getAnnotation().setX1((int) (1000.0 * point.x));
			m_CAnnotation.getAnnotation().setY1((int) (1000.0 * point.y));
			m_CAnnotation.getAnnotation().setZ1((int) (1000.0 * point.z));
		}
	}
	
	/**
	 * Always builds a new non-null point using the factor 0.001, the inverse of the 1000 used in
	 * setPoint, so a point read back can lose the digits truncated when it was stored.
	 */
	private void setPoint(final CAnnotation anno)
	{
		m_Point = new Point3d(anno.getX1(0.001),
				anno.getY1(0.001),
				anno.getZ1(0.001));
	}
	
	/**
	 * Discards any point set since the annotation last changed and replaces it with the
	 * annotation's stored coordinates.
	 */
	public void setPointFromAnnotation()
	{
		setPoint(m_CAnnotation);
	}
	
	/**
	 * If isUndefined() returns true, the getPoint() always returns null
	 * @return boolean
	 */
	public boolean isUndefined()
	{
		return m_Point == null;
	}
	
	/**
	 * If isUndefined returns true, the result is null
	 * @param pixelSize - double
	 * @param sizeZ - int
	 * @return javax.vecmath.Point3d
	 */
	public Point3d getVoxelPoint(final double pixelSize, final int sizeZ)
	{
		// Converts millimetre-style coordinates to voxel indices by dividing by pixelSize, then
		// mirrors z inside a stack of sizeZ slices. Example: point (10, 20, 30), pixelSize 0.2,
		// sizeZ 400 gives (50, 100, 150), and z becomes 400 - 150 = 250. pixelSize must not be
		// zero.
		if (m_Point == null) return null;
		
		Point3d voxel = new Point3d(m_Point);
		voxel.scale(1.0 / pixelSize);
		//Flip the z axis of the voxel coordinates
		voxel.z = (float) (sizeZ - voxel.z);
		
		return voxel;
	}

	public Color getColor()
	{
		return m_CAnnotation.getColor();
	}

	public void setColor(final Color color)
	{
		m_CAnnotation.setColor(color);
	}

	public String getName()
	{
		// The name is the annotation's text, so renaming changes what is stored with the
		// annotation.
		return m_CAnnotation.getText();
	}

	public void setName(final String name)
	{
		m_CAnnotation.setText(name);
	}
	
	public CAnnotation getCAnnotation()
	{
		return m_CAnnotation;
	}
	
	public boolean isChecked()
	{
		// The checked state is the annotation's selected flag, not a separate field.
		return m_CAnnotation.isSelected();
	}
	
	public void setChecked(final boolean checked)
	{
		m_CAnnotation.setSelected(checked);
	}
	
	/**
	 * The annotation subtype must be equal to the type of this landmark
	 * @param anno - CAnnotation
	 */
	void setCAnnotation(final CAnnotation anno)
	{
		if (anno == null) throw new NullPointerException();
		if (m_Type.getAnnotationType() != anno.getSubType())
		{
			throw new IllegalArgumentException("Invalid annotation type.");
		}
		
		m_CAnnotation = anno;
		setPoint(anno);
	}

	/**
	 * Replaces the annotation of this landmark with a copy whose IDs and
	 * update date and time are reset.
	 * @return - CAnnotation
	 */
	public CAnnotation createNewCAnnotation()
	{
		// Built with the copy constructor, so text, colour, coordinates and vertices carry over.
		// The IDs and update date and time are then zeroed and the status is set to 1.
		CAnnotation canno = new CAnnotation(m_CAnnotation);
		canno.getAnnotation().setAnnotationID(0);
		canno.getAnnotation().setImageID(0);
		canno.getAnnotation().setUpdatedDate(0);
		canno.getAnnotation().setUpdatedTime(0);
		canno.getAnnotation().setStatus(1);
		
		// From here on, setters write only into the copy; the previous annotation object is no
		// longer changed by this landmark.
		m_CAnnotation = canno;
		return canno;
	}
	
	/**
	 * Copies all configurations, if there are any yet.
	 * Method returns immediately if the parameter is null.
	 * @param source - {@link AnatomicLandmark} object to be copied from
	 */
	public void copyConfigurations(final AnatomicLandmark source)
	{
		// Walks every filled slot of the source's vertices and re-saves each pair through
		// saveConfigurationInfo. A configuration this landmark already has is skipped, keeping its
		// own order number. Copying from itself therefore changes nothing, and a stored negative
		// value makes the call throw IllegalArgumentException.
		if (source == null) return;
		LinkedList<AnnotationVertex> v = source.m_CAnnotation.getVertices();
		if (v == null) return;
		
		for (AnnotationVertex av : v)
		{
			for (int index = 0; index <= av.getVertexType(); ++index)
			{
				//Read config 
				int configurationID = getConfigurationIdAt(index, av);
				int ordernumber = getOrderNumberAt(index, av);
				//Save config for this landmark
				saveConfigurationInfo(configurationID, ordernumber);
			}
		}
	}
	
	/**
	 * Saves the position of this landmark into one configuration with a specific
	 * configurationID. If it is already included, nothing is changed.
	 * @param configurationID - configuration id
	 * @param orderNumber - position number
	 * @throws IllegalArgumentException if an argument is negative
	 */
	public void saveConfigurationInfo(final int configurationID, int orderNumber)
	{
		// Negative values are refused because -1 is the "not included" answer of
		// getOrderNumberInConfiguration. A duplicate ID returns without touching the vertices.
		if (configurationID < 0 || orderNumber < 0) throw new IllegalArgumentException();
		if (isInlcudedInConfiguration(configurationID)) return;
		AnnotationVertex av = null;
		int index = -1;
		LinkedList<AnnotationVertex> v = m_CAnnotation.getVertices();
		
		// With no vertices yet, a fresh vertex is added and index stays -1, so the increment below
		// fills slot 0.
		if (v == null || v.isEmpty())
		{
			av = new AnnotationVertex();
			m_CAnnotation.addVertex(av);
		}
		else
		{
			// Otherwise appends after the last filled slot of the last vertex. Earlier vertices
			// are always full, since a new vertex is only started when the last one reaches slot
			// 2.
			av = v.getLast();
			index = av.getVertexType();
			// Slot 2 is the third and last. Example: after three saves the vertex type is 2, so
			// the fourth save opens a second vertex and writes its slot 0.
			if (index == 2)
			{
				//The last vertex is full, continue in a new one
				av = new AnnotationVertex();
				m_CAnnotation.addVertex(av);
				index = -1;
			}
		}
		
		// The pre-increment turns the last used slot into the next free one: -1 becomes 0, 0
		// becomes 1, 1 becomes 2.
		putConfigurationIdAndOrderNumber(++index, configurationID, orderNumber,
				av);
	}
	
	/**
	 * If it returns -1, it means that the configuration ID
	 * is not contained in this CAnnotation. If you want to know that,
	 * you have to use {@link #isInlcudedInConfiguration(int)}.
	 * @param ownerID - the searched configuration ID.
	 * @return - The position order number.
	 * Returns -1, If {@link #isInlcudedInConfiguration(int)} is false
	 */
	public int getOrderNumberInConfiguration(final int ownerID)
	{
		// Linear search over all vertices and slots, returning the order number of the first slot
		// whose ID matches. Because saveConfigurationInfo never stores a duplicate, that is the
		// only match.
		LinkedList<AnnotationVertex> v = m_CAnnotation.getVertices();
		if (v == null) return -1;
		
		for (AnnotationVertex av : v)
		{
			for (int index = 0; index <= av.getVertexType(); ++index)
			{
				if (getConfigurationIdAt(index, av) == ownerID)
				{
					return getOrderNumberAt(index, av);
				}
			}
		}
		return -1;
	}
	
	/**
	 * Returns all configurations in which this CAnnotation is included
	 * @return integer array of ownerIDs, which identify a certain
	 * configuration, or null if there are none
	 */
	public int[] getSavedConfigurations()
	{
		LinkedList<AnnotationVertex> v = m_CAnnotation.getVertices();
		if (v == null || v.isEmpty()) return null;
		int index = -1;
		
		// The size relies on every vertex except the last being full. Example: two vertices with
		// the last one's type 0 give (2 - 1) * 3 + 0 + 1 = 4 entries. The result lists
		// configuration IDs only, in the order they were saved.
		int[] configurations = new int[(v.size() - 1) * 3
		                               + v.getLast().getVertexType() + 1];
		
		for (AnnotationVertex av : v)
		{
			for (int i = 0; i <= av.getVertexType(); ++i)
			{
				configurations[++index] = getConfigurationIdAt(i, av);
			}
		}
		
		return configurations;
	}

	/**
	 * Returns if this landmark is included in the configuration with the
	 * specified owner ID.
	 * @param ownerID - owner ID
	 * @return boolean
	 */
	public boolean isInlcudedInConfiguration(final int ownerID)
	{
		// Works because saveConfigurationInfo only stores order numbers of 0 or more, so any real
		// entry yields a value above -1.
		return getOrderNumberInConfiguration(ownerID) > -1;
	}
	
	/**
	 * The X, Y and Z ints of a vertex hold the configuration IDs of slots 0, 1 and 2. Any other
	 * index is a caller error.
	 */
	private int getConfigurationIdAt(int index, AnnotationVertex av)
	{
		switch (index)
		{
			case 0:
				return av.getX();
			case 1:
				return av.getY();
			case 2:
				return av.getZ();
			default:
				throw new IllegalArgumentException();
		}
	}
	
	/**
	 * The Dx, Dy and Dz doubles hold the order numbers for the same slots.
	 */
	private int getOrderNumberAt(int index, AnnotationVertex av)
	{
		switch (index)
		{
			case 0:
				//cast to int removes the digits after the comma,
				//which is there for safety (i.e. +0.01)
				return (int) Math.floor(av.getDx());
			case 1:
				return (int) Math.floor(av.getDy());
			case 2:
				return (int) Math.floor(av.getDz());
			default:
				throw new IllegalArgumentException();
		}
	}
	
	/**
	 * Writes one slot's ID and order number. The order number is stored as value + 0.01, so
	 * flooring on read gives the integer back, e.g. 7 is stored as 7.01 and read as 7.
	 */
	private void putConfigurationIdAndOrderNumber(final int index,
			final int configurationId, final int ordernumber, AnnotationVertex av)
	{
		switch (index)
		{
			case 0:
				av.setX(configurationId);
				av.setDx(ordernumber + 0.01);
				break;
			case 1:
				av.setY(configurationId);
				av.setDy(ordernumber + 0.01);
				break;
			case 2:
				av.setZ(configurationId);
				av.setDz(ordernumber + 0.01);
				break;
			default: break;
		}
		// The vertex type records the highest filled slot, which every reader uses as the upper
		// bound of its loop over this vertex.
		av.setVertexType(index);
	}
}
