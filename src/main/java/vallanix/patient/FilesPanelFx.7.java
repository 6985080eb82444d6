/*
 * Runs a JavaFX patient files view: it opens images through the application, inactivates or
 * deletes them through whichever service handles their type, draws the patient photo on a canvas,
 * and rebuilds a thumbnail carousel from the rows of a tree table. A carousel rebuild walks the
 * table's tree, collects the visible images and their distinct dates, and stacks one fixed-size
 * box per image in a StackPane. Each box is kept in three hashtables keyed by tree item, and these
 * are replaced on every rebuild. Every removal path ends in removeImageFromPatient, which updates
 * the patient's image collections and then refreshes the list. carousel_pos survives rebuilds and
 * is clamped to the new entry count.
 */
package vallanix.patient;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxApplication;
import belsatec.persistence.ImagePersistenceTools;
import belsatec.persistence.StudyPersistenceTools;
import belsatec.res.ResBase;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.IIntraNavigatorListener;
import belsatec.uikit.UITools;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.ICadCamServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.INewCadCamServices;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImageGroup;

import solmetra.iclient.IPatientModule;
import solmetra.types.CPatient;
import solmetra.types.CUser;

public class FilesPanelFx implements IIntraNavigatorListener, IImageLoadListener {

	IRxApplication m_App;

	/**
	 * Rows of this tree table feed the carousel: the root's children, plus the children of
	 * expanded items down to two levels below the root.
	 */
	TreeTableView<IImage> table;

	/**
	 * Holds the patient photo, scaled so its longer side is 100 units.
	 */
	Canvas image;

	StackPane m_CarouselStackLayout;

	/**
	 * When set, and the application is not in standalone mode, smile photo images are also passed
	 * with a mode string to the array overload of openImage.
	 */
	boolean smileEnabled;

	/**
	 * Index of the centred carousel entry; -1 means none has been chosen yet, and
	 * setCarouselImages then picks a start. carousel_pos_max holds the entry count and is the
	 * exclusive upper bound.
	 */
	int carousel_pos = -1;
	int carousel_pos_max = -1;

	private CUser m_CUser;
	CPatient m_CPatient;

	/**
	 * Each map is replaced as a whole on every carousel rebuild; volatile makes the new map
	 * reference visible to other threads.
	 */
	volatile Hashtable<TreeItem<IImage>, VBox> m_ImageBoxes;
	volatile Hashtable<TreeItem<IImage>, ImageView> m_ImageViews;
	volatile Hashtable<TreeItem<IImage>, Label> m_ImageLabels;

	/**
	 * One label per sort type, with the separator at the same index; all are created hidden during
	 * a carousel rebuild.
	 */
	volatile Label[] sort_type_labels;
	volatile Separator[] sort_type_separators;

	/**
	 * One hidden label per distinct image date, keyed by the int date value.
	 */
	volatile Hashtable<Integer, Label> m_DateLabels;

	/**
	 * Opens the image and records usage under trackingSource; returns the application's result
	 * and, on false, shows an error dialog.
	 */
	private boolean openImage(CDecodedImage cdi,String trackingSource) {
		// Precedence groups this as (smile checks) || intra photo, so an intra photo always
		// qualifies, while a smile photo qualifies only when smileEnabled is set outside
		// standalone mode. A qualifying image is first passed to the array overload with the mode
		// string, then continues to the type 8 lookup and the plain open below.
		if ((smileEnabled && !UITools.isSmileDesignStandalone() 
				&& cdi.getCImage().isSmileDesignSmilePhotoImage())
				|| cdi.getCImage().isSmileDesignIntraPhotoImage()) {
			Object[] params = { cdi, "SmileDesign" };
			openImage(params);
			UsageTrackingTools.imageOpened(((CDecodedImage) params[0]).getImageType(),trackingSource);
		}else {
			UsageTrackingTools.imageOpened(cdi.getImageType(),trackingSource);
		}
		if (cdi.getImageType() == 8) {
			// Open the case whose image group of type 4 contains this image instead
			int source_id = cdi.getImageID();
			// Iterates a copy of the patient's image table; the first type 12 match in that copy's
			// iteration order wins, and with no match the original image is opened.
			for (Object ocd : m_CPatient.getCDImageHashtableCopy().values()) {
				CDecodedImage cd = (CDecodedImage) ocd;
				if (cd.getImageType() == 12) {
					CImageGroup group = cd.getCImage().getFirstImageGroupByType(4);
					if (group != null) {
						boolean match = group.getSubElements().stream().anyMatch(e -> source_id == e.getImageID());
						if (match) {
							cdi = cd;
							break;
						}
					}
				}
			}
		}
		boolean result = false;
		// A linked study takes precedence: the study is opened instead of the image itself.
		if (cdi.getThumbnailLinkedStudy() != null) {
			result = m_App.openImage(cdi.getThumbnailLinkedStudy());
		} else {
			result = m_App.openImage(cdi);
		}
		if (!result) {
			// invokeLater puts the dialog on the Swing event thread whichever thread called this.
			SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(m_App.getMainFrame(),
				ResApp.E_MSG_ERROR_OPENING_IMAGE, ResApp.T_MSG_ERROR_OPENING_IMAGE, JOptionPane.ERROR_MESSAGE));
		}
		return result;
	}

	/**
	 * params[0] must be a CDecodedImage and the array needs at least two entries; a null or
	 * shorter array leaves the result false and shows the error dialog. Otherwise the whole array
	 * goes to the application.
	 */
	private boolean openImage(Object[] params) {
		boolean result = false;
		CDecodedImage cdi = null;
		if (params != null && params.length > 1) {
			cdi = (CDecodedImage) params[0];
		}
		if (cdi != null) {
			if (cdi.getThumbnailLinkedStudy() != null) {
				result = m_App.openImage(cdi.getThumbnailLinkedStudy());
			} else {
				result = m_App.openImage(params);
			}
		}
		if (!result) {
			SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(m_App.getMainFrame(),
				ResApp.E_MSG_ERROR_OPENING_IMAGE, ResApp.T_MSG_ERROR_OPENING_IMAGE, JOptionPane.ERROR_MESSAGE));
		}
		return result;
	}

	/**
	 * Chooses a removal path from the image: linked study, type 9 with subtype 130, type 12, type
	 * 5 with subtype 1 or type 8, or anything else. Except for type 12, the removal call is queued
	 * on the Swing thread, and removeImageFromPatient runs only when that call returns true, so a
	 * refused removal leaves the patient's collections untouched. When the needed service is
	 * absent nothing is removed.
	 */
	private void inactivate(CDecodedImage cdi) {
		if (cdi.getThumbnailLinkedStudy() != null) {
			// Linked study: deleted through the study persistence tools
			SwingUtilities.invokeLater(() -> {
				if (StudyPersistenceTools.deleteStudy(m_App.getImagingProxy(), m_App.getPermissionService(), cdi.getThumbnailLinkedStudy(), m_App.getMainFrame())) {
					removeImageFromPatient(cdi);
				}
			});
		} else if (cdi.getImageType() == 9 && cdi.getImageInfo().getImageSubType() == 130) {
			// Case handled by the CAD/CAM service
			ICadCamServices cad = (ICadCamServices) m_App.getServiceProvider(ICadCamServices.class);
			if (cad != null) {
				SwingUtilities.invokeLater(() -> { 
					if (cad.inactivateCase(cdi.getCImage())) {
						removeImageFromPatient(cdi);
					} 
				});
			}
		} else if (cdi.getImageType() == 12) {
			// Case handled by the new CAD/CAM service
			INewCadCamServices cadcam = (INewCadCamServices) m_App.getServiceProvider(INewCadCamServices.class);
			if (cadcam != null) {
				// Runs at once on the calling thread and refreshes the list directly instead of
				// going through removeImageFromPatient.
				cadcam.inactivateCase(m_CPatient, cdi);
				updateImageList();
			} else {
				RxLogWriter.LOG.debug("Inactivation of ortho case requested but new CAD/CAM module was not available");
			}
		} else if ((cdi.getImageType() == 5 && cdi.getImageInfo().getImageSubType() == 1)
				|| cdi.getImageType() == 8) {
			// Image handled by the 3D imaging service
			I3DImagingServices threedee = (I3DImagingServices) m_App.getServiceProvider(I3DImagingServices.class);
			if (threedee != null) {
				// The "3D" module is initialised before the deletion is queued.
				m_App.ensureModuleInited("3D", false);
				SwingUtilities.invokeLater(() -> { 
					if (threedee.deleteImage(cdi.getCImage())) {
						removeImageFromPatient(cdi);
					} 
				});
			}
		} else {
			// Any other image, together with its stacked images
			ArrayList<CDecodedImage> list = new ArrayList<>();
			// The image comes first and any stacked images follow, so the whole stack is
			// inactivated in one call.
			list.add(cdi);
			ArrayList<CDecodedImage> stackedCDImages = cdi.getStackedImages();
			if (stackedCDImages != null && !stackedCDImages.isEmpty()) {
				list.addAll(stackedCDImages);
			}
			SwingUtilities.invokeLater(() -> {
				if (ImagePersistenceTools.inactivateImages(m_App.getImagingProxy(),m_App.getPermissionService(), list, m_CUser, m_App.getMainFrame(),true)) {
					removeImageFromPatient(cdi);
				}
			});
		}
	}

	/**
	 * Drops the image from the patient's decoded-image table by ID and its info from the patient's
	 * image list, then refreshes the list. With no patient, only the refresh happens.
	 */
	private void removeImageFromPatient(CDecodedImage cdi) {
		if (m_CPatient != null) {
			CImage ci = cdi.getCImage();
			boolean isPatientFacePhoto = ci.getImageType() == 4
					&& ci.getImageSubType() == 10;

			m_CPatient.removeCDecodedImage(cdi.getImageID());
			LinkedList<?> images = m_CPatient.getImageList();
			images.remove(cdi.getImageInfo());

			// Removing an image of type 4 with subtype 10 also clears the patient photo, redraws
			// the canvas (which then hides it) and passes the patient to the patient module.
			if (isPatientFacePhoto) {
				m_CPatient.setPatientImage(null);
				updatePatientImage(m_CPatient);
				IPatientModule patMod = (IPatientModule) m_App.getServiceProvider(IPatientModule.class);
				patMod.updatePatient(m_CPatient);
			}
		}
		updateImageList();
	}

	/**
	 * Clears the canvas to white, then draws the photo at the origin with its longer side scaled
	 * to 100. For example, 400x200 gives wscale 0.25 and is drawn 100x50. A square photo takes the
	 * else branch and is drawn 100x100. With no photo the canvas is hidden.
	 */
	private void updatePatientImage(CPatient cpatient) {
		BufferedImage patientPhoto = cpatient.getPatientImage();

		GraphicsContext gc = image.getGraphicsContext2D();
		gc.setFill(Color.WHITE);
		gc.fillRect(0, 0, image.getWidth(), image.getHeight());

		if (patientPhoto != null) {
			double wscale = 1;
			double hscale = 1;
			if (patientPhoto.getWidth() > patientPhoto.getHeight()) {
				wscale = 100.0 / patientPhoto.getWidth();
				hscale = wscale;
			} else {
				hscale = 100.0 / patientPhoto.getHeight();
				wscale = hscale;
			}
			gc.drawImage(SwingFXUtils.toFXImage(patientPhoto, null), 0, 0, patientPhoto.getWidth() * wscale,
					patientPhoto.getHeight() * hscale);
			image.setVisible(true);
		} else {
			image.setVisible(false);
		}
	}
	
	private void setCarouselImages() {
		if (m_CarouselStackLayout != null) {
			m_CarouselStackLayout.getChildren().clear();
			// The previous boxes are kept so that each tree item's new box can take over the old
			// translation, scale and opacity.
			Hashtable<TreeItem<IImage>, VBox> oldboxes = m_ImageBoxes;
			m_ImageBoxes = new Hashtable<>();
			m_ImageViews = new Hashtable<>();
			m_ImageLabels = new Hashtable<>();
			
			RxLogWriter.LOG.debug("FilesPanelFx:setCarouselImages:"+m_CarouselStackLayout.getWidth()+":"+m_CarouselStackLayout.getHeight());
			int image_count = 0;
			
			int counter = 0;
			ArrayList<CDecodedImage> cdiList = new ArrayList<>();
			TreeItem<IImage> item;

			LinkedList<Integer> dates = new LinkedList<>();

			// cdiList and counter follow the same depth-first order: each root child, then its
			// children if it is expanded, then their children if those are expanded. For a root
			// holding A (expanded, with A1 and A2) and B, the order is A, A1, A2, B and counter is
			// 4. dates keeps distinct values in first-seen order.
			if (table.getRoot() != null) {
				
				image_count =  table.getRoot().getChildren().size();
				
				for (Iterator<TreeItem<IImage>> it = table.getRoot().getChildren().iterator(); it.hasNext();) {
					item = it.next();
					cdiList.add(item.getValue().getCDImage());
					
					int date = item.getValue().getCDImage().getImageInfo().getImageDate();
					if (!dates.contains(date)) {
						dates.add(date);
					}
					
					if (item.isExpanded()) {
						for (Iterator<TreeItem<IImage>> itc = item.getChildren().iterator(); itc.hasNext();) {
							TreeItem<IImage> itemc = itc.next();
							cdiList.add(itemc.getValue().getCDImage());
							
							date = itemc.getValue().getCDImage().getImageInfo().getImageDate();
							if (!dates.contains(date)) {
								dates.add(date);
							}
							
							if (itemc.isExpanded()) {
								for (Iterator<TreeItem<IImage>> itcc = itemc.getChildren().iterator(); itcc.hasNext();) {
									TreeItem<IImage> itemcc = itcc.next();
									cdiList.add(itemcc.getValue().getCDImage());
									
									date = itemcc.getValue().getCDImage().getImageInfo().getImageDate();
									if (!dates.contains(date)) {
										dates.add(date);
									}
									counter++;
								}
							}
							counter++;
						}
					}
					counter++;
				}
			}
			
			// The root child count set earlier is overwritten here; the carousel size is the
			// visible entry count.
			image_count=counter;
			carousel_pos_max = image_count;

			m_DateLabels = new Hashtable<>();
			
			// With no entries nothing is added, m_DateLabels stays empty, and the sort label
			// arrays keep their previous contents.
			if (image_count > 0) {

				CDecodedImage[] cdiArray = new CDecodedImage[image_count];
				cdiArray=cdiList.toArray(cdiArray);
				
				// First-time start: 2 when there are more than five entries, otherwise count/2 (3
				// entries give 1, 1 entry gives 0). The clamp below pulls a position left over
				// from a longer list back to count-1, for example 7 becomes 3 when only 4 entries
				// remain.
				if (carousel_pos < 0) {
					if (image_count > 5)
						carousel_pos = 2;
					else
						carousel_pos = image_count / 2;
				}
				
				if (carousel_pos >= carousel_pos_max )
					carousel_pos=carousel_pos_max-1;

				int offset = image_count;
				int half_pos = carousel_pos;

				// Thumbnails are added from the outermost inwards so the current one ends up on top
				for (offset = image_count; offset > 0; offset--) {
					CDecodedImage prevCdi = null;
					TreeItem<IImage> prevItem = null;
					if ((half_pos - offset) >= 0) {
						prevCdi = cdiArray[(half_pos - offset)];
						// Tree items are fetched by table row index, while images come from
						// cdiList at the same index.
						prevItem = table.getTreeItem(half_pos-offset);
					}
					CDecodedImage nextCdi = null;
					TreeItem<IImage> nextItem = null;
					if (half_pos + offset < image_count) {
						nextCdi = cdiArray[(half_pos + offset)];
						nextItem = table.getTreeItem(half_pos+offset);
					}
					Node cur;
					if (prevCdi != null) {
						cur = getThumbnailNode(prevItem);
						// Tree items absent from the previous rebuild start with default
						// transforms.
						if (oldboxes !=null && oldboxes.get(prevItem)!=null) {
							cur.setTranslateX(oldboxes.get(prevItem).getTranslateX());
							cur.setTranslateY(oldboxes.get(prevItem).getTranslateY());
							cur.setScaleX(oldboxes.get(prevItem).getScaleX());
							cur.setScaleY(oldboxes.get(prevItem).getScaleY());
							cur.setOpacity(oldboxes.get(prevItem).getOpacity());
						}
						m_CarouselStackLayout.getChildren().add(cur);
						setMouseListener(cur, half_pos - offset, prevCdi);
					}
					if (nextCdi != null) {
						cur = getThumbnailNode(nextItem);
						if (oldboxes !=null && oldboxes.get(nextItem)!=null) {
							cur.setTranslateX(oldboxes.get(nextItem).getTranslateX());
							cur.setTranslateY(oldboxes.get(nextItem).getTranslateY());
							cur.setScaleX(oldboxes.get(nextItem).getScaleX());
							cur.setScaleY(oldboxes.get(nextItem).getScaleY());
							cur.setOpacity(oldboxes.get(nextItem).getOpacity());
						}
						m_CarouselStackLayout.getChildren().add(cur);
						setMouseListener(cur, half_pos + offset, nextCdi);
					}
				}
				
				Node cur = getThumbnailNode(table.getTreeItem(half_pos));
				if (oldboxes !=null && oldboxes.get(table.getTreeItem(half_pos))!=null) {
					cur.setTranslateX(oldboxes.get(table.getTreeItem(half_pos)).getTranslateX());
					cur.setTranslateY(oldboxes.get(table.getTreeItem(half_pos)).getTranslateY());
					cur.setScaleX(oldboxes.get(table.getTreeItem(half_pos)).getScaleX());
					cur.setScaleY(oldboxes.get(table.getTreeItem(half_pos)).getScaleY());
					cur.setOpacity(oldboxes.get(table.getTreeItem(half_pos)).getOpacity());
				}
				m_CarouselStackLayout.getChildren().add(cur);
				setMouseListener(cur, half_pos, cdiArray[half_pos]);
				
			    // Sort labels and separators are added after the thumbnails, all hidden. Each
			    // separator's minimum width is the layout's width at rebuild time.
			    sort_type_labels = new Label[] {new Label(ResImg.L_STUDIES),new Label(RxText.L_PANORAMIC), new Label(RxText.L_CEPHALOMETRIC),new Label(RxText.L_INTRAORAL), 
			    		new Label(RxText.L_PHOTO),new Label(RxText.L_CBCT+" 2D"), new Label(RxText.L_VOLUMES), new Label(ResBase.L_SURFACE_MODELS), 
			    		new Label("ProFace"),new Label(RxText.L_CADCAM_CASE), new Label(ResBase.L_ATTACHMENTS)};
			    
			    double width = m_CarouselStackLayout.getWidth();
			    int i=0;
			    sort_type_separators = new Separator[sort_type_labels.length];
			    
			    for (Label l :sort_type_labels) {
			    	l.setStyle("-fx-font-name:\"Roboto Medium\";-fx-font-size:14;");
			    	l.setAlignment(Pos.TOP_LEFT);
			    	l.setContentDisplay(ContentDisplay.LEFT);
			    	m_CarouselStackLayout.getChildren().add(l);
			    	l.setVisible(false);

			    	Separator s = new Separator();
			    	s.setMinWidth(width);
			    	sort_type_separators[i++] = s;
			    	m_CarouselStackLayout.getChildren().add(s);
			    	s.setVisible(false);
			    	
			    }
			    
			    
			    // One hidden label per distinct date, in first-seen order.
			    for (int d : dates) {
			    	Label l = new Label(RxTimeTools.formatDate(d));
			    	l.setStyle("-fx-font-name:\"Roboto Medium\";-fx-font-size:14;");
			    	m_CarouselStackLayout.getChildren().add(l);
			    	l.setVisible(false);
			    	m_DateLabels.put(new Integer(d),l);
			    }
			    
			    
			}
		}
	}

	/**
	 * Builds a fixed 150x140 box holding the shadowed thumbnail above a date and time label, and
	 * registers the box, view and label under the item. It writes into the current maps, so it
	 * belongs after setCarouselImages has replaced them.
	 */
	private Node getThumbnailNode(TreeItem<IImage> item) {
		CDecodedImage cdi = (CDecodedImage) item.getValue().getCDImage();

		ImageView iv = getThumbnail(cdi);
		
		Label datetime = new Label(RxTimeTools.formatDate( cdi.getCImage().getImageInfo().getImageDate())+  " "+ RxTimeTools.formatTime(cdi.getCImage().getImageInfo().getImageTime()));
		datetime.setStyle("-fx-font-size:10;");
		datetime.setAlignment(Pos.BASELINE_CENTER);
		
	    VBox shadow=new VBox(iv);
	    
		shadow.setStyle("-fx-background-insets:8 8 2 8;-fx-background-color:transparent; -fx-effect: dropshadow(two-pass-box , rgba(0,0,0,0.64), 6, 0.0 , 0, 1);");
	    
		VBox image = new VBox(0.0,shadow,datetime);
		image.setAlignment(Pos.BASELINE_CENTER);
		image.setPadding(new Insets(6.0));
		image.setPrefHeight(140.0);
		image.setPrefWidth(150.0);
		image.setMaxHeight(140.0);
		image.setMaxWidth(150.0);
		image.setMinHeight(140.0);
		image.setMinWidth(150.0);

		m_ImageBoxes.put(item, image);
		m_ImageViews.put(item, iv);
		m_ImageLabels.put(item,datetime);
		
		
		// Hover handlers receive the box itself.
		image.setOnMouseEntered(event -> _lambda$getThumbnailNode$99(image, event));

		image.setOnMouseExited(event -> _lambda$getThumbnailNode$100(image, event));
		
		return image;
	}

	/**
	 * If the image already has a JavaFX thumbnail, returns a new ImageView sharing its Image,
	 * because a JavaFX node can have only one parent. Otherwise an empty view is created and
	 * stored on the image as its thumbnail view. Either way the view fits a 140 square with its
	 * ratio kept.
	 */
	private ImageView getThumbnail(CDecodedImage cdi) {
		ImageView cur;
		if (cdi.getImageThumbnailFx() != null) {
			cur = cdi.getImageThumbnailFx();
			ImageView copy = new ImageView();
			copy.setImage(cur.getImage());
			cur = copy;
		} else {
			cur = new ImageView();
			cdi.setImageThumbnailFx(cur);
		}
		cur.setFitWidth(140);
		cur.setFitHeight(140);
		cur.setPreserveRatio(true);
		return cur;
	}
	
	
	/**
	 * The click handler captures the node, the image and its carousel index foffset.
	 */
	private void setMouseListener(Node cur, final int foffset, CDecodedImage cdi ) {
		EventHandler<? super MouseEvent> old = cur.getOnMouseClicked();
		if (old !=null) 
			cur.removeEventHandler(MouseEvent.MOUSE_CLICKED, old);

		cur.setOnMouseClicked( event -> _lambda$setMouseListener$101(cur, cdi, foffset, event));
	}

	/**
	 * Delegates with the second flag set to false.
	 */
	private void setCarouselPositions(boolean set_table_pos) {
		setCarouselPositions(set_table_pos,false);
	}
}
