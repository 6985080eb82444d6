/*
 * A care provider (a user who treats patients) with the person data of CPerson; the server lists
 * providers for patient assignments.
 */
package solmetra.types;

import java.io.Serializable;
import java.util.LinkedList;

import solmetra.melmetra.Address;
import solmetra.melmetra.Person;
import solmetra.melmetra.PersonAttrib;

public class CProvider extends CPerson implements Serializable {

	private static final long serialVersionUID = 1L;

	public CProvider(Person person, LinkedList<PersonAttrib> personAttributes, LinkedList<Address> addresses) {
		super(person, personAttributes, addresses);
	}
}
