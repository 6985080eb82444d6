/*
 * Turns the output of the ray tracer held in m_RayTracer into displayable ARGB pixels.
 * colorFromGrayLevels maps the 12-bit gray buffer through lookup tables into image, with optional
 * auto-levels smoothed over recent frames and unsharp masking for ceph views. doDistanceBlur mixes
 * imageLight with two blurred copies according to depth, and it sets m_MinDepth and m_MaxDepth
 * from the depth histogram as a side effect. replaceBackground puts a fade background behind
 * pixels where both depth buffers hold the miss marker -666. All of these use the flat buffer
 * layout row*m_BufImgWidth+col.
 */
package torrotor.renderer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicIntegerArray;
import javax.swing.JPanel;

import belsatec.ui.QuickColorChooser;

import ralradex.concurrent.AtomicDouble;
import ralradex.tools.ProcessTools;

import sellemex.cloud.ISegmentChangeListener;
import sellemex.tools.ImageTools;

public class RayTracingPanel extends JPanel implements ISegmentChangeListener 
{
    /**
     * Supplies every per-pixel buffer read here: m_GrayBuffer, m_DepthBuffer, m_DepthBuffer2,
     * m_IndexBuffer and m_CutImg.
     */
    private RayTracer m_RayTracer;
    /**
     * Entry 0 gives the default pseudo-color LUT and the threshold that auto-levels watches; in
     * superimpose mode the index buffer picks the entry for each pixel.
     */
    private ArrayList<RayTracerData> m_RTData = new ArrayList<RayTracerData>();
    /**
     * Indexed by m_RayTracer.m_IndexBuffer when m_UseCBoneSegments is set.
     */
    ArrayList<RayTracerData> m_SegmentData = new ArrayList<RayTracerData>(); // segment data!
    
    public boolean m_IsCephDialog = false;
    public boolean m_IsSuperimpose = false;
    public boolean m_UseCBoneSegments = false; // colors pixels from the segment data LUTs
    public boolean m_EnhanceCeph = false;
    public boolean m_LogCeph = false;
    /**
     * Rebuilt on every colorFromGrayLevels call, and null unless both m_IsCephDialog and
     * m_EnhanceCeph are set.
     */
    public short[] m_SharpenBuffer;
    /**
     * Mode 6 changes background blending and gray marking, mode 5 turns off auto-levels and uses
     * m_SliceLUT for cut pixels, and mode 0 keeps hit pixels unfaded.
     */
    public int m_RendMode = 2;
    public boolean m_FastRendering = false;
    public boolean m_NeedToTrace = false;
    
    /**
     * Depth scale: histogram bucket i stands for depth m_MaxDistance*i/m_DepthHistoBuckets, and
     * replaceBackground divides depths by it.
     */
    protected volatile double m_MaxDistance;
    public Color m_BGColor = Color.BLACK;
    
    protected int m_BufImgWidth;
    protected int m_BufImgHeight;
    /**
     * ARGB output of colorFromGrayLevels, one int per pixel.
     */
    public int[] image;
    public int[] imageLight;
    /**
     * Both bounds are written by doDistanceBlur from the 10% tails of m_DepthHisto.
     */
    protected AtomicDouble m_MaxDepth;
    protected AtomicDouble m_MinDepth;
    int m_DepthHistoBuckets = 256;
    /**
     * Per-bucket depth counts, atomic so that parallel workers can add to them.
     */
    AtomicIntegerArray m_DepthHisto;
    double[] v = new double[2];
    /**
     * Maps a 12-bit gray to a value that is again read as 12-bit, because the result is shifted
     * right by 4 to get an 8-bit color index.
     */
    public short[] m_LUT = new short[1<<12];
    /**
     * Holds final ARGB colors used directly for cut pixels in mode 5.
     */
    protected int[] m_SliceLUT = new int[1<<12];
    /**
     * colorFromGrayLevels only adds to it, one count per nonzero pixel at its 8-bit index.
     */
    public int[] m_RenderedHistogram = new int[256];
    /**
     * Colors for superimposed pixels that have no valid data-set index.
     */
    protected int[] m_GrayLUT = new int[256];
    
    /**
     * Trims 10% of the depth samples from each end of the histogram to get a depth range, then
     * blends each pixel of imageLight with a lightly and a heavily blurred copy by its normalized
     * depth, rewriting imageLight in place.
     */
    private void doDistanceBlur(int[] imageLight, BufferedImage m_BufImgBlur, BufferedImage m_BufImgBlur2, double depthBuffer[], int small_kernel, int small_iters, int big_kernel, int big_iters, byte alpha_channel[])
    {
        int count = 0;
        for(int i=0;i<m_DepthHistoBuckets;i++)
            count += m_DepthHisto.get(i);
        // Example: 5000 samples in total give a tail size of 500.
        int minc = count * 10 / 100;
            
        count = 0;
        int minpos = 0;
        // Walks up from the nearest bucket until the running count reaches the tail size.
        for(int i=0;i<m_DepthHistoBuckets;i++)
        {
            count += m_DepthHisto.get(i);
            if (count >= minc)
            {
                minpos = i;
                break;
            }
        }
        
        count = 0;
        int maxpos = 0;
        // Same walk from the farthest bucket, which gives the far edge of the range.
        for(int i=m_DepthHistoBuckets-1;i>=0;i--)
        {
            count += m_DepthHisto.get(i);
            if (count >= minc)
            {
                maxpos = i;
                break;
            }
        }        
        
        // Example: with m_MaxDistance 200 and minpos 32 of 256 buckets, the minimum depth is 25.
        m_MinDepth.set(m_MaxDistance * ((double)minpos / (double)m_DepthHistoBuckets));
        m_MaxDepth.set(m_MaxDistance * ((double)maxpos / (double)m_DepthHistoBuckets));

        // Copies the lit image into the first blur image and blurs it with the small kernel; the
        // second copy gets the big kernel.
        final int blurred[] = ImageTools.getArray24(m_BufImgBlur);
        System.arraycopy(imageLight, 0, blurred, 0, blurred.length);
        ImageTools.blurImage(m_BufImgBlur, small_kernel, small_iters, 0);

        final int blurred2[] = ImageTools.getArray24(m_BufImgBlur2);
        System.arraycopy(imageLight, 0, blurred2, 0, blurred2.length);
        ImageTools.blurImage(m_BufImgBlur2, big_kernel, big_iters, 0);        
        
        final double maxdepth = m_MaxDepth.get();
        final double mindepth = m_MinDepth.get();
        final double depthrange = maxdepth - mindepth;
        
        ProcessTools.ParallelPart inner = new ProcessTools.ParallelPart() {
            public void runWithRange(int min, int max, int threadNo)
            {
                for(int i=min;i<max;i++)
                {
                    // Depths below mindepth give a negative Dx and stay sharp; depths beyond
                    // maxdepth are clamped to 1.
                    double Dx = (depthBuffer[i] - mindepth)/depthrange;
                    if (Dx> 1.0) Dx = 1.0;
                    // Converts depth to thousandths so that the range splits into three bands of
                    // 333.
                    int iDx = (int) (Dx * 1000. + 0.5);

                    int ob = imageLight[i] & 0xff;
                    int og = (imageLight[i] & 0xff00) >> 8;
                    int or = (imageLight[i] & 0xff0000) >> 16;

                    int bb = blurred[i] & 0xff;
                    int bg = (blurred[i] & 0xff00) >> 8;
                    int br = (blurred[i] & 0xff0000) >> 16;

                    int b2b = blurred2[i] & 0xff;
                    int b2g = (blurred2[i] & 0xff00) >> 8;
                    int b2r = (blurred2[i] & 0xff0000) >> 16;

                    int nb, ng, nr;

                    // Far band: moves from the small blur to the big blur. Example: iDx 833 gives
                    // mixi 167 and maxi 166, about half of each.
                    if (iDx > 666)
                    {
                        int mixi = iDx - 666;
                        int maxi = 333-mixi;
                        nb = (maxi * bb + mixi * b2b) / 333;
                        ng = (maxi * bg + mixi * b2g) / 333;
                        nr = (maxi * br + mixi * b2r) / 333;
                    }
                    else
                        if (iDx > 333)
                        {
                            int mixi = iDx - 333;
                            int maxi = 333-mixi;
                            nb = (maxi * ob + mixi * bb) / 333;
                            ng = (maxi * og + mixi * bg) / 333;
                            nr = (maxi * or + mixi * br) / 333;
                        }
                        else
                        {
                            // The nearest third of the range stays unblurred.
                            nb = ob; ng = og; nr = or;
                        }

                    int alpha = 0xff000000;
                    if (alpha_channel!=null)
                        alpha = (alpha_channel[i*4] << 24);
                    
                    imageLight[i] = alpha | (nr << 16) | (ng << 8) | nb;
                }
            }
            
            public String getName() { return "RayTracingPanel:doDistanceBlur"; }
        };
        // Splits the pixel range across threads. Each worker writes only its own indices of
        // imageLight, and the blurred copies are only read.
        ProcessTools.parallelizeThis(inner, blurred.length);
    }    
    
    /**
     * Once set, later calls to replaceBackground return at once; mode 6 never sets it.
     */
    boolean m_BackgroundReplaceDone = false;
    
    /**
     * Fills pixels that no ray hit with a fade background, and fades hit pixels toward that
     * background by depth or by how close they lie to the silhouette edge.
     */
    private void replaceBackground(BufferedImage m_BufImgLight)
    {
        // A black background outside mode 6 needs no work, because missed pixels are already
        // black.
        if (m_BGColor==Color.BLACK && m_RendMode!=6)
            return;
        if (m_BackgroundReplaceDone)
            return;
        
        int img_h = m_BufImgLight.getHeight();
        int img_w = m_BufImgLight.getWidth();
        // The background is built at the light image's size, yet reads still check its length and
        // fall back to black.
        BufferedImage bgimage = QuickColorChooser.getFadeBackground(m_BGColor, img_w, img_h);
        int bgd[] = ((DataBufferInt)bgimage.getRaster().getDataBuffer()).getData();
        int imageLight[] = ((DataBufferInt)m_BufImgLight.getRaster().getDataBuffer()).getData();
        
        double depthrange = m_MaxDepth.get() - m_MinDepth.get();
        // Mode 6 anti-aliases the silhouette: it blends edge pixels with the background in
        // proportion to the missed pixels around them.
        if (m_RendMode==6)
        {
            boolean fast = false;
            
            for (int y=0;y<img_h;y++)
            {
                int yoffset = y * img_w;
                for (int x=0;x<img_w;x++)
                {
                    boolean hit = false;
                    int xyoffset = yoffset + x;

                    // -666 marks a ray that missed. A pixel counts as hit if either depth buffer
                    // has a surface, and the second buffer is consulted only where it is long
                    // enough.
                    if (m_RayTracer.m_DepthBuffer2!=null && xyoffset < m_RayTracer.m_DepthBuffer2.length && m_RayTracer.m_DepthBuffer2[xyoffset] != -666.)
                        hit = true;                    
                    
                    if (m_RayTracer.m_DepthBuffer[xyoffset] != -666.)
                        hit = true;

                    if (!hit)
                    {
                        int v;

                        if (xyoffset < bgd.length)
                            v = bgd[xyoffset];
                        else
                            v = 0;
                        imageLight[xyoffset] = 0xff000000 | v;
                    }
                    else
                    {
                        int nonhits = 0;
                        int hits = 0;
                        
                        int innerhits = 0;
                        int innernonhits = 0;
                        
                        int r=0, g=0, b=0;

                        // count hit and non-hit neighbours in the 3x3 window
                        for (int yy=y-1;yy<=y+1;yy++)
                        {
                            if (yy<0 || yy>=img_h)
                                continue;
                            boolean innery = yy >= y-1 && yy <= y+1;

                            int yyoffset = yy*img_w;
                            
                            for (int xx=x-1;xx<=x+1;xx++)
                            {
                                if (xx<0 || xx>=img_w)
                                    continue;
                                boolean inneryx = innery && xx >= x-1 && xx <= x+1;

                                int xxyyoffset = yyoffset + xx;

                                if (m_RayTracer.m_DepthBuffer[xxyyoffset] != -666.)
                                {
                                    hits++;
                                    if (inneryx)
                                        innerhits++;
                                }
                                else
                                {
                                    nonhits++;
                                    if (inneryx)
                                        innernonhits++;
                                }
                            }
                        }

                        if (hits > 0)
                        {
                            // Ratio of missed to hit neighbours, capped at 1. Example: 3 misses
                            // and 6 hits give 0.5, a half background mix; interior pixels give 0
                            // and stay unchanged.
                            double depth  = ((double)innernonhits / (double)innerhits);
                            
                            if (depth>1.) depth = 1.;

                            int v;

                            if (xyoffset < bgd.length)
                                v = bgd[xyoffset];
                            else
                                v = 0;
                            
                            int lightr = (imageLight[xyoffset] & 0xff0000) >> 16;
                            int lightg = (imageLight[xyoffset] & 0xff00) >> 8;
                            int lightb = (imageLight[xyoffset] & 0xff);

                            int bgr = (v & 0xff0000) >> 16;
                            int bgg = (v & 0xff00) >> 8;
                            int bgb = (v & 0xff);

                            // Linear mix, with each channel clamped to 255 below.
                            int finalr = (int) (bgr * depth + lightr * (1. - depth));
                            int finalg = (int) (bgg * depth + lightg * (1. - depth));
                            int finalb = (int) (bgb * depth + lightb * (1. - depth));

                            if (finalr > 255)
                                finalr = 255;
                            if (finalg > 255)
                                finalg = 255;
                            if (finalb > 255)
                                finalb = 255;
                            
                            imageLight[xyoffset] = 0xff000000 | (finalr << 16) | (finalg << 8) | finalb;
                        }
                    }
                }
            }

            // Returns before setting m_BackgroundReplaceDone, so mode 6 repeats this work on every
            // call.
            return;
        }
        
        
        // Other modes handle pixels on their own, with no neighbourhood.
        for(int i=0;i<imageLight.length;i++)
        {
            boolean hit = false;
            if (m_RayTracer.m_DepthBuffer2!=null && i < m_RayTracer.m_DepthBuffer2.length && m_RayTracer.m_DepthBuffer2[i] != -666.)
                hit = true;
            if (m_RayTracer.m_DepthBuffer[i] != -666.)
                hit = true;

            if (!hit)
            {
                int v;

                if (i < bgd.length)
                    v = bgd[i];
                else
                    v = 0;
                imageLight[i] = 0xff000000 | v;
            }
            else
            {
                // In mode 0, hit pixels keep their lit color.
                if (m_RendMode!=0)
                {
                    // Fades surfaces deeper than 30% of m_MaxDistance. Example: depth 150 with a
                    // maximum of 200 gives 0.75-0.3=0.45, so 45% background.
                    double depth = m_RayTracer.m_DepthBuffer[i] / m_MaxDistance;
                    depth = depth - 0.3;
                    
                    // Depths that are only just past 30% are left as they are.
                    if (depth>0.01)
                    {                                                       
                        int v;

                        if (i < bgd.length)
                            v = bgd[i];
                        else
                            v = 0;

                        int lightr = (imageLight[i] & 0xff0000) >> 16;
                        int lightg = (imageLight[i] & 0xff00) >> 8;
                        int lightb = (imageLight[i] & 0xff);

                        int bgr = (v & 0xff0000) >> 16;
                        int bgg = (v & 0xff00) >> 8;
                        int bgb = (v & 0xff);

                        int finalr = (int) (bgr * depth + lightr * (1. - depth));
                        int finalg = (int) (bgg * depth + lightg * (1. - depth));
                        int finalb = (int) (bgb * depth + lightb * (1. - depth));

                        if (finalr > 255)
                            finalr = 255;
                        if (finalg > 255)
                            finalg = 255;
                        if (finalb > 255)
                            finalb = 255;

                        imageLight[i] = 0xff000000 | (finalr << 16) | (finalg << 8) | finalb;
                    }
                }
            }
        }
        
        // Makes later calls to this method no-ops.
        m_BackgroundReplaceDone = true;
    }

    double avgt = 0; int count = 0;
    
    boolean m_AutoLevels = false;
    
    /**
     * Mode and threshold of the last auto-levels pass, used to reset the smoothing when either
     * changes.
     */
    int m_LastMode = -1;
    int m_LastThreshold = -1;    
    final int m_FilterSize = 5;
    /**
     * Ring buffers of the last five high and low levels; m_LastPtr is the next slot to write.
     */
    final int m_LastHigh[] = new int[m_FilterSize];
    final int m_LastLow[] = new int[m_FilterSize];
    int m_LastPtr = 0;
    
    /**
     * Histogram over the 12-bit range; grays are clipped at 2500 before counting.
     */
    final int m_AutoHisto[] = new int[1<<12];
    
    BufferedImage bufImgBlur0;
    BufferedImage bufImgBlur1;
    BufferedImage bufImgBlur2;

    /**
     * Converts the 12-bit gray buffer into ARGB pixels in image, optionally stretching levels in
     * place first and sharpening a copy for ceph views.
     */
    private void colorFromGrayLevels()
    {
        // In mode 6 without superimpose it only lifts pure-black pixels that have gray data to
        // 0x010101, so no surface pixel has all-zero RGB, and then returns.
        if (m_RendMode == 6 && !m_IsSuperimpose)
        {
            short grayBuffer[] = m_RayTracer.m_GrayBuffer;
            
            for(int i=0;i<m_BufImgHeight;i++)
                for(int j=0;j<m_BufImgWidth;j++)
                {
                    int offset = i*m_BufImgWidth+j;
                    
                    int gray = grayBuffer[offset] & 0xffff; 
                    if (gray > 0)                    
                        if ((image[offset] & 0xffffff) == 0)
                            image[offset] |= 0x10101;
                }
            return;
        }

        // Writes the stretched values back into m_RayTracer.m_GrayBuffer, so running it twice on
        // one buffer would stretch it twice; the m_NeedToTrace condition limits it to freshly
        // traced data.
        if (m_AutoLevels && m_NeedToTrace && m_RendMode!=5)
        {
            Arrays.fill(m_AutoHisto, 0);
            
            int min = 999999999;
            int max = 0;
            for(int i=0;i<m_BufImgHeight;i++)
                for(int j=0;j<m_BufImgWidth;j++)
                {
                    int offset = i*m_BufImgWidth+j;

                    int gray = m_RayTracer.m_GrayBuffer[offset] & 0xffff;

                    if (gray > 0)
                    {
                        if (gray>2500) gray = 2500;
                        m_AutoHisto[gray]++;
                        if (gray > max)
                            max = gray;
                        if (gray < min)
                            min = gray;
                    }
                }

            double low_pct = 0.0001;    // .01 %
            double high_pct = 0.000001;    // .0001 %
            
            int lower = 0;
            // The denominator counts every pixel, zero ones included, although only nonzero grays
            // enter the histogram.
            double total = m_BufImgHeight*m_BufImgWidth;
            double sum = 0;
            // Lower level: the first gray at which the cumulative share reaches 0.01%. Example:
            // 512x512 pixels need about 26 samples.
            for(; lower < m_AutoHisto.length; lower++)
            {
                sum += (double)m_AutoHisto[lower]/total;
                if (sum >= low_pct)
                    break;
            }
            
            int higher = m_AutoHisto.length-1;
            sum = 0;
            // 0.0001% of 262144 is under one pixel, so this stops at the highest nonempty level,
            // never below lower.
            for(; higher > lower; higher--)
            {
                sum += (double)m_AutoHisto[higher]/total;
                if (sum >= high_pct)
                    break;
            }

            // On the first run, or after a mode or threshold change, it fills slots 1 to 4 with
            // the current levels; slot 0 is written just below, so the average equals the current
            // levels.
            if (m_LastMode == -1 || m_LastMode!=m_RendMode || m_LastThreshold!=m_RTData.get(0).m_Threshold)
            {
                m_LastPtr = 0;
                for(int i=1;i<m_FilterSize;i++)
                {
                    m_LastHigh[i] = higher;
                    m_LastLow[i] = lower;
                }
                m_LastMode = m_RendMode;
                m_LastThreshold = m_RTData.get(0).m_Threshold;
            }

            // average the levels over the last frames
            if (m_LastMode == m_RendMode)
            {
                // Integer average of the five frames. Example: lows 100,100,100,100,150 average to
                // 110.
                m_LastHigh[m_LastPtr] = higher;
                m_LastLow[m_LastPtr] = lower;
                m_LastPtr++;
                if (m_LastPtr >= m_FilterSize)
                    m_LastPtr = 0;

                int avelow = 0, avehigh = 0;
                for(int i=0;i<m_FilterSize;i++)
                {
                    avelow += m_LastLow[i];
                    avehigh += m_LastHigh[i];
                }
                avelow /= m_FilterSize;
                avehigh /= m_FilterSize;
                higher = avehigh;
                lower = avelow;
            }            
            
            double range = (higher-lower);
            double dGammaFactor = 1.0;
            
            double dScale = (double)(((1 << 12) - 1) / Math.pow(((1 << 12) - 1), dGammaFactor));
			// Scale factor that maps [lower, higher] onto 0 to 4095. Example: lower 100 and higher
			// 2100 give 2.0475, so gray 1100 becomes 2047.
			range = (double)((1 << 12) - 1) / range;
            for(int i=0;i<m_RayTracer.m_GrayBuffer.length;i++)
            {
                int og = (m_RayTracer.m_GrayBuffer[i] & 0xffff);
                int gray = og;
                
                // Zero stays zero, so empty pixels stay background after stretching.
                if (og > 0)
                {
                    if (gray < lower)
                        gray = 0;
                    else if (gray > higher)
                        gray = 4095;
                    else
                        gray = (int)((gray-lower) * range);
                }
                if (gray < 0) gray = 0;
                if (gray > 4095) gray = 4095;
                
                m_RayTracer.m_GrayBuffer[i] = (short) gray;
            }
        }

        int[] pseudoLUT = m_RTData.get(0).m_PseudoLUT;
        
        short grayBuffer[] = m_RayTracer.m_GrayBuffer;
        int n = (1<<12)-1;
        // Chosen so that gray 4095 maps to 4095 and gray 1 maps to 0 in the log curve.
        double logscale = n/Math.log(n);
        
        m_SharpenBuffer = null;          
    
        if (m_IsCephDialog && m_EnhanceCeph)
        {
            m_SharpenBuffer = new short[m_BufImgHeight * m_BufImgWidth];
            
            // Blur kernel 30 for images taller than 512 rows, otherwise 15, halved for fast
            // rendering.
            int kernel1 = m_BufImgHeight > 512 ? 30 : 15;
            
            if (m_FastRendering)
                kernel1 /= 2;
            
            // unsharp mask: add the difference to the blurred image
            ImageTools.blurImage(grayBuffer, m_SharpenBuffer, m_BufImgWidth, m_BufImgHeight, kernel1, 1);
            for(int i=0;i<m_BufImgHeight;i++)
                for(int j=0;j<m_BufImgWidth;j++)
                {
                    int offset = i*m_BufImgWidth+j;
                    int gray = grayBuffer[offset] & 0xffff;
                    // Computes 2*gray minus blurred. Example: gray 1000 with blur 800 gives 1200.
                    // Negatives clamp to 0; values of 4096 and above later take the last LUT
                    // entry.
                    int n2 = gray + (gray - (m_SharpenBuffer[offset] & 0xffff));
                    if (n2<0) n2 = 0;
                    m_SharpenBuffer[offset] = (short) n2;
                }
            // Later steps read the sharpened copy, and the ray tracer's buffer is left as it was.
            grayBuffer = m_SharpenBuffer;
        }

        for(int i=0;i<m_BufImgHeight;i++)
            for(int j=0;j<m_BufImgWidth;j++)
            {
                int offset = i*m_BufImgWidth+j;
                int gray = grayBuffer[offset] & 0xffff; 
                
                if (gray > 0)
                {
                    // In mode 5, cut-plane pixels take their ARGB color straight from m_SliceLUT,
                    // with no pseudo-color step.
                    if (m_RayTracer.m_CutImg!=null && m_RayTracer.m_CutImg[i * m_BufImgWidth + j] && m_RendMode == 5)
                    {
                        if (gray < m_SliceLUT.length)
                            image[offset] = m_SliceLUT[gray];
                        else
                            image[offset] = m_SliceLUT[m_SliceLUT.length-1];
                    }
                    else
                    {
                        // With auto-levels the buffer already holds stretched 0 to 4095 values, so
                        // m_LUT is skipped.
                        if (!m_AutoLevels)
                        {
                            if (gray < 0)
                                gray = 0;
                            else if (gray < (1<<12))
                            {
                                if (m_IsCephDialog)
                                {
                                    if (m_LogCeph)
                                    {
                                        // gray is positive here, so the log is defined.
                                        gray = (int)(logscale * Math.log(gray) + 0.5);
                                        if (gray < 0)
                                                gray = 0;
                                        if (gray > (1<<12)-1)
                                                gray = (1<<12)-1;
                                    }
                                    gray = m_LUT[gray];
                                }
                                else
                                    gray = m_LUT[gray];
                            }
                            else
                                gray = m_LUT[(1<<12)-1];
                        }

                        // Superimposed pixels with index 0 or an index past m_RTData use the gray
                        // table. (gray>>4)&0xff reduces 12 bits to an 8-bit index; for example
                        // 4095 becomes 255.
                        if (m_IsSuperimpose && (m_RayTracer.m_IndexBuffer[offset]==0 || m_RTData.size()-1 < m_RayTracer.m_IndexBuffer[offset]))
                            image[offset] = m_GrayLUT[(gray >> 4) & 0xff];
                        else
                        {
                            if (m_IsSuperimpose)
                                image[offset] = m_RTData.get(m_RayTracer.m_IndexBuffer[offset]).m_PseudoLUT[(gray >> 4) & 0xff];
                            else                                
                                if (m_UseCBoneSegments)
                                {
                                    // If the index buffer is null or the index is past
                                    // m_SegmentData, this pixel of image is not written and keeps
                                    // its earlier value.
                                    if (m_RayTracer.m_IndexBuffer!=null)
                                    {
                                        int val = m_RayTracer.m_IndexBuffer[offset];
                                        if (val<m_SegmentData.size())
                                        {
                                            image[offset] = m_SegmentData.get(val).m_PseudoLUT[(gray >> 4) & 0xff];
                                        }
                                    }
                                }
                                else
                                {
                                    image[offset] = pseudoLUT[(gray >> 4) & 0xff];
                                    // Lifts pure black to 0x010101 so that a surface pixel never
                                    // has all-zero RGB.
                                    if ((image[offset] & 0xffffff) == 0)
                                        image[offset] |= 0x10101;                                    
                                }
                        }
                    }

                    // Counts the 8-bit index used for this pixel.
                    m_RenderedHistogram[(gray >> 4) & 0xff]++;                    
                }
                else
                    image[offset] = 0xff000000;
            }
    }    
 
    /**
     * last_light_x starts at -666, the same value the depth buffers use as the miss marker;
     * last_light_y and last_light_z start at 0.
     */
    float last_light_x = -666, last_light_y, last_light_z;

}
