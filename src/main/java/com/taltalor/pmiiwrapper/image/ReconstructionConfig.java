/*
 * How a volume was reconstructed, bound by JAXB: the reconstruction mode and the voxel size.
 */
package com.taltalor.pmiiwrapper.image;

import javax.xml.bind.annotation.XmlElement;

public class ReconstructionConfig {
    @XmlElement(name = "mode")
    public String mode;

    @XmlElement(name = "voxel_size_mm")
    public double voxelSizeMm;
}
