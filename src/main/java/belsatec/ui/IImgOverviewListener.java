/*
 * Callback contract between the image overview panel and its host. The host learns of selection
 * changes, view switching, right and double clicks, and requests to redraw or reload the image
 * list. The panel asks the host to move or export images and gets the image context and
 * application from it. The cursor, study-activation and multi-frame members have empty defaults,
 * so implementations override only what they use. Callers must accept null from the multi-frame
 * getters when they are not overridden.
 */
package belsatec.ui;

import java.awt.Component;
import java.awt.Cursor;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.LinkedList;

import belsatec.imodule.IRxApplication;

import sellemex.types.CDecodedImage;
import sellemex.types.CStudy;
import sellemex.types.ImgContext;

/**
 * The x and y of imageRightClicked are the click position for placing a menu. The moveImage
 * overloads report with their boolean whether the move was carried out.
 */
public interface IImgOverviewListener {

	/**
	 * Wird aufgerufen, wenn die Selektion innerhalb des ImgOverviewPanels
	 * geändert wurde.
	 */
	void selectionChanged();

	/**
	 * Wird aufgerufen, wenn im Imgpanel zwischen Image und FilmView hin- und
	 * hergeschaltet wird.
	 * 
	 * @param filmViewNotImageView
	 *            TRUE wenn FilmView, sonst ImageView.
	 */
	void viewSelected(boolean filmViewNotImageView);

	/**
	 * Wird aufgerufen, wenn eine Studie angezeigt werden soll.
	 */
	void viewStudy(CStudy selectedStudy);

	/**
	 * Benachrichtigt die Listener über geladene Bilder.
	 */
	default void notifyImageLoadListeners() {}

	/**
	 * Wird aufgerufen, wenn ein Rechts Mouse Menu auf eine Studie oder ein Bild
	 * ausgefuehrt wird.
	 * 
	 * @param userObject
	 *            Entweder eine CImage oder CStudy
	 * @param x
	 * @param y
	 */
	void imageRightClicked(Object userObject, int x, int y);

	/**
	 * Wird aufgerufen, wenn ein Bild im Imgpanel mit der Maus doppelt geklickt
	 * wurde. Es betrifft nicht bereits vergrößerte Bilder!
	 * 
	 * @param cdimage
	 *            Das CDecodedImage, das geklickt wurde.
	 */
	void imageDblClicked(Object cdimage);

	/**
	 * Wird aufgerufen, wenn ein Bild im Imgpanel mit der Maus doppelt geklickt
	 * wurde. Es betrifft nicht bereits vergrößerte Bilder!
	 * 
	 * @param cdimage
	 *            Das CDecodedImage, das geklickt wurde.
	 */
	void prepareImageDblClicked(Object cdimage);

	/**
	 * Wird aufgerufen wenn sich die aktuellen Bilder ohne Daten Änderungen
	 * anpassen sollen d.h. lediglich die UI muss neu gezeichnet werden.
	 * 
	 * @param scrolltoViewRect
	 *            TRUE wenn der rectangle zum sichtbaren Bereich angepasst
	 *            werden soll
	 */
	void setOverviewImages(boolean scrolltoViewRect);

	/**
	 * Wird aufgerufen wenn sich die Liste aller aktuellen Bilder verändert
	 * haben soll.
	 * 
	 * @param scrolltoNewImages
	 *            TRUE wenn neu eingefuegte Bilder in den sichtbaren Bereich
	 *            gescrollt werden sollen
	 */
	void refreshImageList(boolean scrolltoNewImages);

	/**
	 * Wird aufgerufen, wenn der Imagesbereich in mehrere Panels aufgeteilt
	 * werden soll: ein Panel für die ImageOverview und ein Inspektor des
	 * IImageControls.
	 * 
	 * @param doInspector
	 *            TRUE wenn ein InspectorPanel benutzt werden soll.
	 */
	void showOverview(boolean doInspector);

	/**
	 * @return TRUE wenn das Bild in Originalgroesse angezeigt werden soll.
	 */
	boolean getSelectedAsFullSized();
	
	/**
	 * Bewegt ein einzelnes Bild in einen anderen Patienten
	 * @param source Die Komponente, die evtl. für Dialoge als QuellWindow genutzt werden kann.
	 * @param cdimage  Das CDecodedImage, das verschoben werden soll.
	 * @return TRUE wenn der Vorgang durchgefuert wurde, andernfalls FALSE
	 */
	public boolean moveImage(Component source, CDecodedImage cdimage);

	/**
	 * Bewegt alle Bilder in einem Stack in einen anderen Patienten
	 * @param source
	 * @param cdimageStack
	 * @return TRUE wenn der Vorgang durchgefuert wurde, andernfalls FALSE
	 */
	public boolean moveImage(Component source, ArrayList<CDecodedImage> cdimageStack);
	
	/**
	 * Versendet Bilder
	 * @param cdimageStack Die Bilder, die verschickt werden sollen.
	 */
	public void exportImages(AbstractList<CDecodedImage> cdimageStack);
 
  /**
   * Return the imagecontext the imglistener is running in
   */
  ImgContext getImageContext();

  /**
   * Returns the current running {@link IRxApplication}
   */
  IRxApplication getApp();

    /**
     * Default does nothing, so a host without its own image area ignores cursor requests.
     */
    default void setImageAreaCursor(Cursor cursor) {
    }

    /**
     * The study hooks take the frame as Object. By default activating or closing a study has no
     * effect.
     */
    default void activateStudy(Object mainFrame) {
  }

    default void closeStudy(Object mainFrame) {
  }

    /**
     * Default returns null rather than an empty value, so callers must check for it.
     */
    default MultiImageFrame getSelectedMultiFrame() {
    return null;
  }

    /**
     * Default returns null, not an empty list. Iterate only after a null check.
     */
    default LinkedList<MultiImageFrame> getAllMultiFrames() {
    return null;
  }
}
