/*
 * Turns islands of polygon outlines into Java 3D geometry, one GeometryArray per island. Each
 * island is described to a GeometryInfo as a polygon array and given normals by one shared
 * NormalGenerator. Its vertices are then extracted into a GeometryArray that is appended to the
 * caller's list. The vertex counts of all produced arrays are summed and returned.
 */
package com.sun.j3d.utils.geometry;

import java.util.ArrayList;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.GeometryService;
import javax.vecmath.Point3f;

/**
 * Java 3D geometry service implementation.
 */
public class GeometryServiceImpl implements GeometryService {
  /**
   * Triangulates each island given as a polygon array and
   * generates its normals. Generated GeometryArrays
   * are added to the geometryArrays list.  The number of new vertices
   * in the GeometryArrays is returned.
   * @param vertexCounts strip counts, one array per island
   * @param vertexArrays an arrays of vertex coordinates, one
   * array per island.
   * @param contourCounts temporary storage
   * @param geometryArrays output geometry
   */
  @Override
  public int triangulateIslands(
    int vertexCounts[][], Point3f vertexArrays[][], int contourCounts[],
    ArrayList<GeometryArray> geometryArrays) {
    int newVertexCount = 0;

    NormalGenerator ng = new NormalGenerator();

    for (int i = 0; i < vertexCounts.length; i++) {
      // Only index 0 is written, so the caller's array must have at least one slot. Setting it to
      // the island's strip count makes all of that island's strips one contour, so the shared
      // array can be refilled for each island.
      contourCounts[0] = vertexCounts[i].length;

      GeometryInfo gi = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
      gi.setCoordinates(vertexArrays[i]);
      gi.setStripCounts(vertexCounts[i]);
      gi.setContourCounts(contourCounts);

      // Normals must be generated before getGeometryArray so that the extracted array carries
      // them.
      ng.generateNormals(gi);

      GeometryArray ga = gi.getGeometryArray(false, false, false);

      // The count is taken from the produced array, not from the input coordinates, so it reflects
      // the geometry as built.
      newVertexCount += ga.getVertexCount();
      geometryArrays.add(ga);
    }

    return newVertexCount;
  }
}
