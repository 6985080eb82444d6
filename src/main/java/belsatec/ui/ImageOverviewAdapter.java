/*
 * No-op implementation of IImgOverviewListener. It keeps the application passed to the constructor
 * and returns it from getApp. Every other callback does nothing, every boolean operation returns
 * false, and getImageContext returns null, so a subclass overrides only what it needs. It also
 * adds deleteStudy, deleteImage and inactivateImage, which are not part of the interface and
 * likewise return false by default.
 */
package belsatec.ui;

import java.awt.Component;
import java.util.AbstractList;
import java.util.ArrayList;

import belsatec.imodule.IRxApplication;

import sellemex.types.CDecodedImage;
import sellemex.types.CStudy;
import sellemex.types.ImgContext;

/**
 * Default class for {@link IImgOverviewListener}
 */
public class ImageOverviewAdapter implements IImgOverviewListener {

  /**
   * Package-private and not final, so subclasses in this package read it and could replace it
   * directly.
   */
  IRxApplication m_App;

  public ImageOverviewAdapter(final IRxApplication app) {
    this.m_App = app;
  }

  @Override
  public void selectionChanged() {
  }

  @Override
  public void viewSelected(boolean filmViewNotImageView) {
  }

  @Override
  public void viewStudy(CStudy selectedStudy) {
  }

  /**
   * Loescht einen Stack von Bildern und alle Sub-Stacks von Bildern
   * @param cstudy Der Stack der Bilder die geloescht werden sollen
   * @return TRUE wenn das Löschen ohne Fehler duchgeführt wurde, andernfalls FALSE
   */
  public boolean deleteStudy(CStudy cstudy) {
    // The default reports that nothing was deleted.
    return false;
  }

  @Override
  public void imageRightClicked(Object userObject, int x, int y) {
  }

  @Override
  public void imageDblClicked(Object cdimage) {
  }

  @Override
  public void prepareImageDblClicked(Object cdimage) {
  }

  @Override
  public void setOverviewImages(boolean depricated) {
  }

  @Override
  public void refreshImageList(boolean depricated) {
  }

  @Override
  public void showOverview(boolean doInspector) {
  }

  @Override
  public boolean getSelectedAsFullSized() {
    // The default means images are never requested at original size.
    return false;
  }

  /**
   * Loescht ein Bild.
   * @param source Die Komponente, die evtl. für Dialoge als QuellWindow genutzt werden kann.
   * @param cdimage Das Bild, muss inaktiv sein
   * @return True wenn das Bild geloescht wurde, sonst false
   */
  public boolean deleteImage(Component source, CDecodedImage cdimage) {
    // Default returns false, meaning nothing was deleted, whatever the image's state.
    return false;
  }

  /**
   * Inaktiviert ein Bild.
   * @param source Die Komponente, die evtl. für Dialoge als QuellWindow genutzt werden kann.
   * @param cdimage Das Bild, muss aktiv sein
   * @return True wenn das Bild inaktiviert wurde, sonst false
   */
  public boolean inactivateImage(Component source, CDecodedImage cdimage) {
    // Both inactivateImage overloads return false, meaning nothing was changed.
    return false;
  }

  /**
   * Inaktiviert alle Bilder in einem Stack.
   * @param source Die Komponente, die evtl. für Dialoge als QuellWindow genutzt werden kann.
   * @param cdimageStack Die Bilder, die inaktiviert werden sollen.
   * @return TRUE wenn der Vorgang durchgefuert wurde, andernfalls FALSE
   */
  public boolean inactivateImage(Component source, ArrayList<CDecodedImage> cdimageStack) {
    return false;
  }

  /**
   * Bewegt ein einzelnes Bild in einen anderen Patienten
   * @param source Die Komponente, die evtl. für Dialoge als QuellWindow genutzt werden kann.
   * @param cdimage  Das CDecodedImage, das verschoben werden soll.
   * @return TRUE wenn der Vorgang durchgefuert wurde, andernfalls FALSE
   */
  @Override
  public boolean moveImage(Component source, CDecodedImage cdimage) {
    // Default returns false, meaning the image was not moved.
    return false;
  }

  /**
   * Bewegt alle Bilder in einem Stack in einen anderen Patienten
   * @param source
   * @param cdimageStack
   * @return TRUE wenn der Vorgang durchgefuert wurde, andernfalls FALSE
   */
  @Override
  public boolean moveImage(Component source, ArrayList<CDecodedImage> cdimageStack) {
    return false;
  }

  /**
   * Versendet Bilder
   * @param cdimageStack Die Bilder, die verschickt werden sollen.
   */
  @Override
  public void exportImages(AbstractList<CDecodedImage> cdimageStack) {
  }

  @Override
  public ImgContext getImageContext() {
    // No context by default, so callers using this adapter must handle null.
    return null;
  }

  @Override
  public IRxApplication getApp() {
    // The only member of the interface that returns real data here.
    return this.m_App;
  }

}
