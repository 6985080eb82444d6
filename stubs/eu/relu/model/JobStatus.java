/*
 * Stand-in for the generated HTTP client of the separately installed segmentation engine:
 * state of a job as the engine reports it (UNKOWN is the engine's own spelling).
 */
package eu.relu.model;

public enum JobStatus { PREPARING, RUNNING, COMPLETED, PARTIALLY_FAILED, UNKOWN }
