/*
 * Stands in for the vertex-colour fork of the OBJ library (de.javagl:obj): a material with the
 * properties of the fork's Mtl interface, as filled by MtlReader. Unset colours are black except
 * the diffuse one (white); d (opacity) starts at 1.
 */
package de.javagl.obj;

final class DefaultMtl implements Mtl {

    private final String name;
    private FloatTuple ka = FloatTuples.create(0, 0, 0);
    private FloatTuple ks = FloatTuples.create(0, 0, 0);
    private FloatTuple kd = FloatTuples.create(1, 1, 1);
    private String mapKd;
    private float ns;
    private float d = 1;

    DefaultMtl(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public FloatTuple getKa() {
        return ka;
    }

    @Override
    public void setKa(float r, float g, float b) {
        ka = FloatTuples.create(r, g, b);
    }

    @Override
    public FloatTuple getKs() {
        return ks;
    }

    @Override
    public void setKs(float r, float g, float b) {
        ks = FloatTuples.create(r, g, b);
    }

    @Override
    public FloatTuple getKd() {
        return kd;
    }

    @Override
    public void setKd(float r, float g, float b) {
        kd = FloatTuples.create(r, g, b);
    }

    @Override
    public String getMapKd() {
        return mapKd;
    }

    @Override
    public void setMapKd(String mapKd) {
        this.mapKd = mapKd;
    }

    @Override
    public float getNs() {
        return ns;
    }

    @Override
    public void setNs(float d) {
        ns = d;
    }

    @Override
    public float getD() {
        return d;
    }

    @Override
    public void setD(float d) {
        this.d = d;
    }

    @Override
    public String toString() {
        return "Mtl[name=" + name + ",Ka=" + FloatTuples.createString(ka) + ",Kd=" + FloatTuples.createString(kd)
            + ",Ks=" + FloatTuples.createString(ks) + ",map_Kd=" + mapKd + ",Ns=" + ns + ",d=" + d + "]";
    }
}
