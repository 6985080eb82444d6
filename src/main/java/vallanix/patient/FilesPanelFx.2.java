/*
 * Builds the patient files view: two cards on the left for personal information and registration
 * comments, which collapse and expand together, and a browser card on the right with sort and view
 * toggles, category and image-type filters, tooth and date filter buttons, a carousel area above a
 * tree table of images. createPanel first loads the per-user preference array and uses it to
 * preselect the view toggle, thumbnail size, grouping flag, filter toggles and the exposure date
 * sort direction, before any handler is attached. One mouse handler switches both left cards
 * between a 360 px and an 80 px width, using a property on the personal information box as the
 * only record of the state, and stores the choice through the hiding setting. Every filter toggle
 * runs filterImageList, every view toggle runs onViewModeChange, and the method ends by
 * registering this object as an image load listener, after every field has been built.
 */
package vallanix.patient;
import java.time.LocalDateTime;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.FxTools;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.IIntraNavigatorListener;
import belsatec.ui.ToothRangePanelFx;
import belsatec.uikit.UITools;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;
import ralradex.res.RxText;
import ralradex.types.RxSettings;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;

import solmetra.iclient.IPatientModule;
import solmetra.types.CPatient;

/*
 * Patient files panel: the personal information and comments cards, the
 * sort, filter and view toggles, the image table and the carousel area.
 */
public class FilesPanelFx implements IIntraNavigatorListener, IImageLoadListener {

    /**
     * Set at the start of createPanel and used throughout it for the current user, feature
     * licensing, service lookup and the proxies passed to the save dialog.
     */
    IRxApplication m_App;
    /**
     * Assigned near the end of createPanel to the browser card's inner card, so it is null until
     * createPanel has run.
     */
    VBox m_PatientData;

    /**
     * Tree table with a hidden root, so only the root's children appear as rows; its sort order
     * holds only expDateCol.
     */
    TreeTableView<IImage> table;
    /**
     * Kept as a field because its sort type comes from preference index 5: DESCENDING when that
     * value is 0, ASCENDING otherwise.
     */
    TreeTableColumn<IImage, LocalDateTime> expDateCol;
    /**
     * createPanel fills this with the scrolling date box and all_dates_filter_box but does not add
     * it to any parent itself.
     */
    VBox calendarPanel;
    /**
     * Value labels of the personal information card; they start as "-" and are fields so other
     * methods can change their text.
     */
    Label firstr;
    Label lastr;
    Label idr;
    Label dobr;
    Label genderr;
    /**
     * 100 by 100 canvas whose managed flag is bound to its visibility, so hiding it also frees its
     * space in the layout.
     */
    Canvas image;
    /**
     * Read by the save handler, which copies its text into a RegistrationCardPanel before saving.
     */
    TextArea comments;
    /**
     * Its selection is copied into the RegistrationCardPanel's free access box on save.
     */
    CheckBox freeAccess;
    /**
     * Starts disabled in createPanel.
     */
    Button edit;
    /**
     * Starts disabled; when pressed with a patient set, it saves the comments and the free access
     * flag.
     */
    Button save;

    /**
     * Stack pane that fills m_CarouselStackHBox horizontally; that HBox sits in a scroll pane with
     * both scroll bars turned off.
     */
    StackPane m_CarouselStackLayout;
    HBox m_CarouselStackHBox;

    /**
     * Category toggles; each one's action runs filterImageList.
     */
    ToggleButton toggle_2d;
    ToggleButton toggle_3d;
    ToggleButton toggle_cadcam;
    ToggleButton toggle_smiledesign;
    ToggleButton toggle_attachments;

    /**
     * Image type toggles styled as "filter-toggle"; each runs filterImageList and they are placed
     * in filter_buttons_2 unless SmileDesign runs standalone.
     */
    ToggleButton tb_study;
    ToggleButton tb_pan;
    ToggleButton tb_cbct;
    ToggleButton tb_ceph;
    ToggleButton tb_photo;
    ToggleButton tb_intra;
    ToggleButton tb_volume;
    ToggleButton tb_surface;
    ToggleButton tb_proface;

    /**
     * Bordered row, 32 px high, created fully transparent (opacity 0).
     */
    HBox filter_buttons_2;
    HBox carousel_date_hbox;
    HBox tooth_filter_hbox;
    VBox tooth_filter_carousel_vbox;
    VBox date_filter_box;
    VBox all_dates_filter_box;

    /**
     * Holds only the first button row when createPanel finishes.
     */
    VBox filter_buttons;

    VBox tablePaddingBox;
    /**
     * Tooth selector that reports selections back to this object, which is registered on it as a
     * listener.
     */
    ToothRangePanelFx m_ToothRangePanel;
    ToggleButton date_filter;
    ToggleButton tooth_filter;
    SplitPane sp;
    ScrollPane scroll;

    /**
     * The three view toggles share one toggle group; preference index 1 picks the initial one: 0
     * carousel, 1 category, any other value tiles.
     */
    ToggleButton sort_carousel;
    ToggleButton sort_category;
    ToggleButton sort_tiles;

    FxTools.ShadowCard m_BrowserLayout;

    /**
     * Matches the initial sort type of expDateCol: true only when preference index 5 is nonzero.
     */
    boolean sort_ascending = false;
    /**
     * True when the grouping preference (index 2) is 0, false for any other value.
     */
    boolean sort_unjustified = true;

    /**
     * Static, so every instance shares it; createPanel sets 150 in carousel view and otherwise the
     * user's stored size when a user is logged in.
     */
    public static int m_ThumbnailSize = 150;


    /**
     * Stays 0 when no user is logged in; otherwise it is the person whose stored settings are
     * loaded.
     */
    int personId = 0;
    int m_ThumbnailGrouping = 0;
    /**
     * Defaults indexed like m_UserPreferenceSettingKeys: size 150 and 0 for everything else, so
     * with no user the panel opens in carousel view with no filters and descending dates.
     */
    int[] userPreferenceSettings = new int[] {150,0,0,0,0,0};

    // thumbnail size, sort, grouping, tooth filter, date filter, exposure date order
    int[] m_UserPreferenceSettingKeys = new int[] {2800, 2801, 2802, 2803, 2804, 2805};
    
    
    /**
     * True when either of two features checked at startup is licensed.
     */
    boolean smileEnabled;
    /**
     * Row holding the left column of cards and the browser card.
     */
    HBox module_content;
    /**
     * Root returned by createPanel: the toolbar on top, module_content below.
     */
    VBox module_content_m;
    /**
     * The save handler does nothing while this is null; after a successful save it becomes the
     * patient returned by the registration panel.
     */
    CPatient m_CPatient;

    /**
     * Creates the entire panel
     */
    public Node createPanel(IRxApplication app) {
        m_App = app;
        
        // Without a current user the default preference array is kept and personId stays 0.
        if (m_App.getCurrentUser() != null)
        {    
            personId = m_App.getCurrentUser().getPersonID();
            // Each key in m_UserPreferenceSettingKeys is looked up for this person, with the
            // current array passed as fallback values, so the result is read by the same indices
            // afterwards.
            userPreferenceSettings = RxSettings.getUserSpecificSettingFromGlobalSettings(
            		m_UserPreferenceSettingKeys, userPreferenceSettings, personId);
        }
        // Either of two licensed features is enough to set the flag.
        smileEnabled = m_App.isFeatureLicensed(152) || m_App.isFeatureLicensed(153);
        module_content_m = new VBox(16);

        module_content = new HBox(16);
        Label personalInfoLabel = new Label(ResResource.L_PERSONAL_INFORMATION);
        personalInfoLabel.setId("hero-label");

        // field names
        Label firstn = new Label(ResourceLabels.L_FirstName);
        // Field names are drawn in a translucent dark grey, set apart from the blue value labels.
        firstn.setTextFill(Color.web("rgba(16, 32, 39, 0.54)"));
        Label lastn = new Label(ResourceLabels.L_LastName);
        lastn.setTextFill(Color.web("rgba(16, 32, 39, 0.54)"));
        Label idn = new Label(ResResource.L_PERSON_ID);
        idn.setTextFill(Color.web("rgba(16, 32, 39, 0.54)"));
        Label dobn = new Label(ResourceLabels.L_DateOfBirth);
        dobn.setTextFill(Color.web("rgba(16, 32, 39, 0.54)"));
        Label gendern = new Label(ResourceLabels.L_Gender);
        gendern.setTextFill(Color.web("rgba(16, 32, 39, 0.54)"));
        // Names and values are two VBoxes with the same 24 px spacing, so each name stays on the
        // same row as its value.
        VBox infobox1 = new VBox(24, firstn, lastn, idn, dobn, gendern);
        infobox1.setAlignment(Pos.CENTER_RIGHT);

        // field values
        firstr = new Label("-");
        firstr.setTextFill(Color.web("#0074e8"));
        lastr = new Label("-");
        lastr.setTextFill(Color.web("#0074e8"));
        idr = new Label("-");
        idr.setTextFill(Color.web("#0074e8"));
        dobr = new Label("-");
        dobr.setTextFill(Color.web("#0074e8"));
        genderr = new Label("-");
        genderr.setTextFill(Color.web("#0074e8"));

        VBox infobox2 = new VBox(24, firstr, lastr, idr, dobr, genderr);
        infobox2.setAlignment(Pos.CENTER_LEFT);

        //image
        image = new Canvas(100, 100);
        // Binding managed to visible means a hidden canvas takes no layout space in imagebox.
        image.managedProperty().bind(image.visibleProperty());
        HBox imagebox = new HBox(image);
        imagebox.setAlignment(Pos.TOP_RIGHT);

        //Hbox of all portlets
        HBox infobox = new HBox(26, infobox1, infobox2, imagebox);

        ////////////////////////////////////////////////////////////////////////

        edit = new Button(RxText.L_EDIT);
        UsageTrackingTools.register(edit, "RxText.L_EDIT", "_Personal_information_card");
        // The edit action is handed to a helper method of this class; the button stays disabled
        // until something else enables it.
        edit.setOnAction((ActionEvent ae) -> _lambda$createPanel$1(ae));
        edit.setDisable(true);
            
		//VBox holding the edit button
        VBox editbox = new VBox(edit);
        // Lets the edit box take spare vertical space, and with BOTTOM_LEFT alignment this pushes
        // the button to the bottom of the card.
        editbox.setVgrow(editbox, Priority.SOMETIMES);
        editbox.setAlignment(Pos.BOTTOM_LEFT);
        // Cards open expanded unless the stored hiding setting is on; the same flag also decides
        // the comments card's content below.
        boolean max = !getHidingSetting();
        
        //title label and maximize button share one anchor pane, so the title can be rotated
        //and moved in minimized mode while the button keeps its position
        Button maxPersonInfoButton = FxTools.createImageButton("i_maximize_primary.png", "i_maximize_selected.png");

        // Wrapping the title in a Group lets the AnchorPane lay out the title's transformed
        // bounds, so rotating it does not disturb the anchored maximize button.
        Group labelHolder = new Group(personalInfoLabel);
        AnchorPane findby = new AnchorPane(labelHolder, maxPersonInfoButton);
        findby.setLeftAnchor(labelHolder, 0.0);
        findby.setRightAnchor(maxPersonInfoButton,0.0);
        
        // Moves the button 16 px right and 8 px up from its anchored corner; the comments card's
        // button gets the same offset.
        maxPersonInfoButton.setTranslateX(16.0);
        maxPersonInfoButton.setTranslateY(-8.0);
       
        
        VBox nuff = null;
        /**
         *	    Listener to label width changes to relocate the label to center of edit area when in minimized mode 
         */

        ChangeListener<Number> width_to_layout= new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> obs, Number oldVal, Number newVal) {
               // Runs on every width change of the title while collapsed, since the width is only
               // known after layout; half the width becomes layoutY, e.g. a 180 px wide title gets
               // layoutY 90, and the holder is shifted 10 px left.
               personalInfoLabel.setLayoutY(newVal.doubleValue()/2.0); // re-apply the translation
                labelHolder.setTranslateX(-10);
            }
        };

        // Expanded start: the button gets minimize icons and the card shows its header, fields and
        // edit button.
        if (max){
            ImageView imageView = FxTools.createImageView("i_minimize_primary.png");
            ImageView imageView_s = FxTools.createImageView("i_minimize_selected.png");

            maxPersonInfoButton.setGraphic(imageView);
            // The stored normal and selected images are replaced together with the current
            // graphic, so all three show the minimize icon.
            maxPersonInfoButton.getProperties().put("Romexis.Button.Normal", imageView);
            maxPersonInfoButton.getProperties().put("Romexis.Button.Selected", imageView_s);
            
            nuff = new VBox(16, findby, infobox, editbox);
            // This property is the only record of the expanded state; the shared mouse handler
            // reads and flips it for both cards.
            nuff.getProperties().put("Romexis.VBox.Maximized", Boolean.TRUE);
            
        } else {
            // Collapsed start: only the header is shown, the title is rotated to run vertically,
            // and the width listener keeps it positioned.
            nuff = new VBox(16, findby);
            personalInfoLabel.widthProperty().addListener(width_to_layout);
            personalInfoLabel.setRotate(-90);

            nuff.getProperties().put("Romexis.VBox.Maximized", Boolean.FALSE);
        } 
        
        // Final copy so the mouse handler and click lambdas can capture it.
        final VBox fnuff = nuff;
        VBox.setVgrow(nuff, Priority.ALWAYS);
        
        FxTools.ShadowCard card = FxTools.createShadowCard(16, fnuff);
        VBox.setVgrow(card.m_ShadowGroup, Priority.ALWAYS);

        ////////////////////////// PERSON COMMENTS ////////////////////////////////////

        Label personCommentsLabel = new Label(ResResource.L_REG_COMMENTS);
        personCommentsLabel.setId("hero-label");

        freeAccess = new CheckBox(ResResource.L_FREE_ACCESS);
        UsageTrackingTools.register(freeAccess, "ResResource.L_FREE_ACCESS", "_Comments_card");
        
        comments = new TextArea();
        UsageTrackingTools.setOnlyIdForRobot(comments, "ResResource.L_REG_COMMENTS");
        VBox.setVgrow(comments, Priority.ALWAYS);
        comments.setPrefWidth(312);
        
        save = new Button(RxText.L_SAVE);
        UsageTrackingTools.register(save, "RxText.L_SAVE", "_Comments_card");
        EventHandler<ActionEvent> eh = new EventHandler<ActionEvent>() 
        {
            public void handle(ActionEvent e) 
            {
                if (m_CPatient != null)
                {
                    // A RegistrationCardPanel is built for the current app, patient and user, and
                    // used here to save: the comment text and the free access flag are copied into
                    // its fields before onSavePatient(true) runs.
                    RegistrationCardPanel rcp = new RegistrationCardPanel(m_App,
                                                                          m_App.getResourceProxy(),
                                                                          m_App.getImagingProxy(),
                                                                          false,
                                                                          null);
                    rcp.setPatient(m_CPatient);
                    rcp.setUser(m_App.getCurrentUser(), null);

                    String com = comments.getText();
                    rcp.m_CommentsField.setText(com);

                    rcp.m_FreeAccessCheckBox.setSelected(freeAccess.isSelected());
                    
                    // On failure nothing changes and the typed text stays in the field; on success
                    // the saved patient replaces m_CPatient.
                    boolean res = rcp.onSavePatient(true);
                    if (res)
                    {
                        m_CPatient = rcp.getPatient();
                        // The patient module update is queued on the FX thread to run after this
                        // event, and it passes the application's current patient rather than
                        // m_CPatient.
                        Platform.runLater(() -> 
                        {
                            IPatientModule pats = (IPatientModule)m_App.getServiceProvider(IPatientModule.class);
                            pats.updatePatient(m_App.getCurrentPatient());
                        });
                    }
                }
            }
        };
        save.setOnAction(eh);
        save.setDisable(true);
        
        Button cancel = new Button(RxText.L_CANCEL);
        UsageTrackingTools.register(cancel, "RxText.L_CANCEL", "_FilesPanelFX");
        
        // Cancel is handled by a helper method of this class; the button is only added to the
        // comments card while it is expanded.
        cancel.setOnAction((ActionEvent ae) -> _lambda$createPanel$2(ae));
        
		//comments title and its maximize button share one anchor pane, so the title can be rotated
        //and moved in minimized mode while the button keeps its position
        Group labelHolder2 = new Group(personCommentsLabel);
        Button max_findby2 = FxTools.createImageButton("i_maximize_primary.png", "i_maximize_selected.png");
        AnchorPane findby2 = new AnchorPane(labelHolder2, max_findby2);
        findby2.setLeftAnchor(labelHolder2, 0.0);
        findby2.setRightAnchor(max_findby2,0.0);
        max_findby2.setTranslateX(16.0);
        max_findby2.setTranslateY(-8.0);
        

        /**
         *	    Listener to label width changes to relocate the label to center of edit area when in minimized mode 
         */

        ChangeListener<Number> width_to_layout2= new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> obs, Number oldVal, Number newVal) {
               personCommentsLabel.setLayoutY(newVal.doubleValue()/2.0); // re-apply the translation
                labelHolder2.setTranslateX(-10);
            }
        };
        
        // Mirrors the personal information card: full content when expanded, header only when
        // collapsed.
        VBox nuff2;
        if(max) {
            nuff2 = new VBox(16, findby2, freeAccess, comments, save, cancel);
        }
        else {
            personCommentsLabel.widthProperty().addListener(width_to_layout2);
            personCommentsLabel.setRotate(-90);
            nuff2 = new VBox(16, findby2);
        }
        final VBox fnuff2 = nuff2;
        VBox.setVgrow(nuff2, Priority.ALWAYS);
        
        FxTools.ShadowCard card2 = FxTools.createShadowCard(16, nuff2);
        VBox.setVgrow(card2.m_ShadowGroup, Priority.ALWAYS);

        // Both cards have a fixed 400 px height in either state; only the width changes, 360
        // expanded and 80 collapsed.
        card.m_ShadowGroup.setMinHeight(400);
        card.m_ShadowGroup.setMaxHeight(400);
        card.m_ShadowGroup.setPrefHeight(400);

        if (max) {
            card.m_ShadowGroup.setMinWidth(360);
            card.m_ShadowGroup.setMaxWidth(360);
            card.m_ShadowGroup.setPrefWidth(360);

            card2.m_ShadowGroup.setMinWidth(360);
            card2.m_ShadowGroup.setMaxWidth(360);
            card2.m_ShadowGroup.setPrefWidth(360);
        } else {
            card.m_ShadowGroup.setMinWidth(80);
            card.m_ShadowGroup.setMaxWidth(80);
            card.m_ShadowGroup.setPrefWidth(80);

            card2.m_ShadowGroup.setMinWidth(80);
            card2.m_ShadowGroup.setMaxWidth(80);
            card2.m_ShadowGroup.setPrefWidth(80);
        }

        
        // Toggles both cards together. Expanded cards are reduced to their headers, the titles are
        // rotated and shifted, and the width is set to 80. Collapsed cards get their full content
        // back, the titles are reset, and the width is set to 360. The button icon and the stored
        // hiding setting change to match.
        EventHandler<MouseEvent> handler = new EventHandler<MouseEvent>() 
        {
            @Override
            public void handle(MouseEvent event) 
            {
                // Unboxed without a null check; createPanel always stores this property before any
                // handler can run.
                Boolean maxed = (Boolean) fnuff.getProperties().get("Romexis.VBox.Maximized");

                if (maxed)
                {
                    UsageTrackingTools.register("Personal information card minimizing");
                }
                else {
                    UsageTrackingTools.register("Personal information card maximizing");
                }

                int newsize;
                if (!maxed) {
                    newsize = 360;
                    // Clearing and re-adding the same node instances restores them unchanged, so
                    // comment text typed before collapsing is still there.
                    fnuff.getChildren().clear();
                    fnuff.getChildren().addAll(findby, infobox, editbox);
                    
                    fnuff2.getChildren().clear();
                    fnuff2.getChildren().addAll(findby2, freeAccess, comments, save, cancel);
                        
                    // Undoes the collapsed offsets; the width listener is also removed, so later
                    // width changes no longer move the expanded title.
                    labelHolder.setTranslateX(0.0); //undo the minimized mode offset
                    personalInfoLabel.setLayoutY(0.0);
                    personalInfoLabel.setRotate(0.0);
                    personalInfoLabel.widthProperty().removeListener(width_to_layout);
                    
                    labelHolder2.setTranslateX(0.0); //undo the minimized mode offset
                    personCommentsLabel.setLayoutY(0.0);
                    personCommentsLabel.setRotate(0.0);
                    personCommentsLabel.widthProperty().removeListener(width_to_layout2);
                    fnuff.getProperties().put("Romexis.VBox.Maximized", Boolean.TRUE);

                    ImageView imageView = FxTools.createImageView("i_minimize_primary.png");
                    ImageView imageView_s = FxTools.createImageView("i_minimize_selected.png");

                    maxPersonInfoButton.setGraphic(imageView);
                    maxPersonInfoButton.getProperties().put("Romexis.Button.Normal", imageView);
                    maxPersonInfoButton.getProperties().put("Romexis.Button.Selected", imageView_s);
                    updateHidingSetting(false);
                } else 
                { 
                    // Collapsing computes the title offsets once from the current widths instead
                    // of re-adding the listeners, e.g. a 160 px wide title gets layoutY 80.
                    newsize = 80;
                    fnuff.getChildren().clear();
                    fnuff.getChildren().addAll(findby);
                    fnuff2.getChildren().clear();
                    fnuff2.getChildren().addAll(findby2);
                    
                    labelHolder.setTranslateX(-10.0); //places the rotated label in the narrow card
                    personalInfoLabel.setLayoutY(personalInfoLabel.getWidth()/2.0); 
                    personalInfoLabel.setRotate(-90.0);

                    labelHolder2.setTranslateX(-10.0); //places the rotated label in the narrow card
                    personCommentsLabel.setLayoutY(personCommentsLabel.getWidth()/2.0); 
                    personCommentsLabel.setRotate(-90.0);
                    fnuff.getProperties().put("Romexis.VBox.Maximized", Boolean.FALSE);

                    ImageView imageView = FxTools.createImageView("i_maximize_primary.png");
                    ImageView imageView_s = FxTools.createImageView("i_maximize_selected.png");

                    maxPersonInfoButton.setGraphic(imageView);
                    maxPersonInfoButton.getProperties().put("Romexis.Button.Normal", imageView);
                    maxPersonInfoButton.getProperties().put("Romexis.Button.Selected", imageView_s);
                    updateHidingSetting(true);
                }

                // Min, max and pref are all set, so the parent layout can neither stretch nor
                // shrink the cards away from 80 or 360.
                card.m_ShadowGroup.setMinWidth(newsize);
                card.m_ShadowGroup.setMaxWidth(newsize);
                card.m_ShadowGroup.setPrefWidth(newsize);

                card2.m_ShadowGroup.setMinWidth(newsize);
                card2.m_ShadowGroup.setMaxWidth(newsize);
                card2.m_ShadowGroup.setPrefWidth(newsize);
            }
        };

        // A click on either card is handed to a helper method together with the state box and the
        // handler; the maximize button runs the handler directly.
        card.m_ShadowGroup.setOnMouseClicked((MouseEvent me) -> _lambda$createPanel$3(fnuff, handler, me));
        card2.m_ShadowGroup.setOnMouseClicked((MouseEvent me) -> _lambda$createPanel$4(fnuff, handler, me));
        maxPersonInfoButton.setOnMouseClicked(handler);

        // Left column: the personal information card above the comments card.
        VBox module_content_v = new VBox(16, card.m_ShadowGroup, card2.m_ShadowGroup);
        max_findby2.setVisible(false);  //the comments card follows the personal information card's button
        
        /////////////////////////////////////////////////////////////////////////////////
        Label temp_label3 = new Label(ResResource.L_PATIENT_DATA);
        temp_label3.setId("hero-label");

        sort_carousel = FxTools.createImageRadioButton("i_sort_carousel_primary.png", "i_sort_carousel_selected.png");
        sort_category = FxTools.createImageRadioButton("i_sort_category_primary.png", "i_sort_category_selected.png");
        sort_tiles = FxTools.createImageRadioButton("i_sort_tiles_primary.png", "i_sort_tiles_selected.png");

        UsageTrackingTools.register(sort_carousel, "sort_carousel");
        UsageTrackingTools.register(sort_category, "sort_category");
        UsageTrackingTools.register(sort_tiles, "sort_tiles");
        
        ToggleGroup g1 = new ToggleGroup();
        sort_tiles.setToggleGroup(g1);
        sort_category.setToggleGroup(g1);
        sort_carousel.setToggleGroup(g1);

        //Edit the css values of the button group, so remove the old ones.
        sort_carousel.getStyleClass().clear();
        sort_category.getStyleClass().clear();
        sort_tiles.getStyleClass().clear();

        //add new options in css
        sort_carousel.getStyleClass().add("toggle-button-left-pill");
        sort_category.getStyleClass().add("toggle-button-center-pill");
        sort_tiles.getStyleClass().add("toggle-button-right-pill");

        
        // Preference index 1 selects the view: 0 carousel, 1 category, any other value tiles.
        if (userPreferenceSettings[1] == 0)
            sort_carousel.setSelected(true);
        else if (userPreferenceSettings[1] == 1)
            sort_category.setSelected(true);
        else 
            sort_tiles.setSelected(true);

        HBox sort_buttons = new HBox(0, sort_carousel, sort_category, sort_tiles);
        /////////////////////////////////////////////////////////////////////////////////
        ToggleButton settings = FxTools.createImageToggleButton("i_browser_settings_primary.png", "i_browser_settings_selected.png");
        UsageTrackingTools.register(settings, "settings");

        // Carousel view always uses 150; the other views take the stored size when a user is
        // logged in, and otherwise keep the current static value.
        if (sort_carousel.isSelected())
        {
            m_ThumbnailSize = 150;
            
        } else {
            if (m_App.getCurrentUser() != null) {
                m_ThumbnailSize = userPreferenceSettings[0];
            }
        }
        
        // Grouping preference at index 2; any nonzero value turns sort_unjustified off.
        m_ThumbnailGrouping = userPreferenceSettings[2];
        if (m_ThumbnailGrouping == 0) {
            sort_unjustified = true;
        } else {
            sort_unjustified = false;
        }
        /////////////////////////////////////////////////////////////
        settings.setOnAction((ActionEvent ae) -> _lambda$createPanel$12(settings, ae));
        

        //////////////////////////// Category /////////////////////////////
        toggle_2d = new ToggleButton("2D");
        toggle_3d = new ToggleButton("3D");
        toggle_cadcam = new ToggleButton("CAD/CAM");
        toggle_smiledesign = new ToggleButton("SmileDesign");
        toggle_attachments = new ToggleButton(ResBase.L_ATTACHMENTS);

        UsageTrackingTools.register(toggle_2d, "2D");
        UsageTrackingTools.register(toggle_3d, "3D");
        UsageTrackingTools.register(toggle_cadcam, "CAD/CAM");
        UsageTrackingTools.register(toggle_smiledesign, "SmileDesign");
        UsageTrackingTools.register(toggle_attachments, "Attachments");

        
        toggle_2d.setMinWidth(48);
        toggle_3d.setMinWidth(48);
        
        Button reset_filters = FxTools.createImageButton("i_trim_reset.png","i_trim_reset_s.png");

        reset_filters.setOnAction((ActionEvent e) -> _lambda$createPanel$13(e));
        UsageTrackingTools.register(reset_filters, "reset_filters");	
        HBox cat_buttons = new HBox(8, toggle_2d, toggle_3d, toggle_cadcam, toggle_smiledesign, toggle_attachments, reset_filters);
        // In SmileDesign standalone mode the row of category buttons is replaced by an empty box,
        // but the toggles still exist and keep their filtering handlers.
        if(UITools.isSmileDesignStandalone())
        {
        	cat_buttons = new HBox(8);
        }

        /////////////////////////////////////////////////////////////

        date_filter = FxTools.createImageToggleButton("i_calendar_primary.png", "i_calendar_selected.png");
        tooth_filter = FxTools.createImageToggleButton("i_teeth_chart_primary.png", "i_teeth_chart_selected.png");

        // Caps the tooth button's height to the date button's preferred height so the two line up.
        tooth_filter.setMaxHeight(date_filter.getPrefHeight());
        
        // Indices 3 and 4 restore the tooth and date filter toggles: any nonzero value selects
        // them.
        if (userPreferenceSettings[3] == 0)
            tooth_filter.setSelected(false);
        else
            tooth_filter.setSelected(true);
        
        if (userPreferenceSettings[4] == 0)
            date_filter.setSelected(false);
        else
            date_filter.setSelected(true);

        UsageTrackingTools.register(date_filter, "ResImg.L_FILTER_BY_DATE");
        UsageTrackingTools.register(tooth_filter, "ResImg.L_FILTER_BY_TOOTH_NUMBER");

        // The standalone SmileDesign row shows only the date filter button.
        HBox sel_buttons = new HBox(8, tooth_filter, date_filter);
        if(UITools.isSmileDesignStandalone())
        {
        	sel_buttons = new HBox(8, date_filter);
        }
        
        HBox empty1 = new HBox();
        HBox empty2 = new HBox();

        // Two growing spacers push the category buttons toward the centre and the filter buttons
        // to the right edge.
        HBox.setHgrow(empty1, Priority.ALWAYS);
        HBox.setHgrow(empty2, Priority.ALWAYS);
        
        HBox filter_buttons_1 = new HBox(16, sort_buttons, settings, empty1, cat_buttons, empty2, sel_buttons);
        
        filter_buttons_2 = new HBox(16);
        filter_buttons_2.setStyle("-fx-border-color:#eceff1;-fx-border-radius:4;");
        filter_buttons_2.setPrefHeight(32);
        
        filter_buttons_2.setOpacity(0.0);
        
        tb_study = new ToggleButton(ResImg.L_STUDIES);
        tb_pan = new ToggleButton(RxText.L_PANO);
        tb_cbct = new ToggleButton(RxText.L_CBCT + " 2D");
        tb_ceph = new ToggleButton(RxText.L_CEPH);
        tb_photo = new ToggleButton(RxText.L_PHOTO);
        tb_intra = new ToggleButton(RxText.L_INTRA);
        tb_volume = new ToggleButton(RxText.L_VOLUMES);
        tb_surface = new ToggleButton(RxText.L_SURF);
        tb_proface = new ToggleButton("ProFace");

        tb_study.getStyleClass().add("filter-toggle");
        tb_pan.getStyleClass().add("filter-toggle");
        tb_cbct.getStyleClass().add("filter-toggle");
        tb_ceph.getStyleClass().add("filter-toggle");
        tb_photo.getStyleClass().add("filter-toggle");
        tb_intra.getStyleClass().add("filter-toggle");
        tb_volume.getStyleClass().add("filter-toggle");
        tb_surface.getStyleClass().add("filter-toggle");
        tb_proface.getStyleClass().add("filter-toggle");

        UsageTrackingTools.register(tb_study, "ResImg.L_STUDIES");
        UsageTrackingTools.register(tb_pan, "RxText.L_PANO");
        UsageTrackingTools.register(tb_cbct, "CBCT 2D");
        UsageTrackingTools.register(tb_ceph, "RxText.L_CEPH");
        UsageTrackingTools.register(tb_photo, "RxText.L_PHOTO");
        UsageTrackingTools.register(tb_intra, "RxText.L_INTRA");
        UsageTrackingTools.register(tb_volume, "Volumes");
        UsageTrackingTools.register(tb_surface, "RxText.L_SURFACE");
        UsageTrackingTools.register(tb_proface, "ProFace");

        // One shared handler, so every category and type toggle refilters through the same
        // filterImageList call.
        EventHandler<ActionEvent> filtering = new EventHandler<ActionEvent>() {
            
            public void handle(ActionEvent event) {
                filterImageList();
            }
        };

        toggle_2d.setOnAction(filtering);
        toggle_3d.setOnAction(filtering);
        toggle_cadcam.setOnAction(filtering);
        toggle_smiledesign.setOnAction(filtering);
        toggle_attachments.setOnAction(filtering);

        tb_study.setOnAction(filtering);
        tb_pan.setOnAction(filtering);
        tb_cbct.setOnAction(filtering);
        tb_ceph.setOnAction(filtering);
        tb_photo.setOnAction(filtering);
        tb_intra.setOnAction(filtering);
        tb_volume.setOnAction(filtering);
        tb_surface.setOnAction(filtering);
        tb_proface.setOnAction(filtering);
        
        
        if(!UITools.isSmileDesignStandalone())
        {
        	filter_buttons_2.getChildren().addAll(tb_study, tb_pan,
                    tb_cbct, tb_ceph, tb_photo,
                    tb_intra, tb_volume, tb_surface, 
                    tb_proface);
        }
        
        // The first row only; filter_buttons_2 is built above but not added here.
        filter_buttons = new VBox(8, filter_buttons_1);
        
        ///////////////////////////// Table ///////////////////////////////
        table = new TreeTableView<>();
        // The root is hidden, so the top-level rows are the root's children.
        table.setShowRoot(false);
        TreeTableColumn<IImage, String> imageCol = new TreeTableColumn(ResBase.L_IMAGE);
        expDateCol = new TreeTableColumn(ResImg.L_BROWSER_COL_EXPOSURE_DATE);
        TreeTableColumn<IImage, LocalDateTime> updDateCol = new TreeTableColumn(ResImg.L_BROWSER_COL_UPDATED_DATE);
        TreeTableColumn<IImage, String> commentCol = new TreeTableColumn(ResImg.L_BROWSER_COL_COMMENT);
        TreeTableColumn<IImage, String> toothSitesCol = new TreeTableColumn(ResImg.L_BROWSER_COL_TOOTH_SITES);
        TreeTableColumn<IImage, String> evalCol = new TreeTableColumn(ResImg.L_BROWSER_COL_EVALUATION);
        TreeTableColumn<IImage, String> diagCol = new TreeTableColumn(ResImg.L_BROWSER_COL_DIAGNOSIS);
        TreeTableColumn<IImage, String> infoCol = new TreeTableColumn(ResImg.L_IMPORT_IMAGE_INFORMATION);

        table.getColumns().addAll(imageCol, expDateCol, updDateCol, infoCol,
                                  commentCol, toothSitesCol, evalCol, diagCol);
        // Under the constrained policy the columns always fill the table width and no horizontal
        // scroll bar appears.
        table.setColumnResizePolicy(TreeTableView.CONSTRAINED_RESIZE_POLICY);
        table.setTableMenuButtonVisible(true);
        // Evaluation starts hidden; the table menu button enabled just above lets the user show it
        // again.
        evalCol.setVisible(false);
        
        // Preference index 5 sets the exposure date direction: 0 gives DESCENDING, so the newest
        // images come first.
        if (userPreferenceSettings[5] == 0)
        {
            expDateCol.setSortType(TreeTableColumn.SortType.DESCENDING);
            sort_ascending = false;
        }
        else
        {
            expDateCol.setSortType(TreeTableColumn.SortType.ASCENDING);
            sort_ascending = true;
        }
        // Putting expDateCol in the sort order makes the table sort by exposure date from the
        // start, in the direction chosen above.
        table.getSortOrder().add(expDateCol);

        // relative column widths under the constrained resize policy
        imageCol.setMaxWidth(1f * Integer.MAX_VALUE * 10);
        expDateCol.setMaxWidth(1f * Integer.MAX_VALUE * 10.5);
        updDateCol.setMaxWidth(1f * Integer.MAX_VALUE * 10.5);
        commentCol.setMaxWidth(1f * Integer.MAX_VALUE * 20);
        toothSitesCol.setMaxWidth(1f * Integer.MAX_VALUE * 10);
        diagCol.setMaxWidth(1f * Integer.MAX_VALUE * 20);
        infoCol.setMaxWidth(1f * Integer.MAX_VALUE * 20);

        table.setRowFactory(treeTableView -> _lambda$createPanel$15(treeTableView));

        ////////////////////////////////        Cell values and date formatting         ///////////////////////////////
        imageCol.setCellValueFactory(cellData -> _lambda$createPanel$16(cellData));
        expDateCol
                .setCellValueFactory(cellData -> _lambda$createPanel$17(cellData));

        expDateCol
                .setCellFactory(
                        (FxTools.AbstractConvertTCellFactory<Object, LocalDateTime>) value -> {
                            // LocalDateTime.toString gives the ISO form with a 'T' between date
                            // and time; replacing it with a space shows date and time as two
                            // words.
                            return value.toString().replace('T', ' ');
                        }
                );

        updDateCol
                .setCellValueFactory(cellData -> _lambda$createPanel$19(cellData));

        updDateCol
                .setCellFactory(
                        (FxTools.AbstractConvertTCellFactory<Object, LocalDateTime>) value -> {
                            return value.toString().replace('T', ' ');
                        }
                );

        commentCol
                .setCellValueFactory(cellData -> _lambda$createPanel$21(cellData));

        toothSitesCol
                .setCellValueFactory(cellData -> _lambda$createPanel$22(cellData));

        evalCol
                .setCellValueFactory(cellData -> _lambda$createPanel$23(cellData));

        diagCol
                .setCellValueFactory(cellData -> _lambda$createPanel$24(cellData));

        infoCol
                .setCellValueFactory(cellData -> _lambda$createPanel$25(cellData));

        VBox.setVgrow(table, Priority.ALWAYS);

        //////////////////////////////////////////////////////////////////
        m_CarouselStackLayout = new StackPane();
        m_CarouselStackHBox = new HBox(m_CarouselStackLayout);
        // Preferred height 200 is the carousel view's height; the minimum of 0 lets the split pane
        // shrink the area fully.
        m_CarouselStackHBox.setPrefHeight(200);
        m_CarouselStackHBox.setMinHeight(0);
        HBox.setHgrow(m_CarouselStackLayout, Priority.ALWAYS);
        /////////////////////////////// CAROUSEL DATE FILTER BOX//////////////////////////////
        
        tablePaddingBox = new VBox(table);
               
        
        // 24 px top padding only, separating the table from the carousel area above it.
        tablePaddingBox.setPadding(new Insets(24, 00, 00, 00));
        
        date_filter_box = new VBox(6);
        date_filter_box.setStyle("-fx-background-color:grey1;-fx-background-radius:2;");
        
        // The date list scrolls only vertically and has a fixed 104 px width; fit-to-width keeps
        // its entries as wide as the viewport.
        ScrollPane scrollPaneDateFilter = new ScrollPane(date_filter_box);
        scrollPaneDateFilter.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPaneDateFilter.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        
        scrollPaneDateFilter.setFitToWidth(true);
        scrollPaneDateFilter.setStyle ("-fx-background-color: transparent;" +
                                       "-fx-control-inner-background: transparent;");
        scrollPaneDateFilter.setPrefWidth(104);
        scrollPaneDateFilter.setMinWidth(104);
        
        all_dates_filter_box = new VBox(6);
        all_dates_filter_box.setStyle("-fx-background-color:grey1;-fx-background-radius:2;");
        
        calendarPanel = new VBox(6);
        calendarPanel.setStyle("-fx-background-color:grey1;-fx-background-radius:2;-fx-padding:16 16 16 16;");

        calendarPanel.getChildren().add(scrollPaneDateFilter);
        calendarPanel.getChildren().add(all_dates_filter_box);
        
        ////////// Tooth selection ///////////////////////////////////////////
        m_ToothRangePanel = new ToothRangePanelFx();
        
        // This panel receives the tooth range selections as an IIntraNavigatorListener.
        m_ToothRangePanel.addSelectionListener(this);

        // Springs on both sides centre the tooth range panel in its row.
        tooth_filter_hbox = new HBox(0, FxTools.addHSpring(),m_ToothRangePanel, FxTools.addHSpring());
        
        // Both scroll bars are off and the content fits the viewport in both directions, so the
        // carousel always fills the visible area.
        scroll = new ScrollPane(m_CarouselStackHBox);
        scroll.setFitToWidth(true);
        scroll.setFitToHeight(true);
        scroll.setStyle(" -fx-background-color: transparent;");
        scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        HBox.setHgrow(scroll, Priority.ALWAYS);
        VBox.setVgrow(scroll, Priority.ALWAYS);
        
        tooth_filter_carousel_vbox = new VBox(0, scroll);
        HBox.setHgrow(tooth_filter_carousel_vbox, Priority.ALWAYS);
        HBox.setHgrow(m_CarouselStackHBox, Priority.ALWAYS);
        carousel_date_hbox = new HBox(0, tooth_filter_carousel_vbox);
        
        
        //display carousel items on resize
        carousel_date_hbox.widthProperty().addListener((e) -> {
        	Platform.runLater(() -> {
        		if(sort_carousel.isSelected()) {
        			m_CarouselStackHBox.setPrefHeight(200);
        		} else {
        			double h = carousel_date_hbox.getHeight();
        			if(tooth_filter.isSelected())
        			{
        				h -= tooth_filter_hbox.getHeight();
        			}
        			m_CarouselStackHBox.setPrefHeight(h);
        		}
        	});
        });
        // Every height change of the carousel area repositions the carousel items, again after the
        // current layout pass.
        carousel_date_hbox.heightProperty().addListener((e) -> {
        	Platform.runLater(() -> 
        	{
        		setCarouselPositions(true);
        	});
        });

        // The date filter toggle is handled by a helper method of this class.
        date_filter.setOnAction((ActionEvent evt) -> _lambda$createPanel$31(evt));

        // Vertical split: the carousel and filter area on top, the padded table below.
        sp = new SplitPane(carousel_date_hbox, tablePaddingBox);
        sp.setOrientation(Orientation.VERTICAL);
        sp.setStyle("-fx-box-border:transparent;");
        ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        //Hide the dividers and set the divider position
        for (final Node node : sp.lookupAll(".split-pane-divider")) {
            node.setVisible(false);
            
        }

        // The first divider starts at a quarter of the height, giving the carousel area the top 25
        // percent.
        sp.setDividerPosition(0,0.25);
        
        VBox.setVgrow(sp, Priority.ALWAYS);
        
       //toggles the tooth filter
        tooth_filter.setOnAction((ActionEvent evt) -> _lambda$createPanel$32(evt));

        m_BrowserLayout = FxTools.createShadowCard(16, temp_label3, filter_buttons, sp);

        /////////////////////////////////////////////////////////////////////////////////////////////////////////////////

        GridPane pane = new GridPane();
        pane.setHgap(4);
        pane.setVgap(2);

        // All three view toggles share this handler, which passes the table box, the carousel box
        // and the browser card to onViewModeChange.
        EventHandler<ActionEvent> mode = new EventHandler<ActionEvent>() {
            
            public void handle(ActionEvent e) {

                onViewModeChange(tablePaddingBox, carousel_date_hbox, m_BrowserLayout);
            }
        };
        
        sort_carousel.setOnAction(mode);
        sort_category.setOnAction(mode);
        sort_tiles.setOnAction(mode);

//----------------------------------------------------------------------------------------------------------------
        m_PatientData = m_BrowserLayout.m_Card;

        // The browser card grows in both directions, taking the space beside the fixed-width left
        // column.
        VBox.setVgrow(m_BrowserLayout.m_ShadowGroup, Priority.ALWAYS);
        HBox.setHgrow(m_BrowserLayout.m_ShadowGroup, Priority.ALWAYS);
        VBox.setVgrow(module_content_v, Priority.ALWAYS);

        module_content.getChildren().add(module_content_v);
        module_content.getChildren().add(m_BrowserLayout.m_ShadowGroup);
        VBox.setVgrow(module_content, Priority.ALWAYS);
        HBox.setHgrow(module_content, Priority.ALWAYS);
//-------------------

        setViewChanges();
        Node toolbar = createFxToolBar();

        module_content_m.getChildren().add(toolbar);
        module_content_m.getChildren().add(module_content);

        // Registering last means any image load callback finds every field of the panel already
        // built.
        IImagingServices imgsvc = (IImagingServices)app.getServiceProvider(IImagingServices.class);
        imgsvc.registerImageLoadListener(this);
        return module_content_m;
    }

}
