/*
 * Stand-in for the generated HTTP client of the separately installed segmentation engine:
 * options of a job.
 */
package eu.relu.model;

public class GenericOptions {
    private DicomOptions dicom;

    public void setDicom(DicomOptions dicom) {
        this.dicom = dicom;
    }
}
