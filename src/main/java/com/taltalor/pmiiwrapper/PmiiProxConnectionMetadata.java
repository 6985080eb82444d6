/*
 * Holds a Prox unit's connection state, serial numbers and reserver ID. The status arrives as text
 * and is turned into the enum by setConnectionStatus, which rejects unknown text with an
 * XmlParseException. The other fields are public and are filled in directly by the receiver.
 */
package com.taltalor.pmiiwrapper;

import com.taltalor.pmiiwrapper.exceptions.XmlParseException;

/**
 * Holds prox connection metadata received from PMII capture
 */
public class PmiiProxConnectionMetadata {

    public enum ProxConnectionStatus {
        CONNECTED, NOT_CONNECTED, RESERVED
    }


    /**
     * The accepted status strings, compared ignoring case, so "CONNECTED" also maps to CONNECTED.
     */
    public static final String PROX_CONNECTION_STATUS_CONNECTED = "connected";
    public static final String PROX_CONNECTION_STATUS_NOT_CONNECTED = "not_connected";
    public static final String PROX_CONNECTION_STATUS_RESERVED = "reserved";

    /**
     * Null until setConnectionStatus succeeds.
     */
    public ProxConnectionStatus connectionStatus;

    public String connectorBoxSerialNo;

    public String xrayUnitSerialNo;

    /**
     * ProxDataReceiver fills this only when the status is RESERVED and a reserver ID was received.
     */
    public String reserverId;

    public PmiiProxConnectionMetadata() {
    }

    /**
     * A null argument throws NullPointerException, because equalsIgnoreCase is called on it.
     */
    public void setConnectionStatus(String connectionStatus) throws XmlParseException {
        if(connectionStatus.equalsIgnoreCase(PROX_CONNECTION_STATUS_CONNECTED)) {
            this.connectionStatus = ProxConnectionStatus.CONNECTED;
        } else if(connectionStatus.equalsIgnoreCase(PROX_CONNECTION_STATUS_NOT_CONNECTED)) {
            this.connectionStatus = ProxConnectionStatus.NOT_CONNECTED;
        } else if(connectionStatus.equalsIgnoreCase(PROX_CONNECTION_STATUS_RESERVED)) {
            this.connectionStatus = ProxConnectionStatus.RESERVED;
        } else {
            // On invalid text the previous status is left unchanged.
            throw new XmlParseException("Invalid value for prox_capture_info/connectionStatus: " +
                    connectionStatus);
        }
    }
}
