/*
 * Opens an append-mode log writer for logVsphere.txt in the directory of the given path, records
 * that path in the shared fileName field, constructs the vSphere socket server and finally closes
 * the writer.
 */
package Main;

import TelleZa.VSphereSocketServer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class Main_2 {
	
	static String nameLog = "logVsphere.txt";
	static File file;
	static String pasta;
	static Writer output;
	
	public static String fileName = "serverready.txt";

	public static void main(String[] args) {
		// The first argument, if given, is a file path; the log file is created in that file's parent
		// directory.
		File fileReceiver = new File(args.length > 0 ? args[0] : fileName);
		
		// getParent returns null for a bare name such as the default, and new File(null, nameLog)
		// then resolves against the working directory.
		String path = fileReceiver.getParent();
		
		file = new File(path,nameLog);

		try {
			
			output = new BufferedWriter(new FileWriter(file, true));
			
		} catch (IOException e1) {
			
		}
		
		if(!file.exists()){
			try {
				file.createNewFile();
			} catch (IOException e) {

			}
		}
		
		if (args.length > 0) {
			
			fileName = args[0];
		}

		new VSphereSocketServer();
		
		try {
			if (output != null) output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
}
