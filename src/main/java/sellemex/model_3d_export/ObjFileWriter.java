/*
 * Exports a triangle mesh as a Wavefront OBJ file with an MTL material file and, when a texture is
 * available, a PNG texture image, all written into one folder under a shared base name. The public
 * entry point picks one of two paths. The grid path derives texture coordinates from each vertex's
 * row and column. The general path takes normals, colors and texture coordinates from the model.
 * Both paths transform copies of the vertices when a Transform3D is given, decode the overlay's
 * texture bytes into an image and hand everything to writeObjDataToFiles, which writes the image,
 * then the OBJ, then the MTL. Failures are logged and reported as a null result instead of being
 * thrown.
 */
package sellemex.model_3d_export;

import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.imageio.ImageIO;
import javax.media.j3d.Transform3D;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import ralradex.tools.RxLogWriter;

import sellemex.tools.ImageTools;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.SurfaceModel;

/**
 * Holds no state; each call works only on its arguments, so one instance can serve several
 * exports.
 */
public class ObjFileWriter {
    
    // String constants
    public static final String OBJ_FILE_EXTENSION = ".OBJ";
    /**
     * Used as the texture file suffix and also, without its dot, as the ImageIO format name, so
     * changing it changes the encoder that is chosen.
     */
    public static final String TEX_FILE_EXTENSION = ".PNG";
    /**
     * The OBJ's mtllib line names the material file by base name plus this suffix with no folder,
     * so the MTL has to stay beside the OBJ.
     */
    public static final String MAT_FILE_EXTENSION = ".MTL";
    
    
    /**
     * Writes a surface model as OBJ file. 
     * 
     * @param surfaceModel      Input model to be written
     * @param transform         Transform3D (Position and orientation)
     * @param path              Path to the file, without filename
     * @param filenameWithoutExt    Base filename, without extensions 
     * @return                      Written files
     */
    public String[] writeSurfaceModelAsOBJ(SurfaceModel surfaceModel, Transform3D transform, String path,
                    String filenameWithoutExt, boolean withModifications) {

        // Create subfolder if does not exist
        File parentDir = new File(path);
        // The result of mkdirs is ignored; if the folder cannot be created, the later file writes
        // fail and the caller gets null from the inner writers.
        parentDir.mkdirs();

        // Grid profaces take the grid path only for the unmodified export. Modified meshes go
        // through the general path with the modified vertices and normals, because the grid path
        // rebuilds texture coordinates from grid positions and takes no normals or colors.
        if (surfaceModel.isGridBasedProface() && !withModifications) {

            int rows = surfaceModel.getGridHeight();
            int cols = surfaceModel.getGridWidth();

            // Passes null for disabled triangles, so every non-degenerate grid triangle is
            // written, unlike the shorter overload, which passes the overlay's excluded triangles.
            return writeGridBasedProfaceAsOBJ(surfaceModel.getCSurfaceOverlay(),
                            surfaceModel.getCSurfaceOverlay().getVerticesAsPoint3f(), 
                            null, rows, cols, transform, path, filenameWithoutExt);
            
        } else {
            
            // Only the mesh and normals switch with withModifications; colors, texture
            // coordinates, indices and disabled triangles are always the model's own arrays.
            return writeSurfaceOverlayAsOBJ(
                    surfaceModel.getCSurfaceOverlay(),
                    withModifications ? surfaceModel.getModifiedMesh() : surfaceModel.getMesh(), 
                    withModifications ? surfaceModel.getModifiedNormals() : surfaceModel.getNormals() , 
                    surfaceModel.getColors(), surfaceModel.getTextureCoordinatesF(), 
                    surfaceModel.getAllIndices(), surfaceModel.getDisabledTriangleArray(), 
                    transform, path, filenameWithoutExt);
            
        }
        
       
    }
    
    /**
     * Writes a surface model as OBJ file, when surface mesh is not grid based.
     * 
     * @param surfaceOverlay    Original surface model instance
     * @param mesh              Array of 3D mesh points
     * @param colors            Array of colors corresponding the mesh points
     * @param texCoords         Texcoords array, may be null if colors are not null
     * @param indices           Triangle indices
     * @param transform         Transform3D (Position and orientation)
     * @param path              Path to the file, without filename
     * @param filenameWithoutExt    Base filename, without extensions 
     * @return                      Written files
     */
    private  String[] writeSurfaceOverlayAsOBJ(CSurfaceOverlay surfaceOverlay ,Point3f[] mesh, 
    				Vector3f[] normals, Color3f[] colors, float[] texCoords, int[] indices, 
    				boolean[] disabledTriangles, Transform3D transform, String path, String filenameWithoutExt) {
        
        // A missing mesh yields null, the same result callers see when writing fails.
        if(mesh==null)
    		return null;    	
    	
    	// Do model mesh transformation
    	if(transform != null) {
    		
    	    // Transforms copies into a new array so the model's own points stay untouched; null
    	    // entries stay null and are later skipped by the writer.
    	    Point3f[] transformedMesh = new Point3f[mesh.length];
    	    
    	    for(int i=0; i<mesh.length; i++) {
    	        
    	        if( mesh[i] != null ) {
    	            
    	            Point3f dTemp = new Point3f(mesh[i]);
    	            transform.transform(dTemp);
    	            transformedMesh[i] = dTemp;
    	        }
    	    }
    		
    	    mesh = transformedMesh;
    		
    	}
    	  
        // Stays null when there are no texture coordinates or no texture bytes; then no PNG is
        // written and the MTL gets no map_Kd line.
        BufferedImage textureImage = null;
        
        // If usage of texture coordinates is enabled -> We want to use
        // textures also.
        if(texCoords != null) {
            byte[] texImage = surfaceOverlay.getTextureImage();
            if(texImage != null) {
                try {
                    textureImage = ImageTools.loadFromByteArr(texImage, null);
                } catch(Exception e) {
                    
                    RxLogWriter.LOG.catching(e);
                    
                    // Unlike the grid path, a texture that cannot be decoded aborts the whole
                    // export here instead of continuing without it.
                    return null;
                }
            }
        }
        
        String[] filenames = null;
        
        try {
            
            // Exceptions from the writer, such as a vertex and texture coordinate count mismatch
            // or an I/O failure, are only logged, so filenames stays null.
            filenames = writeObjDataToFiles(path, filenameWithoutExt, mesh, normals, colors, texCoords, indices, disabledTriangles, textureImage);
        
        } catch (Exception e) {
            RxLogWriter.LOG.catching(e);
        }  
        
        return filenames;
        
    }
    
    /**
     * Writes a surface model as OBJ file, when surface mesh is grid based. May be used
     * only with specific dimensions of profaces. 
     * 
     * @param surfaceOverlay    Original surface model instance
     * @param gridWidth         Grid width (number of columns)
     * @param gridHeight        Grid height (number of rows)
     * @param transform         Transform3D (Position and orientation)
     * @param path              Path to the file, without filename
     * @param filenameWithoutExt    Base filename, without extensions 
     * @return                      Written files
     */
    public String[] writeGridBasedProfaceAsOBJ(CSurfaceOverlay surfaceOverlay, int gridWidth, int gridHeight, 
    			Transform3D transform, String path, String filenameWithoutExt) {
    	
    	// Convenience overload that takes the vertices and excluded triangles from the overlay
    	// itself, so they follow the overlay's current state.
    	return writeGridBasedProfaceAsOBJ(surfaceOverlay, surfaceOverlay.getVerticesAsPoint3f(), surfaceOverlay.getExcludedTriangles(),
     					gridWidth, gridHeight, transform, path, filenameWithoutExt);
    }
    
    /**
     * Writes a surface model as OBJ file, when surface mesh is grid based. May be used
     * only with specific dimensions of profaces.
     * 
     * @param surfaceOverlay    Original surface model instance
     * @param mesh              Array of 3D mesh points
     * @param disabledTriangles Triangle indices to disable (a triangle disabled results a hole in the model)
     * @param gridWidth         Grid width (number of columns)
     * @param gridHeight        Grid height (number of rows)
     * @param transform         Transform3D (Position and orientation)
     * @param path              Path to the file, without filename
     * @param filenameWithoutExt    Base filename, without extensions 
     * @return                      Written files
     */
    public String[] writeGridBasedProfaceAsOBJ(CSurfaceOverlay surfaceOverlay, Point3f[] mesh, 
            boolean[] disabledTriangles, int gridWidth, int gridHeight, Transform3D transform, String path, String filenameWithoutExt) {

        if(mesh==null)
			return null;
        
        // Vertex j*gridWidth+i must be column i of row j for the derived texture coordinates to
        // land on the right vertex; for example, a 4 by 3 grid needs exactly 12 vertices.
        if(mesh.length != gridWidth*gridHeight) {
            RxLogWriter.LOG.error("Mesh has different number of vertices than grid width * height");
            return null;
        }

        if(transform != null ) {
            
            Point3f[] transformedMesh = new Point3f[mesh.length];
            
            for(int i=0; i<mesh.length; i++) {
                
                if( mesh[i] != null ) {
                    
                    Point3f dTemp = new Point3f(mesh[i]);
                    transform.transform(dTemp);
                    transformedMesh[i] = dTemp;
                }
            }
            
            mesh = transformedMesh;
        }

        // Two floats per vertex, u then v, in vertex order, which matches the length check in
        // writeObjDataToFiles.
        float[] texCoords = new float[mesh.length*2];

        for(int j=0; j<gridHeight; j++) {
            for(int i=0; i<gridWidth; i++) {

                // Row-major index; with gridWidth 4, row 1 column 2 gives 1*4+2 = 6, stored at
                // texCoords[12] and texCoords[13].
                int index = j * gridWidth + i;

                // u runs from 0 up to (gridWidth-1)/gridWidth, for example 0, 0.25, 0.5 and 0.75
                // for four columns, and never reaches 1.
                texCoords[index*2] = (float) i / gridWidth;

                texCoords[index*2+1] = (float) j / gridWidth;
            }
        }
        
        // The indices refer to the same vertex order as the mesh array, which the transform above
        // keeps unchanged.
        int[] indices = surfaceOverlay.getAllIndices();
        
        BufferedImage textureImage = null;

        try {
            
            // Unlike the general path, a failed decode only leaves the texture out; the OBJ is
            // still written with texture coordinates.
            textureImage = ImageTools.loadFromByteArr( surfaceOverlay.getTextureImage(), null);

        } catch(Exception e) {

            RxLogWriter.LOG.catching(e);
            
            textureImage = null;
        }
        
        String[] filenames = null;
        
        try {
            
            // No normals or colors are passed, so faces are written as vertex/texture pairs.
            filenames = writeObjDataToFiles(path, filenameWithoutExt, mesh, null, null, texCoords, indices, disabledTriangles, textureImage);
            
        } catch(Exception e) {
            RxLogWriter.LOG.catching(e);
        }
        
        return filenames;
    }
    
    
    /**
     * Writes OBJ, MTL and image files to the disk
     *
     * @param path                  Path to the file, without filename
     * @param filenameWithoutExt    Base filename, without extensions 
     * @param mesh                  Array of 3D mesh points
     * @param texCoords             Texcoords array, may be null if colors are not null
     * @param indices               Triangle indices
     * @param disabledTriangles     Triangle indices to disable (a triangle disabled results a hole in the model)
     * @param textureImage          Texture image
     * @return                      Written files
     * @throws Exception
     */
    private String[] writeObjDataToFiles(String path, String filenameWithoutExt, Point3f[] mesh, Vector3f[] normals, Color3f[] colors, float[] texCoords,
            int[] indices, boolean[] disabledTriangles, BufferedImage textureImage) throws Exception {
        
        // Every vertex slot needs a u,v pair, because the vt line for vertex i reads positions 2i
        // and 2i+1.
        if( texCoords != null && mesh.length*2 != texCoords.length) {
            throw new Exception("The number of mesh vertices != number of texture coordinates");
        }
        
        String texFilename = null; 
        
        // Write texture image file
        try {
            
            if (textureImage != null) {
                
                // The PNG is written first, so a texture failure stops the export before any OBJ
                // or MTL file is created.
                texFilename = path + File.separator + filenameWithoutExt + TEX_FILE_EXTENSION;
                
                // substring(1) drops the leading dot, giving the format name ImageIO uses to pick
                // its writer.
                ImageIO.write(textureImage, TEX_FILE_EXTENSION.substring(1), new File(texFilename));
            }
            
        } catch (Exception e) {
            
            throw new Exception("ObjFileWriter - Failed to write texture image - " + texFilename + " - " + e.getMessage());
        }
        
        String objFilename = "";
        String matFilename = "";
        
        // Write OBJ file
        try {
            
            objFilename = path + File.separator + filenameWithoutExt + OBJ_FILE_EXTENSION;
            
            FileOutputStream fileStream = new FileOutputStream(objFilename);
            
            Writer writer = new BufferedWriter(new OutputStreamWriter(fileStream));
            
            // First write file header
            writer.write("# Romexis generated OBJ file\n");
            
            writer.write("# www.vendor.example\n");
            
            // Names the material file without a folder, so readers resolve it relative to the
            // OBJ's own folder.
            String mtllibStr = "mtllib " + filenameWithoutExt + MAT_FILE_EXTENSION + "\n";
            
            writer.write(mtllibStr);
            // Vertex and normal lines are collected apart from texture lines, so all v and vn
            // lines come before all vt lines in the file.
            StringBuffer sbVertices = new StringBuffer();
            StringBuffer sbTexture = new StringBuffer();
            // Write vertices and texture coordinates
            
            
            for (int i = 0; i < mesh.length; i++) {
                
                if( mesh[i] != null ) {
                    // A normal line is emitted just before each vertex, so the n-th vn and the
                    // n-th v describe the same vertex and faces can reuse the vertex number as the
                    // normal number.
                    if(normals!=null)
                    {
                    	sbVertices.append("vn ");
                    	sbVertices.append(normals[i].x);
                        sbVertices.append(" ");
                        sbVertices.append(normals[i].y);
                        sbVertices.append(" ");
                        sbVertices.append(normals[i].z);
                        sbVertices.append("\n");
                    }
                    
                    sbVertices.append("v ");
                    
                    sbVertices.append(mesh[i].x);
                    sbVertices.append(" ");
                    sbVertices.append(mesh[i].y);
                    sbVertices.append(" ");
                    sbVertices.append(mesh[i].z);
                    
                    // Colors are appended as three extra numbers on the v line, an extension of
                    // the plain x y z form that not every reader accepts.
                    if(colors!=null)
                    {
                    	sbVertices.append(" ");
                    	sbVertices.append(colors[i].x);
                        sbVertices.append(" ");
                        sbVertices.append(colors[i].y);
                        sbVertices.append(" ");
                        sbVertices.append(colors[i].z);
                    }
                    sbVertices.append("\n");
                    
                    if (texCoords != null) {

                        sbTexture.append("vt ");
                        
                        sbTexture.append(texCoords[2*i]);
                        sbTexture.append(" ");
                        // The vertical texture coordinate is flipped to 1-v; a stored 0.25 is
                        // written as 0.75.
                        sbTexture.append(1.0-texCoords[2 * i + 1]);
                        sbTexture.append("\n");
                    }
                }
                
            }
            writer.write(sbVertices.toString());
            writer.write(sbTexture.toString());
            sbVertices.delete(0, sbVertices.length());
            sbVertices = null;
            sbTexture.delete(0, sbTexture.length());
            sbTexture = null;
            
            
            // Must equal the newmtl name in the MTL below; both are built from the same parts, so
            // change them together.
            writer.write("usemtl " + "Material.001_"+  filenameWithoutExt + TEX_FILE_EXTENSION + "\n");
            // Turns smoothing groups off for all faces that follow.
            writer.write("s off\n");
            

            // Write faces
            StringBuffer sbFaces = new StringBuffer();
            
            int nTriangles;
            
            int vertexA, vertexB, vertexC;
            
            // Integer division drops a trailing partial triangle when indices.length is not a
            // multiple of 3.
            nTriangles = indices.length/3;

            // A triangle is skipped when two of its corners share an index, as in (4,4,7), or when
            // its flag in disabledTriangles is set; that array is indexed by triangle, not by
            // vertex.
            for (int i = 0; i < nTriangles; i++) {

                // Skip degenerate and disabled triangles
                if (!( indices[3 * i] == indices[3 * i + 1] 
                        || indices[3 * i] == indices[3 * i + 2] 
                        || indices[3 * i + 1] == indices[3 * i + 2]
                        || (disabledTriangles != null && disabledTriangles[i] == true)) ) {
                    
                    
                    // OBJ numbers vertices from 1, so index 0 becomes 1.
                    vertexA = indices[ 3*i] + 1;
                    vertexB = indices[ 3*i + 1] + 1;
                    vertexC = indices[ 3*i + 2] + 1;
                    
                    // Each corner reuses its vertex number for its texture and normal references.
                    // The output is f 1/1/1 2/2/2 3/3/3 with both, f 1/1 2/2 3/3 with texture
                    // only, f 1//1 2//2 3//3 with normals only and f 1 2 3 with neither.
                    sbFaces.append("f ");
                    sbFaces.append(vertexA);
                    if (texCoords != null) {
                        sbFaces.append("/" + vertexA);
                        if(normals !=null) {
                        	sbFaces.append("/" + vertexA);
                        }
                    } else {
                    	if(normals !=null) {
                    		sbFaces.append("//" + vertexA);
                    	}
                    }
                    sbFaces.append(" ");
                    sbFaces.append(vertexB);
                    if (texCoords != null) {
                        sbFaces.append("/" + vertexB);
                        if(normals !=null) {
                        	sbFaces.append("/" + vertexB);
                        }
                    } else {
                    	if(normals !=null) {
                    		sbFaces.append("//" + vertexB);
                    	}
                    }
                    sbFaces.append(" ");
                    sbFaces.append(vertexC);
                    if (texCoords != null) {
                        sbFaces.append("/" + vertexC);
                        if(normals !=null) {
                        	sbFaces.append("/" + vertexC);
                        }
                    } else {
                    	if(normals !=null) {
                    		sbFaces.append("//" + vertexC);
                    	}
                    }
                    sbFaces.append("\n");

                    // Each face line is handed to the writer and the buffer is cleared at once, so
                    // the buffer never holds more than one face however many triangles there are.
                    writer.write(sbFaces.toString());
                    
                    sbFaces.delete(0, sbFaces.length()); // clear the contents
                }
            }
            
            sbFaces.delete(0, sbFaces.length());    // clear the contents
            sbFaces  = null;
            
            writer.flush();
            // Closing the BufferedWriter also closes the wrapped writer and file stream.
            writer.close();
            
        } catch (IOException ioe) {
            
            throw new Exception("ObjFileWriter - Failed to write .OBJ file - " + objFilename + " - " + ioe.getMessage());
        }
        
        // Write MAT file
        try {
            matFilename = path + File.separator + filenameWithoutExt + MAT_FILE_EXTENSION;
            FileOutputStream fileStream = new FileOutputStream(matFilename);
            Writer writer = new BufferedWriter(new OutputStreamWriter(fileStream));
            
            // then write the material file
            writer.write("# Romexis generated MTL File: \n");
            writer.write("# Material Count: 1\n");
            // Same name as the OBJ's usemtl line, which ties the faces to this material.
            String newmtlStr = "newmtl " + "Material.001_"+  filenameWithoutExt + TEX_FILE_EXTENSION + "\n";
            
            writer.write(newmtlStr);
            // Fixed material values: shininess 100, no ambient color, grey diffuse, mid-grey
            // specular, refraction index 1, fully opaque and illumination model 2.
            writer.write("Ns 100.000000\n");
            writer.write("Ka 0.000000 0.000000 0.000000\n");
            writer.write("Kd 0.640000 0.640000 0.640000\n");
            writer.write("Ks 0.500000 0.500000 0.500000\n");
            
            writer.write("Ni 1.000000\n");
            
            writer.write("d 1.000000\n");
            
            writer.write("illum 2\n");
            
            if (textureImage != null) {
                // Names the texture without a folder, so the PNG has to stay next to the MTL.
                String mapKdStr = "map_Kd " + filenameWithoutExt + TEX_FILE_EXTENSION +  "\n";
                writer.write(mapKdStr);
            }
            
            // clear writebuffer
            writer.flush();
            // close stream
            writer.close();
            
        } catch (IOException ioe) {
            throw new Exception("ObjFileWriter - Failed to write .MAT file - " + matFilename + " - " + ioe.getMessage());
        }
        
        // Always three slots; the third stays null when no texture was written, so callers must
        // check it before use.
        String[] filenames = new String[3];
        // Built from the same parts as the paths written above, so it names the same files.
        filenames[0] = path + File.separator + filenameWithoutExt + OBJ_FILE_EXTENSION;
        
        filenames[1] = path + File.separator + filenameWithoutExt + MAT_FILE_EXTENSION;
        
        if (textureImage != null) {
            filenames[2] = path + File.separator + filenameWithoutExt + TEX_FILE_EXTENSION;
        }
        
        return filenames;
    }
    
    
    /**
     * Returns a new string on every call, so callers must compare it with equals rather than ==.
     */
    public String getResultFormat(){
        return new String("OBJ");
    }
   
}
