/*
 * Stand-in for the generated HTTP client of the separately installed segmentation engine:
 * the labelled DICOM map output of a job: label name to structure.
 */
package eu.relu.model;

import java.util.Map;

public class OutputFileSegMapDicom extends FileEntry<OutputFileSegMapDicom> {
    public enum DtypeEnum { UINT8, UINT16 }

    private Map<String, CBCTStructures> labels;
    private Boolean rescale;
    private DtypeEnum dtype;

    public void setLabels(Map<String, CBCTStructures> labels) {
        this.labels = labels;
    }

    public OutputFileSegMapDicom rescale(Boolean rescale) {
        this.rescale = rescale;
        return this;
    }

    public OutputFileSegMapDicom dtype(DtypeEnum dtype) {
        this.dtype = dtype;
        return this;
    }
}
