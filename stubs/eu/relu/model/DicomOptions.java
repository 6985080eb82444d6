/*
 * Stand-in for the generated HTTP client of the separately installed segmentation engine:
 * options of the DICOM outputs of a job.
 */
package eu.relu.model;

public class DicomOptions {
    private Boolean capSize;

    public void setCapSize(Boolean capSize) {
        this.capSize = capSize;
    }
}
