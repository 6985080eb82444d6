/*
 * A condition of second opinion findings (e.g. caries into dentin): its id and name in the
 * service's answers, the text shown to the user and the category it belongs to.
 */
package sellemex.second_opinion;

public class SecondOpinionAnnotationCondition {

	private final int m_ConditionID;
	private final String m_ConditionName;
	private final String m_PlainText;
	private final int m_CategoryID;

	public SecondOpinionAnnotationCondition(int conditionID, String conditionName, String plainText, int categoryID) {
		m_ConditionID = conditionID;
		m_ConditionName = conditionName;
		m_PlainText = plainText;
		m_CategoryID = categoryID;
	}

	public int getConditionID() {
		return m_ConditionID;
	}

	public String getConditionName() {
		return m_ConditionName;
	}

	public String getPlainText() {
		return m_PlainText;
	}

	public int getCategoryID() {
		return m_CategoryID;
	}
}
