/*
 * A point of interest in time of a jaw tracking recording (e.g. the moment of maximal opening),
 * kept with the recording in its simple-xml file.
 */
package sellemex.types;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "TimePOI")
public class TimePOI implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Seconds from the start of the recording */
	@Attribute(name = "time")
	private double m_TimePoint;

	/** For reading from XML */
	TimePOI() {
	}

	public TimePOI(double timePoint) {
		m_TimePoint = timePoint;
	}

	/** @return seconds from the start of the recording */
	public double getTimePoint() {
		return m_TimePoint;
	}
}
