/*
 * Converts between java.security X.509 certificates and the stored Certificate records, which
 * keep the DER encoding, the subject name and a type code.
 */
package ralradex.tools;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import ralradex.melmetra.Certificate;
import ralradex.types.CCertificate;

public class CertificateTools
{
	private CertificateTools()
	{
	}

	/**
	 * A record of the certificate with the given type code.
	 */
	public static Certificate toRxCertificate(X509Certificate cert, int type) throws CertificateEncodingException
	{
		Certificate c = new Certificate();
		c.setCertificateType(type);
		c.setSubjectName(cert.getSubjectX500Principal().getName());
		c.setEncoded(cert.getEncoded());
		return c;
	}

	/**
	 * The X.509 certificates of the records, in the same order; records without data or whose
	 * data does not parse are logged and left out.
	 */
	public static List<X509Certificate> fromRxCertificate(List<Certificate> certificates)
	{
		List<X509Certificate> result = new ArrayList<X509Certificate>();
		if (certificates == null)
			return result;
		for (Certificate c : certificates)
		{
			if (c == null || c.getEncoded() == null)
				continue;
			try
			{
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				result.add((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(c.getEncoded())));
			}
			catch (CertificateException e)
			{
				RxLogWriter.LOG.error("Stored certificate " + c.getCertificateID() + " is not readable", e);
			}
		}
		return result;
	}

	/**
	 * The X.509 certificates of the wrapped records, as fromRxCertificate gives them.
	 */
	public static List<X509Certificate> fromRxCCertificate(List<CCertificate> certificates)
	{
		List<Certificate> records = new ArrayList<Certificate>();
		if (certificates != null)
			for (CCertificate c : certificates)
				if (c != null)
					records.add(c.getCertificate());
		return fromRxCertificate(records);
	}
}
