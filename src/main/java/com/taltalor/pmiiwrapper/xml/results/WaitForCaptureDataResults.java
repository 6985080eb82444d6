/*
 * Binds, through JAXB, the XML reply to a wait for capture data. The reply may hold any mix of
 * manifest, datasets, jaw motion, capture info, finish notice, next frames and unsaved jobs.
 * Fields are final and public, so callers can read them but not reassign them, and absent elements
 * leave them null. parse trims the text, rejects an empty result, then unmarshals.
 */
package com.taltalor.pmiiwrapper.xml.results;

import com.taltalor.pmiiwrapper.exceptions.XmlParseException;
import com.taltalor.pmiiwrapper.image.Dataset;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.bind.JAXB;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "pmii_wait_for_capture_data_results")
public class WaitForCaptureDataResults extends Results {

	@XmlAttribute(name = "version")
	private final String version;

	@XmlElement(name = "manifest")
	public final Manifest manifest;

	/**
	 * No wrapper here: every dataset element directly under the root adds one entry.
	 * unsavedScanJobs below differs, since its entries sit inside their own wrapper.
	 */
	@XmlElement(name = "dataset")
	public final ArrayList<Dataset> datasets;

	@XmlElement(name = "jawmotion_dataset")
	public final JawMotionDataset jawMotionDataset;

	@XmlElement(name = "prox_capture_info")
	public final ProxCaptureInfo proxCaptureInfo;

	@XmlElement(name = "finished")
	public final CaptureFinished finished;

	@XmlElement(name = "next_frames")
	public final NextFrames nextFrames;

	@XmlElementWrapper(name = "unsaved_scan_jobs")
	@XmlElement(name = "job")
	public final ArrayList<UnsavedScanJob> unsavedScanJobs;

	/**
	 * JAXB needs a no-argument constructor. This one starts every field at null before JAXB fills
	 * in what the XML holds.
	 */
	private WaitForCaptureDataResults() {
		this(null, null, null, null, null, null, null, null);
	}

	private WaitForCaptureDataResults(String version, Manifest manifest, ArrayList<Dataset> datasets,
			JawMotionDataset jawMotionDataset, ProxCaptureInfo proxCaptureInfo,
			CaptureFinished finished, NextFrames nextFrames, ArrayList<UnsavedScanJob> unsavedScanJobs) {
		this.version = version;
		this.manifest = manifest;
		this.datasets = datasets;
		this.jawMotionDataset = jawMotionDataset;
		this.proxCaptureInfo = proxCaptureInfo;
		this.finished = finished;
		this.nextFrames = nextFrames;
		this.unsavedScanJobs = unsavedScanJobs;
	}

	public static WaitForCaptureDataResults parse(String resultsXml) throws XmlParseException {
		String trimmedResultsXml = removeExtraCharactersFromEnd(resultsXml);
		if (trimmedResultsXml.isEmpty())
			throw new XmlParseException("WaitForCaptureData resultsXml is emtpy");

		return JAXB.unmarshal(new StringReader(trimmedResultsXml), WaitForCaptureDataResults.class);
	}
}
