package belsatec.ui;

import java.util.List;
import java.util.Map;

import belsatec.ddx.CadCamExportFormat;

/**
 * Interface for classes which handle ddx exports
 */
public interface IDDXExportHandler
{
  /**
   * notify that a ddx data export is in progress<br>
   * this method has to be called outside EDT
   * 
   * @param exportFormat the selected dental cad cam export format
   */
  Map<Integer, List<String>> handle(CadCamExportFormat exportFormat);
}
