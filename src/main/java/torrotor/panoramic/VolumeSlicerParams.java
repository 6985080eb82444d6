/*
 * Bundles what one slicing and rendering pass needs: slicer, image and renderer options, the
 * panoramic point list, a stop handle, data and slice buffers, and the render mode fields. equals
 * treats two instances as the same job when the buffers and point list are the identical objects,
 * the mode fields match and the three option objects report isEqual. toString summarizes buffer
 * sizes rather than contents.
 */
package torrotor.panoramic;

import java.util.ArrayList;

import torrotor.renderer.RendererRendParams;
import torrotor.ui.SimpleStoppable;
import torrotor.ui.SliceViewOptions;

import sellemex.math.RxVector3;

public class VolumeSlicerParams {

    // slicer
    VolumeSlicerOptions m_slicerOpts;
    SliceViewOptions m_ImageOpts;
    RendererRendParams m_RendOpts;
    ArrayList<RxVector3[]> m_panPnts;
    SimpleStoppable m_Stop;

    short[][] m_data;
    short[][] m_SliceBuffer;

    // renderer
    public int m_RendMode;
    public int m_RendModeParam1;
    public boolean m_MAPMode;
    
    public VolumeSlicerParams(VolumeSlicerOptions slicerOpts) {
        // Stores the options object as given, without cloning, so later changes to it show through
        // here.
        m_slicerOpts = slicerOpts;
    }
    
    /**
     * Drops every reference but leaves the render mode fields unchanged.
     */
    public void clear() {
        m_slicerOpts = null;
        m_ImageOpts = null;
        m_RendOpts = null;
        m_panPnts = null;
        m_Stop = null;
        m_data = null;
        m_SliceBuffer = null;
    }

    @Override
    public String toString() {

        String s1, s2;
        if (m_data == null) {
            s1 = " m_data=null";
        } else {
            // A non-null buffer needs at least one row, since its width is read from row 0.
            s1 = "m_data[" + m_data.length + "," + m_data[0].length + "]";
        }
        if (m_SliceBuffer == null) {
            s2 = " m_SliceBuffer=null";
        } else {
            s2 = "m_SliceBuffer[" + m_SliceBuffer.length + "," + m_SliceBuffer[0].length + "]";
        }

        String s = String.format("VolumeSlicerParams m_slicerOpts: " + m_slicerOpts + ", m_ImageOpts: " + m_ImageOpts + ", m_RendOpts: " + m_RendOpts + " m_panPnts: " + (m_panPnts == null ? "null" : m_panPnts.size()) + s1 + "," + s2);

        return s;
    }
    
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof VolumeSlicerParams)) {
            return false;
        }
        VolumeSlicerParams ot = (VolumeSlicerParams)o;
        // Buffers and points compare by reference, so equal contents held in different arrays make
        // instances unequal. These cheap checks run before the option comparisons, which need
        // non-null options on this instance.
        if (this.m_data != ot.m_data) {
            return false;
        }
        if (this.m_SliceBuffer != ot.m_SliceBuffer) {
            return false;
        }
        if (this.m_RendMode != ot.m_RendMode) {
            return false;
        }
        if (this.m_RendModeParam1 != ot.m_RendModeParam1) {
            return false;
        }
        if (this.m_MAPMode != ot.m_MAPMode) {
            return false;
        }
        if (this.m_panPnts != ot.m_panPnts) {
            return false;
        }
        if (!this.m_RendOpts.isEqual(ot.m_RendOpts, true)) {
            return false;
        }
        if (!this.m_ImageOpts.isEqual(ot.m_ImageOpts)) {
            return false;
        }
        if (!this.m_slicerOpts.isEqual(ot.m_slicerOpts)) {
            return false;
        }
        return true;
    }
}
