package es.um.redes.nanoFiles.tcp.client;

import es.um.redes.nanoFiles.tcp.message.PeerMessage;
import es.um.redes.nanoFiles.tcp.message.PeerMessageOps;
import es.um.redes.nanoFiles.util.FileInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.Semaphore;

public class NFConnector extends Thread implements Runnable {
	
    private Socket socket;
    private InetSocketAddress serverAddr;
    public static final int MAX_CHUNK_SIZE = 1024;
    DataInputStream dis = null;
    DataOutputStream dos = null;
    public static int NUM_THREADS_WAITING;
    public static boolean AMBIGUO = false;
    public static RandomAccessFile FICHERO = null;
    public static long GLOBAL_OFFSET = 0;
    /**Barrera de sicronización que da señal al hilo padre*/
    public Semaphore parent_signal;
    /**Barrera de sincrinizacion para tener en cuenta que todos tengan una respuesta del servidor al mismo tiempo*/
	public Semaphore barrier;
    private FileInfo respuestaFichero;
    private String fileRequest;
    private int chunkRecibido = 0;
    private int byteRecibido = 0;
    /**
     * Conecta con el servidor de ficheros indicado y prepara los flujos
     * de entrada y salida.
     * @param fserverAddr 
     * 
     */
    public NFConnector(InetSocketAddress fserverAddr) throws UnknownHostException, IOException {
        //Guardamos la direccion del host
        this.serverAddr = fserverAddr;
        
        this.socket = new Socket(serverAddr.getAddress(),serverAddr.getPort());
    
        this.dis = new DataInputStream(this.socket.getInputStream());
        this.dos = new DataOutputStream(this.socket.getOutputStream());
    }


    /**
     * Prueba: solicita un fichero al servidor y muestra la respuesta
     */
    public void test() {

        try {
        	String fileName = "ANEXO I definitivo.docx";
        	byte longFileName = (byte) fileName.getBytes().length;
        	PeerMessage msgOut = new PeerMessage((byte) 1, longFileName, fileName);
        	
			//Enviamos el mensaje
			msgOut.writeMessageToOutputStream(this.dos);

 
			//Esperamos la respuesta del servidor
			PeerMessage msgIn = PeerMessage.readMessageFromInputStream(this.dis);
			//cual es el mensaje
			System.out.println("CLIENT... Message received: " + PeerMessageOps.opcodeToOperation(msgIn.getOpcode()));
			//Comprobar si el servidor ha encontrado el fichero
			if (msgIn.getOpcode() == 2) {
				System.out.println("File size: " + msgIn.getFileSize());
				System.out.println("File hash: " + msgIn.getFileHash());
				
			}
		    
			this.socket.close();
		} catch (IOException e) {
            System.err.println("CLIENT... Comunication exception: " + e.getMessage());
		} 
        
    }

    /**
     * Le pide al servidor descargar un fichero
     * @param fileName
     * @return FileInfo, o null si el fichero es ambiguo o no se encuentra
     */
	public FileInfo acordarFicherosDownload(String fileName) {
		FileInfo fi = null;
		
		PeerMessage msgOut = new PeerMessage((byte) 1, (byte) fileName.getBytes().length, fileName);
        try {
			msgOut.writeMessageToOutputStream(this.dos);
			
			//Esperamos la respuesta del fichero que queremos descargar
			PeerMessage msgIn = PeerMessage.readMessageFromInputStream(this.dis);
			
			if(msgIn.getOpcode() == 3 || msgIn.getOpcode() == 4) {
				System.err.println("Fichero ambiguo o no encontrado");
			} else {
                fi = new FileInfo(msgIn.getFileHash(), msgIn.getFileName(), msgIn.getFileSize(), "");
            }

	        
		} catch (IOException e) {
			e.printStackTrace();
		}
        

		return fi;

    }

    public void downloadChunk(long offset, String fileHash, long fileSize) {	
		try{
			int chunkSize = MAX_CHUNK_SIZE;
            if(fileSize -offset < MAX_CHUNK_SIZE)
                chunkSize = (int) (fileSize - offset);
			PeerMessage msgOut = new PeerMessage((byte) 5, fileSize, fileHash);
            msgOut.setChunkSize(chunkSize);
			msgOut.setFileOffset(offset);
			msgOut.writeMessageToOutputStream(this.dos);

            PeerMessage msgIn = PeerMessage.readMessageFromInputStream(this.dis);
            //Datos del chunk solicitado
            if(msgIn.getOpcode() == 6) {
                writeFile(offset, msgIn.getContenido());
                chunkRecibido++;
                byteRecibido += msgIn.getContenido().length;
            }

		}catch (IOException e) {
			e.printStackTrace();
		}
	}

    public boolean uploadFile(FileInfo matchingFile) {

        boolean success = false;
        try{

            PeerMessage msgOut = new PeerMessage((byte) 7, matchingFile.fileSize, matchingFile.fileHash);
            msgOut.setLongFileName((byte) matchingFile.fileName.getBytes().length);
            msgOut.setFileName(matchingFile.fileName);
            msgOut.writeMessageToOutputStream(this.dos);

            PeerMessage msgIn = PeerMessage.readMessageFromInputStream(this.dis);
            switch(msgIn.getOpcode()) {

                case 4:{

                    try (DataInputStream fis = new DataInputStream(new FileInputStream(matchingFile.filePath))) {
                        for(long i=0; i<matchingFile.fileSize; i+=MAX_CHUNK_SIZE){

                            int chunkSize = MAX_CHUNK_SIZE;
                            if(matchingFile.fileSize-i < MAX_CHUNK_SIZE)
                                chunkSize = (int) (matchingFile.fileSize - i);

                            msgOut = new PeerMessage((byte) 9);
                            msgOut.setChunkSize(chunkSize);
                            byte[] contenido = new byte[chunkSize];

                            fis.read(contenido);
                            msgOut.setContenido(contenido);
                            msgOut.writeMessageToOutputStream(this.dos);
                        }
                    }
                    success = true;
                    break;
                } case 8:{
                    System.err.println("El fichero ya esta en el servidor");
                    break;
                }
                default:
                    throw new IllegalArgumentException("Unexpected value: " + msgIn.getOpcode());

            }
            this.socket.close();
        } catch (IOException e) {
            System.err.println("CLIENT... Comunication exception: " + e.getMessage());
        }
        return success;
    }

    public InetSocketAddress getServerAddr() {
        return serverAddr;
    }

    public void closeConnection(){
        try {
            this.socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int getByteRecibido() {
        return byteRecibido;
    }

    public int getChunkRecibido() {
        return chunkRecibido;
    }

    /**
     * Resta 1 a la variable estática NUM_THREADS_WAITING
     * @return el valor de la variable
     */
    int reduceNumberThreadsWaiting() {
        synchronized (NFConnector.class) {
            return --NUM_THREADS_WAITING;
        }
    }

    public FileInfo getRespuestaFichero() {
        return respuestaFichero;
    }

    public void setFileRequest(String fileRequest) {
        this.fileRequest = fileRequest;
    }

    /**
     * Reserva el offset del fichero para el hilo
     * @return el offset del fichero en GLOBAL_OFFSET 
     */
    synchronized static long getOffset(){
        long offset = GLOBAL_OFFSET;
        GLOBAL_OFFSET += MAX_CHUNK_SIZE;
        return offset;
    }

    /**
     * Escribe el fichero descargado
     * @param offset
     * @param contenido
     */
    synchronized static void writeFile(long offset, byte[] contenido){
        try {
            FICHERO.seek(offset);
            FICHERO.write(contenido);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }   

    @Override
    public void run() {

        //Pedimos el fichero que queremos descargar
        respuestaFichero = acordarFicherosDownload(fileRequest);

        //Si soy el ultimo hilo en obtener respuesta
        //Se encarga de desbloquear al padre
        if(reduceNumberThreadsWaiting() == 0){
            parent_signal.release();
        }

        //Esperamos a que todos los hilos tengan la respuesta del servidor
        try {
            barrier.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        //Un servidor que no tiene el fichero no descarga nada
        if(!AMBIGUO && respuestaFichero != null){

            //Si el fichero està disponible...

            //Pillamos un offset para que el hilo lo maneje
            long offset = getOffset();

            //Mientras el offset este dentro del rango del fichero...
            while(offset<respuestaFichero.fileSize){

                //Pedimos el chunk
                downloadChunk(offset, respuestaFichero.fileHash, respuestaFichero.fileSize);

                //Pillamos un nuevo offset
                offset = getOffset();
            }
        }

        closeConnection();
    }

}
