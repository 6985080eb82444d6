/*
 * Records and tests which DICOM AEs have already received an RDSR message for an image, using an
 * image attribute whose string value lists AE ids, each followed by ";". isMessageSentToAE checks
 * the attribute loaded with the image first and asks the server through checkRDSRMessageStatus
 * only when that list lacks the AE. addAeToList rewrites the list after adding an AE, and
 * buildAeList is the parser that both paths share.
 */
package sellemex.iserver;

import java.rmi.RemoteException;
import java.util.ArrayList;

import ralradex.tools.RxLogWriter;

import sellemex.types.CImage;
import sellemex.melmetra.DicomAe;
import sellemex.melmetra.ImageAttrib;

import solmetra.tools.PermissionTokenTool;

/**
 * Helpers to track to which AEs an RDSR message has been sent.
 */
public class RDSRTools
{
    /**
     * Checks if a RDSR message has already been sent for the given Dicom Ae.
     * If it cannot be asserted that it has been sent, false is returned,
     * also on any exception.
     */
    public static boolean isMessageSentToAE(CImage image, DicomAe ae, IImagingProxy proxy)
    {
        try
        {
            // attribute 106 holds the ";"-separated ids of the AEs the message was sent to
            ImageAttrib requestImageAttribute = image.getAttrib(106);
            // Attribute 8 is read for every image but passed to the server only for images of sub
            // type 2; for all other images the server check receives null instead.
            ImageAttrib importerAttrib = image.getAttrib(8);
            
            // A local hit needs no remote call; a missing attribute, or an AE absent from it,
            // falls through to the server check.
            if(requestImageAttribute != null && isAeOnList(ae, requestImageAttribute))
            {
                RxLogWriter.LOG.debug("RDSR message is already sent");
                return true;
            }
            else if(image.getImageInfo().getImageSubType() == 2)
            {
                return getStatus(ae, proxy, importerAttrib, image.getImageID());
            }
            else
            {                
                return getStatus(ae, proxy, null, image.getImageID());
            }
        }
        catch(Exception ex)
        {
            // Any failure, including a RemoteException from the server check, is logged and turned
            // into false, so an unreachable server reads as not sent.
            RxLogWriter.LOG.catching(ex);
        }
        return false;
    }

    private static boolean getStatus(DicomAe ae, IImagingProxy proxy, ImageAttrib importerAttrib, int imageID) throws RemoteException, Exception
    {
        // The request carries the current user's token from PermissionTokenTool. Any status other
        // than SENT, whether NOT_SENT or null, yields false.
        RDSRStatus status = proxy.checkRDSRMessageStatus(importerAttrib, PermissionTokenTool.getUserToken(), imageID, ae);
        if(status == RDSRStatus.SENT)
        {
            return true;
        }
        return false;
    }    
            
    public static void addAeToList(DicomAe ae, ImageAttrib requestImageAttribute) 
    {
        ArrayList<Integer> list = buildAeList(requestImageAttribute);
        // The id is appended only when it is missing, so repeated calls never duplicate it: with
        // AE 5, "3;5;" stays "3;5;"; with AE 7 it becomes "3;5;7;".
        if(!isAeOnList(ae, list))
        {                        
            list.add(ae.getAeID());
        }
        // requestImageAttribute must not be null, because its string value is overwritten below.
        // Every id, including the last, is followed by ";".
        String result = "";
        for(Integer aeId : list)
        {
            result += String.valueOf(aeId);
            result += ";";
        } 
        requestImageAttribute.setStringValue(result);
    }  
    
    public static boolean isAeOnList(DicomAe ae, ArrayList<Integer> list)
    {
        if(ae != null && list != null)
        {
            return list.stream().anyMatch(x -> x == ae.getAeID());        
        }
        return false;
    }    

    public static boolean isAeOnList(DicomAe ae, ImageAttrib attrib)
    {
        if(ae != null && attrib != null)
        {
            ArrayList<Integer> list = buildAeList(attrib);
            return list.stream().anyMatch(x -> x == ae.getAeID());        
        }
        return false;
    }             

    public static ArrayList<Integer> buildAeList(ImageAttrib attrib)
    {
        ArrayList<Integer> list = new ArrayList<>();
        if(attrib != null && attrib.getStringValue() != null)
        {
            // split drops the trailing empty piece, so "3;5;" yields 3 and 5. Any piece that is
            // not an integer is logged and skipped, and the rest of the list is kept.
            String[] splitArray = attrib.getStringValue().split(";");            
            for(String str : splitArray)
            {
                try
                {
                    list.add(Integer.parseInt(str));
                }
                catch(Exception ex)
                {
                    RxLogWriter.LOG.catching(ex);
                }
            }    
        }
        return list;
    } 
}
