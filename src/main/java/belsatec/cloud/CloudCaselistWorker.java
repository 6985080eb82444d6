/*
 * Turns case list notifications into numbered CloudChangeEvent objects for a single listener,
 * starting a new thread for each one so the caller never waits for the listener. The ids 9, 10, 11
 * and 12 are the ones CloudActiveCaseList dispatches on. updateCloudCase also passes the case file
 * name as the event's string value.
 */
package belsatec.cloud;

import ralradex.cloud.ICloudCaselistWorker;

import sellemex.cloud.CloudChangeEvent;
import sellemex.cloud.CloudChangeListener;

/**
 * Sends cloud case list change events to the listener,
 *  each one on its own thread.
 *
 */
public class CloudCaselistWorker implements ICloudCaselistWorker
{
	/**
	 * Receives every event; isAlive only reports whether it is set.
	 */
	private CloudChangeListener m_listener;
	
	public CloudCaselistWorker(CloudChangeListener listener)
	{
		m_listener = listener;
	}
	
	@Override
	public boolean isAlive() {
		return m_listener != null;
	}
	
    /**
     * synchronized covers only creating and starting the thread, so two events can still be
     * handled at the same time and in either order.
     */
    @Override
	public synchronized void updateCloudCases()
    {
        Thread eventThread = new Thread(new Runnable()
        {
            @Override
            public void run() 
            {
            	// Here this is the anonymous Runnable, not the worker, so the Runnable becomes the
            	// event source; the other methods do the same.
            	CloudChangeEvent changeEvent = new CloudChangeEvent(this, 9);	// CLOUD_LIST_AVAILABLE
            	m_listener.cloudChangeActionPerformed(changeEvent);
            }
        });
        eventThread.start();
    }
    
    @Override
	public synchronized void updateCloudCase(final String caseFileName)
    {
        Thread eventThread = new Thread(new Runnable()
        {
            @Override
            public void run() 
            {
            	CloudChangeEvent changeEvent = new CloudChangeEvent(this, 
            			10, caseFileName);	// UPDATED_CASE_TO_LIST
            	m_listener.cloudChangeActionPerformed(changeEvent);
            }
        });
        eventThread.start();
    }
    
    @Override
	public synchronized void updateCloudCasesTableAddOne()
    {
        Thread eventThread = new Thread(new Runnable()
        {
            @Override
            public void run() 
            {
            	CloudChangeEvent changeEvent = new CloudChangeEvent(this, 11);	// ADDED_CASE_TO_LIST
            	m_listener.cloudChangeActionPerformed(changeEvent);
            }
        });
        eventThread.start();
    }
    
    @Override
	public synchronized void closeOpenCloudCases()
    {
        Thread eventThread = new Thread(new Runnable()
        {
            @Override
            public void run() 
            {
            	CloudChangeEvent changeEvent = new CloudChangeEvent(this, 12);	// CLOSE_OPEN_CASES
            	m_listener.cloudChangeActionPerformed(changeEvent);
            }
        });
        eventThread.start();
    }

 
}
