package lib;

/**
 * Replacement for the zlib-style compressor bundled with the screenshot code: the stream's
 * buffers in the zlib manner, with the work handed on to java.util.zip.Deflater (see
 * DeflateEngine). Output is a zlib stream.
 */
public class DeflateStream {
	public byte[] nextIn;
	public int nextInIndex;
	public int availIn;
	public byte[] nextOut;
	public int nextOutIndex;
	public int availOut;
	public DeflateEngine engine;

	/**
	 * flush 0 compresses what fits, 4 finishes the stream. Returns 0, or 1 once the stream has
	 * ended.
	 */
	public int deflate(int flush) {
		java.util.zip.Deflater deflater = engine.deflater;
		if (availIn > 0) {
			deflater.setInput(nextIn, nextInIndex, availIn);
		}
		long read = deflater.getBytesRead();
		if (flush == 4) {
			deflater.finish();
		}
		int written = deflater.deflate(nextOut, nextOutIndex, availOut);
		nextOutIndex += written;
		availOut -= written;
		int used = (int) (deflater.getBytesRead() - read);
		nextInIndex += used;
		availIn -= used;
		return deflater.finished() ? 1 : 0;
	}
}
