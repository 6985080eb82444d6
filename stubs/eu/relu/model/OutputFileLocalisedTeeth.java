/*
 * Stand-in for the generated HTTP client of the separately installed segmentation engine:
 * the folder for the localised teeth (JSON).
 */
package eu.relu.model;

public class OutputFileLocalisedTeeth extends FileEntry<OutputFileLocalisedTeeth> {
}
