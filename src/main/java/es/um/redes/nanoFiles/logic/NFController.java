/*
 * Turns one typed command line into calls on the peer-to-peer logic held in controllerPeer.
 * processCommand splits the line into words and dispatches on the first word. It returns false
 * only for quit, which ends the caller's read loop. testTCP picks the server or client test mode
 * from the word given after -testtcp.
 */
package es.um.redes.nanoFiles.logic;

import es.um.redes.nanoFiles.application.NanoFiles;
import es.um.redes.nanoFiles.util.FileInfo;

import java.io.File;
import java.net.InetSocketAddress;

/**
 * Traduce las órdenes tecleadas a llamadas a la parte peer-to-peer del controlador
 */
public class NFController {
	private static final String USAGE = "Commands: serve | download <name-substring> <local-name> <host:port> [<host:port> ...]"
			+ " | upload <name-substring> <host> <port> | quit";
	private NFControllerLogicP2P controllerPeer = new NFControllerLogicP2P();

	/**
	 * Ejecuta una orden
	 * @param line
	 * @return false si la orden es quit
	 */
	public boolean processCommand(String line) {
		// Trimming first keeps leading spaces from giving an empty first word; an empty line still
		// yields [""], which falls to default and prints the usage text.
		String[] args = line.trim().split("\\s+");
		switch (args[0]) {
		case "serve":
			controllerPeer.startFileServer();
			break;
		case "download":
			{
				if (args.length < 4) {
					System.out.println(USAGE);
					break;
				}
				// Every word from the fourth on is one server, so "download a b h1:1 h2:2" gives
				// two addresses.
				InetSocketAddress[] servers = new InetSocketAddress[args.length - 3];
				for (int i = 3; i < args.length; i++) {
					// The last colon splits host from port, e.g. "localhost:10000" gives host
					// "localhost" and port 10000.
					int colon = args[i].lastIndexOf(':');
					servers[i - 3] = new InetSocketAddress(args[i].substring(0, colon), Integer.parseInt(args[i].substring(colon + 1)));
				}
				// The local name is placed inside the shared folder, e.g. "copia.bin" becomes
				// "nf-shared/copia.bin" with the default folder.
				controllerPeer.downloadFileFromServers(servers, args[1], new File(NanoFiles.sharedDirname, args[2]).getPath());
				break;
			}
		case "upload":
			{
				if (args.length < 4) {
					System.out.println(USAGE);
					break;
				}
				// The shared folder is read and hashed again on each upload, so files added since
				// startup are found; exactly one match is required.
				FileInfo[] found = FileInfo.lookupFilenameSubstring(FileInfo.loadFilesFromFolder(NanoFiles.sharedDirname), args[1]);
				if (found.length != 1) {
					System.err.println((found.length == 0 ? "No shared file" : "Several shared files") + " match " + args[1]);
					break;
				}
				boolean uploaded = controllerPeer.uploadFileToServer(found[0], args[2], args[3]);
				System.out.println(uploaded ? "File " + found[0].fileName + " uploaded" : "Upload failed");
				break;
			}
		case "quit":
			// The server is stopped only when one is running.
			if (controllerPeer.serving()) {
				controllerPeer.stopFileServer();
			}
			return false;
		default:
			System.out.println(USAGE);
		}
		return true;
	}

	/**
	 * Modos de prueba TCP
	 * @param mode server o client
	 */
	public void testTCP(String mode) {
		if (mode.equals("server")) {
			controllerPeer.testTCPServer();
		} else if (mode.equals("client")) {
			controllerPeer.testTCPClient();
		} else {
			System.out.println("Usage: -testtcp server [shared-folder] | -testtcp client");
		}
	}
}
