/*
 * Collects static helpers that convert mesh data between Java 3D point arrays, float and int
 * arrays and big-endian byte arrays, build Java 3D appearances and cylinder triangle lists, and
 * reduce triangle meshes. Meshes are handled as triangle soups, where every three consecutive
 * Point3f entries form one triangle. getCoordinateArray produces this layout from Java 3D
 * geometry, and getShape and simplifyMesh consume it. simplifyMesh runs three parallel passes over
 * shared arrays (bounding box; grid bucketing with per-triangle normals and edge pairs; edge
 * collapse), then rebuilds the surviving triangles in the original units. main chains STL reading,
 * repeated simplification, normal generation and STL writing.
 */
package sellemex.tools;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;

import javax.media.j3d.Appearance;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedGeometryStripArray;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.TriangleArray;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import ralradex.tools.FileTools;
import ralradex.tools.ProcessTools;
import ralradex.tools.RxLogWriter;

import sellemex.model_3d_export.StlFileWriter;

public class  RxMeshTools {


  /**
   * Axis codes for the cylinderOrientation argument of the cylinder builders. Those methods test
   * only for X and Y, so any other value, not just Z, builds along the Z axis.
   */
  public static final int X = 1;
  public static final int Y = 2;
  public static final int Z = 3;

  /**
   * Reads the buffer as consecutive four-byte floats in ByteBuffer's default big-endian order.
   * That is the order convertFloatToByteArray writes, so the two round-trip. Trailing bytes beyond
   * a multiple of four are dropped: a 10-byte buffer yields 2 floats.
   */
  public static float[] convertByteToFloatArray(byte[] buffer) throws IOException {

    float [] dst = new float[buffer.length / 4];//every float is represented on 4 bytes
    ByteBuffer.wrap(buffer).asFloatBuffer().get(dst);
    return dst;
  }

  public static byte[] convertStringToByteArray(String val) throws IOException {
    byte[] b = val.getBytes(StandardCharsets.UTF_8);
    return b;
  }

  /**
   * Packs eight booleans per byte, with the first element in the most significant bit. Example:
   * {true,false,true} padded with false becomes 10100000, which is 128+32=160 and is stored as the
   * signed byte -96. An empty array gives an empty result.
   */
  public static byte[] convertBooleanArrayToBytes(boolean[] boolArray,boolean padWithFalse/*or true*/)
  {
    //if boolean array lengths isn't a multiple of the 8 we add some fake entries to the end
    boolean[] boolArrayPadded = boolArray;
    // Pads only when the length is not a multiple of 8. The filler is the value of padWithFalse
    // itself, so passing true pads with true bits.
    int modder = boolArray.length % 8;
    if (modder != 0) {
      int diff = 8 - modder;
      boolArrayPadded = Arrays.copyOf(boolArray, boolArray.length + diff);
      for (int i = boolArray.length; i < boolArrayPadded.length; i++)
        boolArrayPadded[i] = padWithFalse;
    }
    // The padded length is a multiple of 8 here, so the division is exact.
    byte[] bytes = new byte[boolArrayPadded.length/8];
    for (int i = 0; i < bytes.length; i++) {
      int bidx = i * 8;
      byte b = (byte)((boolArrayPadded[bidx + 0] ? 128 : 0) + (boolArrayPadded[bidx + 1] ? 64 : 0) + (boolArrayPadded[bidx + 2] ? 32 : 0) + (boolArrayPadded[(bidx + 3)] ? 16 : 0) + (boolArrayPadded[(bidx + 4)] ? 8 : 0) + (boolArrayPadded[(bidx + 5)] ? 4 : 0) + (boolArrayPadded[bidx + 6] ? 2 : 0) + (boolArrayPadded[bidx + 7] ? 1 : 0));
      bytes[i] = b;
    }
    return bytes;
  }

  /**
   * Inverse of convertBooleanArrayToBytes, reading bits from most to least significant. The result
   * always has bytes.length*8 entries, so padding added when packing comes back as extra trailing
   * values.
   */
  public static boolean[] convertByteArrayToBooleans(byte[] bytes) {
	    boolean[] bools = new boolean[bytes.length*8];
	    // -128 is the signed byte whose only set bit is the top one, since 128 does not fit in a
	    // byte.
	    byte[] pos = {-128, 64, 32, 16, 8, 4, 2, 1};
	    for(int i=0;i<bytes.length;i++) {
	        int j = i*8;
	        for(int k=0;k<8;k++) {
	            bools[j] = (bytes[i] & pos[k]) != 0;
	            j++;
	        }
	    }
	    return bools;
	}

  /**
   * DataOutputStream writes each float as four big-endian bytes, matching what
   * convertByteToFloatArray reads. An empty array yields an empty byte array.
   */
  public static byte[] convertFloatToByteArray(float[] val) throws IOException {
    ByteArrayOutputStream bas = new ByteArrayOutputStream();
    DataOutputStream ds = new DataOutputStream(bas);
    for (float f : val)
      ds.writeFloat(f);

    byte[] bytes = bas.toByteArray();
    return bytes;
  }

  /**
   * Reads big-endian four-byte ints, the layout convertIntToByteArray writes. Leftover bytes past
   * a multiple of four are ignored.
   */
  public static int[] convertByteToIntArray(byte[] buffer) throws IOException {

    int [] dst = new int[buffer.length / 4];//every int is represented on 4 bytes
    ByteBuffer.wrap(buffer).asIntBuffer().get(dst);
    return dst;
  }

  public static byte[] convertIntToByteArray(int[] val) throws IOException {
    ByteArrayOutputStream bas = new ByteArrayOutputStream();
    DataOutputStream ds = new DataOutputStream(bas);
    // Each int is boxed to Integer and unboxed again for writeInt; the output is still four
    // big-endian bytes per value.
    for (Integer i : val)
      ds.writeInt(i);
    byte[] bytes = bas.toByteArray();
    return bytes;
  }

  /**
   * Flattens points into x,y,z triples, so point i lands at indices 3i..3i+2. A null array returns
   * null instead of throwing.
   */
  public static float[] convertPoint3fToFloatArray(Point3f[] vertices){
    float[] verticesf = null;
    if(vertices!=null) {
      verticesf = new float[vertices.length * 3];
      int fIndex = 0;
      for (int i = 0; i < vertices.length; i++){
        verticesf[fIndex] = vertices [i].x;
        verticesf[fIndex + 1] = vertices [i].y;
        verticesf[fIndex + 2] = vertices [i].z;
        fIndex += 3;
      }
    }
    return verticesf;
  }

  /**
   * Null input passes straight through as null. Otherwise the floats from
   * convertPoint3fToFloatArray are serialised big-endian, 12 bytes per point.
   */
  public static byte[] convertPoint3fToByteArray(Point3f[] vertices) throws Exception{
    byte[] byteArray = null;
    float[] verticesf = convertPoint3fToFloatArray(vertices);
    if(verticesf!=null){
      byteArray = convertFloatToByteArray(verticesf);
    }

    return byteArray;
  }

  /**
   * Null gives false. Matrix4d.equals compares elements exactly, so a matrix carrying rounding
   * noise such as 1.0000001 on the diagonal is not treated as identity.
   */
  public static boolean isIdentityMatrix(Matrix4d mat){
	Matrix4d identityMatrix = new Matrix4d();
	identityMatrix.setIdentity();
	if(mat!=null && identityMatrix.equals(mat))
		return true;
	return false;
  }

  /**
   * Builds a lit material whose ambient and diffuse colours both come from color, with a white
   * specular highlight. Only when transparency is requested is a TransparencyAttributes with value
   * 0.5 attached.
   */
  public static Appearance createImplantAppearance(Color color, boolean transparency)
  {
    Color3f ambientColor = new Color3f(color);
    Color3f diffuseColor = new Color3f(color);
    Color3f specularColor = new Color3f(Color.WHITE);
    Appearance appear = new Appearance();
    Material material = new Material();
    material.setAmbientColor(ambientColor);
    material.setDiffuseColor(diffuseColor);
    material.setSpecularColor(specularColor);
    material.setShininess(20.0F);
    material.setCapability(0);
    material.setCapability(1);
    appear.setMaterial(material);
    PolygonAttributes polygonAtt = new PolygonAttributes();
    polygonAtt.setCullFace(0);
    // Flipping back-face normals lets the inner side of faces be lit as if it faced the viewer.
    polygonAtt.setBackFaceNormalFlip(true);
    appear.setPolygonAttributes(polygonAtt);

    if (transparency)
    {
      TransparencyAttributes ta = new TransparencyAttributes();
      ta.setTransparency(0.5F);
      ta.setCapability(1);
      ta.setCapability(5);
      ta.setTransparencyMode(3);
      ta.setCapability(3);
      appear.setTransparencyAttributes(ta);
    }
    return appear;
  }

  /**
   * Creates appearance with the given color for iOscan
   *
   * @return Appearance of the iOscan
   */
  public static Appearance createIOScanAppearance(Color color){

    // Same material recipe as the implant appearance, but with shininess 5 and no transparency.
    // CULL_NONE together with back-face normal flip draws and lights both sides of every triangle.
    Color3f ambientColor = new Color3f(color);
    Color3f diffuseColor = new Color3f(color);
    Color3f specularColor = new Color3f(Color.WHITE);

    Appearance appear = new Appearance();

    Material material = new Material();
    material.setAmbientColor(ambientColor);
    material.setDiffuseColor(diffuseColor);
    material.setSpecularColor(specularColor);
    material.setShininess(5.0f);
    material.setCapability(0);
    material.setCapability(1);
    appear.setMaterial(material);

    PolygonAttributes po = new PolygonAttributes();
    po.setBackFaceNormalFlip(true);
    po.setCullFace(PolygonAttributes.CULL_NONE);
    appear.setPolygonAttributes(po);

    RxLogWriter.LOG.debug("RxMeshTools:createIOScanAppearance:back normals true!!:"+color);

    return appear;
  }

  /**
   * Creates appearance for jaw
   *
   * @return Appearance of the jaw
   */
  public static Appearance createJawAppearance(Color color){

    // Shininess 2 is the lowest of the three appearance builders, giving the broadest, dullest
    // highlight.
    Color3f ambientColor = new Color3f(color);
    Color3f diffuseColor = new Color3f(color);
    Color3f specularColor = new Color3f(1.0f, 1.0f, 1.0f);

    Appearance appear = new Appearance();

    Material material = new Material();
    material.setAmbientColor(ambientColor);
    material.setDiffuseColor(diffuseColor);
    material.setSpecularColor(specularColor);
    material.setShininess(2.0f);
    material.setCapability(0);
    material.setCapability(1);
    appear.setMaterial(material);

    // setIgnoreVertexColors(false) keeps per-vertex colours of the geometry in use alongside the
    // material.
    ColoringAttributes coloringAtt = new ColoringAttributes();
    coloringAtt.setShadeModel(ColoringAttributes.NICEST);
    appear.setColoringAttributes(coloringAtt);

    RenderingAttributes ra =new RenderingAttributes();
    ra.setIgnoreVertexColors(false);
    appear.setRenderingAttributes(ra);

    // Both sides are drawn filled, with back-face normals flipped for lighting.
    PolygonAttributes polygonAtt = new PolygonAttributes();
    polygonAtt.setCullFace(PolygonAttributes.CULL_NONE);
    polygonAtt.setBackFaceNormalFlip(true);
    polygonAtt.setPolygonMode(PolygonAttributes.POLYGON_FILL);
    appear.setPolygonAttributes(polygonAtt);
    return appear;
  }

  /**
   *
   * @param cylinderOrientation - 1 X, 2 Y, 3 Z
   */
  public static Shape3D createCylinderShape(
          Point3f topCentre,
          Point3f botCentre,
          float radius_mm,
          int cylinderOrientation)
  {
    // The coordinate list is non-indexed, three entries per triangle, so TRIANGLE_ARRAY matches
    // it. With 16 segments that is 192 points, or 64 triangles.
    GeometryInfo gi = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);
    Point3f[]  m_Coords = createCylinderCoordinates(topCentre, botCentre, radius_mm, cylinderOrientation);
    gi.setCoordinates(m_Coords);
    // Normals are needed for the shape
    NormalGenerator ng = new NormalGenerator();
    ng.generateNormals(gi);
    // Get the Geometry array
    GeometryArray result = gi.getGeometryArray();
    //create the Shape3D object
    return new Shape3D(result);
  }


  /**
   * Denser cylinder builder using 32 segments. For the X and Z orientations the rim circles are
   * centred on the axis line through the origin rather than translated to botCentre. The Y
   * orientation also slices the side into 32 bands along Y.
   */
  public static Point3f[] createCylinderCoordinatesDence(Point3f topCentre,
                                                   Point3f botCentre,
                                                   float radius_mm,
                                                   int cylinderOrientation)
  {
    // Rim point x lies at angle 2πx/32, i.e. steps of 11.25 degrees. Each edge array has one extra
    // slot so that index x+1 is valid for the last segment.
    int segments = 32;
    Point3f[] topEdge = new Point3f[segments + 1];
    Point3f[] botEdge = new Point3f[segments + 1];

    // Room for 4 triangles (12 points) per segment: top cap, bottom cap and two side triangles.
    // The Y branch replaces this array.
    Point3f[]  m_Coords = new Point3f[12 * segments];

    GeometryInfo gi = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);

    if (cylinderOrientation == X){

      for (int x = 0; x < segments; x++){
        topEdge[x] = new Point3f(topCentre.x,
                                 (float) (radius_mm * Math.sin(2 * x * Math.PI/ segments)),
                                 (float) (radius_mm * Math.cos(2 * x * Math.PI/ segments)));
        botEdge[x] = new Point3f(0,
                                 (float) (radius_mm * Math.sin(2 * x * Math.PI/ segments)),
                                 (float) (radius_mm * Math.cos(2 * x * Math.PI/ segments)));
      }

      // Closes the ring: the extra slot repeats the first rim point, so segment 31 joins back to
      // segment 0.
      topEdge[segments] = topEdge[0];
      botEdge[segments] = botEdge[0];
      int n = 0;
      // Per segment this emits a top-cap fan triangle, a bottom-cap fan triangle with reversed rim
      // order so it faces the other way, and the two triangles of the side quad between the rims.
      for (int x = 0; x < segments; x++){
        m_Coords[n++] = topCentre;
        m_Coords[n++] = topEdge[x + 1];
        m_Coords[n++] = topEdge[x];

        m_Coords[n++] = botCentre;
        m_Coords[n++] = botEdge[x];
        m_Coords[n++] = botEdge[x + 1];

        m_Coords[n++] = topEdge[x + 1];
        m_Coords[n++] = topEdge[x];
        m_Coords[n++] = botEdge[x + 1];

        m_Coords[n++] = botEdge[x + 1];
        m_Coords[n++] = topEdge[x];
        m_Coords[n++] = botEdge[x];

      }
    }
    else if (cylinderOrientation == Y){

      for (int x = 0; x < segments; x++){

        topEdge[x] = new Point3f((float) (radius_mm * Math.sin(2 * x * Math.PI/ segments)),
                                 topCentre.y,
                                 (float) (radius_mm * Math.cos(2 * x * Math.PI/ segments)));

        botEdge[x] = new Point3f((float) (radius_mm * Math.sin(2 * x * Math.PI/ segments)),
                                 botCentre.y,
                                 (float) (radius_mm * Math.cos(2 * x * Math.PI/ segments)));

      }

      topEdge[segments] = topEdge[0];
      botEdge[segments] = botEdge[0];

      int n = 0;

      // A list is used because this branch emits more points than m_Coords holds. The caps give 32
      // segments x 6 points = 192, and the bands give 32 x 32 x 6 = 6144, for 6336 in all.
      LinkedList<Point3f> coords = new LinkedList<>();

      for (int x = 0; x < segments; x++){
         coords.add(topEdge[x + 1]);
         coords.add(topCentre);
         coords.add(topEdge[x]);

         coords.add(botEdge[x]);
         coords.add(botCentre);
         coords.add(botEdge[x + 1]);
      }

      // Band height is the Y distance between the centres split into 32 equal steps. Band s spans
      // from botEdge.y + step*(s-1) to botEdge.y + step*s, and each quad is split into two
      // triangles.
      float len = topCentre.y - botCentre.y;
      float step = len / segments;
      for (float s = 1; s <= segments;s++)
      {
        for (int x = 0; x < segments; x++)
        {
          Point3f stepper1 = new Point3f();
          Point3f stepper2 = new Point3f();
          Point3f stepper3 = new Point3f();
          Point3f stepper4 = new Point3f();
          stepper1.x = botEdge[x].x;
          stepper1.y = (float) (botEdge[x].y + step*s);
          stepper1.z = botEdge[x].z;
          stepper2.x = botEdge[x + 1].x;
          stepper2.y = (float) (botEdge[x + 1].y + step*s);
          stepper2.z = botEdge[x + 1].z;
          stepper3.x = botEdge[x].x;
          stepper3.y = (float) (botEdge[x].y + step*(s-1));
          stepper3.z = botEdge[x].z;
          stepper4.x = botEdge[x + 1].x;
          stepper4.y = (float) (botEdge[x + 1].y + step*(s-1));
          stepper4.z = botEdge[x + 1].z;
          coords.add(stepper2);
          coords.add(stepper1);
          coords.add(stepper4);

          coords.add(stepper4);
          coords.add(stepper1);
          coords.add(stepper3);
        }
      }

      // List.toArray receives the 384-slot array, which is shorter than the 6336-element list, so
      // it allocates a new array sized to the list. The returned length is therefore the list
      // size.
      m_Coords = coords.toArray(m_Coords);

    }
    else {//Z axis

      // Z rims use cos for x and sin for y, unlike the sin/cos order of the X and Y branches, so
      // the ring starts on the +x axis here.
      for (int x = 0; x < segments; x++){

        topEdge[x] = new Point3f((float) (radius_mm * Math.cos(2 * x * Math.PI/ segments)),
                                 (float) (radius_mm * Math.sin(2 * x * Math.PI/ segments)),
                                  topCentre.z);
        botEdge[x] = new Point3f((float) (radius_mm * Math.cos(2 * x * Math.PI/ segments)),
                                 (float) (radius_mm * Math.sin(2 * x * Math.PI/ segments)),
                                 0);
      }

      topEdge[segments] = topEdge[0];
      botEdge[segments] = botEdge[0];
      int n = 0;
      // Here the cap fans list the rim points before the centre; the side quads use the same
      // winding as the X branch.
      for (int x = 0; x < segments; x++){
        m_Coords[n++] = topEdge[x];
        m_Coords[n++] = topEdge[x + 1];
        m_Coords[n++] = topCentre;

        m_Coords[n++] = botEdge[x];
        m_Coords[n++] = botEdge[x + 1];
        m_Coords[n++] = botCentre;

        m_Coords[n++] = topEdge[x + 1];
        m_Coords[n++] = topEdge[x];
        m_Coords[n++] = botEdge[x + 1];

        m_Coords[n++] = botEdge[x + 1];
        m_Coords[n++] = topEdge[x];
        m_Coords[n++] = botEdge[x];
      }
    }

    return m_Coords;
  }
  /**
   * Creates the triangle coordinates connecting the points which make the Cylinder.
   *
   * @param topCentre - Top centre point of the Cylinder in mm
   * @param botCentre -  Bottom centre point of the Cylinder in mm
   * @param radius_mm - Radius of the cylinder in mm
   * @param cylinderOrientation - 1 X, 2 Y, 3 Z
   */

  public static Point3f[] createCylinderCoordinates(Point3f topCentre,
                                                   Point3f botCentre,
                                                   float radius_mm,
                                                   int cylinderOrientation)
  {
    // 16 segments give rim points every 22.5 degrees and 192 output points (64 triangles).
    int segments = 16;
    Point3f[] topEdge = new Point3f[segments + 1];
    Point3f[] botEdge = new Point3f[segments + 1];

    Point3f[]  m_Coords = new Point3f[12 * segments];

    //set up transform first
    Matrix4d matrix = new Matrix4d();
    matrix.setIdentity();
    // Rims are built as if the bottom centre were the origin and then translated by botCentre.
    // From topCentre, only its offset along the chosen axis is used.
    matrix.setTranslation(new  Vector3d(botCentre));

    if (cylinderOrientation == X){

      // Axis length from the bottom centre to the top centre. It is negative when topCentre lies
      // below botCentre, which puts the top rim on the other side of the bottom one.
      float xDist = topCentre.x - botCentre.x;
      Point3f bottom = new Point3f();
      Point3f top = new Point3f(xDist,0,0);

      for (int x = 0; x < segments; x++){
        topEdge[x] = new Point3f(xDist,
                                 (float) (radius_mm * Math.sin(2 * x * Math.PI/segments)),
                                 (float) (radius_mm * Math.cos(2 * x * Math.PI/segments)));
        botEdge[x] = new Point3f(0,
                                 (float) (radius_mm * Math.sin(2 * x * Math.PI/segments)),
                                 (float) (radius_mm * Math.cos(2 * x * Math.PI/segments)));
        matrix.transform(topEdge[x]);
        matrix.transform(botEdge[x]);
      }

      // Repeating index 0 in slot 16 closes the ring for the x+1 lookups below.
      topEdge[segments] = topEdge[0];
      botEdge[segments] = botEdge[0];

      int n = 0;
      // Four triangles per segment, in the same order as the dense builder: top fan, bottom fan
      // with reversed rim order, then the two halves of the side quad.
      for (int x = 0; x < segments; x++){
        m_Coords[n++] = top;
        m_Coords[n++] = topEdge[x + 1];
        m_Coords[n++] = topEdge[x];

        m_Coords[n++] = bottom;
        m_Coords[n++] = botEdge[x];
        m_Coords[n++] = botEdge[x + 1];

        m_Coords[n++] = topEdge[x + 1];
        m_Coords[n++] = topEdge[x];
        m_Coords[n++] = botEdge[x + 1];

        m_Coords[n++] = botEdge[x + 1];
        m_Coords[n++] = topEdge[x];
        m_Coords[n++] = botEdge[x];

      }
    }
      else if (cylinderOrientation == Y) {

        float yDist = topCentre.y - botCentre.y;
        Point3f bottom = new Point3f();
        Point3f top = new Point3f(0,yDist,0);

        for (int x = 0; x < segments; x++) {

          topEdge[x] = new Point3f((float) (radius_mm * Math.sin(2 * x * Math.PI / segments)),
            yDist,
            (float) (radius_mm * Math.cos(2 * x * Math.PI / segments)));
          botEdge[x] = new Point3f((float) (radius_mm * Math.sin(2 * x * Math.PI / segments)),
            0,
            (float) (radius_mm * Math.cos(2 * x * Math.PI / segments)));

          matrix.transform(topEdge[x]);
          matrix.transform(botEdge[x]);

        }

        topEdge[segments] = topEdge[0];
        botEdge[segments] = botEdge[0];

        int n = 0;

        // This branch uses topCentre and botCentre directly as fan centres and lists rim point x+1
        // first.
        for (int x = 0; x < segments; x++) {
          m_Coords[n++] = topEdge[x + 1];
          m_Coords[n++] = topCentre;
          m_Coords[n++] = topEdge[x];

          m_Coords[n++] = botEdge[x];
          m_Coords[n++] = botCentre;
          m_Coords[n++] = botEdge[x + 1];

          m_Coords[n++] = topEdge[x + 1];
          m_Coords[n++] = topEdge[x];
          m_Coords[n++] = botEdge[x + 1];

          m_Coords[n++] = botEdge[x + 1];
          m_Coords[n++] = topEdge[x];
          m_Coords[n++] = botEdge[x];

        }
      } else {

        float zDist = topCentre.z - botCentre.z;
        Point3f bottom = new Point3f();
        Point3f top = new Point3f(0,0,zDist);

        for (int x = 0; x < segments; x++){
          topEdge[x] = new Point3f((float) (radius_mm * Math.cos(2 * x * Math.PI/ segments)),
                                   (float) (radius_mm * Math.sin(2 * x * Math.PI/ segments)),
                                   zDist);
          botEdge[x] = new Point3f((float) (radius_mm * Math.cos(2 * x * Math.PI/ segments)),
                                   (float) (radius_mm * Math.sin(2 * x * Math.PI/ segments)),
                                   0);

            matrix.transform(topEdge[x]);
            matrix.transform(botEdge[x]);
        }

        topEdge[segments] = topEdge[0];
        botEdge[segments] = botEdge[0];

        // The local cap centres are moved with the same translation as the rims, so (0,0,zDist)
        // ends up at botCentre shifted by zDist along Z.
        matrix.transform(bottom);
        matrix.transform(top);

        int n = 0;
        for (int x = 0; x < segments; x++){
          m_Coords[n++] = topEdge[x];
          m_Coords[n++] = topEdge[x + 1];
          m_Coords[n++] = top;

          m_Coords[n++] = botEdge[x];
          m_Coords[n++] = botEdge[x + 1];
          m_Coords[n++] = bottom;

          m_Coords[n++] = topEdge[x + 1];
          m_Coords[n++] = topEdge[x];
          m_Coords[n++] = botEdge[x + 1];

          m_Coords[n++] = botEdge[x + 1];
          m_Coords[n++] = topEdge[x];
          m_Coords[n++] = botEdge[x];

      }
    }

    return m_Coords;
  }

  /**
   * Get the coordinate array.
   *
   * @param g The geometry array from which we want to get the coordinates.
   * @return Coordinate array.
     */
  public static Point3f[] getCoordinateArray(GeometryArray g) {
    Point3f[] coords3f = null;
    // i is the number of output points: the vertex count for plain triangle arrays, the index
    // count for indexed arrays, and three times the index count for strips as an upper bound on
    // the unrolled triangles. Any other GeometryArray leaves it at 0 and yields an empty array.
    int i = 0;
    if (g instanceof TriangleArray) {
      i = g.getVertexCount();
    }

    if (g instanceof IndexedGeometryArray) {
      i = ((IndexedGeometryArray) g).getIndexCount();
      if (g instanceof IndexedGeometryStripArray) {
        i *= 3;
      }
    }

    long allocs = System.nanoTime();
    coords3f = new Point3f[i];

    // Every slot is pre-filled with its own Point3f because the copy loops below write into the x,
    // y and z of existing objects.
    for (int j = 0; j < i; j++) {
      coords3f[j] = new Point3f();
    }

    RxLogWriter.LOG.debug("alloc time:" + (float) ((System.nanoTime() - allocs) / 1E06));

    // Plain triangle arrays are copied straight into the pre-allocated points.
    if (g instanceof TriangleArray) {
      g.getCoordinates(0, coords3f);
    }

    if (g instanceof IndexedGeometryArray) {
      // tcoords holds the distinct vertex positions that the index array refers to.
      int coordslen = g.getVertexCount();
      Point3f[] tcoords = new Point3f[coordslen];
      for (int j = 0; j < tcoords.length; j++) {
        tcoords[j] = new Point3f();
      }
      if ((g.getVertexFormat() & 0x80) > 0) {
        // get by reference
        float[] ref = g.getCoordRefFloat();
        if (ref != null) {
          for (int j = 0; j < tcoords.length; j++) {
            tcoords[j].x = ref[j * 3 + 0];
            tcoords[j].y = ref[j * 3 + 1];
            tcoords[j].z = ref[j * 3 + 2];
          }
        } else {
          // Used only when no float reference array is set. If the double array is also absent,
          // the positions remain at the origin.
          double[] refd = g.getCoordRefDouble();
          if (refd != null) {
            for (int j = 0; j < tcoords.length; j++) {
              tcoords[j].x = (float) refd[j * 3 + 0];
              tcoords[j].y = (float) refd[j * 3 + 1];
              tcoords[j].z = (float) refd[j * 3 + 2];
            }
          }
        }
      } else {
        g.getCoordinates(0, tcoords);
      }
      // Strip case: the index array is read at its real length (i/3) and unrolled into separate
      // triangles.
      if (g instanceof IndexedGeometryStripArray) {
        int[] indices = new int[i / 3];// indice count is expanded to a regular
        // indexedgeometryarray
        ((IndexedGeometryArray) g).getCoordinateIndices(0, indices);
        int strips = ((IndexedGeometryStripArray) g).getNumStrips();
        int[] stripcounts = new int[strips];
        ((IndexedGeometryStripArray) g).getStripIndexCounts(stripcounts);
        // indic is the write position in coords3f and icc the read position in indices. The first
        // triangle of a strip ends at its third index, so icc starts at 2 and each strip yields
        // count-2 triangles.
        int indic = 0;
        int curstrip = 0;
        int curstripcount = stripcounts[curstrip];
        curstripcount -= 2;
        int icc = 2;
        while (icc < indices.length) {

          // Each step emits indices icc, icc-1 and icc-2 in that order, a sliding window over the
          // strip.
          int index = indices[icc];
          coords3f[indic].x = tcoords[index].x;
          coords3f[indic].y = tcoords[index].y;
          coords3f[indic].z = tcoords[index].z;
          indic++;
          index = indices[icc - 1];
          coords3f[indic].x = tcoords[index].x;
          coords3f[indic].y = tcoords[index].y;
          coords3f[indic].z = tcoords[index].z;
          indic++;
          index = indices[icc - 2];
          coords3f[indic].x = tcoords[index].x;
          coords3f[indic].y = tcoords[index].y;
          coords3f[indic].z = tcoords[index].z;
          indic++;
          curstripcount--;
          // After a strip's last triangle, icc jumps 2 extra positions so the next window ends at
          // that strip's third index. Example: strip counts {4,3} give (2,1,0) and (3,2,1), then
          // icc moves from 3 to 6 and gives (6,5,4), 9 points in total.
          if (curstripcount == 0 && curstrip < (strips - 1)) {

            curstrip++;
            curstripcount = stripcounts[curstrip];
            curstripcount -= 2;
            icc += 2;
          }
          icc++;
        }
        // shrink the result if fewer coordinates were produced than allocated
        if (indic < coords3f.length) {
          Point3f[] t = new Point3f[indic];
          for (int ii = 0; ii < indic; ii++) {
            t[ii] = coords3f[ii];
          }
          coords3f = t;
        }
      } else {
        // Other indexed arrays: each index becomes one output point, in index order.
        int[] indices = new int[i];
        ((IndexedGeometryArray) g).getCoordinateIndices(0, indices);

        int indic = 0;
        for (int index : indices) {
          coords3f[indic].x = tcoords[index].x;
          coords3f[indic].y = tcoords[index].y;
          coords3f[indic].z = tcoords[index].z;
          indic++;
        }
      }
    }
    return coords3f;
  }


  /**
   * Copy conversion of the mesh vertices.Does not alter the original mesh
   * @param conversion Conversion matrix
   * @param vertices Mesh vertices to be converted
   * @return Converted copy of the mesh
     */
  public static Point3d[] getConvertedCopyOfVertices(Matrix4d conversion,Point3d[] vertices){
    // Each source point is copied into a new Point3d before transforming, so the input array and
    // its points are left unchanged. As a point transform, the matrix's translation is applied
    // too.
    Point3d[] copy = new Point3d[vertices.length];
    for(int i=0;i<vertices.length;i++){
      Point3d np = new Point3d(vertices[i]);
      conversion.transform(np);
      copy[i] = np;
    }
    return copy;
  }

  /**
   * Returns the mesh vertices as Shape3D object
   * @param vertices Mesh vertices to be converted
   * @return Converted Shape3D object
     */
  public static Shape3D getShape(Point3d[] vertices,Color color){
    // Delegates with vertex colours off, so only the material colour from color is used.
    return getShape(vertices,color,false);
  }

  /**
   * Returns the mesh vertices as Shape3D object
   * @param vertices Mesh vertices to be converted
   * @return Converted Shape3D object
     */
  public static Shape3D getShape(Point3d[] vertices,Color color,boolean vertex_colors){
    // When enabled, vertex colours come from color alone, since no colour array is passed.
    return getShape(vertices,color,null,vertex_colors);
  }
  
  /**
   * Returns the mesh vertices as Shape3D object
   * @param vertices Mesh vertices to be converted
   * @return Converted Shape3D object
     */
  public static Shape3D getShape(Point3d[] vertices,Color color,float[] colors,boolean vertex_colors){

    // generate geometry
    TriangleArray myTris = new TriangleArray(vertices.length, GeometryArray.COORDINATES);
    // Input is a triangle soup, each consecutive triple one triangle; TriangleArray rejects a
    // vertex count that is not a multiple of 3.
    myTris.setCoordinates(0, vertices);
    GeometryInfo gi = new GeometryInfo(myTris);
    // indexify merges identical positions into shared indexed vertices and compact drops unused
    // ones, so normal generation sees connected triangles rather than isolated ones.
    gi.indexify();
    gi.compact();
    RxNormalGenerator.generateNormals(gi);
    
    if (vertex_colors) {
	    if (colors!=null && colors.length>0) {
			// The index array is left all zero, so every vertex refers to the first RGB triple of
			// colors; the rest of that array is not referenced.
			int[] color_indices = new int[vertices.length];
			gi.setColorIndices(color_indices);
			gi.setColors3(colors);
	    } else {
	    	//generate single color
	    	float[] singleColor = new float[vertices.length*3];
	    	// Colour channels are scaled from 0-255 to 0-1 floats; for example, 255 becomes 1.0
	    	// and 128 becomes about 0.502.
	    	float fr = color.getRed()/255.0f;
	    	float fg = color.getGreen()/255.0f;
	    	float fb = color.getBlue()/255.0f;
	    	for (int i=0;i<vertices.length;i++) {
	    		singleColor[(i*3)+0] = fr;
	    		singleColor[(i*3)+1] = fg;
	    		singleColor[(i*3)+2] = fb;
	    	}
	    	// As above, all indices are 0 and point at the first triple of singleColor.
	    	int[] color_indices = new int[vertices.length];
	    	gi.setColorIndices(color_indices);
	    	gi.setColors3(singleColor);
	    }
    }

    // get geometry
    GeometryArray result = gi.getGeometryArray();
    result.setCapability(2);
    result.setCapability(3);

    // create shape
    Shape3D shapeSTL = new Shape3D(result);
    // The material comes from createIOScanAppearance, so color also drives lighting when vertex
    // colours are on.
    Appearance appearance = RxMeshTools.createIOScanAppearance(color);

    shapeSTL.setAppearance(appearance);

    // set capabilites
    shapeSTL.setCapability(18);
    shapeSTL.setCapability(14);
    shapeSTL.setCapability(19);
    shapeSTL.setCapability(15);
    shapeSTL.setCapability(12);
    shapeSTL.setCapability(13);

    shapeSTL.setPickable(true);
    return shapeSTL;
  }
  
  /**
   * Collapses edges of a triangle soup to their midpoints when the surrounding faces barely
   * change, removing the two triangles that share each collapsed edge. max_error_angle is compared
   * with Vector3f.angle, so it is in radians; max_error_distance is in input units. Points in mesh
   * are shifted and scaled in place, so the caller's array changes. Each vertex moves at most once
   * per call, so repeated calls reduce the mesh further.
   */
  public static Point3f[] simplifyMesh(Point3f[] mesh,double max_error_angle,double max_error_distance) {

	// The per-thread result arrays below are sized by this count and indexed by threadNo in the
	// parallel parts.
	int CPUcount = Runtime.getRuntime().availableProcessors();
	int tris = mesh.length/3;

	long ctm = System.currentTimeMillis();

	final double[] minxs = new double[CPUcount];
	final double[] minys = new double[CPUcount];
	final double[] minzs = new double[CPUcount];
	final double[] maxxs = new double[CPUcount];
	final double[] maxys = new double[CPUcount];
	final double[] maxzs = new double[CPUcount];
	
	// Pass 1: each worker scans its range of points for its own minimum and maximum and writes
	// them to its own slot, so no locking is needed. The ±9999999 sentinels assume coordinates lie
	// within that range.
	ProcessTools.ParallelPart inner = new ProcessTools.ParallelPart() {
		@Override
		public void runWithRange(int min,int max,int threadNo) {
			double minx = 9999999;
			double maxx = -9999999;
			double miny = 9999999;
			double maxy = -9999999;
			double minz = 9999999;
			double maxz = -9999999;
			for (int i=min;i<max;i++) {
				if (mesh[i].x<minx) minx = mesh[i].x;
				if (mesh[i].x>maxx) maxx = mesh[i].x;
				if (mesh[i].y<miny) miny = mesh[i].y;
				if (mesh[i].y>maxy) maxy = mesh[i].y;
				if (mesh[i].z<minz) minz = mesh[i].z;
				if (mesh[i].z>maxz) maxz = mesh[i].z;
			}
			minxs[threadNo] = minx;
			minys[threadNo] = miny;
			minzs[threadNo] = minz;
			maxxs[threadNo] = maxx;
			maxys[threadNo] = maxy;
			maxzs[threadNo] = maxz;
		}
		@Override
		public String getName() {
			return "RxMeshTools:simplifyMesh1";
		}
	};
	ProcessTools.parallelizeThis(inner,mesh.length);
	double minx = 9999999;
	double maxx = -9999999;
	double miny = 9999999;
	double maxy = -9999999;
	double minz = 9999999;
	double maxz = -9999999;
	// Merges the per-thread extremes into the overall bounding box.
	for (int t=0;t<CPUcount;t++) {
		if (minxs[t]<minx) minx = minxs[t];
		if (minys[t]<miny) miny = minys[t];
		if (minzs[t]<minz) minz = minzs[t];
		if (maxxs[t]>maxx) maxx = maxxs[t];
		if (maxys[t]>maxy) maxy = maxys[t];
		if (maxzs[t]>maxz) maxz = maxzs[t];		
	}

	double sizex = maxx-minx;
	double sizey = maxy-miny;
	double sizez = maxz-minz;

	RxLogWriter.LOG.debug("Bounding Box Calc time:"+(((float)(System.currentTimeMillis()-ctm))/1000f));
	RxLogWriter.LOG.debug("Bounding Box MIN:X:"+minx+":Y:"+miny+":Z:"+minz);
	RxLogWriter.LOG.debug("Bounding Box SIZE:X:"+sizex+":Y:"+sizey+":Z:"+sizez);

	ctm = System.currentTimeMillis();

	// The multipliers give each axis a cell count proportional to its extent relative to the
	// smallest one, so grid cells come out roughly cubic. Example: sizes x=40, y=20, z=10 give
	// zmult 1, ymult 2, xmult 4. If two axes tie for smallest, no branch matches and all
	// multipliers stay 1. A zero smallest extent divides by zero, so the mesh needs extent on
	// every axis.
	double zmult = 1;
	double ymult = 1;
	double xmult = 1;
	if (sizez<sizey && sizez<sizex) {
		zmult=1;
		if (sizey<sizex) {
			ymult = sizey/sizez;
			xmult = sizex/sizez;
		} else {
			ymult = sizey/sizez;
			xmult = sizex/sizez;
		}
	}
	if (sizey<sizez && sizey<sizex) {
		ymult=1;
		if (sizez<sizex) {
			zmult = sizez/sizey;
			xmult = sizex/sizey;
		} else {
			zmult = sizez/sizey;
			xmult = sizex/sizey;
		}
	}
	if (sizex<sizez && sizex<sizey) {
		xmult=1;
		if (sizez<sizey) {
			zmult = sizez/sizex;
			ymult = sizey/sizex;
		} else {
			zmult = sizez/sizex;
			ymult = sizey/sizex;
		}
	}
	RxLogWriter.LOG.debug("Cube Div Z-Multiplier:"+zmult+":YM:"+ymult+":XM:"+xmult);

	// The base cell count is the cube root of the point count, clamped to 10..500. Example:
	// 1,000,000 points give 100, and with the multipliers above that becomes 400 x 200 x 100
	// cells.
	int cube_divs = (int)Math.cbrt(mesh.length);

	if (cube_divs<10) {
		cube_divs = 10;
	}
	if (cube_divs>500) {
		cube_divs = 500;
	}
	
	int cube_divs_x = (int)(cube_divs*xmult);
	int cube_divs_y = (int)(cube_divs*ymult);
	int cube_divs_z = (int)(cube_divs*zmult);
	
	int fcube_divs = cube_divs;
	
	RxLogWriter.LOG.debug("Cube Divs x:"+cube_divs_x+":y:"+cube_divs_y+":z:"+cube_divs_z);

	// Cell edge lengths. A point's cell index is its offset from the minimum divided by these; the
	// example above gives 0.1 on every axis.
	final double xstep = sizex/cube_divs_x;
	final double ystep = sizey/cube_divs_y;
	final double zstep = sizez/cube_divs_z;

	// One extra cell per axis because a point at the maximum maps exactly to index cube_divs.
	// Cells stay null until a point lands there. A filled cell is an int array whose element 0 is
	// the count and whose elements 1..count are point indices.
	final int[][][][] cube = new int[cube_divs_z+1][cube_divs_y+1][cube_divs_x+1][];
	RxLogWriter.LOG.debug("Cube Alloc time:"+(((float)(System.currentTimeMillis()-ctm))/1000f));
	ctm = System.currentTimeMillis();
	// normals holds one unit normal per triangle. vertice_point_pairs holds two point indices per
	// edge, three edges per triangle, so there is one pair per point slot. lists counts the cells
	// each thread created.
	final Vector3f[] normals = new Vector3f[tris];
	final int[] vertice_point_pairs = new int[tris*3*2];
	final int[] lists = new int[CPUcount];
	final double fminx = minx;
	final double fminy = miny;
	final double fminz = minz;

	// Pass 2, over triangles: moves points into cell units, records normals and edges, and files
	// every point into its grid cell.
	inner = new ProcessTools.ParallelPart() {
		@Override
		public void runWithRange(int min,int max,int threadNo) {
			int i = min;
			int j = min*3;
			while (i<max) {
				Point3f p1 = mesh[j+0];
				Point3f p2 = mesh[j+1];
				Point3f p3 = mesh[j+2];

				// From here on, mesh points are in cell units: the offset from the minimum divided
				// by the cell size, so the integer part is the cell index. Identical input
				// positions stay bit-identical, which the exact comparisons in pass 3 rely on.
				p1.x = (float)(p1.x-fminx);
				p1.y = (float)(p1.y-fminy);
				p1.z = (float)(p1.z-fminz);
				p2.x = (float)(p2.x-fminx);
				p2.y = (float)(p2.y-fminy);
				p2.z = (float)(p2.z-fminz);
				p3.x = (float)(p3.x-fminx);
				p3.y = (float)(p3.y-fminy);
				p3.z = (float)(p3.z-fminz);

				p1.x = (float)(p1.x/xstep);
				p1.y = (float)(p1.y/ystep);
				p1.z = (float)(p1.z/zstep);
				p2.x = (float)(p2.x/xstep);
				p2.y = (float)(p2.y/ystep);
				p2.z = (float)(p2.z/zstep);
				p3.x = (float)(p3.x/xstep);
				p3.y = (float)(p3.y/ystep);
				p3.z = (float)(p3.z/zstep);

				// Normals are taken after scaling, so they are in cell space; pass 3 computes its
				// comparison normals in the same space.
				normals[i] = normalScaled(p1,p2,p3);

				// Rotates which pair slot each of the triangle's three edges occupies, by triangle
				// index, so the order in which pass 3 tries a triangle's edges varies. Example:
				// for triangle 1 the slots hold edges (2,0), (0,1), (1,2) in that order.
				int rando = i % 3;
				int off1 = rando==0?0:rando==1?1:2;
				int off2 = rando==0?1:rando==1?2:0;
				int off3 = rando==0?2:rando==1?0:1;

				vertice_point_pairs[(j+off1)*2+0] = j + 0;
				vertice_point_pairs[(j+off1)*2+1] = j + 1;
				vertice_point_pairs[(j+off2)*2+0] = j + 1;
				vertice_point_pairs[(j+off2)*2+1] = j + 2;
				vertice_point_pairs[(j+off3)*2+0] = j + 2;
				vertice_point_pairs[(j+off3)*2+1] = j + 0;

				Point3f[] points = {p1,p2,p3};
				int c = 0;
				for (Point3f p:points) {
					int posix = (int)(p.x);
					int posiy = (int)(p.y);
					int posiz = (int)(p.z);
					// The grid is shared by all workers, so cell creation and appends happen under
					// one lock on cube.
					synchronized (cube) {
						if (cube[posiz][posiy][posix]==null) {
							cube[posiz][posiy][posix] = new int[24];
							lists[threadNo]++;
						}
						int[] current = cube[posiz][posiy][posix]; 
						// Element 0 is the fill count, so the new index goes to count+1. A full
						// cell doubles, from 24 to 48 and so on, and the larger array is stored
						// back in the grid before the write.
						int pos_in_array = current[0];
						pos_in_array++;	

						if (pos_in_array>=current.length) {
							int[] newcurrent = new int[current.length*2];
							System.arraycopy(current,0,newcurrent,0,current.length);
							current = newcurrent;
							cube[posiz][posiy][posix] = newcurrent;
						}
						current[pos_in_array] = j + c;
						current[0] = pos_in_array;
					}
					c++;
				}				
				i++;
				j+=3;
			}
		}
		@Override
		public String getName() {
			return "RxMeshTools:simplifyMesh2";
		}
	};
	// Parallelised over triangles, not points; each worker turns its range start into the point
	// offset j=min*3.
	ProcessTools.parallelizeThis(inner,tris);
	
	int listc = 0;
	for (int t=0;t<CPUcount;t++) {
		listc += lists[t];
	}
	RxLogWriter.LOG.debug("Assign vertex pairs to sub-cubes Calc time:"+(((float)(System.currentTimeMillis()-ctm))/1000f));
	// Statistics over filled cells, used only for the debug log. The mesh must hold at least one
	// triangle: with no filled cell, avec stays 0 and aves/avec throws ArithmeticException.
	int avec = 0;
	int aves = 0;
	int maxlist = 0;
	int minlist = 999999;
	for (int z=0;z<=cube_divs_z;z++) {
		for (int y=0;y<=cube_divs_y;y++) {
			for (int x=0;x<=cube_divs_x;x++) {
				if (cube[z][y][x]!=null) {
					avec++;
					int size = cube[z][y][x][0];
					aves+=size;
					if (size<minlist) minlist = size;
					if (size>maxlist) maxlist = size;
				}
			}
		}
	}
	RxLogWriter.LOG.debug("Average Cube element list size:"+(aves/avec)+":MIN:"+minlist+":MAX:"+maxlist);
	RxLogWriter.LOG.debug("Filled Cube elements:"+listc+"/"+(cube_divs_z*cube_divs_y*cube_divs_x));
	RxLogWriter.LOG.debug("Original mesh length:"+mesh.length);
	RxLogWriter.LOG.debug("Original mesh vertex pairs:"+vertice_point_pairs.length);
	ctm = System.currentTimeMillis();

	final int pairs = vertice_point_pairs.length/2;
	// Squared distance limit in cell units, converted with the x cell size only; with near-cubic
	// cells that matches the other axes. Example: 0.1 with xstep 0.05 is 2 cells, so mind is 4,
	// compared against distanceSquared values.
	final double mind = (max_error_distance/xstep)*(max_error_distance/xstep);

	// triangles_to_delete marks collapsed triangles. new_mesh_points holds the replacement
	// position for a point slot and stays null while the slot is unchanged.
	final boolean[] triangles_to_delete = new boolean[tris]; 
	final Point3f[] new_mesh_points = new Point3f[mesh.length];

	int remove = 0;
	int nogo = 0;
	int erroor = 0;
	final int[] removes = new int[CPUcount];
	final int[] erroors = new int[CPUcount];
	final int[] nogos = new int[CPUcount];
	// Pass 3, over edges: tries to collapse each edge to its midpoint.
	inner = new ProcessTools.ParallelPart() {
		@Override
		public void runWithRange(int min,int max,int threadNo) {
			double cp = 0.0;
			int i = min;
			int j = min*2;
			while (i<max) {
				int v1 = vertice_point_pairs[j];
				int v2 = vertice_point_pairs[j+1];
				// Only edges whose two slots are both untouched are tried, so a point moves at
				// most once per call.
				if (new_mesh_points[v1]==null && new_mesh_points[v2]==null) {
					Point3f p1 = mesh[v1];
					Point3f p2 = mesh[v2];
					LinkedList<Integer> matches = new LinkedList<Integer>();

					//first find the connecting sets of indexes for p1
					LinkedList<Integer> conl1 = new LinkedList<Integer>();
					// Coincident copies of p1 are looked up in p1's own grid cell. Every slot
					// holding exactly the same position is collected, including v1 itself.
					int posix = (int)(p1.x);
					int posiy = (int)(p1.y);
					int posiz = (int)(p1.z);
					int current[] = cube[posiz][posiy][posix];
					int maxc = current[0];
					for (int ii=1;ii<=maxc;ii++) {
						int cu = current[ii];
						// Slots already replaced by an earlier collapse are counted in erroors and
						// left out of the fan.
						if (new_mesh_points[cu]!=null) {
							erroors[threadNo]++;
						} else {
							Point3f p = mesh[cu];
							if (p.x==p1.x && p.y==p1.y && p.z==p1.z) {
								conl1.add(cu);
							}
						}
					}
					//then find the connecting sets of indexes for p2
					final LinkedList<Integer> conl2 = new LinkedList<Integer>();
					posix = (int)(p2.x);
					posiy = (int)(p2.y);
					posiz = (int)(p2.z);
					current = cube[posiz][posiy][posix];
					maxc = current[0];
					for (int ii=1;ii<=maxc;ii++) {
						int cu = current[ii];
						if (new_mesh_points[cu]!=null) {
							erroors[threadNo]++;
						} else {
							Point3f p = mesh[cu];
							if (p.x==p2.x && p.y==p2.y && p.z==p2.z) {
								conl2.add(cu);
							}
						}
					}
					//then find the intersection triangles between conl1 and conl2 
					for (int c1:conl1) {
						int tri1 = c1/3;
						for (int c2:conl2) {
							int tri2 = c2/3;
							if (tri1==tri2) {
								matches.add(tri1);
							}
						}
					}
					// Only an edge shared by exactly two triangles is collapsed. An edge in one
					// triangle, or in more than two, is counted in nogos.
					if (matches.size()==2) {
						int m1 = matches.get(0);
						int m2 = matches.get(1);
						// If either triangle was already removed by an earlier edge, this edge is
						// skipped and counted as an error.
						if (triangles_to_delete[m1] || triangles_to_delete[m2]) {
							erroors[threadNo]++;
						} else {
							// conl1 now lists every slot at either endpoint, i.e. the fan of
							// triangles around both points, all of which move to the midpoint on
							// success.
							conl1.addAll(conl2);

							if (new_mesh_points[v1]!=null) p1 = new_mesh_points[v1];
							if (new_mesh_points[v2]!=null) p2 = new_mesh_points[v2];


							// Midpoint of the edge in cell units, computed in double and then
							// narrowed to float.
							float avex = (float) ((p1.x+p2.x)/2.0);
							float avey = (float) ((p1.y+p2.y)/2.0);
							float avez = (float) ((p1.z+p2.z)/2.0);
							Point3f avep = new Point3f(avex,avey,avez);

							float max_angle = 0;
							float max_dist = 0;
							float cumuc = 0;
							// For each remaining fan triangle, its corner at an endpoint is
							// replaced by the midpoint, and the largest normal change and largest
							// squared corner move are tracked. The two triangles being removed are
							// left out.
							for (int c1:conl1) {
								int tri1 = c1/3;
								if (tri1!=m1 && tri1!=m2) {

									Point3f pt0 = null;
									Point3f pt1 = null;
									Point3f pt2 = null;
									int tri13 = tri1*3;
									pt0 = new_mesh_points[tri13+0]!=null?new_mesh_points[tri13+0]:mesh[tri13+0];
									pt1 = new_mesh_points[tri13+1]!=null?new_mesh_points[tri13+1]:mesh[tri13+1];
									pt2 = new_mesh_points[tri13+2]!=null?new_mesh_points[tri13+2]:mesh[tri13+2];

									// c1%3 tells which corner of its triangle the slot is, so only
									// that corner is swapped for avep. Example: slot 7 is corner 1
									// of triangle 2.
									int rep = c1%3;
									Vector3f newnormal = null;
									float dista = 0;
									switch (rep) {
									case 0 :	newnormal = normalScaled(avep,pt1,pt2);
												dista = pt0.distanceSquared(avep);
												break;								
									case 1 :	newnormal = normalScaled(pt0,avep,pt2);
												dista = pt1.distanceSquared(avep);
												break;
									case 2 :	newnormal = normalScaled(pt0,pt1,avep);
												dista = pt2.distanceSquared(avep);
												break;
									default :
												break;		
									}
									if (dista>max_dist) {
										max_dist = dista;
									}
									// Compared with the triangle's normal from pass 2;
									// Vector3f.angle returns radians.
									Vector3f oldnormal = normals[tri1];
									float angle = oldnormal.angle(newnormal);
									if (angle>max_angle) {
										max_angle = angle;
									}
								}
							}
							// Both limits are strict: every fan normal must turn less than
							// max_error_angle and every moved corner must travel less than the
							// distance limit.
							if (max_angle<max_error_angle && max_dist<mind) {
								removes[threadNo]++;
								triangles_to_delete[m1] = true;
								triangles_to_delete[m2] = true;
								new_mesh_points[v1] = avep;
								new_mesh_points[v2] = avep;
								// Each slot gets its own Point3f because the final loop scales
								// every output point in place; a shared object would be scaled
								// once for each slot referring to it.
								for (int c1:conl1) {								
									new_mesh_points[c1] = new Point3f(avex,avey,avez);
								}
							}
						}
					} else {
						nogos[threadNo]++;
					}
				}
				i++;
				j+=2;
			}
		}
		@Override
		public String getName() {
			return "RxMeshTools:simplifyMesh3";
		}
	};
	ProcessTools.parallelizeThis(inner,pairs);
	// Merges the per-thread counters for logging.
	for (int t=0;t<CPUcount;t++) {
		remove += removes[t];
		erroor += erroors[t];
		nogo += nogos[t];
	}
	RxLogWriter.LOG.debug("Remove triangles Calc time:"+(((float)(System.currentTimeMillis()-ctm))/1000f));
	RxLogWriter.LOG.debug("Removed vertices:"+remove);
	RxLogWriter.LOG.debug("Tried to remove but already was:"+erroor);
	RxLogWriter.LOG.debug("Skipped vertices:"+nogo);

	ctm = System.currentTimeMillis();
	// Counts the surviving triangles to size the output.
	int c = 0;
	for (int i=0;i<triangles_to_delete.length;i++) {
		if (triangles_to_delete[i]==false) {
			c++;
		}
	}
	int cc = 0;
	Point3f[] returnmesh = new Point3f[c*3];
	int j = 0;
	// Copies surviving triangles in order, taking the replacement point where one was set and the
	// original mesh point otherwise.
	for (int i=0;i<tris;i++) {
		if (triangles_to_delete[i]==false) {
			if (new_mesh_points[i*3+0]!=null) {
				cc++;
				returnmesh[j*3+0] = new_mesh_points[i*3+0];
			} else {
				returnmesh[j*3+0] = mesh[i*3+0];
			}
			if (new_mesh_points[i*3+1]!=null) {
				cc++;
				returnmesh[j*3+1] = new_mesh_points[i*3+1];
			} else {
				returnmesh[j*3+1] = mesh[i*3+1];
			}
			if (new_mesh_points[i*3+2]!=null) {
				cc++;
				returnmesh[j*3+2] = new_mesh_points[i*3+2];
			} else {
				returnmesh[j*3+2] = mesh[i*3+2];
			}
			j++;
		}
	}
	// Converts back to input units by multiplying by the cell size and adding the minimum, undoing
	// pass 2. Unchanged points are the caller's own objects, so those are restored in place, while
	// input points of deleted triangles stay in cell units.
	for (Point3f p:returnmesh) {
		p.x = (float)(p.x*xstep);
		p.y = (float)(p.y*ystep);
		p.z = (float)(p.z*zstep);
		p.x = (float)(p.x+minx);
		p.y = (float)(p.y+miny);
		p.z = (float)(p.z+minz);
	}
	RxLogWriter.LOG.debug("Clean-up Calc time:"+(((float)(System.currentTimeMillis()-ctm))/1000f));	
	RxLogWriter.LOG.debug("Simplified mesh length:"+returnmesh.length+":triangles deleted:"+c+":new mesh points generated:"+cc);
	return returnmesh;
}

/**
 * Normal of the triangle origin, pointA, pointB, built from the two edge vectors leaving origin
 * and divided by its length, so the result has unit length. Collinear or coincident points give
 * length 0 and NaN components.
 */
public static Vector3f normalScaled(Point3f origin, Point3f pointA, Point3f pointB) {
    double ax = pointA.x - origin.x;
    double ay = pointA.y - origin.y;
    double az = pointA.z - origin.z;
    double bx = pointB.x - origin.x;
    double by = pointB.y - origin.y;
    double bz = pointB.z - origin.z;
    double crossx = ay * bz - az * by;
    double crossy = ax * bz - az * bx;
    double crossz = ax * by - ay * bx;
    double len = Math.sqrt(crossx*crossx+crossy*crossy+crossz*crossz);
    return new Vector3f((float)(crossx/len),(float)(crossy/len),(float)(crossz/len));
}

/**
 * Command-line driver: loads an STL file from the working directory, simplifies it six times with
 * a 5 degree angle limit and a 0.1 distance limit, regenerates normals and writes a second STL
 * file. Any exception is printed, not rethrown.
 */
public static void main(String[] args) {

	try {
		long t = System.currentTimeMillis();
		System.err.println("START READ");
		byte[] bytes = FileTools.readAsBytes("RxGuide_20210916_163641.stl");
		STLObjectJ3D stl_in = new STLObjectJ3D(bytes);
		System.err.println("START SIMPLIFY:"+(((float)(System.currentTimeMillis()-t))/1000f));
		Point3f[] vertices = stl_in.getVerticesPoint3f();
		// Each pass reads the current vertices back from stl_in and stores its result there, so
		// collapses build on the previous pass. The one-move-per-vertex limit of simplifyMesh is
		// what makes several passes useful.
		for (int iters=0;iters<6;iters++) {
			// Math.toRadians is used because simplifyMesh compares the angle limit against
			// Vector3f.angle, which returns radians.
			vertices = RxMeshTools.simplifyMesh(stl_in.getVerticesPoint3f(), Math.toRadians(5.0), 0.1);
			stl_in.setVerticesPoint3f(vertices);
		}
		System.err.println("START GEOINFO:"+(((float)(System.currentTimeMillis()-t))/1000f));
		// generate geometry
		TriangleArray myTris = new TriangleArray(vertices.length, GeometryArray.COORDINATES);
		myTris.setCoordinates(0, vertices);
		GeometryInfo gi = new GeometryInfo(myTris);
		gi.indexify();
		gi.compact();
		RxNormalGenerator.generateNormals(gi);
		System.err.println("START WRITE:"+(((float)(System.currentTimeMillis()-t))/1000f));
		StlFileWriter.writeSTL(gi.getCoordinates(), null, gi.getNormals(), gi.getCoordinateIndices(),new File("RxGuide_20210916_163641_opt.stl"));
		System.err.println("DONE"+(((float)(System.currentTimeMillis()-t))/1000f));
		
	} catch (Exception e) {
		e.printStackTrace();
	}
}

}
