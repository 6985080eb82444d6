/*
 * Lets listeners register to be told of patient changes.
 */
package solmetra.iclient;

public interface IPatientChangedListenerRegister {

	void addPatientChangedListener(IPatientChangedListener listener);

	void removePatientChangedListener(IPatientChangedListener listener);
}
