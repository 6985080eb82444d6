/*
 * Stand-in for the outside DICOM toolkit's PresentationContextListFactory: builds the
 * presentation contexts an association requestor offers for SOP classes and transfer syntaxes,
 * with odd IDs from 1 (at most 128 contexts). With a compression level above 0, Deflated Explicit
 * VR Little Endian is offered before the given syntaxes. Without any transfer syntax given,
 * Explicit and Implicit VR Little Endian are offered.
 */
package com.lansazo.network;

import com.lansazo.dicom.SetOfDicomFiles;
import com.lansazo.dicom.TransferSyntax;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class PresentationContextListFactory {

	/**
	 * @param peerChooses one context per SOP class offering all transfer syntaxes
	 * @param onePerSyntax one context per SOP class and transfer syntax, so that the peer accepts
	 *            each syntax it supports
	 * @param addImplicitVR also offer Implicit VR Little Endian, which every peer supports
	 */
	public static LinkedList<PresentationContext> createNewPresentationContextList(Set<String> sopClassUIDs, int compressionLevel, boolean peerChooses,
			boolean onePerSyntax, boolean addImplicitVR, String[] transferSyntaxUIDs) throws DicomNetworkException {
		LinkedList<PresentationContext> list = new LinkedList<>();
		for (String sopClassUID : sopClassUIDs) {
			Set<String> syntaxes = syntaxes(compressionLevel, transferSyntaxUIDs);
			if (addImplicitVR) {
				syntaxes.add(TransferSyntax.ImplicitVRLittleEndian);
			}
			if (peerChooses) {
				add(list, sopClassUID, syntaxes, false);
			}
			if (onePerSyntax || !peerChooses) {
				add(list, sopClassUID, syntaxes, true);
			}
		}
		return list;
	}

	/**
	 * Contexts for the SOP classes of the files, each offering first the syntaxes its files are in
	 * (so that the first accepted context needs no conversion where the peer takes them).
	 */
	public static LinkedList<PresentationContext> createNewPresentationContextList(SetOfDicomFiles files, int compressionLevel, String[] transferSyntaxUIDs)
			throws DicomNetworkException {
		Map<String, Set<String>> bySOPClass = new LinkedHashMap<>();
		for (SetOfDicomFiles.DicomFile f : files) {
			bySOPClass.computeIfAbsent(f.getSOPClassUID(), k -> new LinkedHashSet<>()).add(f.getTransferSyntaxUID());
		}
		LinkedList<PresentationContext> list = new LinkedList<>();
		for (Map.Entry<String, Set<String>> e : bySOPClass.entrySet()) {
			e.getValue().addAll(syntaxes(compressionLevel, transferSyntaxUIDs));
			add(list, e.getKey(), e.getValue(), true);
		}
		return list;
	}

	/** Contexts for one SOP class, offering first the syntax the data are in. */
	public static LinkedList<PresentationContext> createNewPresentationContextList(String sopClassUID, String inputTransferSyntaxUID,
			String[] transferSyntaxUIDs, int compressionLevel) throws DicomNetworkException {
		Set<String> syntaxes = new LinkedHashSet<>();
		syntaxes.add(inputTransferSyntaxUID);
		syntaxes.addAll(syntaxes(compressionLevel, transferSyntaxUIDs));
		LinkedList<PresentationContext> list = new LinkedList<>();
		add(list, sopClassUID, syntaxes, true);
		return list;
	}

	private static Set<String> syntaxes(int compressionLevel, String[] transferSyntaxUIDs) {
		Set<String> syntaxes = new LinkedHashSet<>();
		if (compressionLevel > 0) {
			syntaxes.add(TransferSyntax.DeflatedExplicitVRLittleEndian);
		}
		if (transferSyntaxUIDs == null || transferSyntaxUIDs.length == 0) {
			transferSyntaxUIDs = new String[] { TransferSyntax.ExplicitVRLittleEndian, TransferSyntax.ImplicitVRLittleEndian };
		}
		syntaxes.addAll(Arrays.asList(transferSyntaxUIDs));
		syntaxes.remove(null);
		return syntaxes;
	}

	private static void add(LinkedList<PresentationContext> list, String sopClassUID, Set<String> syntaxes, boolean onePerSyntax) throws DicomNetworkException {
		if (onePerSyntax) {
			for (String ts : syntaxes) {
				add(list, sopClassUID, ts);
			}
		} else {
			add(list, sopClassUID, syntaxes.toArray(new String[0]));
		}
	}

	private static void add(LinkedList<PresentationContext> list, String sopClassUID, String... syntaxes) throws DicomNetworkException {
		if (list.size() >= 128) {
			throw new DicomNetworkException("More than 128 presentation contexts");
		}
		list.add(new PresentationContext((byte) (2 * list.size() + 1), sopClassUID, syntaxes));
	}
}
