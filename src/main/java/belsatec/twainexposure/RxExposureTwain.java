/*
 * Collects exposure readings (timestamp, kV, mA, exposure time, dap) that the PmiiWrapper library
 * pushes in, and keeps them in a list for the TWAIN dialog. A caller clears m_resultList, then
 * calls startCapture, which obtains the wrapper and registers receiveExposureData as its callback,
 * and later calls stopCapture. Status reaches listeners indirectly: the text is written to
 * m_pmiiConnectionStatusLongText first, then a "waitMsg" change event is fired. Listeners must
 * therefore read the field, not the event values. When local setting 3116 is not 1, the capture,
 * stop and callback methods do nothing.
 */
package belsatec.twainexposure;

import com.taltalor.pmiiwrapper.CaptureOptions;
import com.taltalor.pmiiwrapper.PmiiProxConnectionMetadata;
import com.taltalor.pmiiwrapper.PmiiWrapper;
import com.taltalor.pmiiwrapper.exceptions.PmiiApiLoadingException;
import com.taltalor.pmiiwrapper.image.PmiiProxData;
import com.taltalor.pmiiwrapper.xml.results.Exposure;

import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeSupport;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.CompletableFuture;

import belsatec.res.admin.ResAdmin;
import belsatec.res.img.ResImg;
import belsatec.ui.ImageParamDlg;

import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;

/** Handles exposure values from ProX in old TWAIN capture interface.
 *   ProX SDK reads values, from where here those values are picked to
 *   be used to define  exposure x-ray settings in Twain dlg.
 */ 
public class RxExposureTwain
{
	/** The ProX library/device interface */
	public PmiiWrapper m_pmiiWrapper = null;
	
	public CaptureOptions m_captureOptions = null;

	/** Future that is returned by pmii-wrapper captureForProx(). */
	public CompletableFuture<Void> m_captureFuture = null;

	/** Result list of different exposure values.
	 *  May contain exposure values from many perfomed exposures.
	 */
	public LinkedList<RxExposureData> m_resultList = new LinkedList<RxExposureData>();
	
	/** Use this object or not */
	public  boolean m_inUse = false;
	
	/** for informing of ProX events - initialization failure and connection status */
	public VetoableChangeSupport m_vcs = new VetoableChangeSupport(RxExposureTwain.class);
	/** Property name */
	public final String m_propertyName = "waitMsg";
	
	public boolean m_stopCaptureSuccessful = false;
	
	/** PMII connection status string. A client may add this to the UI that
	 *  tells these connection difficulties.  */
	public String m_pmiiConnectionStatusLongText = "";
	
	public RxExposureTwain()
	{
		// If using this functionality is enabled or not
		m_inUse = CLocalSettings.getIntVal(3116) == 1;
		if(! m_inUse)
		{	
			RxLogWriter.LOG.debug("Getting ProX Twain exposure values disabled");
			return; // ------------------------->>
		}
	}
	
	/** for easily translating connection status to language string
	 */
	public String getStatusLanguageString(PmiiProxConnectionMetadata.ProxConnectionStatus pmiiConnectionStatus)
	{
		// Only CONNECTED is localised through ResAdmin; the other texts are fixed English strings.
		// The shown caller checks the status for null first, because a switch on a null enum
		// throws.
		switch(pmiiConnectionStatus)
		{
		case CONNECTED:
			return ResAdmin.L_CONNECTED;
		case RESERVED:
			return "Reserved";
		default:
			return "Not connected";
		}
	}
	
	/** Starts data capture from ProX to TWAIN exposure data.
	 * Previous results should be cleared from m_resultList before calling this.
	 * 
	 * @return Status: -1 = object not in use, 0 = started OK, 2 = error (failed ProX init)
	 */
	public int startCapture()
	{
		// Both fields are reset before the in-use check, so even a disabled object loses its
		// earlier stop flag and status text. Clearing the flag lets stopCapture run again after a
		// new start.
		m_stopCaptureSuccessful = false;
		m_pmiiConnectionStatusLongText = "";
		if(! m_inUse)
			return -1; // ------------------->>
		try
		{
			// The wrapper is fetched once and then reused. A loading failure leaves it null, so
			// the next startCapture tries again.
			if(m_pmiiWrapper == null)
				m_pmiiWrapper = PmiiWrapper.getInstance();
		}
		catch(PmiiApiLoadingException ex)
		{
			RxLogWriter.LOG.catching(ex);
			m_pmiiWrapper = null;
		}
		RxLogWriter.LOG.debug("m_pmiiWrapper=" + m_pmiiWrapper);
		if (m_pmiiWrapper == null)
		{
			fireInitFailedMsg();
			return 2;  // ========================>>
		}
		// The wrapper calls receiveExposureData for each data batch. The returned future is stored
		// but never inspected, so 0 only means the request was made.
		m_captureFuture = m_pmiiWrapper.captureForProx(this::receiveExposureData);
		return 0; // lets assume it was OK
	}
	
	/**
	 * 
	 * @return true if was a success
	 */
	public boolean stopCapture()
	{
		// After one completed stop, further calls return true at once and skip the wrapper, until
		// startCapture clears the flag.
		if(m_stopCaptureSuccessful)
			return true; // ////////////////>>>
		if(! m_inUse)
			return false; // ---------------------->>
		// Listeners are detached before the wrapper is stopped, and even when no wrapper exists,
		// so status events raised during shutdown reach nobody.
		removeListeners();
		RxLogWriter.LOG.debug("m_pmiiWrapper=" + m_pmiiWrapper); 
		if (m_pmiiWrapper == null)
			return false; // ---------------------->>
		try
		{
			m_pmiiWrapper.stopCapture();
		}	
		catch(Exception ex)
		{
			// A failure inside the wrapper's stop is only printed; the capture is still marked
			// stopped and true is returned.
			ex.printStackTrace(); // and continue
		}
		
		m_stopCaptureSuccessful = true; // so that the capture is not stopped more than once
		RxLogWriter.LOG.debug("stopCapture ended");
		return true;
	}
	
	/** ProX initialization (with PMII-Wrapper) failed
	 * 
	 */
	public void fireInitFailedMsg()
	{
		String str = ResImg.MSG_TWAIN_SCANNING_STARTED 
				+"\nProX initialization failed";
		RxLogWriter.LOG.error(str);
		// The message is stored before the event because listeners receive only the placeholder
		// values 0 and 1.
		m_pmiiConnectionStatusLongText = str;
		
		// The old and new values differ, so the event is always delivered. A veto surfaces as
		// PropertyVetoException and is only logged.
		try
		{
			// inform listeners
			m_vcs.fireVetoableChange(m_propertyName,  0,  1);
		}
		catch (Exception ex)
		{
			RxLogWriter.LOG.catching(ex);
		}
	}
	/** Removes all listeners of the property
	 */
	public void removeListeners()
	{
		try
		{
			// Only listeners registered under the "waitMsg" name are returned; listeners added for
			// all properties stay attached.
			VetoableChangeListener[] array =  m_vcs.getVetoableChangeListeners(m_propertyName);
			
			for(VetoableChangeListener vcs : array)
			{
				m_vcs.removeVetoableChangeListener(m_propertyName, vcs);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/** This method is provided as 'callback' to the wrapper, 
	 * it receives exposure data (from ProX)
	 * 
	 * @param data Exposure data read from the ProX device
	 */
	public void receiveExposureData(PmiiProxData data)
	{
		if (! m_inUse)
			return; // ------------------->>
		if (data != null)
		{
			PmiiProxConnectionMetadata metaData = data.getConnectionMetadata();
			RxLogWriter.LOG.debug(
					"data=" + RxExposureTwain.exposureListAsString(data.getExposures())
					+ ", metaData=" + metaData 
					+ ", status=" + (metaData != null ? metaData.connectionStatus : "undef"));
			// report connection status
			if(metaData != null && metaData.connectionStatus != null)
			{
				// guiStr is only logged. Clients see the localised message built next.
				String guiStr = "ProX connection status: " + metaData.connectionStatus;
					
				RxLogWriter.LOG.debug("Connection status: " + metaData.connectionStatus
						+ ", box serial number=" + metaData.connectorBoxSerialNo
						+ "\nguiStr=" + guiStr);
				
				// update msg
				m_pmiiConnectionStatusLongText = 
						ResImg.MSG_TWAIN_SCANNING_STARTED
						+"\n" + ResImg.MSG_PROX_CONNECTION_STATUS + ": "
						+ ImageParamDlg.m_exposureTwain.getStatusLanguageString(metaData.connectionStatus);
				// Listeners are notified before this batch's exposures are appended below, so a
				// listener reading m_resultList during the event sees only earlier batches.
				try
				{
					// inform listeners
					m_vcs.fireVetoableChange(m_propertyName,  0,  1);
				}
				catch (Exception ex)
				{
					RxLogWriter.LOG.catching(ex);
				}
			}
			
			// read exposure data to list
			for (int i = 0; i < data.getExposures().size(); i++)
				m_resultList.add(new RxExposureData(data.getExposures().get(i)));
		}
		// This also runs for null data. The list is never cleared here, so successive batches
		// accumulate; for example, two one-exposure batches fill indices 0 and 1.
		RxLogWriter.LOG.debug("listAsString=" + listAsString());
	}
	
	/** 
	 * @param num position on the list 
	 */
	public void removeItem(int num)
	{
		try
		{
			// LinkedList.remove(int) shifts later items down by one index. An index outside
			// 0..size-1 throws IndexOutOfBoundsException, which is logged, and the list is left
			// unchanged.
			m_resultList.remove(num);
		}
		catch (Exception ex)
		{
			RxLogWriter.LOG.catching(ex);
		}
	}
	
	@Override
	public String toString()
	{
		return "RxTwainExposure [m_pmiiWrapper=" + m_pmiiWrapper + ", m_captureOptions=" + m_captureOptions + ", m_captureFuture="
				+ m_captureFuture + ", m_inUse=" + m_inUse  
				+ "\n listAsString=" + listAsString()
				+ "]";
	}
	
	public String listAsString()
	{
		return twainExposureListAsString(m_resultList); 
	}

	public static String twainExposureListAsString(LinkedList<RxExposureData> eList)
	{
		// Each element adds a "\n<index>: <item>" line inside the braces. For example, two items
		// give "{\n0: {...}\n1: {...}}", and a null or empty list gives "{}".
		String str = "{";
		if(eList != null)
		{
			for(int i = 0; i < eList.size(); i++)
				str += "\n" + i + ": " + eList.get(i);
		}
		
		return str + "}"; // ------------>>>
	}

	public static String exposureListAsString(ArrayList<Exposure> eList)
	{
		// Same layout as twainExposureListAsString, but for the raw Exposure objects from the
		// wrapper.
		String str = "{";
		if(eList != null)
		{
			for(int i = 0; i < eList.size(); i++)
				str += "\n" + i + ": " + exposureAsString(eList.get(i));
		}
		
		return str + "}"; // ------------>>>
	}
	
	public static String exposureAsString(Exposure e)
	{
		String str = "{";
		if(e == null)
		{
			// String concatenation turns the null into the text "null", giving "{null}".
			str += e;
		}
		else
		{
			str += "timestamp=" + e.timestamp + ", kv=" + e.kv + ", ma=" + e.ma
			+ ", expTimeMs=" + e.expTimeMs + ", dap=" + e.dap + "";
		}
		
		return str + "}"; // ------------>>>
	}

}
