/*
 * Shows a patient's images as a tree table with a carousel view, date and tooth filters, import
 * buttons and a per-row context menu. Date filtering works through the denied_dates list, and
 * every change to it is followed by a rebuild of the image list. The table and the carousel share
 * carousel_pos, so sorting the table moves the carousel to the selected row. JavaFX nodes are only
 * touched on the FX thread through Platform.runLater. Opening, moving and 3D or SmileDesign
 * actions are handed to the Swing event thread with SwingUtilities.invokeLater.
 */
package vallanix.patient;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Optional;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.SortEvent;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Duration;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxCommandKey;
import belsatec.imodule.RxCommandKey;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.FxTools;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.IIntraNavigatorListener;
import belsatec.ui.ToothRangePanelFx;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.ImgContext;

import solmetra.iclient.IPatientModule;
import solmetra.types.CPatient;
import solmetra.types.CUser;

@SuppressWarnings("rawtypes")
public class FilesPanelFx implements IIntraNavigatorListener, IImageLoadListener {

	/**
	 * Immutable holder for one toolbar button's icons, tooltip, title, tracking text and the
	 * command keys run on click; the varargs commands array is stored as passed.
	 */
	public static class ButtonIngredients {
		private String iconStr;
		private String selectedIconStr;
		private String toolTip;
		private String textTitle;
		private String textForTracking;
		private IRxCommandKey[] commands;

		public ButtonIngredients(String iconStr, String selectedIconStr, String toolTip, String textTitle, String textForTrackign, IRxCommandKey... commands) {
			this.iconStr = iconStr;
			this.selectedIconStr = selectedIconStr;
			this.toolTip = toolTip;
			this.textTitle = textTitle;
			this.textForTracking = textForTrackign;
			this.commands = commands;
		}

		public String getIconStr() {
			return iconStr;
		}

		public String getSelectedIconStr() {
			return selectedIconStr;
		}

		public String getToolTip() {
			return toolTip;
		}

		public String getTextTitle() {
			return textTitle;
		}

		public String getTextForTracking() {
			return textForTracking;
		}

		public IRxCommandKey[] getCommands() {
			return commands;
		}
	}

	IRxApplication m_App;
	TreeTableView<IImage> table;
	VBox calendarPanel;
	HBox filter_buttons_2;
	HBox carousel_date_hbox;
	HBox tooth_filter_hbox;
	VBox tooth_filter_carousel_vbox;
	VBox date_filter_box;
	VBox filter_buttons;
	ToothRangePanelFx m_ToothRangePanel;
	ToggleButton date_filter;
	SplitPane sp;
	ToggleButton sort_carousel;
	HBox module_content;
	Node m_ToolBar;

	/**
	 * Dates whose images are hidden by the date filter; an empty list hides nothing, and the
	 * toggle handlers check contains first so a date is never stored twice.
	 */
	LinkedList<Integer> denied_dates = new LinkedList<Integer>();

	/**
	 * Index of the carousel's current image, clamped to 0 through carousel_pos_max - 1 by
	 * scrolling; -1 means no position has been set yet.
	 */
	int carousel_pos = -1;
	int carousel_pos_max = -1;

	/**
	 * Volatile because the scroll waiter thread polls it outside the FX thread and must see the FX
	 * thread's writes.
	 */
	volatile boolean animation_running = false;

	private void animateThumbnailScale(VBox image, MouseEvent me) {

		// Hover zoom is skipped while the carousel layout is active, so it does not fight the
		// carousel's own positioning.
		if (sort_carousel.isSelected()) {
			return;
		}

		// A 50 ms ease-in timeline grows the thumbnail to 105% on both axes at once.
		double scale = 1.05;

		Timeline timeline = new Timeline();
		KeyFrame key = new KeyFrame(Duration.millis(50), new KeyValue(image.scaleXProperty(), scale, Interpolator.EASE_IN),
				new KeyValue(image.scaleYProperty(), scale, Interpolator.EASE_IN));

		timeline.getKeyFrames().add(key);

		timeline.play();
	}

	private void onTableDoubleClick(MouseEvent me) {
		// Right-click popup triggers and single clicks are ignored; only a second or later click
		// opens the selected image, tagged with the table as its source.
		if (me.isPopupTrigger()) {
			return;
		}
		if (me.getClickCount() < 2) {
			return;
		}
		TreeItem<IImage> sel = table.getSelectionModel().getSelectedItem();
		if (sel != null) {
			CDecodedImage cdi = sel.getValue().m_CDImage;
			openImage(cdi, "FilesPanel_table");
		}
	}

	private void onTableSort(SortEvent e) {
		TreeItem<IImage> sel = table.getSelectionModel().getSelectedItem();
		// Deferred so the sort has finished and getRow returns the selected item's new index; if
		// nothing is selected getRow yields -1 and nothing changes.
		Platform.runLater(() -> {
			int row = table.getRow(sel);
			if (row >= 0) {
				carousel_pos = row;
				setCarouselImages();
				setCarouselPositions(false);
				table.getSelectionModel().select(sel);
				// Scrolling is deferred one more pulse so it runs after the reselection and
				// carousel relayout, and any exception from it is swallowed.
				Platform.runLater(() -> {
					try {
						table.scrollTo(row);
					} catch (Exception ex) {
					}
				});
			}
		});
	}

	private void onCarouselScroll(ScrollEvent se) {
		// Only vertical scroll events in carousel mode move the carousel.
		if (sort_carousel.isSelected() && (se.getEventType() == ScrollEvent.SCROLL)) {
			int lastpos = carousel_pos;
			double dy = se.getDeltaY();
			// Deltas under 10 pixels are ignored so that small trackpad jitter does not step the
			// carousel.
			if (Math.abs(dy) < 10) {
				return;
			}
			// Scrolling up steps back and scrolling down steps forward, clamped at both ends; with
			// carousel_pos_max 5 and position 4, scrolling down gives 5, which is reset to 4, so
			// lastpos equals the position and no relayout happens.
			if (dy > 0) {
				carousel_pos--;
				if (carousel_pos < 0) {
					carousel_pos = 0;
				}
			} else {
				carousel_pos++;
				if (carousel_pos >= carousel_pos_max) {
					carousel_pos = carousel_pos_max - 1;
				}
			}
			if (lastpos != carousel_pos) {
				// If an animation is still playing, a background thread checks animation_running
				// every 150 ms and then posts the relayout back to the FX thread, so the FX thread
				// itself is never blocked.
				if (animation_running) {
					Runnable waiter = () -> {
						while (animation_running) {
							// Wait until the running animation has finished
							try {
								Thread.sleep(150);
							} catch (InterruptedException e1) {
							}
						}
						Platform.runLater(() -> {
							setCarouselPositions(true);
						});
					};
					Thread waiterThread = new Thread(waiter);
					waiterThread.start();
				} else {
					setCarouselPositions(true);
				}
			}
		}

	}

	private void onSelectAllDatesToggled(ActionEvent e) {
		// The master checkbox's new state is pushed to every checkbox found inside each HBox row
		// of date_filter_box.
		boolean allSelected = ((CheckBox) e.getTarget()).isSelected();

		for (Node nod : date_filter_box.getChildren()) {

			HBox nodBox = (HBox) nod;

			for (Node hboxChild : nodBox.getChildren()) {

				if (hboxChild instanceof CheckBox) {

					CheckBox hboxCheckBox = (CheckBox) hboxChild;
					hboxCheckBox.setSelected(allSelected);
					// fire() runs each box's own action handler, so denied_dates is updated the
					// same way as by a manual click.
					hboxCheckBox.fire();
				}
			}
		}

	}

	private void onDateGroupToggled(CheckBox dateCheckBox, LinkedList sorted_dates, ActionEvent e) {
		// Checking a group removes all of its dates from the denied list, and unchecking adds any
		// that are missing; d is an Integer, so remove(Object) is chosen rather than remove(int
		// index).
		if (dateCheckBox.isSelected()) {
			for (Integer d : (LinkedList<Integer>) sorted_dates) {
				if (denied_dates.contains(d)) {
					denied_dates.remove(d);
				}
			}
		} else {
			for (Integer d : (LinkedList<Integer>) sorted_dates) {
				if (!denied_dates.contains(d)) {
					denied_dates.add(d);
				}
			}
		}
		updateImageList();

	}

	private void onDateToggled(Integer date, ActionEvent e) {
		// Flips one date's membership in the denied list; because date is an Integer, remove drops
		// that value and not the element at that index.
		if (!denied_dates.contains(date)) {
			denied_dates.add(date);
		} else {
			denied_dates.remove(date);
		}
		updateImageList();
	}

	private void onAttachmentsImport(ActionEvent e) {
		twoDeeAction(m_App, ResBase.L_ATTACHMENTS, false);
	}

	private void onDicomDirImport(ActionEvent e) {
		FilesPanelFx.twoDeeAction(m_App, ResImg.L_TB_H_DICOMDIR_IMPORT, true);
	}

	private void onCadCamImport(ActionEvent e) {
		cadCamImportAction(m_App, ResBase.L_CAD_CAM_IMPORT);
	}

	private void on3DImport(ActionEvent e) {
		executeRxCommands(RxCommandKey.OPEN_3D_MODULE, RxCommandKey.Module3D.IMPORT);
	}

	private void onSmileDesignImport(ActionEvent e) {
		smileDesignImport(m_App);
	}

	private void onImageImport(ActionEvent e) {
		twoDeeAction(m_App, ResImg.L_TB_H_IMPORT_IMAGE, true);
	}

	private void onToolBarHeightChanged(FxTools.ShadowCard card, ObservableValue observable, Number oldValue, Number newValue) {
		// Deferred so the toolbar's height has been laid out; the card and its shadow get both
		// preferred and maximum height equal to the toolbar's current height, not the reported new
		// value.
		Platform.runLater(() -> {
			card.m_Card.setPrefHeight(((HBox) m_ToolBar).getHeight());
			card.m_Card.setMaxHeight(((HBox) m_ToolBar).getHeight());
			card.m_CardShadow.setPrefHeight(((HBox) m_ToolBar).getHeight());
			card.m_CardShadow.setMaxHeight(((HBox) m_ToolBar).getHeight());
		});
	}

	private void onCadCamCapture(ButtonIngredients bi, MouseEvent e) {
		cadcamCapture(m_App, bi.getTextTitle());
	}

	private void onButtonCommands(ButtonIngredients bi, MouseEvent e) {
		executeRxCommands(bi.getCommands());
	}

	private void onToolButtonAction(Button button, MouseEvent e) {
		twoDeeAction(m_App, button.getUserData(), true);
	}

	private void onExportClick(MouseEvent e) {
		onExport();
	}

	private void onImportClick(MouseEvent e) {
		onImport();
	}

	private void onFilterFadeFinished(double targetOpacity, ActionEvent e) {
		// The secondary filter buttons are only removed once a fade-out reaches opacity 0; a
		// fade-in to any other value leaves them in place.
		if (targetOpacity == 0) {
			filter_buttons.getChildren().remove(filter_buttons_2);
		}
	}

	private void onMoveImage(ActionEvent e) {
		// Does nothing without a selection, so getSelectedItem below is never null.
		if (table.getSelectionModel().getSelectedIndex() < 0) {
			return;
		}
		IImage iimage = table.getSelectionModel().getSelectedItem().getValue();
		IImagingServices xray = (IImagingServices) m_App.getServiceProvider(IImagingServices.class);
		CDecodedImage cdi = iimage.m_CDImage;
		ArrayList<CDecodedImage> ilist;
		// A stacked image is moved as its whole stack; otherwise a one-element list is built, so
		// moveImage always gets a list.
		if (cdi.getStackedImages() != null) {
			ilist = cdi.getStackedImages();
		} else {
			ilist = new ArrayList<CDecodedImage>();
			ilist.add(cdi);
		}
		// The move runs on the Swing thread; the list was built on the FX thread beforehand.
		SwingUtilities.invokeLater(() -> {
			xray.moveImage(null, ilist);
		});
	}

	private void onAssignPhoto(ActionEvent e) {
		if (table.getSelectionModel().getSelectedIndex() < 0) {
			return;
		}
		IImage iimage = table.getSelectionModel().getSelectedItem().getValue();
		CUser user = m_App.getCurrentUser();
		CPatient patient = m_App.getCurrentPatient();
		IImagingProxy imagingProxy = m_App.getImagingProxy();
		IImagingServices xray = (IImagingServices) m_App.getServiceProvider(IImagingServices.class);
		ImgContext context = xray.getImageContext();
		CDecodedImage cd = iimage.m_CDImage;
		// After the photo is assigned, the current patient is updated through the patient module.
		ImageTools.assignPhoto(cd, imagingProxy, context, user);
		IPatientModule patMod = (IPatientModule) m_App.getServiceProvider(IPatientModule.class);
		patMod.updatePatient(patient);
	}

	private void onEditComment(ActionEvent e) {
		if (table.getSelectionModel().getSelectedIndex() < 0) {
			return;
		}
		IImage iimage = table.getSelectionModel().getSelectedItem().getValue();
		// The comment starts from string attribute 2 of the image, but when the image type equals
		// 9999 it is taken from the linked study's comment instead.
		String existing = iimage.getCDImage().getCImage().getStringAttrib(2);
		if (iimage.getCDImage().getCImage().getImageType() == 9999) {
			existing = iimage.getCDImage().getThumbnailLinkedStudy().getStudy().getStudyComment();
		}
		TextInputDialog edit = new TextInputDialog(existing);
		edit.setTitle("Romexis");
		edit.setHeaderText(ResImg.L_SET_COMMENT);
		edit.setContentText(ResImg.L_COMMENTS);
		// The dialog is owned by the panel's window, and showAndWait blocks until it is closed;
		// cancelling leaves result empty and changes nothing.
		edit.initOwner(module_content.getScene().getWindow());

		edit.setGraphic(null); // remove the dialog 'question' image

		Optional<String> result = edit.showAndWait();

		result.ifPresent((String comment) -> {
			String t = updateImageComment(iimage.getCDImage(), comment);
			// A null result from updateImageComment leaves the row unchanged; otherwise the row's
			// comment is set and a valueChangedEvent is fired on the selected TreeItem so the
			// table re-reads the cell values.
			if (t != null) {
				iimage.setComment(t);
				TreeItem.TreeModificationEvent<IImage> event = new TreeItem.TreeModificationEvent(TreeItem.valueChangedEvent(), table.getSelectionModel().getSelectedItem());
				Event.fireEvent(table.getSelectionModel().getSelectedItem(), event);
			}
		});
	}

	private void on3DOpen(ActionEvent e) {
		if (table.getSelectionModel().getSelectedIndex() < 0) {
			return;
		}
		IImage iimage = table.getSelectionModel().getSelectedItem().getValue();
		// Opening runs on the Swing thread with a params array of the image and the module name,
		// and the open is then reported to usage tracking with the image type and the context-menu
		// source.
		SwingUtilities.invokeLater(() -> {
			CDecodedImage cdi = iimage.m_CDImage;
			Object params[] = { cdi, "3D" };
			m_App.openImage(params);
			UsageTrackingTools.imageOpened(((CDecodedImage) params[0]).getImageType(), "Files_right_click_menu");
		});
	}

	private void onSmileDesignOpen(ActionEvent e) {
		if (table.getSelectionModel().getSelectedIndex() < 0) {
			return;
		}
		IImage iimage = table.getSelectionModel().getSelectedItem().getValue();
		SwingUtilities.invokeLater(() -> {
			CDecodedImage cdi = iimage.m_CDImage;
			Object params[] = { cdi, "SmileDesign" };
			m_App.openImage(params);
			UsageTrackingTools.imageOpened(((CDecodedImage) params[0]).getImageType(), "Files_right_click_menu");
		});
	}

	private void onInactivate(ActionEvent e) {
		if (table.getSelectionModel().getSelectedIndex() < 0) {
			return;
		}
		IImage iimage = table.getSelectionModel().getSelectedItem().getValue();
		inactivate(iimage.m_CDImage);
	}

	private void onOpenImage(ActionEvent e) {
		if (table.getSelectionModel().getSelectedIndex() < 0) {
			return;
		}
		TreeItem<IImage> titem = table.getSelectionModel().getSelectedItem();
		IImage iimage = titem.getValue();
		CDecodedImage cdi = iimage.m_CDImage;
		SwingUtilities.invokeLater(() -> {
			openImage(cdi, "Files_right_click_menu");
		});
	}

	private static void removeToothFilterHbox(VBox tooth_filter_carousel_vbox, HBox tooth_filter_hbox, ActionEvent event) {
		tooth_filter_carousel_vbox.getChildren().remove(tooth_filter_hbox);
	}

	/**
	 * Moves the first divider down by the tooth range panel's height as a fraction of the split
	 * pane; for example, start 0.3 with a 60 px panel in a 600 px pane gives 0.4.
	 */
	private void adjustDividerPosition(double startPos, ActionEvent event) {

		((SplitPane.Divider) sp.getDividers().get(0)).positionProperty().set(startPos + m_ToothRangePanel.getHeight() / sp.getHeight());

	}

	private void onToothFilterAction(ActionEvent e) {
		onToothFilterStateChange(tooth_filter_hbox, tooth_filter_carousel_vbox);
	}

	private void onDateFilterAction(ActionEvent e) {
		// Showing or hiding the calendar changes the carousel's width, so carousel positions are
		// recalculated on the next pulse.
		if (date_filter.isSelected()) {
			carousel_date_hbox.getChildren().add(calendarPanel);
		} else {
			carousel_date_hbox.getChildren().remove(calendarPanel);
		}
		Platform.runLater(() -> {
			setCarouselPositions(true);
		});
	}

	/**
	 * Cell value factories wrap one IImage getter each in a new property, so a cell only shows a
	 * changed value when the table re-reads it.
	 */
	private static ObservableValue infoCellValue(TreeTableColumn.CellDataFeatures param) {
		return new ReadOnlyStringWrapper(((IImage) param.getValue().getValue()).getInfo());
	}

	private static ObservableValue diagCellValue(TreeTableColumn.CellDataFeatures param) {
		return new ReadOnlyStringWrapper(((IImage) param.getValue().getValue()).getDiag());
	}

	private static ObservableValue evalCellValue(TreeTableColumn.CellDataFeatures param) {
		return new ReadOnlyStringWrapper(((IImage) param.getValue().getValue()).getEval());
	}

	private static ObservableValue toothSitesCellValue(TreeTableColumn.CellDataFeatures param) {
		return new ReadOnlyStringWrapper(((IImage) param.getValue().getValue()).getToothSites());
	}

	private static ObservableValue commentCellValue(TreeTableColumn.CellDataFeatures param) {
		return new ReadOnlyStringWrapper(((IImage) param.getValue().getValue()).getComment());
	}

	private static ObservableValue updDateCellValue(TreeTableColumn.CellDataFeatures param) {
		return new SimpleObjectProperty(((IImage) param.getValue().getValue()).getUpdDate());
	}

	private static ObservableValue expDateCellValue(TreeTableColumn.CellDataFeatures param) {
		return new SimpleObjectProperty(((IImage) param.getValue().getValue()).getExpDate());
	}

	private static ObservableValue imageCellValue(TreeTableColumn.CellDataFeatures param) {
		return new ReadOnlyStringWrapper(((IImage) param.getValue().getValue()).getImage());
	}

	private TreeTableRow createTableRow(TreeTableView tableView) {

		TreeTableRow<IImage> row = new TreeTableRow<IImage>();
		ContextMenu rowMenu = createContextMenu();

		// only display context menu for non-null items:
		row.contextMenuProperty().bind(Bindings.when(Bindings.isNotNull(row.itemProperty())).then(rowMenu).otherwise((ContextMenu) null));

		// disable double click to expand rows,
		// it's just used for opening an image in this implementation
		row.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
			consumeDoubleClick((MouseEvent) event);
		});

		return row;
	}

	private static void consumeDoubleClick(MouseEvent e) {
		// Even click counts of the primary button (2, 4, …) are consumed, while a triple click
		// passes through.
		if (e.getClickCount() % 2 == 0 && e.getButton().equals(MouseButton.PRIMARY)) {
			e.consume();
		}
	}

	private void onResetFilters(ActionEvent e) {
		// Filters are reset first, and the list is then filtered again so the view matches the
		// cleared state.
		resetFilters();
		filterImageList();

	}

}
