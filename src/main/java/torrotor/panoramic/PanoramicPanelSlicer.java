/*
 * Turns volume data sampled along a panoramic curve into slice images, either as flat pixel images
 * or through a ray-tracing renderer. doSlice picks one of four data producers from the slice mode
 * and the render mode. Each producer first asks the cache and the per-type buffers for matching
 * data, then samples new data through ImageController, PanoramicAutofocus or VolumeSlicer. The
 * data is then turned into a BufferedImage and handed to the observer. The sharpen buffer, the
 * last sharpen level and the lookup tables are shared mutable state, so a data step must run
 * before its image step. regenerateAsync feeds requests to a single worker SlicerThread that calls
 * doSlice, and regenerateSync calls doSlice directly.
 */
package torrotor.panoramic;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.Timer;

import torrotor.module.ImageController;
import torrotor.panoramic.VolumeSliceData.VolumeSliceDataType;
import torrotor.renderer.PanoramaRenderer;
import torrotor.renderer.RendererPanelRT;
import torrotor.renderer.RendererRendParams;
import torrotor.ui.RenderMode;
import torrotor.ui.SimpleStoppable;
import torrotor.ui.SliceSharpen;
import torrotor.ui.SliceViewOptions;
import torrotor.ui.VoxelCube;

import ralradex.tools.RxLogWriter;

import sellemex.math.RxVector3;
import sellemex.tools.ImageTools;
import sellemex.tools.TextureImageTools;

/**
 * 
 * Used to generate slice images.
 * 
 */
public class PanoramicPanelSlicer
{
    /**
     * Receives every finished image through setLastImage from doSlice. It is dereferenced without
     * a null check, so setObserver must run before the first slice completes.
     */
    private PanoramicPanelSlicerObserver m_Observer;

    /**
     * Supplies the spline geometry and the autofocus surfaces, plus the panoramic sharpen,
     * noise-reduction and auto-levels switches read throughout this class.
     */
    private SliceModelPanoramic m_SliceController;

    /**
     * Supplies the volume size and voxel data, panoramic pixel sampling, the sharpen level,
     * window, level and gamma, and the RGB lookup table.
     */
    private ImageController m_ImageController;

    /**
     * Optional cache consulted before the per-type fields below. While it is null, those four
     * fields are the only stored results.
     */
    protected SliceCache m_sliceCache = null;

    /**
     * Latest SLICE-type result. setSliceBuffer replaces it and clearSliceBuffer calls clear() on
     * it before dropping it.
     */
    private VolumeSliceData m_VolSliceBuffer;

    /**
     * Latest AUTOFOCUS-type result, kept the same way as the SLICE buffer.
     */
    private VolumeSliceData m_VolAutofocusBuffer;

    /**
     * Latest RENDERED-type result. RENDERED_PREVIEW data has no field of its own, so it can only
     * come back through m_sliceCache.
     */
    private VolumeSliceData m_VolRenderedBuffer;

    /**
     * Latest RENDERED_AUTOFOCUS result. It is also dropped whenever the RENDERED buffer is
     * cleared, because that switch case falls through.
     */
    private VolumeSliceData m_VolRenderedAutofocusBuffer;

    /**
     * Builds autofocus images. The size of the last image built is read back from it after each
     * build.
     */
    protected PanoramicAutofocus m_panAutofocus = null;

    protected PanoramaRenderer m_Renderer = null;

    /**
     * Fair semaphore with a single permit. A worker thread holds it for its whole lifetime, so a
     * newly started worker blocks until the previous one releases it.
     */
    private Semaphore m_RegenBusy = new Semaphore(1, true);

    /**
     * The data array most recently turned into an image. Every clearSliceBuffer call sets it to
     * null, whatever the type.
     */
    private short[] m_SliceBuffer;

    /**
     * Working copy of the slice samples. Noise reduction and sharpening write into it, and the
     * final image is built from this array rather than from data.m_Data.
     */
    private short[] m_SharpenBuffer;

    /**
     * Sharpen level last applied by sharpenSlice. Integer.MIN_VALUE means no level has been
     * applied yet, and it is reset whenever the buffer contents are replaced.
     */
    private int m_LastSharpen = Integer.MIN_VALUE;

    /**
     * Tag added to log messages and passed on to the worker thread's id.
     */
    private String m_Id;

    /**
     * Request queue shared with the worker thread. regenerateAsync clears it before each offer, so
     * it holds at most the newest request.
     */
    BlockingQueue<VolumeSlicerParams> m_Queue = new LinkedBlockingQueue<VolumeSlicerParams>();

    /**
     * Auto-levels table with 32768 entries, filled only by createAutoLevelsLookup. It stays null
     * until that method has run once.
     */
    private short[] m_LookupTable;

    /**
     * ARGB table with 32768 entries: grey levels for indexes 0..4095 and white above that. It is
     * reused and refilled on each auto-levels build.
     */
    private int[] m_RGBLookupTable;

    // =========================================================================
    // =========================================================================
    // PUBLIC METHODS
    // =========================================================================
    // =========================================================================

    /**
     * 
     * Creates a new instance of this class.
     * 
     * @param sliceController
     * @param imageController
     * 
     */

    public PanoramicPanelSlicer(SliceModelPanoramic sliceController,
            ImageController imageController)
    {
        m_SliceController = sliceController;
        m_ImageController = imageController;

        // The autofocus helper shares the same slice and image controllers, so its surfaces match
        // those used by the other producers.
        m_panAutofocus = new PanoramicAutofocus(m_SliceController,
                imageController);
        m_Renderer = new PanoramaRenderer();

        // Presets are loaded up front because getRenderImagePreset indexes into them before any
        // render has run.
        m_Renderer.loadRendPresets();

    }

    // =========================================================================
    public void setId(String id)
    {
        m_Id = id;
    }

    // =========================================================================
    public void setObserver(PanoramicPanelSlicerObserver observer)
    {
        m_Observer = observer;
    }

    // =========================================================================
    /**
     * 
     * This method slices the dataset and returns the data.
     * 
     * @param params
     * 
     * @return VolumeSliceData
     */
    public VolumeSliceData getSliceAsData(VolumeSlicerParams params)
    {
        // Without curve points nothing can be sampled, so the method returns before touching the
        // cache or the buffers.
        if (params.m_panPnts == null) return null;

        long startTime = System.currentTimeMillis();

        VolumeSlicerOptions slicerOpt = params.m_slicerOpts;
        ArrayList<RxVector3[]> points = params.m_panPnts;
        boolean bInterpolate = slicerOpt.m_interpolate;

        // In MAP mode each curve point gives two columns and each z step gives two rows. For
        // example, 300 points over z 0..200 yield 600×400 samples instead of 300×200.
        int width = params.m_MAPMode ? points.size() * 2 : points.size();
        int height = (slicerOpt.m_MaxZ - slicerOpt.m_MinZ)
                * (params.m_MAPMode ? 2 : 1);

        int minZ = slicerOpt.m_MinZ;
        int maxZ = slicerOpt.m_MaxZ;
        int panThickness = slicerOpt.m_Thickness;

        VolumeSliceData data = null;

        // m_dataInvalid forces a fresh sample even when a stored buffer would match the options.
        if (!params.m_slicerOpts.m_dataInvalid)
        {
            VolumeSliceData dataCached;

            if (params.m_MAPMode)
            {
                // MAP-mode results are looked up with doubled width and height. The clone keeps
                // the caller's options unchanged.
                VolumeSlicerOptions slicerOptT = slicerOpt.clone();
                slicerOptT.m_Width *= 2;
                slicerOptT.m_Height *= 2;
                dataCached = getSliceBufferCached(slicerOptT,
                        VolumeSliceDataType.SLICE);
            }
            else
            {
                dataCached = getSliceBufferCached(slicerOpt,
                        VolumeSliceDataType.SLICE);
            }

            // A stored entry whose array has been released counts as a miss, so the slice is
            // sampled again.
            if (dataCached != null && dataCached.m_Data != null)
                return dataCached;
        }

        // The previous SLICE buffer is released before the new one is built. This also sets
        // m_SliceBuffer to null.
        clearSliceBuffer(VolumeSliceDataType.SLICE);

        // The options are copied from slicerOpt, but width and height are overwritten with the
        // sample dimensions computed above.
        data = new VolumeSliceData(slicerOpt);
        data.m_Type = VolumeSliceData.VolumeSliceDataType.SLICE;
        data.m_Options.m_Width = width;
        data.m_Options.m_Height = height;
        // Gives a zeroed array of width×height samples, reusing the existing array only when its
        // length already matches.
        data.m_Data = clearArray(data.m_Data, width * height);

        long startTime2 = System.currentTimeMillis();
        // The controller fills data.m_Data in place with one column per curve point (two in MAP
        // mode).
        m_ImageController.getPanoramicPixels(points, true, minZ, maxZ,
                panThickness, bInterpolate, params.m_RendMode,
                params.m_RendModeParam1, data.m_Data, params.m_MAPMode);

        RxLogWriter.LOG
                .debug("    getSliceAsData  getPanoramicPixels done in "
                        + ((System.currentTimeMillis() - startTime2) / 1000.)
                        + " sec \n");

        if (data.m_Data == null)
        {
            RxLogWriter.LOG.debug("[" + m_Id
                    + "] getPanoramicPixels ret null");
            m_SharpenBuffer = null;
            return null;
        }

        // clip data
        for (int i = 0; i < data.m_Data.length; i++)
        {
            // Clamps every sample to 0..4095 so the later histogram and lookup tables, which are
            // indexed by sample value, stay within their 4096 grey entries.
            if (data.m_Data[i] < 0) data.m_Data[i] = 0;
            if (data.m_Data[i] > 4095) data.m_Data[i] = 4095;
        }

        // The pixels are new, so any remembered sharpen level no longer applies.
        m_LastSharpen = Integer.MIN_VALUE;
        // m_SharpenBuffer becomes an exact copy, which the noise filter uses as its second buffer.
        m_SharpenBuffer = clearArray(m_SharpenBuffer, width * height);
        System.arraycopy(data.m_Data, 0, m_SharpenBuffer, 0,
                m_SharpenBuffer.length);
        // Returns the same array, averaged with the filtered copy when panoramic noise reduction
        // is on.
        data.m_Data = getNoiseReductionImage(data.m_Data, m_SharpenBuffer,
                width, height);

        // Stores the result both in the cache and as the current SLICE buffer.
        setSliceBuffer(data);

        RxLogWriter.LOG.debug("getSliceAsData  done in "
                + ((System.currentTimeMillis() - startTime) / 1000.)
                + " sec \n");

        return data;
    }

    // =========================================================================
    /**
     * 
     * This method return the autofocus slice as data.
     * 
     * 
     * 
     * @param params
     * 
     * @return VolumeSliceData
     */
    public VolumeSliceData getSliceAsDataAutofocus(VolumeSlicerParams params)
    {
        VolumeSlicerOptions slicerOpt = params.m_slicerOpts;
        VolumeSlicerOptions focusSliceOpts = slicerOpt.clone();

        // Same cache shortcut as getSliceAsData, keyed by the AUTOFOCUS type and not forced when
        // m_dataInvalid is set.
        if (!params.m_slicerOpts.m_dataInvalid)
        {

            VolumeSliceData dataCached = getSliceBufferCached(slicerOpt,
                    VolumeSliceDataType.AUTOFOCUS);

            if (dataCached == null || dataCached.m_Data == null)
            {

            }
            else
            {
                return dataCached; // found cached data
            }
        }

        clearSliceBuffer(VolumeSliceDataType.AUTOFOCUS);

        // The thickness goes to the autofocus helper as a double, unlike the integer used by the
        // flat slicer.
        int minZ = focusSliceOpts.m_MinZ;
        int maxZ = focusSliceOpts.m_MaxZ;
        double panThickness = focusSliceOpts.m_Thickness;

        VolumeSliceData data = new VolumeSliceData(focusSliceOpts);
        data.m_Type = VolumeSliceData.VolumeSliceDataType.AUTOFOCUS;

        RxLogWriter.LOG.debug("[" + m_Id
                + "] Autofocusmode: on, getPanoramicAutofocusImage()");

        // Surfaces for the chosen slice index are taken from the spline, and the rotated set is
        // derived from that same list.
        ArrayList<ArrayList<RxVector3[]>> pointsVec3Spline3D = this.m_SliceController
                .getVec3Spline3D(focusSliceOpts.m_Slice);
        ArrayList<ArrayList<RxVector3[]>> pointsRendRotated = this.m_SliceController
                .getRendRotatedVec3Spline3D(pointsVec3Spline3D);

        data.m_Data = this.m_panAutofocus.getPanoramicAutofocusImage(
                pointsVec3Spline3D, pointsRendRotated, minZ, maxZ,
                panThickness, true);

        // The image size is only known after getPanoramicAutofocusImage has run, so it is read
        // back afterwards.
        int[] size = this.m_panAutofocus.getPanoramicAutofocusImageSize();
        int width = size[0];
        int height = size[1];

        // On failure nothing is stored and the sharpen copy is dropped.
        if (data.m_Data == null)
        {
            RxLogWriter.LOG.debug("[" + m_Id + "] m_SliceBuffer is null");
            m_SharpenBuffer = null;
            return null;
        }

        m_LastSharpen = Integer.MIN_VALUE;
        m_SharpenBuffer = clearArray(m_SharpenBuffer, width * height);
        System.arraycopy(data.m_Data, 0, m_SharpenBuffer, 0,
                m_SharpenBuffer.length);
        data.m_Data = getNoiseReductionImage(data.m_Data, m_SharpenBuffer,
                width, height);

        // Autofocus data is sharpened here when panoramic sharpen is on. getSliceAsImage then
        // recopies data.m_Data before making its own pass.
        if (m_SliceController.getPanoramicSharpen())
        {
            SliceSharpen.sharpenSliceFull(data.m_Data, m_SharpenBuffer, width,
                    height);
        }

        // Width and height are set only now because they come from the autofocus helper, not from
        // the options.
        data.m_Options.m_Width = width;
        data.m_Options.m_Height = height;
        setSliceBuffer(data);

        RxLogWriter.LOG
                .debug(" getSliceAsDataRendered - data.m_Options.m_Height"
                        + data.m_Options.m_Height);

        return data;
    }

    // =========================================================================
    /**
     * 
     * This method return the rendered slice as data.
     * 
     * 
     * 
     * @param params
     * 
     * @return VolumeSliceData
     */
    public VolumeSliceData getSliceAsDataRendered(VolumeSlicerParams params)
    {
        VolumeSlicerOptions slicerOpt = params.m_slicerOpts;
        VolumeSlicerOptions focusSliceOpts = slicerOpt.clone();

        // The interpolate flag decides between a full RENDERED result and a RENDERED_PREVIEW
        // result, so the two are cached and cleared separately.
        VolumeSliceDataType sliceType = focusSliceOpts.m_interpolate ? VolumeSliceDataType.RENDERED
                : VolumeSliceDataType.RENDERED_PREVIEW;

        VolumeSliceData dataCached = null;

        dataCached = getSliceBufferCached(slicerOpt, sliceType);

        // Rendered samples live in m_Data2, so an entry without it is a miss. The caller's own
        // options are then marked invalid.
        if (slicerOpt.m_dataInvalid || dataCached == null
                || dataCached.m_Data2 == null)
        {
            slicerOpt.m_dataInvalid = true;
            RxLogWriter.LOG.debug("[" + m_Id
                    + "]    PanoramicPanel - fetching new PanoramicSliceBuffer");
        }
        else
        {
            RxLogWriter.LOG.debug("");
            // A cached hit is returned marked as valid data.
            dataCached.m_Options.m_dataInvalid = false;
            return dataCached;
        }

        clearSliceBuffer(sliceType);

        dataCached = new VolumeSliceData(focusSliceOpts);
        dataCached.m_Type = sliceType;
        // Newly sampled data keeps the invalid flag, which getSliceAsImageRend tests.
        dataCached.m_Options.m_dataInvalid = true;

        // m_Data2 has panHeight rows and points×thickness columns. For example, z 50..250, 400
        // points and thickness 10 give 200×4000.
        int panHeight = params.m_slicerOpts.m_MaxZ
                - params.m_slicerOpts.m_MinZ;
        int panWidth = params.m_panPnts.size() * params.m_slicerOpts.m_Thickness;

        dataCached.m_Data2 = clearArray(dataCached.m_Data2, panHeight, panWidth);

        // VolumeSlicer fills m_Data2 in place from the raw volume and checks params.m_Stop, so it
        // can end before filling everything.
        VolumeSlicer.getPanoramicPixelsForRender(params.m_panPnts,
                m_ImageController.getSizeX(), m_ImageController.getSizeY(),
                m_ImageController.getSizeZ(), focusSliceOpts.m_Thickness,
                focusSliceOpts.m_MinZ, focusSliceOpts.m_MaxZ,
                m_ImageController.getData(), // returns 3D VolumeData image data
                dataCached.m_Data2, params.m_Stop); // array to be written

        // Only a run that was not stopped is stored; a stopped result is still returned, but
        // uncached.
        if (params.m_Stop.isRun()) setSliceBuffer(dataCached);

        // New render data invalidates the remembered sharpen level.
        m_LastSharpen = Integer.MIN_VALUE;

        return dataCached;
    }

    // =========================================================================
    /**
     * 
     * This method return the rendered autofocus slice as data.
     * 
     * 
     * 
     * @param params
     * 
     * @return VolumeSliceData
     */
    public VolumeSliceData getSliceAsDataRenderedAutofocus(
            VolumeSlicerParams params)
    {
        VolumeSlicerOptions slicerOpt = params.m_slicerOpts;
        VolumeSlicerOptions focusSliceOpts = slicerOpt.clone();

        VolumeSliceDataType sliceType = VolumeSliceDataType.RENDERED_AUTOFOCUS;

        VolumeSliceData dataCached = null;

        dataCached = getSliceBufferCached(slicerOpt, sliceType);

        if (slicerOpt.m_dataInvalid || dataCached == null
                || dataCached.m_Data2 == null)
        {
            slicerOpt.m_dataInvalid = true;
            RxLogWriter.LOG.debug("[" + m_Id
                    + "]    PanoramicPanel - fetching new PanoramicSliceBuffer");
        }
        else
        {
            RxLogWriter.LOG.debug("");
            dataCached.m_Options.m_dataInvalid = false;
            return dataCached;
        }

        clearSliceBuffer(sliceType);

        dataCached = new VolumeSliceData(focusSliceOpts);
        dataCached.m_Type = sliceType;
        dataCached.m_Options.m_dataInvalid = true;

        // A list of surfaces, one curve per list entry, from the slice controller.
        ArrayList<ArrayList<RxVector3[]>> points = m_SliceController
                .getPanoramicAutofocusSurface();

        int panHeight = params.m_slicerOpts.m_MaxZ
                - params.m_slicerOpts.m_MinZ;
        int panWidth = params.m_panPnts.size() * params.m_slicerOpts.m_Thickness;

        dataCached.m_Data2 = clearArray(dataCached.m_Data2, panHeight, panWidth);

        for (int i = 0; i < points.size(); i++)
        {
            ArrayList list = points.get(i);
        }
        // the middle surface is replaced by the current panoramic curve
        points.set(points.size() / 2, params.m_panPnts);
        // Only the middle surface is sampled, index size/2, for example 2 of 5. The line above
        // puts the caller's curve there, so the list must not be empty. This result is not passed
        // to setSliceBuffer.
        VolumeSlicer.getPanoramicPixelsForRender(
                points.get(points.size() / 2),
                m_ImageController.getSizeX(), m_ImageController.getSizeY(),
                m_ImageController.getSizeZ(), focusSliceOpts.m_Thickness,
                focusSliceOpts.m_MinZ, focusSliceOpts.m_MaxZ,
                m_ImageController.getData(), // returns 3D VolumeData image data
                dataCached.m_Data2, params.m_Stop); // array to be written

        m_LastSharpen = Integer.MIN_VALUE;

        return dataCached;
    }

    // =========================================================================
    /**
     * 
     * This method returns the slice as image.
     * 
     * 
     * 
     * @param data
     * @param params
     * 
     * @return BufferedImage
     */
    public BufferedImage getSliceAsImage(VolumeSliceData data,
            VolumeSlicerParams params)
    {
        SliceViewOptions viewOpts = params.m_ImageOpts;
        BufferedImage retImage = null;

        // Image output needs sample data, view options and a positive size. Any gap yields null
        // instead of an image.
        if (data == null || viewOpts == null || data.m_Data == null
                || data.m_Options == null
                || (data.m_Options.m_Height <= 0 || data.m_Options.m_Width <= 0))
        {
            RxLogWriter.LOG.debug("image requested but cannot generate");

            return null;
        }

        long startTime = System.currentTimeMillis();

        int height = data.m_Options.m_Height;
        int width = data.m_Options.m_Width;
        int sharpnessVal = 0;

        // Each call starts from an unsharpened copy of data.m_Data, so the remembered sharpen
        // level is reset to force a new pass.
        m_LastSharpen = Integer.MIN_VALUE;
        m_SharpenBuffer = clearArray(m_SharpenBuffer, width * height);
        System.arraycopy(data.m_Data, 0, m_SharpenBuffer, 0,
                m_SharpenBuffer.length);

        // Only interpolated data outside MAP mode is sharpened on the samples. MAP mode is
        // sharpened on the finished image, and preview data is not sharpened at all.
        if (data.m_Options.m_interpolate)
        {
            if(!params.m_MAPMode) {
	            if (m_SliceController.getPanoramicSharpen())
	            {
	                RxLogWriter.LOG
	                        .debug("PP:getSliceAsImage() SliceSharpen.sharpenSliceFull: "
	                                + data.m_Data.length
	                                + ":"
	                                + m_SharpenBuffer.length
	                                + ":W:"
	                                + width + ":H:" + height);
	
	                SliceSharpen.sharpenSliceFull(data.m_Data, m_SharpenBuffer,
	                        width, height);
	            }
	            else
	            {
	                // The sharpen level comes from the image controller owned by the slice
	                // controller.
	                sharpnessVal = m_SliceController.m_ImageController.getSharpen();
	
	                if (m_LastSharpen != sharpnessVal)
	                {
	                    RxLogWriter.LOG
	                            .debug("PP:getSliceAsImage SliceSharpen.sharpenSlice val:"
	                                    + sharpnessVal);
	                    SliceSharpen.sharpenSlice(sharpnessVal, data.m_Data,
	                            m_SharpenBuffer, width, height);
	                    m_LastSharpen = sharpnessVal;
	                }
	                else
	                {
	                    RxLogWriter.LOG
	                            .debug("PP:getSliceAsImage already sharpened val:"
	                                    + sharpnessVal);
	                }
	            }
            }
        }
        else
        {
            RxLogWriter.LOG.debug("preview Mode, skip sharpening");
        }

        // Only the upper half of the rows is imaged, rounded up. For example, 401 rows become
        // (int)(200.5 + 0.5) = 201.
        if (data.m_Options.m_halfData)
        {
            height = (int) (height / 2. + 0.5);
            RxLogWriter.LOG.debug("PP::getSliceAsImage - HALF DATA!");
        }

        // m_getShorts selects a 12-bit grayscale image; otherwise samples are mapped to ARGB
        // through a lookup table.
        if (data.m_Options.m_getShorts)
        {
            retImage = createBufferedImage16(m_SharpenBuffer, width, height);
            // In MAP mode the whole image is sharpened with the controller's sharpen level and a
            // factor of 1.0.
            if(params.m_MAPMode)
            	retImage = PanoramaRenderer.sharpenImage(retImage, m_SliceController.m_ImageController.getSharpen(), 1.0);
            
        }
        else
        {
            retImage = createBufferedImage24(m_SharpenBuffer, width, height);
            if(params.m_MAPMode)
            	retImage = PanoramaRenderer.sharpenImage(retImage, m_SliceController.m_ImageController.getSharpen(), 1.0);
        }

        // Records which data array produced the current image for getSliceBuffer().
        m_SliceBuffer = data.m_Data;
        data.m_Options.m_dataInvalid = false;

        RxLogWriter.LOG.debug("getSliceAsImage  done in "
                + ((System.currentTimeMillis() - startTime) / 1000.)
                + " sec \n");

        return retImage;
    }

    // =========================================================================
    /**
     * 
     * This method return the rendered slice as image.
     * 
     * 
     * 
     * @param data
     * 
     * @return BufferedImage
     */
    public BufferedImage getSliceAsImageRend(VolumeSliceData data,
            SliceViewOptions viewOpts, RendererRendParams rendOpts,
            SimpleStoppable stop)
    {
        BufferedImage retImage = null;

        // A stopped request returns null without rendering.
        if (stop.isRun())
        {

            // Both branches render anew through getRenderedImage and differ only in what they log.
            if (m_Renderer.isInitDone()
                    && data.m_Type != VolumeSliceDataType.RENDERED_PREVIEW
                    && !data.m_Options.m_dataInvalid)
            {   // only update 3D image thru new render params (brightness etc)
                RxLogWriter.LOG.debug("[" + m_Id
                        + "] PanoramicRenderer - UPDATE ");

                retImage = getRenderedImage(data, viewOpts, rendOpts, stop); // dont't call getUpdatedRenderedImage()
            }
            else
            {   // render a new image
                RxLogWriter.LOG.debug("[" + m_Id
                        + "] PanoramicRenderer - RENDER");

                retImage = getRenderedImage(data, viewOpts, rendOpts, stop);

            }

        }

        return retImage;
    }

    // =========================================================================
    /**
     * This method adds a slice to the slice cache.
     * 
     * 
     */
    public void addCachedSlice(VolumeSliceData data)
    {

        // With no cache set, the result is kept only in the per-type field.
        if (m_sliceCache != null) m_sliceCache.addCachedSlice(data);

    }

    // =========================================================================
    /**
     * 
     * This method return cached sliced images.
     * 
     * 
     * 
     * @param slicerOpt
     * @param type
     * 
     * @return VolumeSliceData
     */
    public VolumeSliceData getCachedSlice(VolumeSlicerOptions slicerOpt,
            VolumeSliceDataType type)
    {
        if (m_sliceCache != null)
            return m_sliceCache.getCachedSlice(slicerOpt, type);
        else
            return null;
    }

    // =========================================================================
    /**
     * 
     * This method return the slice buffer.
     * 
     * 
     * 
     * @param slicerOpt
     * @param type
     * 
     * @return VolumeSliceData
     */
    public VolumeSliceData getSliceBuffer(VolumeSlicerOptions slicerOpt,
            VolumeSliceDataType type)
    {
        VolumeSliceData data;

        // The cache takes precedence over the per-type fields.
        data = getCachedSlice(slicerOpt, type); // returns the VolumeSliceData
                                                // from cache (m_sliceCache)

        if (data != null)
        {
            return data;
        }

        // RENDERED_PREVIEW has no case here, so outside the cache it resolves to null.
        switch (type)
        {
            case SLICE:
                return m_VolSliceBuffer;
            case AUTOFOCUS:
                return m_VolAutofocusBuffer;
            case RENDERED:
                return m_VolRenderedBuffer;
            case RENDERED_AUTOFOCUS:
                return m_VolRenderedAutofocusBuffer;
        }

        return null;
    }

    // =========================================================================
    /**
     * 
     * This method return the cached slice buffer.
     * 
     * 
     * 
     * @param slicerOpt
     * @param type
     * 
     * @return VolumeSliceData
     */
    public VolumeSliceData getSliceBufferCached(VolumeSlicerOptions slicerOpt,
            VolumeSliceDataType type)
    {
        VolumeSliceData dataCached;
        dataCached = getSliceBuffer(slicerOpt, type);

        // Check if cached version is good enough
        if (dataCached != null && dataCached.m_Options.isGood(slicerOpt))
        {
            return dataCached;
        }
        else
        {
            return null;
        }
    }

    // =========================================================================
    /**
     * 
     * This method sets the slice buffer.
     * 
     * 
     * 
     * @param data
     * 
     */
    public void setSliceBuffer(VolumeSliceData data)
    {
        // The new data goes into the cache first. Then the previous buffer of that type is
        // released and replaced.
        addCachedSlice(data);

        // For RENDERED this also releases the RENDERED_AUTOFOCUS buffer, through the fall-through
        // in clearSliceBuffer.
        clearSliceBuffer(data.m_Type);

        switch (data.m_Type)
        {
            case SLICE:
                m_VolSliceBuffer = data;
                return;
            case AUTOFOCUS:
                m_VolAutofocusBuffer = data;
                return;
            case RENDERED:
                m_VolRenderedBuffer = data;
                return;
            case RENDERED_AUTOFOCUS:
                m_VolRenderedAutofocusBuffer = data;
                return;
        }
    }

    // =========================================================================
    /**
     * 
     * This method clears the buffered slice data.
     * 
     * 
     * 
     * @param dataType
     * 
     */
    public void clearSliceBuffer(VolumeSliceDataType dataType)
    {
        // Dropped on every clear, because it may point into the data being released.
        m_SliceBuffer = null;

        switch (dataType)
        {
            case SLICE:
                if (m_VolSliceBuffer != null)
                {
                    m_VolSliceBuffer.clear();
                    m_VolSliceBuffer = null;

                }
                return;
            case AUTOFOCUS:
                if (m_VolAutofocusBuffer != null)
                {
                    m_VolAutofocusBuffer.clear();
                    m_VolAutofocusBuffer = null;

                }
                return;
            case RENDERED:
                if (m_VolRenderedBuffer != null)
                {
                    m_VolRenderedBuffer.clear();
                    m_VolRenderedBuffer = null;

                }
                // falls through: clearing RENDERED also clears RENDERED_AUTOFOCUS
            case RENDERED_AUTOFOCUS:
                if (m_VolRenderedAutofocusBuffer != null)
                {
                    m_VolRenderedAutofocusBuffer.clear();
                    m_VolRenderedAutofocusBuffer = null;
                }
                break;
        }
    }

    // ====================================================================
    /**
     * 
     * This method clears the render preset.
     * 
     * 
     */
    public void clearRenderPreset()
    {
        m_Renderer.loadRendPresets();
    }

    // ====================================================================
    /**
     * 
     * This method return the render preset.
     * 
     * 
     * 
     * @param viewOpts
     * 
     * @return RendererRendParams
     */
    public RendererRendParams getRenderImagePreset(SliceViewOptions viewOpts)
    {
        RendererRendParams rp = new RendererRendParams();
        RenderMode mode = viewOpts.getRenderMode();
        // The ordinal minus one selects the preset, so ordinal 1 maps to preset 0.
        int rendMode = mode.ordinal();
        rp.m_preset = m_Renderer.getPreset(rendMode - 1);
        rp.m_rendMode = rendMode;

        // read the params from viewOptions and write them to rp
        for (int id : SliceViewOptions.RENDERING_SLICEVIEWOPTS)
        {
            Double val = viewOpts.getViewAttrib(id);
            if (val == null) continue;
            if (val.isNaN() || val.isInfinite()) continue;
            // Double.MIN_VALUE is the smallest positive double, so zero and negative attributes
            // are skipped along with infinite ones.
            if (val <= Double.MIN_VALUE || val >= Double.MAX_VALUE) continue;

            switch (id) {
                case 48: // brightness
                    rp.m_preset.setBrightness(val.intValue());
                    break;
                case 49: // contrast
                    rp.m_preset.setContrast(val.intValue());
                    break;
                case 51: // threshold
                    rp.m_preset.setThreshold(val.intValue());
                    break;
                case 52: // transparency
                    rp.m_preset.setTransparency(val.intValue());
                    break;
                default:
                    break;
            }
        }

        return rp;
    }

    private void debugPanel(String message) {
        RxLogWriter.LOG.debug("[" + m_Id + "] PPSlicer :");
    }

    public BufferedImage getRenderedImage(VolumeSliceData data,
            SliceViewOptions viewOpts, RendererRendParams rendOpts,
            SimpleStoppable stop)
    {
        // Rendering state is reset before each full render so no earlier frame carries over.
        m_Renderer.resetRayTracingPanel();

        RendererRendParams rp = rendOpts;

        // The caller's rendOpts object is changed in place: pixel size and preview flag are
        // written into it.
        rp.m_pixelSize = data.m_Options.m_PixelSize_mm;
        rp.m_preview = (data.m_Type == VolumeSliceDataType.RENDERED_PREVIEW);

        // set the data, params and stoppable

        m_Renderer.setData(data.m_Data2);
        m_Renderer.setParams(rp);
        m_Renderer.setStoppable(stop);

        m_Renderer.render();

        String message = String
                .format(
                        "getRenderedImage (%d,%d,%d) pixelSize=%f, preview=%b,"
                                + " panWidth=%d rendMode=%d",
                        rp.m_panWidth, rp.m_panHeight, rp.m_panthickness,
                        rp.m_pixelSize, rp.m_preview, rp.m_panWidth,
                        rp.m_rendMode);

        RxLogWriter.LOG.debug("getRenderedImage: " + message);

        // Returns the image the renderer holds after render().
        return m_Renderer.getRenderedImage();
    }

    public double getRenderedImageScaleFactor()
    {
        return m_Renderer.getRenderedImageScaleFactor();
    }

    public BufferedImage getUpdatedRenderedImage(boolean preview,
            SliceViewOptions viewOpts, RendererRendParams rendOpts,
            SimpleStoppable stop)
    {

        // The data set by the last getRenderedImage stays in use; only the parameters change
        // before update().
        RendererRendParams rp = rendOpts;

        rp.m_preview = preview;

        m_Renderer.setParams(rp);

        // A null stop keeps the stoppable set by the previous render.
        if (stop != null) m_Renderer.setStoppable(stop);
        m_Renderer.update();

        return m_Renderer.getRenderedImage();
    }

    private short[] getNoiseReductionImage(short[] sliceBuffer,
            short[] sharpenBuffer, int width, int height)
    {
        // When noise reduction is off, the array is returned unchanged.
        if (m_SliceController.getPanoramicNoiseReduction())
        {
            // Filters between the slice array and its copy, both width×height samples.
            TextureImageTools.noiseFilterShort(sliceBuffer, sharpenBuffer,
                    width, height, 40, 3, 1);

            /** average sharpened image and noise reduced image * */
            int i = sliceBuffer.length;
            int v1 = 0;
            int v2 = 0;
            // Averages the two arrays per sample, read as unsigned. For example, 1000 and 1200
            // give 1100, stored back into sliceBuffer.
            while (i-- > 0)
            {
                v1 = sharpenBuffer[i] & 0xFFFF;
                v2 = sliceBuffer[i] & 0xFFFF;

                sliceBuffer[i] = (short) ((v1 + v2) / 2);
            }
        }
        return sliceBuffer;
    }

    // =========================================================================
    /**
     * 
     * This method preps the raw data and returns the final image as a 16 bit
     * grayscale BufferedImage. With auto levels on, the values are mapped
     * through the auto levels lookup table and a reverse LUT.
     * 
     * @param sliceBuffer
     * @param width
     * @param height
     * 
     * @return BufferedImage
     */
    private BufferedImage createBufferedImage16(short[] sliceBuffer, int width,
            int height)
    {
        short[] reverselut = null;

        // With auto levels on, window, level and gamma build a reverse table applied after the
        // auto-levels table.
        if (m_SliceController.getPanoramicAutoLevels())
        {
            reverselut = RendererPanelRT.createReverseLUT(
                    m_ImageController.getGammaValue(),
                    m_ImageController.getWindowValue(),
                    m_ImageController.getLevelValue());
        }

        // 12-bit grayscale image whose backing short array is filled directly.
        BufferedImage image = ImageTools.createGrayscaleImage(width, height, 12);
        short[] btsS = ImageTools.getArray16(image);

        int i = btsS.length;
        while (--i >= 0)
        {
            if (m_SliceController.getPanoramicAutoLevels())
            {
                // Each sample is mapped through the auto-levels table and then the reverse table.
                // m_LookupTable is filled only by createAutoLevelsLookup.
                btsS[i] = reverselut[m_LookupTable[sliceBuffer[i]]];
            }
            else
            {
                btsS[i] = sliceBuffer[i];
            }
        }

        // Writes the image size to standard output on every call.
        System.out.format("createBufferedImage16() image %dx%d\n", image.getWidth(), image.getHeight());
        return image;
    }

    // =========================================================================
    /**
     * 
     * This method creates an ARGB buffered image from the sliceBuffer, mapping
     * each value through the RGB lookup table.
     * 
     * 
     * 
     * @param sliceBuffer   (short value array)
     * @param width
     * @param height
     * 
     * @return BufferedImage
     */

    public BufferedImage createBufferedImage24(short[] sliceBuffer, int width,
            int height)
    {
        RxLogWriter.LOG.debug("PP:createBufferedImage24");

        int[] lookupTable = null;

        // Auto levels derive a fresh table from this buffer's own histogram; otherwise the
        // controller's RGB table is used.
        if (m_SliceController.getPanoramicAutoLevels())
        {
            lookupTable = createAutoLevelsLookup(sliceBuffer);
        }
        else
        {
            lookupTable = m_ImageController.getRGBLookupTable();
        }

        BufferedImage image = new BufferedImage(width, height,
                BufferedImage.TYPE_INT_ARGB);
        int[] bts = ImageTools.getArray24(image);
        int val;

        // Stops at the shorter of the two arrays, so a halved image height reads only the leading
        // samples.
        for (int i = 0; i < sliceBuffer.length && i < bts.length; i++)
        {
            val = sliceBuffer[i];
            // Masking reads each sample as unsigned, 0..65535.
            val = sliceBuffer[i] & 0xFFFF;

            if (val < 0){
                val = 0;
            }

            // Values at or beyond the last table index map to the last entry. With the 32768-entry
            // table, 40000 becomes 32767.
            if (val >= lookupTable.length - 1){
            	val = lookupTable.length - 1;
            }

            bts[i] = lookupTable[val];
        }

        return image;
    }

    private int[] createAutoLevelsLookup(short[] sliceBuffer)
    {
        // min and max are starting values; both are recomputed from the histogram below.
        int min = 1, max = 3000, c;
        double hw, gamma = 0.9;
        int[] counts = new int[4096];
        int tc = 0;

        // Histogram of samples no larger than 3000; tc counts only those samples.
        for (int i = 0; i < sliceBuffer.length; i++)
        {
            int p = sliceBuffer[i] & 0xFFFF;
            if (p <= max)
            {
                counts[p]++;
                tc++;
            }
        }
        c = 0;
        // highcut is the non-zero sample count divided by 5000. For example, 1,000,000 samples
        // give 200, and max moves down from 3000 until 200 samples lie at or above it, stopping at
        // 100 at the lowest.
        int highcut = (tc - counts[0]) / 5000;
        for (max = 3000; max > 100; max--)
        {
            c += counts[max];
            if (c >= highcut) break;
        }

        RxLogWriter.LOG.debug("MAX:" + max);

        c = 0;
        // lowcut uses a divisor of 1000, so 1,000,000 samples give 1000. min moves up from 1 until
        // 1000 samples lie at or below it.
        int lowcut = (tc - counts[0]) / 1000;
        for (min = 1; min < 3500; min++)
        {
            c += counts[min];
            if (c >= lowcut) break;
        }
        RxLogWriter.LOG.debug("MIN:" + min);

        // The gamma is the spread divided by 3000, clamped to 0.8..1.0. For example, min 50 and
        // max 2950 give 2900/3000 ≈ 0.967, and min 100 and max 1000 give 0.3, clamped to 0.8.
        hw = max - min;
        hw = hw / 3000.;
        if (hw > 1) hw = 1.0;
        if (hw < 0.8) hw = 0.8;
        gamma = hw;
        RxLogWriter.LOG.debug("GAMMA:" + gamma);

        // Both tables are allocated once and refilled on later calls, so the returned array is
        // shared between calls.
        if (m_LookupTable == null) m_LookupTable = new short[32768];
        if (m_RGBLookupTable == null) m_RGBLookupTable = new int[32768];

        // The 16-bit table is filled from the histogram's min, max and gamma with a top value of
        // 4095.
        VoxelCube.calcLut16(m_LookupTable, 4095, true, min, max, gamma);

        for (int i = 0; i < 4096; i++)
        {
            // Dividing by 16 and masking gives an 8-bit grey level. For example, 4095 becomes 255
            // and 2048 becomes 128.
            int comp = (m_LookupTable[i] / 16) & 0xFF;
            Color color = new Color(comp, comp, comp);
            m_RGBLookupTable[i] = color.getRGB();
        }

        int white = Color.WHITE.getRGB();
        // Every index above 4095 maps to opaque white.
        for (int i = 4096; i < 32768 && i < m_RGBLookupTable.length; i++)
        {
            m_RGBLookupTable[i] = white;
        }

        return m_RGBLookupTable;
    }

    public static short[] reallocArray(short[] buffer, int size)
    {
        // The existing array is kept when its length matches, with its old contents intact.
        // Callers that need zeros use clearArray.
        if (buffer == null || buffer.length != size)
        {
            buffer = new short[size];
        }

        return buffer;
    }

    private static short[][] reallocArray(short[][] buffer, int rows, int cols)
    {
        // Only the row count and the first row's length are compared.
        if (buffer == null || buffer.length != rows
                || buffer[0].length != cols)
        {
            buffer = new short[rows][cols];
        }

        return buffer;
    }

    public static short[] clearArray(short[] buffer, int size)
    {
        // Unlike reallocArray, the result is always zero-filled, whether reused or new.
        buffer = reallocArray(buffer, size);
        Arrays.fill(buffer, 0, buffer.length, (short) 0);

        return buffer;
    }

    public static short[][] clearArray(short[][] buffer, int rows, int cols)
    {
        buffer = reallocArray(buffer, rows, cols);

        // Zeroes every row, including rows of a reused array.
        for (int i = 0; i < buffer.length; i++)
        {
            Arrays.fill(buffer[i], 0, buffer[i].length, (short) 0);
        }

        return buffer;
    }

    public void clearSliceBuffers()
    {
        // Three calls cover all four fields, because clearing RENDERED also clears
        // RENDERED_AUTOFOCUS.
        clearSliceBuffer(VolumeSliceDataType.SLICE);
        clearSliceBuffer(VolumeSliceDataType.AUTOFOCUS);
        clearSliceBuffer(VolumeSliceDataType.RENDERED);

        // The cache is emptied as well, so the next request samples again.
        if (m_sliceCache != null) m_sliceCache.clearSliceCache();

    }

    /**
     * Getter
     */
    public short[] getSliceBuffer()
    {
        // Returns the array last imaged by getSliceAsImage, or null after any clearSliceBuffer.
        return m_SliceBuffer;
    }

    // =========================================================================
    // =========================================================================
    // SLICER THREAD
    // =========================================================================
    // =========================================================================

    private static AtomicInteger SlicerThreadCounter = new AtomicInteger(0);

    /**
     * Worker that owns one thread. It takes requests from the queue and runs doSlice on each, and
     * a one-shot Swing timer ends it after a minute of idling. The state moves from PENDING while
     * waiting, to STARTED while slicing, to DONE once the loop has ended.
     */
    final class SlicerThread
    {
        /**
         * Idle time in milliseconds before the timer interrupts a waiting worker.
         */
        private static final int SLICER_SHUTDOWNTIME = 60 * 1000; // one minute

        BlockingQueue<VolumeSlicerParams> m_Queue;

        private SimpleStoppable m_Stop;

        private Thread m_Thread;

        /**
         * Numbers come from a static counter, so every worker has a distinct id in logs and thread
         * names.
         */
        private int m_ThreadNumber = SlicerThreadCounter.getAndIncrement();

        private String m_Id = new String("SlicerThread (" + m_ThreadNumber
                + ") ");

        public final static int PENDING = 0;

        public final static int STARTED = 1;

        public final static int DONE = 2;

        /**
         * Written by the worker and read by the timer and by regenerateAsync to decide whether to
         * reuse this worker or replace it.
         */
        private int m_State = PENDING;

        public void setState(int state)
        {
            m_State = state;
        }

        /**
         * Created in startThread and re-armed on every job. clear and interrupt stop it.
         */
        private Timer m_ShutdownTimer;

        // =========================================================================
        private SlicerThread()
        {
        }

        // =========================================================================
        /**
         * 
         * Waits for next job in queue and return it.
         * 
         * 
         * 
         * @return VolumeSlicerParams or null if no more job is available.
         */
        private synchronized final VolumeSlicerParams getNext()
        {
            // Blocks in take() until a request arrives. An interrupt makes it return null, which
            // ends the worker's inner loop.
            VolumeSlicerParams params = null;

            setState(PENDING);

            try
            {
                // Because this method is synchronized and may block here, other synchronized calls
                // on this worker, such as setQueue, wait until a job arrives or the thread is
                // interrupted.
                params = m_Queue.take();
                // A new job starts with a running stoppable, clearing any stop aimed at the
                // previous job.
                m_Stop.restart();
            }
            catch (InterruptedException e)
            {
                // return null
            }
            return params;
        }

        public Thread createThread()
        {
            Thread thread = new Thread()
            {
                public void run()
                { // called by thread.start()
                    try
                    {

                        // The permit is held for the worker's whole life, so two workers never
                        // slice at the same time.
                        m_RegenBusy.acquire(); // released when the thread ends

                        // The finally block below sets DONE when the inner loop ends, so this
                        // outer loop normally runs only once.
                        while (SlicerThread.this.getState() != DONE)
                        {
                            try
                            {
                                VolumeSlicerParams params = null;

                                while ((params = getNext()) != null)
                                { // waits (!) for take new job from queue

                                    setState(STARTED);

                                    // START SHUTDOWN TIMER
                                    m_ShutdownTimer.restart();

                                    // An interrupted worker stops before slicing.
                                    if (isInterrupted()) break;

                                    // The job gets this worker's stoppable, so stopStask can abort
                                    // it while it runs.
                                    params.m_Stop = m_Stop;

                                    // Runs the slice synchronously on this thread; the observer is
                                    // notified inside doSlice.
                                    doSlice(params); // call slice method

                                    // Releases the request's contents once it has been sliced.
                                    params.clear();

                                    params = null; // just not be a hanging
                                    // reference
                                }
                            }
                            catch (Exception e)
                            {
                                // An exception ends the job loop; the finally block then marks the
                                // worker DONE.
                                RxLogWriter.LOG.debug(m_Id + "  EXCEPTION: "
                                        + e);
                                RxLogWriter.LOG.catching(e);
                            }
                            finally
                            {

                                RxLogWriter.LOG.debug(m_Id
                                        + "  FINALLY RELEASE m_RegenBusy");

                                // DONE makes regenerateAsync build a new worker for the next
                                // request.
                                setState(DONE);

                                m_ShutdownTimer.stop();
                                m_ShutdownTimer = null;
                            }
                        }

                    }
                    catch (Exception e)
                    {

                    }
                    finally
                    {
                        setState(DONE);
                    }
                    // Released only after the loop has ended, letting the next worker start.
                    m_RegenBusy.release(); // and thread will be closed
                }
            };
            // The thread name carries the worker id for diagnostics.
            thread.setName("PanoramicPanelSlicer-" + m_Id);
            return thread;
        }

        public synchronized void startThread()
        {
            //START SHUTDOWN TIMER
            m_ShutdownTimer = new Timer(SLICER_SHUTDOWNTIME,
                    new ActionListener()
                    {
                        @Override
                        public void actionPerformed(ActionEvent e)
                        {

                            // One idle minute while waiting on the queue: the current stop is set
                            // and the thread is interrupted, so take() throws and the worker ends.
                            if (getState() == PENDING)
                            { // QUEUE empty
                                if (m_Stop != null) m_Stop.stop();

                                try
                                {
                                    if (m_Thread != null) m_Thread
                                            .interrupt();

                                }
                                catch (Exception ex)
                                {
                                }
                            }
                            else if (getState() == STARTED)
                            { // QUEUE has elements
                                // Still busy: wait another full period.
                                m_ShutdownTimer.restart();
                            }
                            else
                            {
                                m_ShutdownTimer.stop();
                            }
                        }
                    });

            // The timer fires once, and restarts re-arm it; it never repeats on its own.
            m_ShutdownTimer.setRepeats(false);
            m_ShutdownTimer.start();

            // The stoppable is created before the thread starts, because getNext calls restart on
            // it.
            m_Stop = SimpleStoppable.create(); // to be set stop in real-slicer
            m_Thread = createThread();
            m_Thread.start(); // begin last thread
        }

        /**
         * Stops only the job now running; the thread keeps waiting for new jobs.
         */
        public void stopStask()
        {

            if (m_Stop != null) m_Stop.stop();
        }

        /**
         * Replaces the default id with the owner's id and this worker's number.
         */
        public void setId(String id)
        {
            m_Id = "[" + id + "]  " + "SlicerThread" + " (" + m_ThreadNumber
                    + ") ";
        }

        public int getState()
        {
            return m_State;
        }

        public synchronized void setQueue(
                BlockingQueue<VolumeSlicerParams> queue)
        {
            m_Queue = queue;
        }

        /**
         * Interrupts the thread and drops the thread, queue and timer references. After this the
         * worker cannot take jobs.
         */
        public void clear()
        {
            try
            {
                if (m_Thread != null) m_Thread.interrupt();
            }
            catch (Exception ex)
            {
            }
            m_Thread = null;
            m_Queue = null;
            if (m_ShutdownTimer != null)
            {
                m_ShutdownTimer.stop();
                m_ShutdownTimer = null;
            }
        }

        /**
         * Same teardown as clear.
         */
        public void interrupt()
        {
            try
            {
                if (m_Thread != null) m_Thread.interrupt();

            }
            catch (Exception ex)
            {
            }
            m_Thread = null;
            m_Queue = null;
            if (m_ShutdownTimer != null)
            {
                m_ShutdownTimer.stop();
                m_ShutdownTimer = null;
            }
        }
    }

    // =========================================================================
    // =========================================================================
    // GENERATE SYNC METHODS ASYNC
    // =========================================================================
    // =========================================================================

    SlicerThread m_SlicerThread;

    /**
     * Convenience overload that runs a full slice on the calling thread.
     */
    public BufferedImage doSlice(VolumeSlicerParams params)
    {
        return doSlice(params, true);
    }

    /**
     * The previous request and its image. An equal request returns the image without slicing
     * again.
     */
    VolumeSlicerParams lastParams = null;
    BufferedImage lastImage = null;

    public BufferedImage doSlice(final VolumeSlicerParams params, final boolean notifyObserver)
    {
        BufferedImage image;
        VolumeSliceData sliceData;

        // A repeated request skips all work. A 16-bit image is converted to ARGB before it reaches
        // the observer.
        if ((lastParams != null) && (params.equals(lastParams))) {
            if (lastImage != null) {
                if (lastImage.getData().getDataBuffer().getDataType() == DataBuffer.TYPE_USHORT) {
                    BufferedImage imageRGB = createBufferedImage24(ImageTools.getArray16(lastImage), lastImage.getWidth(), lastImage.getHeight());
                    m_Observer.setLastImage(imageRGB, params.m_slicerOpts.m_Width, params.m_slicerOpts.m_Height);
                } else {
                    m_Observer.setLastImage(lastImage, params.m_slicerOpts.m_Width, params.m_slicerOpts.m_Height);
                }
            }
            return lastImage;
        }

        // The stored key is the caller's object itself. Its render and view options are replaced
        // by copies, so later edits to the original option objects do not change the key.
        lastParams = params;
        lastParams.m_RendOpts = new RendererRendParams(params.m_RendOpts);
        lastParams.m_ImageOpts = params.m_ImageOpts.clone();

        image = null;
        sliceData = null;

        // Slice mode picks flat or autofocus data, and render mode picks sampled pixels or
        // renderer input.
        switch (params.m_ImageOpts.getSliceMode())
        {
            case SLICE_NORMAL:
                if (params.m_ImageOpts.getRenderMode() == RenderMode.REND_NOREND)
                {   // dont't render
                    sliceData = getSliceAsData(params);
                }
                else
                {   // render
                    sliceData = getSliceAsDataRendered(params);
                }
                break;
            case SLICE_AUTOFOCUS:
                if (params.m_ImageOpts.getRenderMode() == RenderMode.REND_NOREND)
                {   // dont't render
                    sliceData = getSliceAsDataAutofocus(params);
                }
                else
                {   // render
                    sliceData = getSliceAsDataRenderedAutofocus(params);
                }
                break;
            // Any other slice mode stops the request with an exception.
            default:
                throw new RuntimeException(" Unsupported SliceMode: " + params.m_ImageOpts.getSliceMode());
        }

        // Converts the data into an image by render mode: direct pixels for REND_NOREND, the
        // renderer for every other mode.
        RenderMode rendMode = params.m_ImageOpts.getRenderMode();
        switch (rendMode)
        {
            case REND_NOREND:
                image = getSliceAsImage(sliceData, params);
                break;
            default:
                image = getSliceAsImageRend(sliceData, params.m_ImageOpts,
                        params.m_RendOpts, params.m_Stop);
                break;
        }

        // Stopped jobs do not notify the observer. 16-bit images are converted through
        // createBufferedImage24, which uses auto levels or the controller's table.
        if ((image != null) && params.m_Stop.isRun()) // notify only if not stopped
        {
            if (image.getData().getDataBuffer().getDataType() == DataBuffer.TYPE_USHORT) {
                BufferedImage imageRGB = createBufferedImage24(ImageTools.getArray16(image), image.getWidth(), image.getHeight());
                m_Observer.setLastImage(imageRGB, params.m_slicerOpts.m_Width, params.m_slicerOpts.m_Height);
            } else {
                m_Observer.setLastImage(image, params.m_slicerOpts.m_Width, params.m_slicerOpts.m_Height);
            }
        }

        // lastImage is updated whatever the stop state, and it is what the equality shortcut above
        // returns.
        lastImage = image;

        return image;
    }

    /**
     * Generates a new slice image synchronously via 'doSlice'.
     * 
     * @param params
     */
    public BufferedImage regenerateSync(VolumeSlicerParams params)
    {
        // Runs on the caller's thread and returns the image directly.
        return doSlice(params);
    }

    // =========================================================================
    /**
     * Queues a slice request; the slice is generated by a worker thread.
     * 
     */
    public void regenerateAsync(VolumeSlicerParams params)
    {
        // Logs the incoming request before it is queued.
        RxLogWriter.LOG.debug("regenerateAsync params: " + params);

        synchronized (this)
        {
            // A worker that is not DONE is reused: pending jobs are dropped and its current job is
            // stopped.
            if (m_SlicerThread != null && ((m_SlicerThread == null) || (m_SlicerThread.getState() != SlicerThread.DONE)))
            {
                m_Queue.clear();
                m_SlicerThread.stopStask();
            }
            else
            {
                if (m_SlicerThread != null)
                {
                    m_SlicerThread.clear();
                    m_SlicerThread = null;
                }

                // Otherwise a new worker is built on the shared queue and started, with its
                // shutdown timer running.
                m_SlicerThread = new SlicerThread();
                m_SlicerThread.setQueue(m_Queue); // set queue from outer-class
                // to new SlicerThread
                m_SlicerThread.setId(m_Id);
                m_SlicerThread.startThread(); // begin last thread

                m_Queue.clear();
            }
        }

        try
        {
            // The running job is stopped and the queue is left holding only this request, so only
            // the newest parameters get sliced. getNext restarts the stoppable on take, so the
            // stop does not affect the new job.
            m_SlicerThread.stopStask();
            // The queue's own lock makes clear and offer a single step for other code that locks
            // the queue.
            synchronized (m_Queue)
            {
                m_Queue.clear();
                m_Queue.offer(params);
                RxLogWriter.LOG
                        .debug("GenerateAsync queue:  m_Queue size: "
                                + m_Queue.size());
            }
        }
        catch (Exception e)
        {
        }
    }

    // =========================================================================
    public void setSliceCache(SliceCache cache)
    {
        // Passing null turns off cache lookups and storing; the per-type fields still work.
        m_sliceCache = cache;

    }

}
