/*
 * Told by a multi-image frame when the set of images it shows, or the study it shows, changes.
 */
package belsatec.ui;

import java.util.LinkedList;

import sellemex.types.CDecodedImage;
import sellemex.types.CStudy;

public interface IImageFrameListener {
	void imageListChanged(LinkedList<CDecodedImage> images);

	void studyChanged(CStudy study);
}
