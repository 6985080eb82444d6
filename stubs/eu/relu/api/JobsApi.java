/*
 * Stand-in for the generated HTTP client of the separately installed segmentation engine: the job
 * calls. startGenericJob blocks until the engine has finished the job; the active job can be
 * watched and cancelled meanwhile over a second connection.
 */
package eu.relu.api;

import eu.relu.ApiClient;
import eu.relu.ApiException;
import eu.relu.model.ActiveJobInfo;
import eu.relu.model.GenericJobBody;
import eu.relu.model.GenericJobInfo;

public class JobsApi {
    private final ApiClient apiClient;

    public JobsApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /** POST /jobs/generic: runs the job and answers when it is over. */
    public GenericJobInfo startGenericJob(GenericJobBody body) throws ApiException {
        return apiClient.invokeAPI("POST", "/jobs/generic", body, GenericJobInfo.class);
    }

    /** GET /jobs/active: status and progress of the running job. */
    public ActiveJobInfo getActiveJobInfo() throws ApiException {
        return apiClient.invokeAPI("GET", "/jobs/active", null, ActiveJobInfo.class);
    }

    /** POST /jobs/cancel: stops the running job. */
    public void cancelJob() throws ApiException {
        apiClient.invokeAPI("POST", "/jobs/cancel", null, null);
    }
}
