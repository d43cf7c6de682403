/*
 * Connects once to a vSphere SDK endpoint and keeps an inventory navigator that all lookups share.
 * The public methods find machines or snapshots by name, build device change specs, and submit a
 * task. They then block in waitFor, which turns any failed task into an EVSphere carrying the
 * server's message. List arguments are strings separated by ';', and split maps an empty string to
 * no items. createVM and reInstallDisks both build their disks through newDisk, on one LSI Logic
 * controller or on the machine's existing SCSI controller.
 */
package TelleZa;

import static com.vmware.vim25.VirtualDeviceConfigSpecFileOperation.*;
import static com.vmware.vim25.VirtualDeviceConfigSpecOperation.*;

import com.vmware.vim25.*;
import com.vmware.vim25.mo.*;

import java.io.PrintWriter;
import java.net.*;
import java.rmi.RemoteException;
import java.util.*;

/** Drives a vSphere server through the VI Java API. */
public class VSphere {

	/**
	 * Rooted at the service's root folder, so searches cover the whole inventory.
	 */
	private InventoryNavigator navigator;

	public VSphere(String server, String userName, String password) throws RemoteException, MalformedURLException {
		navigator = new InventoryNavigator(new ServiceInstance(new URL("https://" + server + "/sdk"), userName, password, true).getRootFolder());
	}

	private VirtualMachine findVM(String vmName) throws Exception {
		// A name that matches nothing gives null, which becomes an EVSphere with a Portuguese
		// message.
		VirtualMachine vm = (VirtualMachine) navigator.searchManagedEntity("VirtualMachine", vmName);
		if (vm == null) {
			throw new EVSphere("Máquina virtual " + vmName + " não encontrada");
		}
		return vm;
	}

	private void waitFor(Task task) throws Exception {
		// waitForTask blocks until the task ends, and any result other than success throws with
		// the task's localized error.
		if (!Task.SUCCESS.equals(task.waitForTask())) {
			throw new EVSphere(task.getTaskInfo().getError().getLocalizedMessage());
		}
	}

	private String[] split(String list) {
		// Without this check, "".split would give one empty name instead of none.
		return list.isEmpty() ? new String[0] : list.split(";");
	}

	// From "[datastore] folder/name.vmx".
	private CreateVMInfo info(VirtualMachine vm) {
		// Trace: "[ds2] vm1/vm1.vmx" splits on '[', ']' or '/', each with an optional space after
		// it, into "", "ds2", "vm1", "vm1.vmx". That gives datastore ds2 and folder vm1.
		String[] path = vm.getConfig().getFiles().getVmPathName().split("[\\[\\]/] ?");
		return new CreateVMInfo(path[1], path[2], vm.getName());
	}

	private VirtualDeviceConfigSpec change(VirtualDevice device, VirtualDeviceConfigSpecOperation operation,
			VirtualDeviceConfigSpecFileOperation fileOperation) {
		VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
		spec.setDevice(device);
		spec.setOperation(operation);
		spec.setFileOperation(fileOperation);
		return spec;
	}

	// A raw device mapping when rdmDevice is set; unit 7 is the controller's.
	private VirtualDeviceConfigSpec newDisk(String fileName, long sizeMb, int controllerKey, int unit, String rdmDevice) {
		VirtualDiskFlatVer2BackingInfo flat = new VirtualDiskFlatVer2BackingInfo();
		flat.setDiskMode("persistent");
		flat.setFileName(fileName);
		VirtualDiskRawDiskMappingVer1BackingInfo rdm = new VirtualDiskRawDiskMappingVer1BackingInfo();
		rdm.setCompatibilityMode("physicalMode");
		rdm.setDeviceName(rdmDevice);
		rdm.setFileName(fileName);
		VirtualDisk disk = new VirtualDisk();
		// A distinct negative temporary key for each unit: unit 0 gets -1, and unit 2 gets -3.
		disk.setKey(-1 - unit);
		disk.setControllerKey(controllerKey);
		// Units from 7 up shift by one to skip the controller's slot: 6 stays 6, and 7 becomes 8.
		disk.setUnitNumber(unit < 7 ? unit : unit + 1);
		// Sizes arrive in MB: 9 MB becomes 9216 KB.
		disk.setCapacityInKB(sizeMb * 1024);
		disk.setBacking(rdmDevice == null ? flat : rdm);
		return change(disk, add, create);
	}

	public CreateVMInfo createVM(String vmName, String so, int memory, String pathPlusListOfDisks,
			String pathPlusListOfRdmDisks, String pathListOfRdmDisks, long hardDiskSizeMb,
			String vmdkBalancedConventionalAllocation) throws Exception {
		// Balanced: the datastore with the most free space; conventional: the first.
		Datastore datastore = null;
		// Balanced replaces the choice only on strictly more free space, so a tie keeps the
		// earlier datastore. With no datastore found, datastore stays null and the store line
		// throws NullPointerException.
		for (ManagedEntity entity : navigator.searchManagedEntities("Datastore")) {
			if (datastore == null || vmdkBalancedConventionalAllocation.equals("balanced")
					&& ((Datastore) entity).getSummary().getFreeSpace() > datastore.getSummary().getFreeSpace()) {
				datastore = (Datastore) entity;
			}
		}
		String store = "[" + datastore.getName() + "]";
		VirtualLsiLogicController controller = new VirtualLsiLogicController();
		controller.setKey(1000);
		controller.setSharedBus(VirtualSCSISharing.noSharing);
		// The controller comes first, so devices.size() - 1 counts the disks added so far and
		// numbers the units 0, 1, 2 and on.
		List<VirtualDeviceConfigSpec> devices = new ArrayList<>(List.of(change(controller, add, null)));
		for (String name : split(pathPlusListOfDisks)) {
			devices.add(newDisk(store + " " + vmName + "/" + name, hardDiskSizeMb, 1000, devices.size() - 1, null));
		}
		String[] rdmDisks = split(pathPlusListOfRdmDisks);
		for (int i = 0; i < rdmDisks.length; i++) {
			// The i-th RDM name pairs with the i-th device path, so pathListOfRdmDisks needs at
			// least as many entries. Example: flat disks "a;b" take units 0 and 1, and RDM "r" on
			// /dev/sdb takes unit 2.
			devices.add(newDisk(store + " " + vmName + "/" + rdmDisks[i], 0, 1000, devices.size() - 1, split(pathListOfRdmDisks)[i]));
		}
		VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
		spec.setName(vmName);
		spec.setGuestId(so);
		// Memory is given in GB: 1 becomes 1024 MB.
		spec.setMemoryMB(memory * 1024L);
		spec.setFiles(new VirtualMachineFileInfo());
		// Only the bracketed datastore is given, so the server chooses the folder and the .vmx
		// name.
		spec.getFiles().setVmPathName(store);
		spec.setDeviceChange(devices.toArray(new VirtualDeviceConfigSpec[0]));
		// Uses the first datacenter's VM folder and the first resource pool that the searches
		// return.
		Folder vmFolder = ((Datacenter) navigator.searchManagedEntities("Datacenter")[0]).getVmFolder();
		waitFor(vmFolder.createVM_Task(spec, (ResourcePool) navigator.searchManagedEntities("ResourcePool")[0], null));
		// Looks the machine up again by name to read the path the server chose.
		return info(findVM(vmName));
	}

	public InfoSnapshot createSnapshot(String vmName, String snapName, boolean memory) throws Exception {
		VirtualMachine vm = findVM(vmName);
		waitFor(vm.createSnapshot_Task(snapName, null, memory, false));
		return new InfoSnapshot(snapName, info(vm).getDataStoreName());
	}

	/**
	 * Breadth-first walk: the list grows with each node's children while the loop runs over it, so
	 * the first snapshot with a matching name wins. A machine with no snapshots has null info and
	 * reaches the throw.
	 */
	private VirtualMachineSnapshot findSnapshot(String vmName, String snapName) throws Exception {
		VirtualMachine vm = findVM(vmName);
		VirtualMachineSnapshotInfo info = vm.getSnapshot();
		List<VirtualMachineSnapshotTree> trees = new ArrayList<>();
		if (info != null) {
			trees.addAll(List.of(info.getRootSnapshotList()));
		}
		for (int i = 0; i < trees.size(); i++) {
			if (trees.get(i).getName().equals(snapName)) {
				return new VirtualMachineSnapshot(vm.getServerConnection(), trees.get(i).getSnapshot());
			}
			if (trees.get(i).getChildSnapshotList() != null) {
				trees.addAll(List.of(trees.get(i).getChildSnapshotList()));
			}
		}
		throw new EVSphere("Snapshot " + snapName + " não encontrado");
	}

	public void deleteSnapShot(String vmName, String snapName) throws Exception {
		// The false argument is removeChildren, so child snapshots are kept.
		waitFor(findSnapshot(vmName, snapName).removeSnapshot_Task(false));
	}

	public void revertSnapShot(String vmName, String snapName) throws Exception {
		// A null host lets the server choose where the reverted machine runs.
		waitFor(findSnapshot(vmName, snapName).revertToSnapshot_Task(null));
	}

	public void createInfoVMs(String path) throws Exception {
		// Replaces any existing file, and writes one line per machine in the form
		// "name;datastore;folder".
		try (PrintWriter writer = new PrintWriter(path, "UTF-8")) {
			for (ManagedEntity entity : navigator.searchManagedEntities("VirtualMachine")) {
				CreateVMInfo info = info((VirtualMachine) entity);
				writer.println(info.getVmName() + ";" + info.getDataStoreName() + ";" + info.getFolderName());
			}
		}
	}

	public void reInstallDisks(String vmName, String pathListDisks, String listSizeDisks) throws Exception {
		VirtualMachine vm = findVM(vmName);
		List<VirtualDeviceConfigSpec> devices = new ArrayList<>();
		int controllerKey = 0;
		// The last SCSI controller seen supplies the key, which stays 0 if there is none. Every
		// existing disk is removed with its files destroyed.
		for (VirtualDevice device : vm.getConfig().getHardware().getDevice()) {
			if (device instanceof VirtualSCSIController) {
				controllerKey = device.getKey();
			} else if (device instanceof VirtualDisk) {
				devices.add(change(device, remove, destroy));
			}
		}
		String[] paths = split(pathListDisks);
		for (int i = 0; i < paths.length; i++) {
			// Paths are used as given, such as "[ds1] a", and the i-th size in MB comes from
			// listSizeDisks, with units numbered from 0.
			devices.add(newDisk(paths[i], Long.parseLong(split(listSizeDisks)[i]), controllerKey, i, null));
		}
		VirtualMachineConfigSpec spec = new VirtualMachineConfigSpec();
		spec.setDeviceChange(devices.toArray(new VirtualDeviceConfigSpec[0]));
		waitFor(vm.reconfigVM_Task(spec));
	}
}
