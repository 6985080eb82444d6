package renvitec.module;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.persistence.IPersistenceListener;
import belsatec.res.img.ResImg;
import belsatec.tools.FileTransfer;
import belsatec.tools.IPermissionService;
import belsatec.types.ImgLoader;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageParamDlg;
import belsatec.uikit.RxPanel;
import renvitec.second_opinion.ISecondOpinionSynchronizer;
import renvitec.ui.StudySelectionDlg;
import renvitec.ui.TwainSettingBitField;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;
import ralradex.types.CLocalSettings;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImagingPlan;
import sellemex.types.CStudy;
import solmetra.types.CPatient;

import romexistwain.TwainSource;

public class XRayModule extends RxPanel implements
		IRxImagingModule,
		IImagingServices,
		IImgOverviewListener,
		ICloudSteward,
		IntracamKeyEventHandler.Listener,
		IPersistenceListener, ISecondOpinionSynchronizer {

	protected IImagingProxy m_ImagingProxy;
	protected IRxApplication m_App;
	protected Frame m_MainFrame;
	protected CPatient m_CPatient;
	protected ImgLoader m_ImgContext;
	private IPermissionService m_PermissionService;
	JDialog m_ScannerDialog;
	Process m_TWAINProcess;
	boolean m_TWAINScanning;
	boolean m_bTwainProcess;
	boolean m_bCalledByPmBridge;
	Thread m_scannerThread;

	public void onTwainAcquire(boolean bCalledByPmBridge, TwainSource ts, boolean useStudy, boolean allowWithoutStudy)
	{
		if(m_PermissionService.authorizedForTWAIN() == null) return;

		m_bCalledByPmBridge = bCalledByPmBridge;
		m_TWAINProcess = null;
		boolean showLaunchDialog;
		boolean autoImport;
		boolean waitForClose;
		boolean preferMemxfer;

		//some twain settings will call this method directly and have settings in twainSource
		if(ts != null)
		{
			int defaultVal = CLocalSettings.getIntVal(85, 1);
			showLaunchDialog = ts.getIntSetting(6, defaultVal) != 0;
			defaultVal = CLocalSettings.getIntVal(80, 0);
			autoImport = ts.getIntSetting(1, defaultVal) != 0;
			defaultVal = CLocalSettings.getIntVal(83, 0);
			waitForClose = ts.getIntSetting(4, defaultVal) != 0;
			defaultVal = CLocalSettings.getIntVal(84, 0);
			Integer i = ts.getIntSetting(5, defaultVal);
			TwainSettingBitField f = new TwainSettingBitField(i);
			preferMemxfer = f.getBit(1);
			useStudy = ts.getIntSetting(19, 0) !=0;

		}
		else
		{
			showLaunchDialog = CLocalSettings.getIntVal(85, 1) != 0;
			autoImport = CLocalSettings.getIntVal(80, 0) != 0;
			waitForClose = CLocalSettings.getIntVal(83, 0) != 0;
			Integer i = CLocalSettings.getIntVal(84, 0);
			TwainSettingBitField f = new TwainSettingBitField(i);
			preferMemxfer = f.getBit(1);
			useStudy = CLocalSettings.getIntVal(89, 0) !=0;

		}
		final String td = System.getProperty("java.io.tmpdir");
		final boolean bPreferMemxfer = preferMemxfer; //hint for the loader application to use MemXfer rather than FileSystem XFer
		final TwainSource twainSource = ts;
		final String fileNames = null;

		if(!getTwaintempFiles(td,autoImport,getSelectedMainFrame().isInStudyMode()))
			return;

		boolean bIsLicensed=m_App.isFeatureLicensed(20);

		//Check if we have an imaging plan
		int planType = useStudy ? 1 : 2;
		CImagingPlan cimagingPlan = getPlanForImageType(3,planType);
		CStudy cstudy = null;
		Frame frame = m_MainFrame;
		if(cimagingPlan != null && bIsLicensed == true)
			cstudy = this.getStudyForImagingPlan(cimagingPlan);

		//as no cimagingplan exists for the selected usage and imagetype AND current selection config directs otherwise ask the user to select a study/template
		if(useStudy && cstudy == null && bIsLicensed == true)
		{
			boolean siteSelectionEnabled = false;
			//call selection dialog also if no usable study exists but user selected used selected study strategy
			StudySelectionDlg studySelectionDlg = new StudySelectionDlg(frame, ResImg.L_SELECT_STUDY_OR_TEMPLATE, false, allowWithoutStudy);
			boolean getStudies = true;
			boolean getTemplates = true;

			if(studySelectionDlg.fill(m_ImagingProxy, m_ImgContext,getStudies,getTemplates))
			{
				studySelectionDlg.setVisible(true);
				if(studySelectionDlg.getReturnValue() == 0)
				{
					cstudy = studySelectionDlg.getSelectedStudy();
				}
				else if (studySelectionDlg.getReturnValue() == 3){
					cstudy = null;
					useStudy = false;
				}
				else
				{
					return;
				}
			}
		}
		
		if(useStudy && bIsLicensed == true)
		{
			// we have a study or template plan - add the imported/loaded image to this study 
			LinkedList<CDecodedImage> images = captureTWAINStudy(cstudy, cimagingPlan, td, ts);
			m_ImgContext.addImages(images, m_ImagingProxy);
			if(cstudy != null)
				m_ImgContext.addCStudy(cstudy);

			m_ImgContext.sortData();
			setOverviewImages(false);
			notifyImageLoadListeners();
			setStudyLayout(cstudy);
			return;
		}

		m_scannerThread = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					String fileNames = null;
					String lpo = System.getProperty("java.library.path");
					String cp = System.getProperty("java.class.path");
					StringBuffer sb = new StringBuffer(lpo.length());

					for (int i = 0; i < lpo.length(); ++i)
					{
						if (lpo.charAt(i) != '"')
							sb.append(lpo.charAt(i));
					}

					lpo = sb.toString();
					File f = new File(td + "twainfiles.txt");
					f.delete();
					String filename = "TwainLoader.jar";
					URL location = getClass().getProtectionDomain().getCodeSource().getLocation();
					String urlstring = location.toString();
					boolean webstart= false;
					if (urlstring.toLowerCase().startsWith("http")){
						RxLogWriter.LOG.debug("XRayModule:onTwainAqcuire:WebStart detected, check for TwainLoader.jar");
						urlstring = urlstring.replaceFirst("Romexis.jar", filename);
						File local = new File(System.getProperty("java.io.tmpdir") + filename);
						//check if there are dlls, too
						File local2 = new File(System.getProperty("java.io.tmpdir") + "jpeg_8.dll");
						File local3 = new File(System.getProperty("java.io.tmpdir") + "jpeg_12.dll");
						
						filename = local.getAbsolutePath();
						if (!local.exists() || !local2.exists() || !local3.exists()){
							RxLogWriter.LOG.debug("XRayModule:onTwainAqcuire:downloading TwainLoader.jar to temp from:"+urlstring);
							FileTransfer tf= new FileTransfer();
							tf.download(new URL(urlstring), local);
							
							local = new File(System.getProperty("java.io.tmpdir") + "PmTwainJ.dll");
							urlstring = urlstring.replaceFirst("TwainLoader.jar", "PmTwainJ.dll");
							tf.download(new URL(urlstring), local);
							
							local = new File(System.getProperty("java.io.tmpdir") + "jpeg_8.dll");
							urlstring = urlstring.replaceFirst("PmTwainJ.dll", "jpeg_8.dll");
							tf.download(new URL(urlstring), local);
							
							local = new File(System.getProperty("java.io.tmpdir") + "jpeg_12.dll");
							urlstring = urlstring.replaceFirst("jpeg_8.dll", "jpeg_12.dll");
							tf.download(new URL(urlstring), local);
							
							
						}
						webstart=true;
					}

					String tempdir  = System.getProperty("java.io.tmpdir");
					String jvmCmd = RxTools.getCanonicalPathToJavaCmd(true);
					if(jvmCmd == null)
						jvmCmd = "java";

					List<String> cmdList = new ArrayList<String>();
					int nPersonID = m_CPatient.getPersonID();

					if(webstart){
						String[] temps = {"cmd","/C","cd",tempdir,"&"};
						Collections.addAll(cmdList, temps);
					}

					cmdList.add(jvmCmd);
					cmdList.add("-Xss10m");
					cmdList.add("-Xmx300m");
					cmdList.add("-jar");
					cmdList.add("TwainLoader.jar");
					cmdList.add("waitforclose="+waitForClose);
					cmdList.add("prefermemxfer="+bPreferMemxfer);
					cmdList.add("patid="+nPersonID);

					if (twainSource != null)
					{
						cmdList.add("setsource="+twainSource.getManufacturer().trim()+","+twainSource.getProductFamily().trim()+","+twainSource.getProductName().trim());
					}
					String[] cmdArray = cmdList.toArray(new String[0]);

					RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:starting scanner process");
					RxLogWriter.LOG.debug(Arrays.toString(cmdArray));


					ImageParamDlg.m_exposureTwain.startCapture();
					m_TWAINProcess = Runtime.getRuntime().exec(cmdArray);
					m_TWAINProcess.waitFor();
					RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:scanner process ended");

					ImageParamDlg.m_exposureTwain.stopCapture();

					int blen = m_TWAINProcess.getInputStream().available();

					if (blen > 0)
					{
						byte[] buf = new byte[blen];
						m_TWAINProcess.getInputStream().read(buf);
						System.out.write(buf);
					}

					blen = m_TWAINProcess.getErrorStream().available();

					if (blen > 0)
					{
						byte[] buf = new byte[blen];
						m_TWAINProcess.getErrorStream().read(buf);
						System.out.write(buf);
					}

					f = new File(td + "twainfiles.txt");

					if (f.exists() && f.length() > 0)
					{
						FileReader fr = new FileReader(f);
						BufferedReader br = new BufferedReader(fr);

						fileNames = br.readLine();
						RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:fileNames:"+fileNames);

						try
						{
							br.close();
							fr.close();
						}
						catch (Exception ex)
						{
						}


						f.delete();
					}
					else
						RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:no file list from scanner process");

					if (m_ScannerDialog != null && m_ScannerDialog.isShowing())
					{
						m_ScannerDialog.dispose();
						m_ScannerDialog = null;
					}

					fetchTWAINFiles(fileNames, autoImport, twainSource, getSelectedMainFrame().isInStudyMode());
				}
				catch (Throwable e)
				{
					RxLogWriter.LOG.error("TWAIN/Failed to aquire images", e);

					RxLogWriter.LOG.catching(e);

					JOptionPane.showMessageDialog(m_MainFrame, ResImg.E_TWAIN_FAILED + "\n" + e.getMessage(), ResImg.T_TWAIN_ERROR, JOptionPane.ERROR_MESSAGE);

				}
				finally
				{
					ImageParamDlg.m_exposureTwain.stopCapture();

					if (m_ScannerDialog != null && m_ScannerDialog.isShowing())
					{
						m_ScannerDialog.dispose();
						m_ScannerDialog = null;
						m_TWAINScanning = false;
					}
				}
			}
		});
		m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		//modal JDialog; hideButtons removes its buttons so the user cannot close it
		final JOptionPane m_ScannerOption = new JOptionPane(ResImg.MSG_TWAIN_SCANNING_STARTED, JOptionPane.INFORMATION_MESSAGE);

		m_ScannerDialog = m_ScannerOption.createDialog(m_MainFrame, ResImg.L_TWAIN_SCANNING_STARTED);
		m_ScannerDialog.setModal(true);
		hideButtons(m_ScannerDialog.getContentPane());

		m_TWAINScanning = true;
		m_bTwainProcess = true;

		if (showLaunchDialog)
		{
			m_scannerThread.start();
			m_ScannerDialog.addComponentListener(new ComponentAdapter() {
				@Override
				public void componentShown(ComponentEvent ce) {
					SwingUtilities.invokeLater(() -> {
						JDialog dialog = (JDialog) ce.getSource();
						dialog.setAlwaysOnTop(false);
					});
					ImageParamDlg.m_exposureTwain.m_vcs.addVetoableChangeListener("waitMsg",  new VetoableChangeListener() {
						public void vetoableChange(PropertyChangeEvent event) throws PropertyVetoException {
							try{
								RxLogWriter.LOG.debug("Received a change message: "+ImageParamDlg.m_exposureTwain.m_pmiiConnectionStatusLongText);
								m_ScannerOption.setMessage(ImageParamDlg.m_exposureTwain.m_pmiiConnectionStatusLongText);
								if (m_ScannerDialog!=null){
									hideButtons(m_ScannerDialog.getContentPane());
								}
							}
							catch(Exception ex){
								RxLogWriter.LOG.catching(ex);
							}
						};
					});
				}
			});
			m_ScannerDialog.setVisible(true);

		} else
		{
			m_scannerThread.start();
		}

		//in case the process execution has failed
		if (!m_scannerThread.isAlive() && m_TWAINProcess == null)
		{
			m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			m_bTwainProcess = false;
			return;
		}

		if (!showLaunchDialog)
		{
			Integer ret;

			for (; ; )
			{
				ret = null;

				try
				{
					ret = m_TWAINProcess.exitValue();
				} catch (Exception ex)
				{
				}


				if (ret != null)
				{
					if (m_bCalledByPmBridge)
					{
						try
						{
							m_scannerThread.join();
						} catch (InterruptedException e)
						{
						}

					}

					m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

					break;
				}

				try
				{
					Thread.sleep(200);
				} catch (InterruptedException e)
				{
				}
			}
		} else
		{
			Integer ret = null;

			try
			{
				ret = m_TWAINProcess.exitValue();
			} catch (Exception ex)
			{
			}

			m_MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

			if (ret == null)
			{
				RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:Scanner Process still running");
				int i = JOptionPane.showConfirmDialog(XRayModule.this.m_MainFrame, ResImg.MSG_TWAIN_CONFIRM_ABORT, ResImg.MSG_TWAIN_STILL_RUNNING, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);

				if (i == JOptionPane.OK_OPTION)
				{
					RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:Killing scanner process");

					final ProgressMonitor m_Monitor = new ProgressMonitor(this, ResImg.MSG_TWAIN_TRYING_ABORT, null, 0, 100);
					m_Monitor.setMillisToDecideToPopup(0);
					m_Monitor.setMillisToPopup(0);
					m_Monitor.setProgress(1);

					Thread destroyThread = new Thread(new Runnable()
					{
						public void run()
						{
							int i = 1;
							Integer ret = null;
							do
							{
								m_TWAINProcess.destroy();
								ret = null;

								try
								{
									ret = m_TWAINProcess.exitValue();
									RxLogWriter.LOG.debug("XRayModule:onTwainAcquire:TWAIN Process exit value:" + ret);
								} catch (Exception ex)
								{
								}

								//increase progress always 5%
								i += 5;
								m_Monitor.setProgress(i);

								if (ret == null)
								{
									try
									{
										Thread.sleep(500);
									} catch (InterruptedException e)
									{
									}
								}
							} while (i < 100 && ret == null);

							m_Monitor.close();
						}
					});

					destroyThread.run();
				}
			}

			if (m_bCalledByPmBridge)
			{
				try
				{
					m_scannerThread.join();
				} catch (InterruptedException e)
				{
				}

			}

			m_bTwainProcess = false;
		}

		m_TWAINScanning = false;
	}

	/**
	 * Prepares the temp files for a TWAIN scanner import.
	 */
	public boolean getTwaintempFiles(String td, boolean autoImport,
			boolean bStudyIsOpen) {
		boolean rv = this.getScannerTempFiles(true,td, autoImport,bStudyIsOpen);
		return rv;
	}


	/**
	 * Prepares the temp files for a non-TWAIN scanner import.
	 */
	public boolean getProScannerTempFiles(String td, boolean autoImport) {
		boolean bStudyIsOpen=false;
		boolean rv = this.getScannerTempFiles(false,td, autoImport,bStudyIsOpen);
		return rv;
	}

}
