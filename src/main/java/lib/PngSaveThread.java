/*
 * Runs as a background thread that encodes an LCDUI image as PNG bytes and writes them to a new
 * file under Canvas.savepath. run waits Canvas.jietime and sets up the 2048-byte buffer and a
 * ZStream. encodePng then streams RGBA rows through writeCompressed and finishDeflate into a
 * memory stream, wraps them in chunks and patches in two CRCs from the static table. Before
 * writing, run checks the target directory through ensureDirectory, keeping results in static
 * fields shared by every instance, and it always clears canvas.capturing at the end.
 */
package lib;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

import com.jcraft.jzlib.ZStream;

final class PngSaveThread extends Thread
{
    private Image image;
    private int softKey;
    private Canvas canvas;
    /**
     * Directories, without trailing slash, that ensureDirectory made on its parent-first retry;
     * run skips the check for these.
     */
    private static Vector createdDirs;
    /**
     * Last Canvas.savepath whose directory passed the check; run compares it by reference.
     */
    private static String lastSavePath;
    private static byte[] pngSignature;
    private static byte[] iendChunk;
    /**
     * Created in run and ended and nulled at the end of encodePng, so each instance encodes once.
     */
    private ZStream deflater;
    private int bufferSize;
    private int position;
    private byte[] buffer;
    /**
     * Where writeCompressed and finishDeflate write; encodePng points it at its memory stream.
     */
    private OutputStream output;
    private static int[] crcTable;
    
    // Creates the directory, creating missing parents first; returns the error or null.
    private static Throwable ensureDirectory(final String path) {
        FileConnection fileConnection = null;
        try {
            // Opened for reading (mode 1) only to test whether the directory already exists; if it
            // does, the connection is just closed.
            if (!(fileConnection = (FileConnection)Connector.open(path, 1)).isDirectory()) {
                fileConnection.close();
                fileConnection = (FileConnection)Connector.open(path, 2);
                try {
                    fileConnection.mkdir();
                    fileConnection.close();
                    return null;
                }
                catch (Throwable t) {
                    // When mkdir throws, strip a trailing slash, ensure the parent prefix up to
                    // and including its last '/' exists, then retry; a second failure reaches the
                    // outer catch and is returned.
                    String directory = path;
                    if (directory.endsWith("/")) {
                        directory = directory.substring(0, directory.length() - 1);
                    }
                    ensureDirectory(directory.substring(0, directory.lastIndexOf(47) + 1));
                    fileConnection.mkdir();
                    // Only this retry path records the directory; a first-try success returns
                    // without recording it.
                    PngSaveThread.createdDirs.addElement(directory);
                }
            }
            try {
                fileConnection.close();
            }
            catch (Throwable t2) {}
        }
        catch (Throwable t3) {
            try {
                fileConnection.close();
            }
            catch (Throwable t4) {}
            return t3;
        }
        return null;
    }
    
    PngSaveThread(final Image image, final Canvas canvas, final int softKey) {
        this.image = image;
        this.position = 0;
        this.softKey = softKey;
        this.canvas = canvas;
    }
    
    /**
     * Returns the whole PNG file as bytes, or null after calling Display.mc.showError.
     */
    private byte[] encodePng(final Image image) {
        try {
            final int width = image.getWidth();
            final int height = image.getHeight();
            final ByteArrayOutputStream output = new ByteArrayOutputStream(2048);
            final int[] rgb = new int[width];
            final byte[] scanlines = new byte[32768];
            int n = 0;
            this.output = output;
            // Level comes from Canvas.savelevel; 15 window bits gives the zlib-wrapped stream that
            // PNG image data uses.
            this.deflater.deflateInit(Canvas.savelevel, 15);
            for (int i = 0; i < height; ++i) {
                // filter type "none" for each scanline
                scanlines[n++] = 0;
                image.getRGB(rgb, 0, width, 0, i, width, 1);
                // Flushes when the row's four bytes per pixel would not fit. The filter byte just
                // written goes out with earlier rows, which is harmless because the deflate stream
                // is continuous. Example: width 240 needs 960 bytes, so a flush happens once n
                // exceeds 31808.
                if (32768 - n < width << 2) {
                    this.writeCompressed(scanlines, 0, n);
                    n = 0;
                }
                for (int j = 0; j < width; ++j) {
                    // Unpacks the ARGB int into bytes in R, G, B, A order.
                    scanlines[n++] = (byte)(rgb[j] >> 16);
                    scanlines[n++] = (byte)(rgb[j] >> 8);
                    scanlines[n++] = (byte)rgb[j];
                    scanlines[n++] = (byte)(rgb[j] >> 24);
                }
            }
            if (n > 1) {
                this.writeCompressed(scanlines, 0, n);
            }
            // The compressed data is complete only after finishDeflate; the deflater is then ended
            // and dropped before the large copies below.
            this.finishDeflate();
            output.flush();
            this.deflater.deflateEnd();
            this.deflater.next_in = null;
            this.deflater.next_out = null;
            this.deflater = null;
            System.gc();
            // Copied out so the same stream can be reset and reused for the whole file.
            final byte[] idat = output.toByteArray();
            output.reset();
            final DataOutputStream dataOutputStream;
            (dataOutputStream = new DataOutputStream(output)).write(PngSaveThread.pngSignature);
            // Header data length: width and height at 4 bytes each, one byte and one int, 13
            // bytes.
            dataOutputStream.writeInt(13);
            dataOutputStream.writeInt(1229472850);
            dataOutputStream.writeInt(width);
            dataOutputStream.writeInt(height);
            dataOutputStream.writeByte(8);
            dataOutputStream.writeInt(100663296);
            // Zero placeholder for the header CRC.
            dataOutputStream.writeInt(0);
            n = idat.length;
            dataOutputStream.writeInt(n);
            dataOutputStream.writeInt(1229209940);
            dataOutputStream.write(idat);
            // Zero placeholder for the data CRC, then the fixed end chunk.
            dataOutputStream.writeInt(0);
            dataOutputStream.write(PngSaveThread.iendChunk);
            final byte[] png = output.toByteArray();
            // CRC placeholders of IHDR and IDAT are filled in afterwards
            final int ihdrCrc = crc32(png, 12, 17);
            // Offsets: 8 signature bytes and 4 length bytes put the type at 12; type plus 13 data
            // bytes is 17 bytes, so the CRC sits at 29 to 32.
            png[29] = (byte)(ihdrCrc >> 24);
            png[30] = (byte)(ihdrCrc >> 16);
            png[31] = (byte)(ihdrCrc >> 8);
            png[32] = (byte)ihdrCrc;
            // The data chunk's length is at 33, its type at 37 and its data at 41, so the CRC
            // covers n+4 bytes from 37 and goes at 41+n; for n = 1000 that is bytes 1041 to 1044.
            final int idatCrc = crc32(png, 37, n + 4);
            n += 41;
            png[n++] = (byte)(idatCrc >> 24);
            png[n++] = (byte)(idatCrc >> 16);
            png[n++] = (byte)(idatCrc >> 8);
            png[n] = (byte)idatCrc;
            System.gc();
            return png;
        }
        catch (Throwable t) {
            Display.mc.showError(t, "L\u00f4\u0303i chu\u0323p a\u0309nh ma\u0300n hi\u0300nh, kh\u00f4ng \u0111u\u0309 RAM tr\u00f4\u0301ng!");
            return null;
        }
    }
    
    /**
     * Feeds length bytes from index 0 of data without flushing and copies each filled slice of
     * buffer to output, looping while input remains or the buffer came back full, since more
     * output may then be pending.
     */
    private void writeCompressed(final byte[] data, final int offset, final int length) throws IOException {
        if (length == 0) {
            return;
        }
        this.deflater.next_in = data;
        this.deflater.next_in_index = 0;
        this.deflater.avail_in = length;
        do {
            this.deflater.next_out = this.buffer;
            this.deflater.next_out_index = 0;
            this.deflater.avail_out = this.bufferSize;
            this.deflater.deflate(0);
            this.output.write(this.buffer, 0, this.bufferSize - this.deflater.avail_out);
        } while (this.deflater.avail_in > 0 || this.deflater.avail_out == 0);
    }
    
    /**
     * Drives the stream to its end with flush mode 4, looping while output fills the whole buffer;
     * a status other than 1 or 0 becomes an IOException.
     */
    private void finishDeflate() throws IOException {
        do {
            this.deflater.next_out = this.buffer;
            this.deflater.next_out_index = 0;
            this.deflater.avail_out = this.bufferSize;
            final int status;
            if ((status = this.deflater.deflate(4)) != 1 && status != 0) {
                throw new IOException();
            }
            if (this.bufferSize - this.deflater.avail_out > 0) {
                this.output.write(this.buffer, 0, this.bufferSize - this.deflater.avail_out);
            }
        } while (this.deflater.avail_in > 0 || this.deflater.avail_out == 0);
    }
    
    @Override
    public final void run() {
        try {
            try {
                // Waits Canvas.jietime milliseconds before the image is read.
                Thread.sleep(Canvas.jietime);
                // encodePng relies on the buffer and deflater being set first.
                this.bufferSize = 2048;
                this.buffer = new byte[2048];
                this.deflater = new ZStream();
                final byte[] png;
                if ((png = this.encodePng(this.image)) != null && png.length > 0) {
                    FileConnection fileConnection = null;
                    OutputStream outputStream = null;
                    // Reference comparison, so the check runs again whenever Canvas.savepath holds
                    // a different String object.
                    if (PngSaveThread.lastSavePath != Canvas.savepath) {
                        final String s = Canvas.savepath;
                        // rootSlash is the first '/' after the '//' marker; only a last slash
                        // beyond it names a directory to ensure, and the text after the last slash
                        // becomes a file name prefix.
                        final int rootSlash = s.indexOf(47, s.indexOf("//") + 2);
                        final int lastSlash;
                        if ((lastSlash = s.lastIndexOf(47)) > rootSlash) {
                            final String directory;
                            if (!PngSaveThread.createdDirs.contains(directory = s.substring(0, lastSlash))) {
                                final Throwable error = ensureDirectory(directory);
                                if (error != null) {
                                    Display.mc.showError(error, "L\u00f4\u0303i chu\u0323p a\u0309nh ma\u0300n hi\u0300nh, kh\u00f4ng th\u00ea\u0309 ta\u0323o th\u01b0 mu\u0323c!" + directory);
                                    // Returning still runs the outer finally, clearing capturing.
                                    return;
                                }
                            }
                        }
                        PngSaveThread.lastSavePath = Canvas.savepath;
                    }
                    // The file name is savepath plus the current milliseconds minus a fixed
                    // offset, so saves in different milliseconds get different names.
                    final String path = Canvas.savepath + (System.currentTimeMillis() - 1277000000000L) + ".png";
                    try {
                        try {
                            fileConnection = (FileConnection)Connector.open(path, 2);
                            try {
                                // Truncating empties an existing file; if it throws, the file is
                                // created instead.
                                fileConnection.truncate(0L);
                            }
                            catch (Throwable t2) {
                                fileConnection.create();
                            }
                            (outputStream = fileConnection.openOutputStream()).write(png);
                            outputStream.flush();
                        }
                        catch (Throwable t) {
                            Display.mc.showError(t, "L\u00f4\u0303i chu\u0323p a\u0309nh ma\u0300n hi\u0300nh, kh\u00f4ng th\u00ea\u0309 ta\u0323o file!" + path);
                        }
                    }
                    finally {
                        try {
                            // Each close is guarded on its own so a failure in one does not skip
                            // the other.
                            outputStream.close();
                        }
                        catch (Throwable t3) {}
                        try {
                            fileConnection.close();
                        }
                        catch (Throwable t3) {}
                    }
                }
            }
            catch (Throwable t5) {
                // Any failure not handled above sends a press and release of softKey to the
                // canvas.
                try {
                    this.canvas.leyPressed(this.softKey);
                    this.canvas.leyReleased(this.softKey);
                }
                catch (Throwable t4) {}
            }
        }
        finally {
            // Runs on every exit path, including the early return.
            this.canvas.capturing = false;
        }
    }
    
    /**
     * PNG's CRC-32: starts from all ones, folds each byte through crcTable low byte first, and
     * inverts the result.
     */
    private static int crc32(final byte[] data, int offset, final int length) {
        int crc = -1;
        for (int i = length; --i >= 0; crc = PngSaveThread.crcTable[(crc ^ data[offset++]) & 0xFF] ^ crc >>> 8) {}
        return ~crc;
    }
    
    static {
        PngSaveThread.createdDirs = new Vector();
        PngSaveThread.pngSignature = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 };
        PngSaveThread.iendChunk = new byte[] { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
        final int[] crcTable = new int[256];
        // Builds the 256-entry table for crc32: each entry is its index shifted right eight times,
        // xoring in the constant whenever the bit shifted out is 1.
        for (int i = 0; i < 256; ++i) {
            int c = i;
            int n = 8;
            while (--n >= 0) {
                if ((c & 0x1) != 0x0) {
                    c = (0xEDB88320 ^ c >>> 1);
                }
                else {
                    c >>>= 1;
                }
            }
            crcTable[i] = c;
        }
        PngSaveThread.crcTable = crcTable;
    }
}
