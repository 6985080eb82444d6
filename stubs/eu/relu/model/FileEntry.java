/*
 * Stand-in for the generated HTTP client of the separately installed segmentation engine:
 * common part of the input and output file entries of a job: the file or folder path.
 */
package eu.relu.model;

public abstract class FileEntry<T extends FileEntry<T>> {
    private String path;

    @SuppressWarnings("unchecked")
    public T path(String path) {
        this.path = path;
        return (T) this;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
