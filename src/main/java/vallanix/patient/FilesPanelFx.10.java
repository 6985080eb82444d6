/*
 * Backs a patient files panel that shows image records in a tree table and offers a settings popup
 * for sort order, thumbnail size and view grouping. The popup writes its choices into shared
 * fields (sort_ascending, sort_unjustified, m_ThumbnailGrouping and the static thumbnail sizes)
 * and applies them through setCarouselPositions. The same choices can then be saved as user
 * settings. A separate popup shows person details, and refreshPatientInfo copies patient
 * attributes into the comment and free-access controls. Nested types supply button data, a tree
 * item whose children follow a predicate, and the row model IImage.
 */
package vallanix.patient;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Slider;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableColumn.SortType;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;
import javafx.stage.WindowEvent;

import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxCommandKey;
import belsatec.res.AdmText;
import belsatec.res.ResBase;
import belsatec.tools.FxTools;
import belsatec.ui.IIntraNavigatorListener;
import ralradex.types.RxSettings;
import sellemex.iclient.IImageLoadListener;
import sellemex.types.CDecodedImage;
import solmetra.types.CPatient;

public class FilesPanelFx implements IIntraNavigatorListener, IImageLoadListener
{

	
		
	IRxApplication m_App;
	
	
	/**
	 * The popup reads this column's sort type to preselect its sort order and writes the type back
	 * when the selection changes, so the column must be set before the popup opens.
	 */
	TreeTableColumn <IImage, LocalDateTime> expDateCol;
	
	TextArea comments;
	CheckBox freeAccess;
	
	/**
	 * Kept so that showPersonInfo can tell whether a person popup is already on screen.
	 */
	Popup m_PersonInfoPopup;
	
	/**
	 * The popup reads and saves the selected state of these toggles, so they must be created
	 * before showSettingsPopup or onSaveSettings runs.
	 */
	ToggleButton date_filter, tooth_filter;
	ToggleButton sort_carousel, sort_category, sort_tiles;
	/**
	 * Replaced by new buttons each time the settings popup opens; onSaveSettings reads whichever
	 * pair was created last.
	 */
	ToggleButton m_SortByDate, m_JustifiedView;
	Popup settings_popup;
	boolean sort_ascending = false;
	/**
	 * True means date ordering and false means justified layout; it is kept in step with
	 * m_ThumbnailGrouping (0 or 1) by the two toggle handlers.
	 */
	boolean sort_unjustified = true;
	/**
	 * Static, so the slider range and the current size are shared by every panel instance; the
	 * slider keeps m_ThumbnailSize between 100 and 300.
	 */
	public static int m_ThumbnailSizeMin = 100;
	public static int m_ThumbnailSize = 150;
	public static int m_ThumbnailSizeMax = 300;
	int personId = 0;
	int m_ThumbnailGrouping = 0;
	HBox module_content;
	CPatient m_CPatient;
	

	/**
	 * Show the settings menu
	 */
	private void showSettingsPopup(ToggleButton settings, ActionEvent ae) 
	{
		// Converts the button's local top-left corner to screen coordinates so the popup can open
		// over the button.
		Bounds local = settings.getBoundsInLocal();
		Point2D loca = settings.localToScreen(local.getMinX(), local.getMinY());

		settings_popup = new Popup();
		settings_popup.setAutoHide(true);
		

		settings_popup.setX(loca.getX());
		settings_popup.setY(loca.getY());

		ImageView imageView_wrench = FxTools.createImageView("i_browser_settings_primary.png");
		
		ComboBox <String> sortOps = new ComboBox();
		List <String> list = new ArrayList<>();
		list.add(ResBase.L_SORT_BY_TIME_DESCENDING);
		list.add(ResBase.L_SORT_BY_TIME_ASCENDING);
		ObservableList <String> items = FXCollections.observableList(list); 
		sortOps.setItems(items);
		// Index 0 of the combo box means descending and index 1 means ascending, so an ascending
		// column preselects 1.
		int index = expDateCol.getSortType() == SortType.ASCENDING ? 1 : 0;
		sortOps.getSelectionModel().select(index);
		
		sortOps.setStyle("-fx-border-color:transparent;-fx-background-color:transparent;");
		Button buttonSearch = FxTools.createImageButton("i_calendar_primary.png", "i_calendar_selected.png");
		buttonSearch.setStyle("-fx-padding:6 6 0 0;");
		HBox patient_search_box = new HBox(0,sortOps, buttonSearch);
		patient_search_box.setStyle("-fx-border-color:dark-54;-fx-border-radius:2;");
		sortOps.setPrefWidth(220);
		// Choosing index 1 sets sort_ascending and turns the column to ASCENDING; any other index
		// gives DESCENDING. The layout is refreshed first unless carousel mode is active.
		sortOps.getSelectionModel().selectedIndexProperty().addListener((InvalidationListener) e -> {
			if(sortOps.getSelectionModel().getSelectedIndex() == 0)
				sort_ascending = false;
			else
				sort_ascending = true;
			if(!sort_carousel.isSelected())
				setCarouselPositions(false);
			expDateCol.setSortType(sort_ascending?SortType.ASCENDING:SortType.DESCENDING);
		});
			
			
		ImageView imageView_smaller = FxTools.createImageView("i_thumpnail-small.png");
		ImageView imageView_bigger = FxTools.createImageView("i_thumpnail-big.png");
		Slider thumb_size = new Slider();
		thumb_size.setMin(m_ThumbnailSizeMin);
		thumb_size.setMax(m_ThumbnailSizeMax);
		thumb_size.setValue(m_ThumbnailSize);
		thumb_size.valueProperty().addListener((InvalidationListener) e -> {
			// The cast truncates the slider value, for example 187.6 becomes a thumbnail size of
			// 187.
			m_ThumbnailSize = (int) thumb_size.getValue();
			setCarouselPositions(false, true);
		});

		HBox.setHgrow(thumb_size, Priority.ALWAYS);

		HBox thumb_size_box = new HBox(8, imageView_smaller, thumb_size, imageView_bigger);
		

		m_SortByDate = FxTools.createImageRadioButton("i_sort_by-date_primary.png", "i_sort_by-date_selected.png");
		m_JustifiedView = FxTools.createImageRadioButton("i_sort_justify_primary.png", "i_sort_justify_selected.png");
		m_SortByDate.getStyleClass().clear();
		m_JustifiedView.getStyleClass().clear();
		m_SortByDate.getStyleClass().add("toggle-button-left-pill");
		m_JustifiedView.getStyleClass().add("toggle-button-right-pill");
		m_SortByDate.setOnAction(event -> onSortByDateAction((ActionEvent) event));
		m_JustifiedView.setOnAction(event -> onJustifiedViewAction((ActionEvent) event));
		
		ToggleGroup g2 = new ToggleGroup();
		m_SortByDate.setToggleGroup(g2);
		m_JustifiedView.setToggleGroup(g2);
		
		// The thumbnail size cannot be changed in carousel mode.
		if(sort_carousel.isSelected())
		{
				thumb_size.setDisable(true);
		}
		// In carousel or category mode the grouping toggles are disabled but still show the
		// current sort_unjustified state.
		if(sort_carousel.isSelected() || sort_category.isSelected())
		{
			m_SortByDate.setDisable(true);
			m_JustifiedView.setDisable(true);
			if(sort_unjustified)
				m_SortByDate.setSelected(true);
			else
				m_JustifiedView.setSelected(true);
		}
		// In tiles mode the toggles follow m_ThumbnailGrouping, and sort_unjustified is brought
		// back in line with it: 0 selects sort by date, anything else selects justified view.
		if(sort_tiles.isSelected())
		{
			if(m_ThumbnailGrouping == 0)
			{
					m_SortByDate.setSelected(true);
					sort_unjustified = true;
			}
			else
			{
				m_JustifiedView.setSelected(true);
				sort_unjustified = false;
			}
		}
		
		// Applies the state synced above before the popup is shown.
		setCarouselPositions(false);
		
		Button saveSettingsButton = new Button();
		saveSettingsButton.setText(AdmText.B_FILE_MODULE_SAVE_SETTINGS);		
		saveSettingsButton.setPrefSize(128, 32);
		saveSettingsButton.setOnAction(event -> onSaveSettings(sortOps,(ActionEvent) event));
			
		HBox sort_box = new HBox(0, m_SortByDate, m_JustifiedView);
		
		HBox buttonsWithMargin = new HBox(15, sort_box, saveSettingsButton);
		
		VBox side_content = new VBox(16, patient_search_box, thumb_size_box, buttonsWithMargin);
		
		HBox content = new HBox(8, imageView_wrench, side_content);
		content.setPrefSize(304, 152);
		settings_popup.getContent().add(content);
		content.setStyle("-fx-padding:7 7 8 12;-fx-background-color:white;"
				+ "-fx-background-radius:4;-fx-border-color:dark-54;-fx-border-radius:4;"
				+ "-fx-effect: dropshadow(two-pass-box, rgba(57, 93, 157, 0.19), 21, 0.0, 7, 6);"); 
		
		// These coordinates override the earlier setX and setY calls, placing the popup 6 pixels
		// left of and 7 pixels above the button's corner.
		settings_popup.show(settings, loca.getX()-6, loca.getY()-7);
		
		imageView_wrench.setOnMouseClicked(event -> onWrenchClicked((MouseEvent) event));
		// Deselects the settings toggle when the popup hides for any reason, including auto-hide,
		// so the toggle always matches the popup's visibility.
		settings_popup.setOnHidden((WindowEvent event) -> onSettingsHidden(settings, (WindowEvent) event));
		sortOps.requestFocus();
	}
	
	/**
	 * Static because it only touches the toggle that it is passed.
	 */
	private static void onSettingsHidden(ToggleButton settings, WindowEvent e) 
	{
		settings.setSelected(false);
	}

	private void onWrenchClicked(MouseEvent me) 
	{
		settings_popup.hide();
	}

	/**
	 * Saves nothing when no user is logged in. The values follow the key order. View mode is 0 for
	 * carousel, 1 for category and 2 for tiles. Grouping is 0 when sort by date is selected,
	 * otherwise 1. The two filters are 1 when selected. Sort order is 0 only for combo index 0,
	 * which is descending.
	 */
	private void onSaveSettings(ComboBox sortOps,ActionEvent e) 
	{
		if ( m_App.getCurrentUser() != null ) 
		{
			// user setting keys: thumbnail size, view mode, grouping, tooth filter, date filter, sort order
			int[] settingKeys = {	2800, 
					2801,
					2802,
					2803,
					2804,
					2805 }; 

			Object[] settingValues = {	(Integer)(m_ThumbnailSize),
					(Integer)(sort_carousel.isSelected() ? 0 : sort_category.isSelected() ? 1 : 2),
					(Integer)(m_SortByDate.isSelected() ? 0 : 1),
					(Integer)(tooth_filter.isSelected() ? 1 : 0),
					(Integer)(date_filter.isSelected() ? 1 : 0),
					(Integer)(sortOps.getSelectionModel().getSelectedIndex()==0 ? 0 : 1)
			}; 


			// Settings are stored against personId together with the application's base proxy.
			RxSettings.insertOrUpdateUserSpecificSettingToGlobalSettings( settingKeys, settingValues, personId, m_App.getBaseProxy());
		}
	}

	/**
	 * Because the toggle group allows deselection, clearing this button only sets sort_unjustified
	 * back to true and leaves m_ThumbnailGrouping unchanged.
	 */
	private void onJustifiedViewAction(ActionEvent e)
	{
		if(m_JustifiedView.isSelected())
		{
			sort_unjustified = false;
			m_ThumbnailGrouping = 1;
		}
		else
			sort_unjustified = true;
		setCarouselPositions(false);
	}
	
	/**
	 * Mirror of onJustifiedViewAction. Selecting this button sets grouping 0, and deselecting it
	 * only clears sort_unjustified.
	 */
	private void onSortByDateAction(ActionEvent e)
	{
		if(m_SortByDate.isSelected())
		{
			sort_unjustified = true;
			m_ThumbnailGrouping = 0;
		}
		else
			sort_unjustified = false;
		setCarouselPositions(false);
	}

	/**
	 * Passes the mouse event to the handler only when the box's "Romexis.VBox.Maximized" property
	 * is false.
	 */
	private static void forwardMouseIfNotMaximized2( VBox box, EventHandler handler,
			MouseEvent e )
	{
		Boolean maxed = (Boolean)box.getProperties().get("Romexis.VBox.Maximized");
		if ( !maxed ) {
			handler.handle(e);
		}
	}

	private static void forwardMouseIfNotMaximized( VBox box, EventHandler handler,
			MouseEvent e )
	{
		Boolean maxed = (Boolean)box.getProperties().get("Romexis.VBox.Maximized");
		if ( !maxed ) {
			handler.handle(e);
		}
	}

	/**
	 * Does nothing when no patient is set. A null comment attribute clears the text area, and a
	 * null or zero free-access value unchecks the box.
	 */
	private void refreshPatientInfo(ActionEvent e) 
	{
	
	
	if ( m_CPatient != null ) 
		{
			// attribute 31: patient comments
			String com = m_CPatient.getAttribString(31);
			if ( com != null )
				comments.setText(com);
			else
				comments.setText("");	
			
		// attribute 32: free access flag
		Integer fa = m_CPatient.getAttribInteger(32);
		freeAccess.setSelected(fa!=null && fa != 0);
		}
	}

	private void showPersonInfo(ActionEvent ae) 
	{
		// Prevents a second person popup from opening while one is already showing.
		if ( m_PersonInfoPopup != null && m_PersonInfoPopup.isShowing() ) 
			return;

		m_PersonInfoPopup = new Popup();

		PersonInfoFx info = new PersonInfoFx( m_PersonInfoPopup, m_App, m_CPatient );

		m_PersonInfoPopup.getContent().add( info );
		m_PersonInfoPopup.setWidth( 960 );
		m_PersonInfoPopup.setHeight( 800 );

		// The popup opens 300 pixels right of and 100 pixels below the top-left corner of
		// module_content on screen.
		Bounds bounds = module_content.getBoundsInLocal();
		Bounds screenBounds = module_content.localToScreen(bounds);

		m_PersonInfoPopup.show( module_content, screenBounds.getMinX() + 300, screenBounds.getMinY() + 100 );
		m_PersonInfoPopup.onHiddenProperty().addListener( (InvalidationListener) e -> updatePatientImage( m_CPatient ) );
	}

	/**
	 * Immutable holder for the icon names, texts and command keys used to build a command button;
	 * the varargs array is kept as passed.
	 */
	public static class ButtonIngredients
	{
		private String iconStr;
		private String selectedIconStr;
		private String toolTip;
		private String textTitle;
		private String textForTracking;
		private IRxCommandKey[] commands;

		/**
		 * Constructs an instance to be used with buttons with commands.
		 * @param iconStr the name of the primary icon file
		 * @param selectedIconStr the name of the selected icon file
		 * @param toolTip the text to be used in the tooltip
		 * @param textTitle the title text
		 * @param textForTrackign the text used for tracking
		 * @param commands the command keys
		 */
		public ButtonIngredients( String iconStr, String selectedIconStr, String toolTip, String textTitle, String textForTrackign, IRxCommandKey... commands )
		{
			this.iconStr = iconStr;
			this.selectedIconStr = selectedIconStr;
			this.toolTip = toolTip;
			this.textTitle = textTitle;
			this.textForTracking = textForTrackign;
			this.commands = commands;
		}

		public String getIconStr()
		{
			return iconStr;
		}

		public String getSelectedIconStr()
		{
			return selectedIconStr;
		}

		public String getToolTip()
		{
			return toolTip;
		}

		public String getTextTitle()
		{
			return textTitle;
		}

		public String getTextForTracking()
		{
			return textForTracking;
		}

		public IRxCommandKey[] getCommands()
		{
			return commands;
		}
	} // ButtonIngredients


	/**
	 * Tree item whose visible children are a filtered view of getSourceChildren. Callers add
	 * children to the source list, and the predicate decides which of them appear.
	 */
	public class FilterableTreeItem<T> extends TreeItem<T> {
		 private final ObservableList<TreeItem<T>> sourceChildren = FXCollections.observableArrayList();
		 private final FilteredList<TreeItem<T>> filteredChildren = new FilteredList<>(
				 sourceChildren);
		 private final ObjectProperty<Predicate<T>> predicate = new SimpleObjectProperty<>();

		 @SuppressWarnings("unchecked")
		 public FilterableTreeItem(T value) {
			  super(value);

			  // The binding depends on predicate, so setting a new predicate rebuilds the filter
			  // and the list is filtered again.
			  filteredChildren.predicateProperty().bind(Bindings.createObjectBinding(() -> {
					 // Testing each child also passes the current predicate down to nested
					 // FilterableTreeItems, so a filter set on the root reaches every level.
					 // Children that have children of their own are always kept, and only leaves
					 // are tested. A null predicate keeps everything.
					 Predicate<TreeItem<T>> p = child -> {
						  // Set the predicate of child items to force filtering
						  if (child instanceof FilterableTreeItem) {
								((FilterableTreeItem<T>) child).predicateProperty().set(predicate.get());
						  }
						  // If there is no predicate, keep this tree item
						  if (predicate.get() == null) {
								return true;
						  }
						  // Leaf items are tested against the predicate
						  if (child.getChildren().isEmpty()) {
								return predicate.get().test(child.getValue());
						  }
						  // Items with children are kept
						  return true;
					 };
					 return p;
			  } , predicate));
			  // Mirror changes of the filtered list into the visible children
			  filteredChildren.addListener(c -> {
					while (c.next()) {
						 getChildren().removeAll(c.getRemoved());
						 getChildren().addAll(c.getAddedSubList());
					}
			  });
		 }

		 public ObservableList<TreeItem<T>> getSourceChildren() {
			  return sourceChildren;
		 }

		 public ObjectProperty<Predicate<T>> predicateProperty() {
			  return predicate;
		 }
	}

	/**
	 * Row model for the tree table, with each column value held in a JavaFX property.
	 */
	public static class IImage {

		private final SimpleStringProperty image;
		private final ObjectProperty<LocalDateTime> expDate;
		private final ObjectProperty<LocalDateTime> updDate;
		private final SimpleStringProperty comment;
		private final SimpleStringProperty toothSites;
		private final SimpleStringProperty eval;
		private final SimpleStringProperty diag;
		private final SimpleStringProperty info;
		private CDecodedImage m_CDImage;

		public CDecodedImage getCDImage() { return m_CDImage; }
		public void setCDImage( CDecodedImage cdimage ) { m_CDImage = cdimage; }

		/**
		 * Placeholder value for the tree's root row, whose image text is "root" and whose other
		 * values are empty.
		 */
		private IImage() {
			this.image = new SimpleStringProperty( "root" );
			this.expDate = new SimpleObjectProperty<>( this, "date", null );
			this.updDate = new SimpleObjectProperty<>( this, "date", null );
			this.comment = new SimpleStringProperty();
			this.toothSites = new SimpleStringProperty();
			this.eval = new SimpleStringProperty();
			this.diag = new SimpleStringProperty();
			this.info = new SimpleStringProperty();
		}

		private IImage(String lImage, LocalDateTime lExpDate, LocalDateTime lUpdDate, String lComment, String lToothSites, String lEval, String lDiag, String lInfo) {
			this.image = new SimpleStringProperty( lImage );
			this.expDate = new SimpleObjectProperty<>( this, "date", lExpDate );
			this.updDate = new SimpleObjectProperty<>( this, "date", lUpdDate );
			// Each line break becomes one space, and "\r\n" counts as a single break because it is
			// tried first in the pattern, so "a\r\nb" becomes "a b".
			String filteredComment = lComment != null ? lComment.replaceAll("\\r\\n|\\r|\\n", " ") : null;
			this.comment = new SimpleStringProperty( filteredComment );
			this.toothSites = new SimpleStringProperty( lToothSites );
			this.eval = new SimpleStringProperty( lEval );
			this.diag = new SimpleStringProperty( lDiag );
			this.info = new SimpleStringProperty( lInfo );
		
		}

		/**
		 * Copies the text and date values into new properties; the decoded image field is not set
		 * by this constructor.
		 */
		private IImage(IImage in) {
			this.image = new SimpleStringProperty( in.getImage() );
			this.expDate = new SimpleObjectProperty<>( this, "date", in.getExpDate() );
			this.updDate = new SimpleObjectProperty<>( this, "date", in.getUpdDate() );
			this.comment = new SimpleStringProperty( in.getComment() );
			this.toothSites = new SimpleStringProperty( in.getToothSites() );
			this.eval = new SimpleStringProperty( in.getEval() );
			this.diag = new SimpleStringProperty( in.getDiag() );
			this.info = new SimpleStringProperty( in.getInfo() );
		}

		public String getImage() {
			return image.get();
		}

		public void setImage(String fImage) {
			this.image.set(fImage);
		}

		public LocalDateTime getExpDate() {
			return expDate.get();
		}

		public void setExpDate(LocalDateTime fDate) {
			expDate.set(fDate);
		}

		public LocalDateTime getUpdDate() {
			return updDate.get();
		}

		public void setUpdDate(LocalDateTime fDate) {
			updDate.set(fDate);
		}

		public String getComment() {
			return comment.get();
		}

		public void setComment(String lName) {
			comment.set(lName);
		}

		public String getToothSites() {
			return toothSites.get();
		}

		public void setToothSites(String fName) {
			toothSites.set(fName);
		}

		public String getInfo() {
			return info.get();
		}

		public void setInfo(String fInfo) {
			info.set(fInfo);
		}

		public String getEval() {
			return eval.get();
		}

		public void setEval(String fName) {
			eval.set(fName);
		}

		public String getDiag() {
			return diag.get();
		}

		public void setDiag(String fName) {
			diag.set(fName);
		}

	} // IImage
	
	
	

} // FilesPanelFx
