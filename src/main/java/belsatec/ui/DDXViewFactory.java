/*
 * Builds and shows the DDX dialogs. Each show method creates a controller carrying its FXML
 * resource path and loads the FXML with that controller. It then, on the JavaFX thread, wraps the
 * result in a transparent, undecorated, application-modal stage owned by the application's primary
 * stage, themed and draggable. The export view also hides the WindowGlue always-on-top Swing frame
 * while it is open, and shows it again once the stage is hidden.
 */
package belsatec.ui;

import java.io.IOException;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import belsatec.ddx.IDDXServices;
import belsatec.imodule.IRxApplication;

import cyrerex.WindowGlue;

import ralradex.tools.RxLogWriter;

public class DDXViewFactory {
	protected IDDXServices m_DDXServices;
	protected IRxApplication m_App;
	private String theme = "/romexis_client_app/ui/romexis_v6.css";

	public DDXViewFactory(IDDXServices ddxServices, IRxApplication app) {
		this.m_DDXServices = ddxServices;
		this.m_App = app;
	}

	public void openImageSelector(DDXExportViewController ddxExportViewController) {
		// Swing dialogs must be built on the event dispatch thread; a fresh JFrame serves as the
		// dialog's owner.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				JFrame frame = new JFrame();
				DDXCloudImageSelectorDlg dlg = new DDXCloudImageSelectorDlg(ddxExportViewController, frame, m_App, m_App.getCurrentPatient());
				dlg.setVisible(true);
			}
		});
	}

	/**
	 * The controller is returned at once, while the stage appears later via Platform.runLater, so
	 * it may not be showing yet.
	 */
	public DDXExportViewController showDDXExportView() {
		DDXBaseController baseController = new DDXExportViewController(m_DDXServices, m_App, this, "/belsatec/ui/DDXExportView.fxml");
		InitializeStage(baseController, true);
		return (DDXExportViewController) baseController;
	}
	public DDXExportCADViewController showDDXCadExportView() {
		DDXBaseController baseController = new DDXExportCADViewController(m_DDXServices, m_App, this, "/belsatec/ui/DDXExportViewCad.fxml");
		InitializeStage(baseController, false);
		return (DDXExportCADViewController) baseController;
	}

	public DDXMessageBoxViewController showDDXMessageView() {
		DDXBaseController baseController = new DDXMessageBoxViewController(this, "/belsatec/ui/DDXMessageBox.fxml", this.m_App);
		InitializeStage(baseController, false);
		return (DDXMessageBoxViewController) baseController;
	}

	/**
	 * After closing, onTop false makes the always-on-top frame visible again, even for stages
	 * opened without forceViewOrder.
	 */
	public void closeStage(Stage stageToClose) {
		stageToClose.close();
		setupViewOrder(stageToClose, false);
	}

	//Internal helper functions
	private void InitializeStage(DDXBaseController baseController, boolean forceViewOrder) {
		// On a load failure the error is logged and no stage is shown, but the show methods still
		// return the controller.
		FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(baseController.getFxmlName()));
		fxmlLoader.setController(baseController);
		Parent parent;
		try {
			parent = fxmlLoader.load();
		} catch (IOException e) {
			RxLogWriter.LOG.catching(e);
			return;
		}
		Platform.runLater(() -> {
			Scene scene = new Scene(parent);
			scene.getStylesheets().clear();
			scene.getStylesheets().add(theme);
			Stage stage = new Stage();
			stage.initOwner(m_App.getPrimaryStage());
			stage.getIcons().clear();
			stage.setResizable(false);
			stage.setScene(scene);
			// Owner, modality and style must all be set before the stage is first shown.
			stage.initModality(Modality.APPLICATION_MODAL);
			stage.initStyle(StageStyle.TRANSPARENT);
			stage.getScene().setFill(Color.TRANSPARENT);
			addDraggable(scene, stage);
			if (forceViewOrder) {
				setupViewOrder(stage, true);
			}
			stage.show();
		});
	}

	/**
	 * onTop true hides the frame now and shows it on hide; false does the reverse. Either call
	 * replaces any earlier onHidden handler.
	 */
	private void setupViewOrder(Stage stage, boolean onTop) {
		JFrame topFrame = WindowGlue.getAlwaysOnTopFrame();
		if (topFrame != null) {
			topFrame.setVisible(!onTop);
		}

		stage.setOnHidden(e -> {
			if (topFrame != null) {
				topFrame.setVisible(onTop);
			}
		});
	}

	private void addDraggable(Scene scene, Stage stage) {
		// Both handlers share this mutable offset because anonymous classes can only capture
		// effectively final locals.
		class Position {
			double x;
			double y;
		}

		final Position position = new Position();

		scene.setOnMousePressed(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent mouseEvent) {
				// For example, with the stage at x=100 and a press at screen x 130, the offset is
				// -30; dragging to 200 moves the stage to 170, keeping the grab point under the
				// cursor.
				position.x = stage.getX() - mouseEvent.getScreenX();
				position.y = stage.getY() - mouseEvent.getScreenY();
			}

		});

		scene.setOnMouseDragged(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent mouseEvent) {
				stage.setX(mouseEvent.getScreenX() + position.x);
				stage.setY(mouseEvent.getScreenY() + position.y);
			}
		});

	}



}
