/*
 * Values of the capture device interface: the SmartPan capture programs by program number, with
 * the name that the study template of such a capture carries. The table is filled from the
 * programs the device reports.
 */
package sellemex.types;

import java.util.Hashtable;

public class DidapiParams {

	/** SmartPan program number to program (template) name */
	public static final Hashtable<Integer, String> m_SmartPanModes = new Hashtable<Integer, String>();

	private DidapiParams() {
	}
}
