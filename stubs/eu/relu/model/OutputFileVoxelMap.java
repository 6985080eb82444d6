/*
 * Stand-in for the generated HTTP client of the separately installed segmentation engine:
 * one voxel map output of a job (one structure as a DICOM volume).
 */
package eu.relu.model;

public class OutputFileVoxelMap extends FileEntry<OutputFileVoxelMap> {
    public enum ExtensionEnum { DCM }

    public enum StructureEnum { MAXILLARY, MANDIBLE, SKULL }

    private ExtensionEnum extension;
    private StructureEnum structure;

    public OutputFileVoxelMap extension(ExtensionEnum extension) {
        this.extension = extension;
        return this;
    }

    public OutputFileVoxelMap structure(StructureEnum structure) {
        this.structure = structure;
        return this;
    }
}
