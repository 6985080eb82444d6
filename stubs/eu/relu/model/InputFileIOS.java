/*
 * Stand-in for the generated HTTP client of the separately installed segmentation engine:
 * an intraoral scan given to a job.
 */
package eu.relu.model;

public class InputFileIOS extends FileEntry<InputFileIOS> {
    public enum ExtensionEnum { PLY, STL }

    private ExtensionEnum extension;

    public InputFileIOS extension(ExtensionEnum extension) {
        this.extension = extension;
        return this;
    }
}
