/*
 * Serializable snapshot of a certificate's expiry date, serial number and SHA-1 fingerprint, with
 * a helper that counts whole days left until expiry.
 */
package zendania.rmissl;

import java.io.Serializable;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

public class CertificateInfo implements Serializable {

	private static final long serialVersionUID = -4525135375441601993L;

	private Date expirationDate;
	private String serialNumber;
	private String fingerprintSha1;
	
	public CertificateInfo(Date expirationDate, String serialNumber, String fingerprintSha1)
	{
		this.expirationDate = expirationDate;
		this.serialNumber = serialNumber;
		this.fingerprintSha1 = fingerprintSha1;
	}

	/**
	 * Returns Date.toString text in the JVM's default zone, not an ISO form; a null expiration
	 * date throws NullPointerException here.
	 */
	public String getExpirationDate()
	{
		return expirationDate.toString();
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getFingerprintSha1() {
		return fingerprintSha1;
	}

	/**
	 * Converts both expiry and now to local date-times in the system zone and truncates the
	 * difference to whole days toward zero: expiry 36 hours ahead gives 1, 12 hours ago gives 0,
	 * 36 hours ago gives -1. Local times ignore daylight-saving shifts, so a span across one is an
	 * hour off.
	 */
	public int checkHowManyDaysCertificateIsValid()
	{
		LocalDateTime expirationLocalDate = convertToLocalDateTimeViaInstant(expirationDate);
		LocalDateTime refDate = convertToLocalDateTimeViaInstant(new Date());

		long duration = Duration.between(refDate, expirationLocalDate).toDays();
		
		return (int)duration;		
	}

	private LocalDateTime convertToLocalDateTimeViaInstant(Date dateToConvert) {
	    return dateToConvert.toInstant()
	      .atZone(ZoneId.systemDefault())
	      .toLocalDateTime();
	}
}
