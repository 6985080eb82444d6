/*
 * The jaw tracking recordings of an image as one simple-xml document (the RECS.xml file of an
 * export and the recordings file that image attribute 1504 names).
 */
package sellemex.types;

import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "Recordings")
public class RecordingsXML {

	@ElementList(inline = true, entry = "Record", required = false)
	private ArrayList<Record> list = new ArrayList<Record>();

	/** For reading from XML */
	RecordingsXML() {
	}

	public RecordingsXML(ArrayList<Record> records) {
		if (records != null)
			list = records;
	}

	/** @return the recordings, never null */
	public ArrayList<Record> getList() {
		if (list == null)
			list = new ArrayList<Record>();
		return list;
	}
}
