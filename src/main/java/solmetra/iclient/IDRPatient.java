/*
 * Service the dental record module registers for the patient it shows; the patient module looks it
 * up to learn whether a dental record is available.
 */
package solmetra.iclient;

public interface IDRPatient {
}
