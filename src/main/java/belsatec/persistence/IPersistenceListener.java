/*
 * Callbacks for image and study persistence changes: image insert, update and thumbnail update,
 * study deletion, and lists of images that were inactivated or deleted.
 */
package belsatec.persistence;

import java.util.List;

import sellemex.types.CDecodedImage;
import sellemex.types.CStudy;

public interface IPersistenceListener {
    public void onImageInserted(CDecodedImage image);
    
    public void onImageUpdated(CDecodedImage image);
    
    public void onImageThumbnailUpdated(CDecodedImage image);
    
    public void onStudyDeleted(CStudy study);
    
    public void onImagesInactivated(List<CDecodedImage> studyImages);
    
    public void onImagesDeleted(List<CDecodedImage> fakeImages);
}
