/*
 * A category of second opinion findings (caries, bone loss, filling ...): its id in the service's
 * answers, its name there and the text shown to the user.
 */
package sellemex.second_opinion;

public class SecondOpinionAnnotationCategory {

	private final int m_CategoryID;
	private final String m_CategoryName;
	private final String m_PlainText;

	public SecondOpinionAnnotationCategory(int categoryID, String categoryName, String plainText) {
		m_CategoryID = categoryID;
		m_CategoryName = categoryName;
		m_PlainText = plainText;
	}

	public int getCategoryID() {
		return m_CategoryID;
	}

	public String getCategoryName() {
		return m_CategoryName;
	}

	public String getPlainText() {
		return m_PlainText;
	}
}
