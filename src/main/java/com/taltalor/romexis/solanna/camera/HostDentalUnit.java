/*
 * The dental unit a camera is attached to.
 */
package com.taltalor.romexis.solanna.camera;

public interface HostDentalUnit {
    String getName();

    String getSerialNumber();

    int getUnitType();
}
