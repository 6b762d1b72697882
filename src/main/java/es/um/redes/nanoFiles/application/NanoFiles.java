package es.um.redes.nanoFiles.application;

import es.um.redes.nanoFiles.logic.NFController;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class NanoFiles {
	/** Carpeta compartida: nf-shared, o la indicada en la línea de órdenes */
	public static String sharedDirname = "nf-shared";
	/** Modo de prueba TCP (-testtcp server|client) */
	public static boolean testModeTCP = false;

	public static void main(String[] args) throws IOException {
		boolean testTCP = args.length > 0 && args[0].equals("-testtcp");
		int folderArg = testTCP ? 2 : 0;
		if (args.length > folderArg) {
			sharedDirname = args[folderArg];
		}
		// Creamos la carpeta compartida si no existe
		new File(sharedDirname).mkdirs();
		NFController controller = new NFController();
		if (testTCP) {
			testModeTCP = true;
			controller.testTCP(args.length > 1 ? args[1] : "");
			return;
		}
		// Leemos una orden por línea hasta quit o el fin de la entrada
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		boolean running = true;
		while (running) {
			String line = in.readLine();
			running = controller.processCommand(line != null ? line : "quit");
		}
	}
}
