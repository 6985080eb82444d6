/*
 * Carries the outcome of a server start: a status code from the constants below, plus the process
 * id, API client, license API and process. The single-argument constructor leaves everything
 * except the status null.
 */
package torrotor.segmentation;

import eu.relu.ApiClient;
import eu.relu.api.LicenseApi;

public class ReluStartResult
{
    /**
     * execute() produces every code except SEGMENTATION_ENGINE_NOT_INSTALLED. That one can only be
     * reported through the status-only constructor.
     */
    public static final int NO_ERROR = 0;
    public static final int SEGMENTATION_ENGINE_NOT_INSTALLED = 1;
    public static final int SEGMENTATION_ENGINE_START_FAILED = 2;
    public static final int AUTHORIZATION_FAILED = 3;
    public static final int NETWORK_ERROR = 4;

    int m_startStatus;
    /**
     * Null when no process was started by this run.
     */
    Long pid;
    ApiClient m_apiClient;
    LicenseApi m_licenseApi;
    Process m_process;

    /**
     * Status-only result: the pid, client, API and process are all null.
     */
    public ReluStartResult(int processStartResult)
    {
        this.m_startStatus = processStartResult;
    }

    public ReluStartResult(int processStartResult, Long pid, ApiClient apiClient, LicenseApi licenseApi, Process process)
    {
        this.m_startStatus = processStartResult;
        this.pid = pid;
        this.m_apiClient = apiClient;
        this.m_licenseApi = licenseApi;
        this.m_process = process;
    }

    public int getProcessStartStatus()
    {
        return m_startStatus;
    }

    public Long getPid()
    {
        return pid;
    }

    public ApiClient getApiClient()
    {
        return m_apiClient;
    }

    public LicenseApi getLicenseApi()
    {
        return m_licenseApi;
    }

    public Process getProcess()
    {
        return m_process;
    }

}
