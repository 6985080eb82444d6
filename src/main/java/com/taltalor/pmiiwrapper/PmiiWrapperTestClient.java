/*
 * Static test routines drive the PmiiWrapper singleton through one device flow each: a connection
 * that collects exposure values, plain image captures, a two-pass study capture and a jaw-motion
 * capture. Each routine follows the same order: get the instance, build InitializeOptions and call
 * initialize, build CaptureOptions, start the capture or connection, block until it ends, then
 * call exit. Captures run asynchronously and return a CompletableFuture, and the wrapper hands
 * each result to saveImages or saveJawMotionData as a callback. Those callbacks write frame bytes
 * and tracking text into a fixed directory, C:\temp\pmii, creating it when it is absent.
 */
package com.taltalor.pmiiwrapper;

import com.taltalor.pmiiwrapper.exceptions.PmiiApiLoadingException;
import com.taltalor.pmiiwrapper.exceptions.PmiiCaptureException;
import com.taltalor.pmiiwrapper.image.PmiiImage;
import com.taltalor.pmiiwrapper.image.PmiiJawMotionData;
import com.taltalor.pmiiwrapper.xml.options.Coordinate;
import com.taltalor.pmiiwrapper.xml.options.CuiWindowConfig;
import com.taltalor.pmiiwrapper.xml.options.InitializeOptions;
import com.taltalor.pmiiwrapper.xml.options.IntraTemplateConfig;
import com.taltalor.pmiiwrapper.xml.options.JawMotionTrackingPiece;
import com.taltalor.pmiiwrapper.xml.options.Sphere;
import com.taltalor.pmiiwrapper.xml.options.TemplateRow;
import com.taltalor.pmiiwrapper.xml.options.TemplateSlot;
import com.taltalor.pmiiwrapper.xml.options.WindowPosition;
import com.taltalor.pmiiwrapper.xml.options.WindowSize;
import com.taltalor.pmiiwrapper.xml.results.Exposure;
import com.taltalor.pmiiwrapper.xml.results.JawMotionFrameset;
import com.taltalor.pmiiwrapper.xml.results.WaitForCaptureDataResults;
import com.sun.jna.Memory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

/**
 * Holds only static methods and keeps no fields, so all state between steps lives in local
 * variables and inside the PmiiWrapper instance.
 */
public class PmiiWrapperTestClient {

    /**
     * Opens a connection with a timeout and, only if it reports CONNECTED, reads exposure values
     * with a second, longer timeout and prints one line per exposure.
     */
    static void runProxCapture() throws PmiiApiLoadingException, PmiiCaptureException, InterruptedException, ExecutionException {

        // getInstance returns the shared wrapper, so every routine here works on the same object
        // and relies on exit to end the session it started with initialize.
        PmiiWrapper pmii = PmiiWrapper.getInstance();

        final String applicationWindowTitle = "title";

        InitializeOptions initializeOptions = new InitializeOptions();
        initializeOptions.version = "1.7.0";
        initializeOptions.domain = 93;
        initializeOptions.parentWindowTitle = applicationWindowTitle;

        // initialize must run before startProxConnection or any capture call, because every later
        // call in this class comes after it.
        pmii.initialize(Optional.of(initializeOptions));

        // Both limits are in seconds and go straight to the wrapper calls; the connection gets 10
        // and the exposure read gets 20.
        final int secondsToWaitForProxConnection = 10;
        final int secondsToWaitForProxExposureValues = 20;

        // The returned metadata may be null, so the check below tests the object and its status
        // before comparing.
        PmiiProxConnectionMetadata connectionMetadata = pmii.startProxConnection(secondsToWaitForProxConnection);

        // Any result other than a non-null metadata object with status CONNECTED, including a
        // timeout, takes the else branch and skips the exposure read entirely.
        if (connectionMetadata != null && connectionMetadata.connectionStatus != null &&
                connectionMetadata.connectionStatus == PmiiProxConnectionMetadata.ProxConnectionStatus.CONNECTED) {

            System.out.println("Established a Prox connection.");

            // A null list means no exposures were delivered; an empty list prints nothing, and
            // both cases still reach the summary line and exit.
            ArrayList <Exposure> exposures = pmii.receiveProxExposureValues(secondsToWaitForProxExposureValues);

            if (exposures != null) {
                for (Exposure exposure : exposures) {
                    // Fields are joined with single spaces in the order timestamp, kv, ma, dap.
                    System.out.println("Exposure: " + exposure.timestamp + " " + exposure.kv + " " + exposure.ma + " " + exposure.dap);
                }
            }

        } else {
            System.out.println("Prox connection not established in " + secondsToWaitForProxConnection + " seconds.");
        }

        System.out.println("*********** ALL DATA RECEIVED ****************");

        // exit runs on both branches, so the session is closed whether or not the connection
        // succeeded.
        pmii.exit();
    }


    /**
     * Configures capture UI options for two devices, enables the PROSCANNER2 options, requests
     * five features and captures once, saving each delivered image through saveImages.
     */
    static void runProScanner2Capture() throws PmiiApiLoadingException, PmiiCaptureException, InterruptedException, ExecutionException {

        PmiiWrapper pmii = PmiiWrapper.getInstance();

        final String applicationWindowTitle = "title";

        InitializeOptions initializeOptions = new InitializeOptions();
        initializeOptions.version = "1.7.0";
        initializeOptions.domain = 93;

        // The Viso block and the Proscanner2 block each take their own CaptureUi object with the
        // same window mode, language and theme, so changing one block leaves the other untouched.
        InitializeOptions.VisoOptions visoOptions = new InitializeOptions.VisoOptions();
        InitializeOptions.CaptureUi visoCaptureUi = new InitializeOptions.CaptureUi();
        visoCaptureUi.windowMode = "floating";
        visoCaptureUi.language = "zh";
        visoCaptureUi.theme = "romexis5";
        visoOptions.captureUiConfig = visoCaptureUi;
        initializeOptions.visoOptions = visoOptions;

        InitializeOptions.Proscanner2Options proscanner2Options = new InitializeOptions.Proscanner2Options();
        InitializeOptions.CaptureUi proscanner2CaptureUi = new InitializeOptions.CaptureUi();
        proscanner2CaptureUi.windowMode = "floating";
        proscanner2CaptureUi.language = "zh";
        proscanner2CaptureUi.theme = "romexis5";
        proscanner2Options.captureUiConfig = proscanner2CaptureUi;
        // Setting enabled to true turns this device block on; the Viso block has no such flag in
        // the code shown here.
        proscanner2Options.enabled = true;
        initializeOptions.proscanner2Options = proscanner2Options;

        initializeOptions.parentWindowTitle = applicationWindowTitle;

        // Optional.of requires a non-null options object; all settings must be assigned before
        // this call, because the options are passed here once.
        pmii.initialize(Optional.of(initializeOptions));

        CaptureOptions captureOptions = new CaptureOptions();
        captureOptions.patientInfo = new PersonInfo();

        captureOptions.patientInfo.databaseId = "databaseId";
        captureOptions.patientInfo.personId = "personId";
        captureOptions.patientInfo.familyName = "last";
        captureOptions.patientInfo.firstName = "first";
        captureOptions.patientInfo.dateOfBirth = new PersonInfo.PmiiDate();
        captureOptions.patientInfo.dateOfBirth.day = 13;
        captureOptions.patientInfo.dateOfBirth.month = 12;
        captureOptions.patientInfo.dateOfBirth.year = 2013;

        // enabledFeatures starts as an existing collection on a new CaptureOptions, so features
        // are added to it rather than assigned; each add names one capture mode to allow.
        captureOptions.enabledFeatures.add(EnabledFeature.FEATURE_2D_VIEW);
        captureOptions.enabledFeatures.add(EnabledFeature.FEATURE_VOLUME);
        captureOptions.enabledFeatures.add(EnabledFeature.FEATURE_PANORAMIC);
        captureOptions.enabledFeatures.add(EnabledFeature.FEATURE_PROFACE);
        captureOptions.enabledFeatures.add(EnabledFeature.FEATURE_FRAME);

        // device picks which device the capture call talks to and must match the device block
        // enabled in the initialize options.
        captureOptions.device = PmiiDevice.PROSCANNER2;

        // With stopCaptureAutomatically set, the future below completes without the caller
        // stopping the capture by hand.
        captureOptions.stopCaptureAutomatically = true;

        // The method reference is the per-image callback; the returned future completes when the
        // capture finishes and does not itself carry the images.
        CompletableFuture <Void> future = pmii.capture(PmiiWrapperTestClient::saveImages, captureOptions);

        // get blocks the calling thread until the capture ends, and any failure inside the capture
        // comes back here as ExecutionException.
        future.get();

        System.out.println("*********** ALL IMAGES RECEIVED ****************");

        // exit runs only after get returns normally, so the banner above always prints before the
        // session closes.
        pmii.exit();
    }


    /**
     * Runs a study capture in two passes: a first capture with an intraoral template, then a
     * second captureWithData call that feeds back the first pass's dataset and frame bytes as
     * prefilled native buffers.
     */
    static void runProScanner2StudyCapture() throws PmiiApiLoadingException, PmiiCaptureException, InterruptedException, ExecutionException {

        PmiiWrapper pmii = PmiiWrapper.getInstance();

        final String applicationWindowTitle = "title";

        InitializeOptions initializeOptions = new InitializeOptions();
        initializeOptions.version = "1.7.0";
        initializeOptions.domain = 93;

        InitializeOptions.VisoOptions visoOptions = new InitializeOptions.VisoOptions();
        InitializeOptions.CaptureUi visoCaptureUi = new InitializeOptions.CaptureUi();
        visoCaptureUi.windowMode = "floating";
        visoCaptureUi.language = "en";
        visoCaptureUi.theme = "romexis5";
        visoOptions.captureUiConfig = visoCaptureUi;
        initializeOptions.visoOptions = visoOptions;

        InitializeOptions.Proscanner2Options proscanner2Options = new InitializeOptions.Proscanner2Options();
        InitializeOptions.CaptureUi proscanner2CaptureUi = new InitializeOptions.CaptureUi();
        proscanner2CaptureUi.windowMode = "floating";
        proscanner2CaptureUi.language = "en";
        proscanner2CaptureUi.theme = "romexis5";
        proscanner2Options.captureUiConfig = proscanner2CaptureUi;
        proscanner2Options.enabled = true;
        initializeOptions.proscanner2Options = proscanner2Options;

        initializeOptions.parentWindowTitle = applicationWindowTitle;

        pmii.initialize(Optional.of(initializeOptions));


        CaptureOptions captureOptions = new CaptureOptions();
        captureOptions.patientInfo = new PersonInfo();
        captureOptions.patientInfo.databaseId = "databaseId";
        captureOptions.patientInfo.personId = "personId";
        captureOptions.patientInfo.familyName = "last";
        captureOptions.patientInfo.firstName = "first";
        captureOptions.patientInfo.dateOfBirth = new PersonInfo.PmiiDate();
        captureOptions.patientInfo.dateOfBirth.day = 13;
        captureOptions.patientInfo.dateOfBirth.month = 12;
        captureOptions.patientInfo.dateOfBirth.year = 2013;
        // planId is set on both the patient and the user, while databaseId, personId and birth
        // date are set only for the patient.
        captureOptions.patientInfo.planId = "87654321";

        captureOptions.userInfo = new PersonInfo();
        captureOptions.userInfo.familyName = "last + User";
        captureOptions.userInfo.firstName = "first + User";
        captureOptions.userInfo.planId = "12345678";

        // Only one feature is enabled here, the intraoral mode with exposure values, which the
        // template below lays out.
        captureOptions.enabledFeatures.add(EnabledFeature.FEATURE_INTRAORAL_WITH_EXPOSURE_VALUES);

        captureOptions.device = PmiiDevice.PROSCANNER2;

        captureOptions.stopCaptureAutomatically = true;

        // The capture UI window is placed with its corner at 100, 100 and sized 1280 by 800.
        captureOptions.cuiWindowConfig = new CuiWindowConfig();

        captureOptions.cuiWindowConfig.position = new WindowPosition(100, 100);
        captureOptions.cuiWindowConfig.size = new WindowSize(1280, 800);


        // The template is three rows of slots; with reverseRowCol false, rows and slots keep the
        // order in which they are added.
        captureOptions.intraTemplateConfig = new IntraTemplateConfig();
        captureOptions.intraTemplateConfig.reverseRowCol = false;

        captureOptions.intraTemplateConfig.templateName = "Test Template";

        // Every row and slot list must be created before use because the get calls below index
        // into them; row 0 gets four slots, rows 1 and 2 three each.
        captureOptions.intraTemplateConfig.rows = new ArrayList <TemplateRow> ();

        captureOptions.intraTemplateConfig.rows.add(new TemplateRow());
        captureOptions.intraTemplateConfig.rows.add(new TemplateRow());
        captureOptions.intraTemplateConfig.rows.add(new TemplateRow());

        captureOptions.intraTemplateConfig.rows.get(0).slots = new ArrayList <TemplateSlot> ();
        captureOptions.intraTemplateConfig.rows.get(0).slots.add(new TemplateSlot());
        captureOptions.intraTemplateConfig.rows.get(0).slots.add(new TemplateSlot());
        captureOptions.intraTemplateConfig.rows.get(0).slots.add(new TemplateSlot());
        captureOptions.intraTemplateConfig.rows.get(0).slots.add(new TemplateSlot());

        captureOptions.intraTemplateConfig.rows.get(1).slots = new ArrayList <TemplateSlot> ();
        captureOptions.intraTemplateConfig.rows.get(1).slots.add(new TemplateSlot());
        captureOptions.intraTemplateConfig.rows.get(1).slots.add(new TemplateSlot());
        captureOptions.intraTemplateConfig.rows.get(1).slots.add(new TemplateSlot());

        captureOptions.intraTemplateConfig.rows.get(2).slots = new ArrayList <TemplateSlot> ();
        captureOptions.intraTemplateConfig.rows.get(2).slots.add(new TemplateSlot());
        captureOptions.intraTemplateConfig.rows.get(2).slots.add(new TemplateSlot());
        captureOptions.intraTemplateConfig.rows.get(2).slots.add(new TemplateSlot());

        // Slot numbers run 1 to 9 across the rows in reading order, skipping the hidden slot;
        // rotationDeg takes only 0, 90, 180 or 270 here, and each visible slot lists the tooth
        // positions it shows.
        captureOptions.intraTemplateConfig.rows.get(0).slots.get(0).slotNumber = 1;
        captureOptions.intraTemplateConfig.rows.get(0).slots.get(0).hidden = false;
        captureOptions.intraTemplateConfig.rows.get(0).slots.get(0).rotationDeg = 0;
        captureOptions.intraTemplateConfig.rows.get(0).slots.get(0).verticalAlignment = "bottom";
        captureOptions.intraTemplateConfig.rows.get(0).slots.get(0).horizontalAlignment = "middle";
        captureOptions.intraTemplateConfig.rows.get(0).slots.get(0).toothPositions = new ArrayList <Integer> ();
        captureOptions.intraTemplateConfig.rows.get(0).slots.get(0).toothPositions.add(11);
        captureOptions.intraTemplateConfig.rows.get(0).slots.get(0).toothPositions.add(12);


        captureOptions.intraTemplateConfig.rows.get(0).slots.get(1).slotNumber = 2;
        captureOptions.intraTemplateConfig.rows.get(0).slots.get(1).hidden = false;
        captureOptions.intraTemplateConfig.rows.get(0).slots.get(1).rotationDeg = 90;
        captureOptions.intraTemplateConfig.rows.get(0).slots.get(1).verticalAlignment = "middle";
        captureOptions.intraTemplateConfig.rows.get(0).slots.get(1).horizontalAlignment = "left";
        captureOptions.intraTemplateConfig.rows.get(0).slots.get(1).toothPositions = new ArrayList <Integer> ();
        captureOptions.intraTemplateConfig.rows.get(0).slots.get(1).toothPositions.add(21);
        captureOptions.intraTemplateConfig.rows.get(0).slots.get(1).toothPositions.add(22);
        captureOptions.intraTemplateConfig.rows.get(0).slots.get(1).toothPositions.add(23);

        captureOptions.intraTemplateConfig.rows.get(0).slots.get(2).slotNumber = 3;
        captureOptions.intraTemplateConfig.rows.get(0).slots.get(2).hidden = false;
        captureOptions.intraTemplateConfig.rows.get(0).slots.get(2).rotationDeg = 180;
        captureOptions.intraTemplateConfig.rows.get(0).slots.get(2).verticalAlignment = "middle";
        captureOptions.intraTemplateConfig.rows.get(0).slots.get(2).horizontalAlignment = "left";
        captureOptions.intraTemplateConfig.rows.get(0).slots.get(2).toothPositions = new ArrayList <Integer> ();
        captureOptions.intraTemplateConfig.rows.get(0).slots.get(2).toothPositions.add(21);
        captureOptions.intraTemplateConfig.rows.get(0).slots.get(2).toothPositions.add(22);
        captureOptions.intraTemplateConfig.rows.get(0).slots.get(2).toothPositions.add(23);

        captureOptions.intraTemplateConfig.rows.get(0).slots.get(3).slotNumber = 4;
        captureOptions.intraTemplateConfig.rows.get(0).slots.get(3).hidden = false;
        captureOptions.intraTemplateConfig.rows.get(0).slots.get(3).rotationDeg = 270;
        captureOptions.intraTemplateConfig.rows.get(0).slots.get(3).verticalAlignment = "middle";
        captureOptions.intraTemplateConfig.rows.get(0).slots.get(3).horizontalAlignment = "left";
        captureOptions.intraTemplateConfig.rows.get(0).slots.get(3).toothPositions = new ArrayList <Integer> ();
        captureOptions.intraTemplateConfig.rows.get(0).slots.get(3).toothPositions.add(21);
        captureOptions.intraTemplateConfig.rows.get(0).slots.get(3).toothPositions.add(22);
        captureOptions.intraTemplateConfig.rows.get(0).slots.get(3).toothPositions.add(23);


        captureOptions.intraTemplateConfig.rows.get(1).slots.get(0).slotNumber = 5;
        captureOptions.intraTemplateConfig.rows.get(1).slots.get(0).hidden = false;
        captureOptions.intraTemplateConfig.rows.get(1).slots.get(0).rotationDeg = 180;
        captureOptions.intraTemplateConfig.rows.get(1).slots.get(0).verticalAlignment = "top";
        captureOptions.intraTemplateConfig.rows.get(1).slots.get(0).horizontalAlignment = "right";
        captureOptions.intraTemplateConfig.rows.get(1).slots.get(0).toothPositions = new ArrayList <Integer> ();
        captureOptions.intraTemplateConfig.rows.get(1).slots.get(0).toothPositions.add(31);

        // The hidden slot in row 1 gets only hidden and rotationDeg, with no slot number,
        // alignment or tooth list, so those fields keep whatever the new TemplateSlot starts with.
        captureOptions.intraTemplateConfig.rows.get(1).slots.get(1).hidden = true;
        captureOptions.intraTemplateConfig.rows.get(1).slots.get(1).rotationDeg = 0;

        captureOptions.intraTemplateConfig.rows.get(1).slots.get(2).slotNumber = 6;
        captureOptions.intraTemplateConfig.rows.get(1).slots.get(2).hidden = false;
        captureOptions.intraTemplateConfig.rows.get(1).slots.get(2).rotationDeg = 0;
        captureOptions.intraTemplateConfig.rows.get(1).slots.get(2).verticalAlignment = "middle";
        captureOptions.intraTemplateConfig.rows.get(1).slots.get(2).horizontalAlignment = "middle";
        captureOptions.intraTemplateConfig.rows.get(1).slots.get(2).toothPositions = new ArrayList <Integer> ();
        captureOptions.intraTemplateConfig.rows.get(1).slots.get(2).toothPositions.add(32);
        captureOptions.intraTemplateConfig.rows.get(1).slots.get(2).toothPositions.add(33);


        captureOptions.intraTemplateConfig.rows.get(2).slots.get(0).slotNumber = 7;
        captureOptions.intraTemplateConfig.rows.get(2).slots.get(0).hidden = false;
        captureOptions.intraTemplateConfig.rows.get(2).slots.get(0).rotationDeg = 270;
        captureOptions.intraTemplateConfig.rows.get(2).slots.get(0).verticalAlignment = "top";
        captureOptions.intraTemplateConfig.rows.get(2).slots.get(0).horizontalAlignment = "right";
        captureOptions.intraTemplateConfig.rows.get(2).slots.get(0).toothPositions = new ArrayList <Integer> ();
        captureOptions.intraTemplateConfig.rows.get(2).slots.get(0).toothPositions.add(34);

        captureOptions.intraTemplateConfig.rows.get(2).slots.get(1).slotNumber = 8;
        captureOptions.intraTemplateConfig.rows.get(2).slots.get(1).hidden = false;
        captureOptions.intraTemplateConfig.rows.get(2).slots.get(1).rotationDeg = 90;
        captureOptions.intraTemplateConfig.rows.get(2).slots.get(1).verticalAlignment = "middle";
        captureOptions.intraTemplateConfig.rows.get(2).slots.get(1).horizontalAlignment = "middle";
        captureOptions.intraTemplateConfig.rows.get(2).slots.get(1).toothPositions = new ArrayList <Integer> ();
        captureOptions.intraTemplateConfig.rows.get(2).slots.get(1).toothPositions.add(35);
        captureOptions.intraTemplateConfig.rows.get(2).slots.get(1).toothPositions.add(36);

        captureOptions.intraTemplateConfig.rows.get(2).slots.get(2).slotNumber = 9;
        captureOptions.intraTemplateConfig.rows.get(2).slots.get(2).hidden = false;
        captureOptions.intraTemplateConfig.rows.get(2).slots.get(2).rotationDeg = 270;
        captureOptions.intraTemplateConfig.rows.get(2).slots.get(2).verticalAlignment = "top";
        captureOptions.intraTemplateConfig.rows.get(2).slots.get(2).horizontalAlignment = "right";
        captureOptions.intraTemplateConfig.rows.get(2).slots.get(2).toothPositions = new ArrayList <Integer> ();
        captureOptions.intraTemplateConfig.rows.get(2).slots.get(2).toothPositions.add(34);


        // This list is passed to capture and read afterwards as the source of frame bytes for the
        // second pass, so the second pass depends on capture adding the received images to it.
        ArrayList <PmiiImage> capturedImages = new ArrayList <> ();

        // This capture overload takes the extra list, unlike the plain captures in the other
        // routines.
        CompletableFuture <Void> future = pmii.capture(PmiiWrapperTestClient::saveImages, captureOptions, capturedImages);

        future.get();

        System.out.println("*********** ALL IMAGES RECEIVED ****************");


        // Results are fetched after the future completes, so they describe the capture that just
        // ended.
        WaitForCaptureDataResults captureResults = pmii.getCaptureResults();

        if (captureResults.datasets != null) {
            // Only the first dataset is reused; it becomes the dataset option of the second pass,
            // so the second call works on the same frames.
            captureOptions.dataset = captureResults.datasets.get(0);

            // Each frame is marked as not a new scan and given a 1-based image id and a shared job
            // id; for example frame index 0 gets "TestImageId_1" and index 2 gets "TestImageId_3".
            for (int ii = 0; ii < captureOptions.dataset.frames.size(); ++ii) {
                captureOptions.dataset.frames.get(ii).proscanner2FrameTraits.newScan = false;
                captureOptions.dataset.frames.get(ii).proscanner2FrameTraits.imageId = "TestImageId_" + Integer.toString(ii+1);
                captureOptions.dataset.frames.get(ii).proscanner2FrameTraits.jobId = 12345;
            }

            System.out.println("Images captured, resuming the study capture...");

            // First flattens every frame of every captured image, in order, into one list of
            // buffer items.
            ArrayList<PmiiBufferItem> bufferList = new ArrayList<>();

            System.out.println("Reusing " + capturedImages.size() + " buffers from the previous capture.");

            for (int ii = 0; ii < capturedImages.size(); ++ii) {
                for (byte[] buffer : capturedImages.get(ii).getAllFrames())
                {
                    PmiiBufferItem bufferItem = new PmiiBufferItem ();
                    // Each frame gets a native Memory block of exactly its byte length, and the
                    // bytes are copied into it from offset 0.
                    bufferItem.data = new Memory(buffer.length);
                    bufferItem.data.write(0, buffer, 0, buffer.length);
                    // capacity and length are both the frame size, so every buffer item starts
                    // full; a 1000-byte frame gives capacity 1000 and length 1000.
                    bufferItem.capacity = buffer.length;
                    bufferItem.length = buffer.length;

                    bufferList.add(bufferItem);
                }
            }

            // The count is passed with the array to captureWithData, so it must equal the number
            // of elements in buffers2.
            int bufferitemcount = bufferList.size();

            PmiiBufferItem[] buffers = new PmiiBufferItem[bufferitemcount];
            // Because the target array already has the exact size, toArray fills it in place
            // instead of allocating a new one.
            buffers = bufferList.toArray(buffers);

            // The first item is used only as the starting point for building the contiguous array
            // below.
            PmiiBufferItem initialBufferItem = buffers[0];

            // Contiguous native array of buffer items for the native call
            PmiiBufferItem[] buffers2 = (PmiiBufferItem[])initialBufferItem.toArray(bufferitemcount);


            // jj walks buffers and buffers2 in step, so element jj of the contiguous array takes
            // capacity and length from element jj of the list copy.
            int jj = 0;
            for (PmiiBufferItem item : buffers2) {
                item.capacity = buffers[jj].capacity;
                item.length = buffers[jj].length;

                // Only items with nonzero capacity get a native block of capacity bytes and a copy
                // of frame bytes.
                if (item.capacity != 0) {
                    item.data = new Memory(item.capacity);
                    byte[] buffer = capturedImages.get(0).getAllFrames().get(jj);
                    item.data.write(0, buffer, 0, buffer.length);
                }

                System.out.println("Adding new item, capacity = " + item.capacity + ", length = " + item.length);
                System.out.println("data 3 first bytes: ["+item.data.getByte (100000)+"] ["+item.data.getByte (100001)+"] ["+item.data.getByte (100002)+"]");

                ++jj;
            }

            // Second pass: the same options, now carrying the reused dataset, plus the contiguous
            // buffer array and its count; saveImages receives the images of this pass.
            future = pmii.captureWithData(PmiiWrapperTestClient::saveImages, captureOptions, buffers2, bufferitemcount);

            // This second wait keeps exit from running until the second pass is over.
            future.get();

            System.out.println("*********** ALL IMAGES RECEIVED ****************");
        }

        pmii.exit();
    }


    /**
     * Captures once with the VISO device and only the frame feature, passing patient and user
     * details including a formatted birth date.
     */
    static void runVisoCapture() throws PmiiApiLoadingException, PmiiCaptureException, InterruptedException, ExecutionException {

        PmiiWrapper pmii = PmiiWrapper.getInstance();

        final String applicationWindowTitle = "title";

        InitializeOptions initializeOptions = new InitializeOptions();
        initializeOptions.version = "1.7.0";
        initializeOptions.domain = 93;

        InitializeOptions.VisoOptions visoOptions = new InitializeOptions.VisoOptions();
        InitializeOptions.CaptureUi visoCaptureUi = new InitializeOptions.CaptureUi();

        visoCaptureUi.windowMode = "floating";
        visoCaptureUi.language = "en";
        visoCaptureUi.theme = "romexis5";
        visoOptions.captureUiConfig = visoCaptureUi;

        initializeOptions.visoOptions = visoOptions;

        initializeOptions.parentWindowTitle = applicationWindowTitle;

        pmii.initialize(Optional.of(initializeOptions));

        CaptureOptions captureOptions = new CaptureOptions();
        captureOptions.patientInfo = new PersonInfo();

        captureOptions.patientInfo.databaseId = "databaseId";
        captureOptions.patientInfo.personId = "personId";
        captureOptions.patientInfo.familyName = "last";
        captureOptions.patientInfo.firstName = "first";
        captureOptions.patientInfo.dateOfBirth = new PersonInfo.PmiiDate();
        captureOptions.patientInfo.dateOfBirth.day = 13;
        captureOptions.patientInfo.dateOfBirth.month = 12;
        captureOptions.patientInfo.dateOfBirth.year = 2013;
        // The format places year, month and day in that order with literal characters after each
        // number; the values 2013, 12 and 13 give "2013년12월13일".
        captureOptions.patientInfo.formattedBirthDay = String.format("%d년%d월%d일",
                captureOptions.patientInfo.dateOfBirth.year, captureOptions.patientInfo.dateOfBirth.month, captureOptions.patientInfo.dateOfBirth.day);
        captureOptions.patientInfo.planId = "87654321";

        captureOptions.userInfo = new PersonInfo();
        captureOptions.userInfo.familyName = "last + User";
        captureOptions.userInfo.firstName = "first + User";
        captureOptions.userInfo.planId = "12345678";

        captureOptions.enabledFeatures.add(EnabledFeature.FEATURE_FRAME);

        // Only Viso options were given to initialize here, so this routine uses no Proscanner2
        // settings.
        captureOptions.device = PmiiDevice.VISO;

        CompletableFuture <Void> future = pmii.capture(PmiiWrapperTestClient::saveImages, captureOptions);

        future.get();

        System.out.println("*********** ALL IMAGES RECEIVED ****************");

        pmii.exit();
    }


    /**
     * Captures jaw-motion data with VISO, describing a lower and an upper tracking piece, and
     * hands each delivered frameset to saveJawMotionData.
     */
    static void runVisoJawMotionCapture () throws PmiiApiLoadingException, PmiiCaptureException, InterruptedException, ExecutionException {

        PmiiWrapper pmii = PmiiWrapper.getInstance();

        final String applicationWindowTitle = "title";

        InitializeOptions initializeOptions = new InitializeOptions();
        initializeOptions.version = "1.7.0";
        initializeOptions.domain = 93;

        InitializeOptions.VisoOptions visoOptions = new InitializeOptions.VisoOptions();

        InitializeOptions.CaptureUi visoCaptureUi = new InitializeOptions.CaptureUi();
        visoCaptureUi.windowMode = "floating";
        visoCaptureUi.language = "en";
        visoCaptureUi.theme = "romexis5";
        visoOptions.captureUiConfig = visoCaptureUi;

        initializeOptions.visoOptions = visoOptions;

        initializeOptions.parentWindowTitle = applicationWindowTitle;

        pmii.initialize(Optional.of(initializeOptions));

        CaptureOptions captureOptions = new CaptureOptions();
        captureOptions.patientInfo = new PersonInfo();

        captureOptions.patientInfo.databaseId = "databaseId";
        captureOptions.patientInfo.personId = "personId";
        captureOptions.patientInfo.familyName = "last";
        captureOptions.patientInfo.firstName = "first";
        captureOptions.patientInfo.dateOfBirth = new PersonInfo.PmiiDate();
        captureOptions.patientInfo.dateOfBirth.day = 13;
        captureOptions.patientInfo.dateOfBirth.month = 12;
        captureOptions.patientInfo.dateOfBirth.year = 2013;
        captureOptions.patientInfo.formattedBirthDay = String.format("%d년%d월%d일",
                captureOptions.patientInfo.dateOfBirth.year, captureOptions.patientInfo.dateOfBirth.month, captureOptions.patientInfo.dateOfBirth.day);
        captureOptions.patientInfo.planId = "87654321";

        captureOptions.userInfo = new PersonInfo();
        captureOptions.userInfo.familyName = "last + User";
        captureOptions.userInfo.firstName = "first + User";
        captureOptions.userInfo.planId = "12345678";

        // FEATURE_JAW_MOTION pairs with captureForJawMotion below rather than the plain capture
        // call.
        captureOptions.enabledFeatures.add(EnabledFeature.FEATURE_JAW_MOTION);

        captureOptions.device = PmiiDevice.VISO;

        // Each tracking piece names a model and lists spheres by string id with x, y, z
        // coordinates; the lower piece uses ids 0, 2 and 5, the upper piece 1, 4 and 3.
        captureOptions.jawMotionTrackingPieceLower = new JawMotionTrackingPiece();

        captureOptions.jawMotionTrackingPieceLower.model = "basic_five_sphere_model";
        captureOptions.jawMotionTrackingPieceLower.spheres = new ArrayList<> ();
        // The two pieces reuse the same three coordinate triples, so only the sphere ids tell them
        // apart here.
        captureOptions.jawMotionTrackingPieceLower.spheres.add(new Sphere("0", new Coordinate(1.1, 2.2, 3.3)));
        captureOptions.jawMotionTrackingPieceLower.spheres.add(new Sphere("2", new Coordinate(4.4, 5.5, 6.6)));
        captureOptions.jawMotionTrackingPieceLower.spheres.add(new Sphere("5", new Coordinate(7.7, 8.8, 9.9)));

        captureOptions.jawMotionTrackingPieceUpper = new JawMotionTrackingPiece();

        captureOptions.jawMotionTrackingPieceUpper.model = "basic_five_sphere_model";
        captureOptions.jawMotionTrackingPieceUpper.spheres = new ArrayList<> ();
        captureOptions.jawMotionTrackingPieceUpper.spheres.add(new Sphere("1", new Coordinate(1.1, 2.2, 3.3)));
        captureOptions.jawMotionTrackingPieceUpper.spheres.add(new Sphere("4", new Coordinate(4.4, 5.5, 6.6)));
        captureOptions.jawMotionTrackingPieceUpper.spheres.add(new Sphere("3", new Coordinate(7.7, 8.8, 9.9)));

        // This overload's callback takes a PmiiJawMotionData per frameset instead of a PmiiImage.
        CompletableFuture <Void> future = pmii.captureForJawMotion(PmiiWrapperTestClient::saveJawMotionData, captureOptions);

        future.get();

        System.out.println("*********** ALL IMAGES RECEIVED ****************");

        pmii.exit();
    }


    /**
     * Writes one frameset as three files: a text file of tracking values, then the lower and the
     * upper frame bytes, each in its own try block so a failure in one step does not stop the
     * next.
     */
    static void saveJawMotionData (PmiiJawMotionData jawMotionData) {

        JawMotionFrameset frameset = jawMotionData.getFrameset();

        // File names carry the frameset index, so frameset 3 gives "frameset_3_trackingdata.txt";
        // a later frameset with the same index writes over the earlier file.
        String fileName = String.format("frameset_%d_trackingdata.txt", frameset.framesetIndex);
        Path path = Paths.get("C:\\temp\\pmii\\" + fileName);
        try {
            // The parent directory is created on first use; createDirectories also builds any
            // missing intermediate folders.
            if (!Files.exists(path.getParent())) {
                Files.createDirectories(path.getParent());
            }

            // %f prints each reprojection error with six decimals, while each 4x4 transformation
            // goes through %s and so prints through its own toString.
            String trackingData = String.format(
                    "Frameset: %d\n" +
                            "TrackingLow.ReprojectError: %f\n" +
                            "TrackingLow.Transformation4x4: %s\n" +
                            "TrackingUp.ReprojectError: %f\n" +
                            "TrackingUp.Transformation4x4: %s\n",
                    frameset.framesetIndex,
                    frameset.trackingLower.reprojectionError, frameset.trackingLower.transformation4x4,
                    frameset.trackingUpper.reprojectionError, frameset.trackingUpper.transformation4x4);

            Files.write(path, trackingData.getBytes());

        } catch (IOException e) {
            // Only IOException is caught here, so any other exception thrown while building the
            // text leaves this method before the frames are written.
            System.out.println("Failed to write data" + e.getMessage());
        }


        {
            // itemIndex selects which frame of the delivered data holds the lower image, and
            // getFrame reads that frame's bytes.
            int frameIndex = frameset.frameLower.itemIndex;

            // Width and height come from the shared frame traits, so both frames of a frameset get
            // the same size in their names; for example index 3, 640 by 480 and format png give
            // "frameset_3_lower_640x480.png".
            fileName = String.format("frameset_%d_lower_%dx%d.%s",
                    frameset.framesetIndex,
                    jawMotionData.getFrameTraits().frameWidth, jawMotionData.getFrameTraits().frameHeight,
                    frameset.frameLower.format);
            path = Paths.get("C:\\temp\\pmii\\" + fileName);
            try {
                byte[] imageData = jawMotionData.getFrame(frameIndex);

                if (!Files.exists(path.getParent())) {
                    Files.createDirectories(path.getParent());
                }

                Files.write(path, imageData);
                System.out.println("File of " + imageData.length + " bytes written to " + path);
            }
            catch(Exception e) {
                // This block and the upper one catch every Exception, so an error from getFrame is
                // only printed.
                System.out.println("Failed to write data: " + e.getMessage());
            }
        }


        {
            // Same steps as the lower block, but with frameUpper's index and format and "upper" in
            // the name.
            int frameIndex = frameset.frameUpper.itemIndex;

            fileName = String.format("frameset_%d_upper_%dx%d.%s",
                    frameset.framesetIndex,
                    jawMotionData.getFrameTraits().frameWidth, jawMotionData.getFrameTraits().frameHeight,
                    frameset.frameUpper.format);
            path = Paths.get("C:\\temp\\pmii\\" + fileName);
            try {
                byte[] imageData = jawMotionData.getFrame(frameIndex);

                if (!Files.exists(path.getParent())) {
                    Files.createDirectories(path.getParent());
                }

                Files.write(path, imageData);
                System.out.println("File of " + imageData.length + " bytes written to " + path);
            }
            catch(Exception e) {
                System.out.println("Failed to write data: " + e.getMessage());
            }
        }
    }


    /**
     * Writes every frame of one image to its own raw file, named by frame position and that
     * frame's size from the image's dataset.
     */
    private static void saveImages (PmiiImage image) {

        // frameIndex keeps the position of the current frame in getAllFrames and is also used to
        // look up the matching dataset frame, so both lists must be in the same order.
        int frameIndex = 0;
        for (byte[] imageData : image.getAllFrames()) {

            // A frame at index 0 that is 640 wide and 480 high is named "frame_0_640x480.raw".
            String fileName = String.format("frame_%d_%dx%d.raw", frameIndex,
                    image.getDataset().frames.get(frameIndex).width,
                    image.getDataset().frames.get(frameIndex).height);

            // The index is advanced after the name is built, so the lookup above uses the current
            // frame and the next pass uses the next one.
            frameIndex++;

            // Names restart at 0 for every image, so each call writes over the files of the
            // previous image when the frame sizes match.
            Path path = Paths.get("C:\\temp\\pmii\\" + fileName);

            try {
                if (!Files.exists(path.getParent())) {
                    Files.createDirectories(path.getParent());
                }

                // Files.write with no options creates the file or truncates an existing one before
                // writing the bytes.
                Files.write(path, imageData);
                System.out.println("File of " + imageData.length + " bytes written to " + path);
            }
            catch(Exception e) {
                // The catch sits inside the loop, so a failed frame is reported and the remaining
                // frames are still written.
                System.out.println("Failed to write data: " + e.getMessage());
            }
        }
    }
}
