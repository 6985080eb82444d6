/*
 * Outcome of checkRDSRMessageStatus; RDSRTools treats only SENT as sent.
 */
package sellemex.iserver;

/**
 * Send status of an RDSR message.
 */
public enum RDSRStatus 
{
    SENT,
    NOT_SENT
}
