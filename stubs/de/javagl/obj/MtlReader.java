/*
 * Stands in for the vertex-colour fork of the OBJ library (de.javagl:obj): reads the materials of
 * an MTL file (newmtl, Ka, Kd, Ks, map_Kd, Ns, d and Tr) into the fork's Mtl; other statements are
 * skipped. The served library's reader cannot be used, as it calls setters the fork's Mtl lacks.
 */
package de.javagl.obj;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class MtlReader {

    public static List<Mtl> read(InputStream inputStream) throws IOException {
        return read(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
    }

    /** Reads all materials in file order; the reader is closed at the end. */
    public static List<Mtl> read(Reader reader) throws IOException {
        List<Mtl> mtls = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(reader)) {
            DefaultMtl mtl = null;
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#"))
                    continue;
                String[] t = line.split("\\s+", 2);
                String key = t[0];
                String rest = t.length > 1 ? t[1].trim() : "";
                if (key.equals("newmtl")) {
                    mtl = new DefaultMtl(rest);
                    mtls.add(mtl);
                    continue;
                }
                if (mtl == null)
                    throw new IOException("MTL statement before newmtl: " + line);
                try {
                    String[] v = rest.split("\\s+");
                    switch (key) {
                    case "Ka":
                        float[] ka = rgb(v);
                        mtl.setKa(ka[0], ka[1], ka[2]);
                        break;
                    case "Kd":
                        float[] kd = rgb(v);
                        mtl.setKd(kd[0], kd[1], kd[2]);
                        break;
                    case "Ks":
                        float[] ks = rgb(v);
                        mtl.setKs(ks[0], ks[1], ks[2]);
                        break;
                    case "map_Kd":
                        // Texture options ("-s 1 1 1 file.png") come before the file name
                        mtl.setMapKd(rest.startsWith("-") ? v[v.length - 1] : rest);
                        break;
                    case "Ns":
                        mtl.setNs(Float.parseFloat(v[0]));
                        break;
                    case "d":
                        // "d -halo 0.5" has the factor last
                        mtl.setD(Float.parseFloat(v[v.length - 1]));
                        break;
                    case "Tr":
                        mtl.setD(1 - Float.parseFloat(v[0]));
                        break;
                    default:
                        break;
                    }
                } catch (NumberFormatException e) {
                    throw new IOException("MTL line cannot be read: " + line, e);
                }
            }
        }
        return mtls;
    }

    /** r, g, b; a single number stands for all three. */
    private static float[] rgb(String[] v) {
        float r = Float.parseFloat(v[0]);
        return v.length >= 3 ? new float[] { r, Float.parseFloat(v[1]), Float.parseFloat(v[2]) }
            : new float[] { r, r, r };
    }
}
