/*
 * Serves vSphere operations over the inherited socket server: processMessage reads a command code
 * from each message, passes it to one handler and sends back the reply that handler filled.
 * Handlers read positional parameters from index 1, call the shared VSphere session, and put a
 * result code first, then an error text on failure or, for some successes, an empty text plus
 * data. The session exists only after a successful connect, so operations that use it fail inside
 * their handler with their own error code when sent before that.
 */
package TelleZa;

import LocalServer.SOSSocketServer;
import LocalServer.SocketMessage;

import java.net.MalformedURLException;
import java.rmi.RemoteException;

public class VSphereSocketServer extends SOSSocketServer {

	private String server;
	private String userName;
	private String password;

	private VSphere vSphere;

	@Override
	protected void processMessage(SocketMessage message) {
		
			// Messages whose text is one character or shorter are dropped without any reply.
			if (message.getMessage().length() > 1) {
				int command = message.getCommand();
				// One response object is passed into the chosen handler, which fills and returns
				// it; an unknown command gets only RESULT_INVALID_COMMAND, with no error text.
				SocketMessage resposta = new SocketMessage(CMD_RESPONSE);
	
				switch (command) {
				case CMD_CONNECT_VSPHERE:
					resposta = processConnectVSphere(message, resposta);
					break;
				case CMD_DISCONNECT_VSPHERE:
					resposta = processDisconnectVSphere(message, resposta);
					break;
				case CMD_GET_VMS_INFO:
					resposta = processGetVMsInfo(message, resposta);
					break;
				case CMD_CREATE_VM:
					resposta = processCreateVM(message, resposta);
					break;
				case CMD_CREATE_SNAPSHOT:
					resposta = processCreateSnapShot(message, resposta);
					break;
				case CMD_DELETE_SNAPSHOT:
					resposta = processDeleteSnapShot(message, resposta);
					break;
				case CMD_REVERT_SNAPSHOT:
					resposta = processRevertSnapShot(message, resposta);
					break;
				case CMD_RE_INSTALL_DISKS:
					resposta = processReInstall(message, resposta);
					break;
				default:
					resposta.addIntParameter(RESULT_INVALID_COMMAND);
				}
	
				sendMessage(resposta);
			}
	}

	private final int CMD_RESPONSE = 0;

	/**
	 * Command codes a client may send, 1000 to 1007, each mapped to one handler in processMessage.
	 */
	private final int CMD_CONNECT_VSPHERE = 1000;
	private final int CMD_DISCONNECT_VSPHERE = 1001;
	private final int CMD_GET_VMS_INFO = 1002;
	private final int CMD_CREATE_VM = 1003;
	private final int CMD_CREATE_SNAPSHOT = 1004;
	private final int CMD_DELETE_SNAPSHOT = 1005;
	private final int CMD_REVERT_SNAPSHOT = 1006;
	private final int CMD_RE_INSTALL_DISKS = 1007;

	/**
	 * Status codes sent as the first int parameter of every reply; 0 is success and each operation
	 * has its own failure code.
	 */
	private final int RESULT_OK = 0;
	private final int RESULT_GENERIC_ERROR = 1;
	private final int RESULT_INVALID_COMMAND = 2;
	private final int RESULT_CONNECT_ERROR = 3;
	private final int RESULT_GET_VMS_INFO_ERROR = 4;
	private final int RESULT_CREATE_VM_ERROR = 5;
	private final int RESULT_CREATE_SNAPSHOT_ERROR = 6;
	private final int RESULT_DELETE_SNAPSHOT_ERROR = 7;
	private final int RESULT_REVERT_SNAPSHOT_ERROR = 8;
	private final int RESULT_RE_INSTALL_DISKS_ERROR = 9;

	/**
	 * Reads eight parameters in the order listed below and, on success, replies with OK, an empty
	 * text, then the datastore, folder and VM name of the created machine.
	 */
	private SocketMessage processCreateVM(SocketMessage message,SocketMessage resposta) {
		
		CreateVMInfo createVmInfo;
		
		String vmName = message.getStringParameter(1);

		try {
			// STRING VMNAME, STRING OPERATINGSYSTEM, INT MEMORYSIZEINGBS, STRING
			// PATHPLUSLISTOFDISKS, STRING PATHPLUSLISTOFRDMDISKS, STRING
			// PATHLISTOFRDMDISKS, LONG HARDDISKSIZEMB, STRING
			// VMDKBALANCEDCONVENTIONALLOCATION
			
			String so = message.getStringParameter(2);
			int memory = message.getIntParameter(3);
			String pathPlusListOfDisks = message.getStringParameter(4);
			String pathPlusListOfRdmDisks = message.getStringParameter(5);
			String pathListOfRdmDisks = message.getStringParameter(6);
			long hardDiskSizeMb = message.getLongParameter(7);
			String vmdkBalancedConventionalAllocation = message.getStringParameter(8);
			
			createVmInfo = vSphere.createVM(vmName, so, memory,
					pathPlusListOfDisks, pathPlusListOfRdmDisks,
					pathListOfRdmDisks, hardDiskSizeMb,
					vmdkBalancedConventionalAllocation);

			resposta.addIntParameter(RESULT_OK);
			resposta.addStringParameter("");
			//STRINGDATASTORE, STRINGFOLDERNAME, STRING VM NAME
			resposta.addStringParameter(createVmInfo.getDataStoreName());
			resposta.addStringParameter(createVmInfo.getFolderName());
			resposta.addStringParameter(createVmInfo.getVmName());
			
		} 
		catch (EVSphere eCreateVM) {
			resposta.addIntParameter(RESULT_CREATE_VM_ERROR);
			resposta.addStringParameter("Erro ao criar a máquina virtual "+vmName+" motivo ="+eCreateVM.getMessage());
		}
		catch (Exception e) {
			resposta.addIntParameter(RESULT_CREATE_VM_ERROR);
			resposta.addStringParameter("Erro ao criar a máquina virtual "+vmName);
		}
		return resposta;
	}

	/**
	 * Reply on success is OK, an empty text, the snapshot name and the datastore name; on failure
	 * the error text is the exception's own message.
	 */
	private SocketMessage processCreateSnapShot(SocketMessage message,
			SocketMessage resposta) {
		
		
		String vmName = message.getStringParameter(1);
		InfoSnapshot info;
		try {
			
			//snapshotName e memory
			String nameSnapshot = message.getStringParameter(2);
			boolean isMemory = message.getBooleanParameter(3);			
			
			info = vSphere.createSnapshot(vmName, nameSnapshot,
					isMemory);
			
			resposta.addIntParameter(RESULT_OK);
			resposta.addStringParameter("");
			
			resposta.addStringParameter(info.getSnapName());
			resposta.addStringParameter(info.getDataStoreName());
			
		} catch (Exception e) {
			resposta.addIntParameter(RESULT_CREATE_SNAPSHOT_ERROR);
			resposta.addStringParameter(e.getMessage());
		}
		return resposta;
	}

	/**
	 * Stores the three credentials before connecting, so they are overwritten even when the
	 * connection fails; a failed attempt leaves any earlier session in vSphere in place.
	 */
	private SocketMessage processConnectVSphere(SocketMessage message,
			SocketMessage resposta) {
		
		server = message.getStringParameter(1);
		userName = message.getStringParameter(2);
		password = message.getStringParameter(3);

		try {

			vSphere = new VSphere(server, userName, password);
			// Success replies with the status code alone, without the empty text the create
			// handlers add.
			resposta.addIntParameter(RESULT_OK);

		} catch (RemoteException | MalformedURLException e) {
			// Only these two exception types are caught; anything else thrown by the constructor
			// leaves processMessage and no reply is sent.
			resposta.addIntParameter(RESULT_CONNECT_ERROR);
			resposta.addStringParameter("Erro ao estabelecer conexão com o servidor "+server+".\n"
					+"Verifique:\n"+ "Se IP/Name, usuário e senha estão corretos.");
		}

		return resposta;
	}

	private SocketMessage processDeleteSnapShot(SocketMessage message,
			SocketMessage resposta) {

		String vmName = message.getStringParameter(1);
		String snapName = message.getStringParameter(2);
		
		try {
			vSphere.deleteSnapShot(vmName, snapName);
			resposta.addIntParameter(RESULT_OK);
		} catch (Exception e) {
			resposta.addIntParameter(RESULT_DELETE_SNAPSHOT_ERROR);
			resposta.addStringParameter("Erro ao remover snapshot "+snapName+" da máquina virtual "+vmName);
		}
		return resposta;
	}

	private SocketMessage processDisconnectVSphere(SocketMessage message,
			SocketMessage resposta) {

		// Sets the quitRun flag inherited from the base server and still replies OK; no session
		// call is made here.
		quitRun = true;
		resposta.addIntParameter(RESULT_OK);
		return resposta;
	}

	private SocketMessage processGetVMsInfo(SocketMessage message,
			SocketMessage resposta) {

		try {
			// Only the status reaches the client; whatever createInfoVMs produces is not added to
			// the reply.
			vSphere.createInfoVMs(message.getStringParameter(1));
			resposta.addIntParameter(RESULT_OK);
		} catch (Exception e) {
			resposta.addIntParameter(RESULT_GET_VMS_INFO_ERROR);
			resposta.addStringParameter("Erro ao obter as informações sobre as máquinas virtuais");
		}

		return resposta;
	}

	private SocketMessage processReInstall(SocketMessage message,
			SocketMessage resposta) {

		String vmName = message.getStringParameter(1);
		String pathListDisks = message.getStringParameter(2);
		String listSizeDisks = message.getStringParameter(3);
		
		try {
					
			vSphere.reInstallDisks(vmName, pathListDisks, listSizeDisks);
			resposta.addIntParameter(RESULT_OK);
			
		} catch (Exception e) {
			resposta.addIntParameter(RESULT_RE_INSTALL_DISKS_ERROR);
			resposta.addStringParameter("Erro ao reinstalar os discos da maquina "+vmName);
		}
		return resposta;
	}

	private SocketMessage processRevertSnapShot(SocketMessage message,
			SocketMessage resposta) {

		String vmName= message.getStringParameter(1);
		String snapName = message.getStringParameter(2);
		
		try {
			vSphere.revertSnapShot(vmName, snapName);
			resposta.addIntParameter(RESULT_OK);
		} catch (Exception e) {
			resposta.addIntParameter(RESULT_REVERT_SNAPSHOT_ERROR);
			resposta.addStringParameter("Erro ao reverter o snapshot "+snapName+" da máquina virtual "+vmName);
		}
		return resposta;
	}
}
