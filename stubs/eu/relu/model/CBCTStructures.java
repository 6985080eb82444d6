/*
 * Stand-in for the generated HTTP client of the separately installed segmentation engine:
 * structures that a labelled DICOM map can hold.
 */
package eu.relu.model;

public enum CBCTStructures { MAXILLARY, MANDIBLE, SKULL }
