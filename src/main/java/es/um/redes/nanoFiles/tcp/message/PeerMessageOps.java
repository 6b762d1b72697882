package es.um.redes.nanoFiles.tcp.message;

public class PeerMessageOps {
	/** Nombre de cada opcode del protocolo entre pares, indexado por su valor (0 no es válido) */
	private static final String[] operationNames = { "INVALID_CODE", "FILE_REQUEST", "FILE_FOUND", "FILE_AMBIGUOUS",
			"FILE_NOT_FOUND", "CHUNK_REQUEST", "CHUNK", "UPLOAD_REQUEST", "FILE_ALREADY_EXISTS", "UPLOAD_CHUNK" };

	public static String opcodeToOperation(byte opcode) {
		if (opcode < 1 || opcode >= operationNames.length) {
			return operationNames[0];
		}
		return operationNames[opcode];
	}
}
