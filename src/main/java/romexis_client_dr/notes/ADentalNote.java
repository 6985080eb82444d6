/*
 * Helpers for dental notes. plugInAttributes appends entered attribute values to a tag text, as
 * "tag(flag=value,...)", so the values travel with the tag.
 */
package romexis_client_dr.notes;

import java.util.Map;

public abstract class ADentalNote {

	/**
	 * @return the tag with the non-empty values appended, or the tag alone when there are none
	 */
	public static String plugInAttributes(String tag, Map<String, String> values) {
		StringBuilder sb = new StringBuilder();
		if (values != null)
			for (Map.Entry<String, String> e : values.entrySet())
				if (e.getValue() != null && !e.getValue().trim().isEmpty())
					sb.append(sb.length() > 0 ? "," : "").append(e.getKey()).append('=').append(e.getValue().trim());
		return sb.length() == 0 ? tag : tag + "(" + sb + ")";
	}
}
