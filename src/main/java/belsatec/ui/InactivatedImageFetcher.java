/*
 * Loads the current patient's deactivated images and passes them to a handler. Create it with
 * build and set a handler, then run it on a thread that may block, because run calls the imaging
 * proxy synchronously with the user's permission token. Each returned CImage is wrapped in a new
 * CDecodedImage. Failures are logged, and the handler still receives whatever was collected.
 */
package belsatec.ui;

import java.util.ArrayList;
import java.util.function.Consumer;

import belsatec.imodule.IRxApplication;

import ralradex.tools.RxLogWriter;

import sellemex.types.CDecodedImage;
import sellemex.types.CImage;

import solmetra.tools.PermissionTokenTool;

/**
 * Helper class to get all Images which are inactive of the current Patient<br>
 * passes them to the given handler
 */
public class InactivatedImageFetcher implements Runnable {
  private IRxApplication m_App;
  /**
   * The default discards the result, so run() works even if setHandler is never called.
   */
  private Consumer<ArrayList<CDecodedImage>> handler = (images) -> {};
  
  private InactivatedImageFetcher(IRxApplication app) {
    m_App = app;
  }
  
  /**
   * Fetches the images in a blocking way and hands them to the handler
   */
  @Override
  public void run() {
    ArrayList<CDecodedImage> images = getInactivatedImages();
    this.handler.accept(images);
  }
  
  /**
   * Returns a list of all inactive Images of the current patient of the {@link IRxApplication}
   */
  private ArrayList<CDecodedImage> getInactivatedImages() {
    ArrayList<CDecodedImage> images = new ArrayList<>();
    try {
      ArrayList<CImage> cimages = m_App.getImagingProxy().getDeactivateImages(m_App.getCurrentPatient(),
          PermissionTokenTool.getUserToken());
      // If the call or wrapping fails, the catch below logs it, and the handler gets the images
      // added so far, possibly none.
      cimages.stream().forEach(i -> images.add(new CDecodedImage(i)));
    } catch (Exception e) {
      RxLogWriter.LOG.catching(e);
    }
    return images;
    
  }
  
  /**
   * sets a handler which handles the fetched images
   */
  public void setHandler(Consumer<ArrayList<CDecodedImage>> handler) {
    // Replaces the default. Passing null makes run() throw a NullPointerException when it hands
    // over the images.
    this.handler = handler;
  }
  
  public static InactivatedImageFetcher build(IRxApplication app) {
    return new InactivatedImageFetcher(app);
  }
  
}
