/*
 * Stand-in for the generated HTTP client of the separately installed segmentation engine:
 * the folder for the point path of a nerve (JSON).
 */
package eu.relu.model;

public class OutputFilePointPath extends FileEntry<OutputFilePointPath> {
}
