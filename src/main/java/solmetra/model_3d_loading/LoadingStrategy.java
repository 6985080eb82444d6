/*
 * A way of reading a 3D model file format into the flat arrays of an ObjectData.
 */
package solmetra.model_3d_loading;

import java.io.IOException;

public interface LoadingStrategy {

	/** Reads the model and returns its arrays. */
	ObjectData load() throws IOException;
}
