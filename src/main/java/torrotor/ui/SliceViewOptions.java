/*
 * Holds a sparse map from integer attribute ids to double values, with typed accessors that store
 * enum ordinals for render mode (id 53) and slice mode (id 62). Options can be cloned, compared
 * both ways, partly cleared or merged. Comparing and merging both use the entries of the other
 * object whose values differ from, or are missing in, this one. Missing ids read as null, but
 * reading the render mode stores a default when it is unset.
 */
package torrotor.ui;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class SliceViewOptions {
    
    /**
     * These ids are the ones removed by clearViewAttribs, and any other ids survive it.
     */
    public static final int [] SLICEVIEWOPTS = { 
        45, 46,
        48, 49,
        51, 52,
        53, 62
    };

    /**
     * These ids are the ones compared by renderingIsEqual; all of them are also in SLICEVIEWOPTS.
     */
    public static final int [] RENDERING_SLICEVIEWOPTS = { 
        48, 49,
        51, 52,
        53
    };
    //--------------------------------------------------------------------------
    protected HashMap<Integer, Double> m_viewAttribs;
    
    //--------------------------------------------------------------------------
    public SliceViewOptions() {
        m_viewAttribs = new HashMap<Integer, Double>();
    }
    //--------------------------------------------------------------------------
    @Override
    public SliceViewOptions clone() {
        SliceViewOptions opt = new SliceViewOptions();
        // A shallow map clone gives independent options, since Integer and Double values are
        // immutable.
        opt.m_viewAttribs = (HashMap) this.m_viewAttribs.clone();
        return opt;
    }
    //--------------------------------------------------------------------------
    public HashMap<Integer, Double> getAttribsDifferentFromThis(SliceViewOptions optsToCompare) {
        HashMap<Integer, Double> diffList = new HashMap<Integer, Double>();
        if (optsToCompare==null) return diffList;
        HashMap<Integer, Double> compList = optsToCompare.m_viewAttribs;
        for (Map.Entry<Integer, Double> entry : compList.entrySet()) {  
            Integer key = entry.getKey();
            Double value = entry.getValue();
            if (value!=null) {
                Double compValue = m_viewAttribs.get(key);
                if (compValue!=null) {
                    if (!value.equals(compValue)) diffList.put(key, value);
                } else diffList.put(key, value);
            }
        }
        return diffList;
    }
    //--------------------------------------------------------------------------
    public void setRenderMode(RenderMode mode) {
       // The ordinal is stored as a double and read back through RenderMode.fromIndex on its int
       // value.
       setViewAttrib(53,mode.ordinal());
    }
    //--------------------------------------------------------------------------
    public void setRenderMode(int rendMode) {
        setViewAttrib(53,rendMode);
    }
    //--------------------------------------------------------------------------
    public RenderMode getRenderMode() {
        final Double val = getViewAttrib(53);
        if (val!=null) {
            final int mode = val.intValue();
            return RenderMode.fromIndex(mode);
        }
        // Reading an unset render mode stores REND_NOREND, so later diffs and merges see it as
        // set.
        setRenderMode(RenderMode.REND_NOREND);
        return RenderMode.REND_NOREND;
    }
    //--------------------------------------------------------------------------
    public void setSliceMode(SliceMode sliceMode) {
        setViewAttrib(62,sliceMode.ordinal());
    }
    //--------------------------------------------------------------------------
    public void setSliceMode(int sliceMode) {
        setViewAttrib(62,sliceMode);
    }
    //--------------------------------------------------------------------------
    public SliceMode getSliceMode() {
        final Double val = getViewAttrib(62);
        if (val!=null) {
            final int mode = val.intValue();
            return SliceMode.fromIndex(mode);
        }
        // Unlike the render mode, an unset slice mode returns SLICE_NORMAL without writing it.
        return SliceMode.SLICE_NORMAL;
    }
    //--------------------------------------------------------------------------
    public void setViewAttrib(int attrib,double val) {
        m_viewAttribs.put(attrib, val);
    }
    //--------------------------------------------------------------------------
    public Double getViewAttrib(int attrib) {
        if (m_viewAttribs.containsKey(attrib)) return m_viewAttribs.get(attrib);
        return null;
    }
    //--------------------------------------------------------------------------
    public boolean isRendModeOn(RenderMode mode) {
        // This may store the default render mode as a side effect of getRenderMode.
        final RenderMode currentMode = getRenderMode();
        return currentMode==mode;
    }
    //--------------------------------------------------------------------------
    public boolean renderingIsEqual(SliceViewOptions optsToCompare) {

        for (int attribId : RENDERING_SLICEVIEWOPTS) {
            // Objects.equals treats an id missing on both sides as equal, and optsToCompare must
            // be non-null.
            if (!Objects.equals(getViewAttrib(attribId), optsToCompare.getViewAttrib(attribId))) return false;
        }        
        return true;
    }
    //-------------------------------------------------------------------------------------------------
    public void clearViewAttribs()  {
        for (int attribId : SLICEVIEWOPTS)  {
            clear(attribId);
        }
    }
    //-------------------------------------------------------------------------------------------------
    public boolean hasAttribs() {
        return !m_viewAttribs.isEmpty();
    }
    //-------------------------------------------------------------------------------------------------
    public void clear(int attribId)  {
        m_viewAttribs.remove(attribId);
    }
    //-------------------------------------------------------------------------------------------------
    public void clear() {
        m_viewAttribs.clear();
    }
    //-------------------------------------------------------------------------------------------------
    @Override
    public String toString() {
        // Entries come in HashMap order with a trailing comma.
        String str="SliceViewOptions:";
        for (Map.Entry<Integer, Double> entry : m_viewAttribs.entrySet()) { 
            Integer key = entry.getKey();
            Double value = entry.getValue();
            str+="["+key+"="+value+"],";
        }
        return str;
    }
    //---------------------------------------------------------------
    public boolean isEqual(SliceViewOptions opts) {     
        HashMap<Integer, Double> diff;
        // Equality needs both one-sided diffs to be empty, and opts must be non-null for the
        // second call.
        diff = getAttribsDifferentFromThis(opts);
        if (diff.isEmpty()) {
            diff = opts.getAttribsDifferentFromThis(this);
            if (diff.isEmpty()) {
                return true;
            }
        }
        return false;
    }
    //---------------------------------------------------------------
    public void setViewOptions(SliceViewOptions opts) {   
        
        // Merges the argument's entries into this object where they differ or are missing, and
        // keeps keys found only here. For example, this {48=1.0, 49=2.0} merged with {48=3.0}
        // becomes {48=3.0, 49=2.0}.
        HashMap<Integer, Double> diffList = new HashMap<Integer, Double>();
        HashMap<Integer, Double> compList = opts.m_viewAttribs;
        for (Map.Entry<Integer, Double> entry : compList.entrySet()) {  
            Integer key = entry.getKey();
            Double value = entry.getValue();
            if (value!=null) {
                Double compValue = m_viewAttribs.get(key);
                if (compValue!=null) {
                    if (!value.equals(compValue)) diffList.put(key, value);
                } else diffList.put(key, value);
            }
        }
        // The collected differences are written only after the scan of the argument's map has
        // finished.
        for (Map.Entry<Integer, Double> entry : diffList.entrySet()) {  
            Integer key = entry.getKey();
            Double value = entry.getValue();
            m_viewAttribs.put(key, value);
        }
    }    
    //---------------------------------------------------------------
}
