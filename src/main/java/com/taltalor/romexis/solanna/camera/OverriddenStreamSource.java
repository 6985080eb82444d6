/*
 * A stream source for a camera set up by hand rather than found on the network. Its stream and
 * snapshot URLs come from two comma-separated strings given to the constructor. Its name, serial
 * number and firmware version are the fixed constants declared here.
 */
package com.taltalor.romexis.solanna.camera;

import java.util.ArrayList;
import java.util.List;

public class OverriddenStreamSource implements StreamSource {
   public static final String SOLANNA_STREAMURL_OVERRIDE = "solanna.streamurl.override";
   
   public static final String MANUAL_CAMERA_NAME         = "Manually configured camera";
   public static final String MANUAL_CAMERA_SERIAL       = "ABCD-1234";
   public static final String MANUAL_CAMERA_FIRMWARE     = "1.0.0.0.R";
   protected final List<String> m_streamUrls;
   protected final List<String> m_snapshotUrls;
   protected       Credentials  m_credentials             = null;

   public OverriddenStreamSource(String streamUrls, String snapshotUrls) {
      m_streamUrls                                        = new ArrayList<>();
      m_snapshotUrls                                      = new ArrayList<>();

      addAll(m_streamUrls, streamUrls);
      addAll(m_snapshotUrls, snapshotUrls);
   }

   // adds each entry of a comma separated list to the target
   protected void addAll(List<String> target, String source) {
      // A null or empty string adds nothing, so the list stays empty.
      if ((source != null) && (!source.isEmpty())) {
         // The pieces are not trimmed, so "a, b" adds "a" and " b". String.split also drops
         // trailing empty pieces, so "a,b," adds only two URLs.
         String[] sourceArray = source.split(",");
         for (String url : sourceArray) {
            target.add(url);
         }
      }
   }

   @Override
   public String getName() {
      return MANUAL_CAMERA_NAME;
   }

   @Override
   public List<String> getStreamUrls() {
      // The internal list itself is returned, so a caller that changes it changes this source's
      // URLs.
      return m_streamUrls;
   }

   @Override
   public List<String> getSnapshotUrls() {
      return m_snapshotUrls;
   }

   @Override
   public String getSerialNumber() {
      return MANUAL_CAMERA_SERIAL;
   }

   @Override
   public String getFirmwareVersion() {
      return MANUAL_CAMERA_FIRMWARE;
   }
}
