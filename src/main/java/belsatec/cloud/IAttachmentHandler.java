/*
 * Declares a single method that builds and returns decoded images to use as attachments.
 */
package belsatec.cloud;

import java.util.LinkedList;

import sellemex.types.CDecodedImage;

public  interface IAttachmentHandler {
	
	/**
	 * Builds attachments on the fly.
	 */
	public LinkedList<CDecodedImage> buildAttachments();
}
