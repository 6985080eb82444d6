/*
 * Warns the user about the server certificate with an error dialog over the main frame. The dialog
 * says either how many days remain or that the certificate has expired. The dialog is queued on
 * the Swing event thread, because the checker calls this action from its own background thread.
 */
package zendania.rmissl;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import ralradex.res.RxText;

public class ServerCertificateCheckerDialogAction implements IServerCertificateCheckerAction
{
    private JFrame m_MainFrame;

    public ServerCertificateCheckerDialogAction(JFrame m_MainFrame)
    {
        this.m_MainFrame = m_MainFrame;
    }

    @Override
    public void execute(CertificateInfo info)
    {
       // Recomputes the remaining days from the info rather than receiving the checker's value, so
       // the count is taken again at display time.
       showInfo(info.checkHowManyDaysCertificateIsValid());
    }

    private void showInfo(int expiredAfter)
    {
        // Zero or more days gives the "expires" text formatted with the count (e.g. 0 gives
        // "expires after 0"), while -1 or less gives the "has expired" text.
        String message = (expiredAfter > -1) ?
                String.format(RxText.L_SERVER_CERTIFICATE_EXPIRES, expiredAfter) : RxText.L_CERTIFICATE_HAS_EXPIRED;

        // invokeLater is needed because Swing components must be touched only on the event
        // dispatch thread, and this runs on the checker thread.
        SwingUtilities.invokeLater
                (
                        () ->
                                JOptionPane.showMessageDialog
                                        (
                                                m_MainFrame,
                                                message,
                                                RxText.L_WARNING,
                                                JOptionPane.ERROR_MESSAGE
                                        )
                );
    }

}
