/*
 * Stand-in for the generated HTTP client of the separately installed segmentation engine:
 * the folder for the config of the labelled DICOM map.
 */
package eu.relu.model;

public class OutputFileSegMapConfig extends FileEntry<OutputFileSegMapConfig> {
}
