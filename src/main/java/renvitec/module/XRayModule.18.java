/*
 * Recovers and imports X-ray images for the current patient, and opens TWAIN source settings once
 * a permission check passes. getScannerTempFiles scans a temp folder for files left by TWAIN or
 * ProScanner captures. It sorts them into the current patient's and other patients' files by the
 * patient ID embedded in each name, then either imports the current patient's files or warns about
 * the others. TWAIN imports go through fetchTWAINFiles, which takes a 'folder;name;name;' string,
 * reads optional .txt parameter sidecars and picks image type and output format from settings. It
 * then deletes or moves each file depending on the import result. The shared fields m_CPatient,
 * m_App and m_ResourceProxy supply the patient ID, licensing checks, the user token and lookups of
 * other patients.
 */
package renvitec.module;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.util.AbstractList;
import java.util.IllegalFormatException;
import java.util.LinkedList;
import java.util.Properties;
import java.util.StringTokenizer;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.persistence.IPersistenceListener;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.IPermissionService;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxPanel;
import renvitec.second_opinion.ISecondOpinionSynchronizer;
import renvitec.ui.TwainSettingsDlg;
import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import sellemex.iclient.IImagingServices;
import sellemex.types.CDecodedImage;
import sellemex.types.CStudy;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.melmetra.Device;
import solmetra.melmetra.Person;

import romexistwain.TwainSource;

/**
 * Panel acting as the imaging module, combining scanner temp-file recovery with TWAIN settings and
 * TWAIN import.
 */
public class XRayModule extends RxPanel
implements IRxImagingModule, IImagingServices, IImgOverviewListener,
		ICloudSteward, IntracamKeyEventHandler.Listener,
		IPersistenceListener, ISecondOpinionSynchronizer
{
	private IBaseProxy m_BaseProxy;
	private Device m_ClientWorkstation;
	protected IRxApplication m_App;
	protected Frame m_MainFrame;
	/**
	 * Patient whose person ID decides which temp files count as the current patient's in
	 * getScannerTempFiles.
	 */
	protected CPatient m_CPatient;
	private Frame m_Owner;
	/**
	 * Workstation from the latest setSettings call; it, not m_ClientWorkstation, is handed to the
	 * TWAIN settings dialog.
	 */
	private Device m_ClientWS;

	/**
	 * Stores the owner frame and workstation, then builds and shows a TwainSettingsDlg from the
	 * main frame, the given owner and source component, the m_BaseProxy field and the stored
	 * workstation.
	 */
	public void setSettings(Frame owner,
			Component source,
			Device clientWorkstation, IBaseProxy baseProxy)
	{
		m_Owner = owner;
		m_ClientWS = clientWorkstation;

		// The fields are assigned first because the dialog is built from m_ClientWS.
		final TwainSettingsDlg ts = new TwainSettingsDlg(
				m_MainFrame,
				owner, source, m_BaseProxy, m_ClientWS);
		ts.setVisible(true);
		
	}


    /**
     * Opens the TWAIN settings dialog over the selected main frame's main panel, but only once the
     * permission service allows TWAIN use.
     */
    private void onTwainSelectSource()
    {
		// A null result from authorizedForTWAIN means no permission, so the dialog is never
		// opened.
		if (m_PermissionService.authorizedForTWAIN() == null)
			return;

    	try
    	{
    		setSettings(this.m_MainFrame,
    					getSelectedMainFrame().getMainPanel(),
    					this.m_ClientWorkstation, this.m_BaseProxy);
    	}
    	catch (Throwable e)
    	{
    		// Any Throwable, errors included, is shown to the user as an error dialog with its
    		// message instead of propagating.
    		JOptionPane.showMessageDialog(m_MainFrame, e.getMessage(), ResImg.T_TWAIN_ERROR, JOptionPane.ERROR_MESSAGE);
    	}
    }

	/**
	 * Consulted before the TWAIN settings dialog opens.
	 */
	private IPermissionService m_PermissionService;
	/**
	 * Used to look up the other patients whose IDs appear in leftover temp file names.
	 */
	private IResourceProxy m_ResourceProxy;

	// Looks for scanner temp files left in the temp folder: imports those of the current patient,
	// or warns about those that belong to other patients.
	public boolean getScannerTempFiles(Boolean isTwain, String td, boolean bAutomatic, boolean bStudyIsOpen)
	{
		// Returns false when the current patient's files were imported or the user cancelled the
		// other-patient warning. Returns true otherwise, including when nothing is found or a
		// patient lookup fails. fileNames is the folder followed by each file name, each ending in
		// ';', e.g. 'C:/tmp;_pm_twain_12a.bmp;'.
		String fileNames = null;
        final File folder = new File(td);
        String strBegin;
        // The prefix selects which capture source's leftovers are searched; the two sources differ
        // in the suffix and skip rules below.
        if (isTwain) {
        	strBegin = "_pm_twain_";
        }
        else {
        	strBegin = "_pm_proscanner_";
        }
        LinkedList<Integer> otherIDs = new LinkedList<Integer>();
        LinkedList<File> tempFiles = FileTools.findFilesBeginFromFolder(folder, strBegin);
        String strName = "";
        if ((tempFiles != null) && (tempFiles.size() > 0))
        {
        	boolean bCurPat = false;
        	boolean bCurPatFound = false;
        	final int nID = m_CPatient.getPersonID();
            // The prefix is extended with the current patient ID, so the contains() test separates
            // this patient's files; for patient 12, TWAIN tests for '_pm_twain_12'.
            strBegin = strBegin + Integer.toString(nID);
            if (isTwain == false) {
            	// ProScanner appends '_' after the ID, so '_pm_proscanner_12_' does not match a
            	// file of patient 123.
            	strBegin = strBegin +	"_";
            }
            // check files
            int nFilesOther = 0;
            int nFilesCur = 0;
            for(int i=0;i<tempFiles.size();i++)
            {
            	bCurPat = false;
                File file = tempFiles.get(i);
                strName = file.getName();
                // .txt sidecars, and for ProScanner also names containing _proscanner_files_ or
                // _NOPATGIVEN, are neither counted nor imported.
                if (strName.endsWith(".txt") || ((isTwain == false) && strName.contains("_proscanner_files_")) || 
                	((isTwain == false) && strName.contains("_NOPATGIVEN"))) {
                	continue;
                }
                if (strName.contains(strBegin))
                {
                	bCurPatFound = true;
                	nFilesCur++;
                	bCurPat = true;
                    if (isTwain == false)
                    {
                    	// The first match starts the list with the folder; later matches are
                    	// appended, each followed by ';'.
                    	if (nFilesCur == 1) {
                    		fileNames = td + ";" + strName;
                        }
                        else {
                        	fileNames = fileNames + strName;
                        }
                    	fileNames = fileNames + ";";
                    }
                }
                else
                {
                	nFilesOther++;
                	String strTemp = "";
                	// The other patient's ID is read from index 10 up to the next '_' at or after
                	// it; for '_pm_twain_57_x.bmp' that gives '57'. Text that Integer.decode
                	// cannot parse is ignored, so that file still counts in nFilesOther but adds
                	// no ID.
                	int nFound = strName.indexOf("_", 10);
                	if (nFound > 0)
                	{
                		strTemp = strName.substring(10, nFound);
                        try
                        {
                        	int nIDOther = Integer.decode(strTemp);
                            otherIDs.add(nIDOther);
                        }
                        catch(NumberFormatException nfe)	// could not convert
                        {
                        }
                	}
                }
                // For TWAIN the list is built here, after the match test, in the same
                // folder-first, ';'-terminated layout.
                if (isTwain)
                {
                	if (nFilesCur == 1)
                	{
                		fileNames = td + ";" + strName;
                    }
                    else if (bCurPat) {
                    	fileNames = fileNames + strName;
                    }
                	if (bCurPat) {
                		fileNames = fileNames + ";";
                	}
                }
            }
            String strMessage = new String();
            int iOption = 0;
            // Current-patient files take priority: when any exist, other patients' files are not
            // reported in this call.
            if ((bCurPatFound == true) && (nFilesCur > 0))
            {
                Object[] options = {RxText.L_OK};
                try
                {
                	if (isTwain)
                	{
                		// The localized text takes the file count; if its placeholders don't fit,
                		// a fixed two-part message is used instead.
                		strMessage = String.format(ResImg.MSG_TWAIN_SCANNED_IMAGES_WARNING1, nFilesCur);
                	}
                	else
                	{
                		strMessage = String.format(ResImg.MSG_PROSCANNER_SCANNED_IMAGES_WARNING1, nFilesCur);
                	}
                }
                catch (IllegalFormatException fmex)
                {
                	strMessage = ResBase.MSG_PREVIOUSLY_SCANNED_IMAGES + "\n" + ResBase.MSG_IMAGES_IMPORTED_NOW;
                }
                if (isTwain)
                {
                	// Only an OK button is offered, and the import below runs whatever the dialog
                	// returns.
                	iOption = JOptionPane.showOptionDialog(null, strMessage, ResImg.L_TB_H_TWAIN_CAPTURE, JOptionPane.OK_CANCEL_OPTION,
                			JOptionPane.WARNING_MESSAGE, null, options, options[0]);
                }
                else
                {
                	iOption = JOptionPane.showOptionDialog(null, strMessage, ResImg.L_TB_H_PROSCANNER, JOptionPane.OK_CANCEL_OPTION,
                			JOptionPane.WARNING_MESSAGE, null, options, options[0]);
                	
                }
                boolean isDicomOutput = false;
                int nCompressMode = 0;
                // DICOM output is inferred from the last file name seen in the loop; compression
                // mode becomes 195 only when the setting read with key 195 is positive, otherwise
                // it stays 0.
                if (isTwain == false)
                {
                	if (strName.endsWith(".dcm"))
                	{
                		isDicomOutput = true;
                    	final int losslessCompress = RxSettings.getGN(195, 0);
                    	final int lsCompress = RxSettings.getGN(196, 0);
                    	if (losslessCompress > 0 || lsCompress > 0)
        				{
        					if (losslessCompress > 0)
        					{
        						nCompressMode = 195;
        					}
        				}
                	}
                }
                RxLogWriter.LOG.debug("XRayModule: Import unsaved images");
                // Import failures are logged and shown with a source-specific message; the method
                // returns false either way.
                try
                {
                	if (isTwain)
                	{
                		fetchTWAINFiles(fileNames, bAutomatic, bStudyIsOpen);
                    }
                    else
                    {
                    	fetchProScannerFiles(fileNames, bAutomatic, isDicomOutput, nCompressMode);
                    }
                	
                }catch (Throwable e) {
                	
               	if (isTwain){
               		RxLogWriter.LOG.info("TWAIN/Failed to aquire images", e);
                   	RxLogWriter.LOG.catching(e);
                   	JOptionPane.showMessageDialog(m_MainFrame, ResImg.E_TWAIN_FAILED + "\n" + e.getMessage(), ResImg.T_TWAIN_ERROR, JOptionPane.ERROR_MESSAGE);	
                } 	else {
                	RxLogWriter.LOG.error("ProScanner/Failed to aquire images", e);
                   	RxLogWriter.LOG.catching(e);
                   	JOptionPane.showMessageDialog(m_MainFrame, ResImg.E_PROSCANNER_FAILED + "\n" + e.getMessage(), ResImg.T_TWAIN_ERROR, JOptionPane.ERROR_MESSAGE);		
                	}
                }
                return false;
            }
            else if (nFilesOther > 0)
            {
                Object[] options = {RxText.L_OK, RxText.L_CANCEL};
                // Each other-patient ID is looked up once per run of equal consecutive IDs. Each
                // match's display ID, formatted according to the setting with key 52, is appended
                // in quotes, so two patients give two quoted IDs separated by spaces.
                AbstractList<CPatient> m_PatientList = null;
                String strID;
                boolean caseSensitive = false;
                Person person = new Person();
                int lenOtherIDs = otherIDs.size();
                String strOtherExtIDs = "";
                int nPrevIDO = -1;
                for(int i=0;i<lenOtherIDs;i++)
                {
                	int nIDO = otherIDs.get(i);
                	if (nIDO != nPrevIDO)
                	{
                		nPrevIDO = nIDO;
                		person.setPersonID(nIDO);
                		try
                		{
                			// A failed lookup ends the method with true, without showing any
                			// warning.
                			m_PatientList = m_ResourceProxy.selectCPatient(person, caseSensitive, null, m_App.getCurrentUser().getUserToken());
                		}
                		catch (Exception exx)
                		{
                			RxLogWriter.LOG.debug("Could not initialize patientlist\r\n");
                			return true;
                		}
                		final int nPat = m_PatientList.size();
                		CPatient cpatient = null;
                		strID = "";
                		int PidUsage = RxSettings.getGN(52, 0);
                		if ((nPat >= 0) && (m_PatientList != null))
                		{
                			for (int j = 0; j < nPat; j++)
                			{
                				cpatient = m_PatientList.get(j);
                				strID = cpatient.getDispID(PidUsage);
                				strOtherExtIDs += "\"" + strID + "\" ";
                			}
                		}
                	}
                }
                try
                {
                	if (isTwain)
                	{	
                		// The message takes the count of other files and the quoted ID list; if
                		// the format doesn't fit, a generic text is used.
                		strMessage = String.format(ResImg.MSG_TWAIN_SCANNED_IMAGES_WARNING2, nFilesOther, strOtherExtIDs);
                	}
                	else
                	{
                		strMessage = String.format(ResImg.MSG_PROSCANNER_SCANNED_IMAGES_WARNING2, nFilesOther, strOtherExtIDs);
                	}
                }
                catch (IllegalFormatException fmex)
                {
                	strMessage = ResBase.MSG_FORMAT_FAILED_PREVIOUSLY_SCANNED_IMAGES + 
                		"\n" + ResBase.MSG_YOU_MAY_CONTINUE_WITH_PATIENT;
                }
                // The warning appears only when at least one ID was parsed; OK (index 0) or
                // closing the dialog returns true, and Cancel (index 1) returns false.
                if (lenOtherIDs > 0)
                {
                	new JOptionPane();
                	if (isTwain)
                	{
                		iOption = JOptionPane.showOptionDialog(null, strMessage,
	               				ResImg.L_TB_H_TWAIN_CAPTURE, JOptionPane.DEFAULT_OPTION,
	                   				JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
                	}
                	else
                	{
                		iOption = JOptionPane.showOptionDialog(null, strMessage, ResImg.L_TB_H_PROSCANNER,
	               				JOptionPane.DEFAULT_OPTION,	JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
                	}
                	// second option (cancel) chosen
                	if (iOption == 1)
                	{
                		return false;
                	}
        			return true;
                }
            }
        }
		// Reached when there were no files, only skipped files, or other-patient files without
		// parseable IDs.
		return true;
	}

    /**
     * Hides every JButton under the container at any depth; since JButton is itself a Container,
     * its children are visited too.
     */
    private void hideButtons(Container container)
    {
    	int c  = container.getComponentCount();
    	for (  int i = 0; i < c; i++ )
    	{
    		Component com = container.getComponent( i );
    		if (com instanceof JButton) com.setVisible(false);
    		if (com instanceof Container) hideButtons((Container) com);
    	}
    }

	/**
	 * Imports without a TWAIN source, so folders and defaults come only from local settings.
	 */
	private void fetchTWAINFiles(java.lang.String fileNames, boolean bAutoImport, boolean bStudyOpen) throws Exception
	{
		fetchTWAINFiles(fileNames, bAutoImport, null, bStudyOpen);
	}
	
	/**
	 * Takes a 'folder;name;name;' list, a single path without ';', or, when fileNames is null
	 * during auto import, the files of the configured input folder. Each file goes through
	 * importImage and is then deleted with its .txt sidecar on success, or moved to the error
	 * folder when an auto-import fails. The collected images go to setCapturedImages at the end.
	 */
	private void fetchTWAINFiles(java.lang.String fileNames, boolean bAutoImport, TwainSource ts, boolean bStudyOpen)
	throws Exception
	{
		// check if auto import
		boolean showImportDialog = true;
		// Whether the per-image import dialog appears comes from local setting 86 (default 1),
		// which source setting 7 overrides when a source is given; any nonzero value shows it.
		if(ts == null)
			showImportDialog = CLocalSettings.getIntVal(86, 1) != 0;
		else {
			int defaultVal = CLocalSettings.getIntVal(86, 1) ;
			showImportDialog = ts.getIntSetting(7, defaultVal).intValue() != 0;
		}

		LinkedList<CDecodedImage> capturedImages = new LinkedList<>();

		// user canceled twain (or currently nothing is scanned during auto import!)
		if(fileNames == null && !bAutoImport)
		{
			// With nothing to import and no auto import, nothing else runs, not even the capture
			// notification.
			RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:No new files");
		} else {

			final boolean bDicomFullEnabled = m_App.isFeatureLicensed(108);

			String indir = CLocalSettings.getStringVal(81, "");
			String errordir = CLocalSettings.getStringVal(82, "");

			// A TWAIN source's own input and error folders take precedence over the local
			// settings.
			if(ts != null) {
				indir = ts.getStringSetting(2, indir);
				errordir = ts.getStringSetting(3, errordir);
			}
			boolean bFromAuto = false;

			if(fileNames == null && bAutoImport)
			{
				// auto import, check dir and file(s) in it
				bFromAuto = true;
				RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:no filenames from TWAIN, trying auto import from:'" + indir + "'");

				// A blank input folder disables auto import: fileNames stays null and nothing is
				// imported.
				if (indir != null && indir.trim().length() >= 1)
				{
					try
					{
						File dir = new File(indir);

						// list() returns null if indir is not a readable directory; the loop then
						// throws, and the catch clears fileNames.
						String[] children = dir.list();
						for(String child : children)
						{
							String cn = dir.getCanonicalPath() + "/" + child;
							File childfile = new File(cn);

							// Only regular files are taken, and the first one adds the folder
							// entry, so three files give 'dir;a;b;c;'.
							if(childfile.isFile())
							{
								RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:auto import:" + cn);
								if(fileNames == null)
									fileNames = dir.getCanonicalPath() + ";";
								fileNames = fileNames + child + ";";
							}
						}
					} catch(Exception e)
					{
							RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:auto import failed");
							RxLogWriter.LOG.catching(e);
							fileNames = null; // ensure that we do not do any harm
					}
				} else
					RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:bad auto import dir");
			}

			// prepare for auto import in case of no user interaction
			ProgressMonitor monitor = null;
			// Without per-image dialogs, a progress monitor is shown instead; its range starts at
			// 1..1 and is widened once the count is known.
			if(showImportDialog == false)
				monitor = new ProgressMonitor(this, ResBase.MSG_PROCESSING_IMAGES_FROM_TWAIN,
						ResBase.MSG_INSERTING_IMAGES_TO_DB + " (0/0)         ", 1, 1);

			if(fileNames != null && fileNames.contains(";") == true) // filenames saved into temp is not empty
			{
				StringTokenizer tokenizer = new StringTokenizer(fileNames, ";");
				// A value made only of ';' characters yields no tokens, so the method returns
				// without notifying listeners.
				if (tokenizer.hasMoreTokens() == false)
					return;
				String folder = tokenizer.nextToken();
				// countTokens runs after the folder token is taken, so it is the image count;
				// 'C:/t;a.bmp;b.bmp;' gives 2.
				int images = tokenizer.countTokens();
				int curimage = 1;

				if(showImportDialog == false)
				{
					monitor.setMaximum(images);
					monitor.setMillisToDecideToPopup(0);
					monitor.setMillisToPopup(0);
					monitor.setProgress(1);
				}

				while(tokenizer.hasMoreTokens())
				{
					if(showImportDialog == false)
					{
						RxLogWriter.LOG.debug("XRayModule:fetchTWAINFiles:image:" + curimage + ":" + images);
						monitor.setNote(ResBase.MSG_INSERTING_IMAGES_TO_DB + " ("+curimage+"/"+images+")");
						// Progress counts the images already done: 0 before the first import, 1
						// before the second.
						monitor.setProgress(curimage-1);
						curimage++;
					}

					String name = tokenizer.nextToken();
					File file = new File(folder + "/" + name);
					// Missing files are logged and skipped; they are neither moved nor deleted.
					if (file.exists() == false)
					{
						RxLogWriter.LOG.info("File from scanner does not exist\n"
								+ file.getCanonicalPath(), false);
						continue;
					}
					// The default type comes from local setting 87 (default 2) or source setting 8
					// and is then incremented, so the default 2 becomes 3 unless the sidecar
					// overrides it.
					int defaultType = CLocalSettings.getIntVal(87, 2);

					if(ts != null) {
						defaultType = ts.getIntSetting(8, defaultType);
					}
					defaultType++;
					
					String scanner = null;
					double resolution = -1d;
					File paramFile = new File(folder + "/" + name + ".txt");

					// The optional sidecar '<name>.txt' supplies device, resolution and image
					// type; without it, scanner stays null, resolution stays -1 and the default
					// type is kept.
					if (paramFile.exists())
					{
						Properties p = new Properties();
						FileInputStream stream = new FileInputStream(paramFile);

						p.load(stream);

						scanner = p.getProperty("Device");
						String res = p.getProperty("Resolution");
						try
						{
							resolution = Double.parseDouble(res);
						}
						catch (NumberFormatException e) {}

						String types = p.getProperty("Imagetype");
						int type = 0;
						try {
							type = Integer.parseInt(types);
						} catch (NumberFormatException e) {}
						// Imagetype 0x01 maps to type 3, 0x10 to 1 and 0x20 to 2; any other value,
						// including an unparsable one left at 0, keeps the default.
						switch(type)
						{
						case 0x01:
							defaultType = 3;
							break;
						case 0x10:
							defaultType = 1;
							break;
						case 0x20:
							defaultType = 2;
							break;
						default:
							break;
						}
						RxLogWriter.LOG.debug("XRayModule:fetchTWAINFiles:param file:type:"+defaultType+"/"+type+":device:"+scanner+":resolution:"+resolution);
						stream.close();

					}
					// check configured output format for the image type
					boolean isDicom = false;
					boolean bOutputAsDicom = false;
					int nFormat = 0;
					// The configured output format is read per type; types outside 1 to 3 leave
					// nFormat at 0. Only format 4 selects DICOM output, with the same compression
					// rule as the ProScanner path.
					switch (defaultType)
					{
					case 1:
						nFormat = RxSettings.getGN(112, 0);
						break;
					case 2:
						nFormat = RxSettings.getGN(127, 0);
						break;
					case 3:
						nFormat = RxSettings.getGN(262, 0);
						break;
					}
					int nCompressMode = 0;
					if (nFormat == 4)
					{
						bOutputAsDicom = true;
				    	final int losslessCompress = RxSettings.getGN(195, 0);
				    	final int lsCompress = RxSettings.getGN(196, 0);
				    	if (losslessCompress> 0 || lsCompress > 0)
						{
							if (losslessCompress> 0)
							{
								nCompressMode = 195;
							}
						}
					}

					boolean result = false;

					try
					{
						// Exceptions from importImage count as a failed import, so the remaining
						// files are still processed.
						result = importImage(ResImg.L_IMPORT, file, false, bAutoImport,
							defaultType, scanner, resolution, showImportDialog, true, bDicomFullEnabled,
							false, null, ts,
							bOutputAsDicom, nCompressMode, bStudyOpen, capturedImages);
					} catch (Exception e) {
						RxLogWriter.LOG.error("XRayModule: importImage(): ", e);
						result = false;
					}

					// check if returned failed and autoimport
					if(bFromAuto && result == false)
					{
						if (errordir != null && errordir.trim().length() >= 1)
						{
							try
							{
								File error = new File(errordir);
								String newname = error.getCanonicalPath() +
									File.separatorChar + file.getName();

								RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:moving failed import to error dir:"+newname);

								// remove target file if exists
								File newfile = new File(newname);
								// An existing file of the same name in the error folder is deleted
								// first, so the rename can take its place.
								if(newfile.exists())
								{
									try {
										newfile.delete();
									} catch(Exception e) {}
								}

								file.renameTo(new File(newname));
							} catch(Exception e)
							{
								RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:moving to error dir failed");
								RxLogWriter.LOG.catching(e);
							}
						}
						else
							RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:bad auto import dir");
					} else if (result)
					{
						try
						{
							// On success the image is deleted and then its sidecar; a missing or
							// undeletable sidecar just moves on to the next file.
							file.delete();
							String strTxtFile = folder + "/" + name + ".txt"; 
							RxLogWriter.LOG.debug("Text file: " + strTxtFile);
							file = new File(strTxtFile);
							if (file.exists() == false) {
								RxLogWriter.LOG.info("Text file from scanner in temp folder does not exist\n"
										+ file.getCanonicalPath(), false);
								continue;	
							}
							if (file.delete() == false) {
								RxLogWriter.LOG.debug("Could not delete TWAIN text file :" + strTxtFile);									
								continue;
							}							
						} catch (Exception ex) {
							RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:error deleting TWAIN file:" + file.getCanonicalFile());
							RxLogWriter.LOG.error(ex);
						}
					} else {
						RxLogWriter.LOG.info("XRayModule:onTwainAcquire: FAILED to save scanned file.Image not deleted in TEMP folder\n");		
					}

				}
			}
			else if (fileNames != null) {	// must be just single instance
				// A value without ';' is taken as one file path and imported with type -1 and the
				// dialog always shown; its result decides nothing here, and nothing is added to
				// capturedImages.
				boolean isDicom = false;
				importImage(ResImg.L_IMPORT, new File(fileNames), false, bAutoImport, -1, null,
					-1d, true, true,  bDicomFullEnabled, null, ts);
			}

			CStudy cstudy = null;	// no study information
			// Images collected by the list-based imports are passed on with no study attached, and
			// then image load listeners are notified.
			setCapturedImages(capturedImages, cstudy, cstudy != null, 2);
			notifyImageLoadListeners();

			// close do not show dialog progress monitor
			if(showImportDialog == false)
				monitor.close();
		}

	}
}
