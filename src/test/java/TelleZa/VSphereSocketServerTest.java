package TelleZa;

import static org.junit.Assert.*;

import Main.Main_2;
import java.io.*;
import java.net.Socket;
import java.nio.file.*;
import org.junit.*;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VSphereSocketServerTest {

	static Process standIn;
	static Thread program = new Thread(() -> Main_2.main(new String[] { "target/ready" }));
	static Socket client;

	@BeforeClass
	public static void start() throws Exception {
		standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/VSphereStandIn.java", "18443", "ds1:1", "ds2:5").start();
		standIn.getInputStream().read();
		// A file left by an earlier run would end the wait loop too early.
		new File("target/ready").delete();
		program.start();
		while (!new File("target/ready").exists()) {
			Thread.sleep(50);
		}
		client = new Socket("127.0.0.1", 7000);
	}

	static String send(String message) throws IOException {
		new DataOutputStream(client.getOutputStream()).writeUTF(message);
		return new DataInputStream(client.getInputStream()).readUTF();
	}

	@Test
	public void a_shortMessageUnknownCommandConnect() throws Exception {
		Main_2.main(new String[0]);
		// No reply is read for this bare command, so the next assertion holds only if the server
		// sends none for it.
		new DataOutputStream(client.getOutputStream()).writeUTF("9");
		assertTrue(send("1000|127.0.0.1:1|u|p").startsWith("0|3|Erro ao estabelecer"));
		assertEquals("0|2", send("9|x"));
		assertEquals("0|0", send("1000|127.0.0.1:18443|u|p"));
	}

	@Test
	public void b_createVM() throws Exception {
		// Balanced picks ds2 because 5 GB is more free space than 1 GB, while conventional below
		// keeps ds1, the first datastore.
		assertEquals("0|0||ds2|vm1|vm1", send("1003|vm1|g|1|a;b|r|/dev/sdb|9|balanced"));
		assertEquals("0|0||ds1|vm2|vm2", send("1003|vm2|g|1|a|||9|conventional"));
		assertTrue(send("1003|vm1|g|1||||9|balanced").endsWith("vm1 motivo =The name 'vm1' already exists."));
	}

	@Test
	public void c_snapshots() throws Exception {
		assertEquals("0|0||s1|ds2", send("1004|vm1|s1|false"));
		assertEquals("0|0", send("1006|vm1|s1"));
		assertEquals("0|0", send("1005|vm1|s1"));
		// The snapshot was just deleted, so a second delete fails.
		assertTrue(send("1005|vm1|s1").startsWith("0|7|"));
	}

	@Test
	public void d_vmsInfoReInstallDisks() throws Exception {
		assertEquals("0|0", send("1002|target/vms"));
		assertEquals("vm1;ds2;vm1\nvm2;ds1;vm2\n", Files.readString(Paths.get("target/vms")));
		assertEquals("0|0", send("1007|vm1|[ds1] a;[ds1] b|5;6"));
		assertTrue(send("1007|vm3|a|1").startsWith("0|9|"));
	}

	@Test(timeout = 5000)
	public void e_disconnectEndsProgram() throws Exception {
		assertEquals("0|0", send("1001"));
		// Returns once the program ends after command 1001, and the 5000 ms timeout fails the test
		// otherwise.
		program.join();
		standIn.destroy();
	}
}
