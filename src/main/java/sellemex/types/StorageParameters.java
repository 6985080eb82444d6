/*
 * Options of one DICOM storage request that the caller passes through to the storage service
 * along with the image.
 */
package sellemex.types;

import java.io.Serializable;

public class StorageParameters implements Serializable {

	private static final long serialVersionUID = 1L;
}
