/*
 * Makes the PmiiApi calls through the native PmiiApi library with JNA. Options go in and results
 * come back as UTF-8 XML; a results string stays owned by the library until its next call. When
 * the library cannot be found, a stand-in that reports no devices is used instead, so the program
 * runs on machines without capture devices.
 */
package com.taltalor.pmiiwrapper;

import com.taltalor.pmiiwrapper.exceptions.ObjectToXmlException;
import com.taltalor.pmiiwrapper.exceptions.PmiiApiLoadingException;
import com.taltalor.pmiiwrapper.exceptions.PmiiCaptureException;
import com.taltalor.pmiiwrapper.exceptions.PmiiInitializeException;
import com.taltalor.pmiiwrapper.xml.options.InitializeOptions;
import com.taltalor.pmiiwrapper.xml.options.Options;
import com.taltalor.pmiiwrapper.xml.options.StartCaptureOptions;
import com.taltalor.pmiiwrapper.xml.options.WaitForCaptureDataOptions;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All calls go through the one PmiiApi instance picked at construction; getInterfaceVersion
 * returns null until updatePmiiParametersBeforeFirstPmiiCall has run and PmiiApi answered PMII_OK.
 */
public class PmiiControllerJna implements PmiiController {

    private static final Logger logger = LoggerFactory.getLogger(PmiiControllerJna.class);

    public static final String LIBRARY_NAME = "PmiiApi";

    /** The C functions of PmiiApi; each returns a PmiiResult value. */
    public interface PmiiApi extends Library {
        int PMII_get_interface_version(IntByReference major, IntByReference minor);

        int PMII_initialize(String optionsXml, PointerByReference resultsXml);

        int PMII_start_capture(String optionsXml, PointerByReference resultsXml);

        int PMII_start_capture_with_data(String optionsXml, PmiiBufferItem items, int itemCount,
                PointerByReference resultsXml);

        int PMII_wait_for_capture_data(String optionsXml, PmiiBufferItem items, IntByReference itemCount,
                PointerByReference resultsXml);

        int PMII_stop_capture(String optionsXml, PointerByReference resultsXml);

        int PMII_exit(String optionsXml, PointerByReference resultsXml);
    }

    /**
     * The constructor checks these names one by one before binding; they match the methods of
     * PmiiApi, so a library that lacks any of them is refused at construction instead of failing
     * at the first call that needs it.
     */
    private static final String[] FUNCTIONS = { "PMII_get_interface_version", "PMII_initialize",
            "PMII_start_capture", "PMII_start_capture_with_data", "PMII_wait_for_capture_data",
            "PMII_stop_capture", "PMII_exit" };

    private final PmiiApi api;
    private int[] interfaceVersion;

    /**
     * Loads PmiiApi; a library that is found but lacks one of the PMII functions is refused.
     */
    public PmiiControllerJna() throws PmiiApiLoadingException {
        NativeLibrary library;
        try {
            // getInstance throws UnsatisfiedLinkError when no library of this name can be found on
            // the JNA search path; this is the only case that falls back to PmiiApiStandIn.
            library = NativeLibrary.getInstance(LIBRARY_NAME);
        } catch (UnsatisfiedLinkError e) {
            logger.warn("PmiiApi library not found, no capture devices available: " + e.getMessage());
            // The early return leaves api assigned exactly once on this path, as a final field
            // requires.
            api = new PmiiApiStandIn();
            return;
        }
        try {
            for (String function : FUNCTIONS) {
                // getFunction resolves the symbol and throws UnsatisfiedLinkError when it is
                // absent, so the first missing name ends the loop.
                library.getFunction(function);
            }
        } catch (UnsatisfiedLinkError e) {
            // A library that is found but broken fails the constructor with a checked exception
            // rather than falling back, unlike a library that is missing.
            throw new PmiiApiLoadingException("PmiiApi library " + library.getFile() + " cannot be used", e);
        }
        // Native.load binds each method of PmiiApi to the C function of the same name in the
        // library.
        api = Native.load(LIBRARY_NAME, PmiiApi.class);
    }

    @Override
    public void updatePmiiParametersBeforeFirstPmiiCall() {
        IntByReference major = new IntByReference();
        IntByReference minor = new IntByReference();
        // On any code but PMII_OK, interfaceVersion stays null and the code is logged by name; for
        // example, a returned 2 is logged as PMII_UNSUPPORTED.
        int result = api.PMII_get_interface_version(major, minor);
        if (result == PmiiResult.PMII_OK.value) {
            interfaceVersion = new int[] { major.getValue(), minor.getValue() };
            logger.info("PmiiApi interface version " + major.getValue() + "." + minor.getValue());
        } else {
            logger.warn("PmiiApi gave no interface version: " + PmiiResult.fromValue(result));
        }
    }

    @Override
    public int[] getInterfaceVersion() {
        // The clone keeps callers from changing the stored {major, minor} pair.
        return interfaceVersion == null ? null : interfaceVersion.clone();
    }

    @Override
    public PmiiResponse initialize(Optional<InitializeOptions> options) throws PmiiCaptureException {
        PointerByReference results = new PointerByReference();
        String xml;
        try {
            // Absent options pass null as the options XML.
            xml = options.isPresent() ? options.get().toXml() : null;
        } catch (ObjectToXmlException e) {
            // PmiiInitializeException is a PmiiCaptureException, so it fits the declared throws
            // clause while still marking the failure as one of initialization.
            throw new PmiiInitializeException("Failed to write initialize options", e);
        }
        return response(api.PMII_initialize(xml, results), results);
    }

    @Override
    public PmiiResponse startCapture(StartCaptureOptions options) throws PmiiCaptureException {
        PointerByReference results = new PointerByReference();
        return response(api.PMII_start_capture(xml(options), results), results);
    }

    @Override
    public PmiiResponse startCaptureWithData(StartCaptureOptions options, PmiiBufferItem firstItem, int itemCount)
            throws PmiiCaptureException {
        PointerByReference results = new PointerByReference();
        return response(api.PMII_start_capture_with_data(xml(options), firstItem, itemCount, results), results);
    }

    @Override
    public PmiiResponse waitForCaptureData(Optional<WaitForCaptureDataOptions> options, PmiiBufferItem firstItem,
            IntByReference itemCount) throws PmiiCaptureException {
        PointerByReference results = new PointerByReference();
        // itemCount goes in by reference as the number of buffers offered and comes back as the
        // number written.
        String xml = options.isPresent() ? xml(options.get()) : null;
        return response(api.PMII_wait_for_capture_data(xml, firstItem, itemCount, results), results);
    }

    @Override
    public PmiiResponse stopCapture(Optional<Options> options) throws ObjectToXmlException {
        PointerByReference results = new PointerByReference();
        // Here and in exit, a failure to write the options reaches the caller as
        // ObjectToXmlException, as the interface declares.
        return response(api.PMII_stop_capture(options.isPresent() ? options.get().toXml() : null, results), results);
    }

    @Override
    public PmiiResponse exit(Optional<Options> options) throws ObjectToXmlException {
        PointerByReference results = new PointerByReference();
        return response(api.PMII_exit(options.isPresent() ? options.get().toXml() : null, results), results);
    }

    /**
     * This helper is used by startCapture, startCaptureWithData and waitForCaptureData, and turns
     * an XML writing failure into the PmiiCaptureException those methods declare.
     */
    private static String xml(Options options) throws PmiiCaptureException {
        try {
            return options.toXml();
        } catch (ObjectToXmlException e) {
            throw new PmiiCaptureException("Failed to write capture options", e);
        }
    }

    private static PmiiResponse response(int result, PointerByReference results) {
        Pointer xml = results.getValue();
        // The results are copied into a Java String at once, before any later call could replace
        // them; a null pointer gives null xmlData, and a code not listed in PmiiResult maps to
        // PMII_UNKNOWN.
        return new PmiiResponse(PmiiResult.fromValue(result), xml == null ? null : xml.getString(0, "UTF-8"));
    }
}
