/*
 * The PmiiApi calls the wrapper makes: each writes its options as XML, calls PmiiApi and returns
 * the result code with the results XML. PmiiControllerJna makes them through the native library.
 */
package com.taltalor.pmiiwrapper;

import com.taltalor.pmiiwrapper.exceptions.ObjectToXmlException;
import com.taltalor.pmiiwrapper.exceptions.PmiiCaptureException;
import com.taltalor.pmiiwrapper.xml.options.InitializeOptions;
import com.taltalor.pmiiwrapper.xml.options.Options;
import com.taltalor.pmiiwrapper.xml.options.StartCaptureOptions;
import com.taltalor.pmiiwrapper.xml.options.WaitForCaptureDataOptions;
import com.sun.jna.ptr.IntByReference;

import java.util.Optional;

interface PmiiController {

    /** Reads what later calls depend on (the interface version); runs before the first other call. */
    void updatePmiiParametersBeforeFirstPmiiCall();

    /** {major, minor}, or null when PmiiApi does not tell. */
    int[] getInterfaceVersion();

    PmiiResponse initialize(Optional<InitializeOptions> options) throws PmiiCaptureException;

    PmiiResponse startCapture(StartCaptureOptions options) throws PmiiCaptureException;

    /** Starts a capture with itemCount prefilled buffers laid out contiguously from firstItem. */
    PmiiResponse startCaptureWithData(StartCaptureOptions options, PmiiBufferItem firstItem, int itemCount)
            throws PmiiCaptureException;

    /**
     * Waits for data into the itemCount buffers from firstItem; on return itemCount holds the
     * number of items written.
     */
    PmiiResponse waitForCaptureData(Optional<WaitForCaptureDataOptions> options, PmiiBufferItem firstItem,
            IntByReference itemCount) throws PmiiCaptureException;

    PmiiResponse stopCapture(Optional<Options> options) throws ObjectToXmlException;

    PmiiResponse exit(Optional<Options> options) throws ObjectToXmlException;
}
