/*
 * Value key made by joining the two currency codes and the tenor, with equality and hashing based
 * on that string alone. For example, EUR, USD and SP give EURUSDSP, so different splits of the
 * same characters compare equal.
 */
package cn.mitavo.jhf.gws.dkib.util;

public class InstrumentKey {

	String instrumentKey;

	public InstrumentKey(String ccy1, String ccy2, String tenor) {
		instrumentKey = ccy1 + ccy2 + tenor;
	}

	public String toString() {
		return instrumentKey;
	}


	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		InstrumentKey that = (InstrumentKey) o;

		if (instrumentKey != null ? !instrumentKey.equals(that.instrumentKey) 
				: that.instrumentKey != null) return false;

		return true;
	}

	public int hashCode() {
		return (instrumentKey != null ? instrumentKey.hashCode() : 0);
	}

}
