/*
 * Wraps an overlay shape in a selectable, lockable scene node and exposes the shape's type, colour
 * and visibility through it. The constructor attaches the shape's optional line, extension and
 * safety-area nodes to switches inherited from the base class, then copies the shape's extension,
 * safety-area and lock state. Selection then drives those switches: it shows control nodes and the
 * bounding box, enables picking, and cascades to every addition.
 */
package torrotor.renderer;

import java.awt.Color;

import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point3d;

import torrotor.implant.OverlayModel;

import sellemex.types.ILockableModel;

/**
 * Wrapper class for a base OverlayShape3D node. 
 * 
 * Provides methods for showing the 3D control nodes, the bounding box,
 * the extension and the safety area of the overlay.
 */
public class ControlledOverlay3D extends ControlledShape3D implements ILockableModel
{

	/**
	 * Starts as the wrapped shape's id and can be replaced later through setOverlayID; getId and
	 * getOverlayID both return it.
	 */
	private int m_ID;
	Point3d m_P1 = new Point3d();
	Point3d m_P2 = new Point3d();
	
	/**
	 * While true, isSelectable reports false and setSelected(true, ...) is ignored.
	 */
	private boolean m_Locked = false;
	
	/**
	 * Constructor.
	 * 
	 * @param implantShape the base class of this controlled class 
	 * @param maxZ unused
	 */
	public ControlledOverlay3D(OverlayShape3D implantShape, int maxZ)
	{
		
		/* Init base class */
		super(implantShape.getAxisScales(), implantShape.isSurfaceOverlay(), implantShape.getControlPointDistance());
		
		/* Set base shape */
		super.init(implantShape, implantShape.getGeometryTfx());
		
		// Each node below is attached only if it has no parent yet, because a Java 3D node may
		// have only one parent and attaching it again would throw.
		m_ID = implantShape.getId();
		
		// Implant specific Initialization (HAS LINE!)
		if(implantShape.canHaveExtension())
		{
			// append line to switch
			if (implantShape.getLineShape3D().getParent()==null)
				m_Switch.addChild(implantShape.getLineShape3D());
			
			// append implant line to line switch
			if (implantShape.getExtensionShape3D().getParent()==null)
				m_ExtensionSwitch.addChild(implantShape.getExtensionShape3D());

			// Reads the visibility flag stored in the shape, so a rebuilt wrapper shows the
			// extension as the shape last had it.
			setExtensionVisible(implantShape.extensionVisible());
		}
		
		// safety area if any
		 if (implantShape.canHaveSafetyArea())
		 {
			if (implantShape.getSafetyAreaShape3D().getParent()==null)
				m_SafetyAreaSwitch.addChild(implantShape.getSafetyAreaShape3D());
			// As with the extension, the wrapper takes on the shape's current safety-area
			// visibility.
			setSafetyAreaVisible(implantShape.isSafetyAreaVisible());
		 }

		if(implantShape.isLocked())
			m_Locked = true;
	}
	
	public void setOverlayID(int id)
	{
		m_ID = id;
	}
	
	public int getOverlayID()
	{
		return (m_ID);
	}
	
	public boolean isSelectable()
	{
		// Locked or hidden overlays cannot be selected, matching the guard in setSelected.
		return(!m_Locked && isVisible());
	}
	
	public boolean isSurfaceOverlay()
	{ return(m_ImplantShape.isSurfaceOverlay()); }
	
	/**
	 * Returns true if base shape is an implant
	 */
	public boolean isImplant()
	{ return (m_ImplantShape.isImplant()); }
	
	public boolean isSegmentedTooth()
	{ return (m_ImplantShape.isSegmentedTooth()); }
	
	public boolean isDentalModel()
	{ return (m_ImplantShape.isDentalModel()); }
	
	public boolean isSurgiGuide()
	{ return (m_ImplantShape.isSurgiGuide()); }

	public boolean isGenericCrown()
	{ return (m_ImplantShape.isGenericCrown()); }
	
	public boolean isAbutment()
	{ return (m_ImplantShape.isAbutment()); }
	
	/**
	 * Visibility is read from the wrapped shape each time and never cached here.
	 */
	public boolean isVisible()
	{ return (m_ImplantShape.isVisible()); }
	
	public Color getColor()
	{ return(m_ImplantShape.getColor()); }

	public int getSurfaceModelDataPosition()
	{
		return (m_ImplantShape.getSurfaceModelDataPosition());
	}
	/**
	 * Returns the unique implant id identifier.
	 */
	public int getId()
	{ return (m_ID); }
	
	public OverlayModel.OverlayType getType()
	{
		return (m_ImplantShape.getOverlayType());
	}
	
	public void setExtensionVisible(boolean show)
	{
		// Overlays without an extension switch return here and skip the refresh.
		if (m_ExtensionSwitch == null)
		{
			return;
		}
		
		if(show) 
			m_ExtensionSwitch.setWhichChild(Switch.CHILD_ALL);
		else 
			m_ExtensionSwitch.setWhichChild(Switch.CHILD_NONE);
		refresh();
	}
	
	public void setSafetyAreaVisible(boolean show)
	{
		// A null safety-area switch makes this a no-op, and no refresh happens.
		if (m_SafetyAreaSwitch == null)
		{
			return;
		}
		
		if(show) 
			m_SafetyAreaSwitch.setWhichChild(Switch.CHILD_ALL);
		else 
			m_SafetyAreaSwitch.setWhichChild(Switch.CHILD_NONE);
		refresh();

	}

	public void setLocked(boolean lock) {
		m_Locked = lock;
	}
	
	public boolean isLocked() {
		return m_Locked;
	}

	/**
	 * Selects or deselects this shape, showing the bounding box
	 * together with the selection.
	 * 
	 * @param selected
	 */
	public void setSelected(boolean selected) {
		// Passing the same flag twice makes the bounding box appear and disappear together with
		// the selection.
		setSelected(selected, selected);
	}
	
	
	/**
	 * Sets the fact if this ControlledShape3d (and its addits) are selected.
	 * Upon selection control elements will show etc.
	 * 
	 * @param selected
	 * @param showBoundingBox shows the bounding box
	 */
	public void setSelected(boolean selected, boolean showBoundingBox)
	{
		
		// Only selecting is blocked for locked or hidden objects; deselecting always goes through,
		// so such an object can still be cleared.
		if((m_Locked || !isVisible()) && selected)
		{
			// skip .. object locked or hidden
		}
		else
		{
			// select object
			m_Selected = selected;
			
			// The shape can be picked only while it is selected.
			m_Shape.setPickable(selected);
			
			m_CtrlSwitch.setWhichChild(selected?   Switch.CHILD_ALL : Switch.CHILD_NONE);
			
			m_BBSwitch.setWhichChild( (showBoundingBox ? Switch.CHILD_ALL : Switch.CHILD_NONE) );
			
			refresh();		
			
			// set kids
			for (ControlledShape3D addi: m_Additions)
			{
				((ControlledOverlay3D)addi).setSelected(selected, showBoundingBox);
			}
			
			if (selected)
			{
				Transform3D trans = new Transform3D();  
				this.getTransform(trans);
			}
		}
	}

	public void DEBUG_setSelected(boolean selected)
	{

		// Shows the bounding box whatever the argument is, without changing the selection state,
		// the control nodes or picking.
		m_BBSwitch.setWhichChild( Switch.CHILD_ALL );
	}

}
