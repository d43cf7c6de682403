/*
 * Checked exception that carries a vSphere failure message up to callers.
 */
package TelleZa;

public class EVSphere extends Exception {

	public EVSphere(String message) {
		super(message);
	}
}
