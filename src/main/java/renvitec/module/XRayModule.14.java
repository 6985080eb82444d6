package renvitec.module;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.persistence.IPersistenceListener;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.tools.FileTransfer;
import belsatec.tools.RxClientTools;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;

import romexis_client_dr.enums.AttributeType;
import renvitec.second_opinion.ISecondOpinionSynchronizer;
import renvitec.ui.AttachmentPanel;
import ralradex.iserver.IBaseProxy;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.tools.RxTools;
import ralradex.tools.StrTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;
import ralradex.melmetra.LaunchTarget;

import valroro.iserver.IDicomProxy;
import valroro.pmdicom.MppsSenderThread;
import valroro.service.DcmMppsScu;
import valroro.types.CSeries;
import valroro.types.CWorklistEntry;
import valroro.types.PerformedProcedureStep;
import valroro.types.Series;
import sellemex.iclient.IImagingServices;
import sellemex.intracam.IntraCamProperties;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.DicomTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CStudy;
import solmetra.types.CPatient;
import solmetra.melmetra.Device;

public class XRayModule extends RxPanel implements IRxImagingModule, IImagingServices,
		IImgOverviewListener, ICloudSteward, IntracamKeyEventHandler.Listener, IPersistenceListener
		, ISecondOpinionSynchronizer {

  protected IImagingProxy m_ImagingProxy;
  private IBaseProxy m_BaseProxy;
  private IDicomProxy m_DicomProxy;
  private Device m_ClientWorkstation;
  protected IRxApplication m_App;
  protected Frame m_MainFrame;
  protected CPatient m_CPatient;
  public CWorklistEntry m_WorklistEntry;

  protected Process m_IntraCamProcess = null;
  volatile boolean m_IntraCamActive = false;
  volatile boolean m_IntraCamLaunching = false;

  // Launches the IntraCam process, waits for it and imports the captured images and videos.
  protected void onCaptureCamThread() {

    CDicomAe cAe = null;
    boolean m_MppsEnabled = false;
    CStudy cStudy = null;
    MppsSenderThread mppsSenderThread = null;
    CSeries cSeries = null;
    PerformedProcedureStep performedProcedureStep = null;

    m_IntraCamActive = true;

    try {
      m_IntraCamLaunching = true;

      int port = CLocalSettings.getIntVal(44, 6910);
      String filename = "IntraCamExe.jar";

      if (UITools.isMac()) {
        filename = "IntraCamOSX.jar";
      }
      else {
        File f = new File(filename);
        if (!f.exists() || !f.isFile()) {
          // Fall back to the install folder one level up.
          File relativeFile = new File("../Taltalor/romexis_install/client/" + filename);
          if (relativeFile.exists() && relativeFile.isFile()) {
            filename = relativeFile.toString();
          }
        }
      }

      // Check if was started using Web Start
      URL location = getClass().getProtectionDomain().getCodeSource().getLocation();
      String urlstring = location.toString();
      boolean webstart = false;
      if (!UITools.isMac() && urlstring.toLowerCase().startsWith("http")) {
        RxLogWriter.LOG.debug("XRayModule:onCaptureCam:WebStart detected, check for " + filename);
        urlstring = urlstring.replaceFirst("Romexis.jar", filename); // cut our jar file
        File local = new File(System.getProperty("java.io.tmpdir") + filename);
        filename = local.getAbsolutePath();

        RxLogWriter.LOG.debug("XRayModule:onCaptureCam:downloading " + filename + " to temp from:" + urlstring);
        FileTransfer tf = new FileTransfer();
        tf.download(new URL(urlstring), local);

        // Download intracam native libraries as well.
        local = new File(System.getProperty("java.io.tmpdir") + "intracamJ.dll");
        urlstring = urlstring.replaceFirst("IntraCamExe.jar", "intracamJ.dll");
        tf.download(new URL(urlstring), local);
        local = new File(System.getProperty("java.io.tmpdir") + "intracam.dll");
        urlstring = urlstring.replaceFirst("intracamJ.dll", "intracam.dll");
        tf.download(new URL(urlstring), local);
        local = new File(System.getProperty("java.io.tmpdir") + "intracam.ini");
        urlstring = urlstring.replaceFirst("intracam.dll", "intracam.ini");
        tf.download(new URL(urlstring), local);

        webstart = true;
      }

      String tempdir = System.getProperty("java.io.tmpdir");
      String execs = "";
      LinkedList<String> args = new LinkedList<String>();

      boolean bExternalApp = false;
      LaunchTarget target = null;

      if (!UITools.isMac()) {
        String jvmCmd = RxTools.getCanonicalPathToJavaCmd(true);
        if (jvmCmd == null) {
          RxLogWriter.LOG.info("XRayModule: onCaptureCamThread(): WARNING, could not find 32bit java");
          jvmCmd = "java";
        }

        if (webstart) {
          execs = "cmd /C cd " + tempdir + " & ";
          execs += jvmCmd + " -Xmx300m -jar " + filename + " " + port + " " + RxProperties.getIntProperty(RxProperties.KEY_N_MONITOR) + " " + (m_App.isSSLEnabled()?1:0);
        }
        else {
          // Use external application
          int enabledExternalApp = CLocalSettings.getIntVal(3110);
          if (enabledExternalApp == 1) {
            target = DbTools.getDefaultLaunchTarget(m_BaseProxy, 4, null, 33);
            if (target != null && target.getName() != null) {
              bExternalApp = true;
            }
          }

          // Use default internal application
          if (!bExternalApp) {
            args.add(jvmCmd);
            args.add("-Xmx300m");
            args.add("-jar");
            args.add(filename);
            args.add("" + port);
            args.add("" + RxProperties.getIntProperty(RxProperties.KEY_N_MONITOR));
            args.add("" + (m_App.isSSLEnabled()?1:0));
          }
        }
      }
      else {
        // MAC OSX Specific
        boolean bUseNewJAR = true;
        String jvmCmd = RxClientTools.get32bitJavaCmd();

        if ((jvmCmd != null) && (jvmCmd.contains("1.6.0"))) {
          filename = "IntraCamQTExe.jar";
          bUseNewJAR = false;
        }

        if (bUseNewJAR) {
            String appPath = RxTools.locateApplicationPath();
            String intracamAppPath = null;
            if (appPath == null) {
              appPath = "/Applications/Taltalor/Romexis";
            }
            intracamAppPath = appPath + "/client/Intracam.app";
            if (fileExists(intracamAppPath)) {
                RxLogWriter.LOG.debug("Starting intracam via app file.");
                args.add("/usr/bin/open");
                args.add("-W");

                args.add(intracamAppPath);
                args.add("--args");
                args.add(appPath);
                args.add("" + port);
                args.add("" + RxProperties.getIntProperty(RxProperties.KEY_N_MONITOR));
                args.add("" + (m_App.isSSLEnabled()?1:0));
            }
            else {
                RxLogWriter.LOG.debug("Starting intracam via java directly.");
                jvmCmd = RxTools.getCanonicalPathToJavaCmd();
                args.add(jvmCmd);
                args.add("-Xmx300m");
                args.add("-jar");
                args.add(filename);
                args.add("" + port);
                args.add("" + RxProperties.getIntProperty(RxProperties.KEY_N_MONITOR));
                args.add("" + (m_App.isSSLEnabled()?1:0));
            }
        } else {
          RxLogWriter.LOG.debug("Starting legacy intracam with 32-bit java.");
          args.add(jvmCmd);
          args.add("-d32");
          args.add("-Xmx300m");
          args.add("-jar");
          args.add(filename);
          args.add("" + port);
        }
      }

      // Check if MPPS is enable if user has send worklist entry
      int value = RxSettings.getGN(192, 0);
      m_MppsEnabled = (value == 1);

      // send MPPS only if there is a worklist entry
      if (m_WorklistEntry == null) {
        m_MppsEnabled = false;
      }

      if (m_MppsEnabled) {
        // get the CAe...
        RxLogWriter.LOG.debug("Sending DICOM MPPS messages");

        cAe = DbTools.getDicomAE(m_ImagingProxy, this, 191, "DICOM MPPS");
        if (cAe == null) {
          RxLogWriter.LOG.info("MPPS enabled but AE not defined!");
          return;
        }

        Series series = new Series();
        series.setSeriesNumber(10);
        series.setSeriesInstanceUID(DicomTools.generateUID(m_CPatient.getPersonID()));

        int date = RxTimeTools.getDateInt();
        int time = RxTimeTools.getTimeInt();
        series.setSeriesDate(date);
        series.setSeriesTime(time);
        series.setModality("XC");
        cSeries = new CSeries(series);

        RxLogWriter.LOG.info("MPPS N-CREATE message will be sent.");
        performedProcedureStep = new PerformedProcedureStep();
        if (mppsSenderThread != null) {
          mppsSenderThread.interruptThread();
        }
        int clientWsID = m_ClientWorkstation.getDeviceID();
        mppsSenderThread = new MppsSenderThread(DcmMppsScu.N_CREATE, performedProcedureStep, m_CPatient, m_WorklistEntry, cStudy, cSeries, clientWsID, cAe);
        mppsSenderThread.startThread(m_DicomProxy);
      }

      enterWindowedModeIfOnMac();

      m_IntraCamLaunching = false;
      RxLogWriter.LOG.debug("XRayModule:onCaptureCam:starting intracam process:");

      if (webstart) {
        RxLogWriter.LOG.info("XRayModule: onCaptureCamThread: starting (WebStart): " + execs,  true);
        m_IntraCamProcess = Runtime.getRuntime().exec(execs);
      }
      else {
        RxLogWriter.LOG.info("XRayModule: onCaptureCamThread: starting: " + Arrays.toString(args.toArray()), true);

        if (bExternalApp == false) {
          ProcessBuilder builder = new ProcessBuilder(args);

          // Inherit output to our stream...
          builder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
          builder.redirectError(ProcessBuilder.Redirect.INHERIT);
          m_IntraCamProcess = builder.start();

          if (IntraCamProperties.isPreviousIntracamFocusImpl()) {
            RxLogWriter.LOG.info("XRayModule: onCaptureCamThread: set focus with previous impl");
            m_MainFrame.setAlwaysOnTop(true);
            m_MainFrame.toFront();
            m_MainFrame.requestFocus();
            m_MainFrame.setAlwaysOnTop(false);
          }
        }
        else {
          args.add(target.getPath());
          String szCmdLine = target.getCommandLine();
          StringTokenizer tokenizer = null;
          boolean bFound;
          String arg = null;

          /* Import Cam folder */
          int enabledImportFolder = CLocalSettings.getIntVal(309);
          String importCamFolderName = CLocalSettings.getStringVal(3109, true);

          if (szCmdLine.contains("/f")) {
            tokenizer = new StringTokenizer(szCmdLine, "/");
            bFound = tokenizer.hasMoreTokens();
            if (bFound) {
              while (tokenizer.hasMoreTokens()) {
                arg = tokenizer.nextToken();
                if (arg.contains("%F")) {
                  int nPos = arg.indexOf("%F");
                  arg = arg.substring(0, nPos) + m_CPatient.getFirstName().trim() + "\"";
                }
                else if (arg.contains("%L")) {
                  int nPos = arg.indexOf("%L");
                  arg = arg.substring(0, nPos) + m_CPatient.getLastName().trim() + "\"";
                }
                else if (arg.contains("%V")) {
                  int nPos = arg.indexOf("%V");
                  if (enabledImportFolder == 1 && !importCamFolderName.isEmpty()) {
                    arg = arg.substring(0, nPos) + importCamFolderName.trim() + "\"";
                  }
                }
                args.add("/" + arg);
              }
            }
          }
          else {
            tokenizer = new StringTokenizer(szCmdLine, "--");
            bFound = tokenizer.hasMoreTokens();
            if (bFound) {
              while (tokenizer.hasMoreTokens()) {
                arg = tokenizer.nextToken();
                if (arg.contains("%F")) {
                  int nPos = arg.indexOf("%F");
                  arg = arg.substring(0, nPos) + m_CPatient.getFirstName().trim() + "\"";
                }
                else if (arg.contains("%L")) {
                  int nPos = arg.indexOf("%L");
                  arg = arg.substring(0, nPos) + m_CPatient.getLastName().trim() + "\"";
                }
                else if (arg.contains("%V")) {
                  int nPos = arg.indexOf("%V");
                  if (enabledImportFolder == 1 && !importCamFolderName.isEmpty()) {
                    arg = arg.substring(0, nPos) + importCamFolderName.trim() + "\"";
                  }
                }
                args.add("--" + arg);
              }
            }
            else {
              tokenizer = new StringTokenizer(szCmdLine, "-");
              bFound = tokenizer.hasMoreTokens();
              if (bFound) {
                while (tokenizer.hasMoreTokens()) {
                  arg = tokenizer.nextToken();
                  if (arg.contains("%F")) {
                    int nPos = arg.indexOf("%F");
                    arg = arg.substring(0, nPos) + m_CPatient.getFirstName().trim() + "\"";
                  }
                  else if (arg.contains("%L")) {
                    int nPos = arg.indexOf("%L");
                    arg = arg.substring(0, nPos) + m_CPatient.getLastName().trim() + "\"";
                  }
                  else if (arg.contains("%V")) {
                    int nPos = arg.indexOf("%V");
                    if (enabledImportFolder == 1 && !importCamFolderName.isEmpty()) {
                      arg = arg.substring(0, nPos) + importCamFolderName.trim() + "\"";
                    }
                  }
                  args.add("-" + arg);
                }
              }
            }
          }

          RxLogWriter.LOG.debug(args);
          m_IntraCamProcess = new ProcessBuilder(args).start();
        }
      }
      int ret = m_IntraCamProcess.waitFor();
      RxLogWriter.LOG.info("Intracam process ended");
      RxLogWriter.LOG.debug("Intracam process return value " + ret);
    }
    catch (Exception ex) {
      RxLogWriter.LOG.error("XRayModule: onCaptureCamThread: ERROR, intraCam process", ex);
      String message = ResBase.MSG_FAILED_TO_START_INTRACAM + ", " + ex.getMessage();
      JOptionPane.showMessageDialog(this, message, ResImg.L_INTRACAM_ERR, JOptionPane.ERROR_MESSAGE);
    }
    finally {
      m_IntraCamActive = false;
      m_IntraCamLaunching = false;
    }

    if (UITools.isMac()) {
      enterFullScreenModeIfOnMac();
      UITools.requestForegroundOnMac(true);
    }

    try {
      int imageno = 0;
      AbstractList<CDecodedImage> capturedImages = new ArrayList<CDecodedImage>();
      String szUSBserialNumber = null;

      for (;;) {
        BufferedImage image = null;
        Calendar fileModified = Calendar.getInstance();
        String path = "";

        try {
          // IntraCamJ : read serial number

          path = FileTools.getTempDir() + "PmIntraCam" + imageno + ".png";
          File f = new File(path);
          image = ImageIO.read(f);
          fileModified.setTimeInMillis(f.lastModified());

          if (!(new File(path).delete())) {
            RxLogWriter.LOG.info("XRayModule:onCaptureCam: Failed to delete file:" + path);
          }

          File folder = new File(FileTools.getTempDir());
          String strBegin = "PmIntraCam_";
          LinkedList<File> tempFiles = null;
          File file = null;

          tempFiles = FileTools.findFilesBeginFromFolder(folder, strBegin);
          String strName = null;

          if ((tempFiles != null) && (tempFiles.size() > 0)) {
            for (int i = 0; i < tempFiles.size(); i++) {
              file = tempFiles.get(i);
              strName = file.getName();
              szUSBserialNumber = StrTools.getSubStringBetweenSeps(strName, "_", "\\.");
              if (szUSBserialNumber == null) {
                RxLogWriter.LOG.debug("XRayModule:onCaptureCam: Could not find/parse USB serial number");
              }
              else {
                RxLogWriter.LOG.debug("XRayModule:onCaptureCam: Serial number: " + szUSBserialNumber);
              }
              if (!file.delete()) {
                RxLogWriter.LOG.info("XRayModule:onCaptureCam: Failed to delete file:" + strName);
              }
            }
          }
        }
        catch (Exception e) {
          RxLogWriter.LOG.info("Intracam images imported: " + imageno);
          RxLogWriter.LOG.debug("XRayModule:onCaptureCam:no more images from intracam: " + e);

          // Check if Import Cam Folder is active
          int enabledImportFolder = CLocalSettings.getIntVal(309);
          String importCamFolderName = CLocalSettings.getStringVal(3109, true);

          if (enabledImportFolder == 1 && !importCamFolderName.isEmpty()) {

            // Open folder
            File importCamFolder = new File(importCamFolderName);

            // Get image files from folder
            LinkedList<File> TIFFfiles = FileTools.findFilesFromFolder(importCamFolder, "tif", true);
            LinkedList<File> JPEGfiles = FileTools.findFilesFromFolder(importCamFolder, "jpg", true);

            String path1 = "";
            // insert the images
            for (File fileI : TIFFfiles) {
              image = null;
              fileModified = Calendar.getInstance();
              try {
                image = ImageIO.read(fileI);
                fileModified.setTimeInMillis(fileI.lastModified());
                // make sure image finished reading and then delete
                boolean bRet = fileI.delete();
                if (!bRet) {
                  RxLogWriter.LOG.info("XRayModule:onCaptureCam: Failed to delete file:" + fileI.getAbsolutePath());
                }
                if (image != null)
                  addCamImageToList(capturedImages, image, "jpg", fileModified, szUSBserialNumber, m_MppsEnabled, cSeries);
                else{
                  RxLogWriter.LOG.info("XRayModule:onCaptureCam: Image == NULL:" + fileI.getAbsolutePath());
                }
              }
              catch (Exception ex) {
                RxLogWriter.LOG.info("XRayModule:onCaptureCam: Failed to read image:" + fileI.getAbsolutePath());
              }
            }

            for (File fileI : JPEGfiles) {
              image = null;
              fileModified = Calendar.getInstance();
              try {
                image = ImageIO.read(fileI);
                fileModified.setTimeInMillis(fileI.lastModified());
                // make sure image finished reading and then delete
                boolean bRet = fileI.delete();
                if (!bRet) {
                  RxLogWriter.LOG.info("XRayModule:onCaptureCam: Failed to delete file:" + fileI.getAbsolutePath());
                }
                if (image != null)
                  addCamImageToList(capturedImages, image, "jpg", fileModified, szUSBserialNumber,
                      m_MppsEnabled, cSeries);
                else {
                  RxLogWriter.LOG.info("XRayModule:onCaptureCam: Image == NULL:" + fileI.getAbsolutePath());
                }
              }
              catch (Exception ex) {
                RxLogWriter.LOG.info("XRayModule:onCaptureCam: Failed to read image:" + fileI.getAbsolutePath());
              }
            }

            // Check if there other never removed files in folder (xml files) and delete those as well from Import Cam Folder
            LinkedList<File> tempXMLFiles = FileTools.findFilesFromFolder(importCamFolder, "xml");

            if ((tempXMLFiles != null) && (tempXMLFiles.size() > 0)) {
              RxLogWriter.LOG.debug("XRayModule: Found XML files...remove them.");
              File file = null;
              for (int i = 0; i < tempXMLFiles.size(); i++) {
                file = tempXMLFiles.get(i);

                boolean bRet = file.delete();

                // If delete failed, log warning
                if (!bRet) {
                  RxLogWriter.LOG.debug("onOK: FAILED to delete XML file: " + file.getAbsolutePath());
                }
              }
            }
          }

          if (!capturedImages.isEmpty()) {
            boolean studyView = false;
            setCapturedImages(capturedImages, null, studyView, 2);
          }

          // Add possible IntraCam video clips to attachments!!

          String comment = "IntraCamExe Video";
          String fileName = "";
          String attrs = AttributeType.getTag(AttributeType.CUSTOM);
          imageno = 1;
          boolean bExit = false;
          do {
            BufferedImage image1 = null;
            String path1 = "";
            try {
              // handle avi file
              path1 = FileTools.getTempDir() + "PmIntraCamVideo" + imageno + ".avi";
              File fVidAttach = new File(path1);
              if (fVidAttach.exists()) {
                // Add attachmet file!
                boolean bRet = AttachmentPanel.insertAttachment(m_App, fVidAttach, comment, attrs);
                if (!bRet) {
                  RxLogWriter.LOG.info("XRayModule:onCaptureCam: Could not save file as attachment: " + path1);
                }
                else {
                  if (!fVidAttach.delete()) {
                    RxLogWriter.LOG.info("XRayModule:onCaptureCam: FAILED to delete file : " + path1);
                  }
                }
              }
              else
                bExit = true;
            }
            catch (Exception ex) {
              RxLogWriter.LOG.info("XRayModule:onCaptureCam: no more AVI IntraCamExe video file: " + path1);
              bExit = true;
              break;
            }
            imageno++;
            if (imageno > 100)
              bExit = true;
          }
          while (!bExit);

          // in case there were more than one intracam video files,
          // let's loop them here...
          imageno = 1;
          bExit = false;
          do {
            BufferedImage image1 = null;
            String path1 = "";
            try {
              // handle mp4 file
              path1 = FileTools.getTempDir() + "PmIntraCamVideo" + imageno + ".mp4";
              File fVidAttach = new File(path1);
              if (fVidAttach.exists()) {
                // Add attachmet file!
                boolean bRet = AttachmentPanel.insertAttachment(m_App, fVidAttach, comment, attrs);
                if (!bRet) {
                  RxLogWriter.LOG.info("XRayModule:onCaptureCam: Could not save file as attachment: " + path1);
                }
                else {
                  if (!fVidAttach.delete()) {
                    RxLogWriter.LOG.info("XRayModule:onCaptureCam: FAILED to delete file : " + path1);
                  }
                }
              }
              else
                bExit = true;
            }
            catch (Exception ex) {
              RxLogWriter.LOG.info("XRayModule:onCaptureCam: no more AVI IntraCamExe video file: " + path1);
              bExit = true;
              break;
            }
            imageno++;
            if (imageno > 100)
              bExit = true;
          }
          while (!bExit);

          // in case there were more than one intracam video files,
          // let's loop them here...
          imageno = 1;
          bExit = false;
          do {
            String path1 = "";
            try {
              // handle mov file
              path1 = FileTools.getTempDir() + "PmIntraCamVideo" + imageno + ".mov";
              File fVidAttach = new File(path1);
              if (fVidAttach.exists()) {
                // Add attachmet file!
                boolean bRet = AttachmentPanel.insertAttachment(m_App, fVidAttach, comment, attrs);
                if (!bRet) {
                  RxLogWriter.LOG.info("XRayModule:onCaptureCam: Could not save file as attachment: " + path1);
                }
                else {
                  if (!fVidAttach.delete()) {
                    RxLogWriter.LOG.info("XRayModule:onCaptureCam: FAILED to delete file : " + path1);
                  }
                }
              }
              else
                bExit = true;
            }
            catch (Exception ex) {
              RxLogWriter.LOG.info("XRayModule:onCaptureCam: no more AVI IntraCamExe video file: " + path1);
              bExit = true;
              break;
            }
            imageno++;
            if (imageno > 100)
              bExit = true;
          }
          while (!bExit);

          // Check Import Cam Folder
          if (enabledImportFolder == 1 && !importCamFolderName.isEmpty()) {
            try {
              // get folder
              File importCamFolder = new File(importCamFolderName);

              // get video files
              LinkedList<File> MPEGfiles = FileTools.findFilesFromFolder(importCamFolder, "mpg", true);
              LinkedList<File> AVIfiles = FileTools.findFilesFromFolder(importCamFolder, "avi", true);
              LinkedList<File> MP4files = FileTools.findFilesFromFolder(importCamFolder, "mp4", true);

              String path1 = "";
              comment = "Imported MPEG Video";
              for (File fileV : MPEGfiles) {
                boolean bRet = AttachmentPanel.insertAttachment(m_App, fileV, comment, attrs);
                if (!bRet) {
                  path1 = fileV.getAbsolutePath();
                  RxLogWriter.LOG.info("XRayModule:onCaptureCam: Could not save file as attachment: " + path1);
                }
                else {
                  if (!fileV.delete()) {
                    RxLogWriter.LOG.info("XRayModule:onCaptureCam: FAILED to delete file : " + fileV.getAbsolutePath());
                  }
                }
              }

              comment = "Imported AVI Video";
              for (File fileV : AVIfiles) {
                boolean bRet = AttachmentPanel.insertAttachment(m_App, fileV, comment, attrs);
                if (!bRet) {
                  path1 = fileV.getAbsolutePath();
                  RxLogWriter.LOG.info("XRayModule:onCaptureCam: Could not save file as attachment: " + path1);
                }
              }

              comment = "Imported MP4 Video";
              for (File fileV : MP4files) {
                boolean bRet = AttachmentPanel.insertAttachment(m_App, fileV, comment, attrs);
                if (!bRet) {
                  path1 = fileV.getAbsolutePath();
                  RxLogWriter.LOG.info("XRayModule:onCaptureCam: Could not save file as attachment: " + path1);
                }
              }
            }
            catch (Exception ex2) {
              RxLogWriter.LOG.info("XRayModule:onCaptureCam: Could not open cam import folder: " + importCamFolderName);
            }
          }

          break;
        }
        if (image != null)
          addCamImageToList(capturedImages, image, "jpg", fileModified, szUSBserialNumber, m_MppsEnabled, cSeries);
        else
          RxLogWriter.LOG.info("XRayModule:onCaptureCam: Image == NULL:" + path);
        imageno++;
      }
    }
    catch (Exception cx) {
      RxLogWriter.LOG.info("XRayModule:onCaptureCam: intracam error:" + cx);
    }

    if (m_MppsEnabled) {
      // did we send N_CREATE ?
      if (mppsSenderThread != null) {
        mppsSenderThread.interruptThread();
      }

      mppsSenderThread = new MppsSenderThread(DcmMppsScu.N_SET, performedProcedureStep, m_CPatient, m_WorklistEntry, cStudy, cSeries, m_ClientWorkstation.getDeviceID(), cAe);
      mppsSenderThread.startThread(m_DicomProxy);
    }
  }

}
