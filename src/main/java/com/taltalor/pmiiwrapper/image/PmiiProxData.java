/*
 * Collects the state of one capture session: a completion flag, connection metadata and the
 * exposures reported so far. These are filled through the setters and addExposure.
 */
package com.taltalor.pmiiwrapper.image;

import com.taltalor.pmiiwrapper.PmiiProxConnectionMetadata;
import com.taltalor.pmiiwrapper.xml.results.Exposure;

import java.util.ArrayList;

public class PmiiProxData {
    /**
     * Starts false and changes only through setIsCompleted.
     */
    private boolean isCompleted = false;
    
    private PmiiProxConnectionMetadata proxConnectionMetadata = new PmiiProxConnectionMetadata();
    private ArrayList<Exposure> exposures = new ArrayList<>();
    
    public boolean isCompleted(){
        return isCompleted;
    }
    
    public void setIsCompleted(boolean isCompleted){
        this.isCompleted = isCompleted;
    }
    
    public void setConnectionMetadata(PmiiProxConnectionMetadata connectionMetadata){
        proxConnectionMetadata = connectionMetadata;
    }
    
    public PmiiProxConnectionMetadata getConnectionMetadata(){
        return proxConnectionMetadata;
    }
    
    public void addExposure(Exposure exposure){
        exposures.add(exposure);
    }
    
    /**
     * Returns the held list itself, not a copy, so a caller's additions show up here.
     */
    public ArrayList<Exposure> getExposures(){
        return exposures;
    }

}
