/*
 * Renders one or more voxel volumes, or a set of bone segments, into a pixel image in two parallel
 * passes that share the panel's buffers. The trace pass casts one ray per buffer pixel, with each
 * worker taking every m_CPUcount-th row. It fills per-pixel gray, depth, hit-position and index
 * buffers, and keeps the nearest hit when several volumes or segments are traced. The shading pass
 * splits the rows into contiguous bands, estimates surface normals from neighbouring hit positions
 * and writes lit, depth-weighted colors into the panel's imageLight array. Callers must set the
 * main data, allocate the buffers and start the workers before calling traceLines() and then
 * drawSurface(); updateMask turns the hit buffer into a triangle list.
 */
package torrotor.renderer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4d;

import torrotor.ui.Levels3dDlg;

import ralradex.tools.RxLogWriter;

import sellemex.math.RxMatrixUtils;
import sellemex.types.CBoneSegment;

/**
 * This is a ray tracer for rendering medical data into images.
 */
public class RayTracer {

    // Flag for using bump mapping
    public boolean m_LightBump = false;

    // Outer vars
    final RayTracingPanel m_RayTracingPanel;
    // Ray tracing data for volumes
    final ArrayList<RayTracerData> m_RTData;
    // Ray tracing data for segments
    final ArrayList<RayTracerData> m_SegmentData;
    // Main data volume
    RayTracerData m_Data;

    // Working buffers
    protected boolean[] m_AlphaImg;
    /**
     * Per-pixel flags, one entry per buffer pixel; every traced pixel resets its entries to false,
     * and updateLastBuffers swaps the current arrays with the Last ones.
     */
    protected boolean[] m_CutImg;
    protected boolean[] m_LastAlphaImg;
    protected boolean[] m_LastCutImg;
    /**
     * Only the array reference is volatile, so element writes made by the worker threads get no
     * extra visibility from it. A gray of 0 marks a pixel without a hit, and updateLastBuffers
     * swaps this array with m_LastGrayBuffer.
     */
    public volatile short[] m_GrayBuffer;
    volatile short[] m_LastGrayBuffer;

    // Hard tissue
    double[] m_HitBuffer;
    /**
     * Hit buffers hold three doubles per pixel starting at 3 * offset; the depth and lighting code
     * pairs slot 2 with m_XLimit, slot 0 with m_YLimit and slot 1 with m_ZLimit. In drawSurface a
     * slot that fails the >= 0 test, including NaN, counts as no hit.
     */
    double[] m_LastHitBuffer;
    // Soft tissue
    double[] m_HitBuffer2;
    double[] m_LastHitBuffer2;
    // Average
    double[] m_HitBufferAvg;
    double[] m_LastHitBufferAvg;

    // Hard tissue
    double[] m_DepthBuffer;
    /**
     * Depth buffers hold one value per pixel; the trace writes -666 for a pixel whose ray missed.
     */
    double[] m_LastDepthBuffer;
    // Soft tissue
    double[] m_DepthBuffer2;
    double[] m_LastDepthBuffer2;
    // From camera location
    double[] m_DepthBuffer3;
    /**
     * m_DepthBuffer3 holds the length of the vector from the pixel's rotated start point to its
     * limit-relative hit, or -666 on a miss, and is double-buffered with this array.
     */
    double[] m_LastDepthBuffer3;

    double[] _backsideHitBuffer;
    double[] _backsideDepthBuffer;
    int _selectedDataIndex = -1;

    // Indices to which volume was hit
    int[] m_IndexBuffer;
    /**
     * Index buffers record which entry of m_RTData or m_SegmentData produced a pixel's nearest
     * hit; drawSurface uses it to pick that dataset's eye for the light vector, and updateMask
     * uses it to pick the transform for the hit.
     */
    int[] m_LastIndexBuffer;
    int[] m_IndexBuffer2;
    int[] m_LastIndexBuffer2;

    // Normal vector buffers, for hard and soft tissue
    Vector3f[] m_NormalBuf;
    /**
     * One Vector3f object per pixel, allocated in allocateNormalBuffers and overwritten in place
     * by drawSurface; m_NormalBuf2 is only allocated when soft-tissue depth buffers exist.
     */
    Vector3f[] m_NormalBuf2;
    Vector3f[] m_AveNormalBuf;

    // Coordinate arrays
    int m_PrevCoordArraySize = 0;
    /**
     * Triangle list built by updateMask with nine floats per triangle, three vertices of three
     * coordinates each; the arrays only grow, and any tail past the last triangle is zero-filled.
     */
    float[] m_TriangleCoords;
    float[] m_TriangleColors;
    float[] m_VertexColors;
    float[] m_Normals;

    // For running parallelized jobs
    private int m_CPUcount = 1;
    /**
     * Shared light half-vector: drawSurface rotates a fixed direction by the view rotation and
     * stores it here in every light mode except 1, and light mode 1 reuses the last stored value.
     */
    private Vector3d m_LightH = new Vector3d(-1.0, 0.1, 0.2);
    /**
     * Sized to one slot per processor by initRayTracerThreadVariables.
     */
    Thread[] m_Threads;
    volatile boolean[] m_StartRendering;
    volatile boolean[] m_RenderingDone;

    // Thread defined variables
    double[][] m_Vertices;
    /**
     * Per-thread scratch arrays whose first index is the thread number, allocated once in
     * initRayTracerThreadVariables so each thread index has its own slot.
     */
    short[][] m_VerticesShort;
    double[][] m_Origin;
    double[][] m_Dir;
    double[][] m_Coord;
    int[][] m_Quadrant;
    double[][] m_MaxT;
    double[][] m_CandidatePlane;
    Vector3d[] m_Orig;
    Vector3d[] m_Tmp;
    Vector3d[] m_T0;
    Vector3d[] m_T0s;
    Vector3d[] m_T1s;
    double[] m_tfPosX;
    double[] m_tfPosY;
    double[] m_tfPosZ;
    Vector3d[] m_RayNeg;
    double[][] m_U;
    double[][] m_V;
    double[][] m_W;

    // Values from UI and model, maintained and used during ray tracing between
    // view and model coordinates
    private Vector4d m_InitialEye;
    /**
     * Camera values computed once per frame in priorTraceLinesTasks and only read by the
     * traceLinesOriginal workers, which copy the vectors before changing them per pixel.
     */
    private Vector3d m_InitialPosition;
    private Vector3d m_InitialRay;
    private Vector4d m_ViewOffset;
    private Matrix4d m_COIToWorld;
    private Matrix4d m_EyeToWorld;
    private Matrix4d m_RotationMatrix;
    private Matrix4d m_ViewRotationMatrix;
    /**
     * Buffer center and pixel size map a buffer pixel (i, j) to an image-plane offset;
     * priorTraceLinesTasks sets them for each frame.
     */
    private double m_BufferCenterX;
    private double m_BufferCenterY;
    private double m_PixelSize;

    int catcher = 0;
    /**
     * One trace worker and one shading worker per processor, with their threads, created by
     * initRayTracerWorkers and driven by traceLines() and drawSurface().
     */
    Thread[] workerThreads;
    Worker[] workers;
    Thread[] workerThreads2;
    Worker[] workers2;
    Thread[] workerThreads3;
    Worker[] workers3;

    /**
     * Keeps the panel and both lists by reference, so later changes to the lists, including
     * removeSegmentData, are seen by every trace; the worker count is the processor count the JVM
     * reports.
     */
    public RayTracer(RayTracingPanel rayTracingPanel,
            ArrayList<RayTracerData> data,
            ArrayList<RayTracerData> segmentData) {
        this.m_RayTracingPanel = rayTracingPanel;
        this.m_RTData = data;
        this.m_SegmentData = segmentData;
        m_CPUcount = Runtime.getRuntime().availableProcessors();
    }

    /**
     * The first volume becomes m_Data, whose limits, voxel counts, thresholds and colors the
     * tracing, shading and mesh code read without a null check, so this must run before any of
     * them.
     */
    public void setMainData() {
        m_Data = m_RTData.get(0);
    }

    /**
     * Creates and starts two workers per processor, one bound to traceLines(int) and one to
     * drawSurface(int), so it must run once before traceLines() or drawSurface() index these
     * arrays.
     */
    public void initRayTracerWorkers() {
        workers = new Worker[m_CPUcount];
        workerThreads = new Thread[m_CPUcount];

        workers2 = new Worker[m_CPUcount];
        workerThreads2 = new Thread[m_CPUcount];

        for (int i = 0; i < workers.length; i++) {
            Method work = null;
            try {
                // getMethod on the runtime class finds the public per-thread method, including an
                // override in a subclass.
                work = this.getClass().getMethod("traceLines", new Class[]{
                    Integer.TYPE
                });
            } catch (Exception ex1) {
                // A failed lookup is logged and the worker is still built, with a null method.
                RxLogWriter.LOG.error(ex1);
            }
            Worker worker;
            Thread thread;
            worker = new Worker(i, work, this);
            thread = new Thread(worker);
            thread.start();
            workers[i] = worker;
            workerThreads[i] = thread;

            work = null;
            try {
                work = this.getClass().getMethod("drawSurface", new Class[]{
                    Integer.TYPE
                });
            } catch (Exception ex1) {
                RxLogWriter.LOG.error(ex1);
            }
            worker = new Worker(i, work, this);
            thread = new Thread(worker);
            thread.start();
            workers2[i] = worker;
            workerThreads2[i] = thread;
        }
    }

    /**
     * Prepares the per-frame state the trace workers share, so the workers only read it.
     * m_HitBuffer must already be allocated, since segment buffers are sized against it and the
     * main data is read from m_RTData's first entry.
     */
    protected void priorTraceLinesTasks() {

        // Check arrays sizes
        if (m_RayTracingPanel.m_UseCBoneSegments && (m_SegmentData != null)
                && (m_SegmentData.size() > 0)) {
            for (int i = 0; i < m_SegmentData.size(); i++) {
                final CBoneSegment segment = m_SegmentData.get(i).getCBoneSegment();
                // A segment's buffers are rebuilt when missing or when their length differs from
                // m_HitBuffer's; all three are sized from the panel's buffer width and height,
                // with three doubles per pixel for hits.
                if ((segment.hitBuffer_ == null) || (segment.hitBuffer_.length != m_HitBuffer.length)) {
                    segment.hitBuffer_ = new double[m_RayTracingPanel.m_BufImgWidth * m_RayTracingPanel.m_BufImgHeight * 3];
                    segment.depthBuffer_ = new double[m_RayTracingPanel.m_BufImgWidth * m_RayTracingPanel.m_BufImgHeight];
                    segment.grayBuffer_ = new short[m_RayTracingPanel.m_BufImgWidth * m_RayTracingPanel.m_BufImgHeight];
                }
            }
        }

        // The 256-bin rendered histogram is cleared before each trace; postTraceLinesTasks asks
        // Levels3dDlg to update its result histogram afterwards.
        for (int i = 0; i < 256; i++) {
            m_RayTracingPanel.m_RenderedHistogram[i] = 0;
        }

        // A new trace resets the background-replace flag, and only when rays will actually be
        // cast.
        if (m_RayTracingPanel.m_NeedToTrace) {
            m_RayTracingPanel.m_BackgroundReplaceDone = false;
        }

        // Center of image buffer
        m_BufferCenterX = (double) (m_RayTracingPanel.m_BufImgWidth / 2.0);
        m_BufferCenterY = (double) (m_RayTracingPanel.m_BufImgHeight / 2.0);

        // Pixel size on the image plane
        final double pixelW = m_RayTracingPanel.m_ImgPlaneWidth / m_RayTracingPanel.m_BufImgWidth;
        m_PixelSize = pixelW;
        // All camera values here come from the first volume, which is also m_Data after
        // setMainData.
        final RayTracerData rtdata = m_RTData.get(0);
        m_InitialEye = new Vector4d(rtdata.m_EYE);
        m_InitialPosition = new Vector3d();
        m_InitialRay = new Vector3d();
        // The view offset is the panel's center of interest; every pixel point is rotated and then
        // shifted by it.
        m_ViewOffset = new Vector4d(m_RayTracingPanel.m_COI.x, m_RayTracingPanel.m_COI.y, m_RayTracingPanel.m_COI.z, 1.0);
        m_RotationMatrix = rtdata.computeRotOp(null);
        // COIToWorld is the inverse of translate(COI) times the volume rotation; the trace methods
        // use only its first-row rotation entries to turn a limit-relative hit into a depth.
        final Matrix4d worldToCOI = new Matrix4d();
        worldToCOI.setIdentity();
        worldToCOI.setColumn(3, m_ViewOffset);
        worldToCOI.mul(m_RotationMatrix);
        RxMatrixUtils.invert((worldToCOI));
        m_COIToWorld = new Matrix4d(worldToCOI);
        // Index 0 makes calculateEyeToWorldFrame use the panel's COI and m_Data's rotation.
        m_EyeToWorld = calculateEyeToWorldFrame(0, null);

        // With m_UseJ3DRendering set, calculateCameraParams fills m_InitialPosition, and for the
        // main dataset m_InitialRay, and recomputes the panel's camera parameters.
        if (m_RayTracingPanel.m_UseJ3DRendering) {
            // calculate properties for getting 3D STL volume
            calculateCameraParams(0, m_InitialPosition, m_InitialRay, m_RotationMatrix);
        }
    }

    /**
     * Runs only after every trace worker has finished; the step length divides the plane width by
     * trueWidth rather than the buffer width, e.g. 120 over 800 gives 0.15.
     */
    protected void postTraceLinesTasks() {
        m_RayTracingPanel.m_TraceStepLen = m_RayTracingPanel.m_ImgPlaneWidth / m_RayTracingPanel.trueWidth;
        Levels3dDlg.updateResultHistogram();
    }

    int traceLines_count = 0;

    /**
     * One trace frame: shared setup, then all trace workers started together and joined one by
     * one. If waiting on any worker throws, the frame ends without postTraceLinesTasks, so the
     * step length and histogram are not updated.
     */
    public void traceLines() {

        // Must run before any worker starts, since every worker reads the matrices and centers it
        // sets.
        priorTraceLinesTasks();

        int i;
        Worker worker;
        // start all threads

        for (i = 0; i < workers.length; i++) {
            worker = workers[i];
            worker.startWork();
        }
        // wait for all to be done
        for (i = 0; i < workers.length; i++) {
            worker = workers[i];
            try {
                // Joining in index order is enough, because the frame is complete only when every
                // worker has returned.
                worker.waitUntilFinished();
            } catch (Throwable ex) {
                RxLogWriter.LOG.debug("ret");
                return;
            }
        }

        postTraceLinesTasks();
    }

    /**
     * Builds the view rotation Rz(pan) * Ry(tilt) that drawSurface uses to turn the light
     * half-vector, and sets the panel light from a separate light rotation.
     */
    private void priorShadingTasks() {
        // view rotation matrix (rotate each step, add to mat)
        m_ViewRotationMatrix = new Matrix4d();
        m_ViewRotationMatrix.setIdentity();
        Matrix4d rotZ2 = null;
        Matrix4d rotY2 = null;
        Matrix4d rotZ2Light = null;
        Matrix4d rotY2Light = null;
        // With bump lighting the light rotation is turned a further 0.5 in pan and -0.2 in tilt
        // from the view; in the default branch the light rotation is the view rotation itself.
        if (m_RayTracingPanel.m_LightMode == 2) {
            rotZ2 = RxMatrixUtils.rotateZ(m_RayTracingPanel.m_CurLightPan, null);
            rotY2 = RxMatrixUtils.rotateY(m_RayTracingPanel.m_CurLightTilt, null);
        } else if (m_LightBump) {
            // light offset from the view direction
            rotZ2 = RxMatrixUtils.rotateZ(m_RayTracingPanel.m_CurPan, null);
            rotY2 = RxMatrixUtils.rotateY(m_RayTracingPanel.m_CurTilt, null);
            rotZ2Light = RxMatrixUtils.rotateZ(m_RayTracingPanel.m_CurPan + 0.5, null);
            rotY2Light = RxMatrixUtils.rotateY(m_RayTracingPanel.m_CurTilt - 0.2, null);
        } else {
            rotZ2 = RxMatrixUtils.rotateZ(m_RayTracingPanel.m_CurPan, null);
            rotY2 = RxMatrixUtils.rotateY(m_RayTracingPanel.m_CurTilt, null);
            rotZ2Light = rotZ2;
            rotY2Light = rotY2;
        }
        // t starts as a copy of the identity and is then replaced by the product of the two light
        // rotations.
        final Matrix4d t = new Matrix4d(m_ViewRotationMatrix);
        t.mul(rotZ2Light, rotY2Light);
        m_ViewRotationMatrix.mul(rotZ2, rotY2);

        // Note Light x, y and z are negated to invert light source direction
        m_RayTracingPanel.m_Light.x = -(float) t.m00;
        m_RayTracingPanel.m_Light.y = -(float) t.m10;
        m_RayTracingPanel.m_Light.z = -(float) t.m20;
    }

    private void postShadingTasks() {
        // Do nothing atm
    }

    /**
     * Same start-and-join pattern as traceLines(), over the shading workers; call it after
     * traceLines() so the hit, depth and index buffers hold the current frame. A failed join ends
     * the frame early.
     */
    public void drawSurface() {

        priorShadingTasks();

        int i;
        Worker worker;
        // start all threads

        for (i = 0; i < workers2.length; i++) {
            worker = workers2[i];
            worker.startWork();
        }
        // wait for all to be done
        for (i = 0; i < workers2.length; i++) {
            worker = workers2[i];
            try {
                worker.waitUntilFinished();
            } catch (Throwable ex) {
                RxLogWriter.LOG.debug("ret");
                return;
            }
        }

        postShadingTasks();
    }

    /**
     * Trace lines according to mode
     */
    public void traceLines(int thread) {
        // Superimposition takes precedence over segment tracing, which takes precedence over the
        // single-volume path, so with both flags set the superimposed render runs.
        if (m_RayTracingPanel.m_IsSuperimpose) {
            traceLinesSuperimpose(thread);
        } else if (m_RayTracingPanel.m_UseCBoneSegments) {
            traceLinesSurgery(thread);
        } else {
            traceLinesOriginal(thread);
        }
    }

    /**
     * Rebuilds the three soft-tissue buffers when any is missing or the hit buffer holds fewer
     * than three doubles per pixel, and asks m_Data to mark its threshold after that fresh
     * allocation.
     */
    public void allocateSoftTissueBuffers() {
        if ((m_HitBuffer2 == null) || (m_DepthBuffer2 == null)
                || (m_HitBuffer2.length < (m_RayTracingPanel.m_BufImgWidth * m_RayTracingPanel.m_BufImgHeight * 3))) {
            m_HitBuffer2 = new double[m_RayTracingPanel.m_BufImgWidth * m_RayTracingPanel.m_BufImgHeight * 3];
            m_DepthBuffer2 = new double[m_RayTracingPanel.m_BufImgWidth * m_RayTracingPanel.m_BufImgHeight];
            m_IndexBuffer2 = new int[m_RayTracingPanel.m_BufImgWidth * m_RayTracingPanel.m_BufImgHeight];
            m_Data.markThreshold();
        } else {
            // Otherwise each current soft-tissue buffer is swapped with its Last twin, so the
            // arrays from the frame before become the ones written next.
            double[] tempDouble = m_HitBuffer2;
            m_HitBuffer2 = m_LastHitBuffer2;
            m_LastHitBuffer2 = tempDouble;
            tempDouble = m_DepthBuffer2;
            m_DepthBuffer2 = m_LastDepthBuffer2;
            m_LastDepthBuffer2 = tempDouble;
            int[] tempInteger = m_IndexBuffer2;
            m_IndexBuffer2 = m_LastIndexBuffer2;
            m_LastIndexBuffer2 = tempInteger;
        }
    }

    /**
     * Normals are allocated lazily: for a 400 x 300 buffer each array gets 120000 Vector3f
     * objects.
     */
    public void allocateNormalBuffers() {
        // Lazy allocate for memory save
        final int bufImageSize = m_RayTracingPanel.m_BufImgHeight * m_RayTracingPanel.m_BufImgWidth;
        // Reallocation happens when the hard-tissue normals are missing or too small, or when
        // soft-tissue depth exists but its normals do not; both arrays are then rebuilt.
        if ((m_NormalBuf == null) || (m_NormalBuf.length < bufImageSize)
                || ((m_DepthBuffer2 != null) && (m_NormalBuf2 == null))) {
            m_NormalBuf = new Vector3f[bufImageSize];
            if (m_DepthBuffer2 != null) {
                m_NormalBuf2 = new Vector3f[bufImageSize];
            }

            for (int i = 0; i < bufImageSize; i++) {
                m_NormalBuf[i] = new Vector3f();
                if (m_DepthBuffer2 != null) {
                    m_NormalBuf2[i] = new Vector3f();
                }
            }
        }
    }

    /**
     * Swaps each flag, hard-tissue, index and gray buffer with its Last twin, so the arrays
     * written last frame become the Last set and the older ones are written next. Soft-tissue
     * buffers are swapped in allocateSoftTissueBuffers instead.
     */
    public void updateLastBuffers() {

        boolean[] tb = m_CutImg;
        m_CutImg = m_LastCutImg;
        m_LastCutImg = tb;
        tb = m_AlphaImg;
        m_AlphaImg = m_LastAlphaImg;
        m_LastAlphaImg = tb;

        double[] td = m_HitBuffer;
        m_HitBuffer = m_LastHitBuffer;
        m_LastHitBuffer = td;
        td = m_DepthBuffer;
        m_DepthBuffer = m_LastDepthBuffer;
        m_LastDepthBuffer = td;
        td = m_DepthBuffer3;
        m_DepthBuffer3 = m_LastDepthBuffer3;
        m_LastDepthBuffer3 = td;
        int[] ti = m_IndexBuffer;
        m_IndexBuffer = m_LastIndexBuffer;
        m_LastIndexBuffer = ti;
        short[] ts = m_GrayBuffer;
        m_GrayBuffer = m_LastGrayBuffer;
        m_LastGrayBuffer = ts;
    }

    /**
     * Drops every buffer and normal reference; the trace and shading loops index these arrays
     * without null checks, so the buffers must be allocated again before the next frame.
     */
    public void clearRayTracerBuffers() {
        clearHardTissueBuffers();
        clearSoftTissueBuffers();
        m_NormalBuf = null;
        m_NormalBuf2 = null;
        m_AveNormalBuf = null;
        m_AlphaImg = null;
        m_CutImg = null;
        m_LastAlphaImg = null;
        m_LastCutImg = null;
    }

    /**
     * Drops the hard-tissue hit, depth, index and average references together with their Last
     * twins.
     */
    public void clearHardTissueBuffers() {
        m_HitBuffer = null;
        m_DepthBuffer = null;
        m_IndexBuffer = null;
        m_LastHitBuffer = null;
        m_LastDepthBuffer = null;
        m_LastDepthBuffer3 = null;
        m_LastIndexBuffer = null;
        m_HitBufferAvg = null;
    }

    /**
     * Drops the soft-tissue hit, depth and index references with their Last twins, after which
     * noHit2 and the shading tests see no soft-tissue data.
     */
    public void clearSoftTissueBuffers() {
        m_HitBuffer2 = null;
        m_DepthBuffer2 = null;
        m_IndexBuffer2 = null;
        m_LastHitBuffer2 = null;
        m_LastDepthBuffer2 = null;
        m_LastIndexBuffer2 = null;
    }

    /**
     * The body runs only while m_Threads is null, so later calls keep the existing scratch arrays.
     */
    public void initRayTracerThreadVariables() {
        // If jobs were not initialized yet
        if (m_Threads == null) {
            // Init threads array
            m_Threads = new Thread[m_CPUcount];
            m_RenderingDone = new boolean[m_CPUcount];
            m_Vertices = new double[m_CPUcount][8];
            m_VerticesShort = new short[m_CPUcount][8];
            m_Origin = new double[m_CPUcount][3];
            m_Dir = new double[m_CPUcount][3];
            m_Coord = new double[m_CPUcount][3];
            m_Quadrant = new int[m_CPUcount][3];
            m_MaxT = new double[m_CPUcount][3];
            m_CandidatePlane = new double[m_CPUcount][3];
            m_Orig = new Vector3d[m_CPUcount];
            m_Tmp = new Vector3d[m_CPUcount];
            m_T0 = new Vector3d[m_CPUcount];
            m_T0s = new Vector3d[m_CPUcount];
            m_T1s = new Vector3d[m_CPUcount];
            m_RayNeg = new Vector3d[m_CPUcount];
            m_U = new double[m_CPUcount][2];
            m_V = new double[m_CPUcount][2];
            m_W = new double[m_CPUcount][2];
            m_tfPosX = new double[m_CPUcount];
            m_tfPosY = new double[m_CPUcount];
            m_tfPosZ = new double[m_CPUcount];

            // Each thread slot starts with m_RenderingDone set and owns its scratch vectors;
            // m_StartRendering is created afterwards with all entries false.
            for (int i = 0; i < m_CPUcount; i++) {
                m_RenderingDone[i] = true;
                m_Orig[i] = new Vector3d();
                m_Tmp[i] = new Vector3d();
                m_T0[i] = new Vector3d();
                m_T0s[i] = new Vector3d();
                m_T1s[i] = new Vector3d();
                m_RayNeg[i] = new Vector3d();
            }
            m_StartRendering = new boolean[m_CPUcount];
        }
    }
    int printCountOriginal = 0;
    int printCountSuperimpose = 0;

    /**
     * Trace every m_CPUcount-th image row of the main volume, starting at the given row
     *
     * @param thread - index of the worker thread
     */
    public void traceLinesOriginal(int thread) {
        int t = thread;

        // Rays are traced against the first volume while hit limits below come from m_Data;
        // setMainData makes both the same entry.
        RayTracerData rtdata = m_RTData.get(0);
        // The shared camera vectors are copied because the position and, in perspective, the ray
        // are overwritten per pixel.
        Vector4d eyev = new Vector4d(m_InitialEye);
        Vector3d pos3v = new Vector3d(m_InitialPosition);
        Vector3d rayv = new Vector3d(m_InitialRay);
        Vector4d offsetv = new Vector4d(m_ViewOffset);
        Matrix4d rotOpv;
        Matrix4d COIToWorld;
        Matrix4d eyeToWorld;

        // Parallel projection uses one ray for every pixel, from the eye toward the view offset;
        // perspective recomputes the ray per pixel below.
        if (m_RayTracingPanel.m_ParallelProjection) {
            rayv.x = offsetv.x - eyev.x;
            rayv.y = offsetv.y - eyev.y;
            rayv.z = offsetv.z - eyev.z;
            rayv.normalize();
        }

        // rotation operator
        rotOpv = m_RotationMatrix;
        COIToWorld = m_COIToWorld;
        eyeToWorld = m_EyeToWorld;

        int width = m_RayTracingPanel.m_BufImgWidth;
        int height = m_RayTracingPanel.m_BufImgHeight;
        short gray = 0;
        double depth = 0.0;
        int i = t;
        int j = 0;
        int offset = 0;
        double x = 0.0;
        double y = 0.0;
        double z = 0.0;

        catcher = 0;

        double[] hitPosition = new double[3];

        // Cast rays to scene
        for (i = t; i < height; i += m_CPUcount) {
            // Rows are interleaved across workers: with 4 processors thread 1 traces rows 1, 5, 9
            // and so on, so each pixel has exactly one writer. A failure outside the per-pixel try
            // abandons the rest of the row and is logged.
            try {
                for (j = 0; j < width; j++) {
                    offset = i * width + j;
                    double[] hitPosition2 = null;
                    // With m_NeedToTrace false no ray is cast and the stored gray value is left as
                    // it was.
                    if (m_RayTracingPanel.m_NeedToTrace) {
                        // Reset
                        m_CutImg[i * width + j] = false;
                        m_AlphaImg[offset] = false;

                        boolean noHit1 = true;
                        // noHit2 starts true only when soft-tissue buffers exist, so the -666
                        // marker is never written into a missing buffer.
                        boolean noHit2 = m_HitBuffer2 != null;
                        // Need to catch exceptions here!!!!
                        try {
                            // Example: with center (200, 150) and pixel size 0.5, pixel j = 250, i
                            // = 100 lies 25 units right of and 25 units above the plane origin,
                            // since rows count downward.
                            pos3v.x = m_RayTracingPanel.m_ImagePlane.m03;
                            pos3v.y = m_RayTracingPanel.m_ImagePlane.m13 + (j - m_BufferCenterX) * m_PixelSize;
                            pos3v.z = m_RayTracingPanel.m_ImagePlane.m23 + (m_BufferCenterY - i) * m_PixelSize;

                            // Only the 3 x 3 rotation part of rotOpv is applied; the translation
                            // comes from the view offset added next.
                            x = rotOpv.m00 * pos3v.x + rotOpv.m01 * pos3v.y + rotOpv.m02 * pos3v.z;
                            y = rotOpv.m10 * pos3v.x + rotOpv.m11 * pos3v.y + rotOpv.m12 * pos3v.z;
                            z = rotOpv.m20 * pos3v.x + rotOpv.m21 * pos3v.y + rotOpv.m22 * pos3v.z;
                            pos3v.x = x;
                            pos3v.y = y;
                            pos3v.z = z;

                            pos3v.x += offsetv.x;
                            pos3v.y += offsetv.y;
                            pos3v.z += offsetv.z;

                            // For perspective the ray runs from the eye through the rotated pixel
                            // point and is normalized to unit length.
                            if (!m_RayTracingPanel.m_ParallelProjection) {
                                rayv.x = pos3v.x - eyev.x;
                                rayv.y = pos3v.y - eyev.y;
                                rayv.z = pos3v.z - eyev.z;
                                rayv.normalize();
                            }

                            // The pixel's stored hit from the previous frame goes into trace
                            // through hitPosition, and the same array is read back afterwards as
                            // the new hit.
                            hitPosition[2] = m_HitBuffer[offset * 3 + 2];
                            hitPosition[0] = m_HitBuffer[offset * 3 + 0];
                            hitPosition[1] = m_HitBuffer[offset * 3 + 1];


                            // Mode 6 asks trace for a color and writes the image pixel directly;
                            // the returned gray only decides whether a color was produced.
                            if (m_RayTracingPanel.m_RendMode == 6) {
                                double[] rgb = new double[3];
                                gray = rtdata.trace(t, pos3v, rayv, i, j, eyeToWorld, eyev, hitPosition, rgb);

                                if (gray > 0) {
                                    int r = (int) rgb[0];
                                    int g = (int) rgb[1];
                                    int b = (int) rgb[2];

                                    // Each channel is clamped to 0..255 before packing, e.g. (300,
                                    // -5, 128) becomes opaque 0xFFFF0080.
                                    if (r < 0) {
                                        r = 0;
                                    }
                                    if (r > 255) {
                                        r = 255;
                                    }
                                    if (g < 0) {
                                        g = 0;
                                    }
                                    if (g > 255) {
                                        g = 255;
                                    }
                                    if (b < 0) {
                                        b = 0;
                                    }
                                    if (b > 255) {
                                        b = 255;
                                    }

                                    int v = 0xff000000 | (r << 16) | (g << 8) | b;
                                    m_RayTracingPanel.image[offset] = v;
                                } else {
                                    // With no color, the lowest bit of each color channel is set
                                    // on the existing pixel and alpha is kept, e.g. 0x00000000
                                    // becomes 0x00010101.
                                    m_RayTracingPanel.image[offset] |= 0x00010101;
                                }
                            } else {
                                // Trace and save gray value
                                if (rtdata.m_Threshold2 > 0 && m_HitBuffer2 != null && m_HitBuffer2.length >= (offset * 3 + 2)) {
                                    // A soft-tissue hit is requested only when a second threshold
                                    // is set and the soft-tissue buffer exists; otherwise
                                    // hitPosition2 stays null and trace receives no second array.
                                    hitPosition2 = new double[3];
                                    hitPosition2[2] = m_HitBuffer2[offset * 3 + 2];
                                    hitPosition2[0] = m_HitBuffer2[offset * 3 + 0];
                                    hitPosition2[1] = m_HitBuffer2[offset * 3 + 1];
                                }
                                gray = rtdata.trace(t, pos3v, rayv, i, j, eyeToWorld, eyev, hitPosition, hitPosition2);
                            }

                            // In effect a nonzero gray counts as a hit when the render mode is 0
                            // or all three hit coordinates are numbers; a NaN coordinate outside
                            // mode 0 counts as a miss.
                            if (gray != 0 && (gray == 0 || m_RayTracingPanel.m_RendMode == 0 || (!Double.isNaN(hitPosition[0]) && !Double.isNaN(hitPosition[1]) && !Double.isNaN(hitPosition[2])))) {
                                noHit1 = false;
                                // The hit is made relative to the volume limits with slot 2
                                // against m_XLimit, slot 0 against m_YLimit and slot 1 against
                                // m_ZLimit, the layout all hit buffers here share.
                                final double dX = hitPosition[2] - m_Data.m_XLimit;
                                final double dY = hitPosition[0] - m_Data.m_YLimit;
                                final double dZ = hitPosition[1] - m_Data.m_ZLimit;

                                // Depth is m_VolumeRay_2 minus the hit's component along the first
                                // row of COIToWorld, e.g. 100 - 30 = 70; unlike the superimposed
                                // and segment paths no image-plane translation term is added.
                                depth = m_RayTracingPanel.m_VolumeRay_2 - (COIToWorld.m00 * dX
                                        + COIToWorld.m01 * dY + COIToWorld.m02 * dZ);

                                // Measured between the limit-relative hit and the rotated, offset
                                // pixel point.
                                m_DepthBuffer3[offset] = (new Vector3d(dX - pos3v.x, dY - pos3v.y, dZ - pos3v.z)).length();


                                // Only positive depths of lit pixels widen the shared depth range
                                // and feed the histogram that drawSurface's distance blur reads.
                                if (m_RayTracingPanel.m_DoDistanceBlur && (gray > 0) && (depth > 0.0)) {
                                    if (depth > m_RayTracingPanel.m_MaxDepth.get()) {
                                        m_RayTracingPanel.m_MaxDepth.set(depth);
                                    }
                                    if (depth < m_RayTracingPanel.m_MinDepth.get()) {
                                        m_RayTracingPanel.m_MinDepth.set(depth);
                                    }

                                    // Update distance histogram
                                    final double dx = Math.min(1.0, depth / m_RayTracingPanel.m_MaxDistance);
                                    // Depth is scaled by m_MaxDistance and capped at 1 before
                                    // bucketing: depth 50 with a maximum of 200 and 64 buckets
                                    // lands in bucket 16.
                                    final int histo_index = (int) (dx * m_RayTracingPanel.m_DepthHistoBuckets);
                                    m_RayTracingPanel.m_DepthHisto.incrementAndGet(histo_index);
                                }

                                m_DepthBuffer[offset] = depth;
                                // Index 0 marks the main volume as the source of this pixel's hit.
                                m_IndexBuffer[offset] = 0;

                                m_HitBuffer[offset * 3 + 0] = hitPosition[0];
                                m_HitBuffer[offset * 3 + 1] = hitPosition[1];
                                m_HitBuffer[offset * 3 + 2] = hitPosition[2];
                            } else {
                                // On a miss the hit buffer keeps its previous contents; depth is
                                // overwritten with -666 below.
                                depth = -1;
                            }


                            // The soft-tissue hit is stored only when all three coordinates are
                            // numbers, and its depth uses the same formula as the hard-tissue
                            // depth.
                            if (hitPosition2 != null && m_HitBuffer2 != null && (offset + 2) < m_HitBuffer2.length) {
                                if (!Double.isNaN(hitPosition2[0]) && !Double.isNaN(hitPosition2[1]) && !Double.isNaN(hitPosition2[2])) {
                                    // Transform back to world
                                    final double dX2 = hitPosition2[2] - rtdata.m_XLimit;
                                    final double dY2 = hitPosition2[0] - rtdata.m_YLimit;
                                    final double dZ2 = hitPosition2[1] - rtdata.m_ZLimit;

                                    m_IndexBuffer2[offset] = 0;
                                    m_DepthBuffer2[offset] = m_RayTracingPanel.m_VolumeRay_2
                                            - (COIToWorld.m00 * dX2 + COIToWorld.m01 * dY2 + COIToWorld.m02 * dZ2);
                                    noHit2 = false;

                                    m_HitBuffer2[offset * 3 + 0] = hitPosition2[0];
                                    m_HitBuffer2[offset * 3 + 1] = hitPosition2[1];
                                    m_HitBuffer2[offset * 3 + 2] = hitPosition2[2];
                                }
                            }

                            // No Hit
                            if (noHit1) {
                                // -666 is the miss marker for both depth buffers, and gray is
                                // forced to 0 so the gray buffer also reads as empty.
                                gray = 0;
                                m_DepthBuffer[offset] = -666;
                                m_DepthBuffer3[offset] = -666;
                            }
                            // Still true only when soft-tissue buffers exist and no soft-tissue
                            // hit was stored for this pixel.
                            if (noHit2) {
                                m_DepthBuffer2[offset] = -666;
                            }

                        } catch (Exception ee) {
                            // A failing pixel is logged and the loop carries on with the next
                            // pixel.
                            RxLogWriter.LOG.catching(ee);
                        }
                        // Save the gray value
                        m_GrayBuffer[offset] = gray;
                    } else {
                        // Cached frame: the gray value is only read back.
                        gray = m_GrayBuffer[offset];
                    }
                }
            } catch (Exception e) {
                RxLogWriter.LOG.catching(e);
            }
        }
        if (catcher > 0) {
            RxLogWriter.LOG.debug("catcher:" + catcher);
        }
    }
    /**
     * Trace every m_CPUcount-th image row of all superimposed volumes, starting at the given row
     *
     * @param thread - index of the worker thread
     */
    public void traceLinesSuperimpose(int thread) {
        // Traces every visible volume for each pixel and keeps the nearest hit, so overlapping
        // volumes occlude each other by depth.
        int t = thread;

        // Shared values are copied to locals once per call rather than read per pixel.
        double centerX = m_BufferCenterX;
        double centerY = m_BufferCenterY;

        double pixelSize = m_PixelSize;

        ArrayList<Vector3d> pos3;
        ArrayList<Vector4d> pos4;
        ArrayList<Vector4d> eye;
        ArrayList<Vector3d> ray;
        ArrayList<Matrix4d> rotOp;
        ArrayList<Matrix4d> COItoWorld;
        ArrayList<Matrix4d> eyeToWorld;

        pos3 = new ArrayList<Vector3d>();
        pos4 = new ArrayList<Vector4d>();
        eye = new ArrayList<Vector4d>();
        ray = new ArrayList<Vector3d>();
        rotOp = new ArrayList<Matrix4d>();
        COItoWorld = new ArrayList<Matrix4d>();
        eyeToWorld = new ArrayList<Matrix4d>();

        // different camera properties for each volume
        int volumeCount = m_RayTracingPanel.m_VolumeCount;
        // Each volume gets its own eye, rotation, COI frame and eye frame, built from that
        // volume's offset vector rather than the panel's COI.
        for (int vol = 0; vol < volumeCount; vol++) {
            eye.add(vol, new Vector4d(m_RTData.get(vol).m_EYE));
            pos4.add(vol, new Vector4d());
            pos3.add(vol, new Vector3d());
            ray.add(vol, new Vector3d());

            // rotation operator
            rotOp.add(vol, m_RTData.get(vol).computeRotOp(null));

            // Same construction as COIToWorld in priorTraceLinesTasks, but translated by the
            // volume's own offset.
            final Matrix4d worldToCOI = new Matrix4d();
            worldToCOI.setIdentity();
            Vector4d offset = m_RTData.get(vol).computeOffsetVector();
            worldToCOI.setColumn(3, offset);
            worldToCOI.mul(rotOp.get(vol));
            RxMatrixUtils.invert((worldToCOI));
            COItoWorld.add(vol, new Matrix4d(worldToCOI));

            eyeToWorld.add(vol, calculateEyeToWorldFrame(vol, null));

            // calculate properties for getting 3D STL volume
            if (m_RayTracingPanel.m_UseJ3DRendering) {
                // With m_UseJ3DRendering set, the volume's start position is filled by
                // calculateCameraParams; the pixel loop overwrites it before use.
                calculateCameraParams(vol, pos3.get(vol), ray.get(vol), rotOp.get(vol));
            }

            // check if parallel projection is used
            if (m_RayTracingPanel.m_ParallelProjection) {
                // Parallel projection fixes one ray per volume, from its eye toward its own
                // offset.
                ray.get(vol).x = offset.x - eye.get(vol).x;
                ray.get(vol).y = offset.y - eye.get(vol).y;
                ray.get(vol).z = offset.z - eye.get(vol).z;
                ray.get(vol).normalize();
            }

        }

        short gray = 0;
        int i = t;
        int j = 0;
        int offset = 0;
        double x = 0.0;
        double y = 0.0;
        double z = 0.0;

        catcher = 0;

        // Per-volume results for one pixel, so the nearest can be picked after all volumes are
        // traced; hitPositionTmp holds three slots per volume.
        double[] hitPositionTmp = new double[3 * volumeCount];
        double[] depthTmp = new double[volumeCount];
        short[] grayTmp = new short[volumeCount];

        boolean[] dovols = new boolean[volumeCount];
        for (int vol = 0; vol < volumeCount; vol++) {
            RayTracerData rtdata = m_RTData.get(vol);
            // A volume is traced only when it is visible and its threshold is below 4095; others
            // leave their per-pixel slots unused.
            if (rtdata.m_IsVisible && (rtdata.m_Threshold < 4095)) {
                dovols[vol] = true;
            }
        }

        // These starting picks are overwritten for each traced volume inside the pixel loop.
        RayTracerData rtdata = m_RTData.get(0);
        Vector4d pos4v = pos4.get(0);
        Vector3d pos3v = pos3.get(0);
        Vector3d rayv = ray.get(0);
        Vector4d eyev = eye.get(0);
        Matrix4d rotOpv = rotOp.get(0);

        double[] hitPosition = new double[3];

        // Cast rays to scene
        for (i = t; i < m_RayTracingPanel.m_BufImgHeight; i += m_CPUcount) {
            // Same row interleaving as traceLinesOriginal, so each pixel has exactly one writer.
            try {
                for (j = 0; j < m_RayTracingPanel.m_BufImgWidth; j++) {
                    offset = i * m_RayTracingPanel.m_BufImgWidth + j;
                    if (m_RayTracingPanel.m_NeedToTrace) {
                        // Reset
                        m_CutImg[i * m_RayTracingPanel.m_BufImgWidth + j] = false;
                        m_AlphaImg[offset] = false;

                        boolean noHit = true;
                        // minDepth of -1 means no hit yet: the first hit always wins and later
                        // ones win only when nearer.
                        double minDepth = -1;
                        int index = -1;
                        // Loop over volumes, if visible, shoot a ray
                        // Need to catch exceptions here!!!!
                        try {
                            // The per-pixel try covers all volumes, so a failure in one volume
                            // skips the rest for this pixel.
                            for (int vol = 0; vol < volumeCount; vol++) {
                                if (dovols[vol]) {
                                    rtdata = m_RTData.get(vol);
                                    pos4v = pos4.get(vol);
                                    pos3v = pos3.get(vol);
                                    rayv = ray.get(vol);
                                    eyev = eye.get(vol);
                                    rotOpv = rotOp.get(vol);

                                    // Pixel-to-plane mapping as in traceLinesOriginal, repeated
                                    // for each volume because each has its own rotation.
                                    pos4v.x = m_RayTracingPanel.m_ImagePlane.m03;
                                    pos4v.y = m_RayTracingPanel.m_ImagePlane.m13 + (j - centerX) * pixelSize;
                                    pos4v.z = m_RayTracingPanel.m_ImagePlane.m23 + (centerY - i) * pixelSize;

                                    x = rotOpv.m00 * pos4v.x + rotOpv.m01 * pos4v.y + rotOpv.m02 * pos4v.z;
                                    y = rotOpv.m10 * pos4v.x + rotOpv.m11 * pos4v.y + rotOpv.m12 * pos4v.z;
                                    z = rotOpv.m20 * pos4v.x + rotOpv.m21 * pos4v.y + rotOpv.m22 * pos4v.z;
                                    pos4v.x = x;
                                    pos4v.y = y;
                                    pos4v.z = z;

                                    // The offset is recomputed for every pixel and volume instead
                                    // of being reused from the setup loop.
                                    Vector4d rotatedOffset = m_RTData.get(vol).computeOffsetVector();

                                    pos4v.x += rotatedOffset.x;
                                    pos4v.y += rotatedOffset.y;
                                    pos4v.z += rotatedOffset.z;

                                    if (!m_RayTracingPanel.m_ParallelProjection) {
                                        rayv.x = pos4v.x - eyev.x;
                                        rayv.y = pos4v.y - eyev.y;
                                        rayv.z = pos4v.z - eyev.z;
                                        rayv.normalize();
                                    }

                                    pos3v.x = pos4v.x;
                                    pos3v.y = pos4v.y;
                                    pos3v.z = pos4v.z;

                                    hitPosition[2] = m_HitBuffer[offset * 3 + 2];
                                    hitPosition[0] = m_HitBuffer[offset * 3 + 0];
                                    hitPosition[1] = m_HitBuffer[offset * 3 + 1];
                                    // Mode 6 passes an empty second array, other modes pass null.
                                    double[] hitPosition2 = null;
                                    if (m_RayTracingPanel.m_RendMode == 6) {
                                        hitPosition2 = new double[3];
                                    }

                                    grayTmp[vol] = rtdata.trace(t, pos3v, rayv, i, j,
                                            eyeToWorld.get(vol), eyev, hitPosition, hitPosition2);

                                    // A hit here needs a nonzero gray and, outside mode 0, three
                                    // numeric coordinates.
                                    if (grayTmp[vol] != 0 && (grayTmp[vol] == 0
                                            || m_RayTracingPanel.m_RendMode == 0
                                            || (!Double.isNaN(hitPosition[0]) && !Double.isNaN(hitPosition[1])
                                            && !Double.isNaN(hitPosition[2])))) {
                                        noHit = false;

                                        hitPositionTmp[2 + (vol * 3)] = hitPosition[2];
                                        hitPositionTmp[0 + (vol * 3)] = hitPosition[0];
                                        hitPositionTmp[1 + (vol * 3)] = hitPosition[1];

                                        double dX = hitPosition[2] - rtdata.m_XLimit;
                                        double dY = hitPosition[0] - rtdata.m_YLimit;
                                        double dZ = hitPosition[1] - rtdata.m_ZLimit;
                                        // Besides the single-volume formula, depth adds the
                                        // COItoWorld first-row component of the volume's
                                        // image-plane translation, e.g. 100 - 30 + 5 = 75.
                                        depthTmp[vol] = m_RayTracingPanel.m_VolumeRay_2
                                                - (COItoWorld.get(vol).m00 * dX + COItoWorld.get(vol).m01 * dY + COItoWorld.get(vol).m02 * dZ)
                                                + (COItoWorld.get(vol).m00 * rtdata.m_ImagePlaneTfx.m03
                                                + COItoWorld.get(vol).m01 * rtdata.m_ImagePlaneTfx.m13
                                                + COItoWorld.get(vol).m02 * rtdata.m_ImagePlaneTfx.m23);

                                        // Nearest hit wins: depths 40 for volume 0 and 25 for
                                        // volume 1 leave index 1 as the pixel's source.
                                        if ((minDepth == -1) || (depthTmp[vol] < minDepth)) {
                                            minDepth = depthTmp[vol];
                                            index = vol;
                                        }
                                    } else {
                                        depthTmp[vol] = -1;
                                    }
                                }
                            }

                            // On a miss only depth and gray are reset; the hit and index buffers
                            // keep older values.
                            if (noHit) {
                                m_DepthBuffer[offset] = -666;
                                gray = 0;
                            } else {
                                // The winner's index, depth, hit and gray are copied into the
                                // shared buffers read by drawSurface and updateMask.
                                m_IndexBuffer[offset] = index;

                                m_DepthBuffer[offset] = depthTmp[index];

                                m_HitBuffer[offset * 3 + 2] = hitPositionTmp[2 + (index * 3)];
                                m_HitBuffer[offset * 3 + 0] = hitPositionTmp[0 + (index * 3)];
                                m_HitBuffer[offset * 3 + 1] = hitPositionTmp[1 + (index * 3)];

                                gray = grayTmp[index];
                            }

                        } catch (Exception ee) {
                            RxLogWriter.LOG.catching(ee);
                        }
                        // Save the gray value
                        m_GrayBuffer[offset] = gray;
                    } else {
                        gray = m_GrayBuffer[offset];
                    }
                }
            } catch (Exception e) {
                RxLogWriter.LOG.catching(e);
            }
        }
        if (catcher > 0) {
            RxLogWriter.LOG.debug("catcher:" + catcher);
        }
    }

    /**
     * Trace every m_CPUcount-th image row of all bone segments, starting at the given row
     *
     * @param thread - index of the worker thread
     */
    public void traceLinesSurgery(int thread) {
        // With no segments nothing is traced and the shared buffers keep the previous frame.
        if (m_SegmentData.size() < 1) {
            return;
        }

        int t = thread;

        double centerX = m_BufferCenterX;
        double centerY = m_BufferCenterY;

        int width = m_RayTracingPanel.m_BufImgWidth;
        int height = m_RayTracingPanel.m_BufImgHeight;

        double pixelSize = m_PixelSize;

        ArrayList<Vector3d> pos3;
        ArrayList<Vector4d> pos4;
        ArrayList<Vector4d> eye;
        ArrayList<Vector3d> ray;
        ArrayList<Matrix4d> rotOp;
        ArrayList<Matrix4d> COItoWorld;
        ArrayList<Matrix4d> eyeToWorld;

        pos3 = new ArrayList<Vector3d>();
        pos4 = new ArrayList<Vector4d>();
        eye = new ArrayList<Vector4d>();
        ray = new ArrayList<Vector3d>();
        rotOp = new ArrayList<Matrix4d>();
        COItoWorld = new ArrayList<Matrix4d>();
        eyeToWorld = new ArrayList<Matrix4d>();

        // Per-segment camera setup mirrors the superimposed path, with each segment's own offset
        // and rotation.
        int segmentCount = m_SegmentData.size();

        for (int i = 0; i < segmentCount; i++) {
            RayTracerData segment = m_SegmentData.get(i);
            eye.add(i, new Vector4d(segment.m_EYE));
            pos4.add(i, new Vector4d());
            pos3.add(i, new Vector3d());
            ray.add(i, new Vector3d());

            // rotation operator
            rotOp.add(i, segment.computeRotOp(null));

            final Matrix4d worldToCOI = new Matrix4d();
            worldToCOI.setIdentity();
            Vector4d offset = segment.computeOffsetVector();
            worldToCOI.setColumn(3, offset);
            worldToCOI.mul(rotOp.get(i));
            RxMatrixUtils.invert((worldToCOI));
            COItoWorld.add(i, new Matrix4d(worldToCOI));

            eyeToWorld.add(i, calculateEyeToWorldFrame(i, null));

            // calculate properties for getting 3D STL volume
            if (m_RayTracingPanel.m_UseJ3DRendering) {
                calculateCameraParams(i, pos3.get(i), ray.get(i), rotOp.get(i));
            }

            // check if parallel projection is used
            if (m_RayTracingPanel.m_ParallelProjection) {
                ray.get(i).x = offset.x - eye.get(i).x;
                ray.get(i).y = offset.y - eye.get(i).y;
                ray.get(i).z = offset.z - eye.get(i).z;
                ray.get(i).normalize();
            }

        }

        // With m_UseJ3DRendering set, the panel's camera parameters are recomputed from the main
        // volume after the per-segment setup.
        if (m_RayTracingPanel.m_UseJ3DRendering) {
            updateCameraUpVectorInSurgery();
        }

        short gray = 0;
        int i = t;
        int j = 0;
        int offset = 0;
        double x = 0.0;
        double y = 0.0;
        double z = 0.0;

        catcher = 0;

        // A segment is traced only when visible, valid and its threshold is below 4095.
        boolean[] trace = new boolean[segmentCount];
        for (int segment = 0; segment < segmentCount; segment++) {
            RayTracerData rtdata = m_SegmentData.get(segment);
            if (rtdata.getCBoneSegment().isVisible() && rtdata.getCBoneSegment().isValid() && (rtdata.m_Threshold < 4095)) {
                trace[segment] = true;
            }
        }

        // These starting picks are reassigned for each traced segment inside the pixel loop.
        RayTracerData segmentdata = m_SegmentData.get(0);

        CBoneSegment segment = m_SegmentData.get(0).getCBoneSegment();
        Vector4d pos4v = pos4.get(0);
        Vector3d pos3v = pos3.get(0);
        Vector3d rayv = ray.get(0);
        Vector4d eyev = eye.get(0);
        Matrix4d rotOpv = rotOp.get(0);

        // Repeats the reset from priorTraceLinesTasks for this path.
        if (m_RayTracingPanel.m_NeedToTrace) {
            m_RayTracingPanel.m_BackgroundReplaceDone = false;
        }

        // Cast rays to scene
        for (i = t; i < height; i += m_CPUcount) {
            // Same row interleaving as the other trace paths.
            try {
                for (j = 0; j < width; j++) {
                    offset = i * width + j;
                    if (m_RayTracingPanel.m_NeedToTrace) {
                        // Reset
                        m_CutImg[i * width + j] = false;
                        m_AlphaImg[offset] = false;

                        boolean noHit = true;
                        double minDepth = -1;
                        int index = -1;
                        // Loop over segments, if visible, shoot a ray
                        // Need to catch exceptions here!!!!
                        try {
                            // Every traced segment writes its own hit, depth and gray buffers for
                            // this pixel, and the nearest one is copied to the shared buffers
                            // afterwards.
                            for (int ii = 0; ii < segmentCount; ii++) {
                                if (trace[ii]) {
                                    segmentdata = m_SegmentData.get(ii);

                                    segment = m_SegmentData.get(ii).getCBoneSegment();
                                    pos4v = pos4.get(ii);
                                    pos3v = pos3.get(ii);
                                    rayv = ray.get(ii);
                                    eyev = eye.get(ii);
                                    rotOpv = rotOp.get(ii);

                                    pos4v.x = m_RayTracingPanel.m_ImagePlane.m03;
                                    pos4v.y = m_RayTracingPanel.m_ImagePlane.m13 + (j - centerX) * pixelSize;
                                    pos4v.z = m_RayTracingPanel.m_ImagePlane.m23 + (centerY - i) * pixelSize;

                                    x = rotOpv.m00 * pos4v.x + rotOpv.m01 * pos4v.y + rotOpv.m02 * pos4v.z;
                                    y = rotOpv.m10 * pos4v.x + rotOpv.m11 * pos4v.y + rotOpv.m12 * pos4v.z;
                                    z = rotOpv.m20 * pos4v.x + rotOpv.m21 * pos4v.y + rotOpv.m22 * pos4v.z;
                                    pos4v.x = x;
                                    pos4v.y = y;
                                    pos4v.z = z;

                                    Vector4d rotatedOffset = segmentdata.computeOffsetVector();

                                    pos4v.x += rotatedOffset.x;
                                    pos4v.y += rotatedOffset.y;
                                    pos4v.z += rotatedOffset.z;

                                    pos3v.x = pos4v.x;
                                    pos3v.y = pos4v.y;
                                    pos3v.z = pos4v.z;

                                    // A fresh array per segment and pixel keeps each segment's
                                    // result separate.
                                    double[] hitPosition = new double[3];

                                    hitPosition[2] = m_HitBuffer[offset * 3 + 2];
                                    hitPosition[0] = m_HitBuffer[offset * 3 + 0];
                                    hitPosition[1] = m_HitBuffer[offset * 3 + 1];

                                    double[] hitPosition2 = null;
                                    // Color handling matches traceLinesOriginal: channels clamped
                                    // to 0..255 and packed opaque, or the lowest bit of each
                                    // channel set when no color was produced.
                                    if (m_RayTracingPanel.m_RendMode == 6) {
                                        double[] rgb = new double[3];
                                        gray = segmentdata.trace(t, pos3v, rayv, i, j, eyeToWorld.get(ii), eyev, hitPosition, rgb);

                                        if (gray > 0) {
                                            int r = (int) rgb[0];
                                            int g = (int) rgb[1];
                                            int b = (int) rgb[2];

                                            if (r < 0) {
                                                r = 0;
                                            }
                                            if (r > 255) {
                                                r = 255;
                                            }
                                            if (g < 0) {
                                                g = 0;
                                            }
                                            if (g > 255) {
                                                g = 255;
                                            }
                                            if (b < 0) {
                                                b = 0;
                                            }
                                            if (b > 255) {
                                                b = 255;
                                            }

                                            int v = 0xff000000 | (r << 16) | (g << 8) | b;
                                            m_RayTracingPanel.image[offset] = v;
                                        } else {
                                            m_RayTracingPanel.image[offset] |= 0x00010101;
                                        }
                                    } else {
                                        gray = segmentdata.trace(t, pos3v, rayv, i, j, eyeToWorld.get(ii), eyev, hitPosition, hitPosition2);
                                    }
                                    if (gray != 0 && (gray == 0 || m_RayTracingPanel.m_RendMode == 0
                                            || (!Double.isNaN(hitPosition[0]) && !Double.isNaN(hitPosition[1])
                                            && !Double.isNaN(hitPosition[2])))) {

                                        // Shift the hit position by the segment's corner position in the volume
                                        double correctionX = 0;
                                        // Each slot is shifted by the segment's corner in the
                                        // volume times a resolution: slot 0 by corner.y *
                                        // getYRes(), slot 2 by corner.x * getXRes(); e.g. corner.y
                                        // 10 with resolution 0.2 adds 2.0.
                                        double correctionY = 0;
                                        double correctionZ = 0;
                                        Point3i segmentCornerPoint = segment.getSegmentCornerRecursively();
                                        if (segmentCornerPoint.y != 0) {
                                            correctionX = segmentCornerPoint.y * segment.getYRes();
                                        }
                                        // Slot 1 is shifted by (m_Data.m_VoxelsZ - corner.z -
                                        // getZS()) * getZRes(), and skipped when m_Data.m_VoxelsZ
                                        // equals corner.z plus the segment's m_VoxelsZ.
                                        if ((m_Data.m_VoxelsZ - (segmentCornerPoint.z + segmentdata.m_VoxelsZ)) != 0) {
                                            correctionY = (m_Data.m_VoxelsZ - segmentCornerPoint.z - segment.getZS()) * segment.getZRes();
                                        }
                                        if (segmentCornerPoint.x != 0) {
                                            correctionZ = segmentCornerPoint.x * segment.getXRes();
                                        }

                                        // Corrected hits go into the segment's own buffer, while
                                        // the depth below uses the uncorrected hit.
                                        segment.hitBuffer_[offset * 3 + 0] = hitPosition[0] + correctionX;
                                        segment.hitBuffer_[offset * 3 + 1] = hitPosition[1] + correctionY;
                                        segment.hitBuffer_[offset * 3 + 2] = hitPosition[2] + correctionZ;

                                        double dX = hitPosition[2] - segmentdata.m_XLimit;
                                        double dY = hitPosition[0] - segmentdata.m_YLimit;
                                        double dZ = hitPosition[1] - segmentdata.m_ZLimit;
                                        // Same depth formula as the superimposed path, using the
                                        // segment's limits, COI frame and image-plane translation.
                                        segment.depthBuffer_[offset] =
                                                m_RayTracingPanel.m_VolumeRay_2
                                                - ((COItoWorld.get(ii).m00 * dX
                                                + COItoWorld.get(ii).m01 * dY + COItoWorld.get(ii).m02 * dZ))
                                                + (COItoWorld.get(ii).m00 * segmentdata.m_ImagePlaneTfx.m03
                                                + COItoWorld.get(ii).m01 * segmentdata.m_ImagePlaneTfx.m13
                                                + COItoWorld.get(ii).m02 * segmentdata.m_ImagePlaneTfx.m23);

                                        segment.grayBuffer_[offset] = gray;
                                        noHit = false;

                                        // Nearest segment wins, with -1 meaning no hit yet.
                                        if ((minDepth == -1) || (segment.depthBuffer_[offset] < minDepth)) {
                                            minDepth = segment.depthBuffer_[offset];
                                            index = ii;
                                        }
                                    } else {
                                        // A segment that misses this pixel records depth -1 and
                                        // gray 0 in its own buffers.
                                        segment.depthBuffer_[offset] = -1;
                                        segment.grayBuffer_[offset] = 0;
                                    }
                                }
                            }

                        } catch (Exception ee) {
                            RxLogWriter.LOG.catching(ee);
                        }
                        // On a miss only the gray value is cleared; depth, hit and index buffers
                        // keep their previous contents.
                        if (noHit) {
                            m_GrayBuffer[offset] = 0;
                        } else {
                            // The winning segment's index, depth, hit and gray are copied from its
                            // own buffers into the shared ones.
                            m_IndexBuffer[offset] = index;

                            m_DepthBuffer[offset] = m_SegmentData.get(index).getCBoneSegment().depthBuffer_[offset];

                            m_HitBuffer[offset * 3 + 2] = m_SegmentData.get(index).getCBoneSegment().hitBuffer_[offset * 3 + 2];
                            m_HitBuffer[offset * 3 + 0] = m_SegmentData.get(index).getCBoneSegment().hitBuffer_[offset * 3 + 0];
                            m_HitBuffer[offset * 3 + 1] = m_SegmentData.get(index).getCBoneSegment().hitBuffer_[offset * 3 + 1];

                            m_GrayBuffer[offset] = m_SegmentData.get(index).getCBoneSegment().grayBuffer_[offset];
                        }
                    }
                }
            } catch (Exception e) {
                RxLogWriter.LOG.catching(e);
            }
        }
        if (catcher > 0) {
            RxLogWriter.LOG.debug("catcher:" + catcher);
        }
    }

    /**
     * Returns the inverse of worldToCenter * rotOp * translate(m_EYEinit). The matrix passed in is
     * filled when not null, otherwise a new one is returned.
     */
    private Matrix4d calculateEyeToWorldFrame(int index, Matrix4d eyeToWorld) {
        if (eyeToWorld == null) {
            eyeToWorld = new Matrix4d();
        }
        Matrix4d worldToCenter = new Matrix4d();
        Matrix4d worldToEye = new Matrix4d();
        Matrix4d centerToEye = new Matrix4d();
        centerToEye.setIdentity();
        centerToEye.setColumn(3,
                m_RayTracingPanel.m_EYEinit.x,
                m_RayTracingPanel.m_EYEinit.y,
                m_RayTracingPanel.m_EYEinit.z, 1.0);
        Matrix4d rotOp = new Matrix4d();
        // Index 0 always uses the panel's COI and m_Data's rotation, even in segment mode; other
        // indices use that dataset's offset and rotation, from m_SegmentData in segment mode and
        // m_RTData otherwise.
        if (index == 0) {
            worldToCenter.setIdentity();
            worldToCenter.setColumn(3,
                    m_RayTracingPanel.m_COI.x,
                    m_RayTracingPanel.m_COI.y,
                    m_RayTracingPanel.m_COI.z, 1.0);
            m_Data.computeRotOp(rotOp);
        } else {
            if (m_RayTracingPanel.m_UseCBoneSegments) {
                Vector4d offset = m_SegmentData.get(index).computeOffsetVector();
                worldToCenter.setIdentity();
                worldToCenter.setColumn(3, offset);
                m_SegmentData.get(index).computeRotOp(rotOp);
            } else {
                Vector4d offset = m_RTData.get(index).computeOffsetVector();
                worldToCenter.setIdentity();
                worldToCenter.setColumn(3, offset);
                m_RTData.get(index).computeRotOp(rotOp);
            }
        }
        // centerToEye becomes rotOp * translate(m_EYEinit), so the eye offset is rotated before
        // the center translation is applied.
        centerToEye.mul(rotOp, centerToEye);
        worldToEye.setIdentity();
        worldToEye.mul(worldToCenter, centerToEye);
        eyeToWorld.set(worldToEye);
        RxMatrixUtils.invert((eyeToWorld));

        return eyeToWorld;
    }

    /**
     * Passes to computeCameraParameters the ray from m_Data's eye to the point at the right edge,
     * middle row, of a trueWidth x trueHeight image, rotated by the main volume's operator and
     * shifted by the COI. It also stores the matching pixel size on the panel.
     */
    private void updateCameraUpVectorInSurgery() {
        final double pixelSize = m_RayTracingPanel.m_ImgPlaneWidth / m_RayTracingPanel.trueWidth;
        m_RayTracingPanel.m_PixelSize = pixelSize;
        int centerImgX = (int) (m_RayTracingPanel.trueWidth / 2);
        int centerImgY = (int) (m_RayTracingPanel.trueHeight / 2);
        // Example: trueWidth 800 and trueHeight 600 give centers 400 and 300, so j = 799 lies 399
        // pixels right and the vertical offset is zero.
        int i = centerImgY;
        int j = m_RayTracingPanel.trueWidth - 1;
        Vector3d pos = new Vector3d();
        pos.x = m_RayTracingPanel.m_ImagePlane.m03;
        pos.y = m_RayTracingPanel.m_ImagePlane.m13 + (j - centerImgX) * pixelSize;
        pos.z = m_RayTracingPanel.m_ImagePlane.m23 + (centerImgY - i) * pixelSize;
        Matrix4d rotOp = m_Data.computeRotOp(null);
        // Unlike the pixel loops, the translation column of rotOp is included here.
        double x = rotOp.m00 * pos.x + rotOp.m01 * pos.y + rotOp.m02 * pos.z + rotOp.m03;
        double y = rotOp.m10 * pos.x + rotOp.m11 * pos.y + rotOp.m12 * pos.z + rotOp.m13;
        double z = rotOp.m20 * pos.x + rotOp.m21 * pos.y + rotOp.m22 * pos.z + rotOp.m23;
        pos.x = x;
        pos.y = y;
        pos.z = z;
        pos.x += m_RayTracingPanel.m_COI.x;
        pos.y += m_RayTracingPanel.m_COI.y;
        pos.z += m_RayTracingPanel.m_COI.z;
        Vector3d ray = new Vector3d();
        ray.x = pos.x - m_Data.m_EYE.x;
        ray.y = pos.y - m_Data.m_EYE.y;
        ray.z = pos.z - m_Data.m_EYE.z;

        m_RayTracingPanel.computeCameraParameters(ray);
    }

    /**
     * Computes the same right-edge, middle-row point as updateCameraUpVectorInSurgery, sized by
     * the m_BufSTL image and written into pos, and stores that image's pixel size on the panel.
     * Only the main dataset also sets ray and recomputes the panel camera.
     */
    private void calculateCameraParams(int index, Vector3d pos, Vector3d ray, Matrix4d rotOp) {

        // calculate properties for getting 3D STL volume
        final int java3dw = m_RayTracingPanel.m_BufSTL.getWidth();
        final int java3dh = m_RayTracingPanel.m_BufSTL.getHeight();
        final double pixelSize = m_RayTracingPanel.m_ImgPlaneWidth / java3dw;
        m_RayTracingPanel.m_PixelSize = pixelSize;
        // Integer halves: a 641-pixel-wide image gives center 320, so j = 640 lies 320 pixels
        // right.
        int centerImgX = (int) (java3dw / 2);
        int centerImgY = (int) (java3dh / 2);
        int i = centerImgY;
        int j = java3dw - 1;

        pos.x = m_RayTracingPanel.m_ImagePlane.m03;
        pos.y = m_RayTracingPanel.m_ImagePlane.m13 + (j - centerImgX) * pixelSize;
        pos.z = m_RayTracingPanel.m_ImagePlane.m23 + (centerImgY - i) * pixelSize;
        double x = rotOp.m00 * pos.x + rotOp.m01 * pos.y + rotOp.m02 * pos.z + rotOp.m03;
        double y = rotOp.m10 * pos.x + rotOp.m11 * pos.y + rotOp.m12 * pos.z + rotOp.m13;
        double z = rotOp.m20 * pos.x + rotOp.m21 * pos.y + rotOp.m22 * pos.z + rotOp.m23;
        pos.x = x;
        pos.y = y;
        pos.z = z;

        // index refers to m_SegmentData in segment mode and to m_RTData otherwise.
        ArrayList<RayTracerData> data = m_RayTracingPanel.m_UseCBoneSegments ? m_SegmentData : m_RTData;

        // this changes the view eye and COI by the current volume's offset.
        if ((data != null) && (data.size() > 0)) {
            // For the main dataset pos is shifted by the COI, ray runs from that dataset's eye and
            // the panel camera is recomputed; any other dataset only has pos shifted by its offset
            // and leaves ray unchanged.
            if (data.get(index).m_IsMainData) {
                pos.x += m_RayTracingPanel.m_COI.x;
                pos.y += m_RayTracingPanel.m_COI.y;
                pos.z += m_RayTracingPanel.m_COI.z;
                ray.x = pos.x - data.get(index).m_EYE.x;
                ray.y = pos.y - data.get(index).m_EYE.y;
                ray.z = pos.z - data.get(index).m_EYE.z;
                m_RayTracingPanel.computeCameraParameters(ray);
            } else {
                Vector4d offset = data.get(index).computeOffsetVector();
                pos.x += offset.x;
                pos.y += offset.y;
                pos.z += offset.z;
            }
        } else {
            // An empty list leaves pos rotated but unshifted and the camera unchanged.
            RxLogWriter.LOG.debug("Exception: RayTracerData list was empty...");
        }
    }

    /**
     * Compute the ray direction and position for a point on the panel
     *
     * @param xpos - x position on the panel, negative for the image plane center
     * @param ypos - y position on the panel
     * @param scale - whether to scale the position by the image plane pixel size
     * @return ray direction and position
     */
    public Vector3d[] getEyeVector(double xpos, double ypos, boolean scale) {

        ArrayList<Vector3d> pos3;
        ArrayList<Vector4d> pos4;
        ArrayList<Vector4d> eye;
        ArrayList<Vector3d> ray;
        ArrayList<Matrix4d> rotOp;
        ArrayList<Matrix4d> COItoWorld;
        ArrayList<Matrix4d> eyeToWorld;

        pos3 = new ArrayList<Vector3d>();
        pos4 = new ArrayList<Vector4d>();
        eye = new ArrayList<Vector4d>();
        ray = new ArrayList<Vector3d>();
        rotOp = new ArrayList<Matrix4d>();
        COItoWorld = new ArrayList<Matrix4d>();
        eyeToWorld = new ArrayList<Matrix4d>();

        // Only the first dataset, from the segment list in segment mode, is set up; it must be
        // visible, because otherwise the lists stay empty and the get(0) calls below throw.
        ArrayList<RayTracerData> data = m_RayTracingPanel.m_UseCBoneSegments ? m_SegmentData : m_RTData;

        // camera properties of the first volume
        for (int vol = 0; vol < 1; vol++) {
            // Same per-dataset camera setup as the superimposed trace, limited to one entry.
            if (data.get(vol).m_IsVisible) {
                eye.add(vol, new Vector4d(data.get(vol).m_EYE));
                pos4.add(vol, new Vector4d());
                pos3.add(vol, new Vector3d());
                ray.add(vol, new Vector3d());

                // rotation operator
                rotOp.add(vol, data.get(vol).computeRotOp(null));

                final Matrix4d worldToCOI = new Matrix4d();
                worldToCOI.setIdentity();
                Vector4d offset = data.get(vol).computeOffsetVector();
                worldToCOI.setColumn(3, offset);
                worldToCOI.mul(rotOp.get(vol));
                RxMatrixUtils.invert((worldToCOI));
                COItoWorld.add(vol, new Matrix4d(worldToCOI));

                eyeToWorld.add(vol, calculateEyeToWorldFrame(vol, null));

                // check if parallel projection is used
                if (m_RayTracingPanel.m_ParallelProjection) {
                    ray.get(vol).x = offset.x - eye.get(vol).x;
                    ray.get(vol).y = offset.y - eye.get(vol).y;
                    ray.get(vol).z = offset.z - eye.get(vol).z;
                    ray.get(vol).normalize();
                }

            }

        }

        Vector3d pos3v = pos3.get(0);
        Vector4d pos4v = pos4.get(0);
        Vector3d rayv = ray.get(0);
        Vector4d eyev = eye.get(0);
        Matrix4d rotOpv = rotOp.get(0);

        double x = 0.0, y = 0.0, z = 0.0;

        // A negative xpos selects the image-plane origin itself and ignores ypos.
        if (xpos < 0) {
            pos4v.x = m_RayTracingPanel.m_ImagePlane.m03;
            pos4v.y = m_RayTracingPanel.m_ImagePlane.m13;
            pos4v.z = m_RayTracingPanel.m_ImagePlane.m23;
        } else {
            // Panel positions use the panel component's size, not the buffer's: width 600 and
            // plane width 120 give 0.2 per pixel, so xpos 400 maps 20 units right of center. With
            // scale false the positions are used as plane units.
            double pixelW = m_RayTracingPanel.m_ImgPlaneWidth / m_RayTracingPanel.getWidth();
            if (!scale) {
                pixelW = 1;
            }
            int centerX = (int) (m_RayTracingPanel.getWidth() / 2);
            int centerY = (int) (m_RayTracingPanel.getHeight() / 2);

            pos4v.x = m_RayTracingPanel.m_ImagePlane.m03;
            pos4v.y = m_RayTracingPanel.m_ImagePlane.m13 + (xpos - centerX) * pixelW;
            pos4v.z = m_RayTracingPanel.m_ImagePlane.m23 + (centerY - ypos) * pixelW;
        }
        x = rotOpv.m00 * pos4v.x + rotOpv.m01 * pos4v.y + rotOpv.m02 * pos4v.z;
        y = rotOpv.m10 * pos4v.x + rotOpv.m11 * pos4v.y + rotOpv.m12 * pos4v.z;
        z = rotOpv.m20 * pos4v.x + rotOpv.m21 * pos4v.y + rotOpv.m22 * pos4v.z;
        pos4v.x = x;
        pos4v.y = y;
        pos4v.z = z;

        Vector4d offset = data.get(0).computeOffsetVector();

        pos4v.x += offset.x;
        pos4v.y += offset.y;
        pos4v.z += offset.z;

        // Under parallel projection the ray is the eye-to-offset direction from setup; otherwise
        // it runs from the eye through this point.
        if (!m_RayTracingPanel.m_ParallelProjection) {
            rayv.x = pos4v.x - eyev.x;
            rayv.y = pos4v.y - eyev.y;
            rayv.z = pos4v.z - eyev.z;
            rayv.normalize();
        }

        pos3v.x = pos4v.x;
        pos3v.y = pos4v.y;
        pos3v.z = pos4v.z;

        // Element 0 is the unit ray and element 1 the point on the plane in the dataset's frame.
        return new Vector3d[]{rayv, pos3v};
    }

    /**
     * Builds a triangle list from the hit buffer and returns the triangle count, or 0 when
     * m_UseJ3DRendering is off. Each pixel reads its right and lower neighbours, so width and
     * height must leave at least one spare column and row in the buffer.
     */
    public int updateMask(int width, int height) {
        m_RayTracingPanel.m_NeedToUpdateGeometry = false;
        if (m_RayTracingPanel.m_UseJ3DRendering) {
            // neighbours to check for selecting triangle to draw
            if (Double.isNaN(m_HitBuffer[0])) {
                m_HitBuffer[0] = 0;
                m_HitBuffer[1] = 0;
                m_HitBuffer[2] = 0;
            }
            int quads = 0;
            int bufiw3 = m_RayTracingPanel.m_BufImgWidth * 3;
            // quad_grid marks every double slot that holds a number; a pixel is tested through its
            // slot 1.
            final boolean[] quad_grid = new boolean[m_HitBuffer.length];

            for (int i = 0; i < (m_HitBuffer.length); i++) {
                if (!Double.isNaN(m_HitBuffer[i])) {
                    quad_grid[i] = true;
                }
            }

            // First count quads and set empty data
            for (int i = 0; i < height; i++) {
                // Counting pass: when a pixel and its below-right neighbour are both set, one
                // triangle is counted if the pixel below is set and one if the pixel to the right
                // is set. With a 4-pixel-wide buffer, pixel 0's below-right slot 1 is 0 + 12 + 4 =
                // 16, pixel 5's slot 1.
                for (int j = 0; j < width; j++) {
                    int offset = i * m_RayTracingPanel.m_BufImgWidth + j;
                    int offset3 = 3 * offset;
                    if (quad_grid[offset3 + 1] && quad_grid[offset3 + bufiw3 + 4]) {
                        if (quad_grid[offset3 + bufiw3 + 1]) {
                            quads++;
                        }
                        if (quad_grid[offset3 + 4]) {
                            quads++;
                        }
                    }
                }
            }


            // Set array lengths
            if ((m_TriangleCoords == null) || (m_TriangleCoords.length < (quads * 3 * 3))) {
                // The arrays only grow, so the fill pass never needs more room than counted here;
                // m_TriangleColors is sized the same way.
                m_TriangleCoords = new float[quads * 3 * 3];
                m_TriangleColors = new float[quads * 3 * 3];
            }


            // Transform hits of the superimposed volume
            if (m_RayTracingPanel.m_IsSuperimpose && (m_RTData.size() > 1) && m_RTData.get(1).m_IsVisible) {
                // Pixels whose nearest hit came from the second volume are moved into the main
                // volume's frame by the inverse of that volume's image-plane transform.
                final Point3d tmp = new Point3d();
                final Matrix4d tfx = new Matrix4d(m_RTData.get(1).m_ImagePlaneTfx);
                tfx.invert();
                // Superimposition added new slicer to scene, transform its vertices
                for (int i = 0; i < height; i++) {
                    for (int j = 0; j < width; j++) {
                        final int offset = i * m_RayTracingPanel.m_BufImgWidth + j;
                        final int offset3 = 3 * offset;
                        if ((m_IndexBuffer[offset] == 1)
                                && quad_grid[offset3 + 0] && quad_grid[offset3 + 1] && quad_grid[offset3 + 2]) {
                            tmp.x = m_HitBuffer[offset3 + 2] - m_RTData.get(1).m_ZLimit;
                            tmp.y = m_HitBuffer[offset3 + 0] - m_RTData.get(1).m_YLimit;
                            tmp.z = m_HitBuffer[offset3 + 1] - m_RTData.get(1).m_XLimit;
                            tfx.transform(tmp);
                            m_HitBuffer[offset3 + 2] = tmp.x + m_Data.m_XLimit;
                            m_HitBuffer[offset3 + 0] = tmp.y + m_Data.m_YLimit;
                            m_HitBuffer[offset3 + 1] = tmp.z + m_Data.m_ZLimit;
                        }
                    }
                }
            }

            // Surgery vertices from global to local
            if (m_RayTracingPanel.m_UseCBoneSegments && (m_SegmentData.size() > 0)) {
                // In segment mode each hit is transformed by the m_HitBufferToWorld matrix of the
                // segment named in the index buffer; indices past the end of the list are skipped.
                final Point3d tmp = new Point3d();
                for (int i = 0; i < height; i++) {
                    for (int j = 0; j < width; j++) {
                        final int offset = i * m_RayTracingPanel.m_BufImgWidth + j;
                        final int offset3 = 3 * offset;
                        final int segmentIndex = m_IndexBuffer[offset];
                        if (segmentIndex < m_SegmentData.size()) {
                            RayTracerData rtdata = m_SegmentData.get(segmentIndex);
                            if (quad_grid[offset3 + 0] && quad_grid[offset3 + 1] && quad_grid[offset3 + 2]) {
                                Matrix4d tfx = new Matrix4d(rtdata.m_HitBufferToWorld);
                                tmp.x = m_HitBuffer[offset3 + 2] - m_Data.m_ZLimit;
                                tmp.y = m_HitBuffer[offset3 + 0] - m_Data.m_YLimit;
                                tmp.z = m_HitBuffer[offset3 + 1] - m_Data.m_XLimit;
                                tfx.transform(tmp);
                                m_HitBuffer[offset3 + 2] = tmp.x + m_Data.m_XLimit;
                                m_HitBuffer[offset3 + 0] = tmp.y + m_Data.m_YLimit;
                                m_HitBuffer[offset3 + 1] = tmp.z + m_Data.m_ZLimit;
                            }
                        }
                    }
                }
            }

            // The fill pass runs the same quad_grid tests in the same order, so it produces as
            // many triangles as were counted.
            quads = 0;
            // Slot offset of the below-right pixel: one row of three slots per pixel, plus three.
            int nextrow_p1 = bufiw3 + 3;
            for (int i = 0; i < height; i++) {
                for (int j = 0; j < width; j++) {
                    int offset = i * m_RayTracingPanel.m_BufImgWidth + j;
                    int offset3 = 3 * offset;
                    if (quad_grid[offset3 + 1] && quad_grid[offset3 + bufiw3 + 4]) {
                        // Set up quad vertices two triangles
                        if (quad_grid[offset3 + bufiw3 + 1]) {
                            // First triangle: below, below-right, then the pixel itself, with
                            // slots 0, 1 and 2 reduced by the cube renderer's guide offsets Y, Z
                            // and X.
                            int qoff2 = 9 * quads;
                            m_TriangleCoords[qoff2 + 0] = (float) (m_HitBuffer[offset3 + bufiw3 + 0] - m_RayTracingPanel.m_CubeRenderer.m_GuideOffsetY);
                            m_TriangleCoords[qoff2 + 1] = (float) (m_HitBuffer[offset3 + bufiw3 + 1] - m_RayTracingPanel.m_CubeRenderer.m_GuideOffsetZ);
                            m_TriangleCoords[qoff2 + 2] = (float) (m_HitBuffer[offset3 + bufiw3 + 2] - m_RayTracingPanel.m_CubeRenderer.m_GuideOffsetX);
                            m_TriangleCoords[qoff2 + 3] = (float) (m_HitBuffer[offset3 + nextrow_p1 + 0] - m_RayTracingPanel.m_CubeRenderer.m_GuideOffsetY);
                            m_TriangleCoords[qoff2 + 4] = (float) (m_HitBuffer[offset3 + nextrow_p1 + 1] - m_RayTracingPanel.m_CubeRenderer.m_GuideOffsetZ);
                            m_TriangleCoords[qoff2 + 5] = (float) (m_HitBuffer[offset3 + nextrow_p1 + 2] - m_RayTracingPanel.m_CubeRenderer.m_GuideOffsetX);
                            m_TriangleCoords[qoff2 + 6] = (float) (m_HitBuffer[offset3 + 0] - m_RayTracingPanel.m_CubeRenderer.m_GuideOffsetY);
                            m_TriangleCoords[qoff2 + 7] = (float) (m_HitBuffer[offset3 + 1] - m_RayTracingPanel.m_CubeRenderer.m_GuideOffsetZ);
                            m_TriangleCoords[qoff2 + 8] = (float) (m_HitBuffer[offset3 + 2] - m_RayTracingPanel.m_CubeRenderer.m_GuideOffsetX);
                            quads++;
                        }
                        if (quad_grid[offset3 + 4]) {
                            // Second triangle: below-right, right, then the pixel itself.
                            int qoff2 = 9 * quads;
                            m_TriangleCoords[qoff2 + 0] = (float) (m_HitBuffer[offset3 + nextrow_p1 + 0] - m_RayTracingPanel.m_CubeRenderer.m_GuideOffsetY);
                            m_TriangleCoords[qoff2 + 1] = (float) (m_HitBuffer[offset3 + nextrow_p1 + 1] - m_RayTracingPanel.m_CubeRenderer.m_GuideOffsetZ);
                            m_TriangleCoords[qoff2 + 2] = (float) (m_HitBuffer[offset3 + nextrow_p1 + 2] - m_RayTracingPanel.m_CubeRenderer.m_GuideOffsetX);
                            m_TriangleCoords[qoff2 + 3] = (float) (m_HitBuffer[offset3 + 3 + 0] - m_RayTracingPanel.m_CubeRenderer.m_GuideOffsetY);
                            m_TriangleCoords[qoff2 + 4] = (float) (m_HitBuffer[offset3 + 3 + 1] - m_RayTracingPanel.m_CubeRenderer.m_GuideOffsetZ);
                            m_TriangleCoords[qoff2 + 5] = (float) (m_HitBuffer[offset3 + 3 + 2] - m_RayTracingPanel.m_CubeRenderer.m_GuideOffsetX);
                            m_TriangleCoords[qoff2 + 6] = (float) (m_HitBuffer[offset3 + 0] - m_RayTracingPanel.m_CubeRenderer.m_GuideOffsetY);
                            m_TriangleCoords[qoff2 + 7] = (float) (m_HitBuffer[offset3 + 1] - m_RayTracingPanel.m_CubeRenderer.m_GuideOffsetZ);
                            m_TriangleCoords[qoff2 + 8] = (float) (m_HitBuffer[offset3 + 2] - m_RayTracingPanel.m_CubeRenderer.m_GuideOffsetX);
                            quads++;
                        }
                    }
                }
            }
            // Floats past the last triangle are zeroed so a longer array from an earlier frame
            // keeps no old triangles.
            if (m_TriangleCoords.length > (quads * 3 * 3)) {
                Arrays.fill(m_TriangleCoords, (quads * 3 * 3), m_TriangleCoords.length, 0f);
            }
            return quads;
        }

        return 0;
    }

    /**
     * Shade the traced surface for this thread's band of image rows
     *
     * @param thread - index of the worker thread
     */
    public void drawSurface(int thread) {
        // Shades this thread's band of rows from the traced buffers and writes the result into
        // imageLight.
        int t = thread;

        // Light mode 1 reuses the shared m_LightH, normalized in place; other modes start from the
        // fixed direction (-1, 0.1, 0.2).
        Vector3d H = m_RayTracingPanel.m_LightMode == 1 ? m_LightH : new Vector3d(-1.0, 0.1, 0.2);
        H.normalize();

        // Outside light mode 1 the half-vector is turned by the view rotation from
        // priorShadingTasks and stored back into m_LightH.
        if (m_RayTracingPanel.m_LightMode != 1) {
            double dX = m_ViewRotationMatrix.m00 * H.x
                    + m_ViewRotationMatrix.m01 * H.y
                    + m_ViewRotationMatrix.m02 * H.z;
            double dY = m_ViewRotationMatrix.m10 * H.x
                    + m_ViewRotationMatrix.m11 * H.y
                    + m_ViewRotationMatrix.m12 * H.z;
            double dZ = m_ViewRotationMatrix.m20 * H.x
                    + m_ViewRotationMatrix.m21 * H.y
                    + m_ViewRotationMatrix.m22 * H.z;
            H.x = dX;
            H.y = dY;
            H.z = dZ;
            m_LightH.x = H.x;
            m_LightH.y = H.y;
            m_LightH.z = H.z;
        }

        // Mode 6 first gathers a per-pixel brightness change, then filters and applies it after
        // the lighting loop; the array spans the whole image but this thread only fills its own
        // band.
        int[] lighting_pass = (m_RayTracingPanel.m_RendMode == 6 ? new int[m_IndexBuffer.length] : null);

        Vector3d normal = new Vector3d();
        Vector3d p1 = new Vector3d();
        Vector3d p2 = new Vector3d();
        Vector3d p3 = new Vector3d();
        Vector3d p4 = new Vector3d();
        Vector3d p5 = new Vector3d();
        double d1 = 0.0;
        double d2 = 0.0;
        double d3 = 0.0;
        double d4 = 0.0;
        double d5 = 0.0;
        double d6 = 0.0;
        double d7 = 0.0;
        double d8 = 0.0;

        // Shading leaves the outer border out: the limits are one below the buffer size, so
        // neighbour reads at plus or minus one pixel stay inside.
        int height = this.m_RayTracingPanel.m_BufImgHeight - 1;
        int width = this.m_RayTracingPanel.m_BufImgWidth - 1;

        double phong = 0.0;
        double Ka;
        double Kd;
        double Ks;
        double K1;
        double K2;

        // Each channel c becomes c * Ka + c / (K1 + K2 * Dx) * (Kd * N.L + Ks * (N.H)^40), with Dx
        // the depth over m_MaxDistance. Default example: c 200, N.L 0.8, N.H 0.9 and Dx 0.5 give
        // 120 + 201.0 * 0.525, about 225.
        switch (this.m_RayTracingPanel.m_RendMode) {
            case 6:
                Ka = 0.33;
                Kd = 0.4;
                Ks = 0.03;
                K1 = 0.32;
                K2 = 1.35;
                break;
            case 2:
                Ka = 0.33;
                Kd = 0.55;
                Ks = 0.12;
                K1 = 0.22;
                K2 = 1.15;
                break;
            case 4:
                Ka = 0.33;
                Kd = 0.55;
                Ks = 0.82;
                K1 = 0.22;
                K2 = 1.15;
                break;
            case 5:
                Ka = 0.1;
                Kd = 1.0;
                Ks = 0.3;
                K1 = 0.6;
                K2 = 1.45;
                break;
            default:
                Ka = 0.6;
                Kd = 0.65;
                Ks = 0.35;
                K1 = 0.32;
                K2 = 1.35;
        }

        // Coefficients for the soft-tissue surface; the faint setting reuses the default
        // hard-tissue values.
        double Ka2;
        double Kd2;
        double Ks2;
        double K12;
        double K22;
        if (this.m_Data.m_ThresholdFaint) {
            Ka2 = 0.6;
            Kd2 = 0.65;
            Ks2 = 0.35;
            K12 = 0.32;
            K22 = 1.35;
        } else {
            Ka2 = 0.13;
            Kd2 = 0.45;
            Ks2 = 0.65;
            K12 = 0.32;
            K22 = 1.35;
        }

        double Dx = 0.0;
        double diffusePart = 0.0;
        double specularPart = 0.0;
        double difPlusSpec = 0.0;
        double depthPart = 0.0;

        Vector3d L = new Vector3d(this.m_RayTracingPanel.m_Light);

        boolean st = false;
        boolean rt = false;
        // Blend weights for soft tissue (st) and hard tissue (rt): transparency 0.3 gives mixst
        // 0.7 and mixrt 0.3. A zero weight is raised to 0.01 so its reciprocal stays finite, and
        // faint mode gives hard tissue full weight.
        double mixst = 1.0 - this.m_Data.m_ThresholdTransparency;
        double mixrt = 1.0 - mixst;
        if (mixst == 0.0) {
            mixst = 0.01;
        }
        if (mixrt == 0.0) {
            mixrt = 0.01;
        }
        if (this.m_Data.m_ThresholdFaint) {
            mixrt = 1.0;
        }
        double imixst = 1.0 / mixst;
        double imixrt = 1.0 / mixrt;
        // The soft-tissue color comes from the 0xRRGGBB threshold color.
        double stred = (this.m_Data.m_ThresholdColor & 0xFF0000) >> 16;
        double stgreen = (this.m_Data.m_ThresholdColor & 0xFF00) >> 8;
        double stblue = (this.m_Data.m_ThresholdColor & 0xFF) >> 0;

        // Rows are split into contiguous bands: with height 400 and 4 processors the batch is 100,
        // and the threads cover rows 1-100, 101-200, 201-300 and 301-398, since the last band ends
        // before height - 1.
        int batch = height / this.m_CPUcount;
        int starth = (t == 0) ? 1 : (1 + (t * batch));
        int stoph = (t == this.m_CPUcount - 1) ? (height - 1) : (starth + batch);

        int nbl0 = starth * this.m_RayTracingPanel.m_BufImgWidth;
        int nbl = stoph * this.m_RayTracingPanel.m_BufImgWidth;
        boolean nonormals = false;
        int i;
        // Modes 0 and 1 start from the traced image and compute no normals; other modes start this
        // band from black.
        if ((this.m_RayTracingPanel.m_RendMode == 0) || (this.m_RayTracingPanel.m_RendMode == 1)) {
            for (i = nbl0; i < nbl; i++) {
                this.m_RayTracingPanel.imageLight[i] = this.m_RayTracingPanel.image[i];
            }
            nonormals = true;
        } else {
            for (i = nbl0; i < nbl; i++) {
                this.m_RayTracingPanel.imageLight[i] = 0;
            }
        }

        // Slot offset of this thread's first hard-tissue hit, the light target in mode 6.
        int firsthitb = -1;
        // Normals are recomputed only on frames that were traced.
        if (this.m_RayTracingPanel.m_NeedToTrace) {
            boolean needToCalcNormals = (this.m_RayTracingPanel.m_RendMode == 0)
                    || (this.m_RayTracingPanel.m_RendMode == 1)
                    || (this.m_RayTracingPanel.m_RendMode == 2)
                    || (this.m_RayTracingPanel.m_RendMode == 6);
            // Soft-tissue normals use the pixel p1 and its up, right, down and left neighbours p2
            // to p5, with distances measured from the up neighbour p2.
            if ((this.m_Data.m_Threshold2 > 0) && (this.m_HitBuffer2 != null)) {
                // Precalculate normal vectors
                for (i = starth; i < stoph; i++) {
                    for (int j = 1; j < width; j++) {
                        int ioffset = i * this.m_RayTracingPanel.m_BufImgWidth + j;
                        int offset3 = 3 * ioffset;
                        // Slot 2 >= 0 selects pixels with a soft-tissue hit; NaN fails the test.
                        if (this.m_HitBuffer2[offset3 + 2] >= 0) {
                            p1.x = this.m_HitBuffer2[offset3 + 2];
                            p1.y = this.m_HitBuffer2[offset3 + 0];
                            p1.z = this.m_HitBuffer2[offset3 + 1];
                            p2.x = this.m_HitBuffer2[offset3 - 3 * this.m_RayTracingPanel.m_BufImgWidth + 2];
                            p2.y = this.m_HitBuffer2[offset3 - 3 * this.m_RayTracingPanel.m_BufImgWidth + 0];
                            p2.z = this.m_HitBuffer2[offset3 - 3 * this.m_RayTracingPanel.m_BufImgWidth + 1];
                            p3.x = this.m_HitBuffer2[offset3 + 3 + 2];
                            p3.y = this.m_HitBuffer2[offset3 + 3 + 0];
                            p3.z = this.m_HitBuffer2[offset3 + 3 + 1];
                            p4.x = this.m_HitBuffer2[offset3 + 3 * this.m_RayTracingPanel.m_BufImgWidth + 2];
                            p4.y = this.m_HitBuffer2[offset3 + 3 * this.m_RayTracingPanel.m_BufImgWidth + 0];
                            p4.z = this.m_HitBuffer2[offset3 + 3 * this.m_RayTracingPanel.m_BufImgWidth + 1];
                            p5.x = this.m_HitBuffer2[offset3 - 3 + 2];
                            p5.y = this.m_HitBuffer2[offset3 - 3 + 0];
                            p5.z = this.m_HitBuffer2[offset3 - 3 + 1];

                            d1 = (p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y)
                                    + (p1.z - p2.z) * (p1.z - p2.z);

                            d2 = (p3.x - p2.x) * (p3.x - p2.x) + (p3.y - p2.y) * (p3.y - p2.y)
                                    + (p3.z - p2.z) * (p3.z - p2.z);

                            d3 = (p4.x - p2.x) * (p4.x - p2.x) + (p4.y - p2.y) * (p4.y - p2.y)
                                    + (p4.z - p2.z) * (p4.z - p2.z);

                            d4 = (p5.x - p2.x) * (p5.x - p2.x) + (p5.y - p2.y) * (p5.y - p2.y)
                                    + (p5.z - p2.z) * (p5.z - p2.z);

                            // When |p1-p2|^2 + |p3-p2|^2 exceeds |p4-p2|^2 + |p5-p2|^2, the down
                            // and left pair replaces the up and right pair before the cross
                            // product.
                            if (d1 + d2 - (d3 + d4) > 0.0) {
                                p2.x = p4.x;
                                p2.y = p4.y;
                                p2.z = p4.z;
                                p3.x = p5.x;
                                p3.y = p5.y;
                                p3.z = p5.z;
                            }

                            p2.x -= p1.x;
                            p2.y -= p1.y;
                            p2.z -= p1.z;
                            p3.x -= p1.x;
                            p3.y -= p1.y;
                            p3.z -= p1.z;

                            normal.cross(p3, p2);
                            normal.normalize();

                            // Faint mode flips the soft-tissue normal.
                            if (this.m_Data.m_ThresholdFaint) {
                                normal.negate();
                            }

                            this.m_NormalBuf2[ioffset].x = (float) normal.x;
                            this.m_NormalBuf2[ioffset].y = (float) normal.y;
                            this.m_NormalBuf2[ioffset].z = (float) normal.z;
                        }
                    }
                }
            }

            // Hard-tissue normals pick, among the neighbour pairs up+right, up+left, right+down
            // and down+left, the one with the smallest summed squared distance to the pixel, so a
            // far-away neighbour is left out. Up+right wins ties, and each pair is ordered so the
            // cross product keeps the same winding.
            if ((needToCalcNormals) && (!nonormals)) {
                // Precalculate normal vectors
                int nstarth = starth - 1;
                // Normals cover one row beyond the band on each side, clamped to rows 1 to height
                // - 2, e.g. band 101-200 computes rows 100-201.
                if (nstarth < 1) {
                    nstarth = 1;
                }
                int nstoph = stoph + 1;
                if (nstoph >= height) {
                    nstoph = height - 1;
                }
                for (i = nstarth; i < nstoph; i++) {
                    for (int j = 1; j < width; j++) {
                        int ioffset = i * this.m_RayTracingPanel.m_BufImgWidth + j;
                        int offset3 = 3 * ioffset;
                        // Slot 2 >= 0 selects pixels with a hard-tissue hit; NaN fails the test.
                        if (this.m_HitBuffer[offset3 + 2] >= 0) {
                            if (firsthitb < 0) {
                                firsthitb = offset3;
                            }
                            p1.x = this.m_HitBuffer[offset3 + 2];
                            p1.y = this.m_HitBuffer[offset3 + 0];
                            p1.z = this.m_HitBuffer[offset3 + 1];
                            p2.x = this.m_HitBuffer[offset3 - 3 * this.m_RayTracingPanel.m_BufImgWidth + 2];
                            p2.y = this.m_HitBuffer[offset3 - 3 * this.m_RayTracingPanel.m_BufImgWidth + 0];
                            p2.z = this.m_HitBuffer[offset3 - 3 * this.m_RayTracingPanel.m_BufImgWidth + 1];
                            p3.x = this.m_HitBuffer[offset3 + 3 + 2];
                            p3.y = this.m_HitBuffer[offset3 + 3 + 0];
                            p3.z = this.m_HitBuffer[offset3 + 3 + 1];
                            p4.x = this.m_HitBuffer[offset3 + 3 * this.m_RayTracingPanel.m_BufImgWidth + 2];
                            p4.y = this.m_HitBuffer[offset3 + 3 * this.m_RayTracingPanel.m_BufImgWidth + 0];
                            p4.z = this.m_HitBuffer[offset3 + 3 * this.m_RayTracingPanel.m_BufImgWidth + 1];
                            p5.x = this.m_HitBuffer[offset3 - 3 + 2];
                            p5.y = this.m_HitBuffer[offset3 - 3 + 0];
                            p5.z = this.m_HitBuffer[offset3 - 3 + 1];

                            d1 = (p2.x - p1.x) * (p2.x - p1.x) + (p2.y - p1.y) * (p2.y - p1.y)
                                    + (p2.z - p1.z) * (p2.z - p1.z);
                            d2 = (p3.x - p1.x) * (p3.x - p1.x) + (p3.y - p1.y) * (p3.y - p1.y)
                                    + (p3.z - p1.z) * (p3.z - p1.z);
                            d3 = (p4.x - p1.x) * (p4.x - p1.x) + (p4.y - p1.y) * (p4.y - p1.y)
                                    + (p4.z - p1.z) * (p4.z - p1.z);
                            d4 = (p5.x - p1.x) * (p5.x - p1.x) + (p5.y - p1.y) * (p5.y - p1.y)
                                    + (p5.z - p1.z) * (p5.z - p1.z);
                            d5 = d1 + d2;
                            d6 = d1 + d4;
                            d7 = d2 + d3;
                            d8 = d3 + d4;

                            // Example: when the left neighbour lies far off in depth, d4 is large,
                            // so d6 and d8 lose and the choice is between up+right and right+down.
                            if ((d6 < d5) && (d6 < d7) && (d6 < d8)) {
                                p3.x = p2.x;
                                p3.y = p2.y;
                                p3.z = p2.z;
                                p2.x = p5.x;
                                p2.y = p5.y;
                                p2.z = p5.z;
                            } else if ((d7 < d5) && (d7 < d8)) {
                                p2.x = p3.x;
                                p2.y = p3.y;
                                p2.z = p3.z;
                                p3.x = p4.x;
                                p3.y = p4.y;
                                p3.z = p4.z;
                            } else if (d8 < d5) {
                                p2.x = p4.x;
                                p2.y = p4.y;
                                p2.z = p4.z;
                                p3.x = p5.x;
                                p3.y = p5.y;
                                p3.z = p5.z;
                            }

                            p2.x -= p1.x;
                            p2.y -= p1.y;
                            p2.z -= p1.z;
                            p3.x -= p1.x;
                            p3.y -= p1.y;
                            p3.z -= p1.z;

                            normal.cross(p3, p2);
                            normal.normalize();

                            this.m_NormalBuf[ioffset].x = (float) normal.x;
                            this.m_NormalBuf[ioffset].y = (float) normal.y;
                            this.m_NormalBuf[ioffset].z = (float) normal.z;
                        }
                    }
                }
            }

        }

        // Range of the min and max depth shared by all workers and gathered during the trace, used
        // to normalize the distance blur.
        double depthrange = this.m_RayTracingPanel.m_MaxDepth.get() - this.m_RayTracingPanel.m_MinDepth.get();

        ArrayList<RayTracerData> data = this.m_RayTracingPanel.m_UseCBoneSegments ? this.m_SegmentData : this.m_RTData;

        double shading = this.m_RayTracingPanel.m_ShadingStrength;
        // Mode 6 with zero shading strength copies the traced colors of hit pixels and skips
        // lighting.
        if ((this.m_RayTracingPanel.m_RendMode == 6) && (shading == 0.0)) {
            for (i = starth; i < stoph; i++) {
                int yoffset = i * this.m_RayTracingPanel.m_BufImgWidth;
                for (int j = 1; j < width; j++) {
                    int ioffset = yoffset + j;
                    int offset3 = 3 * ioffset;
                    if (this.m_HitBuffer[offset3] >= 0) {
                        this.m_RayTracingPanel.imageLight[ioffset] = this.m_RayTracingPanel.image[ioffset];
                    }
                }
            }
            return;
        }

        // In mode 6 one light vector serves the whole band, from this band's first hit, relative
        // to the first dataset's limits, toward that dataset's eye.
        if ((this.m_RayTracingPanel.m_RendMode == 6) && (firsthitb >= 0)) {
            L.x = data.get(0).m_EYE.x - (this.m_HitBuffer[firsthitb + 2] - data.get(0).m_XLimit);
            L.y = data.get(0).m_EYE.y - (this.m_HitBuffer[firsthitb + 0] - data.get(0).m_YLimit);
            L.z = data.get(0).m_EYE.z - (this.m_HitBuffer[firsthitb + 1] - data.get(0).m_ZLimit);
            L.normalize();
        }

        // Phong lighting and depth blur
        for (i = starth; i < stoph; i++) {
            // Last non-negative soft-tissue values along the row, reused when a pixel's value
            // turns negative right after a pixel that did not.
            double greenphong = 0.0;
            double bluephong = 0.0;
            double redphong = 0.0;
            double greenphong2 = 0.0;
            double bluephong2 = 0.0;
            double redphong2 = 0.0;
            int phongpos = -1;
            int phongpos2 = -1;

            for (int j = 0; j < width - 1; j++) {
                int ioffset = i * this.m_RayTracingPanel.m_BufImgWidth + j;
                int offset3 = 3 * ioffset;

                // Mode 6 stores only a brightness delta, the average lit channel minus the average
                // traced channel times the shading strength: traced 100 lit to 130 with strength
                // 0.5 gives 15.
                if (this.m_RayTracingPanel.m_RendMode == 6) {
                    double rtblue = this.m_RayTracingPanel.image[ioffset] & 0xFF;
                    double rtgreen = this.m_RayTracingPanel.image[ioffset] >> 8 & 0xFF;
                    double rtred = this.m_RayTracingPanel.image[ioffset] >> 16 & 0xFF;

                    if (rtblue > 0.0 || rtgreen > 0.0 || rtred > 0.0) {
                        // A NaN normal keeps the previous pixel's normal.
                        if (!(Double.isNaN(this.m_NormalBuf[ioffset].x))) {
                            normal.x = this.m_NormalBuf[ioffset].x;
                            normal.y = this.m_NormalBuf[ioffset].y;
                            normal.z = this.m_NormalBuf[ioffset].z;
                        }
                        diffusePart = Kd * normal.dot(L);
                        // Mode 6 divides by 0.7 times the depth term and uses no specular part.
                        Dx = this.m_DepthBuffer[ioffset] / this.m_RayTracingPanel.m_MaxDistance;
                        depthPart = K1 + K2 * Dx;

                        depthPart *= 0.7;

                        double blue = rtblue * Ka + rtblue / depthPart * diffusePart;
                        double green = rtgreen * Ka + rtgreen / depthPart * diffusePart;
                        double red = rtred * Ka + rtred / depthPart * diffusePart;

                        double l = -(((rtred + rtgreen + rtblue) / 3.0) - ((red + green + blue) / 3.0));

                        lighting_pass[ioffset] = (int) (l * shading);
                    } else {
                        lighting_pass[ioffset] = 0;
                    }

                    continue;
                }

                // A pixel is shaded when either surface has a hit.
                if (((this.m_HitBuffer2 != null)
                        && (offset3 + 2 < this.m_HitBuffer2.length)
                        && (this.m_HitBuffer2[offset3] >= 0.0)) || (this.m_HitBuffer[offset3] >= 0)) {

                    double red = 0.0;
                    double blue = 0.0;
                    double green = 0.0;
                    st = false;
                    rt = false;

                    // Threshold 2
                    if ((this.m_HitBuffer2 != null)
                            && (offset3 + 2 < this.m_HitBuffer2.length)
                            && (this.m_HitBuffer2[offset3 + 2] >= 0.0)) {
                        st = true;
                        normal.x = this.m_NormalBuf2[ioffset].x;
                        normal.y = this.m_NormalBuf2[ioffset].y;
                        normal.z = this.m_NormalBuf2[ioffset].z;
                        // Unless light mode 2 is set, the light points from the limit-relative hit
                        // toward the eye of the dataset in the soft-tissue index buffer; mode 2
                        // keeps the panel light from priorShadingTasks.
                        if (this.m_RayTracingPanel.m_LightMode != 2) {
                            L.x = data.get(this.m_IndexBuffer2[ioffset]).m_EYE.x
                                    - (this.m_HitBuffer2[offset3 + 2]
                                    - data.get(this.m_IndexBuffer2[ioffset]).m_XLimit);
                            L.y = data.get(this.m_IndexBuffer2[ioffset]).m_EYE.y
                                    - (this.m_HitBuffer2[offset3 + 0]
                                    - data.get(this.m_IndexBuffer2[ioffset]).m_YLimit);
                            L.z = data.get(this.m_IndexBuffer2[ioffset]).m_EYE.z
                                    - (this.m_HitBuffer2[offset3 + 1]
                                    - data.get(this.m_IndexBuffer2[ioffset]).m_ZLimit);
                            L.normalize();
                        }
                        // Alpha-flagged pixels use a separate soft-tissue set, restored to the
                        // frame's set after this pixel.
                        if (this.m_AlphaImg[ioffset]) {
                            Ka2 = 0.4;
                            Kd2 = 0.45;
                            Ks2 = 0.55;
                            K12 = 0.32;
                            K22 = 1.35;
                        }
                        diffusePart = Kd2 * normal.dot(L);
                        // Specular uses the half-vector H with exponent 40.
                        specularPart = Ks2 * Math.pow(normal.dot(H), 40.0);
                        difPlusSpec = diffusePart + specularPart;
                        Dx = this.m_DepthBuffer2[ioffset] / this.m_RayTracingPanel.m_MaxDistance;
                        depthPart = K12 + K22 * Dx;
                        phong = stblue * Ka2 + stblue / depthPart * difPlusSpec;
                        // A negative channel value is dropped, or replaced by the previous pixel's
                        // value when that pixel produced a non-negative one.
                        if (phong >= 0.0) {
                            blue = mixst * phong;
                            bluephong2 = phong;
                            phongpos2 = j;
                        } else if (j - phongpos2 == 1) {
                            blue = mixst * bluephong2;
                        }
                        phong = stgreen * Ka2 + stgreen / depthPart * difPlusSpec;
                        if (phong >= 0.0) {
                            green = mixst * phong;
                            greenphong2 = phong;
                        } else if (j - phongpos2 == 1) {
                            green = mixst * greenphong2;
                        }
                        phong = stred * Ka2 + stred / depthPart * difPlusSpec;
                        if (phong >= 0.0) {
                            red = mixst * phong;
                            redphong2 = phong;
                        } else if (j - phongpos2 == 1) {
                            red = mixst * redphong2;
                        }
                        // Restores the soft-tissue coefficients chosen for the frame.
                        if (this.m_AlphaImg[ioffset]) {
                            if (this.m_Data.m_ThresholdFaint) {
                                Ka2 = 0.6;
                                Kd2 = 0.65;
                                Ks2 = 0.35;
                                K12 = 0.32;
                                K22 = 1.35;
                            } else {
                                Ka2 = 0.13;
                                Kd2 = 0.45;
                                Ks2 = 0.65;
                                K12 = 0.32;
                                K22 = 1.35;
                            }
                        }
                    }
                    // Threshold 1
                    double rtblue = this.m_RayTracingPanel.image[ioffset] & 0xFF;
                    // Hard tissue is lit only where a hit exists and the traced image pixel has
                    // some color.
                    double rtgreen = this.m_RayTracingPanel.image[ioffset] >> 8 & 0xFF;
                    double rtred = this.m_RayTracingPanel.image[ioffset] >> 16 & 0xFF;
                    if (!nonormals) {
                        if ((this.m_HitBuffer[offset3 + 2] >= 0.0)
                                && ((rtblue > 0.0) || (rtgreen > 0.0) || (rtred > 0.0))) {
                            rt = true;
                            normal.x = this.m_NormalBuf[ioffset].x;
                            normal.y = this.m_NormalBuf[ioffset].y;
                            normal.z = this.m_NormalBuf[ioffset].z;
                            if (this.m_RayTracingPanel.m_LightMode != 2) {
                                // Safe index and hit buffer access
                                if ((ioffset >= 0 && ioffset < this.m_IndexBuffer.length)
                                        && (offset3 >= 0 && offset3 + 2 < this.m_HitBuffer.length)) {
                                    int index = this.m_IndexBuffer[ioffset];
                                    if (index >= 0 && index < data.size()) {
                                        RayTracerData d = data.get(index);
                                        L.x = d.m_EYE.x - (this.m_HitBuffer[offset3 + 2] - d.m_XLimit);
                                        L.y = d.m_EYE.y - (this.m_HitBuffer[offset3 + 0] - d.m_YLimit);
                                        L.z = d.m_EYE.z - (this.m_HitBuffer[offset3 + 1] - d.m_ZLimit);
                                        L.normalize();
                                    }
                                }
                            }
                            // Same Phong formula with the hard-tissue coefficients and depth;
                            // negative channel values are simply not added.
                            diffusePart = Kd * normal.dot(L);
                            specularPart = Ks * Math.pow(normal.dot(H), 40.0);
                            difPlusSpec = diffusePart + specularPart;
                            Dx = this.m_DepthBuffer[ioffset] / this.m_RayTracingPanel.m_MaxDistance;
                            depthPart = K1 + K2 * Dx;
                            phong = rtblue * Ka + rtblue / depthPart * difPlusSpec;
                            if (phong >= 0.0) {
                                blue += mixrt * phong;
                                bluephong = phong;
                                phongpos = j;
                            }
                            phong = rtgreen * Ka + rtgreen / depthPart * difPlusSpec;
                            if (phong >= 0.0) {
                                green += mixrt * phong;
                                greenphong = phong;
                            }
                            phong = rtred * Ka + rtred / depthPart * difPlusSpec;
                            if (phong >= 0.0) {
                                red += mixrt * phong;
                                redphong = phong;
                            }
                        }
                    }
                    // Undoes the blend weight when only hard tissue was hit: 0.3 * 200 * (1 / 0.3)
                    // = 200; a soft-tissue-only pixel is corrected the same way with imixst below.
                    if (!st) {
                        red *= imixrt;
                        green *= imixrt;
                        blue *= imixrt;
                    }
                    // Without normals, combine colors and threshold color with alpha mix
                    if (nonormals) {
                        // In modes 0 and 1 the traced color is added directly, weighted by mixrt
                        // only when a soft-tissue hit was blended in.
                        double ir = this.m_RayTracingPanel.image[ioffset] >> 16 & 0xFF;
                        double ig = this.m_RayTracingPanel.image[ioffset] >> 8 & 0xFF;
                        double ib = this.m_RayTracingPanel.image[ioffset] & 0xFF;
                        if ((ir != 0.0) || (ig != 0.0) || (ib != 0.0)) {
                            rt = true;
                        }
                        if ((this.m_Data.m_Threshold2 > 0) && (st)) {
                            red += mixrt * ir;
                            green += mixrt * ig;
                            blue += mixrt * ib;
                        } else {
                            red += ir;
                            green += ig;
                            blue += ib;
                        }
                    }
                    // Without any hard-tissue contribution the soft-tissue color gets its full
                    // weight back.
                    if (!rt) {
                        red *= imixst;
                        green *= imixst;
                        blue *= imixst;

                    }

                    if (st || rt) {
                        if (this.m_RayTracingPanel.m_DoDistanceBlur) {
                            // Do depth blur
                            Dx = (this.m_DepthBuffer[ioffset] - this.m_RayTracingPanel.m_MinDepth.get()) / (depthrange);
                            // Distance blur tints by depth: Dx 0 is nearest and 1 farthest within
                            // the range. The divisor is always 0.5, so red is scaled by 2(1 - Dx),
                            // green kept and blue scaled by 2Dx; Dx 0.25 gives red x1.5 and blue
                            // x0.5.
                            if (Dx < 0.0) {
                                Dx = 0.0;
                            }
                            if (Dx > 1.0) {
                                Dx = 1.0;
                            }
                            red *= 1.0 - Dx;
                            green *= 0.5;
                            blue *= Dx;
                            double avereduce = (1.0 - Dx + 0.5 + Dx) / 3.0;
                            red /= avereduce;
                            green /= avereduce;
                            blue /= avereduce;
                        }

                        // Only the upper bound needs clamping, since every added term is
                        // non-negative.
                        if (red > 255.0) {
                            red = 255.0;
                        }
                        if (green > 255.0) {
                            green = 255.0;
                        }
                        if (blue > 255.0) {
                            blue = 255.0;
                        }
                        // Written without an alpha byte.
                        this.m_RayTracingPanel.imageLight[ioffset] = ((int) red << 16 | (int) green << 8 | (int) blue);
                    }
                } else if (!nonormals) {
                    // Pixels without any hit are cleared only when normals are used; modes 0 and 1
                    // keep the copied traced pixel.
                    this.m_RayTracingPanel.imageLight[ioffset] = 0;
                }
            }
        }

        // Now iterate image again
        if (this.m_RayTracingPanel.m_RendMode == 6) {
            // Outlier filter: a pixel whose delta differs by more than 10 from the mean of its 3 x
            // 3 window is marked with that difference. The window stays inside the band because
            // this thread's array holds zeros elsewhere.
            int[] lighting_filtered = new int[lighting_pass.length];
            int[] wrong_ones = new int[lighting_pass.length];

            for (i = starth; i < stoph; i++) {
                int yoffset = i * this.m_RayTracingPanel.m_BufImgWidth;
                for (int j = 0; j < width; j++) {
                    int ioffset = yoffset + j;
                    int offset = lighting_pass[ioffset];
                    int ave = 0;
                    int avec = 0;
                    for (int y = i - 1; y <= i + 1; y++) {
                        if (y >= 0 && y >= starth && y < height && y < stoph) {
                            int yoffset2 = y * this.m_RayTracingPanel.m_BufImgWidth;

                            for (int x = j - 1; x <= j + 1; x++) {
                                if ((x >= 0) && (x < width)) {
                                    ave += lighting_pass[yoffset2 + x];
                                    avec++;
                                }
                            }
                        }
                    }
                    // avec is at least 1, since the pixel itself always lies inside its window.
                    int cave = ave / avec;

                    int diff = cave - offset;
                    if (diff < 0) {
                        diff = -diff;
                    }

                    if (diff > 10) {
                        wrong_ones[ioffset] = diff;
                    }

                }

            }
            // Marked pixels are blended toward the mean of their unmarked neighbours, or of all
            // other neighbours when every neighbour is marked, with weight min(difference, 50) /
            // 50.
            for (i = starth; i < stoph; i++) {

                int yoffset = i * this.m_RayTracingPanel.m_BufImgWidth;

                for (int j = 0; j < width; j++) {
                    int ioffset = yoffset + j;
                    int wrongness = wrong_ones[ioffset];
                    if (wrongness > 0) {
                        int ave = 0;
                        int avec = 0;
                        int ave2 = 0;
                        int avec2 = 0;

                        for (int y = i - 1; y <= i + 1; y++) {
                            if (y < 0 || y < starth || y >= height || y >= stoph) {
                                continue;
                            }

                            int yoffset2 = y * this.m_RayTracingPanel.m_BufImgWidth;
                            for (int x = j - 1; x <= j + 1; x++) {
                                if ((x < 0) || (x >= width)) {
                                    continue;
                                }

                                int yxoffset2 = yoffset2 + x;
                                if (wrong_ones[yxoffset2] == 0) {
                                    ave += lighting_pass[yxoffset2];
                                    avec++;
                                }

                                if (yxoffset2 != ioffset) {
                                    ave2 += lighting_pass[yxoffset2];
                                    avec2++;
                                }
                            }

                        }
                        int newv = 0;
                        int oldv = lighting_pass[ioffset];
                        if (avec > 0) {
                            newv = ave / avec;
                        } else {
                            newv = ave2 / avec2;
                        }

                        // Example: old 40, difference 30 and neighbour mean 12 give (20 * 40 + 30
                        // * 12) / 50 = 23 in integer arithmetic.
                        if (wrongness > 50) {
                            wrongness = 50;
                        }

                        lighting_filtered[ioffset] = ((50 - wrongness) * oldv + wrongness * newv) / (50);
                    } else {
                        lighting_filtered[ioffset] = lighting_pass[ioffset];
                    }
                }
            }

            lighting_pass = lighting_filtered;

            // The filtered delta is added to every channel, clamped to 0..255 and written with
            // alpha 0x40, only for pixels whose slot 0 passes the >= 0 test.
            for (i = starth; i < stoph; i++) {
                int yoffset = i * this.m_RayTracingPanel.m_BufImgWidth;
                for (int j = 1; j < width; j++) {
                    int ioffset = yoffset + j;
                    int offset3 = 3 * ioffset;
                    if (this.m_HitBuffer[offset3] >= 0) {
                        int offset = lighting_pass[ioffset];
                        double rtblue = this.m_RayTracingPanel.image[ioffset] & 0xFF;
                        double rtgreen = this.m_RayTracingPanel.image[ioffset] >> 8 & 0xFF;
                        double rtred = this.m_RayTracingPanel.image[ioffset] >> 16 & 0xFF;
                        rtblue += offset;
                        rtgreen += offset;
                        rtred += offset;
                        if (rtred < 0.0) {
                            rtred = 0.0;
                        }
                        if (rtred > 255.0) {
                            rtred = 255.0;
                        }
                        if (rtgreen < 0.0) {
                            rtgreen = 0.0;
                        }
                        if (rtgreen > 255.0) {
                            rtgreen = 255.0;
                        }
                        if (rtblue < 0.0) {
                            rtblue = 0.0;
                        }
                        if (rtblue > 255.0) {
                            rtblue = 255.0;
                        }
                        this.m_RayTracingPanel.imageLight[ioffset] = (0x40 << 24 | (int) rtred << 16 | (int) rtgreen << 8 | (int) rtblue);
                    }
                }
            }

        }

    }

    /**
     * Removes the entry from the segment list shared with the caller, so the next trace and
     * shading pass see the shorter list; a null list or entry is ignored.
     */
    public void removeSegmentData(RayTracerData rayTracerData) {
        if ((m_SegmentData != null) && (rayTracerData != null)) {
            m_SegmentData.remove(rayTracerData);
        }
    }
}
