/*
 * Enumerates the selectable export formats; the constants hold no data or behaviour of their own.
 */
package belsatec.ddx;

/**
 * Defines supported CAD/CAM export formats
 *
 */
public enum CadCamExportFormat {
    CADCAM,
    CADCAM3SHAPE,
    CADCAMPLANCADPREMIUM,
    STL,
    PLY,
    PLY_AND_STL
}
