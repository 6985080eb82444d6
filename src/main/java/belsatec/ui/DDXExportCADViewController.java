/*
 * Lets the user pick a CAD/CAM export format with radio buttons and sends the exported surface
 * models through the DDX services. The selected button is mapped to a CadCamExportFormat and
 * passed to the handler set by addDdxExportHandler, which returns the files to send. CreateNewCase
 * and SendToOpenCase do this on a background thread, guarded by the inherited sending flag, and
 * then pass the file names to the base class's send routines. addFilesCount and buildStatusMessage
 * keep the status text's item count in step.
 */
package belsatec.ui;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.text.Text;

import belsatec.ddx.CadCamExportFormat;
import belsatec.ddx.IDDXServices;
import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;

public class DDXExportCADViewController extends DDXExportViewController {

	// ************************************************************************
    // *** Private fields.
    // ************************************************************************ 
    @FXML
    private Text formatDscriptionLabel;

    @FXML
    private ToggleGroup ToggleGroupImageFormat;
    @FXML
    private RadioButton STL;
    @FXML
    private RadioButton PLY;
    @FXML
    private RadioButton TreShape;
    @FXML
    private RadioButton NativePlanCAD;

    private int m_surfaceModelsCount = 0;
    
    /**
     * Default handler returns null until addDdxExportHandler replaces it, so without one the send
     * only goes ahead if the image selector holds files.
     */
    private IDDXExportHandler exportHandler = (format) -> {
    	return null;
    };

	// ************************************************************************
    // *** Constructor.
    // ************************************************************************
    public DDXExportCADViewController( IDDXServices p_DDXServices, IRxApplication p_App, DDXViewFactory viewFactory, String i_FXMLFile ) {
        super( p_DDXServices, p_App, viewFactory, i_FXMLFile );
    }

	// ************************************************************************
    // *** Private methods.
    // ************************************************************************
    private Map<Integer, List<String>> exportImages() {
    	// Buttons are checked in a fixed order and the first selected one wins; with none selected
    	// the method returns null without calling the handler.
    	CadCamExportFormat exportFormat = null;
    	if (STL.isSelected()) {
    		exportFormat = CadCamExportFormat.STL;
    	} else if (PLY.isSelected()) {
    		exportFormat = CadCamExportFormat.PLY;
    	} else if (TreShape.isSelected()) {
    		exportFormat = CadCamExportFormat.CADCAM3SHAPE;
    	} 
    	else if (NativePlanCAD.isSelected()) {
    		exportFormat = CadCamExportFormat.CADCAM;
    	} 
    	else {
    		//nothing to do here.
    		return null;
    	}
    	
    	// The handler's map is returned unchanged, whether null or empty.
    	return exportHandler.handle(exportFormat);
    }

	// ************************************************************************
    // *** Public and overridden methods.
    // ************************************************************************
    public void addDdxExportHandler(IDDXExportHandler exportHandler) {
    	this.exportHandler = exportHandler;
    }
    
    @Override
     void CreateNewCase() {
    	// The flag is set before the thread starts, so a second click during an export returns at
    	// once; it is cleared here only on the no-images path.
    	if(isSending()) { return; }
    	isSending(true);
    	
    	Thread sendToNewCaseThread = new Thread() {

	    	@Override
	    	public void run() {
	    		final Map<Integer, List<String>> fileNames = exportImages();
	    		// An empty export is tolerated when the image selector has files; setFileNames
	    		// then receives the null or empty map as it is.
	    		if (fileNames == null || fileNames.size() <= 0) {
	    			if (getfileNamesFromImageSelector() == null || getfileNamesFromImageSelector().size() <= 0) {
	    				showNoImagesSelectedError();
	    				isSending(false);
	    				return;
	    			}
	    		}
	    		// The surface model count is reset to zero before sending; addFilesCount is the
	    		// only other method here that sets it.
	    		m_surfaceModelsCount = 0;
	    		setFileNames(fileNames);
	    		createNewCaseAndSendImagesToDXX();
	    	}
    	};
    	
    	sendToNewCaseThread.start();
    	
    }

    @Override
    void SendToOpenCase() {
    	if(isSending()) { return; }
    	isSending(true);
    	
    	Thread sendToCaseThread = new Thread() {

	    	@Override
	    	public void run() {
	    		final Map<Integer, List<String>> fileNames = exportImages();
	    		if (fileNames == null || fileNames.size() <= 0) {
	    			if (getfileNamesFromImageSelector() == null || getfileNamesFromImageSelector().size() <= 0) {
	    				showNoImagesSelectedError();
	    				isSending(false);
	    				return;
	    			}
	    		}
	    		m_surfaceModelsCount = 0;
	    		setFileNames(fileNames);
	    		sendImagesToOpenCase();
	    	}
    	};
    	
    	sendToCaseThread.start();
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // These heights are assigned before super.initialize, so they are already in place when
        // the base initialization runs.
        super.viewMinHeight = 343;
        super.viewMaxHeight = 560;

        super.initialize(url, resourceBundle);
        
        // STL is the default, so exportImages maps to a format from the start.
        this.STL.setSelected(true);
    }
    
    @Override
    protected String buildStatusMessage() {
    	String text = ResBase.L_SEND + " ";
    	// The shown count is surface models plus base files, e.g. 2 models and 3 files give 5.
    	text += (m_surfaceModelsCount + super.m_filesCount) + " ";
    	text += ResBase.L_DDX_SENDING_IMAGES;
    	return text;
    }


	@Override
	protected void setUpTranslations() {
		super.setUpTranslations();
        formatDscriptionLabel.setText(ResBase.SELECT_DDX_EXPORT_FORMAT);
	}
	
	
	public void addFilesCount(int countFiles) {
        // The new count replaces any earlier value rather than adding to it.
        this.m_surfaceModelsCount = countFiles;
        /*add file count to count item images to send*/
    	this.updateSendItemsMessage();
	}

	public void disablePlanCadNative() {
		// The native option is hidden, not disabled, so no reason is shown to the user.
		this.NativePlanCAD.setVisible(false);
	}
	
	public void disable3Shape(String reason) {
		this.TreShape.setDisable(true);
		this.TreShape.setText(buildRadiobuttontext(TreShape, reason));
	}

	/**
	 * The reason is appended in parentheses to the current label, so each further call appends
	 * another one.
	 */
	private String buildRadiobuttontext(RadioButton radioButton, String reason) {
		String message = radioButton.getText();
		message += " (" + reason + ")";
		return message;
	}
}
