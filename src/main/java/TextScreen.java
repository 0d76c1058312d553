import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextScreen
{
    public static ResourceLoader screen;
    public static String[] strings;
    /**
     * These read the static screen at construction, so screen must be set before any instance is
     * made.
     */
    public int canvasWidth = TextScreen.screen.getWidth();
    public int canvasHeight = TextScreen.screen.getHeight();
    public int halfWidth = canvasWidth >> 1;
    public int halfHeight = canvasHeight >> 1;
    public static short[] sinTable;
    public static int fullCircle;
    public static int halfCircle;
    public static int quarterCircle;
    
    
    public void tick() {
    }
    
    public void setSize(final int width, final int height) {
    }
    
    public void init() throws Exception {
    }
    
    public void reset() {
    }
    
    public void draw(final Graphics graphics) {
    }
    
    /**
     * Splits the text into lines no wider than the given width, breaking at
     * spaces, newlines and wide (CJK) characters.
     */
    public static final String[] wrapText(final String s, final int n, final Font font) {
        if (s == null || s.equals("")) {
            final String[] array;
            (array = new String[1])[0] = "";
            return array;
        }
        final Vector vector = new Vector();
        int lineStart = 0;
        final int length = s.length();
        String substring = null;
        int n2;
        do {
            n2 = lineStart;
            final int indexOf2 = s.indexOf(10, n2);
            do {
                final int n4 = n2;
                final String previous = substring;
                n2 = findBreak(s, n2);
                if (indexOf2 > -1 && indexOf2 < n2) {
                    n2 = indexOf2;
                }
                substring = s.substring(lineStart, n2).trim();
                final int width = font.stringWidth(substring);
                if (width > n) {
                    if (n4 == lineStart) {
                        // the first word alone is too wide: cut it at the longest prefix that fits
                        for (int n5 = substring.length() - 1; n5 > 0; --n5) {
                            final String substring2 = substring.substring(0, n5);
                            if (font.stringWidth(substring2) <= n) {
                                n2 = s.indexOf(substring2, n4) + n5;
                                substring = substring2;
                                break;
                            }
                        }
                        // If not even one character fits, the word stays as one over-wide line, so
                        // the text still advances.
                        break;
                    }
                    // Overflow falls back to the last break that fit and its text.
                    n2 = n4;
                    substring = previous;
                    break;
                }
                // Steps past the newline so it does not start the next line.
                if (n2 == indexOf2) {
                    ++n2;
                    break;
                }
            } while (n2 < length);
            vector.addElement((Object)substring);
            lineStart = n2;
        } while (n2 < length);
        final String[] array3 = new String[vector.size()];
        vector.copyInto((Object[])array3);
        return array3;
    }
    
    private static final int findBreak(final String s, int n) {
        if (isWideChar(s.charAt(n))) {
            return n + 1;
        }
        int index;
        // indexOf can return 0 only when n is 0, so this skips at most one leading space.
        while ((index = s.indexOf(32, n)) == 0) {
            ++n;
        }
        if (index == -1) {
            index = s.length();
        }
        else {
            // The break falls after the space, so the space stays on the current line and trim
            // drops it.
            ++index;
        }
        // A wide character inside the word ends the word just before it.
        for (int i = n + 1; i < index; ++i) {
            if (isWideChar(s.charAt(i))) {
                return i;
            }
        }
        return index;
    }
    
    private static final boolean isWideChar(final int n) {
        return (n >= 11904 && n < 44032) || (n >= 63744 && n < 64256) || (n >= 65280 && n < 65504);
    }
    
    public static final int loadStrings(final String name, final boolean b) throws Exception {
        final DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream(name));
        // The resource holds an int count followed by that many readUTF strings.
        TextScreen.strings = new String[dataInputStream.readInt()];
        for (int length = TextScreen.strings.length, i = 0; i < length; ++i) {
            final String utf = dataInputStream.readUTF();
            TextScreen.strings[i] = utf;
        }
        dataInputStream.close();
        return TextScreen.strings.length;
    }
    
    public static final String getString(final int n) {
        return lookupString(n, false);
    }
    
    public static final String lookupString(final int n, final boolean b) {
        if (n < TextScreen.strings.length) {
            String s = TextScreen.strings[n];
            if (b) {
                final boolean b2 = true;
                s = replaceAll(replaceAll(replaceAll(replaceAll(s, "%K5", formatKey(40, GameMIDlet.StringTable.getKeyName(16)), b2), "%K0", GameMIDlet.StringTable.getKeyName(32), b2), "%K7", GameMIDlet.StringTable.getKeyName(256), b2), "%K9", GameMIDlet.StringTable.getKeyName(512), b2);
                if (s.indexOf("%KM") != -1) {
                    final StringBuffer sb = new StringBuffer();
                    sb.append(formatArgs(37, new String[] { GameMIDlet.StringTable.getKeyName(1), GameMIDlet.StringTable.getKeyName(2), GameMIDlet.StringTable.getKeyName(4), GameMIDlet.StringTable.getKeyName(8) }));
                    if (sb.length() > 0) {
                        sb.append('/');
                    }
                    sb.append(getString(38));
                    if (sb.length() > 0) {
                        sb.append('/');
                    }
                    sb.append(getString(39));
                    s = replaceAll(s, "%KM", sb.toString(), true);
                }
            }
            return s;
        }
        // An index past the table yields a marker instead of throwing. A negative index still
        // throws.
        return new StringBuffer().append("?: ").append(n).toString();
    }
    
    /**
     * Replaces each "%U" placeholder of the string in turn with the next argument.
     */
    public static final String formatArgs(final int n, final String[] array) {
        String s = new String(getString(n));
        for (int i = 0; i < array.length; ++i) {
            // Each call fills only the first remaining "%U", so the arguments land in order.
            // Arguments beyond the placeholders change nothing.
            s = replaceAll(s, "%U", array[i], false);
        }
        return s;
    }
    
    public static final String formatKey(final int n, final String s) {
        return replaceAll(getString(n), "%U", s, false);
    }
    
    public static final String replaceAll(final String s, final String s2, final String s3, final boolean b) {
        String s4 = s;
        int beginIndex;
        // With b true every match is replaced, so s3 must not contain s2, or the loop never ends.
        while ((beginIndex = s4.indexOf(s2)) != -1) {
            s4 = new StringBuffer().append(s4.substring(0, beginIndex)).append(s3).append(s4.substring(beginIndex + s2.length())).toString();
            if (!b) {
                break;
            }
        }
        return s4;
    }
    
    /**
     * Builds a fixed-point sine table scaled to 1024.
     */
    public static final void initSinTable() {
        TextScreen.halfCircle = TextScreen.fullCircle >> 1;
        TextScreen.quarterCircle = TextScreen.halfCircle >> 1;
        TextScreen.sinTable = new short[TextScreen.fullCircle];
        // With fullCircle 360 this is 3600000/2/31415 = 57, the steps per radian. Starting from n3
        // = 1024*57 = 58368, the integer rotation gives entry 1 as 1024/57 = 17.
        final int n2 = TextScreen.fullCircle * 10000 / 2 / 31415;
        int n3 = 1024 * n2;
        int n4 = 0;
        // The loop count and the %360 in sin and cos assume fullCircle is 360, the value
        // initStatics sets.
        for (int i = 0; i < 360; ++i) {
            final int n5 = n4 / n2;
            TextScreen.sinTable[i] = (short)n5;
            n3 -= n5;
            n4 += n3 / n2;
        }
        // Pins these two entries to exact values, whatever rounding the integer recurrence has
        // built up.
        TextScreen.sinTable[180] = 0;
        TextScreen.sinTable[270] = -1024;
    }
    
    /**
     * n must be non-negative, since a negative remainder gives a negative index and throws.
     */
    public static final short sin(final int n) {
        return TextScreen.sinTable[n % 360];
    }
    
    /**
     * quarterCircle stays 0 until initSinTable runs.
     */
    public static final short cos(final int n) {
        return TextScreen.sinTable[(n + TextScreen.quarterCircle) % 360];
    }
    
    public static void initStatics() {
        TextScreen.sinTable = null;
        TextScreen.fullCircle = 360;
        TextScreen.halfCircle = 0;
        TextScreen.quarterCircle = 0;
    }
    
    /**
     * After this, call initStatics again before initSinTable, or fullCircle 0 makes the divisor n2
     * zero.
     */
    public static void clearStatics() {
        TextScreen.screen = null;
        TextScreen.strings = null;
        TextScreen.sinTable = null;
        TextScreen.fullCircle = 0;
        TextScreen.halfCircle = 0;
        TextScreen.quarterCircle = 0;
    }
    
    static {
        Static.regClass(4);
        initStatics();
    }
}
