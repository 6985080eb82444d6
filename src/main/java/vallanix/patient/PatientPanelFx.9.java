/*
 * Drives the JavaFX patient list panel: a single primary click on a table row opens an animated
 * preview popup whose thumbnails are loaded by startImageLoading, and a double click or a row
 * button selects the patient through selectPatient, sometimes with a follow-up callback. Actions
 * that need a permission hand their work to the Swing event thread with
 * SwingUtilities.invokeLater, and results come back to the FX thread with Platform.runLater. The
 * preview popup, the selection and loading flags and the image loader thread are fields shared by
 * the click handler, the close button and the inactivate action. Separate helpers build the search
 * filter predicate and animate the card layout when the container is resized.
 */
package vallanix.patient;
import java.util.ArrayList;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;
import javafx.util.Duration;
import javax.swing.SwingUtilities;

import belsatec.imodule.IPatientPanelFx;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.RxCommandExecutor;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.tools.FxTools;
import belsatec.tools.UsageTrackingTools;
import vallanix.res.ResResource;

import cyrerex.FxProgressMonitor;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import solmetra.iclient.IFiles;
import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * Its handlers take the clicked TableRow and read the row item as a Person, whose m_CPatient is
 * the patient passed to selection, loading and the Swing dialogs.
 */
public class PatientPanelFx implements IPatientPanelFx {

  IRxApplication m_App;

  /**
   * Checked by the permission-gated actions; when it is null every one of them shows the
   * group-restriction error instead.
   */
  private CUser m_CUser;

  ArrayList<FxTools.ShadowCard> cards;
  CloudManagementTabPanel m_CloudManagement;

  Popup m_AddPatientPopup;
  TextField filterField;

  /**
   * Static, so it is shared by all instances; it is set back to null before each preview load
   * starts.
   */
  public static FxProgressMonitor m_ProgressMonitor;
  /**
   * While true, single clicks open no preview, and closing the preview does not cancel image
   * loading.
   */
  private volatile boolean m_PatientSelection = false;
  volatile boolean m_ImagesLoading = false;
  volatile Thread image_loader;
  /**
   * Raised only by the preview close button, and only while image_loader is still alive.
   */
  private boolean m_cancelImageLoadingRequested = false;

  /* Patient Table Pane Start */

  ProgressBar preview_progress;
  /**
   * Reset to 0 each time a new preview popup is built, together with preview_progress.
   */
  double thumb_progress = 0.0;

  /**
   * A double primary click selects the row's patient at once; a single primary click toggles a
   * preview popup anchored to the row; other buttons are ignored.
   */
  private void onPatientTableRowClicked(TableRow row, TableView patientTableView, MouseEvent me) {

    if (me.getClickCount() >= 2 && me.getButton() == MouseButton.PRIMARY) {
      if (row.getItem() != null) {
        selectPatient(((Person) row.getItem()).m_CPatient, null, true, null);
      }

    } else if (me.getClickCount() == 1 && me.getButton() == MouseButton.PRIMARY) {

      if (m_PatientSelection) {
        RxLogWriter.LOG.debug("PatientPanelFx:createPatientTabel:image preview popup open mouse click, patient selection already ongoing, do nothing...");
        return;
      }

      // The popup keeps the Person it shows under the "RxPerson" key, so a second click on the
      // same row closes it instead of reopening it.
      if (preview_popup != null && preview_popup.isShowing()) {
        Person popped = (Person) preview_popup.getProperties().get("RxPerson");

        if (popped != null && popped.equals(row.getItem())) {
          RxLogWriter.LOG.debug("popup for this already shown");
          preview_popup.hide();
          return;
        }
      }

      Bounds local = row.getBoundsInLocal();
      Bounds bounds = row.localToScene(local);
      // Screen coordinates are needed because Popup.show places the window on the screen, not
      // inside the scene.
      Point2D loca = row.localToScreen(local.getMinX(), local.getMinY());

      if (preview_popup != null) {
        preview_popup.hide();
      }

      // Rows without an item (empty filler rows) only close an open preview.
      if (row.getItem() == null) {
        return;
      }

      Label pre_label = new Label(((Person) row.getItem()).m_DisplayName + " - " + ResImg.L_PREVIEW);
      pre_label.setStyle("-fx-font-size: 20px; -fx-font-weight:bold; -fx-font-family:\"Roboto Medium\"; -fx-text-fill: dark-54;");

      // Index 0 is the container placed at the bottom of the popup and index 1 is the button
      // inside it that selects the patient.
      Node[] closers = FxTools.createActionButton(ResResource.L_SELECT_PATIENT);
      UsageTrackingTools.register((Button) closers[1], "ResResource.L_SELECT_PATIENT");
      ((Button) closers[1]).setOnAction((ae) -> {
        selectPatient(((Person) row.getItem()).m_CPatient, null, true, null);
      });

      Label load_label = new Label(ResImg.L_IMPORT_LOADING_PREVIEW);
      load_label.setAlignment(Pos.CENTER);

      VBox images = new VBox(load_label);
      images.setStyle("-fx-background-color:transparent;");
      VBox.setVgrow(images, Priority.ALWAYS);

      ((StackPane) closers[0]).setAlignment(Pos.BOTTOM_RIGHT);

      // Final popup size; the content starts at a quarter of it (172 x 161) and the timeline grows
      // it to the full size.
      double pop_height = 644f;
      double pop_width = 688f;

      Button close = FxTools.createImageButton("i_image_close_primary.png", "i_image_close_selected.png");

      close.setOnAction((ae) -> {
        if (preview_popup != null) {
          preview_popup.hide();
        }
        if (m_PatientSelection) {
          return;
        }
        // Cancellation only raises m_cancelImageLoadingRequested; the thread itself is not
        // interrupted here.
        if (image_loader != null && image_loader.isAlive()) {
          try {
            RxLogWriter.LOG.debug("PatientPanelFx:createPatientTable:preview close:stopping image loader thread...");
            m_cancelImageLoadingRequested = true;
          } catch (Throwable t) {

          }
        }

        // Cleared even when no loader was running, so the next preview starts from a known state.
        m_ImagesLoading = false;

      });

      pre_label.setAlignment(Pos.CENTER_LEFT);
      close.setAlignment(Pos.TOP_RIGHT);

      preview_progress = new ProgressBar();
      preview_progress.setProgress(0.0);
      preview_progress.setPadding(new Insets(12, 0, 0, 0));
      preview_progress.setMinWidth(300);
      thumb_progress = 0.0;

      HBox title = new HBox(0, pre_label, FxTools.addHSpring(), preview_progress, FxTools.addHSpring(), close);
      VBox content = new VBox(16, title, images, closers[0]);

      content.setPrefSize(pop_width / 4.0, pop_height / 4.0);

      preview_popup = new Popup();
      preview_popup.setX(bounds.getMinX() + (bounds.getWidth() / 3.0 * 2.0));
      double ypos = bounds.getMinY() - 125.0;
      if (ypos < 0f) {
        ypos = 0f;
      }
      preview_popup.setY(ypos);

      // These values replace the X and Y just set: X is the row's screen left edge plus half the
      // row width, and Y is 125 above the row top. For a row at screen x 100 with width 800, the
      // popup lands at x 500.
      preview_popup.setX(loca.getX() + (bounds.getWidth() / 4f * 2f));
      preview_popup.setY(loca.getY() - 125.0);

      // Start point of the grow animation, offset by three eighths of the full size: X + 344 - 86
      // = X + 258 and Y + 322 - 80.5 = Y + 241.5. The popup therefore appears to expand from near
      // its middle.
      double popupCenterXini = preview_popup.getX() + ((pop_width) / (2f)) - ((pop_width) / (8f));
      double popupCenterYini = preview_popup.getY() + ((pop_height) / (2f)) - ((pop_height) / (8f));

      // Despite the names, these hold the final top-left position that the animation ends at.
      double popupCenterX = preview_popup.getX();
      double popupCenterY = preview_popup.getY();

      preview_popup.getContent().add(content);

      content.setStyle("-fx-padding:24;"
              + "-fx-background-color:white;"
              + "-fx-background-radius:4;"
              + "-fx-border-color:cta-blue;"
              + "-fx-border-radius:4;"
              + "-fx-effect: dropshadow(two-pass-box, rgba(57, 93, 157, 0.19), 21, 0.0, 7, 6);");

      // Shown at the final position but fully transparent; the timeline below moves it to its
      // start point and fades it in.
      preview_popup.show(patientTableView, loca.getX() + (bounds.getWidth() / 4.0 * 2.0), loca.getY() - 125.0);
      // Stored after show so the toggle check above can compare it with the row on the next click.
      preview_popup.getProperties().put("RxPerson", row.getItem());
      preview_popup.setOpacity(0);

      m_ProgressMonitor = null;
      // Loading starts before the animation, so thumbnails can fill the images box while the popup
      // grows.
      startImageLoading(images, ((Person) row.getItem()).m_CPatient);

      // Popup X and Y are set with setters rather than writable properties, so a proxy
      // DoubleProperty is animated and its listener pushes each value into the popup.
      DoubleProperty hProperty = new SimpleDoubleProperty(popupCenterYini);
      hProperty.addListener((ChangeListener<Number>) (ObservableValue<? extends Number> ob, Number n, Number n1) -> {
        preview_popup.setY(n1.doubleValue());
      });

      DoubleProperty wProperty = new SimpleDoubleProperty(popupCenterXini);
      wProperty.addListener((ChangeListener<Number>) (ObservableValue<? extends Number> ob, Number n, Number n1) -> {
        preview_popup.setX(n1.doubleValue());
      });

      Timeline timeline = new Timeline();

      // Opacity, position and content size all change together over 100 ms.
      KeyFrame key = new KeyFrame(Duration.millis(100),
              new KeyValue(preview_popup.opacityProperty(), 1.0, Interpolator.EASE_BOTH),
              new KeyValue(hProperty, popupCenterY, Interpolator.EASE_BOTH),
              new KeyValue(wProperty, popupCenterX, Interpolator.EASE_BOTH),
              new KeyValue(content.prefHeightProperty(), pop_height, Interpolator.EASE_BOTH),
              new KeyValue(content.prefWidthProperty(), pop_width, Interpolator.EASE_BOTH)
      );
      timeline.getKeyFrames().add(key);
      // After the grow, sizeToScene makes the popup window match the enlarged content; runLater
      // defers it past the current pulse.
      timeline.setOnFinished((ae) -> Platform.runLater(() -> {
        preview_popup.sizeToScene();
      }));
      timeline.play();

    }

  }

  /* Button Cell Start */


  private void startCadcamAction(TableRow row, FilesPanelFx.ButtonIngredients bi, ActionEvent e) {

    // The images box is never attached to a scene; it only receives what startImageLoading
    // produces while the patient is selected.
    Label load_label = new Label(ResImg.L_IMPORT_LOADING_PREVIEW);

    VBox images = new VBox(load_label);
    startImageLoading(images, ((Person) row.getItem()).m_CPatient);
    // The callback opens CAD/CAM capture with the button's title text.
    selectPatient(((Person) row.getItem()).m_CPatient, null, false, () -> {
      FilesPanelFx.cadcamCapture(m_App, bi.getTextTitle());
    });

  }

  private void startCommandAction(TableRow row, FilesPanelFx.ButtonIngredients bi, ActionEvent e) {
    Label load_label = new Label(ResImg.L_IMPORT_LOADING_PREVIEW);

    VBox images = new VBox(load_label);
    startImageLoading(images, ((Person) row.getItem()).m_CPatient);
    selectPatient(((Person) row.getItem()).m_CPatient, null, false, () -> {
      // Runs the command list carried by the button.
      RxCommandExecutor.execute(bi.getCommands());
    });
  }

  private void startTwoDeeAction(TableRow row, FilesPanelFx.ButtonIngredients bi, ActionEvent e) {
    Label load_label = new Label(ResImg.L_IMPORT_LOADING_PREVIEW);

    VBox images = new VBox(load_label);
    startImageLoading(images, ((Person) row.getItem()).m_CPatient);

    selectPatient(((Person) row.getItem()).m_CPatient, null, false, () -> {
      // Starts the 2D action named by the button's title, passing true.
      FilesPanelFx.twoDeeAction(m_App, bi.getTextTitle(), true);
    });

  }

  private void assignPatientToUser(TableRow row, ActionEvent e) {
    // Permission 50 is required; the assign dialog is Swing code, so it is opened on the Swing
    // event thread.
    if (m_CUser != null && m_CUser.hasPermission(50)) {
      CPatient cpatient = ((Person) row.getItem()).m_CPatient;

      SwingUtilities.invokeLater(() -> {
        PatientSelectionPanel.onAssignPatient(m_App.getMainFrame(), m_App.getResourceProxy(), cpatient, m_App.getCurrentUser(), m_App.getUserList(true));
      });
    } else {
      Alert alert = new Alert(Alert.AlertType.ERROR,
              ResApp.MSG_CANT_PERFORM_ACTION_DUE_TO_GROUP_RESTRICTION
              , new ButtonType[]{});
      alert.showAndWait();
    }
  }

  private void selectPatientFromRow(TableRow row, ActionEvent e) {

    Label load_label = new Label(ResImg.L_IMPORT_LOADING_PREVIEW);

    VBox images = new VBox(load_label);
    startImageLoading(images, ((Person) row.getItem()).m_CPatient);
    selectPatient(((Person) row.getItem()).m_CPatient, null, true, null);

  }

  /**
   * Needs permission 58. The preview is hidden first so it cannot keep showing a patient who is
   * being inactivated.
   */
  private void inactivatePatient(TableRow row, ActionEvent e) {
    if (m_CUser != null && m_CUser.hasPermission(58)) {

      if (preview_popup != null && preview_popup.isShowing()) {
        preview_popup.hide();
      }

      SwingUtilities.invokeLater(() -> {

        // The open patient is closed only when it is the same object as the row's patient (a
        // reference comparison), before the inactivation and the list refresh.
        if (m_App.getCurrentPatient() != null && m_App.getCurrentPatient() == ((Person) row.getItem()).m_CPatient) {
          m_App.closePatient();
        }

        PatientSelectionPanel.onInactivate(m_App, ((Person) row.getItem()).m_CPatient, false);
        refreshPatientList();

      });

    } else {
      Alert alert = new Alert(Alert.AlertType.ERROR,
              ResApp.MSG_CANT_PERFORM_ACTION_DUE_TO_GROUP_RESTRICTION
              , new ButtonType[]{});
      alert.showAndWait();
    }

  }


  /* TOP ACTION Start */

  private void onSearchRequested(ActionEvent ae) {
    search(filterField.getText());
  }

  private void onSearchTyped(ActionEvent ae) {
    search(filterField.getText());
  }

  private void onSearchConfirmed(ActionEvent ae) {
    search(filterField.getText());
  }

  private void onRefreshRequested(ActionEvent ae) {
    refreshPatientList();
  }


  private void openAddPatientPopup(VBox module_content, ActionEvent ae) {
    // Only one add-patient popup may be open; a second request while it shows does nothing.
    if (m_AddPatientPopup != null && m_AddPatientPopup.isShowing()) {
      return;
    }
    m_AddPatientPopup = new Popup();
    // The form gets the popup that hosts it, and null as its third argument.
    m_AddPatientPopup.getContent().add(new PersonInfoFx(m_AddPatientPopup, m_App, null));

    m_AddPatientPopup.setWidth(960);
    m_AddPatientPopup.setHeight(800);

    Bounds bounds = module_content.getBoundsInLocal();
    Bounds screenBounds = module_content.localToScreen(bounds);

    // Placed 300 to the right of and 100 below the module content's screen top-left corner.
    m_AddPatientPopup.show(module_content, screenBounds.getMinX() + 300.0, screenBounds.getMinY() + 100.0);


  }

  private void clearImagePatientTable(TableView imagePatientTableView, ActionEvent ae) {
    // The table is emptied by handing it an empty patient list.
    ArrayList<CPatient> persus = new ArrayList<>();
    setPatientTableData(imagePatientTableView, persus);

  }


  /**
   * Needs permission 151. The search runs through a Swing FindByImagePanel on the Swing thread,
   * fed with the FX form's dates, image type and comments.
   */
  private void findPatientsByImage(DatePicker fromd, DatePicker tod, ToggleGroup tg, TextField comments, TableView imagePatientTableView, ActionEvent ae) {
    if (m_CUser != null && m_CUser.hasPermission(151)) {

      SwingUtilities.invokeLater(() -> {

        IFiles fileService = (IFiles) m_App.getServiceProvider(IFiles.class);
        FindByImagePanel m_FindByImagePanel = new FindByImagePanel(m_App,
                m_App.getResourceProxy(), m_App.getImagingProxy(), fileService);

        m_FindByImagePanel.setUser(m_App.getCurrentUser());

        if (fromd.getValue() != null) {
          m_FindByImagePanel.m_DateFromCombo.setDate(RxTimeTools.convertLocalDate(fromd.getValue()));
        }

        if (tod.getValue() != null) {
          m_FindByImagePanel.m_DateToCombo.setDate(RxTimeTools.convertLocalDate(tod.getValue()));
        }
        RadioButton rb = ((RadioButton) tg.getSelectedToggle());
        if (rb != null) {
          // Each image-type radio button carries its type code as an Integer in its user data.
          m_FindByImagePanel.m_ImageType = (Integer) rb.getUserData();
        }
        m_FindByImagePanel.m_CommentsField.setText(comments.getText());
        // m_PatientList is read right after this call, so the search must have finished when it
        // returns.
        m_FindByImagePanel.onFindPatients();

        ArrayList<CPatient> persus = new ArrayList<>();
        if (m_FindByImagePanel.m_PatientList != null) {
          for (CPatient pat : m_FindByImagePanel.m_PatientList) {
            persus.add(pat);
            // Each result gets access reason 0, and its access date comes from attribute 200, with
            // 0 when the attribute is missing.
            pat.setAccessReason(0);
            pat.setAccessDate(pat.getAttribInt(200, 0));
          }
        }

        // The table may only be changed on the FX thread, so the collected list is passed back
        // with runLater.
        Platform.runLater(() -> setPatientTableData(imagePatientTableView, persus));
      });

    } else {
      Alert alert = new Alert(Alert.AlertType.ERROR,
              ResApp.MSG_CANT_PERFORM_ACTION_DUE_TO_GROUP_RESTRICTION
              , new ButtonType[]{});
      alert.showAndWait();
    }
  }


  /**
   * Mutable holder for a flag that a lambda has to change, since captured locals must be
   * effectively final.
   */
  private class BooleanWrapper {
    boolean value = false;
  }

  /**
   * A ChangeListener-shaped handler: the maximized card fills the top area and the other cards
   * share a 64-high strip at the bottom, all moved with 150 ms animations. The cards list must not
   * be empty, since it sizes the strip as cards.size() - 1 slots.
   */
  private void relayoutCards(Pane absolute, boolean labapp, ObservableValue observable, Number oldValue, Number newValue) {

    double w = absolute.getWidth();
    double h = absolute.getHeight();

    // Skips layout while the pane has no size yet or a size of 9999 or more.
    if (w > 0 && h > 0 && w < 9999 && h < 9999) {

      double[] activeCardPos = new double[]{
              0, 0,  // Position
              w, labapp ? h - 8.0 : h - 64.0 - 16.0 - 8.0 // Size
      };

      double[][] lowerpos = new double[cards.size() - 1][4];

      // Slots share the width after the 16 gaps between them: for w 1000 and four cards, (1000 -
      // 32) / 3 = 322.67, at x 0, 338.67 and 677.33.
      double wl = (w - ((lowerpos.length - 1) * 16)) / (double) lowerpos.length;

      for (int i = 0; i < lowerpos.length; i++) {
        lowerpos[i][0] = i * (wl + 16);
        lowerpos[i][1] = h - 64.0 - 8.0;
        lowerpos[i][2] = wl;
        lowerpos[i][3] = 64.0;
      }

      int lowerc = 0;
      for (FxTools.ShadowCard card : cards) {

        // Every card's first child must carry this Boolean property, or unboxing it throws.
        Boolean ois_maximized = (Boolean) card.m_Children[0].getProperties().get("Romexis.VBox.Maximized");

        if (ois_maximized) {

          Timeline timeline = new Timeline();

          KeyFrame key = new KeyFrame(Duration.millis(150),
                  new KeyValue(card.m_ShadowGroup.layoutXProperty(), activeCardPos[0], Interpolator.EASE_IN),
                  new KeyValue(card.m_ShadowGroup.layoutYProperty(), activeCardPos[1], Interpolator.EASE_IN),
                  new KeyValue(card.m_ShadowGroup.prefWidthProperty(), activeCardPos[2], Interpolator.EASE_IN),
                  new KeyValue(card.m_ShadowGroup.prefHeightProperty(), activeCardPos[3], Interpolator.EASE_IN)
          );
          timeline.getKeyFrames().add(key);
          timeline.play();


        } else if (lowerc < lowerpos.length) {


          Timeline timeline = new Timeline();

          KeyFrame key = new KeyFrame(Duration.millis(150),
                  new KeyValue(card.m_ShadowGroup.layoutXProperty(), lowerpos[lowerc][0], Interpolator.EASE_IN),
                  new KeyValue(card.m_ShadowGroup.layoutYProperty(), lowerpos[lowerc][1], Interpolator.EASE_IN),
                  new KeyValue(card.m_ShadowGroup.prefWidthProperty(), lowerpos[lowerc][2], Interpolator.EASE_IN),
                  new KeyValue(card.m_ShadowGroup.prefHeightProperty(), lowerpos[lowerc][3], Interpolator.EASE_IN)
          );

          timeline.getKeyFrames().add(key);
          timeline.play();

          lowerc++;

        }
      }

    }
  }

  private void onReplyToSelectedCase(ActionEvent ae) {
    RxLogWriter.LOG.debug("replyToSelectedCase clicked");
    SwingUtilities.invokeLater(() -> {
      // CloudManagementTabPanel work is done on the Swing event thread.
      m_CloudManagement.replyToSelectedCase();
    });
  }

  /**
   * Shared by the row click handler, its close button and inactivatePatient.
   */
  Popup preview_popup;

  /**
   * Sets a predicate on the table's filtered list; an empty or null filter shows everyone. A comma
   * switches to exact matching of "last, first, id" and a space to substring matching of the same
   * three parts. A filter with neither matches by substring in the first name, last name or first
   * person id.
   */
  private static void applyPatientFilter(FilteredList filteredData, ObservableValue observable,
                                         String oldValue, String newValue) {
    filteredData.setPredicate(person -> {

      if ((newValue == null) || newValue.isEmpty()) {
        return true;
      }
      String lowerCaseFilter = newValue.toLowerCase();
      // Names and the id are lowercased, as the filter is, so matching ignores case.
      String firstName = ((Person) person).m_CPatient.getFirstName().toLowerCase();
      String lastName = ((Person) person).m_CPatient.getLastName().toLowerCase();
      String id = ((Person) person).getPersonId()[0].toLowerCase();

      boolean hasComma = false;
      if (lowerCaseFilter.contains(",")) {
        hasComma = true;
      }
      boolean hasSpace = false;
      if (lowerCaseFilter.contains(" ")) {
        hasSpace = true;
      }

      if (hasComma || hasSpace) {
        // When both a comma and a space are present, the comma wins; "smith, john" splits into
        // "smith" and " john", which are then trimmed.
        String[] parts = lowerCaseFilter.split("" + ((hasComma) ? "," : " "));
        String lastNameFilter = null;
        if (parts.length > 0 && parts[0].trim().length() > 0) {
          lastNameFilter = parts[0].trim();
        }
        String firstNameFilter = null;
        // Empty parts count as absent, so "smith  jo" splitting on spaces yields last "smith", no
        // first name, and "jo" as the id filter.
        if (parts.length > 1 && parts[1].trim().length() > 0) {
          firstNameFilter = parts[1].trim();
        }
        String idFilter = null;
        if (parts.length > 2 && parts[2].trim().length() > 0) {
          idFilter = parts[2].trim();
        }

        // Listed in the same order as values, so each filter is compared only with its own field.
        String[] filters = new String[]{firstNameFilter, lastNameFilter, idFilter};
        String[] values = new String[]{firstName, lastName, id};
        for (int i = 0; i < 3; i++) {
          String filter = filters[i];
          if (filter != null) {
            boolean part = false;
            if (hasComma) {
              if (filter.equals(values[i])) {
                part = true;
              }
            } else {
              if (values[i].contains(filter)) {
                part = true;
              }
            }
            if (!part) {
              return false;
            }
          }
        }
        // Every given name or id filter matched.
        return true;
      } else {
        if (firstName.contains(lowerCaseFilter)) {
          return true; // Filter matches first name.
        } else if (lastName.contains(lowerCaseFilter)) {
          return true;
        } else if (id.contains(lowerCaseFilter)) {
          return true;
        }
      }
      return false; // Does not match.
    });

  }

  /**
   * Wraps the VBox that holds a preview's images.
   */
  private class ImageBox {

    private final VBox m_content;

    public ImageBox(VBox content) {
      m_content = content;
    }

    public VBox getContent() {
      return m_content;
    }

  }

}
