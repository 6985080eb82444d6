/*
 * The content of the box shown when the pointer rests on a second opinion finding: a title and
 * rows of label and value (e.g. the share of each kind of caries), in the order added.
 */
package sellemex.second_opinion;

import java.text.AttributedString;
import java.util.LinkedHashMap;

public class SecondOpinionPopOverBoxData {

	private final AttributedString m_Title;
	private final LinkedHashMap<AttributedString, AttributedString> m_MetricValueMap = new LinkedHashMap<>();

	public SecondOpinionPopOverBoxData(AttributedString title) {
		m_Title = title;
	}

	public AttributedString getTitle() {
		return m_Title;
	}

	public void addMetricValue(AttributedString label, AttributedString value) {
		m_MetricValueMap.put(label, value);
	}

	/** @return the rows, label to value, in the order added */
	public LinkedHashMap<AttributedString, AttributedString> getMetricValueMap() {
		return m_MetricValueMap;
	}
}
