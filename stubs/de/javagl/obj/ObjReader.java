/*
 * Stands in for the vertex-colour fork of the OBJ library (de.javagl:obj): reads OBJ text into an
 * Obj. Besides v, vt, vn, f, g, usemtl and mtllib it keeps the colour of "v x y z r g b" lines as a
 * vertex colour; other statements (o, s, l, p, comments) are skipped.
 */
package de.javagl.obj;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ObjReader {

    public static Obj read(InputStream inputStream) throws IOException {
        return read(inputStream, Objs.create());
    }

    public static <T extends WritableObj> T read(InputStream inputStream, T output) throws IOException {
        return read(new InputStreamReader(inputStream, StandardCharsets.UTF_8), output);
    }

    public static Obj read(Reader reader) throws IOException {
        return read(reader, Objs.create());
    }

    /** Reads all statements into output; the reader is closed at the end. */
    public static <T extends WritableObj> T read(Reader reader, T output) throws IOException {
        List<String> mtlFileNames = new ArrayList<>();
        // Elements read so far, for the relative (negative) face indices
        int numVertices = 0, numTexCoords = 0, numNormals = 0;
        try (BufferedReader in = new BufferedReader(reader)) {
            int lineNumber = 0;
            String line;
            while ((line = in.readLine()) != null) {
                lineNumber++;
                // A trailing backslash joins the next line
                while (line.endsWith("\\")) {
                    String next = in.readLine();
                    lineNumber++;
                    line = line.substring(0, line.length() - 1) + " " + (next == null ? "" : next);
                }
                int comment = line.indexOf('#');
                String[] t = (comment >= 0 ? line.substring(0, comment) : line).trim().split("\\s+");
                if (t[0].isEmpty())
                    continue;
                try {
                    switch (t[0]) {
                    case "v":
                        float[] v = floats(t, 3);
                        output.addVertex(v[0], v[1], v[2]);
                        // "v x y z r g b": 6 or more numbers carry a colour, 4 only the w weight
                        if (v.length >= 6)
                            output.addVertexColor(v[3], v[4], v[5]);
                        numVertices++;
                        break;
                    case "vt":
                        float[] vt = floats(t, 1);
                        if (vt.length == 1)
                            output.addTexCoord(vt[0]);
                        else if (vt.length == 2)
                            output.addTexCoord(vt[0], vt[1]);
                        else
                            output.addTexCoord(vt[0], vt[1], vt[2]);
                        numTexCoords++;
                        break;
                    case "vn":
                        float[] vn = floats(t, 3);
                        output.addNormal(vn[0], vn[1], vn[2]);
                        numNormals++;
                        break;
                    case "f":
                        readFace(t, output, numVertices, numTexCoords, numNormals);
                        break;
                    case "g":
                        output.setActiveGroupNames(Arrays.asList(t).subList(1, t.length));
                        break;
                    case "usemtl":
                        if (t.length > 1)
                            output.setActiveMaterialGroupName(t[1]);
                        break;
                    case "mtllib":
                        mtlFileNames.addAll(Arrays.asList(t).subList(1, t.length));
                        output.setMtlFileNames(mtlFileNames);
                        break;
                    default:
                        break;
                    }
                } catch (NumberFormatException | IndexOutOfBoundsException e) {
                    throw new IOException("OBJ line " + lineNumber + " cannot be read: " + line, e);
                }
            }
        }
        return output;
    }

    /** The numbers after the keyword; at least min of them. */
    private static float[] floats(String[] t, int min) throws IOException {
        if (t.length - 1 < min)
            throw new IOException("Expected at least " + min + " numbers after " + t[0]);
        float[] f = new float[Math.min(t.length - 1, 7)];
        for (int i = 0; i < f.length; i++)
            f[i] = Float.parseFloat(t[i + 1]);
        return f;
    }

    /**
     * Reads "f v/vt/vn ..." corners (vt and vn optional, e.g. "v//vn"). OBJ counts from 1, and
     * negative numbers count back from the last element read so far; the face stores 0-based indices.
     */
    private static void readFace(String[] t, WritableObj output, int numVertices, int numTexCoords,
            int numNormals) throws IOException {
        int n = t.length - 1;
        if (n < 3)
            throw new IOException("A face needs at least 3 corners");
        int[] v = new int[n];
        int[] vt = null, vn = null;
        for (int i = 0; i < n; i++) {
            String[] p = t[i + 1].split("/", -1);
            boolean hasVt = p.length > 1 && !p[1].isEmpty();
            boolean hasVn = p.length > 2 && !p[2].isEmpty();
            if (i == 0) {
                vt = hasVt ? new int[n] : null;
                vn = hasVn ? new int[n] : null;
            } else if (hasVt != (vt != null) || hasVn != (vn != null)) {
                throw new IOException("The corners of a face differ in their texture or normal indices");
            }
            v[i] = index(p[0], numVertices);
            if (hasVt)
                vt[i] = index(p[1], numTexCoords);
            if (hasVn)
                vn[i] = index(p[2], numNormals);
        }
        output.addFace(v, vt, vn);
    }

    private static int index(String s, int count) throws IOException {
        int i = Integer.parseInt(s);
        if (i == 0 || count + i < 0)
            throw new IOException("Invalid index " + s);
        return i > 0 ? i - 1 : count + i;
    }
}
