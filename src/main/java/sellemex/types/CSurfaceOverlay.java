/*
 * Wraps a stored surface-overlay record (a 3D mesh such as a jaw, tooth, guide or face scan)
 * together with its annotations, annotation vertices, transform matrices and typed attributes,
 * plus in-memory mesh arrays that are not part of the record. Most getters delegate to the wrapped
 * SurfaceOverlay, while setId and setSurfaceOverlay push the overlay ID down into every child
 * object so the children stay linked to their parent. Status values are written as plain numbers:
 * delete marks the overlay, its matrices and its attributes with 3, which isDeleted reads back.
 * Matrices and attributes are looked up by type with a linear scan, and setters update an existing
 * entry of that type instead of adding a second one. Binary mesh data can be detached into a
 * holder and reattached later, and file paths stored in the record and in path attributes can be
 * rewritten for a new image directory, patient ID or image ID.
 */
package sellemex.types;

import java.awt.Color;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.stream.Collectors;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import ralradex.tools.RxLogWriter;
import ralradex.types.SyncObject;

import sellemex.tools.FileAttributes;
import sellemex.tools.Lut;
import sellemex.tools.RxMeshTools;
import sellemex.melmetra.Annotation;
import sellemex.melmetra.AnnotationVertex;
import sellemex.melmetra.RxMatrix4d;
import sellemex.melmetra.SurfOverlayAttr;
import sellemex.melmetra.SurfaceOverlay;

public class CSurfaceOverlay implements Serializable, ILockableModel {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Overlay type codes compared against SurfaceOverlay.getOverlayType() by the is... predicates
	 * below; the codes from 1000 up are separate from the 1 to 22 range.
	 */
	public static final int TYPE_UPPER_JAW = 1;
	public static final int TYPE_LOWER_JAW = 2;
	public static final int TYPE_DENTAL_MODEL = 4;
	public static final int TYPE_SEGMENTED_TOOTH = 5;
	public static final int TYPE_SURGI_GUIDE = 6;
	public static final int TYPE_IMPORTED_CROWN = 7;
	public static final int TYPE_PROFACE = 8;
	public static final int TYPE_RENDERING_SNAPSHOT = 9;
	public static final int TYPE_SURGICAL_SPLINT = 10;
	public static final int TYPE_POSTOP_DENTAL_MODEL = 11;
	public static final int TYPE_BASE_SOLID = 12;
	public static final int TYPE_BASE_HOLLOW = 13;
	public static final int TYPE_PROMODEL_IMPLANT = 14;
	public static final int TYPE_BONE_SEGMENT = 15;
	public static final int TYPE_SOFT_TISSUE_SIMULATION_GENERATED = 16;
	public static final int TYPE_SOFT_TISSUE_SIMULATION_PROFACE = 17;
	public static final int TYPE_TOOTH_NAVIGATION_MODEL = 18;
	public static final int TYPE_SEGMENTED_OBJECT = 19;
	public static final int TYPE_RELU_SEGMENTED_TOOTH = 20;
	public static final int TYPE_RELU_SEGMENTED_ROOTS = 21;
	public static final int TYPE_SEGMENTED_NERVE_STL = 22;
	public static final int TYPE_SEGMENTED_GUM = 1000;
	public static final int TYPE_SEGMENTED_CROWN = 1001;
	public static final int TYPE_LABELED_JAW = 1002;
	public static final int TYPE_SIMULATED_GUM = 1003;
	public static final int TYPE_SIMULATED_CROWN = 1004;
	
	/**
	 * Attribute type codes matched against SurfOverlayAttr.getAttribType(); isLocked and setLocked
	 * use AT_TYPE_LOCKED, getSubType uses AT_PLANCAD_SCAN_SUBTYPE.
	 */
	public static final int AT_TYPE_LOCKED = 1;
	public static final int AT_TEXTURE_IMAGE_PATH = 2;
	public static final int AT_EXCLUDED_TRIANGLES_FILE_PATH = 3;
	public static final int AT_SHARED_POINTS_FILE_PATH = 4;
	public static final int AT_REFERENCED_IMAGE_ID = 10;
	public static final int AT_REFERENCED_IMAGE_INSTANCE_UID = 11;
	public static final int AT_IS_SEGMENTED_BY_RELU = 41;
	public static final int AT_SEGMENTED_MESH_DESC = 42;
	/**
	 * The AT_SEGMENTED values restart at 1 and so share values with AT_TYPE_LOCKED,
	 * AT_TEXTURE_IMAGE_PATH and the other attribute-type codes above, which means the two groups
	 * cannot be told apart by value alone.
	 */
	public static final int AT_SEGMENTED_MANDIBLE = 1;
	public static final int AT_SEGMENTED_MAXILLARY = 2;
	public static final int AT_SEGMENTED_SKULL = 3;
	public static final int AT_SEGMENTED_AIRWAY = 4;
	public static final int AT_SEGMENTED_LEFT_SINUS = 5;
	public static final int AT_SEGMENTED_RIGHT_SINUS = 6;
	public static final int AT_SEGMENTED_SOFT_TISSUE = 7;
	public static final int AT_SEGMENTED_LEFT_NERVE = 8;
	public static final int AT_SEGMENTED_RIGHT_NERVE = 9;
	public static final int AT_SEGMENTED_CBCT_TOOTH = 10;
	public static final int AT_SEGMENTED_FUSED_TOOTH = 11;
	public static final int AT_RELU_FITTED_INTRAORAL_SCAN = 12;
	public static final int AT_SEGMENTED_DECIDUOUS_TEETH = 13;
	public static final int AT_PLANCAD_SCAN_SUBTYPE = 50;
	public static final int AT_MANUAL_JAW_SEGMENTATION = 90;
	/**
	 * Attribute types whose string value holds a file path; getFilePathAttribTypesSet turns this
	 * into a set and updateIDsToFilePaths rewrites only these.
	 */
	private static final int [] ATTR_TYPES_WITH_FILE_PATHS = new int[]{
			AT_TEXTURE_IMAGE_PATH,
			AT_EXCLUDED_TRIANGLES_FILE_PATH,
			AT_SHARED_POINTS_FILE_PATH
	};
	
	/**
	 * Data-position codes stored in the overlay record; getDataPosition maps POSITION_NOT_DEFINED
	 * to POSITION_UPPER.
	 */
	public static final int POSITION_NOT_DEFINED = 0;
	public static final int POSITION_UPPER = 1;
	public static final int POSITION_LOWER = 2;
	public static final int POSITION_BUCCAL = 3;
	public static final int POSITION_RESTORATION_UPPER = 4;
	public static final int POSITION_RESTORATION_LOWER = 5;
	/**
	 * Tooth positions run 101 to 116 for the upper arch (18 down to 11, then 21 up to 28) and 117
	 * to 132 for the lower arch (38 down to 31, then 41 up to 48); the crown range checks rely on
	 * this ordering.
	 */
	public static final int POSITION_TOOTH_18 = 101;
	public static final int POSITION_TOOTH_17 = 102;
	public static final int POSITION_TOOTH_16 = 103;
	public static final int POSITION_TOOTH_15 = 104;
	public static final int POSITION_TOOTH_14 = 105;
	public static final int POSITION_TOOTH_13 = 106;
	public static final int POSITION_TOOTH_12 = 107;
	public static final int POSITION_TOOTH_11 = 108;
	public static final int POSITION_TOOTH_21 = 109;
	public static final int POSITION_TOOTH_22 = 110;
	public static final int POSITION_TOOTH_23 = 111;
	public static final int POSITION_TOOTH_24 = 112;
	public static final int POSITION_TOOTH_25 = 113;
	public static final int POSITION_TOOTH_26 = 114;
	public static final int POSITION_TOOTH_27 = 115;
	public static final int POSITION_TOOTH_28 = 116;
	public static final int POSITION_TOOTH_38 = 117;
	public static final int POSITION_TOOTH_37 = 118;
	public static final int POSITION_TOOTH_36 = 119;
	public static final int POSITION_TOOTH_35 = 120;
	public static final int POSITION_TOOTH_34 = 121;
	public static final int POSITION_TOOTH_33 = 122;
	public static final int POSITION_TOOTH_32 = 123;
	public static final int POSITION_TOOTH_31 = 124;
	public static final int POSITION_TOOTH_41 = 125;
	public static final int POSITION_TOOTH_42 = 126;
	public static final int POSITION_TOOTH_43 = 127;
	public static final int POSITION_TOOTH_44 = 128;
	public static final int POSITION_TOOTH_45 = 129;
	public static final int POSITION_TOOTH_46 = 130;
	public static final int POSITION_TOOTH_47 = 131;
	public static final int POSITION_TOOTH_48 = 132;
	
	public static final String UNITED_UPPER_TEETH = "UNITED UPPER TEETH";
	public static final String UNITED_LOWER_TEETH = "UNITED LOWER TEETH";
	
	/**
	 * The persisted record; nearly every getter reads from it, so it must be non-null before any
	 * of them is called.
	 */
	private SurfaceOverlay m_SurfaceOverlay;
	/**
	 * Typed attributes; can be null after the SurfaceOverlay constructor until something sets or
	 * lazily creates the list, which is why most readers null-check it.
	 */
	private LinkedList<SurfOverlayAttr> m_SurfOverlayAttribs;
	
	private String m_ExportName;
	private Point3d m_ExportUpperCtrl;
	private Point3d m_ExportLowerCtrl;
	private double m_ExportLength;
	private double m_ExportDiam;
	/**
	 * Mesh data kept only in memory and not in the record; these arrays are set by callers and
	 * shared by reference through the getters and setters.
	 */
	private Point3f [] m_ExportCoords;
	private Point3f [] m_Vertices;
	private float [] m_VerticesF;
	private float [] m_NormalsF;
	private float [] m_SurfaceColorsF;
	private float [] m_TexCoordsF;
	private byte [] m_TextureImage;
	private int [] m_AllIndices;
	
	private double m_Length;
	private double m_Diameter;

	private LinkedList<Annotation> m_Annotations = new LinkedList<Annotation>();
	private LinkedList<AnnotationVertex> m_AnnotationVertices = new LinkedList<AnnotationVertex>();
	private LinkedList<CRxMatrix4d> m_RxMatrices = new LinkedList<CRxMatrix4d>();	// surface overlay matrices

	private boolean[] m_excludedTriangles;
	private int[] m_sharedPoints;
	private boolean m_fittingInitDone = false; // Tells if points have been initialised
	
	/**
	 * Bounding box starts as an inverted sentinel range (min 99999, max -99999) until
	 * setDimensions is called, so reading it earlier gives min greater than max.
	 */
	private double minx = 99999.0;
	private double maxx = -99999.0;
	private double miny = 99999.0;
	private double maxy = -99999.0;
	private double minz = 99999.0;
	private double maxz = -99999.0;
	
	/**
	 * True for overlays built from a record, false for copies made with the copy constructor;
	 * isSurgeryDentalObject returns false while this is true.
	 */
	private boolean belongsToRoot_ = true;
	/**
	 * Lazily built by getFilePathAttribTypesSet under the class lock.
	 */
	private static Set<Integer> cachedFilePathAttribTypesSet = null;


	/**
	 * Copies another overlay: the record, annotations, annotation vertices, matrices and
	 * attributes are each wrapped in new objects, while the mesh arrays and export points are
	 * assigned from the source getters, so both overlays refer to the same arrays. With initNew
	 * set, every copied child has its IDs zeroed so it no longer points at the source's records.
	 * Excluded triangles, shared points, the fitting flag and the bounding box are not carried
	 * over and keep their field defaults.
	 */
	public CSurfaceOverlay(CSurfaceOverlay coverlay, boolean initNew)
	{
		m_SurfaceOverlay = new SurfaceOverlay(coverlay.getSurfaceOverlay());
		belongsToRoot_ = false;
		
		m_ExportName = coverlay.getExportName();
		m_ExportUpperCtrl = coverlay.getExportUpperCtrl();
		m_ExportLowerCtrl = coverlay.getExportLowerCtrl();
		m_ExportLength = coverlay.getExportLength();
		m_ExportDiam = coverlay.getExportDiam();
		m_ExportCoords = coverlay.getExportCoords();
		// getVerticesAsPoint3f builds a new Point3f array from the flat floats when the source has
		// no Point3f array, so the copy may hold a converted array rather than null.
		m_Vertices = coverlay.getVerticesAsPoint3f();
		m_VerticesF = coverlay.getVerticesF();
		m_NormalsF = coverlay.getNormalsF();
		m_TexCoordsF = coverlay.getTexCoordsF();
		m_TextureImage = coverlay.getTextureImage();
		m_SurfaceColorsF = coverlay.getSurfaceColorsF();
		m_AllIndices = coverlay.getAllIndices();
		m_Length = coverlay.getLength();
		m_Diameter = coverlay.getDiameter();
		
		m_Annotations = new LinkedList<Annotation>();
		Iterator<Annotation> iterAnno = coverlay.getAnnotations().iterator();
		while (iterAnno.hasNext())
		{
			Annotation anno = iterAnno.next();
			Annotation annoNew = new Annotation(anno);
			if (initNew)
			{
				annoNew.setImageID(0);
				annoNew.setAnnotationID(0);
			}
			m_Annotations.add(annoNew);
		}
		
		m_AnnotationVertices = new LinkedList<AnnotationVertex>();
		Iterator<AnnotationVertex> iterVert = coverlay.getAnnotationVertices().iterator();
		while (iterVert.hasNext())
		{
			AnnotationVertex annoVert = iterVert.next();
			AnnotationVertex annoVertNew = new AnnotationVertex(annoVert);
			if (initNew)
			{
				annoVertNew.setVertexID(0);
				annoVertNew.setAnnotationID(0);
				annoVertNew.setSurfaceOverlayID(0);
			}
			m_AnnotationVertices.add(annoVertNew);
		}
		
		m_RxMatrices = new LinkedList<CRxMatrix4d>();
		// Reads the field directly because the source's list can be null here, whereas
		// getAnnotations and getAnnotationVertices create empty lists on demand.
		if (coverlay.m_RxMatrices != null)
		{
			Iterator<CRxMatrix4d> iterMat = coverlay.m_RxMatrices.iterator();
			while (iterMat.hasNext())
			{
				CRxMatrix4d crxMatrix = iterMat.next();
				CRxMatrix4d crxMatrixNew = new CRxMatrix4d(crxMatrix);
				if (initNew)
				{
					crxMatrixNew.getRxMatrix().setMatrixID(0);
					crxMatrixNew.setImageId(0);
					crxMatrixNew.setImplantId(0);
					crxMatrixNew.setSurfaceOverlayId(0);
				}
				m_RxMatrices.add(crxMatrixNew);
			}
		}
		
		m_SurfOverlayAttribs = new LinkedList<SurfOverlayAttr>();
		LinkedList<SurfOverlayAttr> existingAttribs = coverlay.getSurfaceOverlayAttribs();
		if (existingAttribs != null)
		{
			Iterator<SurfOverlayAttr> iter = existingAttribs.iterator();
			while (iter.hasNext())
			{
				SurfOverlayAttr soAtrt = iter.next();
				SurfOverlayAttr attrNew = new SurfOverlayAttr(soAtrt);
				if (initNew)
				{
					attrNew.setAttribID(0);
					attrNew.setSurfaceOverlayID(0);
				}
				m_SurfOverlayAttribs.add(attrNew);
			}
		}
	}
	
	/**
	 * Returns false at the first differing part, checking the record, then annotations, annotation
	 * vertices, matrices and attributes in that order. Export data, mesh arrays and the bounding
	 * box are not compared, so two overlays with different geometry but equal records count as
	 * equal.
	 */
	public boolean contentEquals(CSurfaceOverlay other) {
		if (!m_SurfaceOverlay.isContentEqual(other.getSurfaceOverlay())) return false;
		if (!SyncObject.compareCollections(getAnnotations(), other.getAnnotations())) return false;
		if (!SyncObject.compareCollections(getAnnotationVertices(), other.getAnnotationVertices())) return false;
		if (!SyncObject.compareCollections(getRxMatrices(), other.getRxMatrices())) return false;
		if (!SyncObject.compareCollections(getSurfaceOverlayAttribs(), other.getSurfaceOverlayAttribs())) return false;
		return true;
	}

	/**
	 * Replaces this overlay's record, export values, sizes and child lists with those of coverlay
	 * by reference, not by copying, so later changes to the lists of either object show up in
	 * both. Mesh arrays stay as they are because copyShapeData is fixed to false.
	 */
	public void updateContents(CSurfaceOverlay coverlay)
	{
		m_SurfaceOverlay = coverlay.getSurfaceOverlay();
		m_ExportName = coverlay.getExportName();
		m_ExportUpperCtrl = coverlay.getExportUpperCtrl();
		m_ExportLowerCtrl = coverlay.getExportLowerCtrl();
		m_ExportLength = coverlay.getExportLength();
		m_ExportDiam = coverlay.getExportDiam();
		boolean copyShapeData = false; // shape data is not copied
		if (copyShapeData)
		{
			m_ExportCoords = coverlay.getExportCoords();
			m_Vertices = coverlay.getVerticesAsPoint3f();
			m_VerticesF = coverlay.getVerticesF();
			m_NormalsF = coverlay.getNormalsF();
			m_TexCoordsF = coverlay.getTexCoordsF();
			m_TextureImage = coverlay.getTextureImage();
			m_SurfaceColorsF = coverlay.getSurfaceColorsF();
			m_AllIndices = coverlay.getAllIndices();
		}
		
		m_Length = coverlay.getLength();
		m_Diameter = coverlay.getDiameter();
		m_Annotations = new LinkedList<Annotation>();
		m_Annotations = coverlay.getAnnotations();
		m_AnnotationVertices = new LinkedList<AnnotationVertex>();
		m_AnnotationVertices = coverlay.getAnnotationVertices();
		m_RxMatrices = coverlay.m_RxMatrices;
		m_SurfOverlayAttribs = coverlay.getSurfaceOverlayAttribs();
	}
	
	/**
	 * Wraps an existing record without copying it; annotations, vertices and matrices start as the
	 * empty lists from the field initialisers, and the attribute list stays null until set.
	 */
	public CSurfaceOverlay(SurfaceOverlay overlay)
	{
		m_SurfaceOverlay = overlay;
	}
	
	public SurfaceOverlay getSurfaceOverlay() 
	{
		return m_SurfaceOverlay;
	}
	
	/**
	 * Creates and stores an empty list on first access when the field is null, so callers always
	 * get a live list they can add to.
	 */
	public LinkedList<Annotation> getAnnotations()
	{
		if (m_Annotations == null)
			m_Annotations = new LinkedList<Annotation>();
		
		return m_Annotations;
	}

	public LinkedList<AnnotationVertex> getAnnotationVertices()
	{
		if (m_AnnotationVertices == null)
			m_AnnotationVertices = new LinkedList<AnnotationVertex>();
		
		return m_AnnotationVertices;
	}

	public boolean belongsToRoot()
	{
   	  	return belongsToRoot_;
	}

	public void setBelongsToRoot(boolean value)
	{
   	  	belongsToRoot_ = value;
	}

   
	/**
	 * Takes the new record as it is and stamps its ID onto all annotations, vertices, matrices and
	 * attributes; overlay must not be null.
	 */
	public void setSurfaceOverlay(SurfaceOverlay overlay)
	{
		m_SurfaceOverlay = overlay;
		setIDToSubObjects(m_SurfaceOverlay.getSurfaceOverlayID());
	}
	 
	/**
	 * Clears the current matrices first, so passing null leaves the overlay with no matrices at
	 * all; each given RxMatrix4d is wrapped in a new CRxMatrix4d.
	 */
	public void setRxMatrices(LinkedList<RxMatrix4d> matrices)
	{
		m_RxMatrices.clear();
		if (matrices == null)
			return;
		
		Iterator<RxMatrix4d> iter = matrices.iterator();
		while (iter.hasNext())
		{
			RxMatrix4d mat = iter.next();
			m_RxMatrices.add(new CRxMatrix4d(mat));
		}
	}
	
	public LinkedList<CRxMatrix4d> getCRxMatrices()
	{
		if (m_RxMatrices == null)
			m_RxMatrices = new LinkedList<CRxMatrix4d>();
		
		return m_RxMatrices;
	}
	
	/**
	 * Builds a new list of the wrapped RxMatrix4d objects on every call, so adding to it does not
	 * change this overlay, though the matrix objects themselves are shared. Deleted matrices are
	 * included.
	 */
	public LinkedList<RxMatrix4d> getRxMatrices()
	{
		LinkedList<RxMatrix4d> matrices = new LinkedList<RxMatrix4d>();
		if (m_RxMatrices != null)
		{
			Iterator<CRxMatrix4d> iter = m_RxMatrices.iterator();
			while (iter.hasNext())
			{
				CRxMatrix4d cmat = iter.next();
				matrices.add(cmat.getRxMatrix());
			}
		}
		
		return matrices;
	}
	
	public int getId()
	{
		return m_SurfaceOverlay.getSurfaceOverlayID();
	}
	
	/**
	 * Sets the ID on the record and on every child object; setSurfaceOverlay does the same using
	 * the ID already in the record.
	 */
	public void setId(int id)
	{
		m_SurfaceOverlay.setSurfaceOverlayID(id);
		setIDToSubObjects(id);
	}

	/**
	 * Keeps all children pointing at this overlay's ID; null attribute entries are skipped but
	 * null matrix entries are not expected.
	 */
	private void setIDToSubObjects(int id)
	{
		Iterator<Annotation> iterA = getAnnotations().iterator();
		while (iterA.hasNext())
		{
			Annotation anno = iterA.next();
			anno.setSurfaceOverlayID(id);
		}

		Iterator<AnnotationVertex> iterV = getAnnotationVertices().iterator();
		while (iterV.hasNext())
		{
			AnnotationVertex vertex = iterV.next();
			vertex.setSurfaceOverlayID(id);
		}
		
		if (m_RxMatrices != null)
		{
			Iterator<CRxMatrix4d> iterM = m_RxMatrices.iterator();
			while (iterM.hasNext())
			{
				CRxMatrix4d m = iterM.next();
				m.setSurfaceOverlayId(id);
			}
		}
		
		if (m_SurfOverlayAttribs != null)
		{
			Iterator<SurfOverlayAttr> iterSOA = m_SurfOverlayAttribs.iterator();
			while (iterSOA.hasNext())
			{
				SurfOverlayAttr attr = iterSOA.next();
				if (attr != null)
					attr.setSurfaceOverlayID(id);
			}
		}
	}
	
	/**
	 * Only status 1 counts as active; inactivate writes 5 and delete writes 3, both of which make
	 * this return false.
	 */
	public boolean isActive()
	{
		return m_SurfaceOverlay.getStatus() == 1;
	}
	
	public int getOverlayType()
	{
		return m_SurfaceOverlay.getOverlayType();
	}
	
	/**
	 * Color(int) treats the stored int as opaque RGB, so any alpha written by setColor through
	 * getRGB is dropped when read back.
	 */
	public Color getColor()
	{
		return new Color(m_SurfaceOverlay.getColor());
	}
	
	public void setColor(Color color)
	{
		m_SurfaceOverlay.setColor(color.getRGB());
	}
	
	public int getImageID()
	{
		return m_SurfaceOverlay.getImageID();
	}
	
	public void setImageID(int imageId)
	{
		m_SurfaceOverlay.setImageID(imageId);
	}
	
	/**
	 * True when the record, any matrix or any attribute reports a change; annotations and
	 * annotation vertices are not checked. Attribute entries are assumed non-null here.
	 */
	public boolean isDirty()
	{
		if (m_SurfaceOverlay.isDirty())
			return true;
		
		if (m_RxMatrices != null)
		{
			Iterator<CRxMatrix4d> iterM = m_RxMatrices.iterator();
			while (iterM.hasNext())
			{
				CRxMatrix4d mat = iterM.next();
				if (mat.isDirty())
					return true;
			}
		}

		if (m_SurfOverlayAttribs != null)
        {
            for(SurfOverlayAttr attr : m_SurfOverlayAttribs)
			{
				if(attr.isDirty())
				{
					return true;
				}
			}
		}

		return false;
	}
	
	/**
	 * Both a non-zero updated date and a non-zero ID are needed; clearHistoryInfo zeroes the date,
	 * so afterwards this returns false even if the ID is kept.
	 */
	public boolean isStoredToDB()
	{
		return (m_SurfaceOverlay.getUpdatedDate() != 0) && (m_SurfaceOverlay.getSurfaceOverlayID() != 0);
	}
	
	/**
	 * Any visibility value other than 1, including an unset 0, counts as visible; setVisible
	 * writes 2 for visible and 1 for hidden.
	 */
	public boolean isVisible()
	{
		return m_SurfaceOverlay.getVisibility() != 1;
	}
	
	public void setVisible(boolean visible)
	{
		m_SurfaceOverlay.setVisibility(visible ? 2 : 1);
	}

	/**
	 * Uses the first AT_TYPE_LOCKED attribute found and treats only an int value of 1 as locked;
	 * no list or no such attribute means unlocked.
	 */
	@Override
	public boolean isLocked()
	{
		if (m_SurfOverlayAttribs == null)
			return false;
		
		Iterator<SurfOverlayAttr> iterA = m_SurfOverlayAttribs.iterator();
		while (iterA.hasNext())
		{
			SurfOverlayAttr sa = iterA.next();
			if (sa.getAttribType() == AT_TYPE_LOCKED)
				return (sa.getIntValue() == 1);
		}

		return false;
	}
	
	@Override
	public void setLocked(boolean locked) {
		SurfOverlayAttr saToUse = null;
		//find old value
		if (m_SurfOverlayAttribs != null) {
			for (SurfOverlayAttr sa : m_SurfOverlayAttribs) {
				if (sa.getAttribType() == AT_TYPE_LOCKED) {
					saToUse = sa;
					break;
				}
			}
		}
		//if no old value, create one
		if (saToUse == null) {
			saToUse = new SurfOverlayAttr();
			saToUse.setAttribType(AT_TYPE_LOCKED);
		}
		//set value
		saToUse.setIntValue(locked ? 1 : 0);
		
		//set it back to the model
		setSurfaceOverlayAttrib(saToUse);
	}

	/**
	 * Only positive positions count as set, so POSITION_NOT_DEFINED (0) returns false here even
	 * though getDataPosition reports it as upper.
	 */
	public boolean dataPositionSet()
	{
		return (m_SurfaceOverlay.getDataPosition() > 0);
	}
	
	/**
	 * Marks the record, every matrix and every attribute with status 3 instead of removing them,
	 * so they stay in their lists and can be stored as deleted; annotations and annotation
	 * vertices are left unchanged.
	 */
	public void delete()
	{
		m_SurfaceOverlay.setStatus(3);
		if (m_RxMatrices != null)
		{
			Iterator<CRxMatrix4d> iter = m_RxMatrices.iterator();
			while (iter.hasNext())
			{
				CRxMatrix4d mat = iter.next();
				RxMatrix4d rxmat = mat.getRxMatrix();
				rxmat.setStatus(3);
			}
		}
		
		if (m_SurfOverlayAttribs != null)
		{
			Iterator<SurfOverlayAttr> iterSOA = m_SurfOverlayAttribs.iterator();
			while (iterSOA.hasNext())
			{
				SurfOverlayAttr attr = iterSOA.next();
				attr.setStatus(3);
			}
		}
	}

	/**
	 * Only the record gets status 5; matrices and attributes keep their status.
	 */
	public void inactivate()
	{
		m_SurfaceOverlay.setStatus(5);
	}

	/**
	 * Writes the ID only where it differs, and only on annotations and annotation vertices, unlike
	 * setIDToSubObjects which also covers matrices and attributes.
	 */
	public void setSurfaceIdToLinkedAnnotations(int surfaceId)
	{
		Iterator<Annotation> iterA = getAnnotations().iterator();
		while (iterA.hasNext())
		{
			Annotation anno = iterA.next();
			if (anno.getSurfaceOverlayID() != surfaceId)
				anno.setSurfaceOverlayID(surfaceId);
		}

		Iterator<AnnotationVertex> iterV = getAnnotationVertices().iterator();
		while (iterV.hasNext())
		{
			AnnotationVertex vertex = iterV.next();
			if (vertex.getSurfaceOverlayID() != surfaceId)
				vertex.setSurfaceOverlayID(surfaceId);
		}
	}
	
	/**
	 * Stamps the current overlay ID, which may still be 0 for an unsaved overlay; a later setId or
	 * setSurfaceOverlay updates it.
	 */
	public void addLinkedAnnotation(Annotation anno)
	{
		m_Annotations.add(anno);
		anno.setSurfaceOverlayID(getId());
	}

	public void addLinkedAnnoationVertex(AnnotationVertex vertex)
	{
		m_AnnotationVertices.add(vertex);
		vertex.setSurfaceOverlayID(getId());
	}
	
	public void setExportName(String name)
	{
		m_ExportName = name;
	}
	
	public String getExportName()
	{
		return m_ExportName;
	}
	
	/**
	 * Returns the raw length of the index array when both indices and Point3f vertices are
	 * present, for example 300 for a 300-entry index array; otherwise the number of export
	 * coordinates, otherwise 0. The Point3f array must be set, so an overlay with only flat
	 * vertices falls through to the export coordinates.
	 */
	public int getTriangleCount()
	{
		if(m_AllIndices != null && m_Vertices != null)
		{
			return m_AllIndices.length;
		}
		else if (m_ExportCoords != null)
		{
			return m_ExportCoords.length;
		}
		else
		{
			return 0;
		}
	}

	/**
	 * Zeroing the updated date makes isStoredToDB return false from then on.
	 */
	public void clearHistoryInfo()
	{
		getSurfaceOverlay().setHistoryID(0);
		getSurfaceOverlay().setUpdatedDate(0);
		getSurfaceOverlay().setUpdatedTime(0);
	}
	
	
	/**
	 * True as soon as any of the listed arrays is non-null, even if it is empty; the Point3f
	 * vertices, export coordinates and shared points are not checked.
	 */
	public boolean containsBinaryData()
	{
		if (m_VerticesF != null) 
			return true;
		
		if (m_AllIndices != null) 
			return true;

		if (m_NormalsF != null) 
			return true;

		if (m_TexCoordsF != null) 
			return true;

		if (m_SurfaceColorsF != null) 
			return true;

		if (m_TextureImage != null) 
			return true;

		if (m_excludedTriangles != null) 
			return true;
		
		return false;
	}

	// ------ start RxMatrix operations -------------------
	
	public void setMatrix(Matrix4d matrix, int type)
	{
		// Identity matrices are never kept: an existing entry of this type is marked deleted if it
		// has been stored, or removed from the list if not, and no new entry is created.
		boolean isIdentityMatrix = RxMeshTools.isIdentityMatrix(matrix);
		boolean found = false;
		Iterator<CRxMatrix4d> iter = m_RxMatrices.iterator();
		while (iter.hasNext())
		{
			CRxMatrix4d mat = iter.next();
			// Only the first non-deleted matrix of the requested type is handled, so a deleted
			// entry of the same type is skipped and a new one may be added beside it.
			if (!mat.isType(type))
				continue;
			if (mat.isDeleted())
				continue;
			
			found = true;
			if (isIdentityMatrix)
			{
				// don't store identity matrices
				if (mat.isStoredToDB())
					mat.delete();
				else
					m_RxMatrices.remove(mat);
			}
			else
			{
				// Writing only when the value differs leaves an equal matrix entry untouched.
				if (!mat.getMatrix().equals(matrix))
					mat.setMatrix(matrix);
			}
			
			break;
		}
		
		if (!found)
		{
			if (!isIdentityMatrix)
			{
				// store only non identity matrices!
				CRxMatrix4d cmat = new CRxMatrix4d(matrix, type);
				m_RxMatrices.add(cmat);
			}
		}
	}
	
	/**
	 * Returns the first non-deleted matrix of the type, or null when none exists, which also
	 * covers the identity case since setMatrix never stores identities; callers must treat null as
	 * identity.
	 */
	public Matrix4d getMatrix(int type)
	{
		Iterator<CRxMatrix4d> iter = m_RxMatrices.iterator();
		while (iter.hasNext())
		{
			CRxMatrix4d mat = iter.next();
			if (mat.isType(type))
			{
				if (!mat.isDeleted())
					return mat.getMatrix();
			}
		}
		
		return null;
	}

	/**
	 * The fixed type numbers used by these helpers must match the types passed to setMatrix by
	 * callers.
	 */
	public Matrix4d getMovementMatrix()
	{
		return getMatrix(2);
	}

	public Matrix4d getCorrectionMatrix()
	{
		return getMatrix(4);
	}

	public Matrix4d getOrientationMatrix()
	{
		return getMatrix(3);
	}

	public Matrix4d getMoveToPostOpOcclusionMatrix()
	{
		Matrix4d tfx = getMatrix(7);
		return tfx;
	}

	/**
	 * Unlike getMatrix this does not skip deleted entries, so it can return a matrix with status
	 * 3.
	 */
	public RxMatrix4d getRxMatrix(int type)
	{
		Iterator<CRxMatrix4d> iter = m_RxMatrices.iterator();
		while (iter.hasNext())
		{
			CRxMatrix4d mat = iter.next();
			if (mat.isType(type))
				return mat.getRxMatrix();
		}
		
		return null;
	}

	// ------- End RxMatrix operations


	public int getType()
	{
		return m_SurfaceOverlay.getOverlayType();
	}
		
	/**
	 * Returns an empty string when the attribute is missing and logs the result at debug level on
	 * every call.
	 */
	public String getSubType()
	{
		String subType = "";
		SurfOverlayAttr surfOverlayAttr = getSurfaceOverlayAttrib(AT_PLANCAD_SCAN_SUBTYPE);
		if (surfOverlayAttr != null)
		{
			subType = surfOverlayAttr.getStringValue();
		}
		
		RxLogWriter.LOG.debug("SurfaceOverlay SubType: " + subType);
		
		return subType;
	}
	
	/**
	 * POSITION_NOT_DEFINED is reported as POSITION_UPPER; every other value, including restoration
	 * or tooth positions, is returned unchanged.
	 */
	public int getDataPosition()
	{
		int dataPos = m_SurfaceOverlay.getDataPosition();
		if (dataPos == POSITION_NOT_DEFINED)
			dataPos = POSITION_UPPER;
		
		return dataPos;
	}
	
	/**
	 * Expects a tooth position from 101 to 132: the position minus 100 (for example 108 gives "8")
	 * is passed to ToothMask with 1 and the returned label parsed as an int, so a non-numeric
	 * label throws NumberFormatException. An undefined position returns 0.
	 */
	public int getFDIToothNumber()
	{
		int dataPos = m_SurfaceOverlay.getDataPosition();
		int fdiNumber = 0;
		if (dataPos != POSITION_NOT_DEFINED)
		{
			String fdiString = ToothMask.convertPermanentToothLabel(String.valueOf(dataPos - 100), 1);
			fdiNumber = Integer.parseInt(fdiString);
		}
		
		return fdiNumber;
	}
	
	public boolean isDeleted()
	{
		return m_SurfaceOverlay.getStatus() == 3;
	}
	
	public boolean isSegmentedTooth()
	{	
		int type = m_SurfaceOverlay.getOverlayType();
		if (type == TYPE_SEGMENTED_TOOTH ||
			type == TYPE_RELU_SEGMENTED_TOOTH)
			return true;
		else
			return false;
	}

	/**
	 * With includeReluSegmentedTeeth false only TYPE_SEGMENTED_TOOTH matches; the no-argument
	 * version always includes both.
	 */
	public boolean isSegmentedTooth(boolean includeReluSegmentedTeeth)
	{	
		int type = m_SurfaceOverlay.getOverlayType();
		if (type == TYPE_SEGMENTED_TOOTH ||
			(type == TYPE_RELU_SEGMENTED_TOOTH && includeReluSegmentedTeeth))
			return true;
		else
			return false;
	}
	
	public boolean isReluSegmentedTooth()
	{	
		int type = m_SurfaceOverlay.getOverlayType();
		if (type == TYPE_RELU_SEGMENTED_TOOTH)
			return true;
		else
			return false;
	}
	
	public boolean isToothNavigationInfo() {
		int type = m_SurfaceOverlay.getOverlayType();
		return (type == TYPE_TOOTH_NAVIGATION_MODEL);
	}
	
	public String getModel() {
		return m_SurfaceOverlay.getModel();
	}

	/*
	 * Only for debugging purposes: also treats an object whose comment contains "AI Tooth" as a segmented tooth.
	 * Do not use for the general implementation of the planning!
	 */
	public boolean isSegmentedTooth_DEBUGGING_SURGERY()
	{
		if (isSegmentedTooth())
			return true;
		
		String c = m_SurfaceOverlay.getCommentText();
		if (c == null)
			return false;
		else
			return (c.indexOf("AI Tooth") != -1);

	}
	
	public boolean isDentalModel()
	{	
		int type = m_SurfaceOverlay.getOverlayType();
		if (type == TYPE_DENTAL_MODEL)
			return true;
		else
			return false;
	}
	
	public boolean isNerve() {
		int type = m_SurfaceOverlay.getOverlayType();
		if (type == TYPE_SEGMENTED_NERVE_STL)
			return true;
		else
			return false;
	}

	public boolean isDentalRootsModel()
	{	
		int type = m_SurfaceOverlay.getOverlayType();
		if (type == TYPE_RELU_SEGMENTED_ROOTS)
			return true;
		else
			return false;
	}
	
	public boolean isPostOpDentalModel()
	{	
		int type = m_SurfaceOverlay.getOverlayType();
		if (type == TYPE_POSTOP_DENTAL_MODEL)
			return true;
		else
			return false;
	}
	
	public boolean isSurgericalSplint()
	{
		int type = m_SurfaceOverlay.getOverlayType();
		if (type == TYPE_SURGICAL_SPLINT)
			return true;
		else
			return false;
	}
	
	public boolean isProModelImplant()
	{
		int type = m_SurfaceOverlay.getOverlayType();
		if (type == TYPE_PROMODEL_IMPLANT)
			return true;
		else
			return false;
	}
	
	public boolean isBoneSegment()
	{
		int type = m_SurfaceOverlay.getOverlayType();
		if (type == TYPE_BONE_SEGMENT)
			return true;
		else
			return false;
	}
	
	/**
	 * Tells if this surface is part of a dental situation/surgery constructed surface
	 * (dental model, segmented tooth, post-op dental model or segmented roots) not belonging to the root
	 * @return	true if surface is part of dental constructions
	 */
	public boolean isSurgeryDentalObject()
	{
		// TYPE_RELU_SEGMENTED_TOOTH is not among these types, so such teeth return false here.
		int type = m_SurfaceOverlay.getOverlayType();
		if (type != TYPE_DENTAL_MODEL &&
			type != TYPE_SEGMENTED_TOOTH &&
			type != TYPE_POSTOP_DENTAL_MODEL &&
			type != TYPE_RELU_SEGMENTED_ROOTS) 
			return false;
		
		if (belongsToRoot())
			return false;
		
		return true;
	}
	
	public boolean isSoftTissueSimulation()
	{	
		int type = m_SurfaceOverlay.getOverlayType();
		if (type == TYPE_SOFT_TISSUE_SIMULATION_GENERATED ||
			type == TYPE_SOFT_TISSUE_SIMULATION_PROFACE)
			return true;
		else
			return false;
	}
	
	public boolean isProFace()
	{	
		int type = m_SurfaceOverlay.getOverlayType();
		if (type == TYPE_PROFACE)
			return true;
		else
			return false;
	}
	
	public boolean isRenderingSnapshot()
	{	
		int type = m_SurfaceOverlay.getOverlayType();
		if (type == TYPE_RENDERING_SNAPSHOT)
			return true;
		else
			return false;
	}
	
	public boolean isSurgiGuide()
	{	
		int type = m_SurfaceOverlay.getOverlayType();
		if (type == TYPE_SURGI_GUIDE)
			return true;
		else
			return false;
	}
	
	public boolean isImportedCrown()
	{	
		int type = m_SurfaceOverlay.getOverlayType();
		if (type == TYPE_IMPORTED_CROWN)
			return true;
		else
			return false;
	}
	
	public boolean isLabeledJaw()
	{	
		return m_SurfaceOverlay.getOverlayType() == TYPE_LABELED_JAW;
	}
	
	public boolean isSegmentedJaw()
	{	
		int type = m_SurfaceOverlay.getOverlayType();
		if (type == TYPE_LOWER_JAW ||
			type == TYPE_UPPER_JAW)
			return true;
		else
			return false;
	}

	public boolean isBaseModel()
	{
		int type = m_SurfaceOverlay.getOverlayType();
		if (type == TYPE_BASE_HOLLOW ||
			type == TYPE_BASE_SOLID)
			return true;
		else
			return false;
	}
	
	public boolean isSegmentedObject()
	{	
		int type = m_SurfaceOverlay.getOverlayType();
		if (type == TYPE_SEGMENTED_OBJECT)
			return true;
		else
			return false;
	}
	
	/**
	 * Matches segmented crowns whose position lies from POSITION_TOOTH_18 (101) to
	 * POSITION_TOOTH_28 (116); 117 and above are left to isLowerSegmentedCrown.
	 */
	public boolean isUpperSegmentedCrown()
	{
		if (m_SurfaceOverlay.getOverlayType() != TYPE_SEGMENTED_CROWN)
			return false;
		
		int pos = m_SurfaceOverlay.getDataPosition();
		return (pos >= POSITION_TOOTH_18 && pos <= POSITION_TOOTH_28);
	}
	
	public boolean isLowerSegmentedCrown()
	{
		if (m_SurfaceOverlay.getOverlayType() != TYPE_SEGMENTED_CROWN)
			return false;
		
		int pos = m_SurfaceOverlay.getDataPosition();
		return (pos >= POSITION_TOOTH_38 && pos <= POSITION_TOOTH_48);	
	}
	
	public boolean isSegmentedGum()
	{
		if (m_SurfaceOverlay.getOverlayType() != TYPE_SEGMENTED_GUM)
			return false;

		return true;
	}
	
	/**
	 * True for segmented gums and for segmented crowns of either arch; a segmented crown with a
	 * position outside 101 to 132 is not counted.
	 */
	public boolean isSegmentedModel()
	{
		if (!isLowerSegmentedCrown() && !isUpperSegmentedCrown() && !isSegmentedGum())
			return false;
		
		return true;
	}
	
	/**
	 * A simulated crown whose position lies outside 101 to 132 counts as neither upper nor lower,
	 * so it returns false.
	 */
	public boolean isSimulatedCrown() 
	{
		return isLowerSimulatedCrown() || isUpperSimulatedCrown();
	}
	
	public boolean isSimulatedGum()
	{
		if (m_SurfaceOverlay.getOverlayType() != TYPE_SIMULATED_GUM)
			return false;

		return true;
	}
	
	public boolean isSimulatedModel()
	{
		if (!isLowerSimulatedCrown() && !isUpperSimulatedCrown() && !isSimulatedGum())
			return false;
		
		return true;
	}
	
	public boolean isUpperSimulatedCrown()
	{
		if (m_SurfaceOverlay.getOverlayType() != TYPE_SIMULATED_CROWN)
			return false;
		
		int pos = m_SurfaceOverlay.getDataPosition();
		return (pos >= POSITION_TOOTH_18 && pos <= POSITION_TOOTH_28);
	}
	
	public boolean isLowerSimulatedCrown()
	{
		if (m_SurfaceOverlay.getOverlayType() != TYPE_SIMULATED_CROWN)
			return false;
		
		int pos = m_SurfaceOverlay.getDataPosition();
		return (pos >= POSITION_TOOTH_38 && pos <= POSITION_TOOTH_48);	
	}
	
	/**
	 * Checks only the data position, not the overlay type, so any overlay stored at a restoration
	 * position qualifies.
	 */
	public boolean isRestorationModel() 
	{
		if (getSurfaceOverlay() == null)
			return false;
		
		return getSurfaceOverlay().getDataPosition() == POSITION_RESTORATION_UPPER || getSurfaceOverlay().getDataPosition() == POSITION_RESTORATION_LOWER;
	}
	
	/**
	 * boundingRanges is read as x min, x max, y min, y max, z min, z max in pixel units. Both
	 * control points sit at the x-y centre, the lower one at z max and the upper one at z min,
	 * while the diameter and length are scaled by pixelsize. For example ranges {0,10,0,20,5,45}
	 * with pixelsize 0.2 give centre (5,10), lower z 45, upper z 5, diameter 20*0.2=4 and length
	 * 40*0.2=8.
	 */
	public void setExportCtrlPnts(float [] boundingRanges, double pixelsize)
	{
		double xDim = boundingRanges[1] - boundingRanges[0];
		double yDim = boundingRanges[3] - boundingRanges[2];
		double zDim = boundingRanges[5] - boundingRanges[4];
		
		m_ExportLowerCtrl = new Point3d(0.5 * xDim + boundingRanges[0], 0.5 * yDim + boundingRanges[2], boundingRanges[5]);
		m_ExportUpperCtrl = new Point3d(0.5 * xDim + boundingRanges[0], 0.5 * yDim + boundingRanges[2], boundingRanges[4]);
		m_ExportDiam = Math.max(xDim, yDim) * pixelsize;
		m_ExportLength = zDim * pixelsize;
	}
	
	public Point3d getExportUpperCtrl()
	{
		return m_ExportUpperCtrl;
	}
	
	public Point3d getExportLowerCtrl()
	{
		return m_ExportLowerCtrl;
	}
	
	public double getExportLength()
	{
		return m_ExportLength;
	}
	
	public double getExportDiam()
	{
		return m_ExportDiam;
	}
	
	public Point3f [] getExportCoords()
	{
		return m_ExportCoords;
	}
	
	public void setExportCoords(Point3f [] coords)
	{
		m_ExportCoords = coords;
	}
	
	public void setLength(double len)
	{
		m_Length = len;
	}
	
	public double getLength()
	{
		return m_Length;
	}
	
	public void setDiameter(double diam)
	{
		m_Diameter = diam;
	}
	
	public double getDiameter()
	{
		return m_Diameter;
	}
	
	/**
	 * Prefers the stored Point3f array; otherwise builds a new array from the flat x,y,z floats on
	 * every call without keeping it, dropping any trailing values when the length is not a
	 * multiple of three (9 floats give 3 points, 10 floats also give 3). Returns null when neither
	 * array has data.
	 */
	public Point3f [] getVerticesAsPoint3f()
	{
		if (m_Vertices != null && m_Vertices.length > 0)
			return m_Vertices;
		
		if (m_VerticesF != null && m_VerticesF.length > 0)
		{
			// convert vertices to Point3f array
			Point3f [] vertices3f = new Point3f[m_VerticesF.length/3];
			for (int i=0;i<m_VerticesF.length/3;i++)
			{
				vertices3f[i] = new Point3f(m_VerticesF[i*3], m_VerticesF[i*3+1], m_VerticesF[i*3+2]);
			}
			
			return vertices3f;
		}
		
		return null;
	}
	
	public void setVertices(Point3f [] coords)
	{
		m_Vertices = coords;
	}
	
	public void setAllIndices(int [] allIndices)
	{
		m_AllIndices = allIndices;
	}
	
	public int [] getAllIndices()
	{
		return m_AllIndices;
	}

	public float [] getVerticesF()
	{
		return m_VerticesF;
	}
	
	public void setVerticesF(float [] verticesF)
	{
		m_VerticesF = verticesF;
	}
	
	public float [] getNormalsF()
	{
		return m_NormalsF;
	}
	
	public void setNormalsF(float [] normalsF)
	{
		m_NormalsF = normalsF;
	}
	
	public float [] getTexCoordsF()
	{
		return m_TexCoordsF;
	}
	
	public void setTexCoordsF(float [] texCoordsF)
	{
		m_TexCoordsF = texCoordsF;
	}
	
	public byte [] getTextureImage()
	{
		return m_TextureImage;
	}
	
	public void setTextureImage(byte [] textureImage)
	{
		m_TextureImage = textureImage;
	}
	
	public float [] getSurfaceColorsF()
	{
		return m_SurfaceColorsF;
	}
	
	public void setSurfaceColorsF(float [] surfaceColorsF)
	{
		m_SurfaceColorsF = surfaceColorsF;
	}
	
	public double getTransparency()
	{
		return m_SurfaceOverlay.getTransparency();
	}
	
	public void setTransparency(double transparency)
	{
		m_SurfaceOverlay.setTransparency(transparency);
	}
	
	public void setExcludedTriangles(boolean[] excludedTriangles)
	{
		m_excludedTriangles = excludedTriangles;
	}
	
    public boolean[] getExcludedTriangles()
    {
    	return m_excludedTriangles;
    }
	
	public int[] getSharedPoints()
	{
    	return m_sharedPoints;
	}
	
    public void setSharedPoints(int[] sharedPoints)
    {
    	m_sharedPoints = sharedPoints;
	}
    
    public void setFittingInitDone(boolean flag) {
    	m_fittingInitDone = flag;
    }
    
    public boolean isFittingInitDone() {
    	return m_fittingInitDone;
    }

    /**
     * Stores the box as given with no ordering check; until this is called the getters return the
     * inverted sentinel values.
     */
    public void setDimensions(double minx, double maxx, double miny, double maxy, double minz, double maxz)
    {
    	this.minx = minx;
    	this.maxx = maxx;
    	this.miny = miny;
    	this.maxy = maxy;
    	this.minz = minz;
    	this.maxz = maxz;
    }
    
    public double getMinz()
    {
    	return minz;
    }
    
    public double getMaxz()
    {
    	return maxz;
    }
    
    public double getMiny()
    {
    	return miny;
    }
    
    public double getMaxy()
    {
    	return maxy;
    }
    
    public double getMinx()
    {
    	return minx;
    }
    
    public double getMaxx()
    {
    	return maxx;
    }

    /**
     * Creates and keeps an empty list when none exists, so callers always receive the live list.
     */
    public LinkedList<SurfOverlayAttr> getSurfaceOverlayAttribs()
    {
    	if (m_SurfOverlayAttribs == null)
    		m_SurfOverlayAttribs = new LinkedList<SurfOverlayAttr>();
    	return m_SurfOverlayAttribs;
    }
    
    public void setSurfaceOverlayAttribs(LinkedList<SurfOverlayAttr> attribs)
    {
    	m_SurfOverlayAttribs = attribs;
    }
    
    /**
     * Returns the first attribute of the given type, skipping null entries, or null when there is
     * none or no list.
     */
    public SurfOverlayAttr getSurfaceOverlayAttrib(int type)
    {
    	if (m_SurfOverlayAttribs == null)
    		return null;
    	
		Iterator<SurfOverlayAttr> iter = m_SurfOverlayAttribs.iterator();
		while (iter.hasNext())
		{
			SurfOverlayAttr attr = iter.next();
			if (attr == null)
				continue;
			
			if (type == attr.getAttribType()) 
				return attr;
		}
		return null;
    }
    
    /**
     * Expects the attribute list to exist; it is not created here.
     */
    public void removeSurfaceOverlayAttrib(SurfOverlayAttr attrib)
    {
		m_SurfOverlayAttribs.remove(attrib);
    }
    
    /**
     * Keeps at most one attribute per type: when one exists, its int, string and double values are
     * overwritten from attrib and attrib itself is not stored, so its ID and status are ignored.
     * Only a type not yet present makes attrib part of the list.
     */
    public void setSurfaceOverlayAttrib(SurfOverlayAttr attrib)
    {
    	if (attrib == null)
    		return;
    	
    	int type = attrib.getAttribType();
    	if (m_SurfOverlayAttribs == null) { 
    		//If surface overlay attrib array is null, initialize it and add the attrib
    		m_SurfOverlayAttribs = new LinkedList<SurfOverlayAttr>();
    		// When the list was just created the loop below finds this same object, copies its
    		// values onto itself and sets found, so it is not added twice.
    		m_SurfOverlayAttribs.add(attrib);
    	}
    	
    	//1. Find if a given attribute already exists
    	Iterator<SurfOverlayAttr> i = m_SurfOverlayAttribs.iterator();
    	boolean found = false;
    	while (i.hasNext()) {
    		SurfOverlayAttr a = i.next();
    		if (type != a.getAttribType()) 
    			continue;
    		
    		// exisiting attribute found. Just overwrite the old one with the new one
    		a.setIntValue(attrib.getIntValue());
    		a.setStringValue(attrib.getStringValue());
    		a.setDoubleValue(attrib.getDoubleValue());
    		found = true;
    		break;
    	}
    	
		// not found, also store to "SurfaceOverlayAttrs" array
		if (!found)
		{
			m_SurfOverlayAttribs.add(attrib);
		}
    }

    /**
     * Synchronized so concurrent first calls build the cached set only once; later calls return
     * the same set object.
     */
    public static synchronized Set<Integer> getFilePathAttribTypesSet() {
		if (cachedFilePathAttribTypesSet == null) {
			cachedFilePathAttribTypesSet = Arrays.stream(ATTR_TYPES_WITH_FILE_PATHS).boxed().collect(Collectors.toSet());
		}
		return cachedFilePathAttribTypesSet;
	}

	/**
	 * Updates the image dir, patient id and image id in the file paths of the surface overlay
	 * and of its file path attributes.
	 */
	public void updateIDsToFilePaths(String imageRootPath, int newPatientID, int newImageID) {
		updateSurfaceOverlayPaths(getSurfaceOverlay(), imageRootPath, newPatientID, newImageID);

		Set<Integer> fileAttribTypes = getFilePathAttribTypesSet();
		for (SurfOverlayAttr soa : getSurfaceOverlayAttribs()) {

			// Only attribute types listed in ATTR_TYPES_WITH_FILE_PATHS hold file paths; all
			// others are left alone.
			if (!fileAttribTypes.contains(soa.getAttribType())) {
				continue;
			}

            if (soa.getStringValue() == null || soa.getStringValue().isEmpty()) {
				continue;
			}

			String filePath = soa.getStringValue();
			// The path is split into directory, patient ID and file name, and the file name into
			// attributes that include the image ID; generateNewFilePath rebuilds the path from
			// both parts after they are changed.
			FileAttributes.RxDBFilePath rxDBFilePath = new FileAttributes.RxDBFilePath(filePath);
			FileAttributes fileAttributes = FileAttributes.parseFileAttributes(rxDBFilePath.getFilename());
			// Paths that already match all three target values are skipped, so repeated calls
			// leave them unchanged.
			if (imageRootPath.equals(rxDBFilePath.getImageDir()) &&
					rxDBFilePath.getPatientID() == newPatientID &&
					fileAttributes.getImageID() == newImageID) {
				// already up-to-date.
				continue;
			}

			rxDBFilePath.setImageDir(imageRootPath);
			rxDBFilePath.setPatientID(newPatientID);

			fileAttributes.setImageID(newImageID);
			String newFilePath = FileAttributes.generateNewFilePath(rxDBFilePath, fileAttributes);

			soa.setStringValue(newFilePath);
		}
    }

	/**
	 * Needs both a non-empty texture image and non-empty texture coordinates; either one alone is
	 * not enough.
	 */
	public boolean hasTexture() {
		return m_TextureImage != null && m_TextureImage.length > 0 && m_TexCoordsF != null && m_TexCoordsF.length > 0;
	}

	/**
	 * Rewrites each of the six file paths stored in the record: null or empty paths are skipped,
	 * paths already matching are kept, and the rest are rebuilt. A null imageRootPath keeps the
	 * current directory and an ID of zero or less keeps the current ID, so callers can change only
	 * some parts.
	 */
	public static void updateSurfaceOverlayPaths(SurfaceOverlay so, String imageRootPath, int patientID, int imageID) {
		final int TYPE_ORIGINAL_FILE = 0;
		final int TYPE_VERTICES_FILE = 1;
		final int TYPE_INDICES_FILE = 2;
		final int TYPE_NORMALS_FILE = 3;
		final int TYPE_TEXTURE_FILE = 4;
		final int TYPE_VERTEXCOLORS_FILE = 5;
		final int N_IMAGE_TYPES = 6;

		// The type index picks a getter and, further down, the matching setter; both switches must
		// list the same six cases, and the default branch is unreachable while N_IMAGE_TYPES is 6.
		for (int type = 0; type < N_IMAGE_TYPES; type++) {
			String filePath;
			switch (type) {
				case TYPE_ORIGINAL_FILE:
					filePath = so.getOriginalFile();
					break;
				case TYPE_VERTICES_FILE:
					filePath = so.getVerticesFile();
					break;
				case TYPE_INDICES_FILE:
					filePath = so.getIndicesFile();
					break;
				case TYPE_NORMALS_FILE:
					filePath = so.getNormalsFile();
					break;
				case TYPE_TEXTURE_FILE:
					filePath = so.getTextureFile();
					break;
				case TYPE_VERTEXCOLORS_FILE:
					filePath = so.getVertexColorsFile();
					break;
				default:
					throw new IllegalStateException("Type: " + type + " not supported");
			}

			if (filePath == null || filePath.isEmpty()) {
				// there is nothing to derive - the info of this so is not complete.
				continue;
			}

			FileAttributes.RxDBFilePath rxDBFilePath = new FileAttributes.RxDBFilePath(filePath);
			FileAttributes fileAttributes = FileAttributes.parseFileAttributes(rxDBFilePath.getFilename());
			// With a null root path only the two IDs are compared, so a path whose IDs already
			// match is left untouched.
			if ((imageRootPath == null || imageRootPath.equals(rxDBFilePath.getImageDir())) &&
					rxDBFilePath.getPatientID() == patientID &&
					fileAttributes.getImageID() == imageID) {
				// already up-to-date.
				continue;
			}

			if (imageRootPath != null) {
				rxDBFilePath.setImageDir(imageRootPath);
			}
			if (patientID > 0) {
				rxDBFilePath.setPatientID(patientID);
			}

			if (imageID > 0) {
				fileAttributes.setImageID(imageID);
			}
			String newFilePath = FileAttributes.generateNewFilePath(rxDBFilePath, fileAttributes);

			switch (type) {
				case TYPE_ORIGINAL_FILE:
					so.setOriginalFile(newFilePath);
					break;
				case TYPE_VERTICES_FILE:
					so.setVerticesFile(newFilePath);
					break;
				case TYPE_INDICES_FILE:
					so.setIndicesFile(newFilePath);
					break;
				case TYPE_NORMALS_FILE:
					so.setNormalsFile(newFilePath);
					break;
				case TYPE_TEXTURE_FILE:
					so.setTextureFile(newFilePath);
					break;
				case TYPE_VERTEXCOLORS_FILE:
					so.setVertexColorsFile(newFilePath);
					break;
				default:
					throw new IllegalStateException("Type: " + type + " not supported");
			}
		}
	}

	/**
	 * Detaches the binary data from this surface overlay.
	 * @return holder object for the detached SurfaceOverlay data
	 */
	public SurfaceOverlayDataHolder detachBinaryData() {
		return new SurfaceOverlayDataHolder(this);
	}

	/**
	 * Restores previously detached binary data into this surface overlay.
	 * @param sodh holder object for the previously detached SurfaceOverlay data
	 */
	public void attachBinaryData(SurfaceOverlayDataHolder sodh) {
		sodh.setDataTo(this);
	}


	/**
	 * Holds the mesh arrays taken from one overlay; it can only be created by detachBinaryData and
	 * applied through attachBinaryData, and it keeps the array references without copying them.
	 */
	public static class SurfaceOverlayDataHolder {
		final private int[] m_indices;
		final private float[] m_vertices;
		final private float[] m_colors;
		final private float[] m_normals;
		final private boolean[] m_excludedTriangles;

		final private Point3f[] m_ExportCoords;

		final private float[] m_texCoords;
		final private byte[] m_TextureImage;

		private SurfaceOverlayDataHolder(CSurfaceOverlay surfaceOverlay) {
			m_indices = surfaceOverlay.getAllIndices();
			m_vertices = surfaceOverlay.getVerticesF();
			m_colors = surfaceOverlay.getSurfaceColorsF();
			m_normals = surfaceOverlay.getNormalsF();
			m_excludedTriangles = surfaceOverlay.getExcludedTriangles();
			m_ExportCoords = surfaceOverlay.getExportCoords();
			m_texCoords = surfaceOverlay.getTexCoordsF();
			m_TextureImage = surfaceOverlay.getTextureImage();

			// The Point3f vertex array is cleared but not kept, so after reattaching,
			// getVerticesAsPoint3f rebuilds points from the flat vertex array. Shared points are
			// neither kept nor cleared.
			surfaceOverlay.setAllIndices(null);
			surfaceOverlay.setVertices(null);
			surfaceOverlay.setVerticesF(null);
			surfaceOverlay.setSurfaceColorsF(null);
			surfaceOverlay.setNormalsF(null);
			surfaceOverlay.setExcludedTriangles(null);
			surfaceOverlay.setExportCoords(null);
			surfaceOverlay.setTexCoordsF(null);
			surfaceOverlay.setTextureImage(null);
		}

		/**
		 * Writes back every stored array, including nulls, so fields set between detach and attach
		 * are overwritten.
		 */
		private void setDataTo(CSurfaceOverlay surfaceOverlay) {
			surfaceOverlay.setAllIndices(m_indices);
			surfaceOverlay.setVerticesF(m_vertices);
			surfaceOverlay.setSurfaceColorsF(m_colors);
			surfaceOverlay.setNormalsF(m_normals);
			surfaceOverlay.setExcludedTriangles(m_excludedTriangles);
			surfaceOverlay.setExportCoords(m_ExportCoords);
			surfaceOverlay.setTexCoordsF(m_texCoords);
			surfaceOverlay.setTextureImage(m_TextureImage);
		}
	}

	/**
	 * Stretches the brightness levels of the surface colors so that the brightest
	 * 0.1 percent of the non-black vertices are mapped to full intensity.
	 */
	public void autoLevels()
	{
		float [] colors = getSurfaceColorsF();
		if (colors == null)
			return;
		
		// histogram of the mean RGB intensity
		int [] counts = new int[256];
		int tc = 0;
		for (int i = 0; i < colors.length; i += 3)
		{
			float r = colors[i] * 255.0F;
			float g = colors[i + 1] * 255.0F;
			float b = colors[i + 2] * 255.0F;
			float a = (r + g + b) / 3.0F;
			counts[(int) a]++;
			tc++;
		}
		
		int min = 1;
		int max = 255;
		double gamma = 1.0;
		int c = 0;
		// highcut is 0.1 percent of the vertices whose mean falls outside bin 0; for example 10000
		// vertices with 2000 in bin 0 give 8000/1000 = 8. max then walks down from 255 adding bin
		// counts until at least 8 vertices are at or above it, which becomes the top of the
		// stretch.
		int highcut = (tc - counts[0]) / 1000;
		for (; max > 1; max--)
		{
			c += counts[max];
			if (c >= highcut)
				break;
		}
		c = 0;
		
		short [] lookupTable = new short[256];
		// The lookup table is built from min 1, the max found above and gamma 1.0, and is then
		// applied to each channel on its own rather than to the mean.
		Lut.calcLut16(lookupTable, 255, true, min, max, gamma);
		
		for (int i = 0; i < colors.length; i += 3)
		{
			int r = (int) (colors[i] * 255.0F);
			int g = (int) (colors[i + 1] * 255.0F);
			int b = (int) (colors[i + 2] * 255.0F);
			r = lookupTable[r];
			g = lookupTable[g];
			b = lookupTable[b];
			
			// Lookup values are clamped to 0 to 255 before being scaled back into the 0 to 1
			// range.
			if (r < 0)
				r = 0;
			if (r > 255)
				r = 255;
			if (g < 0)
				g = 0;
			if (g > 255)
				g = 255;
			if (b < 0)
				b = 0;
			if (b > 255)
				b = 255;
			
			colors[i] = r / 255.0F;
			colors[i + 1] = g / 255.0F;
			colors[i + 2] = b / 255.0F;
		}
	}
}
