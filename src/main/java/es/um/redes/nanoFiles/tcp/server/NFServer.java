package es.um.redes.nanoFiles.tcp.server;

import es.um.redes.nanoFiles.application.NanoFiles;
import es.um.redes.nanoFiles.tcp.message.PeerMessage;
import es.um.redes.nanoFiles.tcp.message.PeerMessageOps;
import es.um.redes.nanoFiles.util.FileInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;

public class NFServer {
	/** Puerto fijo del servidor en el modo de prueba TCP */
	public static final int TEST_PORT = 10000;
	private ServerSocket serverSocket;
	/** Carpeta compartida que se sirve */
	private String sharedFolder;

	/**
	 * Abre el socket del servidor en un puerto libre, o en TEST_PORT en modo de prueba
	 */
	public NFServer() throws IOException {
		sharedFolder = NanoFiles.sharedDirname;
		serverSocket = new ServerSocket(NanoFiles.testModeTCP ? TEST_PORT : 0);
	}

	/**
	 * Prueba: atiende a un solo cliente mostrando cada mensaje recibido y cierra
	 */
	public void test() {
		System.out.println("NFServer test listening on port " + TEST_PORT);
		try {
			serveFilesToClient(serverSocket.accept(), true);
		} catch (IOException e) {
			System.err.println("SERVER... Comunication exception: " + e.getMessage());
		}
		closeServer();
	}

	/**
	 * Acepta clientes en un hilo propio y atiende cada uno en otro hilo
	 */
	public void startServer() {
		new Thread(() -> {
			while (!serverSocket.isClosed()) {
				try {
					Socket socket = serverSocket.accept();
					new Thread(() -> serveFilesToClient(socket, false)).start();
				} catch (IOException e) {
					// closeServer ha cerrado el socket
				}
			}
		}).start();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public void closeServer() {
		try {
			serverSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Responde a los mensajes del cliente hasta que cierre la conexión
	 */
	private void serveFilesToClient(Socket socket, boolean verbose) {
		try (socket) {
			DataInputStream dis = new DataInputStream(socket.getInputStream());
			DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
			FileInfo[] files = FileInfo.loadFilesFromFolder(sharedFolder);
			while (true) {
				PeerMessage msgIn = PeerMessage.readMessageFromInputStream(dis);
				if (verbose) {
					System.out.println("SERVER... Message received: " + PeerMessageOps.opcodeToOperation(msgIn.getOpcode()));
				}
				switch (msgIn.getOpcode()) {
				case 1: 		// Buscamos el fichero por una subcadena de su nombre
					{
						FileInfo[] found = FileInfo.lookupFilenameSubstring(files, msgIn.getFileName());
						PeerMessage msgOut = new PeerMessage((byte) (found.length == 0 ? 4 : 3));
						if (found.length == 1) {
							msgOut = new PeerMessage((byte) 2, found[0].fileSize, found[0].fileHash);
						}
						msgOut.writeMessageToOutputStream(dos);
						break;
					}
				case 5: 		// Enviamos el chunk pedido del fichero con ese hash
					{
						FileInfo fi = lookupHash(files, msgIn.getFileHash());
						PeerMessage msgOut = new PeerMessage((byte) 4);
						if (fi != null) {
							byte[] chunk = new byte[msgIn.getChunkSize()];
							try (RandomAccessFile raf = new RandomAccessFile(fi.filePath, "r")) {
								raf.seek(msgIn.getFileOffset());
								raf.readFully(chunk);
							}
							msgOut = new PeerMessage((byte) 6);
							msgOut.setChunkSize(chunk.length);
							msgOut.setContenido(chunk);
						}
						msgOut.writeMessageToOutputStream(dos);
						break;
					}
				case 7: 		// Subida: si el fichero no está, lo recibimos en la carpeta compartida
					{
						boolean exists = lookupHash(files, msgIn.getFileHash()) != null;
						for (FileInfo fi : files) {
							exists |= fi.fileName.equals(msgIn.getFileName());
						}
						new PeerMessage((byte) (exists ? 8 : 4)).writeMessageToOutputStream(dos);
						if (!exists) {
							receiveFile(dis, new File(sharedFolder, msgIn.getFileName()), msgIn.getFileSize());
						}
						break;
					}
				default:
					System.err.println("NFServer: unexpected message " + PeerMessageOps.opcodeToOperation(msgIn.getOpcode()));
				}
			}
		} catch (EOFException e) {
			// El cliente ha cerrado la conexión
		} catch (IOException e) {
			System.err.println("SERVER... Comunication exception: " + e.getMessage());
		}
	}

	/**
	 * Escribe en el fichero los chunks subidos hasta completar su tamaño
	 */
	private static void receiveFile(DataInputStream dis, File file, long fileSize) throws IOException {
		try (FileOutputStream fos = new FileOutputStream(file)) {
			for (long received = 0; received < fileSize;) {
				PeerMessage chunk = PeerMessage.readMessageFromInputStream(dis);
				fos.write(chunk.getContenido());
				received += chunk.getChunkSize();
			}
		}
	}

	private static FileInfo lookupHash(FileInfo[] files, String fileHash) {
		for (FileInfo fi : files) {
			if (fi.fileHash.equals(fileHash)) {
				return fi;
			}
		}
		return null;
	}
}
