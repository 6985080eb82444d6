/*
 * The second opinion service's answer to a request for the findings of an image.
 */
package sellemex.second_opinion.integration;

public class JsonGetAnnotationsResponse {

	private JsonResult result;

	public JsonResult getResult() {
		return result;
	}
}
