package LocalServer;

import Main.Main_2;

import java.io.*;
import java.net.*;

/** Serves one local client, messages framed by writeUTF/readUTF, until quitRun is set. */
public abstract class SOSSocketServer {

	public static final int PORT = 7000;

	protected boolean quitRun;

	private DataOutputStream out;

	public SOSSocketServer() {
		try (ServerSocket server = new ServerSocket(PORT, 1, InetAddress.getLoopbackAddress())) {
			// The client waits for this file before it connects.
			new File(Main_2.fileName).createNewFile();
			try (Socket client = server.accept()) {
				DataInputStream in = new DataInputStream(client.getInputStream());
				out = new DataOutputStream(client.getOutputStream());
				while (!quitRun) {
					processMessage(new SocketMessage(in.readUTF()));
				}
			}
		} catch (IOException e) {
			// The client went away.
		}
	}

	protected abstract void processMessage(SocketMessage message);

	protected void sendMessage(SocketMessage message) {
		try {
			out.writeUTF(message.getMessage());
		} catch (IOException e) {
		}
	}
}
