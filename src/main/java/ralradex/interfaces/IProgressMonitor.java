/*
 * Receives progress as long values between a minimum and a maximum, a completion signal, and a
 * cancellation query.
 */
package ralradex.interfaces;

public interface IProgressMonitor
{
    public void setProgress(long progress);
    public void setMaximum(long maximum);
    public void setMinimum(long minimum);
    public void complete();
    public boolean isCanceled();
}
