package lib;

import java.util.zip.Deflater;

/**
 * Replacement for the bundled compressor's engine (see DeflateStream): a java.util.zip.Deflater
 * at the given level, writing the zlib format.
 */
public class DeflateEngine {
	Deflater deflater;

	public int init(DeflateStream stream, int level, int windowBits) {
		deflater = new Deflater(level);
		return 0;
	}

	public int end() {
		deflater.end();
		return 0;
	}
}
