/*
 * Builds a DICOM log entry stamped with the current date and time and sends it to the database
 * through whichever proxy type is given. The overload taking a CDicomActivity only pulls out the
 * activity ID and delegates to the int overload. Both methods are static and synchronized on the
 * class, so concurrent callers insert one entry at a time. Insert failures are never thrown to the
 * caller; they are only written to the local log.
 */
package com.lansazo.utils;

import java.rmi.RemoteException;

import ralradex.iserver.IRomexisProxy;
import ralradex.tools.RxDateTime;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import valroro.iserver.IDicomProxy;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDicomActivity;
import sellemex.types.CLogEntry;
import sellemex.melmetra.DicomLogEntry;

public class RxDBLogWriter
{
	public static synchronized void writeLogMsg(IRomexisProxy anyProxy, final String msg, final int severity, final CDicomActivity activity, String studyInstanceUID)
	{
		// A null activity is recorded as activity ID 0 rather than rejected.
		int activityId = (activity != null) ? activity.getRawActivity().getActivityID() : 0;
		writeLogMsg(anyProxy, msg, severity, activityId, studyInstanceUID);
	}
	
	public static synchronized void writeLogMsg(IRomexisProxy anyProxy, final String msg, final int severity, final int activityId, String studyInstanceUID)
	{
		DicomLogEntry raw_log = new DicomLogEntry();
		RxDateTime dt = RxTimeTools.getRxDateTime();
		raw_log.setDateTime(dt.m_Date);
		raw_log.setTimeTime(dt.m_Time);
		raw_log.setMsg(msg);
		raw_log.setSeverity(severity);
		raw_log.setActivityID(activityId);
		raw_log.setStudyUID(studyInstanceUID);
		CLogEntry log = new CLogEntry(raw_log);
		// With a null proxy the entry is built but neither stored nor logged locally.
		if (anyProxy != null)
		{
			try
			{
				// The proxy is checked against IDicomProxy first, so a proxy implementing both
				// interfaces inserts through IDicomProxy.
				if(anyProxy instanceof IDicomProxy) {
					((IDicomProxy)anyProxy).insertCDicomLog(log);
				} else if (anyProxy instanceof IImagingProxy) {
					((IImagingProxy)anyProxy).insertCDicomLog(log);
				} else {
					// An unsupported proxy type does not stop the method; the severity and message
					// line below is still logged.
					RxLogWriter.LOG.info("Inserting log to database failed: Unsupported proxy type: "+anyProxy.getClass().getName());	
				}
				// Reached only when no exception was thrown, so it also runs after the
				// unsupported-type message.
				RxLogWriter.LOG.info(log.getRawDicomLog().getSeverity() + ": " + log.getRawDicomLog().getMsg());
			}
			catch (RemoteException re)
			{
				RxLogWriter.LOG.info("Inserting log to database failed.");
			}
			catch(Exception e) {
				// Any other failure, such as a runtime exception from the proxy, is swallowed the
				// same way.
				RxLogWriter.LOG.info("Inserting log to database failed.");
			}
		}
	}

}
