/*
 * Holds a snapshot's name and its VM's datastore, and each getter returns its component.
 */
package TelleZa;

public record InfoSnapshot(String snapName, String dataStoreName) {

	public String getSnapName() {
		return snapName;
	}

	public String getDataStoreName() {
		return dataStoreName;
	}
}
