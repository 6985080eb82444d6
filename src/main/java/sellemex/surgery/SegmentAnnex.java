/*
 * Wraps one non-bone item of the segment tree (a surface overlay, an implant, an annotation or an
 * anatomic landmark), tagged by a Type that decides which field is read. toString builds the tree
 * label, equals compares two annexes by the wrapped object of their shared type, and hasDeletedObj
 * and isDirty forward to that same object. It is always a leaf with no children, so tree walks
 * collect it directly. Callers must set the field that matches the type, because for most types
 * toString dereferences it without a null check.
 */
package sellemex.surgery;

import java.io.Serializable;
import java.util.ArrayList;

import sellemex.types.AnatomicLandmark;
import sellemex.types.CAnnotation;
import sellemex.types.CImplant;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.ISegmentTreeElem;

public class SegmentAnnex implements ISegmentTreeElem, Serializable{

	private static final long serialVersionUID = 1L;


	public static enum Type {
        DENTAL_MODEL,
        PROFACE,
        SEGMENTED_TOOTH,
        IMPLANT,
        ANNOTATION,
        NERVE,
        ANATOMIC_LANDMARK,
        ROOTS
	}
	
	/**
	 * Selects which field toString, equals, hasDeletedObj and isDirty consult; DENTAL_MODEL,
	 * SEGMENTED_TOOTH, PROFACE, ROOTS and NERVE all read surfaceOverlay.
	 */
	private Type type;
	private CSurfaceOverlay surfaceOverlay;
	private CImplant cimplant;
	private CAnnotation cannotation;
	private CAnnotation nerve;
	private AnatomicLandmark m_AnatomicLandmark;
	
	public SegmentAnnex() {
		
	}
	
	public SegmentAnnex(Type type) {
		this.type = type;
	}
	
	/**
	 * Label rules per type: an annotation uses its text, then "Nerve" for annotation type 13, else
	 * "Annotation: " plus its type number. A landmark uses its name, and an implant gives "Screw"
	 * for implant type 7, else "Implant " plus the catalog length and "mm". Types with no branch
	 * here, such as SEGMENTED_TOOTH and PROFACE, fall back to the enum constant's name.
	 */
	public String toString() {
		if (type == SegmentAnnex.Type.ANNOTATION) {
			String annoText = cannotation.getText();
			if (annoText!=null && !annoText.isEmpty()) {
				return annoText;
			}
			if (cannotation.getType() == 13)
				return "Nerve";
			
			return "Annotation: " + cannotation.getType();
		}
		if (type == SegmentAnnex.Type.ANATOMIC_LANDMARK) {
			if (m_AnatomicLandmark != null)
				return m_AnatomicLandmark.getName();
			else
				return "Anatomic landmark";
		}
		if (type == SegmentAnnex.Type.DENTAL_MODEL) {
			String text = surfaceOverlay.getSurfaceOverlay().getCommentText();
			int upperOrLower = surfaceOverlay.getSurfaceOverlay().getDataPosition();
			// Data position 1 maps to "Upper", 2 to "Lower", and any other value to an empty
			// prefix.
			String upperOrLowerStr = upperOrLower == 1 ? "Upper" : (upperOrLower == 2 ? "Lower" : "");
			// A comment longer than 20 characters is cut to 18 plus "...", so a 30-character
			// comment becomes 21 characters; with position 1 and comment "Scan A" the label is
			// "Upper - Scan A".
			if (text!=null && text.length()>20)
				text = text.substring(0, 18) + "...";
			if (upperOrLowerStr != null && !upperOrLowerStr.isEmpty())
				upperOrLowerStr += " - ";
			return upperOrLowerStr + text;
		}
		if (type == SegmentAnnex.Type.IMPLANT) {
			if (cimplant.getImplantType()==7)
				return "Screw";
			return "Implant " + cimplant.getCatalogLength() + "mm";
		}
		if (type == SegmentAnnex.Type.NERVE) {
			String comment = surfaceOverlay.getSurfaceOverlay().getCommentText();
			if (comment != null)
				return comment;
			return "Nerve";
		}
		if (type == SegmentAnnex.Type.ROOTS) {
			int upperOrLower = surfaceOverlay.getSurfaceOverlay().getDataPosition();
			String upperOrLowerStr = upperOrLower == 1 ? "Upper" : (upperOrLower == 2 ? "Lower" : "");
			// When the position is neither 1 nor 2, the label is "Teeth " with a trailing space.
			return "Teeth " + upperOrLowerStr;
		}
		return "" + type;
	}
	
	
	@Override
	public boolean isLeaf() {
		return true;
	}
	
	@Override
	public ArrayList<ISegmentTreeElem> getChildren() {
		return new ArrayList<ISegmentTreeElem>();
	}
	
	@Override
	public void getLeafsRecursive(ArrayList<ISegmentTreeElem> leafs) {
		// isLeaf always returns true, so this only appends this annex and never recurses.
		if (isLeaf()) {
			leafs.add(this);
			return;
		}
	}
	
	@Override
	public ISegmentTreeElem findParentOfNodeRecursively(ISegmentTreeElem n) {
		// Always null, since an annex has no children to be the parent of.
		return null;
	}
	
	public SegmentAnnex.Type getType() {
		return type;
	}

	public void setType(SegmentAnnex.Type type) {
		this.type = type;
	}

	public CSurfaceOverlay getSurfaceOverlay() {
		return surfaceOverlay;
	}

	public void setSurfaceOverlay(CSurfaceOverlay surfaceOverlay) {
		this.surfaceOverlay = surfaceOverlay;
	}

	public CImplant getCimplant() {
		return cimplant;
	}

	public void setCimplant(CImplant cimplant) {
		this.cimplant = cimplant;
	}

	public CAnnotation getCannotation() {
		return cannotation;
	}

	public void setCannotation(CAnnotation cannotation) {
		this.cannotation = cannotation;
	}

	public CAnnotation getNerve() {
		return nerve;
	}

	public void setNerve(CAnnotation nerve) {
		this.nerve = nerve;
	}

	public void setAnatomicLandmark(AnatomicLandmark lm) {
		m_AnatomicLandmark = lm;
		
	}
	public AnatomicLandmark getAnatomicLandmark() {
		return m_AnatomicLandmark;
	}
	
	
	/**
	 * Overloads rather than overrides Object.equals, so Object-typed calls, such as those made by
	 * collections, do not reach it. Two annexes match only when their types are equal and the
	 * wrapped objects of that type are equal. A null wrapped object on either side gives false,
	 * except for landmarks, where only this side is null-checked.
	 */
	public boolean equals(ISegmentTreeElem obj) {
		if (obj instanceof SegmentAnnex) {
			SegmentAnnex n = (SegmentAnnex)obj;
			if (type == n.getType()) {
				if (type == Type.DENTAL_MODEL || type == Type.SEGMENTED_TOOTH || type==Type.PROFACE || 
						type==Type.ROOTS||type==Type.NERVE) {
					if (surfaceOverlay!=null && n.getSurfaceOverlay()!=null) {
						return surfaceOverlay.equals(n.getSurfaceOverlay());
					}
				}
				else if (type == SegmentAnnex.Type.IMPLANT) {
					if (cimplant!=null && n.getCimplant()!=null) {
						return cimplant.equals(n.getCimplant());
					}
				}
				else if (type == SegmentAnnex.Type.ANNOTATION) {
					if (cannotation!=null && n.getCannotation()!=null) {
						return cannotation.equals(n.getCannotation());
					}
				}
				else if (type == SegmentAnnex.Type.ANATOMIC_LANDMARK) {
					if (m_AnatomicLandmark != null) {
						return m_AnatomicLandmark.equals(n.getAnatomicLandmark());
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * True only when the wrapped overlay, implant or annotation reports status 3; anatomic
	 * landmarks and a null wrapped object give false.
	 */
	public boolean hasDeletedObj() {
		boolean hasDeletedObj = false;
		if (type == Type.DENTAL_MODEL || type == Type.SEGMENTED_TOOTH || type==Type.PROFACE || 
				type==Type.ROOTS||type==Type.NERVE) {
			if (surfaceOverlay!=null) {
				hasDeletedObj = surfaceOverlay.getSurfaceOverlay().getStatus() == 3;
				
			}
		}
		else if (type == Type.IMPLANT) {
			if (cimplant!=null) {
				hasDeletedObj = cimplant.getImplant().getStatus() == 3;
			}
		}
		else if (type == Type.ANNOTATION) {
			if (cannotation!=null) {
				hasDeletedObj = cannotation.getAnnotation().getStatus() == 3;
			}
		}
		return hasDeletedObj;
	}

	/**
	 * Forwards to the wrapped object's own isDirty; anatomic landmarks and a missing wrapped
	 * object always report false.
	 */
	public boolean isDirty() {
		boolean hasDeletedObj = false;
		if (type == Type.DENTAL_MODEL || type == Type.SEGMENTED_TOOTH || type==Type.PROFACE || 
				type==Type.ROOTS||type==Type.NERVE) {
			if (surfaceOverlay!=null) {
				hasDeletedObj = surfaceOverlay.isDirty();
			}
		}
		else if (type == Type.IMPLANT) {
			if (cimplant!=null) {
				hasDeletedObj = cimplant.isDirty();
			}
		}
		else if (type == Type.ANNOTATION) {
			if (cannotation!=null) {
				hasDeletedObj = cannotation.isDirty();
			}
		}
		else if (type == Type.ANATOMIC_LANDMARK) {
		}
		return hasDeletedObj;
	}

}
