package com.taltalor.romexis.solanna.camera;

import java.util.List;

// something that contains one or more image/stream URLs
public interface StreamSource {
   public String getName();
   public String toString();
   
   public List<String> getStreamUrls();
   public List<String> getSnapshotUrls();
   public String getSerialNumber();
   public String getFirmwareVersion();
   
   // optional features; null when the source does not provide them
   public default SourceController             getSourceController()                  { return null; }
   public default SourceUrlConfiguration       getSourceUrlConfiguration()            { return null; }
}
