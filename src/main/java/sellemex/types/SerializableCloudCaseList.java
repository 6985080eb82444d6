/*
 * The cloud case records of the server's case list, as the cloud services send them to the
 * client.
 */
package sellemex.types;

import java.util.ArrayList;

public class SerializableCloudCaseList extends ArrayList<CCloudCaseBase> {

	private static final long serialVersionUID = 1L;
}
