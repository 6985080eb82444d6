/*
 * Holds three row types for JavaFX tables: patients, query/retrieve results and worklist entries.
 * Each row keeps its display fields in JavaFX properties, which plain get/set pairs read and
 * write, and has a public field for the domain object the row stands for. The row constructors are
 * private, so rows can only be built inside the enclosing class. The constructors leave the
 * backing-object field null, so the code that builds a row must assign it afterwards.
 */
package vallanix.patient;
import java.time.LocalDate;
import java.time.LocalDateTime;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.canvas.Canvas;

import belsatec.imodule.IPatientPanelFx;
import valroro.types.CQREntry;
import valroro.types.CWorklistEntry;
import solmetra.types.CPatient;

public class PatientPanelFx implements IPatientPanelFx {

	/** Patient row with JavaFX properties, backed by a CPatient. */
	public static class Person {

		public String m_DisplayName;
		/**
		 * Public and left null by the constructor, and getPersonId dereferences it, so it must be
		 * assigned before that call.
		 */
		public CPatient m_CPatient;

		/**
		 * A plain field rather than a JavaFX property, so nothing can listen for changes to the
		 * image the way it can for the other columns.
		 */
		private Canvas image;
		private final SimpleStringProperty lastName;
		private final SimpleStringProperty firstName;
		private final SimpleStringProperty personId;
		private final SimpleIntegerProperty age;
		private final SimpleStringProperty gender;
		private final SimpleStringProperty comments;
		/**
		 * Only the date property is created with its bean and name, so a listener on it can find
		 * the owning row and the name "date".
		 */
		private final ObjectProperty<LocalDateTime> date;

		private Person(String fName, String lName, String id, Integer age, String gender,
				String comments, LocalDateTime date) {
			this.firstName = new SimpleStringProperty(fName);
			this.lastName = new SimpleStringProperty(lName);
			this.personId = new SimpleStringProperty(id);
			// age must not be null, because intValue is called on it here and a null argument
			// throws NullPointerException.
			this.age = new SimpleIntegerProperty(age.intValue());
			this.gender = new SimpleStringProperty(gender);
			this.comments = new SimpleStringProperty(comments);
			this.date = new SimpleObjectProperty<LocalDateTime>(this, "date", date);
		}

		public void setImage(Canvas value) {
			this.image = value;
		}

		public Canvas getImage() {
			return this.image;
		}

		public String getFirstName() {
			return this.firstName.get();
		}

		public void setFirstName(String fName) {
			this.firstName.set(fName);
		}

		public String getLastName() {
			return this.lastName.get();
		}

		public void setLastName(String lName) {
			this.lastName.set(lName);
		}

		/** Returns the displayed person id and the internal person id of the backing patient. */
		public String[] getPersonId() {
			// Builds a new two-element array on each call. Index 0 is the displayed id, and index
			// 1 is the backing patient's id turned into text by string concatenation, so 42
			// becomes "42". A null m_CPatient throws NullPointerException here.
			return new String[] { personId.get(), "" + m_CPatient.getPersonID() };
		}

		public void setPersonId(String fName) {
			this.personId.set(fName);
		}

		public Integer getAge() {
			// Autoboxes the stored int, so for a Person this never returns null.
			return this.age.get();
		}

		/**
		 * The Integer argument is unboxed for the int property, so passing null throws
		 * NullPointerException.
		 */
		public void setAged(Integer fName) {
			this.age.set(fName);
		}

		public String getGender() {
			return this.gender.get();
		}

		public void setGender(String fName) {
			this.gender.set(fName);
		}

		public String getComments() {
			return this.comments.get();
		}

		public void setComments(String fName) {
			this.comments.set(fName);
		}

		public LocalDateTime getDate() {
			return this.date.get();
		}

		public void setDate(LocalDateTime fName) {
			this.date.set(fName);
		}
	}

	/** Query/retrieve result row with JavaFX properties. */
	public static class QREntry {

		/**
		 * Public and left null by the constructor, so the code that builds the row attaches the
		 * query/retrieve entry afterwards.
		 */
		public CQREntry m_QREntry;

		private final SimpleStringProperty personId;
		private final SimpleStringProperty lastName;
		private final SimpleStringProperty firstName;
		private final ObjectProperty<LocalDate> dateOfBirth;
		/**
		 * Held as text rather than a number, so it is shown exactly as the string it was given.
		 */
		private final SimpleStringProperty numberOfStudies;
		private final SimpleStringProperty status;

		private QREntry(String pId, String lName, String fName, LocalDate dob, String numberOfStudies, String status) {
			this.personId = new SimpleStringProperty(pId);
			this.lastName = new SimpleStringProperty(lName);
			this.firstName = new SimpleStringProperty(fName);
			// dob may be null. The object property simply holds null, and getDateOfBirth then
			// returns null.
			this.dateOfBirth = new SimpleObjectProperty<LocalDate>(this, "dateOfBirth", dob);
			this.numberOfStudies = new SimpleStringProperty(numberOfStudies);
			this.status = new SimpleStringProperty(status);
		}

		public String getFirstName() {
			return this.firstName.get();
		}

		public void setFirstName(String fName) {
			this.firstName.set(fName);
		}

		public String getLastName() {
			return this.lastName.get();
		}

		public void setLastName(String lName) {
			this.lastName.set(lName);
		}

		public String getPersonId() {
			return this.personId.get();
		}

		public void setPersonId(String fName) {
			this.personId.set(fName);
		}

		public String getNumberOfStudies() {
			return this.numberOfStudies.get();
		}

		public void setNumberOfStudies(String nrOfStudies) {
			this.numberOfStudies.set(nrOfStudies);
		}

		public String getStatus() {
			return this.status.get();
		}

		public void setStatus(String fName) {
			this.status.set(fName);
		}

		public LocalDate getDateOfBirth() {
			return this.dateOfBirth.get();
		}

		public void setDateOfBirth(LocalDate dob) {
			this.dateOfBirth.set(dob);
		}
	}

	/** Worklist entry row with JavaFX properties. */
	public static class Worklist {

		/**
		 * Public and left null by the constructor, so the code that builds the row attaches the
		 * worklist entry afterwards.
		 */
		public CWorklistEntry m_WorklistEntry;

		private final SimpleStringProperty lastName;
		private final SimpleStringProperty firstName;
		private final SimpleStringProperty personId;
		private final SimpleIntegerProperty age;
		private final SimpleStringProperty gender;
		private final SimpleStringProperty modality;
		private final SimpleStringProperty provider;
		private final SimpleStringProperty description;
		private final SimpleStringProperty aenumber;
		private final SimpleStringProperty local;
		private final ObjectProperty<LocalDate> dob;

		/**
		 * Takes the last name before the first name, unlike Person, and takes dob before local.
		 * Arguments passed in Person's order would swap the two names.
		 */
		private Worklist(String lName, String fName, String pId, Integer age, String gender, String modality,
				String provider, String description, String aenumber, LocalDate dob, String local) {
			this.firstName = new SimpleStringProperty(fName);
			this.lastName = new SimpleStringProperty(lName);
			this.personId = new SimpleStringProperty(pId);
			// the age property stays null when no age is known
			this.age = (age == null) ? null : new SimpleIntegerProperty(age.intValue());
			this.gender = new SimpleStringProperty(gender);
			this.modality = new SimpleStringProperty(modality);
			this.provider = new SimpleStringProperty(provider);
			this.description = new SimpleStringProperty(description);
			this.aenumber = new SimpleStringProperty(aenumber);
			// Like Person's date, dob is created with its bean and the name "dob", so listeners
			// can find the row it belongs to.
			this.dob = new SimpleObjectProperty<LocalDate>(this, "dob", dob);
			this.local = new SimpleStringProperty(local);
		}

		public String getFirstName() {
			return this.firstName.get();
		}

		public void setFirstName(String fName) {
			this.firstName.set(fName);
		}

		public String getLastName() {
			return this.lastName.get();
		}

		public void setLastName(String lName) {
			this.lastName.set(lName);
		}

		public String getPersonId() {
			return this.personId.get();
		}

		public void setPersonId(String fName) {
			this.personId.set(fName);
		}

		public Integer getAge() {
			// Returns null when the row was built without an age, and otherwise the boxed value.
			// Checking the field first avoids dereferencing the missing property.
			return (age == null) ? null : this.age.get();
		}

		public void setAge(Integer agePar) {
			// Needs a row built with a non-null age, because otherwise the age property is null. A
			// null argument also fails when it is unboxed.
			this.age.set(agePar);
		}

		public String getGender() {
			return this.gender.get();
		}

		public void setGender(String fName) {
			this.gender.set(fName);
		}

		public String getModality() {
			return this.modality.get();
		}

		public void setModality(String fName) {
			this.modality.set(fName);
		}

		public String getProvider() {
			return this.provider.get();
		}

		public void setProvider(String fName) {
			this.provider.set(fName);
		}

		public String getDescription() {
			return this.description.get();
		}

		public void setDescription(String fName) {
			this.description.set(fName);
		}

		public String getAENumber() {
			return this.aenumber.get();
		}

		public void setAENumber(String fName) {
			this.aenumber.set(fName);
		}

		public LocalDate getDob() {
			// Returns null when the row was built with no date of birth.
			return this.dob.get();
		}

		public void setDob(LocalDate fName) {
			this.dob.set(fName);
		}

		public String getLocal() {
			return this.local.get();
		}

		public void setLocal(String fName) {
			this.local.set(fName);
		}
	}
}
