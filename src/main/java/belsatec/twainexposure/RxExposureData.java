/*
 * Wraps one exposure record received from the device so that it can be kept in a list and printed
 * as braced text.
 */
package belsatec.twainexposure;

import com.taltalor.pmiiwrapper.xml.results.Exposure;

/** Holds single exposure data */
public class RxExposureData 
{
	public Exposure m_pmiiData = null;
	
	public RxExposureData(Exposure pmiiData)
	{
		m_pmiiData = pmiiData;
	}

	@Override
	public String toString()
	{
		String str = "{ "
				+ RxExposureTwain.exposureAsString(m_pmiiData)
			    + " }";
		return str;
	}
}
