/*
 * Fills a CSurfaceOverlay's mesh buffers from separate binary files. The single method walks eight
 * file kinds in a fixed order. For each kind it takes the path from the wrapped SurfaceOverlay or
 * from overlay attribute 2, 3 or 4, reads the whole file, and passes the bytes, raw or decoded
 * through RxMeshTools, to the matching setter on the same CSurfaceOverlay. Null or empty paths are
 * skipped; a path to a file that does not exist either ends the call with FileNotFoundException or
 * is logged and skipped, as ignoreMissingFiles decides.
 */
package sellemex.tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import ralradex.tools.RxLogWriter;

import sellemex.types.CSurfaceOverlay;
import sellemex.melmetra.SurfOverlayAttr;
import sellemex.melmetra.SurfaceOverlay;

/**
 * <pre>
 * This class contains various methods to read SurfaceOverlay binary data from external
 * files.
 * 
 * </pre>
 */

public class SurfaceOverlayLoader {
	
	/**
	 * Loads binary data from external files into the corresponding CSurfaceOverlay specific fields.
	 * 
	 * @param cso the CSurfaceOverlay where the binary data is needed to fill in
	 * @param ignoreMissingFiles this flag controls if missing elementary binary file lead to an exception, or not.
	 * @return true on success
	 */
	public static boolean loadCSurfaceOverlayBinaryData(CSurfaceOverlay cso, boolean ignoreMissingFiles) throws IOException {
		// These local codes only tag each pass of the loop and appear as plain numbers in log and
		// exception messages.
		final int TYPE_VERTICES_FILE = 1;
		final int TYPE_INDICES_FILE = 2;
		final int TYPE_NORMALS_FILE = 3;
		final int TYPE_TEXTURE_FILE = 4;
		final int TYPE_VERTEXCOLORS_FILE = 5;
		final int TYPE_TEXTURE_IMAGE = 6;
		final int TYPE_EXCLUDED_TRIANGLES_FILE = 7;
		final int TYPE_SHARED_POINTS_FILE = 8;
		
		SurfOverlayAttr soa = null;
		boolean[] excludedTriangles;
		final SurfaceOverlay so = cso.getSurfaceOverlay();
		// The order matters: the indices are stored before the excluded-triangles file is read,
		// because that step sizes its result from cso.getAllIndices().
		final int [] typeArray = new int[] {TYPE_VERTICES_FILE, TYPE_INDICES_FILE, TYPE_NORMALS_FILE, TYPE_TEXTURE_FILE, TYPE_VERTEXCOLORS_FILE, TYPE_TEXTURE_IMAGE, TYPE_EXCLUDED_TRIANGLES_FILE, TYPE_SHARED_POINTS_FILE};
		
		for (int type : typeArray) {
			String filepath = null;
			switch(type) {
				case TYPE_VERTICES_FILE:
					filepath = so.getVerticesFile();
					break;
				case TYPE_INDICES_FILE:
					filepath = so.getIndicesFile();
					break;
				case TYPE_NORMALS_FILE:
					filepath = so.getNormalsFile();
					break;
				case TYPE_TEXTURE_FILE:
					filepath = so.getTextureFile();
					break;
				case TYPE_VERTEXCOLORS_FILE:
					filepath = so.getVertexColorsFile();
					break;
				case TYPE_TEXTURE_IMAGE:					
					 // Each attribute lookup overwrites soa. A missing attribute leaves filepath
					 // null, and that file kind is skipped without a log entry.
					 soa = cso.getSurfaceOverlayAttrib(2);
					if(soa != null) {
						filepath = soa.getStringValue();
					}
					break;
				case TYPE_EXCLUDED_TRIANGLES_FILE:
					soa = cso.getSurfaceOverlayAttrib(3);
					if(soa != null) {
						filepath = soa.getStringValue();
					}
					break;
				case TYPE_SHARED_POINTS_FILE:
					soa = cso.getSurfaceOverlayAttrib(4);
					if(soa != null) {
						filepath = soa.getStringValue();
					}
					break;
				default:
					throw new IllegalStateException("Type: "+type+" not supported");
			}
			if(filepath != null && !filepath.isEmpty()) {
				final File f = new File(filepath);
				if(!f.exists()) {
					final String msg = "File of type "+type+" does not exist: " + f.getPath();
					// With ignoreMissingFiles set, one missing file does not stop the others from
					// loading, and the method still returns true.
					if (!ignoreMissingFiles) {
						throw new FileNotFoundException(msg);
					} else {
						RxLogWriter.LOG.info(SurfaceOverlayLoader.class.getCanonicalName() + "::loadCSurfaceOverlayBinaryData: " + msg);
						continue;
					}
				}
				
				// Other read errors are not caught here; they propagate as IOException, and
				// buffers set in earlier passes stay in place.
				final byte[] fileBytes = Files.readAllBytes(f.toPath());
				switch(type) {
					case TYPE_VERTICES_FILE:
						final float[] verticesF = RxMeshTools.convertByteToFloatArray(fileBytes);
						cso.setVerticesF(verticesF);
						break;
					case TYPE_INDICES_FILE:
						cso.setAllIndices(RxMeshTools.convertByteToIntArray(fileBytes));
						break;
					case TYPE_NORMALS_FILE:
						cso.setNormalsF(RxMeshTools.convertByteToFloatArray(fileBytes));
						break;
					case TYPE_TEXTURE_FILE:
						cso.setTexCoordsF(RxMeshTools.convertByteToFloatArray(fileBytes));
						break;
					case TYPE_VERTEXCOLORS_FILE:
						cso.setSurfaceColorsF(RxMeshTools.convertByteToFloatArray(fileBytes));
						break;
					case TYPE_TEXTURE_IMAGE:					
						 cso.setTextureImage(fileBytes);
						break;
					case TYPE_EXCLUDED_TRIANGLES_FILE:
						boolean[] tmpExcludedTriangles = RxMeshTools.convertByteArrayToBooleans(fileBytes);
						// There is one flag per triangle and three indices per triangle. With 300
						// indices (100 triangles) and 104 decoded flags, countExtraBooleans is 4
						// and the array is cut to 100. A negative count lengthens the array
						// instead, and Arrays.copyOf pads it with false.
						int countExtraBooleans = tmpExcludedTriangles.length - (cso.getAllIndices().length / 3);
						if(countExtraBooleans == 0)
							excludedTriangles = tmpExcludedTriangles;
						else
							excludedTriangles = Arrays.copyOf(tmpExcludedTriangles, tmpExcludedTriangles.length-countExtraBooleans);
						cso.setExcludedTriangles(excludedTriangles);
						break;
					case TYPE_SHARED_POINTS_FILE:
						cso.setSharedPoints(RxMeshTools.convertByteToIntArray(fileBytes));
						break;
					default:
						throw new IllegalStateException("Type: "+type+" not supported");
				}
			}			
		}			
		
		// This line is reached only when no exception was thrown, so the result is always true.
		return true;
	}
}
