/*
 * Stores imaging studies and their image placements through an IImagingProxy. It creates study
 * records, attaches saved scanner images to template slots, and deletes studies after a permission
 * check and user confirmation. The assignment method first makes sure the study is stored, filling
 * UID and accession number from a worklist entry when one is given. It then reconciles
 * already-imported images whose slot may have changed, and finally links new images to the
 * template slots whose exposure order matches the image's slot parameter. Deletion notifies
 * persistence listeners only after the proxy call succeeds.
 */
package belsatec.persistence;

import java.awt.Component;
import java.util.LinkedList;

import javax.swing.JOptionPane;

import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.IPermissionService;

import ralradex.res.RxText;
import ralradex.tools.RxDateTime;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import valroro.types.CWorklistEntry;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.DicomTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplateImage;
import sellemex.melmetra.ImageAttrib;
import sellemex.melmetra.ImageInfo;
import sellemex.melmetra.Study;
import sellemex.melmetra.StudyImage;

import solmetra.types.CPatient;
import solmetra.types.CUser;

public class StudyPersistenceTools
{
	
	
	/**
	 * Returns false when any step throws, or when an image's frame metadata yields no usable image
	 * ID; otherwise it returns true. The study is stored first so that every study image record
	 * inserted later can take its study ID.
	 */
	public static boolean assignSavedProscanner2ImagesToStudy(
		IImagingProxy imagingProxy,
		CStudy cstudy, LinkedList<CDecodedImage> newImages,
		LinkedList<CDecodedImage> updatedImages,
		CWorklistEntry worklistEntry, CPatient patient,CUser user)
	{
		try
		{
			Study study = cstudy.getStudy();
			
			//If the study has not been stored yet
			if (study.getStudyID() == 0)
			{
				if (worklistEntry != null)
				{
					//If there is no Study UID
					if (study.getStudyInstanceUID() == null)
					{
						//Reuse the StudyUID from the worklist item
						study.setStudyInstanceUID(
							worklistEntry.getStudyInstanceUID());
					}
					
					// Worklist values only fill gaps, so a UID or accession number already on the
					// study is kept.
					if (study.getAccessionNumber() == null)
					{
						study.setAccessionNumber(
							worklistEntry.getAccessionNumber());
					}
				}
				//Insert the Study
				study = insertStudy( imagingProxy, study, patient, user );
				// The stored study returned by insertStudy replaces the local one, so the code
				// below uses its new ID.
				cstudy.setStudy(study);
			}
			
			//Update imported images which were already associated with the current study
			
			for(CDecodedImage existingImage : updatedImages)
			{
				try
				{
					// The slot number comes from string parameter 2029. A missing or non-numeric
					// value makes Integer.parseInt throw NumberFormatException, and the inner
					// catch logs it and moves on to the next image.
					Integer slotNumber = Integer.parseInt( existingImage.getCImage().getStringParam( 2029 ) );
					CTemplateImage targetSlot = findTemplateImageBySlotNumber( cstudy, slotNumber );
					// A null result means the image is not in the slot its slot number points at,
					// so it is handled as moved.
					CStudyImage cstudyImage = targetSlot.getCStudyImage( existingImage.getImageID() );
					//If the image has changed its slot, remove the study image from the original 
					//slot and place it into the new one
					if ( cstudyImage == null )
					{
						RxLogWriter.LOG.info( "Image has been moved." );
						int existingImageID = existingImage.getImageID();
						// Searches every slot for this image ID; only the first match is moved,
						// then the loop stops.
						for( CTemplateImage imageSlot : cstudy.getCTemplateImages() )
						{
							CStudyImage oldCStudyImage = imageSlot.getCStudyImage( existingImageID );
							if ( oldCStudyImage != null )
							{
								StudyImage studyImage = oldCStudyImage.getStudyImage();
								// The copy keeps the values from before the change, because
								// updateStudyImage takes both the old and the new version of the
								// record.
								StudyImage oldStudyImage = new StudyImage( studyImage );
								studyImage.setStatus( 3 );
								studyImage.setUpdatedBy( user.getPersonID() );
								studyImage.setUpdatedDate( 0 );
								studyImage.setUpdatedTime( 0 );
								// The returned record becomes the template for the insert below,
								// with status reset to 1 and the target slot's template image ID.
								// The old record is left with status 3, and a new record points at
								// the new slot.
								studyImage = imagingProxy.updateStudyImage( 
									oldStudyImage, studyImage );
								
								//Create a new study image in the target slot
								studyImage.setStatus( 1 );
								studyImage.setTemplateImageID( targetSlot.getTemplateImageID() );
								studyImage.setUpdatedDate( 0 );
								studyImage.setUpdatedTime( 0 );
								
								//Insert the new study image into the db
								studyImage = imagingProxy.insertStudyImage( studyImage );
								//Replace the original record with the new study image
								oldCStudyImage.setStudyImage( studyImage );
								// The same CStudyImage wrapper, now holding the new record, moves
								// between the in-memory slots, so its decoded image stays
								// attached.
								targetSlot.addCStudyImage( oldCStudyImage );
								//Remove the old study image from the source template image
								imageSlot.removeCStudyImage( oldCStudyImage );
								cstudyImage = oldCStudyImage;
								break;
							}
						}
					}
					else
					{
						RxLogWriter.LOG.info( "Image not moved." );
					}
						
					// Stays null only when no slot held the image, and then no settings are
					// copied.
					if ( cstudyImage != null )
					{
						// Mirroring, rotation and tooth mask always follow the re-imported image.
						ImageInfo imageInfo = cstudyImage.getCDecodedImage().getImageInfo();
						imageInfo.setIsMirrored( existingImage.getImageInfo().getIsMirrored() );
						imageInfo.setRotationAngle( existingImage.getImageInfo().getRotationAngle() );
						imageInfo.setToothMask( existingImage.getImageInfo().getToothMask() );
						
						CDecodedImage cdi = cstudyImage.getCDecodedImage();
						CImage cimg = cdi.getCImage();
						CImage existingCImage = existingImage.getCImage();
						
						ImageAttrib imageAttrib = existingCImage.getAttrib( 2 );
						if ( imageAttrib != null )
						{
							cimg.replaceAttribute( imageAttrib );
						}
						
						// Attribute 2 is always replaced above. Attributes 14, 11, 12 and 13 are
						// copied only when image parameters 107, 100, 101 and 102 are unset, so
						// values already on the stored image are kept.
						if ( cimg.getImageParam( 107 ) == null )
						{
							imageAttrib = existingCImage.getAttrib( 14 );
							if ( imageAttrib != null )
							{
								cimg.replaceAttribute( imageAttrib );
							}
						}
						
						if ( cimg.getImageParam( 100 ) == null )
						{
							imageAttrib = existingCImage.getAttrib( 11 );
							if ( imageAttrib != null )
							{
								cimg.replaceAttribute( imageAttrib );
							}
						}
						
						if ( cimg.getImageParam( 101 ) == null )
						{
							imageAttrib = existingCImage.getAttrib( 12 );
							if ( imageAttrib != null )
							{
								cimg.replaceAttribute( imageAttrib );
							}
						}
						
						if ( cimg.getImageParam( 102 ) == null )
						{
							imageAttrib = existingCImage.getAttrib( 13 );
							if ( imageAttrib != null )
							{
								cimg.replaceAttribute( imageAttrib );
							}
						}
						
						// Regeneration runs only when cimg reports itself dirty.
						if ( cimg.isDirty() )
						{
							//Regenerate the image
							cdi.setModifiedFlag();
							cdi.regenerateImage();
						}
						
					}
					
				}
				catch( NumberFormatException ex )
				{
					RxLogWriter.LOG.error( "Failed to parse the image slot for image " + existingImage.getImageID() + ": " + ex.toString() );
				}
			}
		
			//Assign the new images to the current template images according to the slot number
			
			for(CTemplateImage cTemplateImage : cstudy.getCTemplateImages())
			{
				
				// Void slots never receive images; findTemplateImageBySlotNumber skips them the
				// same way.
				if( cTemplateImage.isVoid() ) continue;
				
				for( CDecodedImage decodedImage : newImages )
				{ 
					if(decodedImage!=null)
					{
						//use image slot number
						if (decodedImage.getCImage().getStringParam(2029) != null)
						{
								// The value is trimmed here, so " 3 " matches exposure order 3. A
								// non-numeric value is not caught locally and ends the whole
								// method with false through the outer catch.
								if(Integer.parseInt(decodedImage.getCImage().getStringParam(2029).trim())==
									cTemplateImage.getExposureOrder())
								{
									
									String imageId = decodedImage.getCImage().getStringParam(
										2030 );
									
									// Images without frame metadata, or whose metadata contains a
									// slash, get a new study image record linking the study, the
									// slot and the image.
									if ( imageId == null || imageId.contains( "/" ) )
									{
										//No frame metadata, or frame metadata from a multi-plane frame
										StudyImage studyImage = new StudyImage();
										studyImage.setStudyID(study.getStudyID());                                                
										studyImage.setTemplateImageID(cTemplateImage.getTemplateImageID());
										studyImage.setImageID( decodedImage.getImageID() );
										studyImage.setUpdatedBy(user.getPersonID());
										studyImage = imagingProxy.insertStudyImage(studyImage);
										
										//Regeneration must be performed or setModifiedFlag must 
										//be called for the newly inserted images
										decodedImage.setModifiedFlag();
										decodedImage.regenerateImage();
										
										CStudyImage cstudyImage = new CStudyImage(studyImage);
										cstudyImage.setCDecodedImage(decodedImage);
										cTemplateImage.addCStudyImage( cstudyImage );
									}
									else
									{
										// Otherwise the metadata is read as key=value:
										// "imageId=76" splits into "imageId" and "76", giving 76.
										// Any other key, or an unparsable value, leaves -1, and
										// the method then returns false at once, skipping the
										// remaining images and slots. "imageId=" with nothing
										// after it throws on items[1], which the outer catch also
										// turns into false.
										int studyImageId = -1;
										//Example: imageId=76
										String [] items = imageId.split( "=" );
										if ( items[0].equals( "imageId" ) )
										{
											try
											{
												studyImageId = Integer.parseInt( items[1] );
											}
											catch( NumberFormatException ex )
											{
												RxLogWriter.LOG.error( "Failed to parse the image ID from frame metadata. " +  ex.toString() );
											}
										}
										
										if ( studyImageId < 0 )
										{
											return false;
										}
										
									}
								}
						}
					}
				}
			}
			
			return true;
		
		} 	
		catch(Throwable ex)
		{
			// Any Throwable, including errors from the proxy, is logged and turned into false, so
			// callers see only the boolean result.
			RxLogWriter.LOG.catching( ex );
			RxLogWriter.LOG.error("Database error\n: " + ex.toString());
			return false;
		}
	}
	
	/**
	 * Returns the first non-void slot whose exposure order equals slotNumber, or null when none
	 * matches.
	 */
	private static CTemplateImage findTemplateImageBySlotNumber( CStudy cstudy, int slotNumber )
	{
		CTemplateImage ctimage;
		for( CTemplateImage ctimage1 : cstudy.getCTemplateImages() )
		{
			ctimage = ctimage1;
			if ( !ctimage.isVoid() && ctimage.getExposureOrder() == slotNumber )
				return ctimage;
		}
		
		return null;
	}

	
	/**
	 * Unlike insertStudy, this always overwrites the UID with one generated from the patient's
	 * person ID and always stamps the current date and time. Failures are logged and rethrown to
	 * the caller.
	 */
	public static void insertNewStudy(
		IImagingProxy imagingProxy,
		CStudy cstudy, CPatient patient, CUser user) throws Throwable
	{
		try
		{
			Study study = cstudy.getStudy();
			study.setStudyInstanceUID(
				DicomTools.generateUID(patient.getPersonID()));
			study.setPatientID(patient.getPersonID());
			study.setUpdatedBy(user.getPersonID());
			
			RxDateTime dateTime = RxTimeTools.getRxDateTime();
			study.setStudyDate(dateTime.m_Date);
			study.setStudyTime(dateTime.m_Time);

			study = imagingProxy.insertStudy(study);
			cstudy.setStudy(study);
		}
		catch(Throwable ex)
		{
			RxLogWriter.LOG.catching(ex);
			throw ex;
		}
	}
        
        	
	/**
	 * Returns true only when a user holding permission 78 is obtained through the authorization
	 * dialog, the study is unlocked, the user answers Yes, and the proxy deletion succeeds.
	 */
	public static boolean deleteStudy(
		IImagingProxy imagingProxy,
		IPermissionService permissionService,
		CStudy cstudy, Component ui)
	{
		CUser authorizedUser = permissionService.checkAnyPermissionWithAuthDlg( 78 );
            

		// A null user means no authorized user came from the check, so nothing is shown and false
		// is returned.
		if( authorizedUser == null )
			return false;
	
		if (cstudy.isLocked())
		{
			JOptionPane.showMessageDialog(
				ui, ResBase.T_STUDY_IS_LOCKED, "",
				JOptionPane.WARNING_MESSAGE); 
		}
		else
		{
			int ret = JOptionPane.showConfirmDialog(
				ui, ResImg.Q_DELETE_STUDY,
				RxText.L_DELETE, JOptionPane.YES_NO_OPTION);

			// 0 is JOptionPane.YES_OPTION; answering No or closing the dialog falls through to
			// false.
			if(ret==0)
			{
				try
				{
					Study study = cstudy.getStudy();
					                        
					// The delete is sent with the token of the user from the permission dialog.
					imagingProxy.deleteStudy( study, authorizedUser.getUserToken() );

				}
				catch(Throwable ex)
				{
					String msg = ResImg.E_DELETE_STUDY +
						" " + cstudy.getStudy().getStudyID() + "\n" + ex;
	
					RxLogWriter.LOG.info(msg, true);
	
					JOptionPane.showMessageDialog(ui,
						msg, RxText.L_DELETE,
						JOptionPane.ERROR_MESSAGE); 
								
					return false;	
				}

				// Listeners are notified only after a successful delete; on failure the error is
				// logged and shown, and false is returned without notification.
				PersistenceListenerManager.notifyListenersOnStudyDeleted( cstudy );

				return true;
				
			}

		}

		return false;
	}
	
	
	
    
	/**
	 * Fills in missing fields before inserting: a generated UID when none is set, and the current
	 * date and time when the study date is 0. Patient and updater are always set. Returns the
	 * study from the proxy, whose ID the caller uses afterwards.
	 */
	private static Study insertStudy(IImagingProxy imagingProxy, Study study, CPatient patient, CUser user) throws Exception
	{
		//If there is no Study UID
		if (study.getStudyInstanceUID() == null)
		{
			//Generate a new UID
			study.setStudyInstanceUID(
				DicomTools.generateUID(1));
		}
	
		study.setPatientID(patient.getPersonID());
		study.setUpdatedBy(user.getPersonID());
	
		if (study.getStudyDate() == 0)
		{
			RxDateTime dateTime = RxTimeTools.getRxDateTime();
			study.setStudyDate(dateTime.m_Date);
			study.setStudyTime(dateTime.m_Time);
		}
		
		study = imagingProxy.insertStudy(study);
		
		return study;
	}        
			
}
