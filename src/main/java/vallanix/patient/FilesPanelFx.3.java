/*
 * Builds and drives a JavaFX panel that lists a patient's images in a tree table, with toggle
 * filters by image group and subtype, a date calendar and a tooth-range filter inside a split
 * pane. View and filter changes go through setViewChanges, which adds or removes the calendar and
 * tooth-filter nodes, then re-lays out the carousel on a later FX pulse. Group toggles go through
 * filterImageList, which shows the matching subtype buttons, fades the second button row and
 * reloads the list. A row context menu reshapes its entries each time it opens, based on the
 * selected image's type. Comment edits are written back through the imaging proxy, and a per-user
 * hiding flag is kept as global setting 1002.
 */
package vallanix.patient;
import java.util.LinkedList;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.tools.FxTools;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.IIntraNavigatorListener;
import belsatec.ui.ToothRangePanelFx;
import belsatec.uikit.UITools;

import vallanix.res.ResResource;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;
import ralradex.melmetra.GlobalSetting;
import sellemex.iclient.IImageLoadListener;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.melmetra.ImageAttrib;
import sellemex.melmetra.Study;
import solmetra.types.CUser;

/**
 * Implements both listener interfaces, so one panel instance can take navigator and image-load
 * callbacks. The widget fields below are used without null checks, so they must be built before
 * any method here runs.
 */
public class FilesPanelFx implements IIntraNavigatorListener, IImageLoadListener {

    IRxApplication m_App;

    TreeTableView<IImage> table;
    VBox calendarPanel;
    ToggleButton toggle_2d;
    ToggleButton toggle_3d;

    ToggleButton toggle_cadcam;
    ToggleButton toggle_smiledesign;
    ToggleButton toggle_attachments;
    ToggleButton tb_study;
    ToggleButton tb_pan;
    ToggleButton tb_cbct;
    ToggleButton tb_ceph;
    ToggleButton tb_photo;
    ToggleButton tb_intra;
    ToggleButton tb_volume;
    ToggleButton tb_surface;
    ToggleButton tb_proface;
    HBox filter_buttons_2;
    HBox carousel_date_hbox;
    HBox tooth_filter_hbox;
    VBox tooth_filter_carousel_vbox;
    VBox filter_buttons;
    VBox tablePaddingBox;
    ToothRangePanelFx m_ToothRangePanel;
    ToggleButton date_filter;
    ToggleButton tooth_filter;

    SplitPane sp;
    ToggleButton sort_carousel;
    ToggleButton sort_category;
    ToggleButton sort_tiles;

    FxTools.ShadowCard m_BrowserLayout;

    boolean smileEnabled;

    VBox module_content_m;
    /**
     * Rebuilt as new empty lists by setSelected each time the toolbar is recreated.
     */
    LinkedList<Button> m_FxImportButtons = new LinkedList<>();
    LinkedList<Button> m_Fx2DButtons = new LinkedList<>();
    LinkedList<Button> m_Fx3DButtons = new LinkedList<>();
    LinkedList<Button> m_FxCADCAMButtons = new LinkedList<>();
    LinkedList<Button> m_FxExportButtons = new LinkedList<>();

    /**
     * Emptied by resetFilters together with the filter toggles.
     */
    LinkedList<Integer> denied_dates = new LinkedList<>();

    /**
     * resetFilters sets this to null along with clearing the tooth range selection, so null is the
     * reset state.
     */
    LinkedList<CDecodedImage> m_tooth_range_images;

    /**
     * Swaps in fresh button lists, builds a new toolbar and puts it in place of child 0 of
     * module_content_m. module_content_m must already hold at least one child, or remove(0) throws
     * IndexOutOfBoundsException.
     */
    public void setSelected() {
        m_FxImportButtons = new  LinkedList<>();
        m_Fx2DButtons = new  LinkedList<>();
        m_Fx3DButtons = new  LinkedList<>();
        m_FxCADCAMButtons = new  LinkedList<>();
        m_FxExportButtons = new  LinkedList<>();

        // The lists are replaced first so the new toolbar starts from empty collections instead of
        // adding to those of the old toolbar.
        Node toolbar = createFxToolBar();
        module_content_m.getChildren().remove(0);
        module_content_m.getChildren().add(0, toolbar);
    }

    /**
     * Applies the current toggle state without knowing the previous state. The layout switch runs
     * only when the carousel view is not selected, and the calendar is added or removed purely
     * from date_filter.
     */
    private void setViewChanges() {
        if (!sort_carousel.isSelected()) {
            onViewModeChange(tablePaddingBox, carousel_date_hbox, m_BrowserLayout);
        }
        if (date_filter.isSelected()) {
            carousel_date_hbox.getChildren().add(calendarPanel);
        } else {
            carousel_date_hbox.getChildren().remove(calendarPanel);
        }
        // Deferred with runLater so the carousel positions are computed after the node changes
        // above have been laid out.
        Platform.runLater(() -> {
            setCarouselPositions(true);
        });
        if (tooth_filter.isSelected()) {
            onToothFilterStateChange(tooth_filter_hbox, tooth_filter_carousel_vbox);
        }
    }

    /**
     * Applies only the differences from the previous state. The code pairs previousView 0 with
     * carousel, 1 with category and 2 with tiles, and a visibility of 1 means shown. For example,
     * previousView 1 with sort_carousel selected switches the layout, while previousView 0 with
     * sort_carousel selected leaves it alone.
     */
    private void setViewChanges(int previousView, int previousToothFilterVisibility, int previousDateFilterVisibility) {
        if ((sort_carousel.isSelected()) && previousView != 0) {
            onViewModeChange(tablePaddingBox, carousel_date_hbox, m_BrowserLayout);
        } else if ((sort_category.isSelected() && previousView != 1) || (sort_tiles.isSelected() && previousView != 2)) {
            onViewModeChange(tablePaddingBox, carousel_date_hbox, m_BrowserLayout);
        }

        // The contains checks keep the calendar from being added twice or removed when absent,
        // whatever the previous-visibility argument says.
        if (date_filter.isSelected() && previousDateFilterVisibility != 1 && !carousel_date_hbox.getChildren().contains(calendarPanel)) {
            carousel_date_hbox.getChildren().add(calendarPanel);
        } else if (!date_filter.isSelected() && previousDateFilterVisibility == 1 && carousel_date_hbox.getChildren().contains(calendarPanel)) {
            carousel_date_hbox.getChildren().remove(calendarPanel);
        }
        Platform.runLater(() -> {
            setCarouselPositions(true);
        });
        // Both branches call the same method, which itself decides from tooth_filter whether to
        // show or hide. The checks here only skip the call when the panel is already in the wanted
        // state.
        if (tooth_filter.isSelected() && !tooth_filter_carousel_vbox.getChildren().contains(tooth_filter_hbox)) {
            onToothFilterStateChange(tooth_filter_hbox, tooth_filter_carousel_vbox);
        } else if (!tooth_filter.isSelected() && tooth_filter_carousel_vbox.getChildren().contains(tooth_filter_hbox)) {
            onToothFilterStateChange(tooth_filter_hbox, tooth_filter_carousel_vbox);
        }
        // Refreshes the carousel content after the view and filters have been changed.
        setCarouselImages();
    }

    /**
     * Shows or hides the tooth-range panel at the top of the carousel column. Its fade and the
     * move of the first split-pane divider are animated together over 150 ms, using two key frames
     * at the same time in one timeline.
     */
    private void onToothFilterStateChange(HBox tooth_filter_hbox, VBox tooth_filter_carousel_vbox) {
        if (tooth_filter.isSelected() && !tooth_filter_carousel_vbox.getChildren().contains(tooth_filter_hbox)) {
            //ENABLE TOOTH FILTER
            tooth_filter_hbox.setOpacity(0);
            tooth_filter_carousel_vbox.getChildren().add(0, tooth_filter_hbox);

            // The divider positions come back as an array, so changing posses alone does not move
            // the divider. The timeline animates the divider's position property to the new value.
            // pos0 keeps the old position for the finish handler.
            double[] posses = sp.getDividerPositions();
            double pos0 = posses[0];

            final double sp_height = sp.getHeight();
            final double tf_height = m_ToothRangePanel.getHeight();

            // The divider moves by the panel's share of the split-pane height. For example, an 80
            // px panel in an 800 px pane moves the divider from 0.3 to 0.4.
            posses[0] += tf_height / sp_height;

            final Timeline timeline = new Timeline();
            KeyFrame key = new KeyFrame(Duration.millis(150),
                    new KeyValue[]{new KeyValue(tooth_filter_hbox.opacityProperty(), 1.0,
                        Interpolator.EASE_IN)});
            timeline.getKeyFrames().add(key);
            key = new KeyFrame(Duration.millis(150), new KeyValue[]{
                new KeyValue(sp.getDividers().
                        get(0).
                        positionProperty(),
                            posses[0], Interpolator.EASE_IN)});
            timeline.getKeyFrames().add(key);
            timeline.play();
            // The handler is set after play(). It still runs, because the 150 ms timeline cannot
            // finish within this call.
            timeline.setOnFinished((ActionEvent de) -> _lambda$onToothFilterStateChange$35(pos0, de));

        } else if (tooth_filter_carousel_vbox.getChildren().contains(tooth_filter_hbox)) {
            //DISABLE TOOTH FILTER

            final double[] posses = sp.getDividerPositions();

            final double sp_height = sp.getHeight();
            final double tf_height = m_ToothRangePanel.getHeight();

            // Moves the divider back up by the same ratio of panel height to pane height that was
            // used when showing the panel.
            posses[0] -= tf_height / sp_height;

            final Timeline timeline = new Timeline();
            KeyFrame key = new KeyFrame(Duration.millis(150),
                    new KeyValue[]{new KeyValue(tooth_filter_hbox.opacityProperty(), 0,
                        Interpolator.EASE_IN)});
            timeline.getKeyFrames().add(key);
            key = new KeyFrame(Duration.millis(150), new KeyValue[]{
                new KeyValue(sp.getDividers().
                        get(0).
                        positionProperty(),
                            posses[0], Interpolator.EASE_IN)});
            timeline.getKeyFrames().add(key);
            timeline.play();
            // The panel is not removed from the column here. The finish handler receives both
            // nodes, so the panel stays in place while it fades out.
            timeline.setOnFinished((ActionEvent de) -> _lambda$onToothFilterStateChange$36(tooth_filter_carousel_vbox,
                    tooth_filter_hbox, de));
        }
    }

    /**
     * Creates the row menu once. The smile-design and 3D entries are not in the initial item list;
     * the showing handler inserts or removes them for each selected row. Each entry except move is
     * registered for usage tracking under its text key.
     */
    private ContextMenu createContextMenu() {
        final ContextMenu rowMenu = new ContextMenu();
        MenuItem openItem = new MenuItem(RxText.L_OPEN);
        UsageTrackingTools.register(openItem, "RxText.L_OPEN");
        openItem.setOnAction((ActionEvent event) -> _lambda$createContextMenu$38(event));

        MenuItem removeItem = new MenuItem(RxText.L_INACTIVATE);
        UsageTrackingTools.register(removeItem, "RxText.L_INACTIVATE");
        removeItem.setOnAction((ActionEvent event) -> _lambda$createContextMenu$39(event));

        MenuItem openItemSmileDesign = new MenuItem(ResResource.L_OPENIN_SMILEDESIGN);
        UsageTrackingTools.register(openItemSmileDesign, "ResResource.L_OPENIN_SMILEDESIGN");
        openItemSmileDesign.setOnAction((ActionEvent event) -> _lambda$createContextMenu$41(event));

        MenuItem openItem3D = new MenuItem(ResResource.L_OPENIN_3DMODULE);
        UsageTrackingTools.register(openItem3D, "ResResource.L_OPENIN_3DMODULE");
        openItem3D.setOnAction((ActionEvent event) -> _lambda$createContextMenu$43(event));
        MenuItem editCommentItem = new MenuItem(ResImg.L_SET_COMMENT);
        UsageTrackingTools.register(editCommentItem, "ResImg.L_SET_COMMENT");
        editCommentItem.setOnAction((ActionEvent event) -> _lambda$createContextMenu$45(event));

        MenuItem setAsPhotoItem = new MenuItem(ResImg.L_ASSIGN_PHOTO);
        UsageTrackingTools.register(setAsPhotoItem, "ResImg.L_ASSIGN_PHOTO");
        setAsPhotoItem.setOnAction((ActionEvent event) -> _lambda$createContextMenu$46(event));

        final SeparatorMenuItem separator = new SeparatorMenuItem();

        // adapt the menu entries to the type of the selected image
        rowMenu.setOnShowing(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
                // With no row selected, the menu keeps whatever shape it had the last time it was
                // shown.
                if (table.getSelectionModel().getSelectedIndex() < 0) {
                    return;
                }
                TreeItem<IImage> titem = (TreeItem<IImage>) table.getSelectionModel().getSelectedItem();
                IImage iimage = titem.getValue();
                CDecodedImage cdi = iimage.m_CDImage;
                // The smile-design entry is offered only when smile design is enabled and not
                // running standalone. It is placed at index 1, directly below the open entry, for
                // image type 4.
                if (smileEnabled && !UITools.isSmileDesignStandalone()) {
                    if (cdi != null && cdi.getImageType() == 4) {
                        if (!rowMenu.getItems().contains(openItemSmileDesign)) {
                            rowMenu.getItems().add(1, openItemSmileDesign);
                        }
                    } else {
                        rowMenu.getItems().remove(openItemSmileDesign);
                    }
                    if (smileEnabled && !UITools.isSmileDesignStandalone()
                            && cdi != null && cdi.getImageType() == 4) {
                        openItem.setText(ResResource.L_OPENIN_2DMODULE);
                    }
                }
                // A type 8 image whose parent row holds a type 12 image gets the CADCAM open label
                // and the 3D entry at index 1. Any other image resets the label and drops the 3D
                // entry.
                if (cdi != null && cdi.getImageType() == 8) {
                    if (titem.getParent() != null
                            && titem.getParent().getValue().getCDImage() != null
                            && titem.getParent().getValue().getCDImage().getImageType() == 12) {
                        openItem.setText(ResResource.L_OPENIN_CADCAM);
                        if (!rowMenu.getItems().contains(openItem3D)) {
                            rowMenu.getItems().add(1, openItem3D);
                        }
                    } else {
                        openItem.setText(RxText.L_OPEN);
                        rowMenu.getItems().remove(openItem3D);
                    }
                } else {
                    openItem.setText(RxText.L_OPEN);
                    rowMenu.getItems().remove(openItem3D);
                }

                // The photo entry is reinserted just before the separator, so its position can
                // move. Starting from open, comment, photo, move, separator, remove: a row of
                // another type removes photo, and a later type 4 row gives open, comment, move,
                // photo, separator, remove.
                if (cdi != null && cdi.getImageType() == 4) {
                    int idx = rowMenu.getItems().indexOf(separator);
                    if (!rowMenu.getItems().contains(setAsPhotoItem)) {
                        rowMenu.getItems().add(idx, setAsPhotoItem);
                    }
                } else {
                    rowMenu.getItems().remove(setAsPhotoItem);
                }
            }
        });

        MenuItem moveItem = new MenuItem(ResImg.L_MOVE_IMAGE);
        moveItem.setOnAction((ActionEvent event) -> _lambda$createContextMenu$48(event));

        // The separator must stay in this list, because the showing handler uses its index.
        // indexOf returns -1 if it is missing, and add(-1, …) throws.
        rowMenu.getItems().addAll(openItem, editCommentItem, setAsPhotoItem, moveItem, separator, removeItem);
        return rowMenu;
    }

    /**
     * Returns true when no user is logged in. Otherwise it reads setting 1002 for the user's
     * person id: the value 1 gives true, any other number or a missing value gives false. A
     * non-numeric stored value makes Integer.parseInt throw NumberFormatException to the caller.
     */
    private boolean getHidingSetting() {
        CUser cuser = m_App.getCurrentUser();
        if (cuser == null) {
            RxLogWriter.LOG.debug("FilesPanelFx:getHidingSetting: no user set yet!");
            return true;
        }
        GlobalSetting gs = RxSettings.getGlobalSetting(1002, cuser.getPersonID());
        if (gs != null && gs.getStringValue() != null) {
            int val = Integer.parseInt(gs.getStringValue());
            if (val == 1) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Writes "1" or "0", the same values getHidingSetting parses. It does nothing when no user is
     * logged in.
     */
    private void updateHidingSetting(boolean hiding) {
        CUser cuser = m_App.getCurrentUser();
        if (cuser == null) {
            return;
        }
        RxSettings.insertOrUpdateUserSpecificSettingToGlobalSettings(1002, hiding ? "1" : "0", cuser.getPersonID(), m_App.getBaseProxy());
    }

    /**
     * Returns the comment text to show for the image, or null when nothing was stored: an
     * unchanged text, a blank comment with no existing attribute, or a proxy failure. Type 9999
     * images keep the comment on their linked study. All other images store it as attribute type
     * 2.
     */
    private String updateImageComment(CDecodedImage cdi, String comment) {
        CImage cimage = cdi.getCImage();

        if (cimage.getImageType() == 9999) {
            // special case: the comment is kept in the linked study
            CStudy cstudy = cdi.getThumbnailLinkedStudy();
            if (cstudy != null) {
                Study newStudy = new Study(cstudy.getStudy());
                newStudy.setStudyComment(comment);
                // Before the proxy update, the study copy gets the new comment, zeroed updated
                // date and time, and the current user as the updater.
                newStudy.setUpdatedDate(0);
                newStudy.setUpdatedTime(0);
                newStudy.setUpdatedBy(m_App.getCurrentUser().getPersonID());
                try {
                    newStudy = m_App.getImagingProxy().updateStudy(cstudy.getStudy(), newStudy, m_App.getCurrentUser().getUserToken());
                } catch (Exception ex) {
                    RxLogWriter.LOG.error(ex);
                }
                cstudy.setStudy(newStudy);
            }
            String scom = null;
            String tem = cstudy != null ? cstudy.getCTemplate().getTemplate().getDescription() : null;
            if (tem != null) {
                scom = tem;
            }
            // The display text is the template description plus the comment. If the comment
            // already contains the description, that many characters plus one are cut from its
            // front. For example, description "Ceph" and comment "Ceph left" give "left", and then
            // "Ceph left".
            if (comment != null) {
                if (scom != null) {
                    if (comment.contains(tem)) {
                        comment = comment.substring(tem.length() + 1);
                    }
                    scom = scom + " " + comment;
                } else {
                    scom = comment;
                }
            }
            if (scom != null) {
                // In this branch only the local attribute type 2 is replaced with the composed
                // text; no image-attribute update is sent to the proxy.
                cimage.replaceAttribute(2, scom);
            }

            return scom;
        }

        // On this path comment must not be null, since trim is called on it. A blank or
        // whitespace-only comment is turned into null.
        String t = comment;

        if (t.trim().length() < 1) {
            t = null;
        }

        ImageAttrib olda = cimage.getAttrib(2);
        // The old string value is taken before olda is rebuilt, and is used for the unchanged-text
        // check.
        String oldsval = (olda != null && olda.getStringValue() != null) ? new String(olda.getStringValue()) : null;

        // olda is replaced by a new ImageAttrib built from it, holding a new String of its value.
        // This object is what the proxy receives as the old attribute.
        if (olda != null) {
            olda = new ImageAttrib(olda);
            if (olda.getStringValue() != null) {
                olda.setStringValue(new String(olda.getStringValue()));
            }
        }

        ImageAttrib ia;
        // An attribute id of 1 or more takes the update path, and the same text as before returns
        // null with no proxy call. Otherwise a new type 2 attribute is prepared with olda passed
        // as null, and a blank comment returns null because there is nothing to insert.
        if (olda != null && olda.getAttribID() >= 1) {
            RxLogWriter.LOG.debug("FilesPanelFx:updateImageComment:update comment attrib:" + t);
            ia = new ImageAttrib(olda);

            if (oldsval != null && oldsval.equals(t)) {
                RxLogWriter.LOG.debug("FilesPanelFx:updateImageComment:no need to update duplicate attrib:" + t);
                return null;
            }

        } else {
            RxLogWriter.LOG.debug("FilesPanelFx:updateImageComment:insert new comment attrib:" + t);
            olda = null;
            ia = new ImageAttrib();
            ia.setAttribType(2);
            ia.setImageID(cimage.getImageID());
            if (t == null) {
                RxLogWriter.LOG.debug("FilesPanelFx:updateImageComment:no need to insert new null attrib:" + t);
                return null;
            }
        }

        ia.setStringValue(t);
        ia.setUpdatedBy(m_App.getCurrentUser().getPersonID());

        try {
            // The attribute returned by the proxy replaces the one held by the image. On an
            // exception, the image keeps its old attribute and the method returns null.
            ImageAttrib inserted = m_App.getImagingProxy().updateImageAttrib(olda, ia, m_App.getCurrentUser().getUserToken());

            cimage.replaceAttribute(inserted);
            return t;

        } catch (Exception ex) {
            RxLogWriter.LOG.debug("FilesPanelFx:updateImageComment:error updating comment attrib");
            RxLogWriter.LOG.error(ex);
        }

        return null;
    }

    /**
     * Unselects every group and subtype toggle, clears the date and tooth-range state, and turns
     * off the date and tooth filters. Called off the FX thread, the reset is queued and has not
     * happened yet when this method returns.
     */
    private void resetFilters() {
        Runnable reset = () -> {
            this.toggle_2d.setSelected(false);
            this.toggle_3d.setSelected(false);
            this.toggle_cadcam.setSelected(false);
            this.toggle_smiledesign.setSelected(false);
            this.toggle_attachments.setSelected(false);
            this.tb_study.setSelected(false);
            this.tb_pan.setSelected(false);
            this.tb_cbct.setSelected(false);
            this.tb_ceph.setSelected(false);
            this.tb_photo.setSelected(false);
            this.tb_intra.setSelected(false);
            this.tb_volume.setSelected(false);
            this.tb_surface.setSelected(false);
            this.tb_proface.setSelected(false);

            this.denied_dates.clear();

            this.m_tooth_range_images = null;
            this.m_ToothRangePanel.clearSelection();
            // setSelected does not fire onAction, so each filter's handler is invoked by hand to
            // apply the change. Both handlers must be set, or getValue() returns null and handle
            // throws.
            if (date_filter.isSelected()) {
                date_filter.setSelected(false);
                date_filter.onActionProperty().getValue().handle(new ActionEvent());
            }
            if (tooth_filter.isSelected()) {
                tooth_filter.setSelected(false);
                tooth_filter.onActionProperty().getValue().handle(new ActionEvent());
            }
        };

        if (Platform.isFxApplicationThread()) {
            reset.run();
        } else {
            Platform.runLater(reset);
        }
    }

    /**
     * Shows or hides the 2D and 3D subtype buttons, then fades the second button row. The row is
     * added once when any group toggle is on and is never removed here. updateImageList runs at
     * once without waiting for the fade.
     */
    private void filterImageList() {
        double cur_opa = filter_buttons_2.getOpacity();
        double target_opa = 0;
        if (toggle_2d.isSelected()) {
            enable2DFilters();
        } else {
            disable2DFilters();
        }
        if (toggle_3d.isSelected()) {
            enable3DFilters();
        } else {
            disable3DFilters();
        }
        // CADCAM, smile-design and attachment toggles have no subtype buttons here, but they still
        // make the second row visible.
        if (toggle_2d.isSelected() || toggle_3d.isSelected() || toggle_cadcam.isSelected()
                || toggle_smiledesign.isSelected() || toggle_attachments.isSelected()) {
            target_opa = 1;
            if (!filter_buttons.getChildren().contains(filter_buttons_2)) {
                filter_buttons.getChildren().add(filter_buttons_2);
            }
        } else {
            target_opa = 0;
        }
        final double ftarget_opa = target_opa;
        // The fade runs only when the current opacity differs from the target. The finish handler
        // receives the target opacity.
        if (cur_opa != target_opa) {
            final Timeline timeline = new Timeline();
            KeyFrame key = new KeyFrame(Duration.millis(150),
                    new KeyValue[]{new KeyValue(filter_buttons_2.opacityProperty(), target_opa,
                        Interpolator.EASE_IN)});
            timeline.getKeyFrames().add(key);
            timeline.play();
            timeline.setOnFinished((ActionEvent ee) -> _lambda$filterImageList$50(ftarget_opa, ee));
        }
        updateImageList();

    }

    /**
     * Hides both subtype button groups, leaving the toggles' selection unchanged.
     */
    private void disableFilters() {
        disable2DFilters();
        disable3DFilters();
    }

    /**
     * setManaged is paired with setVisible so that hidden buttons also give up their space in the
     * button row's layout.
     */
    private void enable2DFilters() {
        this.tb_study.setVisible(true);
        this.tb_pan.setVisible(true);
        this.tb_cbct.setVisible(true);
        this.tb_ceph.setVisible(true);
        this.tb_photo.setVisible(true);
        this.tb_intra.setVisible(true);
        this.tb_study.setManaged(true);
        this.tb_pan.setManaged(true);
        this.tb_cbct.setManaged(true);
        this.tb_ceph.setManaged(true);
        this.tb_photo.setManaged(true);
        this.tb_intra.setManaged(true);
    }

    /**
     * Hides the 2D subtype buttons and removes them from layout. Their selected state is kept.
     */
    private void disable2DFilters() {
        this.tb_study.setVisible(false);
        this.tb_pan.setVisible(false);
        this.tb_cbct.setVisible(false);
        this.tb_ceph.setVisible(false);
        this.tb_photo.setVisible(false);
        this.tb_intra.setVisible(false);
        this.tb_study.setManaged(false);
        this.tb_pan.setManaged(false);
        this.tb_cbct.setManaged(false);
        this.tb_ceph.setManaged(false);
        this.tb_photo.setManaged(false);
        this.tb_intra.setManaged(false);
    }

    /**
     * Shows the volume, surface and proface subtype buttons and returns them to layout.
     */
    private void enable3DFilters() {
        this.tb_volume.setVisible(true);
        this.tb_surface.setVisible(true);
        this.tb_proface.setVisible(true);
        this.tb_volume.setManaged(true);
        this.tb_surface.setManaged(true);
        this.tb_proface.setManaged(true);
    }

}
