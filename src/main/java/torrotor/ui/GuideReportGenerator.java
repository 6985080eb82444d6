/*
 * Builds a guide report PDF for the current patient, with one record per planned implant.
 * generateReportPdf fills a shared parameter map with labels, clinic and patient data, a logo and
 * an overview snapshot. It then starts fillImplantRecordsAndGenerateReport, which handles one
 * implant key per step. Each step renders the implant and its sleeve offline, switches the section
 * view to that implant's centric view, waits for the panels to repaint, captures a snapshot and
 * fills a GuideImplantRecord. The step then removes the key and starts the next one. When no keys
 * remain, the map and records go to the inherited generatePDF, the PDF is attached to the patient
 * and the dialog shows and then closes it. The view and snapshot work hops between worker threads
 * and the event dispatch thread through invokeLater.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.vecmath.Vector3d;

import belsatec.implant.ImplantModelRenderer;
import belsatec.res.img.ResImg;

import romexis_client_dr.enums.AttributeType;

import renvitec.ui.AttachmentPanel;

import torrotor.implant.ImplantModel;
import torrotor.implant.SectionUI;
import torrotor.implant.SleeveModel;
import torrotor.module.ImageController;
import torrotor.panoramic.ViewSaveDlg;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;

import vallanix.res.ResourceLabels;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import sellemex.tools.PdfGenerator;
import sellemex.tools.ValidSleeveStep;
import sellemex.types.CImplantLib;
import sellemex.types.CSleeve;
import sellemex.types.CSleeveLib;
import sellemex.types.ToothMask;

public class GuideReportGenerator extends PdfGenerator
{

    /**
     * Patient fields start as null and are set only through setCurrentPatient; a null is written
     * to the report as an empty string.
     */
    String m_patName;
    String m_patId;
    String m_patAge;
    String m_patGender;

    /**
     * Kept apart from the proxy handed to the superclass; it is used here only to fetch the logo
     * file.
     */
    IBaseProxy m_myBaseProxy;
    /**
     * A new renderer is created for each reported implant and destroyed once that implant's record
     * is added to the list.
     */
    ImplantModelRenderer m_implantRenderer;
    ImageController m_imageController;
    Window m_owner;
    AbstractUI m_UI;
    /**
     * The parent dialog is told to view the PDF after a finished run and is closed at the end;
     * getFrameOwener supplies the owner frame for the offline renderer.
     */
    GuideReportDialog m_parentDialog;
    /**
     * The pattern always prints two decimals, and the US symbols make the separator a dot whatever
     * the default locale is. For example 4.1 becomes "4.10" and 10 becomes "10.00".
     */
    private DecimalFormat m_TwoDigitFormat = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));

    public GuideReportGenerator(AbstractUI ui, Window frame, IBaseProxy baseProxy, ImageController imageController, BufferedImage testIm, GuideReportDialog dlg)
    {
        // The proxy also goes to the PdfGenerator base, which produces the PDF in generatePDF.
        super(baseProxy);
        m_myBaseProxy = baseProxy;
        m_imageController = imageController;
        // The given image is only a starting value for m_testIm; each successful snapshot replaces
        // it.
        m_testIm = testIm;
        m_owner = frame;
        m_UI = ui;
        m_parentDialog = dlg;
    }

    // define the current patient for the report
    public void setCurrentPatient(String patName, String patId, String patAge, String patGender)
    {
        // These are read inside the delayed callback, about a second after generateReportPdf is
        // called, not when generateReportPdf itself runs.
        m_patName = patName;
        m_patId = patId;
        m_patAge = patAge;
        m_patGender = patGender;
    }

    /**
     * Returns right away while the report is built asynchronously, so the returned value is the
     * null it starts with. The finished PDF is handed on through the patient attachment and
     * m_parentDialog.tryToViewPdf instead.
     */
    public File generateReportPdf(String description, String referringClinic, String contactEmail, String contactName)
    {
        File pdfFile = null;
        try
        {
            // put the view into the mode used for the report
            if (m_UI != null && m_UI instanceof SectionUI)
                ((SectionUI) m_UI).m_Controller.maximize(false, "C");

            // prepare report data - parameters and sub records
            Map<String, Object> paramsMain = new HashMap<String, Object>();
            // Filled with one GuideImplantRecord per reported implant, in the order the implant
            // keys are processed.
            List<Object> subRecords = new ArrayList<Object>();

            paramsMain.put("documentTitle", ResImg3D.L_IMPLANT_REPORT);
            paramsMain.put("labelPatientInformation", ResImg.L_PATIENT);
            paramsMain.put("labelClinicInformation", ResImg.L_CLINIC);
            paramsMain.put("labelComments", ResImg.L_COMMENTS);
            paramsMain.put("labelReferringClinic", RxText.L_NAME);
            paramsMain.put("labelContactEmail", ResImg3D.L_CONTACT_EMAIL);
            paramsMain.put("labelContactName", ResImg.L_CONTACT_NAME);
            paramsMain.put("labelPatientName", RxText.L_NAME);
            paramsMain.put("labelPatientId", ResourceLabels.L_PersonID);
            paramsMain.put("labelPatientAge", ResImg.L_PATIENT_AGE);
            paramsMain.put("labelPatientGender", ResourceLabels.L_Gender);

            // Null clinic and contact values become empty strings so the report parameters never
            // hold null for these keys.
            paramsMain.put("referringClinic", referringClinic != null ? referringClinic : "");
            paramsMain.put("contactEmail", contactEmail != null ? contactEmail : "");
            paramsMain.put("contactName", contactName != null ? contactName : "");
            // Captures the current time as the report date.
            Date date = new Date(Calendar.getInstance().getTimeInMillis());
            paramsMain.put("documentDate", date);

            byte[] logoByteArray = null;
            try
            {
                // If fetching the logo fails or it comes back empty, the "imageLogo" key is not
                // set, and the failure is only logged so the report still goes ahead.
                logoByteArray = m_myBaseProxy.getSysFile("logo.png");
                if (logoByteArray != null && logoByteArray.length > 0)
                {
                    paramsMain.put("imageLogo", logoByteArray);
                }
            } catch (Exception e)
            {
                RxLogWriter.LOG.catching(e);
            }

            // A non-null note is passed so later setNote calls have a label to update. The zero
            // delays make the monitor appear at once.
            ProgressMonitor pm = new ProgressMonitor(m_owner, ResImg3D.L_PROGRESS_GENERATING_PDF, " ", 0, 100);
            pm.setMillisToDecideToPopup(0);
            pm.setMillisToPopup(0);
            pm.setProgress(10);

            // wait a moment before taking the overview snapshot
            new Thread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        // The one-second sleep happens on this worker thread, so the event
                        // dispatch thread stays free meanwhile. All view and snapshot work is
                        // posted back to it afterwards.
                        Thread.sleep(1000);
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                // snapshot of the main view
                                if (m_UI != null && m_UI instanceof SectionUI)
                                {
                                    // The snapshot factory is given the volume's pixel size and X
                                    // size and collects the printable panels of the section UI.
                                    ViewSaveDlg snapshotFactory = new ViewSaveDlg(m_owner, false, true, false, false);
                                    snapshotFactory.setDataParameters(m_imageController.getPixelSizeMM(), m_imageController.getSizeX());
                                    snapshotFactory.setDefaultOptions(true, false, true, false, true, true, 0, false);

                                    ((SectionUI) m_UI).gatherPrintablePanelsToSaveDialog(snapshotFactory);
                                    Vector<BufferedImage> images = snapshotFactory.getPrintableImages(pm);
                                    // The overview is stored only when exactly one image comes
                                    // back. Otherwise "overviewSnapshot" is never set and m_testIm
                                    // keeps its earlier value.
                                    if (images != null && images.size() == 1)
                                    {
                                        // The overview travels as PNG bytes in the parameter map,
                                        // while m_testIm keeps the image itself as a fallback for
                                        // later snapshots.
                                        byte[] snapshotBytes = imageToByteArray(images.get(0));
                                        paramsMain.put("overviewSnapshot", snapshotBytes);
                                        m_testIm = images.get(0);
                                        ((SectionUI) m_UI).m_Controller.maximize(false, "C");
                                    }
                                }

                                // Progress stands at 20 when implant processing starts, matching
                                // the base of the formula in fillImplantRecordsAndGenerateReport.
                                pm.setNote(ResImg3D.L_PROGRESS_IMPLANT_CENTRIC_VIEWS);
                                pm.setProgress(20);

                                // patient data
                                paramsMain.put("patientName", m_patName != null ? m_patName : "");
                                paramsMain.put("patientId", m_patId != null ? m_patId : "");
                                paramsMain.put("patientAge", m_patAge != null ? m_patAge : "");
                                paramsMain.put("patientGender", m_patGender != null ? m_patGender : "");
                                paramsMain.put("comments", description);

                                // get implants that might need to have their images grabbed
                                HashMap<Integer, ImplantModel> implants = m_imageController.getImplants();
                                // With no implants the key set stays null, so the first step goes
                                // straight to generating a PDF without implant records.
                                LinkedHashSet<Integer> setImplantKeys = null;
                                if (implants != null && implants.isEmpty() == false)
                                {
                                    // Copying the keys into a LinkedHashSet lets each step remove
                                    // its key without touching the controller's map. It also fixes
                                    // the iteration order for the whole run.
                                    setImplantKeys = new LinkedHashSet<Integer>(implants.keySet());
                                }

                                // start the process of grabbing images and creating records
                                boolean centricWasOn = ((SectionUI) m_UI).m_Controller.getImplantPlanModel().centricViewModeOn();
                                boolean viewWasMaximized = false;
                                // implants.size() sets the total used for the progress fraction.
                                // Skipped implants still count toward it.
                                fillImplantRecordsAndGenerateReport(paramsMain, subRecords, setImplantKeys, implants, implants.size(), pm, centricWasOn, viewWasMaximized);
                            }
                        });
                    } catch (InterruptedException e)
                    {
                        RxLogWriter.LOG.catching(e);
                    }
                }
            }).start();
        } catch (Exception e)
        {
            RxLogWriter.LOG.debug("Guide pdf generation may have failed: " + e.getMessage());
            RxLogWriter.LOG.catching(e);
        }
        // Any exception thrown before the worker thread starts is logged here and the method still
        // returns null.
        return pdfFile;
    }

    /**
     * Encodes the image as PNG in memory. An IOException is rethrown unchecked, so it leaves the
     * calling callback rather than being logged.
     */
    private byte[] imageToByteArray(BufferedImage image)
    {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try
        {
            ImageIO.write(image, "png", stream);
        } catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        return stream.toByteArray();
    }

    /**
     * Runs both when the user cancels and when the report is finished. Centric mode is turned off
     * only if it was off before the report, and the PDF is offered for viewing only after a run
     * that was not canceled.
     */
    private void restorePreReportView(boolean centricWasOn, boolean wasMaximized, boolean canceled)
    {
        if (!centricWasOn)
            // back out of "centric view" mode
            ((SectionUI) m_UI).m_Controller.setCentricViewMode(((SectionUI) m_UI).getUIKey(), false, false);
        if (!canceled)
            m_parentDialog.tryToViewPdf();
    }

    /**
     * recursively calls itself with a key to each implant in implants until all implants have been processed
     */
    private void fillImplantRecordsAndGenerateReport(Map<String, Object> paramsMain, List<Object> subRecords, Set<Integer> implantKeys, HashMap<Integer, ImplantModel> implants, int totalImplants,
            ProgressMonitor pm, boolean centricWasOn, boolean wasMaximazed)
    {
        // Cancellation is checked at the start of every step. On cancel the method returns without
        // generating a PDF, and the records gathered so far are dropped.
        if (pm.isCanceled())
        {
            restorePreReportView(centricWasOn, wasMaximazed, true);
            return;
        }

        // A null or empty key set is the end condition: all implants have been either recorded or
        // skipped.
        if (implantKeys == null || implantKeys.size() <= 0)
        {
            // end recursion here
            pm.setNote(ResImg3D.L_PROGRESS_GENERATING_PDF);
            File pdfFile = null;
            try
            {
                // If generation throws, the exception is logged and pdfFile stays null. The view
                // is still restored and the dialog is still asked to view the PDF, but no
                // attachment is saved.
                pdfFile = generatePDF(paramsMain, subRecords, "GuideImplantRecord", null, false);
            } catch (Exception e)
            {
                RxLogWriter.LOG.error("", e);
                RxLogWriter.LOG.catching(e);
            }
            // The view is restored before the attachment is saved, so the section view leaves
            // report mode even if attaching fails.
            restorePreReportView(centricWasOn, wasMaximazed, false);
            if (pdfFile != null && pdfFile.exists())
            {
                try
                {
                    RxLogWriter.LOG.debug("Saving report as attachment for the patient");
                    // The PDF is stored as a patient attachment titled with the implant report
                    // label and tagged with the CUSTOM attribute type.
                    AttachmentPanel.insertAttachment(m_imageController.getModule().m_App, pdfFile, ResImg3D.L_IMPLANT_REPORT, AttributeType.getTag(AttributeType.CUSTOM));
                } catch (Exception e)
                {
                    RxLogWriter.LOG.catching(e);
                }
            }
            // The monitor and the parent dialog are closed only on this finished path; the cancel
            // path above skips both.
            pm.setProgress(100);
            pm.close();
            if (m_parentDialog != null)
                m_parentDialog.closeDialog();
        } else
        {
            int imp = 0;
            // only the first remaining implant is handled here, the rest follow through recursion
            Iterator<Integer> iterator = implantKeys.iterator();
            if (iterator.hasNext())
            {
                // Each step takes the first remaining key in insertion order; the rest are handled
                // by the following steps.
                int key = iterator.next();
                final int j = key;
                ImplantModel overlay = implants.get(j);
                // skip abutments, segmented teeth, generic crowns and hidden implants
                if (overlay.isAbutment() || overlay.isSegmentedTooth() || overlay.isGenericCrown() || !overlay.isVisible())
                {
                    // A skipped implant is removed and the next step is called directly on the
                    // same stack, so a run of skipped implants nests those calls.
                    implantKeys.remove(key);
                    // recursive call
                    fillImplantRecordsAndGenerateReport(paramsMain, subRecords, implantKeys, implants, totalImplants, pm, centricWasOn, wasMaximazed);
                }
                else
                {
                    // spread 80% of the progress bar over the implants
                    float prog = (((1.0f - ((float) implantKeys.size() / (float) totalImplants)) * 80.0f) + 20.0f);
                    pm.setProgress((int) prog);
                    pm.setNote(ResImg3D.L_PROGRESS_IMPLANT_CENTRIC_VIEWS);

                    // render the implant offline
                    m_implantRenderer = new ImplantModelRenderer(null, m_parentDialog.getFrameOwener(), m_imageController, Color.WHITE, true);
                    m_implantRenderer.initOffline(false);
                    // The render size is 130 by 300 scaled by m_OffScreenScaler; a scaler of 2
                    // gives 260 by 600. doRender below uses the same numbers, so both must be
                    // changed together.
                    Dimension dim = new Dimension((int) (130 * m_implantRenderer.m_OffScreenScaler), (int) (300 * m_implantRenderer.m_OffScreenScaler));
                    m_implantRenderer.setPreferredSize(dim);
                    m_implantRenderer.setMinimumSize(dim);
                    m_implantRenderer.setMaximumSize(dim);
                    m_implantRenderer.setSize(dim);

                    // provide implant and sleeve models
                    CImplantLib implantLib = overlay.getCImplantLib();
                    if (implantLib != null)
                    {
                        // center the implant vertically
                        int halfLen = (int) (-1.0 * implantLib.getLength() / 2.0);
                        Vector3d translation = new Vector3d(0, halfLen, 0);
                        m_implantRenderer.updateImplant("geometries/implants/", implantLib.getSourceFile(), implantLib.getColor(), translation, true);
                        SleeveModel sleeve = null;
                        // An inactive sleeve is never drawn, even if the model has one.
                        if (overlay.hasActiveSleeve())
                            sleeve = overlay.getSleeveModel();
                        if (sleeve != null)
                        {
                            CSleeveLib sleeveLib = sleeve.getCSleeveLib();
                            if (sleeveLib != null)
                            {
                                // show the sleeve only if it has valid offsets for the implant length
                                double catalogLen = implantLib.getCatalogLength();
                                // A negative catalog length skips the sleeve, and so does a length
                                // for which the sleeve library lists no valid offsets.
                                if (catalogLen >= 0)
                                {
                                    Vector<ValidSleeveStep> offsets = sleeveLib.getValidOffsets(catalogLen, false);
                                    if (!offsets.isEmpty())
                                    {
                                        // place the sleeve on top of the implant with a slight space between the two
                                        double offset = catalogLen / 2 + sleeveLib.getMinImplantOffset(catalogLen);
                                        Vector3d translation2 = new Vector3d(0, offset, 0);
                                        m_implantRenderer.updateSleeve(sleeveLib.getSourceFile(), sleeveLib.getColor(), translation2, true);
                                    }
                                }
                            }
                        }
                    }
                    // Launch the render on a new thread in which we catch the render image and set off the recursion onto the dispatch thread
                    new Thread()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                // This thread only posts work to the event dispatch thread. The
                                // offline render and everything after it run there.
                                SwingUtilities.invokeLater(new Runnable()
                                {
                                    public void run()
                                    {
                                        // The render is done only now, after every implant and
                                        // sleeve update above has been applied to the renderer.
                                        BufferedImage im = m_implantRenderer.m_OffCanvas.doRender((int) (130 * m_implantRenderer.m_OffScreenScaler), (int) (300 * m_implantRenderer.m_OffScreenScaler));
                                        im = RendererPanelRT.trimEdgesOfColor(im, null, 0x00ffffff, -1);

                                        // set labels for the guide record format
                                        final GuideImplantRecord implant = new GuideImplantRecord();
                                        // The fixation pin flag set here later decides which
                                        // sleeve-distance label and explanation text the record
                                        // gets.
                                        implant.setIsFixationPin(overlay.getImplant().isFixationPin());
                                        implant.setImplantRender(im);
                                        implant.setLabelImplants(ResImg3D.L_IMPLANT_REPORT_IMPLANT_TITLE);
                                        implant.setLabelFixationPins(ResImg3D.L_IMPLANT_REPORT_FIXATION_PINS_TITLE);
                                        implant.setLabelImplantTooth(ResImg3D.L_IMPLANT_REPORT_TOOTH + ":");
                                        implant.setLabelImplantName(ResImg3D.L_IMPLANT_REPORT_NAME + ":");
                                        implant.setLabelImplantMeasurements(ResImg3D.L_IMPLANT_REPORT_DIAM_AND_LENGTH + ":");
                                        implant.setLabelImplantComment(ResImg3D.L_IMPLANT_REPORT_IMPLANT_COMMENT + ":");
                                        implant.setLabelVeeFactor(ResImg3D.L_IMPLANT_REPORT_V_FACTOR + ":");

                                        // switch to the centric view of the implant to take its snapshot
                                        if (m_UI != null && m_UI instanceof SectionUI)
                                        {
                                            ((SectionUI) m_UI).m_Controller.setCentricViewMode(((SectionUI) m_UI).getUIKey(), true, false);
                                            ((SectionUI) m_UI).m_Controller.activateImplant(j);
                                            ((SectionUI) m_UI).m_Controller.setOrientationAccordingToCurrentOverlayModel(((SectionUI) m_UI).getUIKey(), true);

                                            SwingUtilities.invokeLater(new Runnable()
                                            {
                                                public void run()
                                                {
                                                    // Uses the same options as the overview snapshot
                                                    // except the sixth flag, which is false here.
                                                    ViewSaveDlg snapshotFactory = new ViewSaveDlg(m_owner, false, true, false, false);
                                                    snapshotFactory.setDataParameters(m_imageController.getPixelSizeMM(), m_imageController.getSizeX());
                                                    snapshotFactory.setDefaultOptions(true, false, true, false, true, false, 0, false);

                                                    ((SectionUI) m_UI).gatherPrintablePanelsToSaveDialog(snapshotFactory);

                                                    //get the screenshot
                                                    final ProgressMonitor monitor = pm;
                                                    final GuideImplantRecord record = implant;
                                                    final ImplantModel model = overlay;
                                                    final List recordList = subRecords;
                                                    final Set keys = implantKeys;
                                                    final int implantKey = j;
                                                    final Map reportParams = paramsMain;
                                                    final HashMap implantMap = implants;
                                                    final int implantTotal = totalImplants;
                                                    final boolean centricOn = centricWasOn;
                                                    final boolean maximized = wasMaximazed;

                                                    // Start a thread on which we will query the paint callbacks from all handled panels
                                                    // Once all callbacks have been called, we wait until the next time we can run on the
                                                    // swing invoke later to resume processing
                                                    new Thread(() ->
                                                    {
                                                        // wait until all panels have repainted before grabbing the image
                                                        final ArrayList<IPrintablePanel> panelsToRepaint = new ArrayList<>();
                                                        // A panel whose requestOnPaintCallback returns false
                                                        // is not waited for. Each subscribed panel removes
                                                        // itself from the list when its paint callback runs.
                                                        snapshotFactory.getPrintablePanels().forEach((printablePanel) ->
                                                        {
                                                            Runnable onPaintPanel = () ->
                                                            {
                                                                panelsToRepaint.remove(printablePanel);
                                                            };
                                                            // If we can successfully subscribe to the repaint event we add the panel into the pending list
                                                            if (printablePanel.requestOnPaintCallback(onPaintPanel))
                                                                panelsToRepaint.add(printablePanel);
                                                        });
                                                        RxLogWriter.LOG.debug("Wait for " + panelsToRepaint.size() + " panels to repaint before continuing implant report generation.");
                                                        // The list is polled every 20 ms, and interruptions
                                                        // are ignored, so the loop ends only when the list
                                                        // is empty.
                                                        while (panelsToRepaint.size() > 0)
                                                        {
                                                            try
                                                            {
                                                                Thread.sleep(20);
                                                            } catch (InterruptedException e)
                                                            {
                                                            }
                                                        }

                                                        // The capture and record filling go back to the
                                                        // event dispatch thread, after the repaints have
                                                        // happened.
                                                        SwingUtilities.invokeLater(() ->
                                                        {
                                                            Vector<BufferedImage> images = snapshotFactory.getPrintableImages(monitor);
                                                            if (images != null && images.size() == 1)
                                                            {
                                                                // If the capture does not return exactly one image,
                                                                // the record gets whatever m_testIm last held: an
                                                                // earlier snapshot or the constructor's image.
                                                                m_testIm = images.get(0);
                                                            }
                                                            record.setImplantCentricView(m_testIm);

                                                            // set significant properties of the implant
                                                            String implantName = "";
                                                            if (model.getManufacturer() == null)
                                                                implantName = ResImg3D.L_IMPLANT_REPORT_GENERIC;
                                                            else
                                                                implantName = model.getManufacturer();
                                                            if (model.getProductLine() != null)
                                                                implantName += " - " + model.getProductLine();
                                                            if (model.getModel() != null)
                                                                implantName += " - " + model.getModel();
                                                            // The tooth number is turned into a ToothMask
                                                            // quadrant string. If the implant data or the string
                                                            // is missing, an empty string is used.
                                                            if (model.getImplant() != null && model.getImplant().getImplant() != null)
                                                            {
                                                                ToothMask tm = new ToothMask(model.getImplant().getImplant().getToothNumber());
                                                                String tms = tm.makeQuadString(RxSettings.getGN(100, 0));
                                                                if (tms != null)
                                                                    record.setImplantTooth(tms);
                                                                else
                                                                    record.setImplantTooth("");
                                                            } else
                                                            {
                                                                record.setImplantTooth("");
                                                            }
                                                            record.setImplantName(implantName);
                                                            String measurements = "";
                                                            // Type 0 uses the display diameter and the implant's
                                                            // own length; other types use catalog diameter and
                                                            // length. A diameter of 4.1 and length of 10 give
                                                            // "4.10mm x 10.00mm".
                                                            if (model.getImplant().getImplantType() == 0)
                                                            {
                                                                measurements = m_TwoDigitFormat.format(model.getDisplayDiameter_mm()) + "mm x " + m_TwoDigitFormat.format(model.getImplant().getImplant().getImplantLength()) + "mm";
                                                            } else
                                                            {
                                                                measurements = m_TwoDigitFormat.format(model.getImplant().getCatalogDiameter()) + "mm x " + m_TwoDigitFormat.format(model.getImplant().getCatalogLength()) + "mm";
                                                            }
                                                            record.setImplantMeasurements(measurements);

                                                            record.setImplantComment(model.getImplant().getImplant().getName());

                                                            // The V-factor shown is the drill tip length
                                                            // formatted in millimetres, or empty when the
                                                            // implant data is missing.
                                                            if (model.getImplant() != null && model.getImplant().getImplant() != null)
                                                                record.setVeeFactor(m_TwoDigitFormat.format(model.getImplant().getImplant().getDrillTipLength()) + "mm");
                                                            else
                                                                record.setVeeFactor("");

                                                            record.setLabelGuideKit(ResImg3D.L_IMPLANT_REPORT_GUIDE_KIT_TITLE);
                                                            record.setLabelSleeveName(ResImg3D.L_IMPLANT_REPORT_SLEEVE_NAME + ":");
                                                            record.setLabelSleeveComment(ResImg3D.L_IMPLANT_REPORT_SLEEVE_COMMENT + ":");
                                                            record.setLabelSleeveMeasurements(ResImg3D.L_IMPLANT_REPORT_DIAM_AND_HEIGHT + ":");
                                                            // special check for fixationPin
                                                            if (record.getIsFixationPin())
                                                            {
                                                                record.setLabelSleeveImplantDistance(ResImg3D.L_IMPLANT_REPORT_SLEEVE_TO_PIN + ":");
                                                                record.setSleeveChecksum(ResImg3D.L_IMPLANT_REPORT_PIN_DRILL_LENGTH_CHECK_EXPLANATION_TEXT);
                                                            } else
                                                            {
                                                                record.setLabelSleeveImplantDistance(ResImg3D.L_IMPLANT_REPORT_SLEEVE_TO_IMPLANT + ":");
                                                                record.setSleeveChecksum(ResImg3D.L_IMPLANT_REPORT_DRILL_LENGTH_CHECK_EXPLANATION_TEXT);
                                                            }
                                                            record.setLabelDrillLength(ResImg3D.L_IMPLANT_REPORT_DRILL_LENGTH + ":");
                                                            record.setLabelDrillKey(ResImg3D.L_IMPLANT_REPORT_DRILL_KEY + ":");

                                                            // Without a sleeve model or sleeve, none of the
                                                            // sleeve, distance or drill values are set on the
                                                            // record.
                                                            CSleeve sleeve = null;
                                                            if (model.getSleeveModel() != null)
                                                            {
                                                                sleeve = model.getSleeveModel().getSleeve();
                                                                if (sleeve != null)
                                                                {
                                                                    String sleeveName = "";
                                                                    if (model.getManufacturer() == null)
                                                                        sleeveName = ResImg3D.L_IMPLANT_REPORT_GENERIC;
                                                                    else
                                                                        sleeveName = sleeve.getManufacturer();
                                                                    if (model.getProductLine() != null)
                                                                        sleeveName += " - " + sleeve.getProductLine();
                                                                    if (model.getModel() != null)
                                                                        sleeveName += " - " + sleeve.getModel();
                                                                    record.setSleeveName(sleeveName);
                                                                    String comment = sleeve.getCommentText();
                                                                    record.setSleeveComment(comment != null ? comment : "");
                                                                    // Outer diameter and total height are shown in the
                                                                    // same "D mm x H mm" style as the implant.
                                                                    record.setSleeveMeasurements(m_TwoDigitFormat.format(sleeve.getOuterDiam()) + "mm x " + m_TwoDigitFormat.format(sleeve.getTotalHeight()) + "mm");
                                                                    double implantDistance;
                                                                    // a manually set report offset overrides the calculated one
                                                                    if (sleeve.getImplantOffsetReport() != null)
                                                                        implantDistance = sleeve.getImplantOffsetReport().floatValue();
                                                                    else
                                                                        implantDistance = sleeve.getImplantOffset();
                                                                    record.setSleeveImplantDistance(m_TwoDigitFormat.format(implantDistance) + "mm");
                                                                    record.setDrillKey(m_TwoDigitFormat.format(sleeve.getDrillKeyHeight()) + "mm");

                                                                    // drill length = implant length + sleeve height + implant distance + drill key height + tip length
                                                                    double drillLength = model.getImplant().getCatalogLength() + sleeve.getTotalHeight() + implantDistance + sleeve.getDrillKeyHeight() + model.getImplant().getImplant().getDrillTipLength();
                                                                    record.setDrillLength(m_TwoDigitFormat.format(drillLength) + "mm");

                                                                    // clear the report offset
                                                                    sleeve.setImplantOffsetReport(null);
                                                                }
                                                            }
                                                            // add the filled record to the subrecord list
                                                            recordList.add(record);
                                                            // cleanup and continue processing the next implant in the total list of implants to report on
                                                            m_implantRenderer.destroy();
                                                            // The next step starts from this event dispatch
                                                            // callback, so the stack does not grow with each
                                                            // rendered implant.
                                                            keys.remove(implantKey);// recursive call
                                                            fillImplantRecordsAndGenerateReport(reportParams, recordList, keys, implantMap, implantTotal, monitor, centricOn, maximized);
                                                        });
                                                    }).start();
                                                }
                                            });
                                        }
                                    }
                                });
                            } catch (Exception ex)
                            {
                                RxLogWriter.LOG.catching(ex);
                            }
                        }
                    }.start();
                }
            }
        }
    }

    /**
     * Holds the most recent snapshot. The image passed to the constructor is its first value, and
     * it serves as the fallback centric view when a capture does not produce exactly one image.
     */
    BufferedImage m_testIm;

}
