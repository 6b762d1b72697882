package es.um.redes.nanoFiles.logic;

import es.um.redes.nanoFiles.application.NanoFiles;
import es.um.redes.nanoFiles.tcp.client.NFConnector;
import es.um.redes.nanoFiles.tcp.server.NFServer;
import es.um.redes.nanoFiles.util.FileDigest;
import es.um.redes.nanoFiles.util.FileInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.concurrent.Semaphore;

/**
 * Peer-to-peer side of the controller. It runs the local file server, downloads from several
 * servers at once and uploads to one.
 */
public class NFControllerLogicP2P {
	
	private NFServer fileServer = null;

	protected NFControllerLogicP2P() {
	}

	protected boolean startFileServer() {
		boolean serverRunning = false;
		if (fileServer != null) {
			System.err.println("File server is already running");
		} else {
			try {
				fileServer = new NFServer();
				fileServer.startServer();
			}
			catch (IOException ex) {
				// Reset so a later call can try again and serving() reports no server.
				fileServer = null;
				System.err.println("Cannot start the file server: " + ex.getMessage());
				return serverRunning;
			}
			int listeningPort = fileServer.getPort();
			if (listeningPort > 0) {
				serverRunning = true;
				System.out.println("NFServer server running on " + listeningPort);
			} else {
				System.err.println("* Error: Unable to start the server");
			}
		}
		return serverRunning;
	}

	protected void testTCPServer() {
		assert (NanoFiles.testModeTCP);
		assert (fileServer == null);
		// We only create the server to test it
		try {
            fileServer = new NFServer();
            fileServer.test();
        } catch (IOException e1) {
            e1.printStackTrace();
            System.err.println("Cannot start the file server");
            fileServer = null;
        }
	
		
	}

	public void testTCPClient() {
		assert (NanoFiles.testModeTCP);
		
		try {
			// The wildcard address, which reaches this machine, on the TCP test server's fixed port.
			NFConnector nfConnector = new NFConnector(new InetSocketAddress(NFServer.TEST_PORT));
			nfConnector.test();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	// Recibiremos la lista de servidores desde los que podemos descargarnos el
    // archivo requerido

	protected boolean downloadFileFromServers(InetSocketAddress[] serverAddressList, String targetFileNameSubstring, String localFileName) {
		boolean downloaded = false;
	    
        // An empty list returns false at once. A null array throws a NullPointerException here.
        if (serverAddressList.length == 0) {
            System.err.println("* Cannot start download - No list of server addresses provided");
            return false;
        }
        //Si el archivo que tiene que donwnloadear existe forget it
        File file = new File(localFileName);
        // An existing local file is never overwritten. The method returns false without contacting
        // any server.
        if(file.exists()) {
        	System.err.println("El fichero existe, no se descarga");
        	return downloaded;
        }
       
        //Conectmos con todos los servidores y creamos los conectores
        LinkedList<NFConnector> servidoresActivos = new LinkedList<NFConnector>();
        for (InetSocketAddress serverAddress : serverAddressList) {
        	try {
				servidoresActivos.add(new NFConnector(serverAddress));
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        //Sin conectores nadie avisaría al padre, así que no seguimos
        if(servidoresActivos.isEmpty()) {
        	System.err.println("* Cannot start download - No server could be reached");
        	return downloaded;
        }
        //Inicializamos las variables globales del sistema
        NFConnector.NUM_THREADS_WAITING = servidoresActivos.size();
        NFConnector.GLOBAL_OFFSET = 0;
        NFConnector.AMBIGUO = false;
       
        
        //Barerra y semaforo del padre que esperará a que sus hijos se aviesen descargado.
        Semaphore semaf = new Semaphore(servidoresActivos.size());
        try {
			// All permits are taken at once, so the barrier has none free until the release of the
			// same count further down.
			semaf.acquire(servidoresActivos.size());
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        
        // Starts at zero, so the acquire below blocks until a permit is released on this
        // semaphore.
        Semaphore parent_signal = new Semaphore(0);
        
        //Creamos todos los threads y les damos la barerra, y el nombre del arcchivo
        for(NFConnector server : servidoresActivos) {
        	server.parent_signal = parent_signal;
            server.barrier = semaf;
            server.setFileRequest(targetFileNameSubstring);
            server.start();
        }
        
        //Esperamos a que terminen 
        try {
			parent_signal.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        
        //Tomamos la información del fichero (y su hash) de la primera respuesta recibida
        
        FileInfo fi = null;
        for(NFConnector server : servidoresActivos) {
        	FileInfo cfi = server.getRespuestaFichero();
        	if(cfi != null) {
        		fi = cfi;
        		break;
        	}
        }
        if(fi != null) {
	        for (NFConnector server : servidoresActivos) {
	        	if(server.getRespuestaFichero() != null)
	        		System.out.println("Server at " + server.getServerAddr() + " found matching filename with hash: " + server.getRespuestaFichero().fileHash);
	        }
	        System.out.println("Downloading file " + targetFileNameSubstring + "...");
        }
        
        //Hay ambigüedad si algún servidor responde con un hash distinto
        boolean ambiguo = false;
        
        if(fi != null) {
	        for(int i = 0; i < servidoresActivos.size(); i++) {
	        	FileInfo cfi = servidoresActivos.get(i).getRespuestaFichero();
	        	// Each reply is compared with the first non-null one. Servers that returned no
	        	// file info are ignored.
	        	if(cfi != null && !cfi.fileHash.equals(fi.fileHash)) {
	        		ambiguo = true;
	        		NFConnector.AMBIGUO = true;
	        	}
	        }
        }
        
       //IMPORTANTE TANTO SI NO HUBIERA NADIE interesado en ese archivo, como si hay ambigüedad no debmos de comenzar a descargar
        
        RandomAccessFile fich = null;
        if(fi != null && !ambiguo) {
	        try {
				// In "rws" mode every write is flushed synchronously to storage, content and
				// metadata included.
				fich = new RandomAccessFile(localFileName, "rws");
				NFConnector.FICHERO = fich;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				//Sin fichero local ningún hilo descarga
				NFConnector.AMBIGUO = true;
			}
        }
        

        // Released even when nothing will be written (no match or ambiguous hashes), so no
        // connector is left waiting on the barrier before the joins.
        semaf.release(servidoresActivos.size());
        
        for(NFConnector nf : servidoresActivos) {
        	try {
				nf.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
        
        // Closed only if it was opened.
        if(fich != null) {
	        try {
				fich.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        //Ningún servidor tenía el fichero: no hay nada que verificar
        if(fi == null) {
        	System.err.println("No se ha encontrado el fichero en ningún servidor");
        	return downloaded;
        }
        //Después hay que verificar la integridad del archivo, el ambiguo y el que no se pudo crear no cuentan
        if(fich != null) {
	        // The local file is checked against the hash from the first reply, not against each
	        // server's.
	        if(FileDigest.computeFileChecksumString(localFileName).equals(fi.fileHash)) {
	        	System.out.println("File integrity check passed: FileDigest.computeFileChecksumString returned " + FileDigest.computeFileChecksumString(localFileName));
	        	System.out.println("Successfully downloaded remote file to " + file.getAbsolutePath());
	        	downloaded = true;
	        } else {
	        	System.err.println("El hash del fichero no es correcto");
	        }
	        
	        System.out.println("* Download summary *");
	        for(NFConnector nf : servidoresActivos) {
	        	System.out.println("	"+nf.getByteRecibido() + " bytes (" + nf.getChunkRecibido() +" chunks) from server at" + nf.getServerAddr());
	        }
	        return downloaded;  
        } else if(ambiguo) {
        	System.err.println("Los ficheros son ambiguos");
        }
      
        return downloaded;
    }

	protected int getServerPort() {
		return fileServer.getPort();
	}

	protected void stopFileServer() {
		fileServer.closeServer();
		fileServer = null;
	}

	protected boolean serving() {
		if (fileServer != null) return true;
		return false;
	}
	
	protected boolean uploadFileToServer(FileInfo matchingFile, String ip, String tcpPort) {
		boolean result = false;
		
		 //Creo una direccion
		
		InetSocketAddress ina = new InetSocketAddress(ip, Integer.parseInt(tcpPort));
		
		//Me creo un conector con una dirección
		try {
			NFConnector nf = new NFConnector(ina);
			//Uplodeo el archivo
			result = nf.uploadFile(matchingFile);
			//Cierro su conexión
			nf.closeConnection();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return result; 
	}

	
}
