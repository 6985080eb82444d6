/*
 * Stand-in for the generated HTTP client of the separately installed segmentation engine: the
 * error of one API call. A call that never reached the engine keeps its I/O error as the cause
 * (e.g. java.net.ConnectException while the engine is still starting); an HTTP error answer
 * keeps the status code and the body.
 */
package eu.relu;

public class ApiException extends Exception {
    private final int code;
    private final String responseBody;

    public ApiException(Throwable cause) {
        super(cause.toString(), cause);
        this.code = 0;
        this.responseBody = null;
    }

    public ApiException(int code, String message, String responseBody) {
        super(message);
        this.code = code;
        this.responseBody = responseBody;
    }

    /** HTTP status code, 0 when no answer came. */
    public int getCode() {
        return code;
    }

    public String getResponseBody() {
        return responseBody;
    }
}
