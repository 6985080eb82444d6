/*
 * Bridges to a native library that reads JPEG files into raw bytes and writes 8-bit and 12-bit
 * JPEGs. The static initializer loads the 64-bit library name in a 64-bit Windows process and the
 * default name otherwise, before any native call can run. Image width, height and bit count live
 * in static fields shared by all instances. readJpegImage copies these fields into the
 * per-instance m_nSize after the native read. readJpegBuffImage then turns the raw bytes into a
 * gray or RGB BufferedImage according to that bit count.
 */
package sellemex.tools;

import java.awt.image.BufferedImage;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;

/**	 * @description JNI wrapper for the native imageProJ library,
 * reads and writes JPEG images.
 */


public class ImageProJ {

    // Image size and bit count of the last read image
    static int m_nWidth = 0;
    /**
     * These are static, so every instance shares them, and each new ImageProJ resets them to 0, 0
     * and 16.
     */
    static int m_nHeight = 0;
    static int m_nBitCount =  16;
    public short[] m_nSize;

    static {
    	String libName = "imageProJ";
    	if (RxTools.is64bitWindowsProcess()) {
    		RxLogWriter.LOG.debug("Windows 64 OS");
    		libName = "imageProJ_64";
    	}
    	else {
    		RxLogWriter.LOG.debug("Windows 32 OS or MAC");
    	}
        // System.loadLibrary throws UnsatisfiedLinkError if the library is not on the library
        // path, which makes the class unusable.
        System.loadLibrary(libName);
    } // static

    private native short[] IpGetImageSizeJ(String imageName);
    private native byte[] IpReadJpegImageJ(String imageName);
    private native short Jpeg8WriteJ(String imageName, byte[] buffer, short[] paramS);
    private native short Jpeg12WriteJ(String imageName, short[] buffer, short[] paramS);
    private native short Jpeg12WriteJExt(String imageName, short[] buffer, short[] paramS,int ExtraParam);


    //Default constructor
    public ImageProJ() {
        m_nWidth = 0;
        m_nHeight = 0;
        m_nBitCount =  16;
        m_nSize = new short[3];
        }

    /**	 * Reads the size of a JPEG image.
     * @param imageName Path to the image
     * @return Width, height and bit depth of the image
     */

    public short[] readImageSize(String imageName) {
        // Indexes 0..2 are read, so the native result must hold at least three elements.
        short[] size = IpGetImageSizeJ(imageName);
        int nWidth =  size[0];
        int nHeight = size[1];
        int nByteDepth = size[2];
        return size;

    } //readImageSize


    /**	 * @description Reads a JPEG image into a BufferedImage
     * @param imageName - Path to the image
     * @return BufferedImage
     */

    public BufferedImage readJpegBuffImage(String imageName) {

        BufferedImage buffImage = null;
        byte[] arrImage = null;
        short[] size = new short[3];

        RxLogWriter.LOG.info("ImageProJ: Calling DLL function");
        // A null result from the native read would throw at arrImage.length.
        arrImage = readJpegImage(imageName);
        int nBytes = arrImage.length;
        // The size is taken from the static fields after the read, so they must describe the image
        // just read.
        short width = (short)m_nWidth;
        short height = (short)m_nHeight;
        short biBitWidth = (short)m_nBitCount;

        RxLogWriter.LOG.debug(String.format("Len: %d , Width: %d  Height: %d BitCount: %d\r\n", nBytes, width, height, biBitWidth));

        if (biBitWidth == 8)
        {
            buffImage = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
            byte[] data = ImageTools.getContiguousArray8(buffImage);
            // At most nBytes - 1 bytes are copied: a 100x100 image with 10000 bytes fills pixels
            // 0..9998, and the last pixel keeps its initial 0.
            int c = Math.min(data.length, nBytes - 1);
            for (int i = 0; i < c; i++)
            {
                data[i] = (byte) (arrImage[i] & 0xff);
            }
        }
        else if (biBitWidth == 16)
        {
            buffImage = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
            // Need to combine two input bytes into one output Short 
            int shortVal = 0;
            short[] data = ImageTools.getContiguousArray16(buffImage);
            int j = 0;
            // Pairs are little-endian, low byte first: bytes 0x34, 0x12 give 0x1234 = 4660.
            for (int i = 0; i < nBytes - 2 && j < data.length; i=i+2)
            {
                shortVal =  (short) (arrImage[i+1] & 0xff);
                shortVal =  (shortVal <<8); // shift higher byte
                int shortValLow = (int )(arrImage[i] & 0xff); // cast to int to avoid lower original sign
                shortVal |= shortValLow;
                data[j] = (short) shortVal;
                j++;
            }

        }
        else if (biBitWidth == 24)
        {
            buffImage= new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

            int[] data = ImageTools.getArray24(buffImage);
            int c = Math.min(data.length, nBytes / 3);
            for (int i = 0; i < c; i++)
            {
                // Three bytes per pixel, stored in blue, green, red order; alpha is forced opaque.
                int r = arrImage[i * 3 + 2] & 0xFF;
                int g = arrImage[i * 3 + 1] & 0xFF;
                int b = arrImage[i * 3 + 0] & 0xFF;
                int rgb = 0xFF000000 | (r << 16) | (g << 8) | b;
                data[i] = rgb;
            }
        }

        else if (biBitWidth == 32)
        {

            buffImage= new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

            int[] data = ImageTools.getArray24(buffImage);
            int c = Math.min(data.length, nBytes / 4);

            for (int i = 0; i < c; i++)
            {
                int y  = arrImage[i * 4 + 0] & 0xFF;
                int cb = arrImage[i * 4 + 1] & 0xFF;
                int cr = arrImage[i * 4 + 2] & 0xFF;
                int a  = arrImage[i * 4 + 3] & 0xFF; // unused

                // YCbCr -> RGB with shift approximations
                cr -= 128;
                cb -= 128;
                // The shifts sum to fixed multipliers: 1 + 1/4 + 1/8 + 1/32 = 1.40625 on cr for
                // red and 1 + 1/2 + 1/4 + 1/64 = 1.765625 on cb for blue; right shifts of negative
                // values round toward minus infinity.
                int r = y + cr + (cr >> 2) + (cr >> 3) + (cr >> 5);
                int g = y - ((cb >> 2) + (cb >> 4) + (cb >> 5)) - ((cr >> 1) + (cr >> 3) + (cr >> 4) + (cr >> 5));
                int b = y + cb + (cb >> 1) + (cb >> 2) + (cb >> 6);

                int rgb = 0xFF000000 | (r << 16) | (g << 8) | b;

                data[i] = rgb;
            }
        }
        else
        {
            // Other bit counts only log an error, and null is returned.
            RxLogWriter.LOG.error("BitCount not supported: " + biBitWidth);
        }

        return buffImage;
    } // readJpegBuffImage

    /**	 * @description Returns a copy of the width, height and bit count
     * of the last read image.
     */

    public short[] getSize(){

        // Returns a new array, so callers cannot change m_nSize through it; m_nSize must already
        // exist, which the constructor ensures.
        short[] size = new short[3];
        size[0] = m_nSize[0];
        size[1] = m_nSize[1];
        size[2] = m_nSize[2];
        return size;
    } //getSize

    /**	 * @description Reads a JPEG image through the native library
     * and stores its size.
     * @param imageName Path to the image
     * @return Raw image data
     */
    public byte[] readJpegImage(String imageName) {
        byte[] imageArr = null;
        imageArr = IpReadJpegImageJ(imageName);
        // Stores the size from the static fields that are read right after the native call.
        m_nSize[0] = (short)m_nWidth;
        m_nSize[1] = (short)m_nHeight;
        m_nSize[2] = (short)m_nBitCount;
        return imageArr;
    } // readJpegImage

    public short writeJpeg8Image(String imageName, byte[] buffer, short[] size) {
        short nRet = 0;
        nRet  = Jpeg8WriteJ(imageName, buffer, size);
        return nRet;

    } // writeJpeg8Image

    //======

    public short writeJpeg12Image(String imageName, short[] buffer, short[] size) {
        short nRet = 0;
        nRet  = Jpeg12WriteJ(imageName, buffer, size);
        return nRet;
    } // writeJpeg12Image

    //======

    // On Windows the extended writer with the quality parameter is used
    public short writeJpeg12Image_Ext(String imageName, short[] buffer, short[] size, int quality) {
        short nRet = 0;
        // Outside Windows, quality is ignored and the plain 12-bit writer is used.
        if (RxTools.isWindowsOS()) {
            nRet  = Jpeg12WriteJExt(imageName, buffer, size, quality);
        }  // if (RxTools.isWindowsOS()
        else {
            nRet  = Jpeg12WriteJ(imageName, buffer, size);
        }
        return nRet;
    } // writeJpeg12Image_Ext

    //=======

    /**	 * @description Test: reads a JPEG image and writes it back as JPEG and TIFF.
     * @param args Command line parameters
     */
    public static void main(String[] args) {
        ImageProJ imageproj = new ImageProJ();

        // Relative file names resolve against the working directory.
        String fileName = "12bitimage.jpg";

        short[] size = new short[3];

        BufferedImage buffImageT = imageproj.readJpegBuffImage(fileName);

        short width = (short)m_nWidth;
        short height = (short)m_nHeight;
        short biBitWidth = (short)m_nBitCount;

        RxLogWriter.LOG.debug(String.format(" Width: %d  Height: %d BitCount: %d\r\n",width, height, biBitWidth));
        fileName = "JavaImage.jpg";
        short nRet = 0;
        size[0] = width; size[1] = height; size[2] = biBitWidth;

        // The 8-bit case uses the byte writer; any other bit count is treated as 16-bit short data
        // for the 12-bit writer.
        if (size[2] == 8)
        {
            byte[] data = ImageTools.getContiguousArray8(buffImageT);
            nRet = imageproj.writeJpeg8Image(fileName, data, size);
        } else {
            short[] data = ImageTools.getContiguousArray16(buffImageT);

            // Image quality
            int quality = 20;
            nRet = imageproj.writeJpeg12Image_Ext(fileName, data, size, quality);
        }

        String format = "tif";
        try {
            ImageTools.writeImage(buffImageT, "JavaImage.tif", format);
        } catch (Exception ex) {
            RxLogWriter.LOG.debug("Error writing image");
        }

    } // main

    // Init H W and BitCount.
    private void jbInit() throws Exception {
        // Performs the same reset of the shared static fields and m_nSize as the constructor.
        m_nWidth = 0;
        m_nHeight = 0;
        m_nBitCount =  16;
        m_nSize = new short[3];
    } //jbInit() 


} // ImageProJ
