/*
 * A property of a finding in the second opinion service's answer: the condition it names and the
 * service's value for it (e.g. how likely a caries is of that kind).
 */
package sellemex.second_opinion.integration;

import com.google.gson.annotations.SerializedName;

public class JsonRelationship {

	@SerializedName(value = "prop_value", alternate = { "propValue" })
	private String propValue;
	@SerializedName(value = "metric_value", alternate = { "metricValue" })
	private Double metricValue;

	public String getPropValue() {
		return propValue;
	}

	public Double getMetricValue() {
		return metricValue;
	}
}
