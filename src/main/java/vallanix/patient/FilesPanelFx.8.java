/*
 * Lays out the thumbnails of the rows visible in a tree table, either as a carousel or as a grid
 * grouped by category or by date. In the carousel the selected image sits in the middle and its
 * neighbours shrink and fade toward both sides. The per-item VBox, ImageView and Label maps supply
 * the nodes, and JavaFX timelines animate each node's scale, translation and opacity to its
 * computed spot. Navigator selection and image-load callbacks refresh the image list, and
 * view-mode changes swap the containers before repositioning. Thumbnail clicks move the carousel
 * centre, open a context menu or open the image, while animation_running stays true from each
 * timeline's start until it ends.
 */
package vallanix.patient;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.LinkedList;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.SplitPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;
import belsatec.tools.FxTools;
import belsatec.ui.IIntraNavigatorListener;
import ralradex.tools.RxLogWriter;
import sellemex.iclient.IImageLoadListener;
import sellemex.types.CDecodedImage;
import sellemex.types.ImgContext;

public class FilesPanelFx implements IIntraNavigatorListener, IImageLoadListener {
	/**
	 * Nodes for each thumbnail are keyed by the table's TreeItem, so positioning only works for
	 * items that have an entry here; setSizeAndAnimationKeys skips items without a box or view.
	 */
	volatile Hashtable<TreeItem<IImage>, VBox> m_ImageBoxes;
	volatile Hashtable<TreeItem<IImage>, ImageView> m_ImageViews;
	/**
	 * Keyed by the image date int from getImageDate, one label per distinct date shown in
	 * date-tile mode.
	 */
	volatile Hashtable<Integer, Label> m_DateLabels;

	TreeTableView<IImage> table;

	StackPane m_CarouselStackLayout;

	HBox m_CarouselStackHBox, tooth_filter_hbox;
	VBox tooth_filter_carousel_vbox;

	SplitPane sp;
	ScrollPane scroll;

	ToggleButton sort_carousel, sort_category, sort_tiles;
	/**
	 * Read by the comparator in setCarouselPositions; false sorts newest date and time first.
	 */
	boolean sort_ascending = false;
	/**
	 * When true, every new date in tile mode starts a new row; when false, dates run on in the
	 * same row.
	 */
	boolean sort_unjustified = true;

	/**
	 * Static and shared by all instances; grid mode scales thumbnails by m_ThumbnailSize / 150.0,
	 * so the default 150 gives a scale of 1.
	 */
	public static int m_ThumbnailSize = 150;

	LinkedList<CDecodedImage> m_tooth_range_images;

	/**
	 * Index into the visible rows of the image shown in the carousel centre; -1 until the first
	 * layout clamps it.
	 */
	int carousel_pos = -1;
	int carousel_pos_max = -1;

	/**
	 * Only for indicating that an animation is currently running.
	 */
	volatile boolean animation_running = false;

	volatile Hashtable<TreeItem<IImage>, Label> m_ImageLabels;

	/**
	 * Collects the visible rows in table order, computes a target scale, position and opacity for
	 * each thumbnail, and animates them all in one timeline. The grid branch sorts and flows the
	 * items into rows; the carousel branch places them outward from carousel_pos.
	 */
	private void setCarouselPositions(boolean set_table_pos, boolean disableAnimation) {
		if (m_CarouselStackLayout == null) {
			return;
		}

		RxLogWriter.LOG.debug("FilesPanelFx:setCarouselPositions:" + carousel_pos + ":w:"
				+ m_CarouselStackLayout.getWidth() + ":h:" + m_CarouselStackLayout.getHeight() + ":h2:"
				+ scroll.getHeight());

		// Counts top-level items, their children when expanded, and grandchildren when the child
		// is expanded, which matches the rows table.getTreeItem can return.
		int counter = 0;
		if (table.getRoot() != null) {
			for (TreeItem<IImage> item : table.getRoot().getChildren()) {
				if (item.isExpanded()) {
					for (TreeItem<IImage> itemc : item.getChildren()) {
						if (itemc.isExpanded()) {
							for (TreeItem<IImage> itemcc : itemc.getChildren()) {
								counter++;
							}
						}
						counter++;
					}
				}
				counter++;
			}
		}
		final int image_count = counter;
		carousel_pos_max = image_count;
		// Clamps the centre into range, e.g. with 10 rows a stored position of 12 becomes 9, and
		// an empty or unset position becomes 0.
		if (carousel_pos >= carousel_pos_max)
			carousel_pos = carousel_pos_max - 1;
		if (carousel_pos < 0)
			carousel_pos = 0;

		// add all visible images to an array
		if (image_count > 0) {
			@SuppressWarnings("unchecked")
			final TreeItem<IImage>[] tarri = (TreeItem<IImage>[]) new TreeItem[image_count];
			for (int i = 0; i < image_count; i++) {
				TreeItem<IImage> ti = table.getTreeItem(i);
				tarri[i] = ti;
			}

			// in carousel mode the image at "pos" comes in the stack's middle,
			// all other images are placed close to it with a smaller scale

			final int half_pos = carousel_pos;

			LinkedList<KeyValue> vals = new LinkedList<KeyValue>();

			// All group labels, separators and date labels are hidden first; the grid branch shows
			// only the ones it uses, after its animation ends.
			for (Label l : sort_type_labels) {
				l.setVisible(false);
			}
			for (Separator s : sort_type_separators) {
				s.setVisible(false);
			}
			for (Label l : m_DateLabels.values()) {
				l.setVisible(false);
			}

			if (sort_category.isSelected() || sort_tiles.isSelected()) {
				double txscale = m_ThumbnailSize / 150.0;
				double width = m_CarouselStackLayout.getWidth();
				double height = scroll.getHeight();
				double xmargin = 10;
				double ymargin = 10;
				// Thumbnails per row, e.g. width 800 with size 150 and margin 10 gives 800 / 160 =
				// 5, never fewer than 1.
				int rowc = (int) (width / (m_ThumbnailSize + xmargin));
				if (rowc < 1)
					rowc = 1;

				int c = 0;
				int i = 0;
				double xpos = -width / 2 + m_ThumbnailSize / 2.0;
				double ypos = -height / 2 + m_ThumbnailSize / 2.0;

				// The vertical start is reset to 0; the value above is overwritten and only the 32
				// pixels of header room added below apply.
				ypos = 0;

				double[] xposses = new double[tarri.length];
				double[] yposses = new double[tarri.length];
				double[] xlposses = new double[sort_type_labels.length];
				double[] ylposses = new double[sort_type_labels.length];
				double[] xdposses = new double[m_DateLabels.size()];
				double[] ydposses = new double[m_DateLabels.size()];

				boolean cat = sort_category.isSelected();
				boolean dat = sort_tiles.isSelected();

				// Orders by sort type first when category mode is on, then by date and then by
				// time, descending unless sort_ascending is set. Grouping below relies on equal
				// types and dates being adjacent.
				Arrays.sort(tarri, new Comparator<TreeItem<IImage>>() {
					public int compare(TreeItem<IImage> ti1, TreeItem<IImage> ti2) {
						CDecodedImage cdi1 = ti1.getValue().getCDImage();
						CDecodedImage cdi2 = ti2.getValue().getCDImage();

						if (cat && cdi1.getImageSortType() != cdi2.getImageSortType()) {
							return cdi1.getImageSortType() - cdi2.getImageSortType();
						} else {
							if (cdi1.getImageInfo().getImageDate() != cdi2.getImageInfo().getImageDate()) {
								if (sort_ascending) {
									return cdi1.getImageInfo().getImageDate() - cdi2.getImageInfo().getImageDate();
								} else {
									return cdi2.getImageInfo().getImageDate() - cdi1.getImageInfo().getImageDate();
								}
							} else {
								if (sort_ascending) {
									return cdi1.getImageInfo().getImageTime() - cdi2.getImageInfo().getImageTime();
								} else {
									return cdi2.getImageInfo().getImageTime() - cdi1.getImageInfo().getImageTime();
								}
							}
						}
					}
				});

				int curtype = -1;
				ypos += 32;

				int curdate = -1;
				int dates = 0;
				int labels = 0;
				LinkedList<Integer> used_dates = new LinkedList<Integer>();
				LinkedList<Integer> used_labels = new LinkedList<Integer>();

				for (TreeItem<IImage> ti : tarri) {
					CDecodedImage cdi = ti.getValue().getCDImage();

					// A new category always begins a new row, except for the first, and records
					// its label's spot 16 pixels above the row's left edge.
					if (cat && cdi.getImageSortType() != curtype) {
						if (curtype != -1) {
							c = 0;
							xpos = -width / 2 + m_ThumbnailSize / 2.0;
							ypos += m_ThumbnailSize + ymargin + 42;
						}
						curtype = cdi.getImageSortType();

						used_labels.add(curtype);
						xlposses[labels] = xpos - m_ThumbnailSize / 2.0;
						ylposses[labels++] = ypos - 16;
					}

					if (c >= rowc) {
						c = 0;
						xpos = -width / 2 + m_ThumbnailSize / 2.0;
						ypos += m_ThumbnailSize + ymargin + 42;
					}

					// Date headers are recorded the same way; the row break happens only when
					// sort_unjustified is set.
					if (dat && cdi.getImageInfo().getImageDate() != curdate) {
						if (sort_unjustified && curdate != -1) {
							c = 0;
							xpos = -width / 2 + m_ThumbnailSize / 2.0;
							ypos += m_ThumbnailSize + ymargin + 42;
						}

						curdate = cdi.getImageInfo().getImageDate();

						xdposses[dates] = xpos - m_ThumbnailSize / 2.0;
						ydposses[dates++] = ypos - 16;
						used_dates.add(new Integer(curdate));
					}

					xposses[i] = xpos;
					yposses[i] = ypos;

					c++;
					i++;
					xpos += m_ThumbnailSize + xmargin;
				}

				// Total content height, e.g. two rows of size 150 give ypos 32 + 202 = 234 and a
				// height of 234 + 160 = 394.
				double winheight = ypos + m_ThumbnailSize + ymargin;
				if (m_CarouselStackHBox.getMinHeight() != winheight) {
					m_CarouselStackHBox.setMinHeight(winheight);
					m_CarouselStackHBox.setPrefHeight(winheight);
					m_CarouselStackHBox.setMaxHeight(winheight);
				}

				// Translations are relative to the box's centre, so each y is shifted by half the
				// content height less one thumbnail; with the numbers above, yoff is (394 - 150) /
				// 2 = 122.
				final double yoff = (winheight - m_ThumbnailSize) / 2;

				animation_running = true;
				// Key values are built and played on a later pulse, after the height change above
				// has been applied.
				Platform.runLater(() -> {
					int l1 = 0;
					for (TreeItem<IImage> ti3 : tarri) {
						setSizeAndAnimationKeys(ti3, vals, txscale, xposses[l1], yposses[l1] - yoff, 1);
						l1++;
					}

					EventHandler<ActionEvent> eh1 = new EventHandler<ActionEvent>() {
						@Override
						public void handle(ActionEvent event) {
							Platform.runLater(() -> {
								animation_running = false;
							});
						}
					};

					Timeline timeline1 = new Timeline();
					// A 1 ms duration makes the change effectively immediate when animation is
					// disabled.
					double animationLength = (disableAnimation ? 1 : 250);
					KeyFrame key1 = new KeyFrame(Duration.millis(animationLength), "Carousel", eh1, vals);
					timeline1.getKeyFrames().add(key1);

					// Labels are placed only after the move finishes, and their widths are read to
					// offset them. Each is positioned by the index it was recorded under, so the
					// used_dates and used_labels order must match the position arrays.
					timeline1.setOnFinished(new EventHandler<ActionEvent>() {
						public void handle(ActionEvent e) {
							Integer positionId = 0;

							for (Integer d : used_dates) {
								Label dateLabel = m_DateLabels.get(d);
								if (dateLabel != null) {
									dateLabel.setVisible(true);
									double oyoffDateLabels = ydposses[positionId];
									dateLabel.setTranslateX(
											xdposses[positionId] + dateLabel.getWidth() / 2 + 7);
									dateLabel.setTranslateY(oyoffDateLabels - yoff - m_ThumbnailSize / 2.0);
								}
								positionId++;
							}

							positionId = 0;
							for (Integer labelId : used_labels) {
								Label typeLabel = sort_type_labels[labelId];
								if (typeLabel != null) {
									typeLabel.setVisible(true);
									double oyoffTypeLabels = ylposses[positionId];
									typeLabel.setTranslateX(
											xlposses[positionId] + typeLabel.getWidth() / 2 + 7);
									typeLabel.setTranslateY(oyoffTypeLabels - yoff - m_ThumbnailSize / 2.0);
									// Separators pair with type labels by position index, and only
									// while separators remain.
									if (positionId < sort_type_separators.length) {
										sort_type_separators[positionId].setVisible(true);
										sort_type_separators[positionId].setTranslateY(oyoffTypeLabels - yoff
												- m_ThumbnailSize / 2.0 - 16);
									}
								}
								positionId++;
							}
						}
					});
					timeline1.play();
				});

				scroll.getParent().layout();
			} else {
				m_CarouselStackHBox.setMinHeight(-1);
				m_CarouselStackHBox.setPrefHeight(-1);
				m_CarouselStackHBox.setMaxHeight(-1);

				// Fixed horizontal offsets for the first six steps away from the centre; farther
				// images reuse the last slot.
				double[] offsets_minus = new double[] { -115d, -179d, -243d, -307d, -371d, -435d };
				double[] offsets_plus = new double[] { 115d, 179d, 243d, 307d, 371d, 435d };

				// Sizes follow the stack height, with 160 pixels giving scale 1; e.g. height 320
				// gives 2.
				double height_scale = m_CarouselStackLayout.getHeight() / 160;

				// Walks from the farthest offset inward, and each call brings its box to the
				// front, so nearer images end up drawn above farther ones and the centre image on
				// top.
				for (int offset = image_count; offset > 0; offset--) {
					TreeItem<IImage> ti1 = null;
					if (half_pos - offset >= 0) {
						ti1 = tarri[half_pos - offset];
					}

					TreeItem<IImage> ti2 = null;
					if (half_pos + offset < image_count) {
						ti2 = tarri[half_pos + offset];
					}

					// fade out images farther away from the middle
					double alpha = 1.0 - (offset * 0.2);
					if (alpha < 0)
						alpha = 0;

					// shrink images with their distance from the center
					double scale = (1.0 - offset * 0.1) * height_scale;
					// Very distant offsets would give zero or negative scale, so they are kept at
					// a tiny positive size.
					if (scale <= 0)
						scale = 0.01;

					int o = offset - 1;
					if (o > 5)
						o = 5;

					if (ti1 != null) {
						double pos1 = offsets_minus[o] * height_scale;
						setSizeAndAnimationKeys(ti1, vals, scale, pos1, 0.0, alpha);
					}

					if (ti2 != null) {
						double pos2 = offsets_plus[o] * height_scale;
						setSizeAndAnimationKeys(ti2, vals, scale, pos2, 0.0, alpha);
					}
				}
				setSizeAndAnimationKeys(tarri[half_pos], vals, height_scale, 0.0, 0.0, 1.0);

				if (set_table_pos) {
					table.getSelectionModel().select(half_pos);

					// Treats table rows as about 40 pixels tall; if the selection lies beyond the
					// first screenful, it scrolls so the selection lands near the bottom.
					int approximateVisibleItemCount = (int) (table.getHeight() / 40.0);
					if (table.getSelectionModel().getSelectedIndex() > approximateVisibleItemCount)
						table.scrollTo(half_pos - approximateVisibleItemCount);
					else
						table.scrollTo(0);
				}

				EventHandler<ActionEvent> eh = new EventHandler<ActionEvent>() {
					@Override
					public void handle(ActionEvent event) {
						Platform.runLater(() -> {
							animation_running = false;
						});
					}
				};

				Timeline timeline = new Timeline();
				KeyFrame key = new KeyFrame(Duration.millis(250), "Carousel", eh, vals);
				timeline.getKeyFrames().add(key);

				animation_running = true;
				timeline.play();
			}
		}
	}

	/**
	 * In carousel mode it keeps the box at a fixed 150 by 140 and animates the scale, forcing ypos
	 * to -10 times the scale. In grid mode it resizes the box directly, adding 24 for the caption
	 * and 10 for the margin, and animates the scale back to 1. The key values are appended to vals
	 * for the caller's timeline.
	 */
	private void setSizeAndAnimationKeys(final TreeItem<IImage> ti, LinkedList<KeyValue> vals, double scale, double xpos,
			double ypos, double alpha) {
		final VBox image = m_ImageBoxes.get(ti);
		final ImageView shadow = m_ImageViews.get(ti);
		if (shadow == null || image == null) {
			return;
		}

		Label datetime = m_ImageLabels.get(ti);

		if (sort_carousel.isSelected()) {
			shadow.setFitWidth(140d);
			shadow.setFitHeight(140d);
			image.setPrefHeight(140);
			image.setPrefWidth(150);
			image.setMaxHeight(140);
			image.setMaxWidth(150);
			image.setMinHeight(140);
			image.setMinWidth(150);
			ypos = -10 * scale;
			datetime.setVisible(false);
		} else {
			shadow.setFitWidth(140 * scale);
			shadow.setFitHeight(140 * scale);
			image.setPrefHeight(140 * scale + 24);
			image.setPrefWidth(140 * scale + 10);
			image.setMaxHeight(140 * scale + 24);
			image.setMaxWidth(140 * scale + 10);
			image.setMinHeight(140 * scale + 24);
			image.setMinWidth(140 * scale + 10);

			scale = 1;
			datetime.setVisible(true);
		}

		KeyValue kv1 = new KeyValue(image.scaleXProperty(), scale, Interpolator.EASE_IN);
		vals.add(kv1);
		KeyValue kv2 = new KeyValue(image.scaleYProperty(), scale, Interpolator.EASE_IN);
		vals.add(kv2);
		KeyValue kv3 = new KeyValue(image.translateXProperty(), xpos, Interpolator.EASE_IN);
		vals.add(kv3);
		KeyValue kv4 = new KeyValue(image.translateYProperty(), ypos, Interpolator.EASE_IN);
		vals.add(kv4);
		KeyValue kv5 = new KeyValue(image.opacityProperty(), alpha, Interpolator.EASE_IN);
		vals.add(kv5);

		// Z-order follows call order, which the carousel loop uses to stack nearer images on top.
		image.toFront();
	}

	@Override
	public void navigatorSelectionChanged(LinkedList<CDecodedImage> imageSelection) {
		RxLogWriter.LOG.debug("FilesPanelFx:navigatorSelectionChanged:" + imageSelection);

		m_tooth_range_images = imageSelection;

		updateImageList();
	}

	@Override
	public void imagesLoaded(ImgContext imgContext) {
		RxLogWriter.LOG.debug("FilesPanelFx:imagesLoaded:" + imgContext.getImageCount());

		updateImageList();
	}

	/**
	 * Carousel mode moves carousel_date_hbox into a vertical split pane above padding_box, hides
	 * the dividers and defers image setup until the new layout exists. Other modes put the box
	 * back directly in the card, with vertical scrolling enabled.
	 */
	private void onViewModeChange(VBox padding_box, HBox carousel_date_hbox, FxTools.ShadowCard m_BrowserLayout) {
		if (sort_carousel.isSelected()) {
			m_BrowserLayout.m_Card.getChildren().remove(carousel_date_hbox);
			scroll.setFitToHeight(true);
			scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
			sp = new SplitPane(carousel_date_hbox, padding_box);
			sp.setOrientation(Orientation.VERTICAL);
			sp.setStyle("-fx-box-border:transparent;");
			for (Node node : sp.lookupAll(".split-pane-divider")) {
				node.setVisible(false);
			}
			if (tooth_filter_carousel_vbox.getChildren().contains(tooth_filter_hbox)) {
				// The top area gets slightly more room when the tooth filter row is shown.
				sp.setDividerPosition(0, 0.35);
			} else {
				sp.setDividerPosition(0, 0.3);
			}
			VBox.setVgrow(sp, Priority.ALWAYS);
			m_BrowserLayout.m_Card.getChildren().add(sp);

			m_CarouselStackHBox.setPrefHeight(200);
			m_CarouselStackHBox.setMinSize(0, 0);

			Platform.runLater(() -> {
				setCarouselImages();
				setCarouselPositions(true);
			});
		} else {
			// The box is already in place when switching between the grid modes, so only the
			// positions need recomputing.
			if (m_BrowserLayout.m_Card.getChildren().contains(carousel_date_hbox)) {
				setCarouselPositions(false);
				return;
			}

			m_BrowserLayout.m_Card.getChildren().remove(sp);
			m_BrowserLayout.m_Card.getChildren().add(carousel_date_hbox);

			VBox.setVgrow(carousel_date_hbox, Priority.ALWAYS);
			HBox.setHgrow(carousel_date_hbox, Priority.ALWAYS);
			scroll.setFitToHeight(false);
			scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);

			Platform.runLater(() -> setCarouselPositions(false));
		}
	}

	/**
	 * foffset is the thumbnail's row index, used as the new carousel centre.
	 */
	private void handleThumbnailClick(Node cur, CDecodedImage cdi, int foffset, MouseEvent me) {
		// Ignores clicks on fully faded carousel images, which would otherwise grab clicks meant
		// for visible ones.
		if (cur.getOpacity() < 0.01) {
			return;
		}

		if (me.isPopupTrigger()
				|| (me.getClickCount() == 1 && me.getButton() == MouseButton.SECONDARY)) {
			boolean found = false;
			int count = table.getExpandedItemCount();
			// Selects the matching table row by object identity so the context menu acts on the
			// clicked image; no menu shows if the image is not among the expanded rows.
			for (int i = 0; i < count; i++) {
				if (table.getTreeItem(i).getValue().getCDImage() == cdi) {
					table.getSelectionModel().select(i);
					found = true;
					break;
				}
			}
			if (found) {
				ContextMenu rowMenu = createContextMenu();
				rowMenu.show(cur, me.getScreenX(), me.getScreenY());
			}

		} else {
			// A single click on a side image recentres the carousel; a double click opens the
			// image in any mode.
			if (me.getClickCount() == 1 && sort_carousel.isSelected() && carousel_pos != foffset) {
				carousel_pos = foffset;
				setCarouselPositions(true);
			}

			if (me.getClickCount() >= 2) {
				openImage(cdi, "FilesPanel_previewImage");
			}
		}
	}

	/**
	 * Returns a grid thumbnail to scale 1 over 50 ms; carousel scales belong to
	 * setCarouselPositions and are left alone.
	 */
	private void resetThumbnailScale(VBox image, MouseEvent me) {
		if (sort_carousel.isSelected())
			return;

		double scale = 1;
		Timeline timeline = new Timeline();
		KeyFrame key = new KeyFrame(Duration.millis(50),
				new KeyValue(image.scaleXProperty(), scale, Interpolator.EASE_IN),
				new KeyValue(image.scaleYProperty(), scale, Interpolator.EASE_IN));
		timeline.getKeyFrames().add(key);
		timeline.play();
	}

	/**
	 * Indexed directly by getImageSortType, so every sort type value must be a valid index into
	 * this array.
	 */
	volatile Label[] sort_type_labels;
	volatile Separator[] sort_type_separators;

}
