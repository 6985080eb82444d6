package ralradex.interfaces;

/**
 * 
 * Callback interface to notify a UI or anyone about an event (mostly completion of an event)
 * 
 *
 */
public interface IResultMonitor
{

    /**
     * call once an event has completed
     */
    public void completed(Object role);

    /**
     * Informs a UI that an error occurred and that the process can not finish as expected.
     * 
     * @param message   - An error message
     * @param errorCode - An integer identifying the error
     * @param ex        - The exception that caused the error
     */
    public void errorOccurred(String message, int errorCode, Exception ex);
}
