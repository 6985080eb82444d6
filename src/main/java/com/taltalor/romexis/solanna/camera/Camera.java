/*
 * Camera adds to a stream source what a discovered device carries: its last-seen time, host dental
 * unit, IP address, credentials and authentication flag, available firmware and error report.
 */
package com.taltalor.romexis.solanna.camera;

import com.taltalor.romexis.firmware.AvailableFirmware;

import java.util.Date;

public interface Camera extends StreamSource {
   // get time when camera was last seen
   public Date lastSeen();
   public HostDentalUnit getHostDentalUnit();
   public String getIpAddress();
   public boolean equals(Object other);
   
   public Credentials getCredentials();
   public boolean isAuthenticationEnabled();
   
   public AvailableFirmware getAvailableFirmware();
   public ErrorReport getErrorReport();
   
}
