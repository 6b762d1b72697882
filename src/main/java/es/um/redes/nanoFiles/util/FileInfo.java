package es.um.redes.nanoFiles.util;

import java.io.File;
import java.util.Arrays;

public class FileInfo {
	public String fileHash;
	public String fileName;
	public long fileSize;
	public String filePath;

	public FileInfo(String hash, String name, long size, String path) {
		fileHash = hash;
		fileName = name;
		fileSize = size;
		filePath = path;
	}

	/**
	 * Lee los ficheros de la carpeta compartida
	 * @param sharedFolderPath
	 * @return nombre, tamaño, hash y ruta de cada fichero
	 */
	public static FileInfo[] loadFilesFromFolder(String sharedFolderPath) {
		File[] files = new File(sharedFolderPath).listFiles(File::isFile);
		FileInfo[] fileInfos = new FileInfo[files.length];
		for (int i = 0; i < files.length; i++) {
			String path = files[i].getPath();
			fileInfos[i] = new FileInfo(FileDigest.computeFileChecksumString(path), files[i].getName(),
					files[i].length(), path);
		}
		return fileInfos;
	}

	/**
	 * Busca los ficheros cuyo nombre contiene la subcadena
	 * @param files
	 * @param filenameSubstring
	 * @return los ficheros que coinciden
	 */
	public static FileInfo[] lookupFilenameSubstring(FileInfo[] files, String filenameSubstring) {
		return Arrays.stream(files).filter(f -> f.fileName.contains(filenameSubstring)).toArray(FileInfo[]::new);
	}
}
