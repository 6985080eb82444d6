/*
 * Rebuilds the patient's image tree for a JavaFX tree table, along with the date filter boxes, the
 * category toggles and the image carousel. updateImageList queues all of its work on the FX
 * thread. It clears the carousel and filter boxes, then makes two passes over the patient's
 * decoded images: the first collects group ownership and parent redirects, and the second filters
 * each image and places it. It then hangs the collected groups under their parent rows and finally
 * installs the root, the sort order and the event handlers. treeItemFromImage turns one decoded
 * image into a row with its type label, dates and info text. denied_dates and m_tooth_range_images
 * are read on every rebuild to decide which images reach the tree.
 */
package vallanix.patient;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import javafx.application.Platform;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.FxTools;
import belsatec.ui.IIntraNavigatorListener;
import belsatec.ui.TableModelImages;
import belsatec.ui.ToothRangePanelFx;
import belsatec.uikit.UITools;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;
import sellemex.iclient.IImageLoadListener;
import sellemex.types.CDecodedImage;
import sellemex.types.CImageGroup;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplateImage;
import sellemex.types.ToothMask;
import solmetra.types.CPatient;

/**
 * Listens both as an intraoral navigator listener and as an image load listener; the fields below
 * are read or replaced by updateImageList on each rebuild.
 */
public class FilesPanelFx implements IIntraNavigatorListener, IImageLoadListener {

	TreeTableView<IImage> table;

	/**
	 * Serves only as a container for the top-level rows; updateImageList builds a fresh one and
	 * hands it to the table with setRoot at the end.
	 */
	TreeItem<IImage> root = new TreeItem<>(new IImage());

	TreeTableColumn<IImage, LocalDateTime> expDateCol;

	Canvas image;
	StackPane m_CarouselStackLayout;
	ToggleButton toggle_2d;
	ToggleButton toggle_3d;
	ToggleButton toggle_cadcam;
	ToggleButton toggle_smiledesign;
	ToggleButton toggle_attachments;

	VBox date_filter_box;
	VBox all_dates_filter_box;

	ToothRangePanelFx m_ToothRangePanel;
	CPatient m_CPatient;

	/**
	 * Int image dates the user has unchecked. An image with such a date still adds its date to the
	 * year boxes, but it is left out of the tree.
	 */
	LinkedList<Integer> denied_dates = new LinkedList<Integer>();

	/**
	 * When non-null, an image enters the tree only if this list holds that same object; the search
	 * compares by reference, not equals. Null turns the tooth filter off.
	 */
	LinkedList<CDecodedImage> m_tooth_range_images;

	private int m_2DImageCount;
	private int m_3DImageCount;
	private int m_CADCAMImageCount;
	private int m_SmileDesignImageCount;
	private int m_AttachmentsImageCount;

	/**
	 * Row index of the current carousel item and its upper bound; -1 means none, and both are
	 * reset at the start of every rebuild.
	 */
	int carousel_pos = -1;
	int carousel_pos_max = -1;

	/**
	 * The label starts from the types array indexed by image type, or from the study label when
	 * the type is 9999, and later checks may replace or extend it. When addInfo is given it is put
	 * before the info text, so a stacked layer shows for example "2/5 " followed by its own info.
	 */
	private FilterableTreeItem<IImage> treeItemFromImage(CDecodedImage cdi, String addInfo) {

		LocalDateTime dt1 = RxTimeTools.localDateTimeFromInt(cdi.getImageInfo().getImageDate(), cdi.getImageInfo().getImageTime());
		LocalDateTime dt2 = RxTimeTools.localDateTimeFromInt(cdi.getImageInfo().getUpdatedDate(), cdi.getImageInfo().getUpdatedTime());

		String comments = cdi.getCImage().getStringAttrib(2);
		ToothMask tm = new ToothMask(
				cdi.getCImage().getImageInfo().getToothMask());
		// Tooth sites become a quadrant string, built with the value of global setting 100
		// (default 0).
		String toothSites = tm.makeQuadString(RxSettings.getGN(100, 0));
		String eval = cdi.getEvaluationText();
		String diag = cdi.getCImage().getDiagnose();
		String info = "";

		// Indexed directly by image type in the non-study branch, so the positions must stay in
		// step with the type numbers: type 1 gives L_PANORAMIC and type 5 gives L_CBCT.
		String[] types = { " ", RxText.L_PANORAMIC, RxText.L_CEPHALOMETRIC,
				RxText.L_INTRAORAL, RxText.L_PHOTO, RxText.L_CBCT, "CR",
				RxText.L_OTHER, RxText.L_SURFACE, RxText.L_ATTACHMENT,
				RxText.L_CALIBRATION, RxText.L_TISSUE_SEGMENT,
				RxText.L_MODEL_CASE };

		String imageRefText;

		// 9999 marks a study
		if (cdi.getImageType() == 9999) {
			imageRefText = ResImg.L_STUDY;
			// A study's info counts its images against its non-void template slots. For example,
			// three templates holding 2, 0 and 1 images, one of them void, give "3/2" followed by
			// the images label.
			int images_in_study = 0;
			int template_slots = 0;
			for (CTemplateImage cti : cdi.getThumbnailLinkedStudy()
					.getCTemplateImages()) {
				if (cti.getCStudyImages() != null) {
					images_in_study += cti.getCStudyImages().size();
				}
				if (!cti.isVoid()) {
					template_slots++;
				}
			}
			info = images_in_study + "/" + template_slots + " "
					+ ResBase.L_IMAGES;

		} else {
			info = TableModelImages.getImageInfoText(cdi);
			imageRefText = types[cdi.getImageType()];

		}

		// These overrides run in order. Type 9 with sub-type 130 replaces the label, sub-type 120
		// appends the tracing text, and type 5 appends 3D or 2D by sub-type. Type 12 replaces the
		// label last, which drops any earlier suffix.
		if (cdi.getImageType() == 9
				&& cdi.getImageInfo().getImageSubType() == 130) {
			imageRefText = RxText.L_CADCAM_CASE;
		}

		boolean subTypeCephTracing = cdi.getImageInfo().getImageSubType() == 120;
		imageRefText = (subTypeCephTracing) ? imageRefText + " "
				+ RxText.L_CEPH_TRACING : imageRefText;

		if (cdi.getImageType() == 5) {
			if (cdi.getImageInfo().getImageSubType() == 1) {
				imageRefText += " 3D";
			} else {
				imageRefText += " 2D";
			}
		}

		if (cdi.getImageType() == 12)
			imageRefText = RxText.L_CADCAM_CASE;

		IImage image = new IImage(imageRefText, dt1, dt2, comments, toothSites,
				eval, diag, (addInfo != null ? addInfo + info : info));
		// The decoded image is attached to the row so that later code can read its type and id
		// back when matching groups and studies.
		image.setCDImage(cdi);
		FilterableTreeItem<IImage> titem = new FilterableTreeItem<IImage>(
				image);
		return titem;
	}

	public void updateImageList() {

		// The whole rebuild runs inside Platform.runLater, so a caller on another thread returns
		// at once and the widgets are touched only on the FX thread.
		Platform.runLater(() -> {

			carousel_pos = -1;
			carousel_pos_max = -1;

			// A new root is built instead of clearing the old one, so the table keeps showing the
			// old tree until setRoot swaps the new one in.
			root = new TreeItem<>(new IImage());
			root.setExpanded(true);

			if (m_CarouselStackLayout != null) {
				m_CarouselStackLayout.getChildren().clear();
			}

			if (date_filter_box != null) {
				date_filter_box.getChildren().clear();
			}

			if (all_dates_filter_box != null) {
				all_dates_filter_box.getChildren().clear();
			}
			m_AttachmentsImageCount = 0;
			m_SmileDesignImageCount = 0;
			m_CADCAMImageCount = 0;
			m_3DImageCount = 0;
			m_2DImageCount = 0;

			if (m_CPatient != null) {
				if (m_CPatient.getPatientImage() != null) {
					updatePatientImage(m_CPatient);
				}

				// Maps each year to the distinct image dates seen in it; this later drives the
				// date filter checkboxes.
				HashMap<Integer, LinkedList<Integer>> years = new HashMap<Integer, LinkedList<Integer>>();
				Hashtable<Integer, ?> cdimages = m_CPatient
						.getCDImageHashtableCopy();
				// Maps every image of sub-type 140 to the id in its int attribute 625, so that
				// children naming it as parent can be passed on to the next parent.
				HashMap<Integer, Integer> parentRedirectTable = new HashMap<>();
				// Maps a key (owner image id, stack folder id, study id or parent id) to the child
				// rows collected under it.
				Hashtable<Integer, LinkedList<TreeItem<IImage>>> image_groups = new Hashtable<Integer, LinkedList<TreeItem<IImage>>>();
				ArrayList<CDecodedImage> tooth_range_images = new ArrayList<CDecodedImage>();
				// Maps each sub-image id to its owner's list in image_groups. The list object is
				// shared, so adding a row here also adds it to the owner's group.
				Hashtable<Integer, LinkedList<TreeItem<IImage>>> sub_groups = new Hashtable<Integer, LinkedList<TreeItem<IImage>>>();

				// gather together all groups and their owner image ids in
				// sub_groups table
				for (Object obj : cdimages.values()) {
					CDecodedImage cdi = (CDecodedImage) obj;
					if (cdi.getImageInfo().getImageSubType() == 140) {
						parentRedirectTable.put(cdi.getImageID(), cdi.getCImage().getIntAttrib(625));
					}
					LinkedList<CImageGroup> igroups = cdi.getCImage()
							.getImageGroupsOwned();
					// Groups owned by an image of sub-type 1 are skipped, so their sub-images are
					// not nested through this path.
					if (igroups != null && !igroups.isEmpty()
							&& cdi.getCImage().getImageSubType() != 1) {
						for (CImageGroup cimg : igroups) {
							int[] subs = cimg.getSubImageIds();
							if (subs != null) {
								LinkedList<TreeItem<IImage>> images_in_group = image_groups
										.get(cdi.getImageID());
								if (images_in_group == null) {
									images_in_group = new LinkedList<TreeItem<IImage>>();
									image_groups.put(cdi.getImageID(),
											images_in_group);
								}
								for (int s : subs) {
									// If a sub-image appears in the groups of several owners, the
									// last owner seen wins, because put overwrites.
									sub_groups.put(s, images_in_group);
								}
							}
						}
					}

				}

				cdiLoop:

				for (Object obj : cdimages.values()) {
					CDecodedImage cdi = (CDecodedImage) obj;

					// Every image goes to the tooth range panel before any filter runs, so the
					// panel always sees the full set.
					tooth_range_images.add(cdi);
					if (isImageFiltered(cdi)) {
						continue cdiLoop;
					}

					if (UITools.isSmileDesignStandalone()
							&& cdi.getImageType() != 4) {
						continue cdiLoop;
					}

					// dates[0] is the year key. The date is recorded before the denied-dates check
					// so that an unchecked date still gets a checkbox and can be turned back on.
					int[] dates = RxTimeTools.dateArrFromInt(cdi
							.getImageInfo().getImageDate());
					LinkedList<Integer> date_list = years.get(dates[0]);
					if (date_list == null) {
						date_list = new LinkedList<Integer>();
						years.put(dates[0], date_list);
					}
					if (!date_list.contains(cdi.getImageInfo()
							.getImageDate())) {
						date_list.add(cdi.getImageInfo().getImageDate());
					}

					if (denied_dates.contains(new Integer(cdi
							.getImageInfo().getImageDate()))) {
						continue cdiLoop;
					}

					if (m_tooth_range_images != null) {
						boolean found = false;
						for (CDecodedImage fcdi : m_tooth_range_images) {
							if (fcdi == cdi) {
								found = true;
								break;
							}
						}
						if (!found) {
							continue cdiLoop;
						}
						RxLogWriter.LOG
								.debug("Found image in tooth filtered list");
					}

					// An image that sits in another image's stack is dropped here, because it
					// appears as a child of that stack. This scans the stack of every image, so
					// the cost grows with the square of the image count.
					boolean isStackFolder = (cdi.getStackedImages() != null && !cdi
							.getStackedImages().isEmpty());
					if (!isStackFolder) {
						for (Object obj2 : cdimages.values()) {
							CDecodedImage cdi2 = (CDecodedImage) obj2;
							if (cdi2.getStackedImages() != null
									&& !cdi2.getStackedImages().isEmpty()) {
								for (CDecodedImage cdi3 : cdi2
										.getStackedImages()) {
									if (cdi == cdi3) {
										continue cdiLoop;
									}
								}
							}
						}
					}

					FilterableTreeItem<IImage> titem = treeItemFromImage(
							cdi, null);
					IImage image = titem.getValue();

					// Only stacks of two or more get child rows. A stack of one adds no child, and
					// its single member was already dropped above.
					if (isStackFolder) {
						int stackSize = cdi.getStackedImages().size();
						if (stackSize > 1) {
							LinkedList<TreeItem<IImage>> images_in_group = image_groups
									.get(cdi.getImageID());
							if (images_in_group == null) {
								images_in_group = new LinkedList<TreeItem<IImage>>();
								image_groups.put(cdi.getImageID(),
										images_in_group);
							}

							int counter = 1;
							for (CDecodedImage cdi2 : cdi
									.getStackedImages()) {
								// The layer number comes from int attribute 170, or from the
								// layer's position when that value is negative. With five layers
								// and -1 on the second, that row's info starts "2/5 ".
								int layer = cdi2.getCImage().getIntAttrib(
										170);
								if (layer < 0) {
									layer = counter;
								}
								String addInfo = layer + "/" + stackSize
										+ " ";
								FilterableTreeItem<IImage> titem2 = treeItemFromImage(
										cdi2, addInfo);
								images_in_group.add(titem2);
								counter++;
							}
							image.setInfo(stackSize + " "
									+ ResBase.L_IMAGES + " "
									+ image.getInfo());
						}
					}

					// An image in several studies gets one row per study. The first study uses
					// titem itself and each further one gets a copied IImage in a new item,
					// because a TreeItem has a single parent. Study images never reach the root
					// directly.
					if (cdi.getIsInStudy()) {
						boolean already_added = false;
						RxLogWriter.LOG
								.debug("FilesPanelFx:updateImageList:image"
										+ cdi.getImageID()
										+ ":is in studies:"
										+ cdi.getCStudyImages().size());
						for (CStudyImage csi : cdi.getCStudyImages()) {
							int studyid = csi.getStudyImage().getStudyID();
							LinkedList<TreeItem<IImage>> images_in_group = image_groups
									.get(studyid);
							if (images_in_group == null) {
								images_in_group = new LinkedList<TreeItem<IImage>>();
								image_groups.put(studyid, images_in_group);
							}

							if (already_added) {
								image = new IImage(image);
								image.setCDImage(cdi);
								titem = new FilterableTreeItem<IImage>(image);
							}
							images_in_group.add(titem);
							already_added = true;
						}
						continue cdiLoop;
					}

					// CAD/CAM cases (type 9 with sub-type 130 or 160) are never nested as owned
					// sub-images; they go through the parent check below instead.
					boolean isCADCAM = cdi.getImageType() == 9
							&& (cdi.getImageInfo().getImageSubType() == 130 || cdi
									.getImageInfo().getImageSubType() == 160);
					if (!isCADCAM
							&& sub_groups.get(cdi.getImageID()) != null) {
						LinkedList<TreeItem<IImage>> images_in_group = sub_groups
								.get(cdi.getImageID());
						images_in_group.add(titem);
						continue cdiLoop;
					} else {

						// For example, if image 7 has parent 4 and image 4 is a sub-type 140 image
						// pointing to 2, the loop below moves image 7 to group 2.
						int parentId = cdi.getCImage().getIntAttrib(625);

						// follow redirects until the real parent image is reached
						while(parentRedirectTable.containsKey(parentId)) {
							parentId = parentRedirectTable.get(parentId);
						}

						// Only types 8 and 9 and images accepted by
						// FilesPanelFxUtils.isEmeraldSnapshot are nested by parent id. A parent id
						// of zero or less, or any other type, puts the row at the top level.
						if ((cdi.getImageType() == 8
								|| cdi.getImageType() == 9 || FilesPanelFxUtils.isEmeraldSnapshot(cdi))
								&& parentId > 0) {
							LinkedList<TreeItem<IImage>> images_in_group = image_groups
									.get(parentId);
							if (images_in_group == null) {
								images_in_group = new LinkedList<TreeItem<IImage>>();
								image_groups.put(parentId, images_in_group);
							}
							images_in_group.add(titem);
							continue cdiLoop;
						} else {
							root.getChildren().add(titem);
						}
					}
				}

				// A toggle shows its count in parentheses only when the count is positive, for
				// example "2D (4)"; a count of zero shows just "2D".
				toggle_2d
						.setText("2D"
								+ (m_2DImageCount > 0 ? " ("
										+ m_2DImageCount + ")" : ""));
				toggle_3d
						.setText("3D"
								+ (m_3DImageCount > 0 ? " ("
										+ m_3DImageCount + ")" : ""));
				toggle_cadcam.setText("CAD/CAM"
						+ (m_CADCAMImageCount > 0 ? " (" + m_CADCAMImageCount
								+ ")" : ""));
				toggle_smiledesign.setText("SmileDesign"
						+ (m_SmileDesignImageCount > 0 ? " ("
								+ m_SmileDesignImageCount + ")" : ""));
				toggle_attachments.setText(ResBase.L_ATTACHMENTS
						+ (m_AttachmentsImageCount > 0 ? " ("
								+ m_AttachmentsImageCount + ")" : ""));

				m_ToothRangePanel.setImages(tooth_range_images, false);

				List<Integer> sorted_years = new ArrayList<Integer>(
						years.keySet());
				// Years are listed newest first, and so are the dates within each year.
				Collections.sort(sorted_years, Collections.reverseOrder());
				for (Integer year : sorted_years) {
					Label lb = new Label(year.toString());
					lb.setStyle("-fx-font-family:\"Roboto Medium\";-fx-text-fill:dark-54;");
					CheckBox y = new CheckBox();
					y.setSelected(true);
					HBox boxi = new HBox(0, lb, FxTools.addHSpring(), y);
					date_filter_box.getChildren().add(boxi);

					LinkedList<Integer> sorted_dates = years.get(year);
					Collections.sort(sorted_dates, Collections.reverseOrder());

					// The year checkbox starts checked unless every date in that year is denied.
					boolean found = true;
					for (Integer d : sorted_dates) {
						if (!denied_dates.contains(d)) {
							found = false;
							break;
						}
					}
					y.setSelected(!found);

					for (Integer date : sorted_dates) {

						RxTimeTools.dateArrFromInt(date);
						String moday = "?";
						try {
							moday = RxTimeTools
									.formatDateWithoutYear(date);
						} catch (Exception e1) {
							RxLogWriter.LOG.error(e1);
						}

						Label lb2 = new Label(moday);
						lb2.setStyle("-fx-text-fill:dark-54;");
						CheckBox cbd = new CheckBox();
						cbd.setOnAction(ev -> {
							_lambda$updateImageList$77(date, ev);
						});

						// Each date checkbox reflects denied_dates as it stands, so unchecked
						// dates stay unchecked across rebuilds.
						if (denied_dates.contains(date)) {
							cbd.setSelected(false);
						} else {
							cbd.setSelected(true);
						}

						HBox boxi2 = new HBox(0, cbd, FxTools.addHSpring(),
								lb2);
						boxi2.setStyle("-fx-padding:0 6 0 0;");
						date_filter_box.getChildren().add(boxi2);
					}
					y.setOnAction(ev -> {
						_lambda$updateImageList$78(y, sorted_dates, ev);
					});
				}

				// Add all dates filter button
				Label allDates = new Label(ResImg.L_ALL_DATES);
				allDates.setStyle("-fx-font-family:\"Roboto Medium\";-fx-text-fill:dark-54;");
				CheckBox checkAllDates = new CheckBox();
				checkAllDates.setSelected(true);
				checkAllDates.setOnAction(ev -> {
					_lambda$updateImageList$79(ev);
				});
				// "All dates" starts checked only when no date is denied. It and its separator are
				// shown only when at least one year row exists.
				boolean allDatesSelected = denied_dates.isEmpty();
				if (!allDatesSelected) {
					checkAllDates.setSelected(false);
				}
				HBox boxAllDates = new HBox(0, checkAllDates,
						FxTools.addHSpring(), allDates);
				boxAllDates.setStyle("-fx-padding:0 6 0 0;");

				Separator separator = new Separator();

				if (!date_filter_box.getChildren().isEmpty()) {
					separator.setStyle("-fx-background-color: dark-54;");
					all_dates_filter_box.getChildren().add(separator);
					all_dates_filter_box.getChildren().add(boxAllDates);
				}

				boolean foundAll = true;
				LinkedList<Integer> notFoundGroups = new LinkedList<Integer>();
				// Each group goes under the top-level row whose image id equals its key. A study
				// row matches the negated key instead, so key 12 matches a study row with id -12.
				for (Integer group : image_groups.keySet()) {
					LinkedList<TreeItem<IImage>> images_in_group = image_groups
							.get(group);
					boolean found = false;
					for (TreeItem<IImage> child : root.getChildren()) {
						boolean isGroupParent = false;
						boolean isStudy = (child.getValue().m_CDImage
								.getImageType() == 9999);
						if (isStudy
								&& child.getValue().m_CDImage.getImageID() == -group) {
							isGroupParent = true;
						}
						if (!isStudy
								&& child.getValue().m_CDImage.getImageID() == group) {
							isGroupParent = true;
						}

						if (isGroupParent) {
							child.getChildren().addAll(images_in_group);
							// Expanding or collapsing a parent changes which rows are visible, so
							// the carousel images and positions are rebuilt.
							child.expandedProperty()
									.addListener(e -> {
										setCarouselImages();
										setCarouselPositions(false);
									});
							found = true;
							break;

						}
					}
					if (!found) {
						foundAll = false;
						notFoundGroups.add(group);
					}
				}
				// Groups whose parent is not a top-level row are searched one level deeper, under
				// the children of top-level rows.
				if (!foundAll) {
					// try adding a level deeper (studies in groups)
					LinkedList<Integer> remove = new LinkedList<Integer>();
					for (Integer group : notFoundGroups) {
						LinkedList<TreeItem<IImage>> images_in_group = image_groups
								.get(group);
						for (TreeItem<IImage> child : root
								.getChildren()) {
							if (child.getChildren() != null) {
								for (TreeItem<IImage> child2 : child
										.getChildren()) {
									if (child2.getValue().m_CDImage
											.getImageID() == group) {
										child2.getChildren().addAll(
												images_in_group);
										child2.expandedProperty()
												.addListener(e -> {
													setCarouselImages();
													setCarouselPositions(false);
												});
										remove.add(group);
										break;
									}
								}
							}
						}
					}
					notFoundGroups.removeAll(remove);
					// Rows of groups whose parent was found at neither level go straight to the
					// top level, and each one is logged, so no image is lost.
					for (Integer group : notFoundGroups) {
						LinkedList<TreeItem<IImage>> images_in_group = image_groups
								.get(group);
						for (TreeItem<IImage> child : images_in_group) {
							root.getChildren().add(child);
							RxLogWriter.LOG
									.info("FilesPanelFx:updateImageList:group parent:"
											+ group
											+ " missing from:"
											+ child.getValue().getCDImage()
													.getImageID());

						}

					}
				}

				table.setRoot(root);
				// The sort order is reset to expDateCol on each rebuild, so a sort the user chose
				// earlier does not carry over.
				table.getSortOrder().clear();
				table.getSortOrder().add(expDateCol);

				// The carousel is filled only after setRoot. A full rebuild passes true to
				// setCarouselPositions; expansion and selection changes pass false.
				setCarouselImages();
				setCarouselPositions(true);

				m_CarouselStackLayout.setOnScroll(ev -> {
					_lambda$updateImageList$84(ev);
				});

				table.setOnSort(ev -> {
					_lambda$updateImageList$87(ev);
				});

				table.getSelectionModel().selectedIndexProperty()
						.addListener(e -> {
							TreeItem<IImage> sel = table.getSelectionModel().getSelectedItem();
							int row = table.getRow(sel);
							// A selection at the current carousel position, or at row -1, leaves
							// the carousel alone; any other row becomes the new carousel position.
							if (row != carousel_pos && row >= 0) {
								carousel_pos = row;
								setCarouselPositions(false);
							}
						});

				table.setOnMouseClicked(ev -> {
					_lambda$updateImageList$89(ev);
				});

			} else {
				// With no patient, the table gets an empty root and the toggles show plain labels
				// without counts.
				table.setRoot(root);
				toggle_2d.setText("2D");
				toggle_3d.setText("3D");
				toggle_cadcam.setText("CAD/CAM");
				toggle_smiledesign.setText("SmileDesign");
				toggle_attachments.setText(ResBase.L_ATTACHMENTS);
			}

			// The refresh is queued as a separate task, so it runs after this rebuild has
			// finished.
			Platform.runLater(() -> {
				table.refresh();
			});

		});

	}
}
