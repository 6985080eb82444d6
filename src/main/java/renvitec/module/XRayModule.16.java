/*
 * Imports scanned image files for the current patient into the imaging module. readProScannerFiles
 * reads a one-line, semicolon-separated file list that the scanner leaves in a per-patient text
 * file inside a platform-specific settings folder, deletes that list file, picks DICOM output and
 * a compression mode from settings, and passes everything to fetchProScannerFiles. That method
 * falls back to listing every plain file in a configured import directory when no list was found,
 * then imports each file through importImage, with extra parameters taken from an optional sidecar
 * ".txt" properties file. Afterwards, successful imports have their image and sidecar deleted,
 * failed auto imports are moved to a configured error directory, and listeners and the overview
 * images are refreshed. A progress monitor is shown only when the import dialog setting is off.
 */
package renvitec.module;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Properties;
import java.util.StringTokenizer;
import javax.swing.ProgressMonitor;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.persistence.IPersistenceListener;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import renvitec.second_opinion.ISecondOpinionSynchronizer;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import sellemex.iclient.IImagingServices;
import sellemex.melmetra.ImageParam;
import solmetra.types.CPatient;

public class XRayModule extends RxPanel implements IRxImagingModule, IImagingServices, IImgOverviewListener, ICloudSteward, IntracamKeyEventHandler.Listener, IPersistenceListener, ISecondOpinionSynchronizer {
    /**
     * Application handle; fetchProScannerFiles reads a feature license from it, so it must be set
     * before an import runs.
     */
    protected IRxApplication m_App;
    /**
     * Current patient; it must be non-null before readProScannerFiles runs, because its person ID
     * names the list file.
     */
    protected CPatient  m_CPatient;
    
	/**
	 * Locates the per-patient list file, reads its first line, deletes it, then always calls the
	 * fetch step, with a null list when no file was found.
	 */
	private void readProScannerFiles() {
        String tempdir, tempdirOS = null;
        // Both folder strings end with a separator, so the list file name can be appended
        // directly; only the non-Mac branch depends on the application data folder.
        if (!UITools.isMac()) {
            tempdirOS = FileTools.getAppDataFolder() + "\\Planmeca\\Proscanner\\";
        } else {
            tempdirOS ="/Library/Preferences/Taltalor/ProScanner/";
        }
        tempdir = tempdirOS;
        int nPersonID = m_CPatient.getPersonID();
        String fileNames = null;
        // Example: person ID 1234 gives a list file name ending in "_1234.txt" in that folder.
        String scannedInfoFile ="_pm_proscanner_files_" + nPersonID + ".txt";
        String path = tempdir + scannedInfoFile;
        File f = new File(path);
        // A missing or zero-length file leaves fileNames null, which the fetch step treats as a
        // request to scan the auto import directory.
        if ((f.exists()) && (f.length() > 0)) {
            try {
                FileReader fr = new FileReader(f);
                BufferedReader br = new BufferedReader(fr);
                // Only the first line is read, so the whole list must sit on one line: the folder
                // first, then the image names, all separated by semicolons.
                fileNames = br.readLine();
                try {
                    br.close();
                    fr.close();
                } catch (Exception e) {
                }
            } catch (FileNotFoundException e) {
                RxLogWriter.LOG.catching(e);
            } catch (IOException e) {
                RxLogWriter.LOG.catching(e);
            }
            // The list file is deleted even when reading it failed, so the same list is not picked
            // up again on the next call.
            f.delete();
        } else {
            RxLogWriter.LOG.debug("XRayModule::readProScannerFiles:no file list from scanner process");
        }
        
        boolean autoImport=true;
        int nFormat = RxSettings.getGN(222, 0);
        boolean isDicomOutput = false;
        int nCompressMode = 0;
        
        // DICOM output is selected only when setting 222 equals 4; the compression settings are
        // read only in that case.
        if (nFormat == 4) {
            isDicomOutput = true;
            int losslessCompress = RxSettings.getGN(195, 0);
            int lsCompress = RxSettings.getGN(196, 0);
            
            // nCompressMode becomes 195 only when the value read for key 195 is positive; in every
            // other case it stays 0.
            if (losslessCompress > 0 || lsCompress > 0) {
                if (losslessCompress > 0)
                    nCompressMode = 195;
            }
        }
        // Any exception from the fetch step is only logged at debug level, so an import failure
        // never reaches the caller.
        try {
            fetchProScannerFiles(fileNames, true, isDicomOutput, nCompressMode);
        } catch (Exception e) {
            RxLogWriter.LOG.debug("Failed to read proscannerfile in fetchProScannerFiles() via readProScannerFiles()");
        }
    }
    
	/**
	 * fileNames is either null, a single file path without ';', or "folder;name1;name2;...";
	 * importImage receives the DICOM flag and compression mode unchanged for every file.
	 */
	private void fetchProScannerFiles(String fileNames, boolean autoImport, boolean isDicomOutput, int nCompressMode) throws Exception {
        // A nonzero value of local setting 86 (default 1) turns the import dialog on; the progress
        // monitor is used only when it is off.
        boolean showImportDialog = CLocalSettings.getIntVal(86, 1) == 0 ? false : true;
        final boolean NOT_TWAIN_IMPORT=false;

        // With autoImport true this branch is always taken; the else branch is reached only for a
        // null list with autoImport false.
        if (fileNames!=null || autoImport) {
            boolean isDicom;
            boolean result;
            boolean dicomfullEnabled=false;

            File file ;
            String strTxtFile="";
            int defaultType=-1;

            dicomfullEnabled=m_App.isFeatureLicensed(108);
            LinkedList<ImageParam> ImageParams;
            
            boolean fromAuto=false;
            String errordir = CLocalSettings.getStringVal(82, "");
            String indir = CLocalSettings.getStringVal(81, "");
            // The auto import list is built in the same format the scanner writes: a directory /in
            // holding a.jpg and b.jpg gives "<canonical /in>;a.jpg;b.jpg;". Subdirectories are
            // skipped.
            if (fileNames==null && autoImport) {
                // Get list of files from auto import dir
                fromAuto=true;
                RxLogWriter.LOG.debug("XRayModule:fetchProScannerFiles:no filenames from ProScanner, trying auto import from:'"+indir+"'");
                if (indir!=null && indir.trim().length()>=1) {
                    try {
                        File dir = new File(indir);
                        String[] children = dir.list();
                        for (String child:children) {
                            String cn=dir.getCanonicalPath()+"/"+child;
                            File childfile = new File(cn);
                            if (childfile.isFile()) {
                                RxLogWriter.LOG.debug("XRayModule:fetchProScannerFiles:auto import:"+cn);
                                if (fileNames==null) fileNames = dir.getCanonicalPath()+";";
                                fileNames = fileNames+child+";";
                            }
                        }
                    } catch (Exception e) {
                        RxLogWriter.LOG.debug("XRayModule:fetchProScannerFiles:auto import failed");
                        RxLogWriter.LOG.catching(e);
                        // Any failure while listing discards the partial list, so nothing from the
                        // import directory is imported on this call.
                        fileNames=null;
                    }
                } else {
                    RxLogWriter.LOG.debug("XRayModule:fetchProScannerFiles:bad auto import dir");
                }
            }

            // The monitor starts with a maximum of 1, which is replaced by the image count once
            // the list has been parsed.
            ProgressMonitor m_Monitor = null;
            if (!showImportDialog) {
                m_Monitor = new ProgressMonitor(XRayModule.this, ResBase.MSG_PROCESSING_IMAGES_FROM_PROSCANNER, ResBase.MSG_INSERTING_IMAGES_TO_DB + " (0/0)         ", 1, 1);
            }
            // A string without ';' is taken as one file path and imported with type -1, no
            // parameter list and the dialog flag set to true; a null list imports nothing, but
            // listeners are still notified below.
            if (fileNames == null || fileNames.contains(";") == false) {
                if (fileNames != null) {
                    isDicom = false;
                    importImage(ResImg.L_IMPORT, new File(fileNames), false, autoImport, -1, null, -1, true, true, false, dicomfullEnabled, null, null, isDicomOutput, nCompressMode, false, null);
                }
            } else {
                // first token is the folder, the rest are image file names
                StringTokenizer tokenizer = new StringTokenizer(fileNames, ";");
                // A string such as ";" yields no tokens, and the method returns at once, before
                // listeners are notified.
                if (tokenizer.hasMoreTokens() == false) {
                    return;
                }
                String folder = tokenizer.nextToken();
                // Counting after the folder token gives the number of image names; StringTokenizer
                // skips empty tokens, so "/in;a.jpg;b.jpg;" gives folder "/in" and 2 images.
                int images = tokenizer.countTokens();
                int curimage = 1;
                if (!showImportDialog) {
                    m_Monitor.setMaximum(images);
                    // Zero delays make the monitor pop up immediately instead of waiting to
                    // estimate the duration.
                    m_Monitor.setMillisToDecideToPopup(0);
                    m_Monitor.setMillisToPopup(0);
                    m_Monitor.setProgress(1);
                }
                while (tokenizer.hasMoreTokens()) {
                    if (!showImportDialog) {
                        RxLogWriter.LOG.debug("XRayModule:fetchProScannerFiles:image:"+curimage+":"+images);
                        m_Monitor.setNote(ResBase.MSG_INSERTING_IMAGES_TO_DB + " (" + curimage + "/" + images + ")");
                        // Progress is set before each import, so with 2 images the bar reads 0
                        // then 1, while the note reads (1/2) then (2/2).
                        m_Monitor.setProgress(curimage - 1);
                        curimage++;
                    }
                    String nameImage = tokenizer.nextToken();
                    file = new File(folder + "/" + nameImage);
                    // A listed file that is missing is only logged; it is neither imported,
                    // deleted nor moved.
                    if (!file.exists()) {
                        RxLogWriter.LOG.info("File from scanner does not exist\n" + file.getCanonicalPath(), false);
                    }
                    else {
                        defaultType = CLocalSettings.getIntVal(87, 2);
                        String scanner=null;
                        // Without a sidecar file, scanner stays null, resolution stays -1 and the
                        // parameter list stays empty.
                        double resolution = -1;
                        defaultType = 3;
                        double scale=0;
                        ImageParam param;
                        int nRes=1;
                        int nNumber;
                        ImageParams = new LinkedList<ImageParam>();
                        // The sidecar has the image name plus ".txt" in the same folder and is
                        // read as Java properties, using the keys PN, SIZE, RFID and RES.
                        File paramFile = new File(folder + "/" + nameImage + ".txt");
                        if (paramFile.exists()) {
                            Properties p = new Properties();
                            FileInputStream stream = new FileInputStream(paramFile);
                            p.load(stream);
                            scanner = p.getProperty("PN");
                            String size = p.getProperty("SIZE");
                            String RFID = p.getProperty("RFID");
                            String res = p.getProperty("RES");
                            scale=0;
                            nRes=1;

                            try {
                                // RES 0 gives resolution 64, any other integer gives 35, and scale
                                // is resolution times 1e-6, for example 64 gives 0.000064. A
                                // missing or non-numeric RES throws NumberFormatException, which
                                // is ignored, leaving resolution -1 and scale 0.
                                nRes=Integer.parseInt(res);
                                if (nRes==0) resolution=64;
                                else         resolution=35;

                                scale=resolution*0.000001;
                            } catch (NumberFormatException nfe) {
                            }

                            RxLogWriter.LOG.debug("XRayModule:fetchProScannerFiles:param file:" + defaultType + "/SIZE:" + size+"/RFID:"+RFID+"/devicePN:"+scanner+":resolution:"+resolution);
                            stream.close();

                            // Four parameters are added in a fixed order: number 9999 with no
                            // value, 19 holding RFID, 151 holding PN and 20 holding the scale.
                            param = new ImageParam();
                            nNumber=9999;
                            param.setParamNumber(nNumber);
                            ImageParams.add(param);

                            param = new ImageParam();
                            nNumber=19;
                            param.setParamNumber(nNumber);
                            param.setStringValue(RFID);
                            ImageParams.add(param);

                            param = new ImageParam();
                            nNumber=151;
                            param.setParamNumber(nNumber);
                            param.setStringValue(scanner);
                            ImageParams.add(param);

                            param = new ImageParam();
                            nNumber=20;
                            param.setParamNumber(nNumber);
                            param.setDoubleValue(scale);
                            ImageParams.add(param);
                        }

                        isDicom = false;
                        result=false;
                        // An exception from importImage counts as a failed import, so the loop
                        // goes on with the next file.
                        try {
                            result = importImage(ResImg.L_IMPORT, file, false, autoImport, defaultType, scanner, resolution, showImportDialog, false, dicomfullEnabled, true, ImageParams, null, isDicomOutput, nCompressMode, false, null);
                        }
                        catch(Exception e) {
                            RxLogWriter.LOG.error("XRayModule: importImage(): ", e);
                            result=false;
                        }

                        // Only files taken from the auto import directory are moved on failure;
                        // failed files named in a scanner list stay in their folder.
                        if (fromAuto==true && result==false) {
                                // Import failed
                                if (errordir!=null && errordir.trim().length()>=1) {
                                        // Try to move failed image to error directory
                                        try {
                                                File error = new File(errordir);
                                                // The moved file keeps its own name inside the
                                                // canonical error directory, and any file already
                                                // there with that name is deleted first.
                                                String newname = error.getCanonicalPath()+File.separatorChar+file.getName();
                                                RxLogWriter.LOG.debug("XRayModule:fetchProScannerFile:moving failed import to error dir:"+newname);
                                                final File newfile = new File(newname);
                                                if(newfile.exists()) {
                                                        try {
                                                                newfile.delete();
                                                        } catch (Exception e) {
                                                        }
                                                }
                                                file.renameTo(new File(newname));
                                        } catch (Exception e) {
                                                RxLogWriter.LOG.debug("XRayModule:fetchProScannerFiles:moving to error dir failed");
                                                RxLogWriter.LOG.catching(e);
                                        }
                                } else {
                                        RxLogWriter.LOG.debug("XRayModule:fetchProScannerFiles:bad auto import dir");
                                }
                        } else if (result) {
                            // On success both the imported image and its sidecar are deleted; if
                            // the sidecar cannot be deleted, that is only logged.
                            try {
                                //delete TEMP image
                                file.delete();
                                strTxtFile = folder + "/" + nameImage + ".txt";
                                RxLogWriter.LOG.debug("Text file: "+strTxtFile);
                                file = new File(strTxtFile);
                                if (!file.exists()) {
                                    RxLogWriter.LOG.info("Text file from scanner in (temp) folder does not exist\n" + file.getCanonicalPath(), false);
                                } else {
                                    //delete TEMP txt.file
                                    if (!file.delete()) {
                                        RxLogWriter.LOG.debug("Could not delete proscanner text file :"+strTxtFile);
                                    }
                                }
                            } catch (Exception ex) {
                                System.out.println("XRayModule:fetchProScannerFiles:error deleting ProScanner temp file:"+file.getCanonicalFile());
                                RxLogWriter.LOG.error(ex);
                            }
                        } else {
                            // the temp image is kept so that failed imports can be found
                            RxLogWriter.LOG.info("XRayModule:fetchProScannerFiles: FAILED to save scanned file.Image not deleted in TEMP folder\n");
                        }
                    }
                }
            }
            // Runs after the loop whatever the individual results were, so the views refresh even
            // when some or all imports failed.
            notifyImageLoadListeners();
            boolean resetImageFrame = false;
            setOverviewImages(false);

            // The monitor exists only when the dialog is off, so it is closed only under the same
            // condition.
            if (!showImportDialog) {
                m_Monitor.close();
            }
        } else {
            // No new files, no auto import
            RxLogWriter.LOG.debug("XRayModule::fetchProScannerFiles:No new files");
        }
    }
    
    /**
     * Overload that passes null as the second argument and forwards the remaining flags unchanged.
     */
    public void onTwainAcquire(boolean bCalledByPmBridge, boolean useStudy, boolean allowWithoutStudy) {
        onTwainAcquire(bCalledByPmBridge, null, useStudy, allowWithoutStudy);
    }

}
