/*
 * Enum giving two codes the explicit numbers 1 and 2, which getNumericType returns instead of the
 * zero-based ordinal.
 */
package corp.logistics.matrix.domainobjects;

public enum ReferenceNumberQualifierCode {

	SERIAL_NUMBER(1), WORK_UNIT_NUMBER(2);

	private int type;

	private ReferenceNumberQualifierCode(int type) {
		this.type = type;
	}

	public int getNumericType() {
		return type;
	}
}
