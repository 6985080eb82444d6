/*
 * Declares callbacks for cloud byte counts, completion and failure, plus the case file name.
 */
package ralradex.tools;

public interface ITransferInfo {

	public void downloaded(long nBytes);

	public void transferred(long nBytes);

	public void cloudTransferDone();

	public void cloudTransferFailed();

	public String getCloudCaseFileName();

}
