/*
 * Stand-in for the generated HTTP client of the separately installed segmentation engine:
 * status and progress of the job that is running.
 */
package eu.relu.model;

public class ActiveJobInfo {
    private JobStatus status;
    private String message;
    private String step;
    private Float progress;
    private Integer estimatedTime;

    public JobStatus getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getStep() {
        return step;
    }

    /** Percent, 0 to 100. */
    public Float getProgress() {
        return progress;
    }

    /** Seconds. */
    public Integer getEstimatedTime() {
        return estimatedTime;
    }
}
