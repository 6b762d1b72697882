/*
 * End-to-end tests that start real NFServer instances on temporary folders and drive NFController
 * and NFControllerLogicP2P against them over localhost. NanoFiles.sharedDirname is static and
 * shared: each server captures it in its constructor, so a test sets it per server and then
 * repoints it to the client's folder. Servers are recorded and closed after each test.
 */
package es.um.redes.nanoFiles.logic;

import static org.junit.jupiter.api.Assertions.*;

import es.um.redes.nanoFiles.application.NanoFiles;
import es.um.redes.nanoFiles.tcp.message.PeerMessage;
import es.um.redes.nanoFiles.tcp.server.NFServer;
import es.um.redes.nanoFiles.util.FileDigest;
import es.um.redes.nanoFiles.util.FileInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class NFControllerTest {
	/**
	 * JUnit gives each test a fresh temporary directory.
	 */
	@TempDir
	Path tmp;
	/**
	 * Servers started by serve, closed in closeServers so their accept threads stop.
	 */
	private final List<NFServer> servers = new ArrayList<>();

	/** Arranca un servidor sobre una carpeta compartida con los ficheros dados (nombre, contenido) */
	private InetSocketAddress serve(String folder, Object... files) throws IOException {
		Path dir = Files.createDirectories(tmp.resolve(folder));
		for (int i = 0; i < files.length; i += 2) {
			Files.write(dir.resolve((String) files[i]), (byte[]) files[i + 1]);
		}
		// NFServer reads this in its constructor, so it must be set before new NFServer.
		NanoFiles.sharedDirname = dir.toString();
		NFServer server = new NFServer();
		server.startServer();
		servers.add(server);
		// Outside test mode the server binds port 0, so the real port comes from getPort.
		return new InetSocketAddress("localhost", server.getPort());
	}

	private static byte[] randomBytes(int size) {
		byte[] data = new byte[size];
		// Seeding with the size makes the bytes repeatable for a given size.
		new Random(size).nextBytes(data);
		return data;
	}

	@AfterEach
	void closeServers() {
		// Closing the socket makes accept throw and the accept loop see isClosed and end.
		servers.forEach(NFServer::closeServer);
	}

	@Test
	void downloadTypedFromTwoServers() throws IOException {
		// 10 * 1024 + 7 = 10247 bytes.
		byte[] data = randomBytes(10 * 1024 + 7);
		InetSocketAddress a = serve("a", "vídeo.bin", data);
		InetSocketAddress b = serve("b", "vídeo.bin", data);
		// Both servers already captured their folders; the downloaded copy goes into c.
		NanoFiles.sharedDirname = Files.createDirectories(tmp.resolve("c")).toString();
		// Typed through processCommand so host:port parsing is exercised; "víd" checks non-ASCII
		// substring matching.
		new NFController().processCommand("download víd copia.bin localhost:" + a.getPort() + " localhost:" + b.getPort());
		assertArrayEquals(data, Files.readAllBytes(tmp.resolve("c/copia.bin")));
	}

	@Test
	@Timeout(20)
	void uploadTypedThenRefusedTwice() throws Exception {
		InetSocketAddress server = serve("server");
		Path local = Files.createDirectories(tmp.resolve("client"));
		Files.write(local.resolve("notas.txt"), randomBytes(3000));
		NanoFiles.sharedDirname = local.toString();
		// "nota" matches only notas.txt in the client folder.
		new NFController().processCommand("upload nota localhost " + server.getPort());
		Path uploaded = tmp.resolve("server/notas.txt");
		// La subida no espera confirmación: esperamos a que el servidor termine de escribir
		while (!Files.exists(uploaded) || Files.size(uploaded) < 3000) {
			Thread.sleep(10);
		}
		assertEquals(FileDigest.computeFileChecksumString(local.resolve("notas.txt").toString()),
				FileDigest.computeFileChecksumString(uploaded.toString()));
		FileInfo fi = FileInfo.loadFilesFromFolder(local.toString())[0];
		// A new connection makes the server reload its folder, so the uploaded name and hash are
		// now present and the request is refused.
		assertFalse(new NFControllerLogicP2P().uploadFileToServer(fi, "localhost", "" + server.getPort()));
	}

	@Test
	@Timeout(20)
	void tcpTestServerAndClientPair() throws Exception {
		Path dir = Files.createDirectories(tmp.resolve("test"));
		Path file = Files.write(dir.resolve("ANEXO I definitivo.docx"), randomBytes(2000));
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Captures stdout so the test can wait for the server's listening line and check the
		// client's output.
		System.setOut(new PrintStream(out, true));
		try {
			// Folder comes third after -testtcp server; the server binds TEST_PORT in its
			// constructor.
			Thread server = new Thread(() -> assertDoesNotThrow(
					() -> NanoFiles.main(new String[] { "-testtcp", "server", dir.toString() })));
			server.start();
			// The socket is already bound when "listening" is printed, so the client can connect.
			while (!out.toString().contains("listening")) {
				Thread.sleep(10);
			}
			NanoFiles.main(new String[] { "-testtcp", "client" });
			server.join(5000);
		} finally {
			System.setOut(stdout);
			// main set testModeTCP; leaving it true would make later servers bind the fixed
			// TEST_PORT.
			NanoFiles.testModeTCP = false;
		}
		assertTrue(out.toString().contains("File size: 2000"), out.toString());
		assertTrue(out.toString().contains("File hash: " + FileDigest.computeFileChecksumString(file.toString())));
	}

	@Test
	void serverStartsAgainAfterStop() {
		NanoFiles.sharedDirname = tmp.toString();
		NFControllerLogicP2P logic = new NFControllerLogicP2P();
		assertTrue(logic.startFileServer());
		logic.stopFileServer();
		// A second start after stop must succeed again.
		assertTrue(logic.startFileServer());
		logic.stopFileServer();
	}

	@Test
	void downloadRefusedWhenLocalFileExistsOrCannotBeCreated() throws IOException {
		InetSocketAddress a = serve("a", "video.bin", randomBytes(100));
		// A one-byte file already sits at the target; the download must refuse and leave it
		// unchanged.
		Path local = Files.write(tmp.resolve("video.bin"), new byte[] { 1 });
		NFControllerLogicP2P logic = new NFControllerLogicP2P();
		assertFalse(logic.downloadFileFromServers(new InetSocketAddress[] { a }, "video", local.toString()));
		assertArrayEquals(new byte[] { 1 }, Files.readAllBytes(local));
		// Parent folder "no" does not exist, so the local file cannot be created.
		assertFalse(logic.downloadFileFromServers(new InetSocketAddress[] { a }, "video", tmp.resolve("no/video.bin").toString()));
	}

	@Test
	void downloadFailsWithoutExactlyOneMatch() throws IOException {
		InetSocketAddress a = serve("a", "uno.txt", randomBytes(10), "dos.txt", randomBytes(20));
		NFControllerLogicP2P logic = new NFControllerLogicP2P();
		Path local = tmp.resolve("local.txt");
		// "nada" matches no file and ".txt" matches both, so each reply differs from FILE_FOUND
		// and no local file is made.
		assertFalse(logic.downloadFileFromServers(new InetSocketAddress[] { a }, "nada", local.toString()));
		assertFalse(logic.downloadFileFromServers(new InetSocketAddress[] { a }, ".txt", local.toString()));
		assertFalse(Files.exists(local));
	}

	@Test
	void downloadAfterAmbiguousOneSucceeds() throws IOException {
		InetSocketAddress a = serve("a", "doc.txt", randomBytes(3000));
		InetSocketAddress b = serve("b", "doc.txt", randomBytes(4000));
		NFControllerLogicP2P logic = new NFControllerLogicP2P();
		// Both servers hold doc.txt with different contents (3000 and 4000 bytes), so together
		// they fail while a alone succeeds.
		assertFalse(logic.downloadFileFromServers(new InetSocketAddress[] { a, b }, "doc", tmp.resolve("x").toString()));
		assertTrue(logic.downloadFileFromServers(new InetSocketAddress[] { a }, "doc", tmp.resolve("y").toString()));
	}

	@Test
	void downloadSkipsServerWithoutFile() throws IOException {
		byte[] data = randomBytes(5000);
		InetSocketAddress a = serve("a");
		InetSocketAddress b = serve("b", "doc.txt", data);
		Path local = tmp.resolve("local.txt");
		// Server a has an empty folder; the whole file must still come from b.
		assertTrue(new NFControllerLogicP2P().downloadFileFromServers(new InetSocketAddress[] { a, b }, "doc", local.toString()));
		assertArrayEquals(data, Files.readAllBytes(local));
	}

	@Test
	void malformedMessagesRefused() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bytes);
		// A CHUNK opcode, an int length of 2000 and 2000 bytes, which the reader must reject.
		dos.writeByte(6);
		dos.writeInt(2000);
		dos.write(new byte[2000]);
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		assertThrows(IOException.class, () -> PeerMessage.readMessageFromInputStream(dis));
		// Un código de operación desconocido
		DataInputStream unknown = new DataInputStream(new ByteArrayInputStream(new byte[] { 0 }));
		assertThrows(IOException.class, () -> PeerMessage.readMessageFromInputStream(unknown));
	}
}
