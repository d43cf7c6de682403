/*
 * Holds a VM's datastore, folder and name, and each getter returns its record component.
 */
package TelleZa;

public record CreateVMInfo(String dataStoreName, String folderName, String vmName) {

	public String getDataStoreName() {
		return dataStoreName;
	}

	public String getFolderName() {
		return folderName;
	}

	public String getVmName() {
		return vmName;
	}
}
