/*
 * Exposes a named material's Ka, Ks and Kd float triples, its MapKd string, and its Ns and D
 * floats; every property except the name has a setter.
 */
package de.javagl.obj;

public interface Mtl{

    String getName();
    
    FloatTuple getKa();
    
    void setKa(float r, float g, float b);
    
    FloatTuple getKs();

    void setKs(float r, float g, float b);
    
    FloatTuple getKd();
    
    void setKd(float r, float g, float b);
    
    String getMapKd();
    
    void setMapKd(String mapKd);
    
    float getNs();
    
    void setNs(float d);
    
    float getD();

    void setD(float d);
    

}
