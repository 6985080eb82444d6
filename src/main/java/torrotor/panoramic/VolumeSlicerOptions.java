/*
 * What a panoramic slice is sampled with: the sample size, the z range, the thickness across the
 * curve, the slice index and pixel size, and the flags for interpolation, half data, 16-bit output
 * and invalid (to be sampled anew) data. Cached results are reused when their options are good
 * enough for a request.
 */
package torrotor.panoramic;

public class VolumeSlicerOptions {

    public int m_Width;
    public int m_Height;
    public int m_MinZ;
    public int m_MaxZ;
    public int m_Thickness = 1;
    public int m_Slice;
    public double m_PixelSize_mm = 1d;
    public boolean m_interpolate = true;
    public boolean m_halfData = false;
    public boolean m_getShorts = false;
    public boolean m_dataInvalid = false;

    @Override
    public VolumeSlicerOptions clone() {
        VolumeSlicerOptions o = new VolumeSlicerOptions();
        o.m_Width = m_Width;
        o.m_Height = m_Height;
        o.m_MinZ = m_MinZ;
        o.m_MaxZ = m_MaxZ;
        o.m_Thickness = m_Thickness;
        o.m_Slice = m_Slice;
        o.m_PixelSize_mm = m_PixelSize_mm;
        o.m_interpolate = m_interpolate;
        o.m_halfData = m_halfData;
        o.m_getShorts = m_getShorts;
        o.m_dataInvalid = m_dataInvalid;
        return o;
    }

    /**
     * True when every option is the same.
     */
    public boolean isEqual(VolumeSlicerOptions o) {
        return o != null && isGood(o) && m_interpolate == o.m_interpolate && m_dataInvalid == o.m_dataInvalid;
    }

    /**
     * True when data sampled with these options can serve a request with the given options:
     * same geometry and output form, and interpolated data also serves a preview request.
     */
    public boolean isGood(VolumeSlicerOptions requested) {
        if (requested == null) {
            return false;
        }
        return m_Width == requested.m_Width && m_Height == requested.m_Height
                && m_MinZ == requested.m_MinZ && m_MaxZ == requested.m_MaxZ
                && m_Thickness == requested.m_Thickness && m_Slice == requested.m_Slice
                && m_PixelSize_mm == requested.m_PixelSize_mm
                && m_halfData == requested.m_halfData && m_getShorts == requested.m_getShorts
                && (m_interpolate || !requested.m_interpolate);
    }

    @Override
    public String toString() {
        return String.format("VolumeSlicerOptions[%dx%d z %d..%d thick %d slice %d px %.3f interp %b]", m_Width, m_Height,
                m_MinZ, m_MaxZ, m_Thickness, m_Slice, m_PixelSize_mm, m_interpolate);
    }
}
