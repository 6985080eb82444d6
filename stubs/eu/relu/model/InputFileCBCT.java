/*
 * Stand-in for the generated HTTP client of the separately installed segmentation engine:
 * the CBCT volume given to a job.
 */
package eu.relu.model;

public class InputFileCBCT extends FileEntry<InputFileCBCT> {
    public enum ExtensionEnum { DCM }

    private ExtensionEnum extension;

    public InputFileCBCT extension(ExtensionEnum extension) {
        this.extension = extension;
        return this;
    }
}
