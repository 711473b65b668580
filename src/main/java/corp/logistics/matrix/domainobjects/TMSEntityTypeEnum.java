/*
 * Enum giving four entity kinds the explicit numbers 1 to 4, which getNumericType returns instead
 * of the zero-based ordinal, for example EMSHIPMENT gives 3 where ordinal() gives 2.
 */
package corp.logistics.matrix.domainobjects;

public enum TMSEntityTypeEnum {

	TRIP_INSTANCE(1), STOPDETAILINSTANCE(2), EMSHIPMENT(3), EMSHIPMENT_PACKAGE(4);

	private int type;

	private TMSEntityTypeEnum(int type) {
		this.type = type;
	}

	public int getNumericType() {
		return type;
	}
}
