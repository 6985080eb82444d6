/*
 * Stand-in for the generated HTTP client of the separately installed segmentation engine:
 * the body of a job: its inputs, options and wanted outputs.
 */
package eu.relu.model;

import java.util.List;

public class GenericJobBody {
    private InputFileCBCT cbct;
    private InputFileIOS iosUpper;
    private InputFileIOS iosLower;
    private GenericOptions options;
    private List<OutputFileGenericStructures> meshes;
    private List<OutputFileVoxelMap> voxelMaps;
    private OutputFileRegistrationMatrix registrationMatrixUpper;
    private OutputFileRegistrationMatrix registrationMatrixLower;
    private OutputFilePanoramicArch panoramicArch;
    private OutputFileLocalisedTeeth teethLocalisation;
    private OutputFilePointPath pointPathLeftNerve;
    private OutputFilePointPath pointPathRightNerve;
    private OutputFileSegMapDicom dicomSegmap;
    private OutputFileSegMapConfig configSegmap;

    public void setCbct(InputFileCBCT cbct) { this.cbct = cbct; }
    public void setIosUpper(InputFileIOS iosUpper) { this.iosUpper = iosUpper; }
    public void setIosLower(InputFileIOS iosLower) { this.iosLower = iosLower; }
    public void setOptions(GenericOptions options) { this.options = options; }
    public void setMeshes(List<OutputFileGenericStructures> meshes) { this.meshes = meshes; }
    public void setVoxelMaps(List<OutputFileVoxelMap> voxelMaps) { this.voxelMaps = voxelMaps; }
    public void setRegistrationMatrixUpper(OutputFileRegistrationMatrix m) { this.registrationMatrixUpper = m; }
    public void setRegistrationMatrixLower(OutputFileRegistrationMatrix m) { this.registrationMatrixLower = m; }
    public void setPanoramicArch(OutputFilePanoramicArch panoramicArch) { this.panoramicArch = panoramicArch; }
    public void setTeethLocalisation(OutputFileLocalisedTeeth teethLocalisation) { this.teethLocalisation = teethLocalisation; }
    public void setPointPathLeftNerve(OutputFilePointPath p) { this.pointPathLeftNerve = p; }
    public void setPointPathRightNerve(OutputFilePointPath p) { this.pointPathRightNerve = p; }
    public void setDicomSegmap(OutputFileSegMapDicom dicomSegmap) { this.dicomSegmap = dicomSegmap; }
    public void setConfigSegmap(OutputFileSegMapConfig configSegmap) { this.configSegmap = configSegmap; }
}
