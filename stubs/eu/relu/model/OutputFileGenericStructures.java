/*
 * Stand-in for the generated HTTP client of the separately installed segmentation engine:
 * one mesh output of a job (one or more structures in one file). The tooth constants keep FDI
 * order, which callers rely on for ranges.
 */
package eu.relu.model;

import java.util.ArrayList;
import java.util.List;

public class OutputFileGenericStructures extends FileEntry<OutputFileGenericStructures> {
    public enum ExtensionEnum { STL }

    public enum StructuresEnum {
        MAXILLARY, MANDIBLE, SKULL, AIRWAY, LEFT_MAXILLARY_SINUS, RIGHT_MAXILLARY_SINUS, SOFT_TISSUE,
        LEFT_NERVE, RIGHT_NERVE, ALL_DECIDUOUS_TEETH,
        TOOTH11, TOOTH12, TOOTH13, TOOTH14, TOOTH15, TOOTH16, TOOTH17, TOOTH18,
        TOOTH21, TOOTH22, TOOTH23, TOOTH24, TOOTH25, TOOTH26, TOOTH27, TOOTH28,
        TOOTH31, TOOTH32, TOOTH33, TOOTH34, TOOTH35, TOOTH36, TOOTH37, TOOTH38,
        TOOTH41, TOOTH42, TOOTH43, TOOTH44, TOOTH45, TOOTH46, TOOTH47, TOOTH48,
        FUSED_TOOTH11, FUSED_TOOTH12, FUSED_TOOTH13, FUSED_TOOTH14,
        FUSED_TOOTH15, FUSED_TOOTH16, FUSED_TOOTH17, FUSED_TOOTH18,
        FUSED_TOOTH21, FUSED_TOOTH22, FUSED_TOOTH23, FUSED_TOOTH24,
        FUSED_TOOTH25, FUSED_TOOTH26, FUSED_TOOTH27, FUSED_TOOTH28,
        FUSED_TOOTH31, FUSED_TOOTH32, FUSED_TOOTH33, FUSED_TOOTH34,
        FUSED_TOOTH35, FUSED_TOOTH36, FUSED_TOOTH37, FUSED_TOOTH38,
        FUSED_TOOTH41, FUSED_TOOTH42, FUSED_TOOTH43, FUSED_TOOTH44,
        FUSED_TOOTH45, FUSED_TOOTH46, FUSED_TOOTH47, FUSED_TOOTH48,
        CROWN11, CROWN12, CROWN13, CROWN14, CROWN15, CROWN16, CROWN17, CROWN18,
        CROWN21, CROWN22, CROWN23, CROWN24, CROWN25, CROWN26, CROWN27, CROWN28,
        CROWN31, CROWN32, CROWN33, CROWN34, CROWN35, CROWN36, CROWN37, CROWN38,
        CROWN41, CROWN42, CROWN43, CROWN44, CROWN45, CROWN46, CROWN47, CROWN48
    }

    public enum ExcludedStructuresEnum { ALL_TEETH }

    private ExtensionEnum extension;
    private List<StructuresEnum> structures;
    private List<ExcludedStructuresEnum> excludedStructures;

    public OutputFileGenericStructures extension(ExtensionEnum extension) {
        this.extension = extension;
        return this;
    }

    public OutputFileGenericStructures structures(List<StructuresEnum> structures) {
        this.structures = structures;
        return this;
    }

    public OutputFileGenericStructures addExcludedStructuresItem(ExcludedStructuresEnum item) {
        if (excludedStructures == null) {
            excludedStructures = new ArrayList<>();
        }
        excludedStructures.add(item);
        return this;
    }
}
