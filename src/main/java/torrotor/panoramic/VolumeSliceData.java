/*
 * Carries one slice result: its type, a random id, its own copy of the slicer options and the
 * pixel buffers. The constructor, clone and set copy the options rather than share them. clone
 * keeps the id and type but leaves both buffers null, while set draws a new id and resets the type
 * to SLICE.
 */
package torrotor.panoramic;

public class VolumeSliceData {
    
    public enum VolumeSliceDataType {SLICE, AUTOFOCUS, RENDERED, RENDERED_AUTOFOCUS, RENDERED_PREVIEW}  
        
    VolumeSliceDataType m_Type;
    // random identifier of this slice data
    Integer m_Id = new Integer((int) (Math.random() * Integer.MAX_VALUE)); 
    short[] m_Data;
    short[][] m_Data2;
    
    VolumeSlicerOptions m_Options;
    
    public VolumeSliceData() {
        m_Options = new VolumeSlicerOptions();
        m_Data = null;
        m_Data2 = null;
        m_Type = VolumeSliceDataType.SLICE;
    }

    public VolumeSliceData(VolumeSlicerOptions slicerOpt) {
        m_Data = null;
        m_Data2 = null;
        m_Type = VolumeSliceDataType.SLICE;
        m_Options = slicerOpt.clone();
    }
    
    @Override
    public VolumeSliceData clone() {
        VolumeSliceData d = new VolumeSliceData();
        d.m_Id = m_Id;
        d.m_Options = m_Options.clone();
        d.m_Type = m_Type;
        return d;
    }

    public void set(VolumeSlicerOptions slicerOpt) {
        m_Id = new Integer((int) (Math.random() * Integer.MAX_VALUE));
        m_Type = VolumeSliceDataType.SLICE;
        m_Options = slicerOpt.clone();
    }

    /**
     * Releases options and buffers but keeps the id and type.
     */
    public void clear() {
        m_Options = null;
        m_Data = null;
        m_Data2 = null;
    }
    
}
