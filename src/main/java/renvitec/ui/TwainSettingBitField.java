/*
 * Holds a TWAIN settings integer as bit flags, reading and changing bits by mask.
 */
package renvitec.ui;

public class TwainSettingBitField {
	public static final int BIT_TWAIN_PREFER_MEMXFER = 1;
	public static final int BIT_TWAIN_USE_AS_INTRACAM = 2;
	private int m_intValue;
	
	public TwainSettingBitField(int intValue) {
		m_intValue = intValue;
	}
	
	public boolean getBit(int mask) {
		return (m_intValue & mask) != 0;
	}
	
	/**
	 * Adds or subtracts the mask only when the bit changes. Example: value 1 with setBit(2, true)
	 * gives 3.
	 */
	public void setBit(int mask, boolean value) {
		if(getBit(mask)) {
			if(!value) {
				m_intValue = m_intValue - mask;
			}
		}else{
			if(value) {
				m_intValue = m_intValue + mask;
			}
		}
	}
	
	public int getValue() {
		return m_intValue;
	}
}
