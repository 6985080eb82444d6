/*
 * Stand-in for the generated HTTP client of the separately installed segmentation engine:
 * the folder for the matrix that fits an intraoral scan to the CBCT.
 */
package eu.relu.model;

public class OutputFileRegistrationMatrix extends FileEntry<OutputFileRegistrationMatrix> {
}
