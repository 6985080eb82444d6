/*
 * Builds a CadCamCaseObj of type ModelAnalyzer from a case image by loading related images through
 * the imaging proxy. Model images come from the case's group of type 4. The case itself is
 * reloaded from the server. Order-form PDFs are found in two hops:
 * fetchChildBinaryCImagesBySubtype lists the case's child binaries of subtype 140, and each of
 * those then serves as the parent for a subtype 141 lookup. Errors in those binary lookups are
 * logged and skipped, so a case object is still returned.
 */
package vallanix.tools;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedList;

import ralradex.tools.RxLogWriter;

import sellemex.cadcam.CadCamCaseObj;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.types.CImageGroup;
import sellemex.melmetra.ImageAttrib;
import sellemex.melmetra.ImageGroupElem;
import sellemex.melmetra.ImageInfo;

public class CadCamCaseFactory {

    /**
     * Convenience overload that always includes the model images.
     */
    public static CadCamCaseObj generateFromOrthoCase(CImage caseImage, IImagingProxy ip) throws Exception {
        return generateFromOrthoCase(caseImage, ip, false);
    }

    public static CadCamCaseObj generateFromOrthoCase(CImage caseImage, IImagingProxy ip, boolean withoutModels) throws Exception {

        LinkedList<CImage> stlImages = new LinkedList<>();
        // With withoutModels set, no group lookup is made and stlImages stays empty, so the case
        // object has no models.
        if (!withoutModels) {
            CImageGroup group = caseImage.getFirstImageGroupByType(4);

            // iterate through all models
            for (ImageGroupElem elem : group.getGroupElements()) {
                // the model group may also contain the case CImage itself
                if (elem.getImageID() == caseImage.getImageID())
                    continue;

                // get each model
                ImageInfo tmpImageInfo = new ImageInfo();
                tmpImageInfo.setImageID(elem.getImageID());
                // The two false flags are the attribs and groups switches named in
                // fetchChildBinaryCImagesBySubtype. A model the proxy returns as null is left out
                // instead of failing the whole case.
                CImage modelData = ip.getCImage(tmpImageInfo, false, false);
                if (modelData != null)
                    stlImages.add(modelData);
            }
        }

        // reload the case CImage
        CImage tempCimage = ip.getCImage(caseImage.getImageInfo(), false, false);

        // Binary File data for order form PDF. We can have multiple ones
        ArrayList<CImage> orderFormPDFs = new ArrayList<>();

        // Get the XML meta file from database (file of subtype 140)
        ArrayList<CImage> xmlBinCimages = null;
        // The search starts from the passed caseImage, not the reloaded copy. An exception here is
        // logged and leaves xmlBinCimages null, so the PDF loop is skipped and the case gets no
        // order forms.
        try {
            xmlBinCimages = fetchChildBinaryCImagesBySubtype(ip, caseImage, 140);
        } catch (Exception e1) {
            RxLogWriter.LOG.catching(e1);
        }

        // For each XML
        if (xmlBinCimages != null) {
            for (CImage xmlBinCimage : xmlBinCimages) {

                // Try to find also binary PDF (should exist)
                try {
                    // Each XML binary acts as the parent for the PDF search. Only the first PDF
                    // found per XML is kept, so two XMLs can give two PDFs, but one XML never
                    // gives more than one.
                    ArrayList<CImage> pdfList = fetchChildBinaryCImagesBySubtype(ip, xmlBinCimage, 141);
                    if (pdfList != null && !pdfList.isEmpty()) {
                        orderFormPDFs.add(pdfList.get(0));
                    }

                } catch (Exception e) {
                    RxLogWriter.LOG.catching(e);
                }
            }
        }

        // create the case object and return it
        CadCamCaseObj caseObj = new CadCamCaseObj(tempCimage, stlImages, orderFormPDFs, false);
        caseObj.setType(CadCamCaseObj.Type.ModelAnalyzer);
        return caseObj;
    }

    /**
     * Returns a list that is never null; it is empty when the proxy is null or nothing matches.
     * Example: for a case with ID 500, the search finds every attribute with status 1 and type 625
     * whose int value is 500. If those attributes sit on images 601 and 602, each of those IDs is
     * fetched as a type 9 image of the requested subtype.
     */
    public static ArrayList<CImage> fetchChildBinaryCImagesBySubtype(IImagingProxy imagingProxy, CImage caseIm, int subType) throws RemoteException, Exception {
        ArrayList<CImage> binCImages = new ArrayList<>();
        if (imagingProxy == null)
            return binCImages;

        // Server-side search for IMageAttribute 625
        // It is CImageID of binary file (XML, PDF, etc) of parent CImage (CimageID of case)
        ImageAttrib imAttribSearch = new ImageAttrib();
        imAttribSearch.setStatus(1);
        imAttribSearch.setAttribType(625);
        imAttribSearch.setIntValue(caseIm.getImageID());

        // select
        LinkedList<ImageAttrib> imAttribs = imagingProxy.selectImageAttrib(imAttribSearch);

        // result get, if existing
        if (imAttribs != null && imAttribs.size() > 0)
            for (ImageAttrib imageIdRefAttrib : imAttribs) {

                // Server-side search for each Binary-File by ID (only one with needed subtype, normally)
                ImageInfo imInfoSearch = new ImageInfo();
                imInfoSearch.setStatus(1);
                imInfoSearch.setImageType(9);
                imInfoSearch.setImageSubType(subType);
                imInfoSearch.setImageID(imageIdRefAttrib.getImageID());

                // get CImage with binary data of the requested subtype, without attributes and groups
                CImage binaryFileCImage = imagingProxy.getCImage(imInfoSearch, false /* attribs */, false /* groups */);
                // The subtype is checked again on the result, so an image that exists under the ID
                // but has another subtype is dropped instead of added.
                if (binaryFileCImage != null && binaryFileCImage.getImageSubType() == subType)
                    binCImages.add(binaryFileCImage);
            }

        return binCImages;
    }
}
