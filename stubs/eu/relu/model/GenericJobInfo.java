/*
 * Stand-in for the generated HTTP client of the separately installed segmentation engine:
 * the outcome of a finished job.
 */
package eu.relu.model;

public class GenericJobInfo {
    private JobStatus status;
    private String message;

    public JobStatus getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "GenericJobInfo{status=" + status + ", message=" + message + "}";
    }
}
