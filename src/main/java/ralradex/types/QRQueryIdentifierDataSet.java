/*
 * The identifier of a DICOM query/retrieve search (patient, study, series or instance level)
 * that the client hands to the server.
 */
package ralradex.types;

import java.io.Serializable;

public class QRQueryIdentifierDataSet implements Serializable
{
	private static final long serialVersionUID = 1L;
}
