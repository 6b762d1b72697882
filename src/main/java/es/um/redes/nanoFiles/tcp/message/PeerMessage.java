package es.um.redes.nanoFiles.tcp.message;

import es.um.redes.nanoFiles.tcp.client.NFConnector;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PeerMessage {
	/** Size of a file hash stored as a hexadecimal string: 40 characters, one per
	 * hexadecimal digit */
	public static final byte HASH_LENGTH = 40;
	private byte opcode;
	private long fileSize;
	private int chunkSize;

	private String fileHash;
	private byte longFileName;
	private String fileName;
	private byte[] contenido;
	private long fileOffset;
	
	public PeerMessage() {
		this.opcode = 0;
	}
	
	public PeerMessage(byte op) {
		this.opcode = op;
	}

	public PeerMessage(byte op, long fileSize, String fileHash) {
		this.opcode = op;
		this.fileSize = fileSize;
		this.fileHash = fileHash;
	}
	
	public PeerMessage(byte op, byte longFileName, String fileName) {
		this.opcode = op;
		this.longFileName = longFileName;
		this.fileName = fileName;
	}

	public byte getOpcode() {
		return opcode;
	}
	
	// GETTERS y SETTERS
	public long getFileSize() {
		return fileSize;
	}

	public byte[] getContenido() {
		return contenido;
	}
	public String getFileHash() {
		return fileHash;
	}
	public byte getLongFileName() {
		return longFileName;
	}

	public String getFileName() {
		return fileName;
	}

	public int getChunkSize() {
		return chunkSize;
	}
	public long getFileOffset() {
		return fileOffset;
	}
	public void setFileSize(long sizeOfFile) {
		if(opcode != 2 && opcode != 7){
			 throw new RuntimeException("PeerMessage: setFileSize called for message of unexpected to "+
						PeerMessageOps.opcodeToOperation(opcode) + ")");
		}
		this.fileSize = sizeOfFile;
	}
	public void setFileHash(String hashOfFile) {
		if(opcode != 2 && opcode != 5 && opcode != 7){
			 throw new RuntimeException("PeerMessage: setFileSize called for message of unexpected to "+
						PeerMessageOps.opcodeToOperation(opcode) + ")");
		}
		this.fileHash = hashOfFile;
	}
	public void setLongFileName(byte longFileName) {
		if(opcode != 1 && opcode != 7){
			 throw new RuntimeException("PeerMessage: setFileSize called for message of unexpected to "+
						PeerMessageOps.opcodeToOperation(opcode) + ")");
		}
		this.longFileName = longFileName;
	}
	
	public void setFileName(String fileName) {
		if(opcode != 1 && opcode != 7){
			throw new RuntimeException("PeerMessage: setFileName called for message of unexpected to "+
						PeerMessageOps.opcodeToOperation(opcode) + ")");
		}
		this.fileName = fileName;
	}
	public void setChunkSize(int chunkSize) {
		if(opcode != 5 && opcode != 6 && opcode != 9){
			throw new RuntimeException("PeerMessage: setChunkSize called for message of unexpected to "+
						PeerMessageOps.opcodeToOperation(opcode) + ")");
		}
		this.chunkSize = chunkSize;
	}
	
	public void setFileOffset(long fileOffset) {
		if(opcode != 5){
			throw new RuntimeException("PeerMessage: setFileOffset called for message of unexpected to "+
						PeerMessageOps.opcodeToOperation(opcode) + ")");
		}
		this.fileOffset = fileOffset;
	}
	
	public void setContenido(byte[] contenido) {
		if(opcode != 6 && opcode != 9){
			throw new RuntimeException("PeerMessage: setContenido called for message of unexpected to "+
						PeerMessageOps.opcodeToOperation(opcode) + ")");
		}
		this.contenido = contenido;
	}

	private static int readChunkSize(DataInputStream dis) throws IOException {
		int chunkSize = dis.readInt();
		if (chunkSize < 0 || chunkSize > NFConnector.MAX_CHUNK_SIZE) {
			throw new IOException("PeerMessage: invalid chunk size " + chunkSize);
		}
		return chunkSize;
	}

	/**
	 * Construye un mensaje a partir de los datos recibidos en el flujo de entrada
	 * 
	 * @param dis
	 * @throws IOException
	 */
	public static PeerMessage readMessageFromInputStream(DataInputStream dis) throws IOException {
		byte opcode = dis.readByte();
		PeerMessage message = new PeerMessage(opcode);
		switch (opcode) {
		case 2: 		// Leemos el tamaño del fichero y su hash
			{
				long sizeOfFile = dis.readLong();
				byte[] hashOfFile = new byte[HASH_LENGTH];
				dis.readFully(hashOfFile);
				message.setFileSize(sizeOfFile);
				message.setFileHash(new String(hashOfFile));
				break;
			}
		case 1: 				// Leemos el nombre del fichero
			{
				byte longOfFileName = dis.readByte();
				byte[] nameOfFile = new byte[longOfFileName & 0xFF];
				dis.readFully(nameOfFile);
				message.setLongFileName(longOfFileName);
				message.setFileName(new String(nameOfFile));
				break;
			}
		case 3: 
		case 4:
		case 8:
			{
				break;
			}
		case 5: 			//  Leemos el hash del fichero, el offset del fichero y el tamaño del chunk
			{
				byte[] hashOfFile = new byte[HASH_LENGTH];
				dis.readFully(hashOfFile);
				message.setFileHash(new String(hashOfFile));
				message.setFileOffset(dis.readLong());
				message.setChunkSize(readChunkSize(dis));
				break;
			}
		case 6:			// Leemos el tamaño del chunk y el contenido
			{
				int chunkSize = readChunkSize(dis);
				byte[] chunk = new byte[chunkSize];
				dis.readFully(chunk);
				message.setChunkSize(chunkSize);
				message.setContenido(chunk);
				break;
			}
		case 7:		// Leemos la longitud y el nombre del fichero, su tamaño y su hash
			{
				byte longOfFileName = dis.readByte();
				byte[] nameOfFile = new byte[longOfFileName & 0xFF];
				dis.readFully(nameOfFile);
				message.setLongFileName(longOfFileName);
				message.setFileName(new String(nameOfFile));
				long sizeOfFile = dis.readLong();
				byte[] hashOfFile = new byte[HASH_LENGTH];
				dis.readFully(hashOfFile);
				message.setFileSize(sizeOfFile);
				message.setFileHash(new String(hashOfFile));
				break;
			}
		case 9: 	// Leemos el tamaño del chunk y el contenido
			{
				int chunkSize = readChunkSize(dis);
				byte[] chunk = new byte[chunkSize];
				dis.readFully(chunk);
				message.setChunkSize(chunkSize);
				message.setContenido(chunk);
				break;
			}
		 default:
                System.err.println("PeerMessage.readMessageFromInputStream doesn't know how to parse this message opcode: "+opcode);
                throw new IOException("Unknown opcode " + opcode);
        }
		
		return message;
	}
	public void writeMessageToOutputStream(DataOutputStream dos) throws IOException {
		dos.writeByte(opcode);
		switch (opcode) {
		case 2: 		// Escribimos el tamaño del fichero y su hash
		    {
		        dos.writeLong(fileSize);
		        dos.write(fileHash.getBytes());
		        break;
		    }
		case 1: 				// Escribimos la longitud y el nombre del fichero
			{
				dos.writeByte(longFileName);
				dos.write(fileName.getBytes());
				break;
			}
		case 3: 
		case 4: 
		case 8:
				break;
		case 5: 			// Escribimos el hash del fichero, el offset del fichero y el tamaño del chunk
			{
				dos.write(fileHash.getBytes());
				dos.writeLong(fileOffset);
				dos.writeInt(chunkSize);
				break;
			}
		case 6: 			// Escribimos el tamaño del chunk y el contenido
			{
				dos.writeInt(chunkSize);
				dos.write(contenido);
				break;
			}
		case 7: 		// Escribimos la longitud y el nombre del fichero, su tamaño y su hash
			{
				dos.writeByte(longFileName);
				dos.write(fileName.getBytes());
				dos.writeLong(fileSize);
				dos.write(fileHash.getBytes());
				break;
			}
		case 9: 	// Escribimos el tamaño del chunk y el contenido
			{
				dos.writeInt(chunkSize);
				dos.write(contenido);
				break;
			}
			
		default:
				System.err.println("PeerMessage.writeMessageToOutputStream found unexpected message opcode " + opcode + "("
						+ PeerMessageOps.opcodeToOperation(opcode) + ")");
		}
	}

}
