/*
 * Gives each constant a fixed number: PACKAGE 1, ASSET 2, MASTER_LABEL 3.
 */
package corp.logistics.matrix.domainobjects;

public enum ContainmentTypeCode {

	PACKAGE(1), ASSET(2), MASTER_LABEL(3);

	private int type;

	private ContainmentTypeCode(int type) {
		this.type = type;
	}

	public int getNumericType() {
		return type;
	}
}
