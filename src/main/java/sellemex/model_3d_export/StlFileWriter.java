/*
 * Produces binary STL data: an 80-byte header, a 4-byte little-endian triangle count, then one
 * record per triangle. Each record holds a 12-byte normal, three 12-byte vertices and a 2-byte
 * attribute field, 50 bytes in all. The file and byte-array writers emit the header and count
 * themselves, then delegate the triangle records to writeSTLToOutputStream. That method reads
 * vertices from a float or a double array, either through an index array or in plain order. The
 * serializeToSTL variants instead fill a little-endian ByteBuffer of precomputed size in one pass,
 * always with zero normals.
 */
package sellemex.model_3d_export;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import ralradex.tools.RxLogWriter;

/**
 * Static helpers only; nothing is shared between calls.
 */
public class StlFileWriter {
 
    /**
     * Writes stl file without normals
     * 
     * @param stlVertices
     * @param stlVertices_d
     * @param stlIndices
     * @param output
     * @throws Exception
     */
    public static void writeSTL(Point3f[] stlVertices, Point3d[] stlVertices_d, int[] stlIndices, File output) throws Exception{
        // Delegates with no normals, so every normal field is written as zeros.
        writeSTL(stlVertices, stlVertices_d, null, stlIndices, output);
    }
    
    /**
     * Writes stl file using the vertice buffers either in single or double precision
     *
     * @param stlVertices    
     * @param stlVertices_d    
     * @param vertexNormals
     * @param stlIndices   Assumption is that all the vertices are enabled! Triangles are enabled/disabled in indices only
     * @param output
     * @throws Exception
     */
    public static void writeSTL(Point3f[] stlVertices, Point3d[] stlVertices_d, Vector3f[] vertexNormals, int[] stlIndices, File output) throws Exception{
        
        // All zeros; it fills the 80-byte header slot, which carries no data here.
        byte[] stlHeader = new byte[80];
        
        FileOutputStream fileOut = null;
        DataOutputStream dataOut = null;
        
        try {

            fileOut = new FileOutputStream(output);
            // A 1 MB buffer gathers the many single-byte writes before they reach the file.
            dataOut = new DataOutputStream(new BufferedOutputStream(fileOut, 1024*1024));
        
            // Write the STL header (80 bytes)
            dataOut.write(stlHeader);
            
            // Calculate the header block of 4 bytes (bits: 0-7, 8-15, 16-23, 24-31) - little-endian
            int maxcount = stlIndices != null ? stlIndices.length :(stlVertices != null ? stlVertices.length : stlVertices_d.length);
            // Three index entries, or three vertices when there are no indices, make one triangle;
            // 36 indices give 12. Without indices the float array is used when present, and the
            // double array's length only when it is null.
            int triangles = maxcount/3;
            
            // Write the header data...
            dataOut.write((triangles) & 0xFF);
            // DataOutputStream.writeInt would write big-endian, so the count is split by hand into
            // bytes, lowest first; 258 triangles are written as 02 01 00 00.
            dataOut.write((triangles & 0xFF00) >> 8);
            dataOut.write((triangles & 0xFF0000) >> 16);
            // write(int) keeps only the low 8 bits, so the sign bits that the shift can bring in
            // never reach the output.
            dataOut.write((triangles & 0xFF000000) >> 24);
                       
            // Write data to file (or stream)
            writeSTLToOutputStream(stlVertices, stlVertices_d, vertexNormals, stlIndices, dataOut, maxcount);
               
        } catch (Exception ex) {
            // Rethrown unchanged after the finally block has closed the streams, so callers see
            // the original failure.
            throw ex;
        } finally {
            
            try {
                if (dataOut != null) {
                    // Closing the DataOutputStream first flushes its 1 MB buffer into the file.
                    dataOut.close();
                }
                
                if (fileOut != null) {
                    fileOut.close();
                }
            } catch (Exception ex) { RxLogWriter.LOG.error(ex); }
        }
    }
    
    /**
     * Writes the STL data to a byte array
     * 
     * @param stlVertices
     * @param stlVertices_d
     * @param stlIndices
     * @return
     * @throws Exception
     */
    public static byte[] writeSTLtoBytes(Point3f[] stlVertices, Point3d[] stlVertices_d, int[] stlIndices) throws Exception {
        // Delegates with no normals.
        return writeSTLtoBytes(stlVertices, stlVertices_d, null, stlIndices);
    }
    
    /**
     * Writes the STL data to a byte array. The normals are not written.
     * 
     * @param stlVertices
     * @param stlVertices_d
     * @param vertexNormals
     * @param stlIndices
     * @return
     * @throws Exception
     */
    public static byte[] writeSTLtoBytes(Point3f[] stlVertices, Point3d[] stlVertices_d, Vector3f[] vertexNormals, int[] stlIndices) throws Exception {
        
        // Only assigned after every byte is written; any failure is rethrown instead of returning
        // this value.
        byte[] stlBytesFinal = null;
        byte[] stlHeader = new byte[80];
        
        ByteArrayOutputStream byteOut = null;
        DataOutputStream dataOut = null;

        try {
            
            byteOut = new ByteArrayOutputStream();
            
            dataOut = new DataOutputStream(byteOut);
            
            // Write the STL header (80 bytes)
            dataOut.write(stlHeader);
            
            // Calculate the header block of 4 bytes (bits: 0-7, 8-15, 16-23, 24-31) - little-endian
            int maxcount = stlIndices != null ? stlIndices.length :(stlVertices != null ? stlVertices.length : stlVertices_d.length);

            int triangles = maxcount/3;
            
            // Write the header data...
            dataOut.write((triangles) & 0xFF);
            dataOut.write((triangles & 0xFF00) >> 8);
            dataOut.write((triangles & 0xFF0000) >> 16);
            dataOut.write((triangles & 0xFF000000) >> 24);
            
            // Normals are always passed as null here, whatever vertexNormals holds, so all normal
            // fields are zero.
            writeSTLToOutputStream(stlVertices, stlVertices_d, null, stlIndices, dataOut, maxcount);
            
            // Flushes before the bytes are copied out of the in-memory stream.
            dataOut.flush();
            
            stlBytesFinal = byteOut.toByteArray();
            
        } catch (Exception ex) {

            // The streams are closed here and again in finally; closing a ByteArrayOutputStream
            // has no effect, so the repeat does no harm.
            try {
                
                if (dataOut != null) {
                    dataOut.close();
                }
                
                if (byteOut != null) {
                    byteOut.close();
                }
                
            } catch (Exception ex2) {
                RxLogWriter.LOG.error(ex2);
            }

            throw( ex );
        } finally {

            try {

                // releasing resources
                if (dataOut != null) {
                    dataOut.close();
                }

                if (byteOut != null) {
                    byteOut.close();
                }

            } catch (Exception ex) { RxLogWriter.LOG.error(ex); }
        }

        return stlBytesFinal;
    }
    
    /**
     * Overload without normals; maxcount is the number of index or vertex entries to consume,
     * three per triangle.
     */
    public static void writeSTLToOutputStream(Point3f[] stlVertices_f, Point3d[] stlVertices_d, int[] stlIndices, DataOutputStream dataOut, int maxcount) throws Exception{
        
        writeSTLToOutputStream(stlVertices_f, stlVertices_d, null, stlIndices, dataOut, maxcount);
        
    }
    

    /**
     * Generic function to write stl data to various output streams (for example byte output stream and file output stream)
     * 
     * @param stlVertices_f
     * @param stlVertices_d
     * @param vertexNormals
     * @param stlIndices
     * @param dataOut
     * @param maxcount
     * @throws Exception
     */
    public static void writeSTLToOutputStream(Point3f[] stlVertices_f, Point3d[] stlVertices_d, Vector3f[] vertexNormals, int[] stlIndices, DataOutputStream dataOut, int maxcount) throws Exception{
        
        // Without a stream nothing is written and no exception is raised.
        if(dataOut == null) {
            return;
        }
          
        // Zero bytes used as the source for empty normal fields and the attribute field.
        byte[] stlHeader = new byte[80];
        
        try {
            
            int bits;
            
            // One reusable point receives converted double coordinates, so no object is created
            // per vertex; each use overwrites all three fields before reading them.
            Point3f tp = new Point3f();
            
            // Walks the index or vertex array one corner at a time and grows by 3 per triangle, so
            // it is always three times the current triangle number at the top of the loop.
            int count = 0;
            
            // Write all the coordinate data (triplet for the plane and triplet for the data)
            
            // 4 byte chunk consisting of three floating-point numbers in IEEE 32-bit floating point format
            // Write three floating-point numbers in IEEE 32-bit floating point format in little-endian...

            do {

                // Write normal data for plane (3*4 byte) in little-endian, zeros when no normals are given.
                // Normals are NOT a must in order for a program to read an STL file correctly
                if( vertexNormals!=null)
                {
                	// The normal of the triangle's first corner stands for the whole facet, looked
                	// up through the index array when one is given; count still points at that
                	// first corner here. Without normals, 12 zero bytes fill the field instead.
                	Vector3f p = null;
                    if(stlIndices != null)
                    	p = vertexNormals[stlIndices[count]];
                    else
                    	p = vertexNormals[count];
                    
                    // Raw IEEE bits are split into bytes lowest first, the little-endian order STL
                    // expects; 1.0f, whose bits are 0x3F800000, becomes 00 00 80 3F.
                    bits = Float.floatToRawIntBits(p.x);
                    dataOut.write((bits) & 0xFF);  
                    dataOut.write((bits & 0xFF00) >> 8);
                    dataOut.write((bits & 0xFF0000) >> 16);
                    dataOut.write((bits & 0xFF000000) >> 24);
                    bits = Float.floatToRawIntBits(p.y);
                    dataOut.write((bits) & 0xFF);  
                    dataOut.write((bits & 0xFF00) >> 8);
                    dataOut.write((bits & 0xFF0000) >> 16);
                    dataOut.write((bits & 0xFF000000) >> 24);
                    bits = Float.floatToRawIntBits(p.z);
                    dataOut.write((bits) & 0xFF);  
                    dataOut.write((bits & 0xFF00) >> 8);
                    dataOut.write((bits & 0xFF0000) >> 16);
                    dataOut.write((bits & 0xFF000000) >> 24);
                                
                }
                else
                	dataOut.write(stlHeader, 0, 12);
                
                
                // Write actual triplet data for the triangle (3 sets of 3 floats x, y, z)
                for (int i=0; i<3; i++)  {
                    
                    Point3f p = null;
                    
                    // Indexed input reads each vertex through stlIndices; otherwise vertices are
                    // taken in array order, three per triangle.
                    if(stlIndices != null) {
                        
                        if(stlVertices_f != null) {
                            
                            p = stlVertices_f[stlIndices[count]];
                            
                        } else {

                            // Double coordinates are narrowed to float because STL stores single
                            // precision.
                            tp.x = (float) stlVertices_d[stlIndices[count]].x;
                            tp.y = (float) stlVertices_d[stlIndices[count]].y;
                            tp.z = (float) stlVertices_d[stlIndices[count]].z;

                            p = tp;
                        }
                        
                    } else {
                        
                        if(stlVertices_f != null) {
                            
                            p = stlVertices_f[count];
                            
                        } else {
                            
                            tp.x = (float) stlVertices_d[count].x;
                            tp.y = (float) stlVertices_d[count].y;
                            tp.z = (float) stlVertices_d[count].z;

                            p = tp;
                        }
                    }
                    
                    bits = Float.floatToRawIntBits(p.x);
                    dataOut.write((bits) & 0xFF);  
                    dataOut.write((bits & 0xFF00) >> 8);
                    dataOut.write((bits & 0xFF0000) >> 16);
                    dataOut.write((bits & 0xFF000000) >> 24);
                    bits = Float.floatToRawIntBits(p.y);
                    dataOut.write((bits) & 0xFF);  
                    dataOut.write((bits & 0xFF00) >> 8);
                    dataOut.write((bits & 0xFF0000) >> 16);
                    dataOut.write((bits & 0xFF000000) >> 24);
                    bits = Float.floatToRawIntBits(p.z);
                    dataOut.write((bits) & 0xFF);  
                    dataOut.write((bits & 0xFF00) >> 8);
                    dataOut.write((bits & 0xFF0000) >> 16);
                    dataOut.write((bits & 0xFF000000) >> 24);
                    
                    // Moves to the next corner, so after three passes count points at the next
                    // triangle's first entry.
                    count++;
                } 
                
                // After the triangle data, there is a 2 byte area for 
                // the attribute byte count, written as zero
                dataOut.write(stlHeader, 0, 2);
                
            } while(count < maxcount);
            
        } catch (Exception ex) {
            // Rethrown unchanged; the caller owns the stream and closes it.
            throw ex;
        }
        
    }
    
    /**
     * Float version
     * 
     * @param vertices
     * @return
     */
    public static byte[] serializeToSTL(float[] vertices) {
        
        // Zero header bytes; its length also supplies the 80 in the size computation.
        byte[] stlHeader = new byte[80];
        
        int sizeof_integer = 4;
        int sizeof_float = 4;

        // 50 bytes per triangle: 12 for the normal, 36 for three vertices and 2 for the attribute
        // count.
        int triangleSize = 3*sizeof_float+9*sizeof_float+2; // normal+triangle+some short
        
        // The input is a flat x,y,z list with three vertices per triangle and no index array;
        // floats that do not fill a whole triangle are ignored.
        int nVertices = vertices.length / 3; // 3 float per vertex
        
        int triangles = nVertices / 3; // 3 vertices per triangle 
        
        // Exact output size. For example, 18 floats give 6 vertices and 2 triangles, so 80+4+2*50
        // = 184 bytes, and the buffer ends completely full.
        int stlFileSize = stlHeader.length+sizeof_integer+triangles*triangleSize;
        
        ByteBuffer stlBuffer = ByteBuffer.allocate(stlFileSize);
        // Must be set before any putInt or putFloat, because a ByteBuffer starts out big-endian.
        stlBuffer.order(ByteOrder.LITTLE_ENDIAN); // STL uses LITTLE ENDIAN
        
        stlBuffer.put(stlHeader);
        
        stlBuffer.putInt(triangles); // write the number of triangles
        
        // loop through each triangle
        int count = 0;
        
        for (int triangleIx=0; triangleIx<triangles; ++triangleIx) {
            
            // Write normal data for plane (3*4 byte) in little-endian, always zero
            for(int i=0; i<3; ++i) {
            
                stlBuffer.putFloat(0.0f);
            }

            // Copy the triangle's vertex values to the STL triangle
            for(int i=0; i<9; ++i) { // 9 contiguous float values x,y,z,x,y,z,x,y,z
            
                // Triangle triangleIx occupies floats 9*triangleIx through 9*triangleIx+8 of the
                // input.
                float vertexStart = vertices[triangleIx*9+i];
            
                stlBuffer.putFloat(vertexStart);
            }
            
            // Attribute byte count, written as zero
            stlBuffer.put((byte)0x00);
            stlBuffer.put((byte)0x00);
        }
        
        // Returns the buffer's backing array, which is exactly stlFileSize bytes long.
        return stlBuffer.array();
    }
    
    /**
     * Indexed form of the method above: shared vertices are looked up through indices, three per
     * triangle, and every normal is written as zero.
     */
    public static byte[] serializeToSTL(Point3f[] vertices, int[] indices) {
        
        int maxcount = indices.length;
        
        // A trailing partial triangle of indices is dropped by the integer division.
        int triangles = maxcount/3;
        
        byte[] stlHeader = new byte[80];
        
        int sizeof_integer = 4;
        int sizeof_float = 4;

        int triangleSize = 3*sizeof_float+9*sizeof_float+2; // normal+triangle+some short
        
        int stlFileSize = stlHeader.length+sizeof_integer+triangles*triangleSize;
        
        ByteBuffer stlBuffer = ByteBuffer.allocate(stlFileSize);
        stlBuffer.order(ByteOrder.LITTLE_ENDIAN); // STL uses LITTLE ENDIAN
        
        stlBuffer.put(stlHeader);
        
        stlBuffer.putInt(triangles); // write the number of triangles
        
        // loop through each triangle
        int count = 0;
        
        for (int triangleIx=0; triangleIx<triangles; ++triangleIx) {
            
            // Write normal data for plane (3*4 byte) in little-endian, always zero
            for(int i=0; i<3; ++i) {
            
                stlBuffer.putFloat(0.0f);
            }

            // Copy the indexed vertices to the STL triangle
            for(int i=0; i<3; ++i) { // 3 float values x,y,z
            
                // Corner i of triangle triangleIx comes from index triangleIx*3+i; indices 3 to 5,
                // for instance, give the corners of the second triangle.
                Point3f vertexStart = vertices[indices[triangleIx*3+i]];
            
                stlBuffer.putFloat(vertexStart.x);
                stlBuffer.putFloat(vertexStart.y);
                stlBuffer.putFloat(vertexStart.z);
            }
            
            // Attribute byte count, written as zero
            stlBuffer.put((byte)0x00);
            stlBuffer.put((byte)0x00);
        }
        
        // The loop fills every byte, so the backing array is returned whole.
        return stlBuffer.array();
    }
}
