/*
 * Stand-in for the outside DICOM toolkit's PresentationContext: an abstract syntax (SOP class)
 * with the transfer syntaxes offered for it, under an odd context ID. Once negotiated it holds the
 * one accepted transfer syntax and the result/reason (0 acceptance, 1 user rejection, 2 no reason,
 * 3 abstract syntax not supported, 4 transfer syntaxes not supported).
 */
package com.lansazo.network;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PresentationContext {

	private final byte identifier;
	private final String abstractSyntaxUID;
	private List<String> transferSyntaxUIDs;
	private byte resultReason;

	public PresentationContext(byte identifier, String abstractSyntaxUID, String... transferSyntaxUIDs) {
		this.identifier = identifier;
		this.abstractSyntaxUID = abstractSyntaxUID;
		this.transferSyntaxUIDs = new ArrayList<>(Arrays.asList(transferSyntaxUIDs));
	}

	public byte getIdentifier() {
		return identifier;
	}

	public String getAbstractSyntaxUID() {
		return abstractSyntaxUID;
	}

	public List<String> getTransferSyntaxUIDs() {
		return transferSyntaxUIDs;
	}

	/** The first (after negotiation the only) transfer syntax, or null. */
	public String getTransferSyntaxUID() {
		return transferSyntaxUIDs.isEmpty() ? null : transferSyntaxUIDs.get(0);
	}

	/** Removes all transfer syntaxes. */
	public void newTransferSyntaxUIDs() {
		transferSyntaxUIDs = new ArrayList<>();
	}

	public void addTransferSyntaxUID(String transferSyntaxUID) {
		transferSyntaxUIDs.add(transferSyntaxUID);
	}

	public byte getResultReason() {
		return resultReason;
	}

	public void setResultReason(byte resultReason) {
		this.resultReason = resultReason;
	}

	@Override
	public String toString() {
		return "PresentationContext " + (identifier & 0xff) + " " + abstractSyntaxUID + " " + transferSyntaxUIDs + " result " + resultReason;
	}
}
