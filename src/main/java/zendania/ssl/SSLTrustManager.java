/*
 * Serves as a trust manager that first asks an optional CertificateValidator about a peer chain,
 * then hands the chain to every wrapped trust manager in order. Any CertificateException, whether
 * from the validator or a delegate, is logged and replaced by a new one built by the client or
 * server rejection factories, so callers see which side failed but not the original cause. Every
 * check also logs the chain and the first delegate's accepted issuers at trace level. The
 * validator can be swapped later with setCertificateValidator.
 */
package zendania.ssl;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import ralradex.tools.RxLogWriter;

/**
 * <p>
 * Wrap the given TrustManager array (delegation) and call the CertificateValidator if present. If passed
 * CertificateValidator rejects the certificate, CertificateException will be thrown. A call to the delegated
 * TrustManagers will follow if the CertificateValidator accepts the certificate.
 * </p>
 *
 */
public class SSLTrustManager extends X509ExtendedTrustManager
{
  /**
   * Every element is cast to X509ExtendedTrustManager, and the first element alone serves
   * getAcceptedIssuers and printInfo, so the array must be non-empty.
   */
  private TrustManager m_tms[];
  /**
   * Optional; null skips the extra check.
   */
  private CertificateValidator m_Validator;
  private String m_Id;

  public SSLTrustManager(final TrustManager tms[], final CertificateValidator validator, final String id)
  {
    m_tms = tms;
    m_Validator = validator;
    m_Id = id;
    RxLogWriter.LOG.trace("\n------- " + m_Id + ": created --------");

  }

  // TrustManager
  @Override
  public void checkClientTrusted(final X509Certificate certs[], final String authType) throws CertificateException
  {
    RxLogWriter.LOG.trace("\n------- " + m_Id + ": checkClientTrusted --------");
    CSRTools.printCertInfo(certs);
    printInfo();
    try
    {
      // The validator runs before any delegate, so a rejected chain never reaches them; its
      // exception is thrown inside the try and replaced by the catch like a delegate's.
      if (m_Validator != null && !m_Validator.isValid(certs))
      {
        throw createValidatorClientRejected();
      }

      // All delegates must accept; the first one to throw ends the loop.
      for (final TrustManager t : m_tms)
      {
        ((X509ExtendedTrustManager) t).checkClientTrusted(certs, authType);
      }
    }
    catch (final CertificateException e)
    {
      RxLogWriter.LOG.debug(e);
      // Replaces the exception with a fresh client rejection; the original survives only in the
      // debug log.
      throw createTrustClientRejected();
    }
  }

  @Override
  public void checkServerTrusted(final X509Certificate certs[], final String authType) throws CertificateException
  {
    RxLogWriter.LOG.trace("\n------- " + m_Id + ": checkServerTrusted --------");
    CSRTools.printCertInfo(certs);
    printInfo();

    try
    {
      if (m_Validator != null && !m_Validator.isValid(certs))
      {
        throw createValidatorServerRejected();
      }

      for (final TrustManager t : m_tms)
      {
        ((X509ExtendedTrustManager) t).checkServerTrusted(certs, authType);
      }
    }
    catch (final CertificateException e)
    {
      RxLogWriter.LOG.debug(e);
      throw createTrustServerRejected();
    }
  }

  @Override
  public X509Certificate[] getAcceptedIssuers()
  {
    RxLogWriter.LOG.trace("\n------- " + m_Id + ": getAcceptedIssuers BEGIN---------");
    printInfo();
    // Only the first delegate's issuers are advertised, however many delegates are wrapped.
    final X509Certificate certs[] = ((X509ExtendedTrustManager) m_tms[0]).getAcceptedIssuers();
    CSRTools.printCertInfo(certs);
    RxLogWriter.LOG.trace("\n------- " + m_Id + ": getAcceptedIssuers END---------");
    return certs;
  }

  /**
   * Logs the validator's keystore, or its absence, and then the first delegate's accepted issuers.
   */
  public void printInfo()
  {
    RxLogWriter.LOG.trace("\n------- " + m_Id + ": PrintInfo BEGIN---------");
    if (m_Validator != null)
    {
      RxLogWriter.LOG.trace("Keystore " + m_Validator.getKeystore());
    }
    else
    {
      RxLogWriter.LOG.trace("No CertificateValidator");
    }
    final X509Certificate certs[] = ((X509ExtendedTrustManager) m_tms[0]).getAcceptedIssuers();
    CSRTools.printCertInfo(certs);
    RxLogWriter.LOG.trace("\n------- " + m_Id + ": PrintInfo END---------");
  }

  // X509 Extended TrustManager
  @Override
  public void checkClientTrusted(final X509Certificate[] certs, final String authType, final Socket socket)
      throws CertificateException
  {
    // Same order as the two-argument form, passing the socket to the delegates' matching overload.
    RxLogWriter.LOG.trace("\n------- checkClientTrusted --------");
    CSRTools.printCertInfo(certs);
    printInfo();
    try
    {
      if (m_Validator != null && !m_Validator.isValid(certs))
      {
        throw createValidatorClientRejected();
      }

      for (final TrustManager t : m_tms)
      {
        ((X509ExtendedTrustManager) t).checkClientTrusted(certs, authType, socket);
      }
    }
    catch (final CertificateException e)
    {
      RxLogWriter.LOG.debug(e);
      throw createTrustClientRejected();
    }
  }

  @Override
  public void checkClientTrusted(final X509Certificate[] certs, final String authType, final SSLEngine engine)
      throws CertificateException
  {
    // Same order again, passing the engine instead of a socket.
    RxLogWriter.LOG.trace("\n------- checkClientTrusted --------");
    CSRTools.printCertInfo(certs);
    printInfo();
    try
    {
      if (m_Validator != null && !m_Validator.isValid(certs))
      {
        throw createValidatorClientRejected();
      }

      for (final TrustManager t : m_tms)
      {
        ((X509ExtendedTrustManager) t).checkClientTrusted(certs, authType, engine);
      }
    }
    catch (final CertificateException e)
    {
      RxLogWriter.LOG.debug(e);
      throw createTrustClientRejected();
    }

  }

  @Override
  public void checkServerTrusted(final X509Certificate[] certs, final String authType, final Socket socket)
      throws CertificateException
  {
    // Server-side counterpart: a failure from the validator or a delegate becomes a server
    // rejection.
    RxLogWriter.LOG.trace("\n------- checkServerTrusted --------");
    CSRTools.printCertInfo(certs);
    printInfo();
    
    try
    {
      if (m_Validator != null && !m_Validator.isValid(certs))
      {
        throw createValidatorServerRejected();
      }

      for (final TrustManager t : m_tms)
      {
        ((X509ExtendedTrustManager) t).checkServerTrusted(certs, authType, socket);
      }
    }
    catch (final CertificateException e)
    {
      RxLogWriter.LOG.debug(e);
      throw createTrustServerRejected();
    }
  }

  @Override
  public void checkServerTrusted(final X509Certificate[] certs, final String authType, final SSLEngine engine)
      throws CertificateException
  {
    RxLogWriter.LOG.trace("\n------- checkServerTrusted --------");
    CSRTools.printCertInfo(certs);
    printInfo();
    try
    {
      if (m_Validator != null && !m_Validator.isValid(certs))
      {
        throw createValidatorServerRejected();
      }

      for (final TrustManager t : m_tms)
      {
        ((X509ExtendedTrustManager) t).checkServerTrusted(certs, authType, engine);
      }
    }
    catch (final CertificateException e)
    {
      RxLogWriter.LOG.debug(e);
      throw createTrustServerRejected();
    }
  }

  /**
   * Each factory builds a CertificateException whose message matches a rejection exception set as
   * its cause, the form these trust checks are allowed to throw.
   */
  static CertificateException createTrustClientRejected()
  {
    return new CertificateException(CertificateClientValidationRejectedException.MSG_SSLTRUSTMANAGER_REJECT_CLIENT_CERT,
        new CertificateClientValidationRejectedException(
            CertificateClientValidationRejectedException.MSG_SSLTRUSTMANAGER_REJECT_CLIENT_CERT));
  }

  static CertificateException createValidatorClientRejected()
  {
    return new CertificateException(CertificateClientValidationRejectedException.MSG_VALIDATOR_REJECT_CLIENT_CERT,
        new CertificateClientValidationRejectedException(
            CertificateClientValidationRejectedException.MSG_VALIDATOR_REJECT_CLIENT_CERT));
  }

  static CertificateException createTrustServerRejected()
  {
    return new CertificateException(CertificateServerValidationRejectedException.MSG_SSLTRUSTMANAGER_REJECT_SERVER_CERT,
        new CertificateServerValidationRejectedException(
            CertificateServerValidationRejectedException.MSG_SSLTRUSTMANAGER_REJECT_SERVER_CERT));

  }

  static CertificateException createValidatorServerRejected()
  {
    return new CertificateException(CertificateServerValidationRejectedException.MSG_VALIDATOR_REJECT_SERVER_CERT,
        new CertificateServerValidationRejectedException(
            CertificateServerValidationRejectedException.MSG_VALIDATOR_REJECT_SERVER_CERT));

  }

  /**
   * Applies to every later check; null turns the validator check off.
   */
  public void setCertificateValidator(final CertificateValidator certificateValidator)
  {
    m_Validator = certificateValidator;
    RxLogWriter.LOG.debug("\n------- setCertificateValidator :" + m_Validator + "--------");
  }

}
