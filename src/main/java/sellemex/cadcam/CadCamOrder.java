/*
 * Holds one CAD/CAM order as a Serializable object: header and contact strings, patient fields,
 * order and shipping dates, an optional image and a list of OrderRestoration objects. Mutators
 * raise a shared dirty flag, but only for changes they can detect, while isDirty combines that
 * flag with each restoration's own flag and setClean resets both levels. The lookup methods all
 * scan restorations and then each restoration's selected teeth for a matching tooth number,
 * optionally including or excluding restorations whose Indication reports a bridge.
 */
package sellemex.cadcam;

import java.awt.Image;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import ralradex.tools.RxLogWriter;

/**
 * Holds the information of a CAD/CAM order.
 */
public class CadCamOrder implements Serializable
{
	final long serialVersionUID = 1L;
	String orderName;
	String orderDescription;
	/**
	 * These fields start as "" rather than null, so a setter's first call with "" leaves dirty
	 * false; orderName and orderDescription start as null.
	 */
	String receivingLab = "";
	String referringClinic = "";
	String contactEmail = "";
	String contactName = "";
	String patientName = "";
	String patientId = "";
	int patientAge = 0;
	String patientGender = "";
	Calendar orderDate;
	Calendar shippingDate;
	ArrayList<OrderRestoration> restorations;
	Image toothAreaImage;
	/**
	 * Raised by the mutators and by add and remove, and cleared only in setClean; isDirty also
	 * consults each restoration.
	 */
	boolean dirty = false;

	
	/**
	 * Constructor.
	 */
	public CadCamOrder()
	{
		// Starts empty so addRestoration can append at once; setRestorations can later replace it
		// with null, which is why the lookups check for null.
		restorations = new ArrayList<OrderRestoration>();
	}
	
	/**
	 * Adds the Restorations to the CAD/CAM orders.
	 * 
	 * @param newRestoration
	 */
	public void addRestoration(OrderRestoration newRestoration) 
	{
		// A null restoration is not stored, yet the order is still marked dirty below.
		if (newRestoration != null)
		{
			restorations.add(newRestoration);
			// Builds a comma-joined list of the teeth's numbers in the current system only for the
			// debug log; getSelectedTeeth must not return null here.
			final String msg = newRestoration.getSelectedTeeth().stream().map(t -> t.getToothNumberInCurrentSystem()).collect(Collectors.joining(","));
			RxLogWriter.LOG.debug("Added restoration for teeth: " + msg + ", now restoration count: " + restorations.size());
		}
		else
		{
			RxLogWriter.LOG.debug("CAD/CAM Order restoration data was empty");
		}
		
		dirty = true;
	}

	public void removeRestoration(OrderRestoration restoration) 
	{
		// Only the first element equal to the argument is removed, and dirty is raised even when
		// nothing matched.
		if (restoration != null && restorations != null)
		{
			if (restorations.contains(restoration))
			{
				restorations.remove(restoration);
			}
		}
		
		dirty = true;
	}
	
	/**
	 * @return the restorations
	 */
	public ArrayList<OrderRestoration> getRestorations()
	{
		return restorations;
	}

	/**
	 * @param restorations the restorations to set
	 */
	public void setRestorations(ArrayList<OrderRestoration> restorations)
	{
		// Stores the caller's list itself and does not touch dirty, so later changes made through
		// either reference affect this order.
		this.restorations = restorations;
	}

	/**
	 * @return the orderName
	 */
	public String getOrderName()
	{
		return orderName;
	}

	/**
	 * @param orderName the orderName to set
	 */
	public void setOrderName(String orderName)
	{
		this.orderName = orderName;
	}

	/**
	 * @return the orderDescription
	 */
	public String getOrderDescription()
	{
		return orderDescription;
	}

	/**
	 * @param orderDescription the orderDescription to set
	 */
	public void setOrderDescription(String orderDescription)
	{
		// A null value is stored without marking dirty, and an equal value changes nothing; for
		// example, a description "A" set to "B" marks the order dirty, while "A" set again does
		// not. The other string setters below follow the same rule.
		if (orderDescription != null && !orderDescription.equals(this.orderDescription))
		{
			this.dirty = true;
		}
		
		this.orderDescription = orderDescription;
	}

	public String getReceivingLab() 
	{
		return receivingLab;
	}

	public void setReceivingLab(String receivingLab) 
	{
		if (receivingLab != null && !receivingLab.equals(this.receivingLab))
		{
			this.dirty = true;
		}
		
		this.receivingLab = receivingLab;
	}

	public String getReferringClinic()
	{
		return this.referringClinic;
	}

	public void setReferringClinic(String referringClinic)
	{
		if (referringClinic != null && !referringClinic.equals(this.referringClinic))
		{
			this.dirty = true;
		}
		
		this.referringClinic = referringClinic;
	}
	
	/**
	 * @return the contactEmail
	 */
	public String getContactEmail()
	{
		return contactEmail;
	}

	/**
	 * @param contactEmail the contactEmail to set
	 */
	public void setContactEmail(String contactEmail)
	{
		if (contactEmail != null && !contactEmail.equals(this.contactEmail))
		{
			this.dirty = true;
		}
		
		this.contactEmail = contactEmail;
	}

	/**
	 * @return the contactName
	 */
	public String getContactName()
	{
		return contactName;
	}

	/**
	 * @param contactName the contactName to set
	 */
	public void setContactName(String contactName)
	{
		if (contactName != null && !contactName.equals(this.contactName))
		{
			this.dirty = true;
		}
		
		this.contactName = contactName;
	}

	/**
	 * @return the patientName
	 */
	public String getPatientName()
	{
		return patientName;
	}

	/**
	 * @param patientName the patientName to set
	 */
	public void setPatientName(String patientName)
	{
		if (patientName != null && !patientName.equals(this.patientName))
		{
			this.dirty = true;
		}
		
		this.patientName = patientName;
	}

	/**
	 * @return the patientId
	 */
	public String getPatientId()
	{
		return patientId;
	}

	/**
	 * @param patientId the patientId to set
	 */
	public void setPatientId(String patientId)
	{
		if (patientId != null && !patientId.equals(this.patientId))
		{
			this.dirty = true;
		}
		
		this.patientId = patientId;
	}

	public int getPatientAge()
	{
		return patientAge;
	}

	public void setPatientAge(int age)
	{
		// Any different age marks the order dirty, for example 0 to 42.
		if (age != patientAge)
		{
			dirty = true;
		}
		
		patientAge = age;
	}

	public String getPatientGender()
	{
		return patientGender;
	}

	public void setPatientGender(String gender)
	{
		if (gender != null && !gender.equals(patientGender))
		{
			dirty = true;
		}
		
		patientGender = gender;
	}

	/**
	 * @return the orderDate
	 */
	public Calendar getOrderDate()
	{
		return orderDate;
	}

	/**
	 * @param orderDate the orderDate to set
	 */
	public void setOrderDate(Calendar orderDate)
	{
		// Only a null-to-non-null change marks the order dirty; replacing one date with another,
		// or clearing it, leaves dirty unchanged. setShippingDate applies the same rule.
		if (this.orderDate == null && orderDate != null)
		{
			dirty = true;
		}
		
		this.orderDate = orderDate;
	}

	/**
	 * @return the shippingDate
	 */
	public Calendar getShippingDate()
	{
		return shippingDate;
	}

	/**
	 * @param shippingDate the shippingDate to set
	 */
	public void setShippingDate(Calendar shippingDate)
	{
		if (this.shippingDate == null && shippingDate != null)
		{
			dirty = true;
		}
		
		this.shippingDate = shippingDate;
	}

	/**
	 * @return the toothAreaImage
	 */
	public Image getToothAreaImage()
	{
		return toothAreaImage;
	}
	
	/**
	 * Sets the image.
	 * 
	 * @param i_toothAreaImage
	 */
	public void insertToothAreaImage(Image i_toothAreaImage)
	{
		// The image mutators never touch dirty, so isDirty ignores image changes.
		toothAreaImage = i_toothAreaImage;
	}
	
	/**
	 * Removes an image.
	 */
	public void removeToothAreaImage()
	{
		toothAreaImage = null;
	}
	
	/**
	 * Check if a tooth is part of this CAD/CAM order
	 * 
	 * @param toothNumber: The number of the tooth according to the
	 * current pre-selected system
	 * @return true: tooth know in at least one CAD/CAM restoration
	 * 				 otherwise false
	 */
	public boolean containsTooth(int toothNumber)
	{
		boolean knownTooth = false;
		
		// Compares getToothNumber, not the current-system number used in the log, and stops at the
		// first match by breaking out of both loops.
		if (restorations != null && restorations.size() > 0)
		{
			Iterator<OrderRestoration> iter = restorations.iterator();
			while (iter.hasNext())
			{
				OrderRestoration restoration = (OrderRestoration) iter.next();
				Iterator<Tooth> iterTeeth = restoration.getSelectedTeeth().iterator();
				while (iterTeeth.hasNext())
				{
					Tooth tooth = (Tooth) iterTeeth.next();
					if (tooth != null && tooth.getToothNumber() == toothNumber)
					{
						knownTooth = true;
						break;
					}
				}
				
				if (knownTooth)
				{
					break;
				}
			}
		}
		
		return knownTooth;
	}
	
	/**
	 * Returns selected teeth of a restoration with matching number of a system.
	 * 
	 * @param number
	 * @return the selected teeth, or null if no restoration matches
	 */
	public List<Tooth> getToothWithRestoration(int number, boolean ignoreBridge)
	{
		// Yields null rather than an empty list when no restoration matches, so callers must check
		// for null.
		OrderRestoration restoration = getRestoration(number, ignoreBridge);
		
		if (restoration != null)
		{
			return restoration.getSelectedTeeth();
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Returns a restoration with matching number of a system.
	 * 
	 * @param number
	 * @return the matching restoration, or null
	 */
	public OrderRestoration getRestoration(int number, boolean ignoreBridge)
	{
		if (restorations != null && restorations.size() > 0)
		{
			Iterator<OrderRestoration> iter = restorations.iterator();
			while (iter.hasNext())
			{
				OrderRestoration restoration = (OrderRestoration) iter.next();
				Iterator<Tooth> iterTeeth = restoration.getSelectedTeeth().iterator();
				while (iterTeeth.hasNext())
				{
					Tooth tooth = (Tooth) iterTeeth.next();
					final Indication indication = restoration.getSelectedIndication();
					if (tooth != null && tooth.getToothNumber() == number)
					{
						// When ignoreBridge is false the indication is never read and may be null;
						// when it is true it must be non-null. Example: tooth 11 in bridge A,
						// listed first, and a crown B returns B with ignoreBridge true and A with
						// it false.
						if (!ignoreBridge || (ignoreBridge && !indication.isBridge()))
						{
							return restoration;
						}
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Returns all restorations with matching number of a system.
	 * 
	 * @param number
	 * @return the matching restorations
	 */
	public List<OrderRestoration> getIndividualRestorations(int number, boolean noBridges)
	{
		List<OrderRestoration> restorationsForTooth = new ArrayList<OrderRestoration>();
		
		if (restorations == null || restorations.size() <= 0)
		{
			return restorationsForTooth;
		}
		
		Iterator<OrderRestoration> iter = restorations.iterator();
		while (iter.hasNext())
		{
			OrderRestoration restoration = (OrderRestoration) iter.next();
			Iterator<Tooth> iterTeeth = restoration.getSelectedTeeth().iterator();
			while (iterTeeth.hasNext())
			{
				Tooth tooth = (Tooth) iterTeeth.next();
				final Indication indication = restoration.getSelectedIndication();
				// The indication is read for every tooth, so here every restoration needs a
				// non-null indication, and must-select-half restorations are never returned. A
				// restoration listing the same number twice is added twice, because the loop does
				// not stop after a match.
				if (indication.isMustSelectHalf())
				{
					// Only half teeth
					continue;
				}
				
				if (tooth != null && tooth.getToothNumber() == number)
				{
					if (!noBridges || (noBridges && !indication.isBridge()))
					{
						restorationsForTooth.add(restoration);
					}
				}
			}
		}
		
		return restorationsForTooth;
	}
	
	/**
	 * Returns a bridge-restoration with matching number of a system.
	 * 
	 * @param number
	 * @return the matching bridge restoration, or null
	 */
	public OrderRestoration getBridgeRestoration(int number)
	{
		if (restorations != null && restorations.size() > 0)
		{
			Iterator<OrderRestoration> iter = restorations.iterator();
			while (iter.hasNext())
			{
				OrderRestoration restoration = (OrderRestoration) iter.next();
				Iterator<Tooth> iterTeeth = restoration.getSelectedTeeth().iterator();
				while (iterTeeth.hasNext())
				{
					Tooth tooth = (Tooth) iterTeeth.next();
					final Indication indication = restoration.getSelectedIndication();
					// The tooth-number test comes first, so the indication is read only for a
					// matching tooth.
					if (tooth != null && tooth.getToothNumber() == number && indication.isBridge())
					{
						return restoration;
					}
				}
			}
		}
		
		return null;
	}

	/**
	 * Returns whether the order is dirty.
	 * @return true if the order or one of its restorations is dirty
	 */
	public boolean isDirty()
	{
		//Is this order dirty?
		boolean dirtyRestoration = false;
		
		if (restorations != null && !restorations.isEmpty())
		{
			Iterator<OrderRestoration> restorationsIter = restorations.iterator();
			while (restorationsIter.hasNext())
			{
				//Is one of the ordered restorations dirty?
				OrderRestoration restoration = restorationsIter.next();
				// Scanning stops at the first dirty restoration; the order's own flag alone still
				// makes the result true when every restoration is clean.
				dirtyRestoration = restoration.isDirty();
				if (dirtyRestoration)
				{
					break;
				}
			}
		}
		
		return dirtyRestoration || this.dirty;
	}

	/**
	 * Sets dirty flags to false.
	 */
	public void setClean()
	{
		// Clears the order's flag and then each restoration's flag, so a following isDirty returns
		// false until the next change.
		dirty = false;
		if (restorations != null && !restorations.isEmpty())
		{
			Iterator<OrderRestoration> iter = restorations.iterator();
			while (iter.hasNext())
			{
				OrderRestoration restoration = (OrderRestoration) iter.next();
				restoration.setClean();
			}
		}
	}
}
