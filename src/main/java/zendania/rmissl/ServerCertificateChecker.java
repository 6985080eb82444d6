/*
 * Checks on a background thread whether the server certificate is close to expiring or has
 * expired, and runs the supplied action if so. The certificate controller is asked for the server
 * certificate info using the caller's token. A null result ends the check quietly. Any exception
 * is logged, not propagated.
 */
package zendania.rmissl;

import ralradex.tools.RxLogWriter;

public class ServerCertificateChecker
{
    private ICertificateCtrl m_CertificateCtrl;
    private IServerCertificateCheckerAction action;
    /**
     * Inclusive limit: 30 remaining days triggers the action, 31 does not, and negative values
     * (already expired) always do.
     */
    private static final int THRESHOLD_DAYS = 30;

    public ServerCertificateChecker(ICertificateCtrl m_CertificateCtrl, IServerCertificateCheckerAction action)
    {
        this.m_CertificateCtrl = m_CertificateCtrl;
        this.action = action;
    }

    public void check(String token)
    {
        Thread certChecker;
        // check returns at once; the lookup and the action run on the new thread, so the action
        // must cope with being called off the caller's thread.
        certChecker = new Thread(() ->
                {
                    RxLogWriter.LOG.info("Start server certificate check");
                    try
                    {
                        CertificateInfo info = m_CertificateCtrl.getServerCertificateInfo(token);
                        if (info == null)
                        {
                            return;
                        }

                        int days = info.checkHowManyDaysCertificateIsValid();
                        RxLogWriter.LOG.info("Server certificate expires after " + days + " day(s)");

                        if (days <= THRESHOLD_DAYS)
                        {
                            action.execute(info);
                        }

                    } catch (Exception e)
                    {
                        RxLogWriter.LOG.catching(e);
                    }
                });
        certChecker.start();
    }

}
