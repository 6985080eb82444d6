/*
 * Stand-in for the generated HTTP client of the separately installed segmentation engine:
 * the folder for the panoramic arch (JSON).
 */
package eu.relu.model;

public class OutputFilePanoramicArch extends FileEntry<OutputFilePanoramicArch> {
}
