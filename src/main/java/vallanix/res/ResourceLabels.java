/*
 * Texts of the person fields (names, ids, address, dates) and login fields, read from the bundle
 * vallanix/res/ResourceLabels.properties once, when the class is first used. Each field reads the
 * key spelled like its own name.
 */
package vallanix.res;

import java.util.ResourceBundle;

import ralradex.tools.RxRes;

/**
 * Holds only static text fields. getResBundle and getResString are not defined in this class, so
 * they come from RxRes.
 */
public class ResourceLabels extends RxRes
{
	/**
	 * Dotted base name of the bundle, resolved once when the class is first used. Moving or
	 * renaming the properties file means changing this text.
	 */
	private static final String MESSAGE_FILE = "vallanix.res.ResourceLabels"; // NOI18N

	// must stay above the fields, since static initializers run in textual order
	private static final ResourceBundle BUNDLE = getResBundle(MESSAGE_FILE);

	/**
	 * Each field is filled by a method call, so it is not a compile-time constant: classes that
	 * use it read the loaded text at run time, not a copy fixed when they were compiled. The
	 * lookup key is always the literal field name, so a new label needs a matching key in the
	 * properties file. The fields are kept in alphabetical order of their key.
	 */
	public static final String L_AddressLine1 = getResString(BUNDLE, "L_AddressLine1");
	public static final String L_AddressLine2 = getResString(BUNDLE, "L_AddressLine2");
	public static final String L_City = getResString(BUNDLE, "L_City");
	public static final String L_CountryCode = getResString(BUNDLE, "L_CountryCode");
	public static final String L_DateOfBirth = getResString(BUNDLE, "L_DateOfBirth");
	public static final String L_DateOfDeath = getResString(BUNDLE, "L_DateOfDeath");
	public static final String L_Day_Char = getResString(BUNDLE, "L_Day_Char");
	public static final String L_ExternalID = getResString(BUNDLE, "L_ExternalID");
	public static final String L_FirstName = getResString(BUNDLE, "L_FirstName");
	public static final String L_Gender = getResString(BUNDLE, "L_Gender");
	public static final String L_Initials = getResString(BUNDLE, "L_Initials");
	public static final String L_LanguageID = getResString(BUNDLE, "L_LanguageID");
	/**
	 * RegistrationCardPanel shows this text as its error when both the last name and the first
	 * name are empty.
	 */
	public static final String L_LastName = getResString(BUNDLE, "L_LastName");
	public static final String L_MaidenName = getResString(BUNDLE, "L_MaidenName");
	public static final String L_Month_Char = getResString(BUNDLE, "L_Month_Char");
	public static final String L_NameSuffix = getResString(BUNDLE, "L_NameSuffix");
	public static final String L_Nationality = getResString(BUNDLE, "L_Nationality");
	public static final String L_NewPassword = getResString(BUNDLE, "L_NewPassword");
	public static final String L_NickName = getResString(BUNDLE, "L_NickName");
	public static final String L_Occupation = getResString(BUNDLE, "L_Occupation");
	public static final String L_OldPassword = getResString(BUNDLE, "L_OldPassword");
	public static final String L_OtherID = getResString(BUNDLE, "L_OtherID");
	/**
	 * L_PatientID and L_PersonID are separate keys, so changing the text of one leaves the other
	 * unchanged.
	 */
	public static final String L_PatientID = getResString(BUNDLE, "L_PatientID");
	public static final String L_PersonID = getResString(BUNDLE, "L_PersonID");
	public static final String L_PostalCode = getResString(BUNDLE, "L_PostalCode");
	public static final String L_SecondName = getResString(BUNDLE, "L_SecondName");
	public static final String L_ThirdName = getResString(BUNDLE, "L_ThirdName");
	public static final String L_Title = getResString(BUNDLE, "L_Title");
	public static final String L_Username = getResString(BUNDLE, "L_Username");
	public static final String L_Year_Char = getResString(BUNDLE, "L_Year_Char");
}
