/*
 * A model in the planning views that stands for one planned implant (or crown, pin or screw) and
 * gives access to its implant data and library entry.
 */
package sellemex.types;

public interface IImplantModel {

	/** @return the planned implant */
	public CImplant getImplant();

	/** @return true for an implant proper, false for crowns, pins and scanned teeth */
	public boolean isImplant();

	public boolean isGenericCrown();

	/** @return id of the library entry the implant was taken from */
	public int getLibraryId();

	/** @return diameter of the cylinder drawn for the implant, in voxels */
	public double getCylinderDiameter();

	/** @return name of the planned implant */
	public String getName();

	/** @return product line of the implant's library entry */
	public String getProductLine();

	/** @return manufacturer of the implant */
	public String getManufacturer();
}
