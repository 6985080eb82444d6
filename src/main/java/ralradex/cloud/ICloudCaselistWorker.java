/*
 * Contract for a worker that tracks whether cloud cases are open or closed, either one case at a
 * time or all cases at once.
 */
package ralradex.cloud;

public interface ICloudCaselistWorker
{

    boolean isAlive();

    /**
     * Sets all cases as closed, and tries to re-open them.
     */
    void updateCloudCases();

    /**
     * Makes sure we know that the case with this caseId is not closed.
     */
    void updateCloudCase(String caseId);

    void updateCloudCasesTableAddOne();

    /**
     * Sets all currently known cases to closed.
     */
    void closeOpenCloudCases();

}
