/*
 * Holds a multi-image frame that does two jobs. It exports images and their attachments as
 * AxDocument/AxFile records, with the files written into a temporary folder. It also builds the
 * side tool panels: object browsers for drawings, measurements, implants and second-opinion
 * findings, each wrapped in a collapsible HidingToolPanel. The browsers are refreshed whenever the
 * selected image control changes. setToolsHolderPanel and setToolsHolderFifo must run before any
 * create method, because those methods add into m_ToolsHolderPanel and pass its width and FIFO to
 * every new panel. Created panels are kept in maps keyed by string id, so they can be looked up
 * and extended later.
 */
package renvitec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.MatteBorder;
import belsatec.implant.ActionStateChangeListener;
import belsatec.implant.ImplantActionController;
import belsatec.res.img.ResImg;
import belsatec.ui.ImageControl;
import belsatec.ui.MultiImageFrame;
import belsatec.ui.PanelFiFo;
import belsatec.ui.RomexisToolBar;
import renvitec.axceph.AxDocument;
import renvitec.axceph.AxFile;
import renvitec.tools.ImgExporter;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import sellemex.second_opinion.integration.JsonAnnotation;
import sellemex.second_opinion.integration.JsonToothPart;
import sellemex.tools.ImageView;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.melmetra.ImageAttrib;
import sellemex.melmetra.ImageInfo;
import solmetra.types.CPatient;
import solmetra.types.CPerson;

public class MainImageFrame extends MultiImageFrame implements ActionStateChangeListener {

    /**
     * Toolbar buttons for the second-opinion panel; the list is passed to
     * RomexisToolBar.createToolBarPanel when that panel is built.
     */
    public LinkedList<AbstractButton> m_SecondOpinionButtons = new LinkedList<AbstractButton>();
    /**
     * Smile-design buttons that resetSmileDesignButtonState walks; null entries are tolerated.
     */
    public LinkedList<AbstractButton> m_SmileDesignButtons = new LinkedList<AbstractButton>();
    /**
     * Second-opinion findings and tooth parts replayed into the second-opinion browser when it is
     * created; they start empty.
     */
    private List<JsonAnnotation> m_SecondOpinionAnnotations = new ArrayList<JsonAnnotation>();
    private List<JsonToothPart> m_SecondOpinionToothParts = new ArrayList<JsonToothPart>();
    private ImplantActionController m_ImplantActionControl;
    /**
     * When true, the second-opinion browser is not built, and annotation groups receive false as
     * their last constructor argument.
     */
    public boolean SMILEDESIGN = false;
    HidingToolPanel m_ObjectBrowserHidingPanel;

    /**
     * Builds a one-file image document for export. First the full-resolution pixels are fetched
     * and decoded into cdimage, then the image is exported to integrationTempPath. Fetch and
     * decode failures are only logged, and the export goes on with whatever cdimage already holds.
     */
    private AxDocument exportImageAndAddToImageDoc(CDecodedImage cdimage, Component t_source, String integrationTempPath, 
    											  	 String IMAGE_SUFFIX, CPatient t_cpatient, CPerson t_operator, ImageView paintView) {
    	CImage cimage = cdimage.getCImage();
    	CImage fullSizedImage = null; 
    	
    	try {
    		// Pixels are requested without a thumbnail, so the export below works on the full-size
    		// image rather than a preview.
    		final boolean getPixels = true;
			final boolean getThumbnail = false;
			fullSizedImage = m_ImagingProxy.getCImage(cimage.getImageInfo(), getPixels, getThumbnail); 
		} 
    	catch (RemoteException e1) {
    		RxLogWriter.LOG.error(e1);
		}
    	catch (Exception e2) {
    		RxLogWriter.LOG.error(e2);
		}
    	
    	//execute decoding to receive a decodedImage
    	CDecodedImage cdimageFS = new CDecodedImage(fullSizedImage);
		try {
			boolean resetImageArr = true;
			// The decoded original replaces the image held by cdimage, and the thumbnail flag is
			// cleared. regenerateImage then rebuilds the displayed image from the new source
			// before ImgExporter reads it.
			cdimageFS.decode(resetImageArr);	
			cimage.updateContents(fullSizedImage);
			BufferedImage image = cdimageFS.getOrigImage();
			cdimage.setImage(image);
			cimage.setIsThumbnail(false);
			cdimage.regenerateImage();
		} catch (Throwable e) {
			String msg = "Throwing: image id: "+cimage.getImageID()+"\n\n"+e;
			RxLogWriter.LOG.info(msg , true);
		}  
    	
		AxDocument imageDocument = new AxDocument();
    	// The document id is the image id as text; the AxFile below refers back to it through
    	// imageDocument.getId().
    	imageDocument.setId(Integer.toString(cimage.getImageID()));
		imageDocument.setDocType("image");
		
		//read stage attributes
		ImageAttrib stageIdAttrib = cimage.getAttrib(1110);
		ImageAttrib stageDateAttrib = cimage.getAttrib(1111);
		
		// Attribute 1 holds a path whose base name, without extension, becomes the export file
		// name.
		String fileNameWithoutSuffix = getFilenameFromPath(cimage.getAttrib(1).getStringValue());
		
		String imageFileName = ImgExporter.exportImage(t_source, integrationTempPath, fileNameWithoutSuffix,
                cdimage, 1, 1, 0,
                false, IMAGE_SUFFIX, m_ImagingProxy, false,
                false, false, t_cpatient, t_operator, paintView, false);
        RxLogWriter.LOG.info("Image was saved to: " + imageFileName, true);
		// The stored name is rebuilt from the returned path's base name plus IMAGE_SUFFIX. For
		// example, a returned path ending in "scan.png" with suffix "png" gives "scan.png".
		String imageName = getFilenameFromPath(imageFileName)+"."+IMAGE_SUFFIX;
		
    	AxFile imageFile = new AxFile(imageName, "image", Integer.toString(cimage.getImageInfo().getImageDate()), 
									  imageDocument.getId(), cimage.getImageID());
		if (stageIdAttrib != null) {imageFile.setStageID(stageIdAttrib.getStringValue());}
		if (stageDateAttrib != null) {imageFile.setStagedate(stageDateAttrib.getStringValue());}
		
		//add calibration
		double calibrationScale = cimage.getAbsoluteCalibScale();
		// A scale of zero or below leaves the file without a calibration value.
		if(calibrationScale > 0) {imageFile.setCalibration(""+calibrationScale);}
		
		imageDocument.addFile(imageFile);
    	
	    return imageDocument;
    }
    
    /**
     * Exports one attachment of cimage into integrationTempPath and returns its AxFile, or null
     * when no bytes were obtained. The bytes are first fetched directly by attachmentType, and the
     * file name is then chosen by range. The 901–949 range also replaces the bytes with the data
     * of a separate image record. Fetch errors are logged and leave the array unchanged.
     */
    private AxFile exportAttachmentFile(CImage cimage, int attachmentType, String integrationTempPath, String attribType_str, String additionalIndex, String fileSuffix) {
    	AxFile attachmentFile = null;
    	byte[] attribFileByteArr = null;
    	try {
			attribFileByteArr = m_ImagingProxy.getImageSpecificBinaryFile(cimage, attachmentType); 
		} 
    	catch (RemoteException e) {RxLogWriter.LOG.catching(e);} 
    	catch (Exception e) {RxLogWriter.LOG.catching(e);}
    	
    	// Fallback name built from the image id, type string, index and suffix. For example, image
    	// 42, "report", "1" and "pdf" give "42_report1.pdf".
    	String defaultFileName = cimage.getImageID()+"_"+attribType_str+additionalIndex+"."+fileSuffix;
    	String fileName = defaultFileName;
		// Type 800 takes its stored file name from attribute 802 when that attribute exists.
		if(attachmentType == 800)  {
			//Get file name of the stored file
			ImageAttrib filenameAttrib = cimage.getAttrib(802);
			fileName = (filenameAttrib != null) ? filenameAttrib.getStringValue() : fileName;
		}
		
		// the file name is kept in an attribute 805 whose int value refers to the attachment type
		if(attachmentType >= 951 && attachmentType <= 999)  {
			//Get file name of the stored file
			LinkedList<ImageAttrib> attributesList = cimage.getAttributes();
			// Every matching attribute overwrites fileName, so when several match, the last one in
			// list order wins.
			for(ImageAttrib currentAttrib: attributesList) {
				if(currentAttrib.getAttribType() == 805 && currentAttrib.getIntValue() == attachmentType) {
					fileName = (currentAttrib.getStringValue() != null) ? currentAttrib.getStringValue() : fileName;
				}
			}
		}

		// the attribute refers to a separate image record that holds the file data
		if(901 <= attachmentType && attachmentType <= 949) {
			// The int value of the attribute of this type is used as the id of the record that
			// holds the file bytes.
			ImageAttrib reportFileAttrib = cimage.getAttrib(attachmentType);
			if(reportFileAttrib != null) {
				ImageInfo reportImageInfo = new ImageInfo();
				reportImageInfo.setImageID(reportFileAttrib.getIntValue());
				
				// Only the record's metadata is requested here; its original data is read in a
				// second call below.
				final boolean getPixels = false;
				final boolean getThumbnail = false;
				CImage fullSizedImage = null;
				try {
					fullSizedImage = m_ImagingProxy.getCImage(reportImageInfo, getPixels, getThumbnail);
				} 
				catch (RemoteException e1) {RxLogWriter.LOG.error(e1);}
				catch (Exception e2) {RxLogWriter.LOG.error(e2);}
				
				if(fullSizedImage != null) {
					try {
						attribFileByteArr = m_App.getImagingProxy().getOrigImageData(fullSizedImage);
						
						//Get file name of the stored file
						ImageAttrib fileNameAttrib = fullSizedImage.getAttrib(805);
						// A failure in this block, including a missing 805 attribute, is caught
						// below. fileName and any bytes already obtained are kept.
						fileName = (fileNameAttrib.getStringValue()!=null) ? fileNameAttrib.getStringValue():fileName;
					} 
					catch  (Exception e)  {RxLogWriter.LOG.catching(e);}
				}
			}
		}

		//Query attribFileByteArrs and store attachmentFile
    	if(attribFileByteArr != null) {
    		//if file exist create new AxFile with all informations and store bytearr in the temp path
    		ImageAttrib attrib  = cimage.getAttrib(attachmentType);
    		// The date comes from the attachment's own attribute; when that attribute is absent,
    		// the date is an empty string.
    		String attributeDate =  (attrib != null) ? Integer.toString(attrib.getUpdatedDate()) : "";
    		// Any directory part is stripped, so the file is written directly under
    		// integrationTempPath.
    		fileName = getFileNameWithoutPath(fileName, defaultFileName);
    		// The document id is left empty here, unlike image files, which carry their document's
    		// id.
    		attachmentFile = new AxFile(fileName, attribType_str, attributeDate, "", cimage.getImageID());
    		if(cimage.getAttrib(1110) != null) {
				attachmentFile.setStageID(cimage.getStringAttrib(1110)); }
			if(cimage.getAttrib(1111) != null) {
				attachmentFile.setStagedate(cimage.getStringAttrib(1111));}
    		
    		//write the attachment to the temp path
			String attachmentNameAndPath = integrationTempPath + "\\" + fileName;
    		try {FileTools.writeByteArr(attachmentNameAndPath, attribFileByteArr, false);
			} catch (IOException e) {RxLogWriter.LOG.catching(e);}
    	}
		return attachmentFile;
    }

	/**
	 * Returns the part after the last '/', '\\' or ':' in fileName. It returns defaultName when
	 * fileName is null, or when that part is blank, "." or "..". For example, "C:\\docs\\a.pdf"
	 * gives "a.pdf", while "C:" gives the default.
	 */
	private String getFileNameWithoutPath(String fileName, String defaultName) {
		if (fileName == null) {
			return defaultName;
		}
		int lastSeparator = Math.max(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')), fileName.lastIndexOf(':'));
		String name = fileName.substring(lastSeparator + 1);
		return (name.trim().isEmpty() || name.equals(".") || name.equals("..")) ? defaultName : name;
	}

	/**
	 * Returns the base name of the path up to its first dot. For example, "/data/scan.v2.png"
	 * gives "scan". A name starting with a dot, such as ".png", yields an empty string.
	 */
	private String getFilenameFromPath(String origFilePath) {
		File newFile = new File(origFilePath);
		String origFileName = newFile.getName();
		String []  nameAndSuffix= origFileName.split("\\.");
		String fileNameWithoutSuffix = (nameAndSuffix.length > 0) ? nameAndSuffix[0] : "";
		return fileNameWithoutSuffix;
	}

	/**
	 * Deselects every smile-design button except the view buttons, which keep their current
	 * selection.
	 */
	public void resetSmileDesignButtonState()
    {
    	for (AbstractButton btn : m_SmileDesignButtons)
    	{
    		if (btn == null)
    			continue;
    		
    		if (!isSmileDesignViewButton(btn))
    		{
    			btn.setSelected(false);	
    		}
    	}
    }
    
    
    /**
     * @return the m_ShowAnnotations
     */
    public boolean isShowAnnotations() {
        return m_ShowAnnotations;
    }

    /**
     * @return the m_ShowMeasurements
     */
    public boolean isShowMesurements() {
        return m_ShowMeasurements;
    }
    

    /**
     * Hiding panels keyed by id. Putting an existing id replaces the map entry, but the earlier
     * panel stays added to the holder panel.
     */
    HashMap<String, HidingToolPanel> m_HidingPanelList = new HashMap<String, HidingToolPanel>();
    public static final String HIDING_PANEL_OBJECTBROWSER = "OBJECT.BROWSER";
    public static final String HIDING_PANEL_SECONDOPINIONOBJECTBROWSER = "SECONDOPINION.OBJECT.BROWSER";
    
    HashMap<String, ObjectBrowserPanel> m_ObjectBrowserPanelList = new HashMap<String, ObjectBrowserPanel>();
    
    /**
     * Id under which createAnnotationsAndMeasurementsObjectBrowser registers its browser panel.
     */
    public static final String OB_ANNOS = "ANNOS_MEAS";
    
    AnnotationObjectBrowserGroup m_DrawAnnotationsObjectBrowserGroup = null;
    AnnotationObjectBrowserGroup m_MeasureAnnotationsObjectBrowserGroup = null;
    ImplantObjectBrowserGroup m_ImplantAnnotationsObjectBrowserGroup = null;
    HidingToolPanel m_SecondOpinionObjectBrowserHidingPanel;
    SecondOpinionObjectBrowserGroup m_SecondOpinionPathologyObjectBrowserGroup = null;
    SecondOpinionObjectBrowserGroup m_SecondOpinionNonPathologyObjectBrowserGroup = null;
    
    /**
     * Width applied to every created browser and hiding panel; it stays at 200 until
     * setToolsHolderPanel changes it.
     */
    int m_ToolsHolderPanelWidth = 200;
    JPanel m_ToolsHolderPanel = null;
    PanelFiFo m_ToolsHolderFifo = null;
    ObjectBrowserPanel m_SecondOpinionObjectBrowser;
    
    /**
	 * Stores the toolsHolderpanel for internal use and later on
	 * @param holderPanel
	 * @param panelWidth
	 */
    public void setToolsHolderPanel(JPanel holderPanel, int panelWidth){
    	m_ToolsHolderPanel = holderPanel;
    	m_ToolsHolderPanelWidth = panelWidth;
    }
    
    /**
     * Stores the fifo
     * @param panel
     */
    public void setToolsHolderFifo(PanelFiFo panel) {
    	m_ToolsHolderFifo = panel;
    }
    
    public JPanel getToolsHolderPanel(){
    	return m_ToolsHolderPanel;
    }
    
    public PanelFiFo getToolsHolderFifo() {
    	return m_ToolsHolderFifo;
    }
    
    public int getToolsHolderPanelWidth(){
    	return m_ToolsHolderPanelWidth;
    }
    
    /**
     * Creates an object browser of the given width, builds its UI and registers it by id. A
     * repeated id replaces the earlier map entry.
     */
    public ObjectBrowserPanel createObjectBrowser(String id, int width) {
    	ObjectBrowserPanel objectBrowserPanel = new ObjectBrowserPanel();
    	objectBrowserPanel.setPanelWidth(width);
    	objectBrowserPanel.createUI();
    	objectBrowserPanel.setId(id);
    	m_ObjectBrowserPanelList.put(id, objectBrowserPanel);
    	
    	return objectBrowserPanel;
    }
    
    /**
     * Wraps content in a collapsible panel using the stored width and FIFO, registers it under id
     * and appends it to the holder panel. The holder panel must already be set, or the add fails.
     */
    public HidingToolPanel createHidingToolPanel(JPanel content, String label, String id) {
    	HidingToolPanel toolPanel = new HidingToolPanel();
    	toolPanel.createPanel(content, label, m_ToolsHolderPanelWidth, m_ToolsHolderFifo);
    	
    	RxLogWriter.LOG.debug("createHidingToolPanel: "+ label + " id: "+ id);
    	m_HidingPanelList.put(id, toolPanel);
    	m_ToolsHolderPanel.add(toolPanel);
    	m_ToolsHolderPanel.revalidate();
    	updateToolsHolderPanelSize();
    
    	return toolPanel;
    }
    
    /**
     * Sums the current heights of all registered hiding panels and logs the total; nothing is
     * resized here.
     */
    private void updateToolsHolderPanelSize()
    {
    	int totalHeight = 0;
    	
    	for (HidingToolPanel hp : m_HidingPanelList.values())
    	{
    		int h = hp.getSize().height;
    		
    		totalHeight += h;
    	}
    	
    	RxLogWriter.LOG.debug("updateToolsHolderPanelSize: totalHeight: "+ totalHeight);
    	
    }
    
    public HidingToolPanel getHidingToolPanel(String id) {
    	
    	return m_HidingPanelList.get(id);
    }
    
 
    /**
     * Builds the annotations browser with a drawings group and a measurements group, plus an
     * implants group under conditions below. The groups are registered with a selection toggler,
     * and the browser is wrapped in a hiding panel stored under HIDING_PANEL_OBJECTBROWSER. Each
     * group gets this frame and the browser panel as its listener before it is added.
     */
    public void createAnnotationsAndMeasurementsObjectBrowser() {
        ObjectBrowserPanel objectBrowserPanel = createObjectBrowser(OB_ANNOS, m_ToolsHolderPanelWidth);
        objectBrowserPanel.setParent(m_ToolsHolderPanel);
        
        m_DrawAnnotationsObjectBrowserGroup = new AnnotationObjectBrowserGroup(getMainFrame(), m_ToolsHolderPanelWidth, 1, !SMILEDESIGN);
        m_DrawAnnotationsObjectBrowserGroup.setId("ANNOS.DRAWINGS");
        m_DrawAnnotationsObjectBrowserGroup.setMainImageFrame(this);
        m_DrawAnnotationsObjectBrowserGroup.createObjectBrowserGroup();
        m_DrawAnnotationsObjectBrowserGroup.setListener(objectBrowserPanel);
        objectBrowserPanel.addGroup(m_DrawAnnotationsObjectBrowserGroup);
        
        m_MeasureAnnotationsObjectBrowserGroup = new AnnotationObjectBrowserGroup(getMainFrame(), m_ToolsHolderPanelWidth, 2, !SMILEDESIGN);
        m_MeasureAnnotationsObjectBrowserGroup.setTitle(ResImg.L_TB_V_G2);
        m_MeasureAnnotationsObjectBrowserGroup.setId("ANNOS.MEASUREMENTS");
        m_MeasureAnnotationsObjectBrowserGroup.setMainImageFrame(this);
        m_MeasureAnnotationsObjectBrowserGroup.createObjectBrowserGroup();
        m_MeasureAnnotationsObjectBrowserGroup.setListener(objectBrowserPanel);
        objectBrowserPanel.addGroup(m_MeasureAnnotationsObjectBrowserGroup);
        
        // The implants group is built only when feature 126 or 104 is licensed and an implant
        // controller is set. The controller then notifies the group of model changes.
        if (m_App.isFeatureLicensed(126) || m_App.isFeatureLicensed(104))
        {
        	if (m_ImplantActionControl!= null)
        	{
	        	m_ImplantAnnotationsObjectBrowserGroup = new ImplantObjectBrowserGroup(getMainFrame(), m_ToolsHolderPanelWidth, !SMILEDESIGN);
	        	m_ImplantAnnotationsObjectBrowserGroup.setTitle("Implants");
	        	m_ImplantAnnotationsObjectBrowserGroup.setId("IMPLANTS");
	        	m_ImplantAnnotationsObjectBrowserGroup.setMainImageFrame(this);
	        	m_ImplantAnnotationsObjectBrowserGroup.createObjectBrowserGroup();
	        	m_ImplantAnnotationsObjectBrowserGroup.setListener(objectBrowserPanel);
	        	objectBrowserPanel.addGroup(m_ImplantAnnotationsObjectBrowserGroup);
	        	m_ImplantActionControl.addModelChangeListener(m_ImplantAnnotationsObjectBrowserGroup);
        	}
        }
        
        
        // Only the groups that were actually created are registered, so the toggler holds two or
        // three groups.
        ObjectSelectionGroupToggler groupToggler = new ObjectSelectionGroupToggler();
        groupToggler.addGroup(m_DrawAnnotationsObjectBrowserGroup);
        groupToggler.addGroup(m_MeasureAnnotationsObjectBrowserGroup);
        
        if (m_ImplantAnnotationsObjectBrowserGroup != null)
        {
            groupToggler.addGroup(m_ImplantAnnotationsObjectBrowserGroup);
        }
        
        m_ObjectBrowserHidingPanel = new HidingToolPanel();
        m_HidingPanelList.put(HIDING_PANEL_OBJECTBROWSER, m_ObjectBrowserHidingPanel);
        m_ObjectBrowserHidingPanel.createPanel(objectBrowserPanel, ResImg.L_OBJECT_BROWSER, m_ToolsHolderPanelWidth, m_ToolsHolderFifo);
        m_ObjectBrowserHidingPanel.setPanelActionListener(objectBrowserPanel);
        
        m_ToolsHolderPanel.add(m_ObjectBrowserHidingPanel);
        m_ToolsHolderPanel.revalidate();
    }
    
    /**
     * Builds the second-opinion browser: a toolbar of m_SecondOpinionButtons at the top, then a
     * pathology group (type 1) and a non-pathology group (type 2). These go into a hiding panel
     * stored under HIDING_PANEL_SECONDOPINIONOBJECTBROWSER. Nothing is built in smile-design mode.
     */
    public void createSecondOpinionObjectBrowser() {
        
    	if(SMILEDESIGN) return;
    	
        m_SecondOpinionObjectBrowser = createObjectBrowser("SecondOpinion", m_ToolsHolderPanelWidth);
        m_SecondOpinionObjectBrowser.setParent(m_ToolsHolderPanel);
        
        JPanel soButtonPanel = RomexisToolBar.createToolBarPanel("Second Opinion", m_SecondOpinionButtons, 5, 
        		RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_VERTICAL, RomexisToolBar.TOOLBAR_SUB_2DIMAGING_VERTICAL_S7, true, false);
        soButtonPanel.setBorder(BorderFactory.createEmptyBorder(4, 0, 6, 0));
        
        m_SecondOpinionObjectBrowser.addComponent(soButtonPanel);
        
      
        m_SecondOpinionPathologyObjectBrowserGroup = new SecondOpinionObjectBrowserGroup(getMainFrame(), m_ToolsHolderPanelWidth, 1, !SMILEDESIGN);
        m_SecondOpinionPathologyObjectBrowserGroup.setId("SECONDOPINION.PATHOLOGY");
        m_SecondOpinionPathologyObjectBrowserGroup.setMainImageFrame(this);
        m_SecondOpinionPathologyObjectBrowserGroup.createObjectBrowserGroup();
        m_SecondOpinionPathologyObjectBrowserGroup.setListener(m_SecondOpinionObjectBrowser);
        // Each group captures the image control selected at creation time, which may be null.
        m_SecondOpinionPathologyObjectBrowserGroup.setImageControl(this.getSelectedImageControl());
        

        m_SecondOpinionObjectBrowser.addGroup(m_SecondOpinionPathologyObjectBrowserGroup);
        // Only the pathology group gets a one-pixel top border, separating it from the toolbar
        // above.
        m_SecondOpinionPathologyObjectBrowserGroup.getBasePanel().setBorder(new MatteBorder(1, 0, 0, 0, new Color(67, 68, 70)));
        m_SecondOpinionNonPathologyObjectBrowserGroup = new SecondOpinionObjectBrowserGroup(getMainFrame(), m_ToolsHolderPanelWidth, 2, !SMILEDESIGN);
        m_SecondOpinionNonPathologyObjectBrowserGroup.setId("SECONDOPINION.NONPATHOLOGY");
        m_SecondOpinionNonPathologyObjectBrowserGroup.setMainImageFrame(this);
        
        m_SecondOpinionNonPathologyObjectBrowserGroup.createObjectBrowserGroup();
        m_SecondOpinionNonPathologyObjectBrowserGroup.setListener(m_SecondOpinionObjectBrowser);
        m_SecondOpinionNonPathologyObjectBrowserGroup.setImageControl(this.getSelectedImageControl());
        
        m_SecondOpinionObjectBrowser.addGroup(m_SecondOpinionNonPathologyObjectBrowserGroup);
                
        m_SecondOpinionObjectBrowserHidingPanel = new HidingToolPanel();
        m_HidingPanelList.put(HIDING_PANEL_SECONDOPINIONOBJECTBROWSER, m_SecondOpinionObjectBrowserHidingPanel);
        m_SecondOpinionObjectBrowserHidingPanel.createPanel(m_SecondOpinionObjectBrowser, "Second Opinion", m_ToolsHolderPanelWidth, m_ToolsHolderFifo);
        m_SecondOpinionObjectBrowserHidingPanel.setPanelActionListener(m_SecondOpinionObjectBrowser);
        
        m_ToolsHolderPanel.add(m_SecondOpinionObjectBrowserHidingPanel);
     
        // Existing findings are replayed only when a view is open. Otherwise the browser starts
        // empty until updateAnnotationObjectBrowser pushes data.
        if (this.getSelectedImageControl() != null && this.getSelectedImageControl().getImageView() != null)
        {
            setSecondOpinionAnnotations(m_SecondOpinionAnnotations, m_SecondOpinionToothParts, this.getSelectedImageControl().getImageView().getViewImage(), true);
        }
        
        m_ToolsHolderPanel.revalidate();
        
    }
    
    public ObjectBrowserPanel getObjectBrowserPanel(String id) {
    	
    	return m_ObjectBrowserPanelList.get(id);
    }
    
    /**
     * Inserts a group at index into a browser created earlier by createObjectBrowser. The id must
     * already be registered, because the looked-up panel is used without a null check.
     */
    public void addObjectBrowserPanel(String id, int index, ObjectSelectionGroup group) {
    	
    	ObjectBrowserPanel objectBrowserPanel = m_ObjectBrowserPanelList.get(id);
    	group.setListener(objectBrowserPanel);
    	objectBrowserPanel.addGroup(index, group);

        m_ToolsHolderPanel.revalidate();
    	
    }
    
    /**
     * Calls the inherited overload with false. Then, when the control shows an image, that image's
     * second-opinion findings and tooth parts are pushed to the second-opinion browser.
     */
    @Override
    public void updateAnnotationObjectBrowser(ImageControl ic)
    {
    	updateAnnotationObjectBrowser(ic, false);
        
        if(ic != null && ic.getImageView() != null) {
			CDecodedImage cd = ic.getImageView().getViewImage();
			if(cd != null) {
				setSecondOpinionAnnotations(cd.getSecondOpinionFindings(),cd.getSecondOpinionToothParts(), cd, true);			                       
			}			                  
		}
        
    }
    
    
    @Override
    public void updateAnnotationObjectBrowser(ImageControl ic, CAnnotation selectedAnnotation)
    {
    	// Calls from a control other than the last selected one are ignored. When no control has
    	// been selected yet, every call proceeds.
    	if(m_LastSelectedCtrl !=null && m_LastSelectedCtrl != ic) return;
    	
    	// The image id falls back to -1 when the control, its view or its image is missing; it is
    	// used only in the debug log.
    	int imgId = (ic!= null ? (ic.getImageView() != null ? (ic.getImageView().getViewImage() != null ? ic.getImageView().getViewImage().getImageID() : -1) : -1) : -1);
    	RxLogWriter.LOG.debug("updateAnnotationObjectBrowser1 imgId:" + imgId + " selectedAnnotation: " + selectedAnnotation + " ic:"+ic);
     	
    	// Each group is refreshed only if its browser was built, since all three group fields
    	// start null.
    	if(m_DrawAnnotationsObjectBrowserGroup != null)
    	{
    		m_DrawAnnotationsObjectBrowserGroup.updateAnnotation(selectedAnnotation);
    	}
    	if (m_MeasureAnnotationsObjectBrowserGroup != null)
    	{
    		m_MeasureAnnotationsObjectBrowserGroup.updateAnnotation(selectedAnnotation);
    	}
    	
    	if (m_ImplantAnnotationsObjectBrowserGroup != null)
    	{
            if (ic != null && ic.getImageView() != null  && ic.getImageView().getViewImage() != null)
            {
	            CDecodedImage cd = ic.getImageView().getViewImage();
	            if (cd != null && cd.getCImage() != null)
	            {
	                // Implants are read from the view image's CImage, so the implants group is not
	                // refreshed when no image is shown.
	                m_ImplantAnnotationsObjectBrowserGroup.setImplants(ic, cd.getCImage().getImplants());
	            }
            }
    	}
    }
    
    
}
