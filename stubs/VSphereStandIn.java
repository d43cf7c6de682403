/*
 * A plain stand-in for a vSphere server: it answers over HTTPS the vim25 calls that
 * TelleZa.VSphere makes. Run: java stubs/VSphereStandIn.java PORT DATASTORE:FREEGB...
 */
import com.sun.net.httpserver.*;

import java.net.*;
import java.util.*;
import java.util.regex.*;
import javax.net.ssl.SSLContext;

public class VSphereStandIn {

	// "object property" to the ready <val> XML; an object is "Type-number".
	static Map<String, String> props = new LinkedHashMap<>();
	static int count;

	public static void main(String[] args) throws Exception {
		// An earlier run's key serves too.
		String keys = System.getProperty("java.io.tmpdir") + "/vsphere-stand-in.p12";
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
				"-dname", "CN=localhost", "-keystore", keys, "-storepass", "standin").start().waitFor();
		System.setProperty("javax.net.ssl.keyStore", keys);
		System.setProperty("javax.net.ssl.keyStorePassword", "standin");
		add("Datacenter", "name", text("Datacenter"));
		props.put("Datacenter-1 vmFolder", "<val type=\"Folder\" xsi:type=\"ManagedObjectReference\">group-v3</val>");
		add("ResourcePool", "name", text("Resources"));
		for (int i = 1; i < args.length; i++) {
			String[] store = args[i].split(":");
			String id = add("Datastore", "name", text(store[0]));
			props.put(id + " summary", val("DatastoreSummary", "<freeSpace>" + Long.parseLong(store[1]) * 1024 * 1024 * 1024 + "</freeSpace>"));
		}
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/sdk", exchange -> {
			String request = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			byte[] bytes = (request.substring(0, request.indexOf("<soapenv:Body>") + 14) + answer(request) + "</soapenv:Body></soapenv:Envelope>")
					.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		System.out.println("vSphere stand-in at https://127.0.0.1:" + args[0] + "/sdk");
	}

	static String add(String type, String property, String val) {
		String id = type + "-" + ++count;
		props.put(id + " " + property, val);
		return id;
	}

	static String val(String type, String content) {
		return "<val xsi:type=\"" + type + "\">" + content + "</val>";
	}

	static String text(String text) {
		return val("xsd:string", text);
	}

	static String find(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		return m.find() ? m.group(1) : null;
	}

	static String answer(String request) {
		String method = find("<soapenv:Body><(\\w+)", request);
		String self = find("<_this type=\"\\w+\">([^<]+)", request);
		String name = find("<name>([^<]+)</name>", request);
		// Any other method, such as Login, gets an empty response, so every user name and password
		// is accepted here, unlike vSphere, which refuses wrong credentials.
		String out = "";
		if (method.equals("RetrieveServiceContent")) {
			out = "<returnval><rootFolder type=\"Folder\">group-d1</rootFolder><propertyCollector type=\"PropertyCollector\">"
					+ "propertyCollector</propertyCollector><about><apiVersion>5.1</apiVersion></about><sessionManager type=\"SessionManager\">sessionManager</sessionManager></returnval>";
		} else if (method.equals("RetrieveProperties")) {
			// A traversal asks for all objects of the type.
			String type = find("<type>(\\w+)</type>", request);
			for (String id : props.keySet().stream().map(key -> key.split(" ")[0]).distinct().filter(id -> request.contains("<selectSet")
					? id.startsWith(type + "-") : request.contains(">" + id + "</obj>")).toList()) {
				out += "<returnval><obj type=\"" + type + "\">" + id + "</obj>";
				Matcher path = Pattern.compile("<pathSet>([^<]+)</pathSet>").matcher(request);
				while (path.find()) {
					String val = props.get(id + " " + path.group(1));
					out += val == null ? "" : "<propSet><name>" + path.group(1) + "</name>" + val + "</propSet>";
				}
				out += "</returnval>";
			}
		} else if (method.endsWith("_Task")) {
			String error = null;
			if (method.equals("CreateVM_Task")) {
				if (props.keySet().stream().anyMatch(key -> key.startsWith("VirtualMachine-") && props.get(key).equals(text(name)))) {
					error = "The name '" + name + "' already exists.";
				} else {
					self = add("VirtualMachine", "name", text(name));
					props.put(self + " config", val("VirtualMachineConfigInfo", "<name>" + name + "</name><files><vmPathName>"
							+ find("<vmPathName>([^<]+)", request) + " " + name + "/" + name + ".vmx</vmPathName></files><hardware></hardware>"));
				}
			} else if (method.equals("CreateSnapshot_Task")) {
				props.put(self + " snapshot", props.getOrDefault(self + " snapshot", val("VirtualMachineSnapshotInfo", "")).replace("</val>",
						"<rootSnapshotList><snapshot type=\"VirtualMachineSnapshot\">snapshot-" + ++count + "</snapshot><name>"
						+ name + "</name></rootSnapshotList></val>"));
			} else if (method.endsWith("Snapshot_Task") && !props.toString().contains(">" + self + "</snapshot>")) {
				// RevertToSnapshot_Task is only checked for the snapshot's existence and changes
				// no state here, unlike vSphere, which returns the machine to that snapshot.
				error = "Snapshot " + self + " not found";
			} else if (method.equals("RemoveSnapshot_Task")) {
				String tree = "<rootSnapshotList><snapshot[^>]*>" + self + "</snapshot>.*?</rootSnapshotList>";
				props.replaceAll((key, val) -> val.replaceAll(tree, ""));
			}
			// Devices are removed by key, new ones kept as received.
			Matcher change = Pattern.compile("<deviceChange><operation>(\\w+)</operation>.*?(<device .*?</device>)</deviceChange>").matcher(request);
			while (error == null && change.find()) {
				String config = props.get(self + " config");
				props.put(self + " config", change.group(1).equals("add") ? config.replace("</hardware>", change.group(2) + "</hardware>")
						: config.replaceAll("<device [^>]*><key[^>]*>" + find("<key[^>]*>([^<]+)", change.group(2)) + "</key>.*?</device>", ""));
			}
			// Every task is reported as already finished, with success or error, while vSphere can
			// report a task as queued or running first.
			out = "<returnval type=\"Task\">" + add("Task", "info", val("TaskInfo", error == null ? "<state>success</state>"
					: "<state>error</state><error><localizedMessage>" + error + "</localizedMessage></error>")) + "</returnval>";
		}
		return "<" + method + "Response xmlns=\"urn:vim25\">" + out + "</" + method + "Response>";
	}
}
