/*
 * Provides static text and trigonometry helpers: pixel-width word wrapping with a Font, a string
 * table loaded from a resource with placeholder filling, and a 360-entry fixed-point sine table.
 * wrapText asks findBreak for one segment at a time, and lookupString builds key texts through
 * formatArgs, formatKey and replaceAll. State lives in static fields, so calls must come in order:
 * loadStrings before getString or lookupString, initSinTable before sin or cos, and screen
 * assigned before any instance is built, since the instance fields read its size.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextScreen
{
    public static ResourceLoader screen;
    public static String[] strings;
    /**
     * Read once at construction; a null screen here throws NullPointerException.
     */
    public int canvasWidth = TextScreen.screen.getWidth();
    public int canvasHeight = TextScreen.screen.getHeight();
    /**
     * Shifting right by one halves the size, e.g. a width of 240 gives 120.
     */
    public int halfWidth = canvasWidth >> 1;
    public int halfHeight = canvasHeight >> 1;
    public static short[] sinTable;
    /**
     * fullCircle is 360 after initStatics; halfCircle and quarterCircle stay 0 until initSinTable
     * sets them to 180 and 90.
     */
    public static int fullCircle;
    public static int halfCircle;
    public static int quarterCircle;
    
    
    /**
     * These bodies are empty, so calling them on a plain TextScreen has no effect.
     */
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
    public static final String[] wrapText(final String text, final int maxWidth, final Font font) {
        if (text == null || text.equals("")) {
            // Empty input still gives one line, so callers always get at least one element.
            return new String[] { "" };
        }
        final Vector vector = new Vector();
        int lineStart = 0;
        final int length = text.length();
        String line = null;
        int end;
        do {
            end = lineStart;
            // Each output line stops at the next newline even if more text would fit.
            final int newline = text.indexOf(10, end);
            do {
                final int wordStart = end;
                // Holds the line without this segment, so it can be restored when the segment
                // overflows.
                final String previous = line;
                end = findBreak(text, end);
                if (newline > -1 && newline < end) {
                    end = newline;
                }
                // Trimming keeps edge spaces out of the width test. For "ab cd ef" where "ab cd"
                // fits but "ab cd ef" does not, segments end at 3, 6 and 8; the third overflows,
                // so end goes back to 6 and the result is {"ab cd", "ef"}.
                line = text.substring(lineStart, end).trim();
                final int width = font.stringWidth(line);
                if (width > maxWidth) {
                    if (wordStart == lineStart) {
                        // the first word alone is too wide: cut it at the longest prefix that fits
                        for (int cut = line.length() - 1; cut > 0; --cut) {
                            final String prefix = line.substring(0, cut);
                            if (font.stringWidth(prefix) <= maxWidth) {
                                // The prefix is found in the untrimmed text to skip leading
                                // spaces. If no prefix of one or more characters fits, the whole
                                // segment is emitted as its own line.
                                end = text.indexOf(prefix, wordStart) + cut;
                                line = prefix;
                                break;
                            }
                        }
                        break;
                    }
                    end = wordStart;
                    line = previous;
                    break;
                }
                if (end == newline) {
                    // Steps past the newline so the next line does not begin with it.
                    ++end;
                    break;
                }
            } while (end < length);
            vector.addElement(line);
            lineStart = end;
        } while (end < length);
        final String[] lines = new String[vector.size()];
        vector.copyInto(lines);
        return lines;
    }
    
    private static final int findBreak(final String s, int n) {
        // A wide character forms a one-character segment, so such text can break between any two
        // characters.
        if (isWideChar(s.charAt(n))) {
            return n + 1;
        }
        int index;
        // indexOf returns 0 only when n is 0 and the text starts with a space; that space is
        // skipped.
        while ((index = s.indexOf(32, n)) == 0) {
            ++n;
        }
        if (index == -1) {
            index = s.length();
        }
        else {
            // The break falls after the space, so the space stays with the word before it.
            ++index;
        }
        for (int i = n + 1; i < index; ++i) {
            // A wide character inside the word ends the segment just before it.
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
        // The resource holds an int count, then that many strings in DataOutputStream.writeUTF
        // format; the old table is replaced.
        final DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream(name));
        TextScreen.strings = new String[dataInputStream.readInt()];
        for (int length = TextScreen.strings.length, i = 0; i < length; ++i) {
            TextScreen.strings[i] = dataInputStream.readUTF();
        }
        dataInputStream.close();
        return TextScreen.strings.length;
    }
    
    public static final String getString(final int n) {
        return lookupString(n, false);
    }
    
    public static final String lookupString(final int n, final boolean withKeys) {
        // Indices at or past the table length give text such as "?: 500" in place of a string.
        if (n < TextScreen.strings.length) {
            String s = TextScreen.strings[n];
            if (withKeys) {
                // Every %K5 becomes string 40 filled with getKeyName(16); %K0, %K7 and %K9 become
                // the bare names for 32, 256 and 512.
                s = replaceAll(replaceAll(replaceAll(replaceAll(s, "%K5", formatKey(40, GameMIDlet.StringTable.getKeyName(16)), true), "%K0", GameMIDlet.StringTable.getKeyName(32), true), "%K7", GameMIDlet.StringTable.getKeyName(256), true), "%K9", GameMIDlet.StringTable.getKeyName(512), true);
                if (s.indexOf("%KM") != -1) {
                    final StringBuffer sb = new StringBuffer();
                    // %KM becomes string 37 filled with four key names, then strings 38 and 39,
                    // with '/' added only after non-empty text.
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
        return new StringBuffer().append("?: ").append(n).toString();
    }
    
    /**
     * Replaces each "%U" placeholder of the string in turn with the next argument.
     */
    public static final String formatArgs(final int n, final String[] args) {
        String s = getString(n);
        for (int i = 0; i < args.length; ++i) {
            // all is false, so each pass fills only the first %U left: "%U to %U" with {"A", "B"}
            // gives "A to B". Extra arguments change nothing, and unfilled %U remain.
            s = replaceAll(s, "%U", args[i], false);
        }
        return s;
    }
    
    public static final String formatKey(final int n, final String s) {
        return replaceAll(getString(n), "%U", s, false);
    }
    
    public static final String replaceAll(final String text, final String target, final String replacement, final boolean all) {
        String result = text;
        int beginIndex;
        // With all true every match is replaced, so replacement must not contain target, or the
        // loop never ends.
        while ((beginIndex = result.indexOf(target)) != -1) {
            // The search restarts at index 0 after each splice, so text brought in by a
            // replacement is matched as well.
            result = new StringBuffer().append(result.substring(0, beginIndex)).append(replacement).append(result.substring(beginIndex + target.length())).toString();
            if (!all) {
                break;
            }
        }
        return result;
    }
    
    /**
     * Builds a fixed-point sine table scaled to 1024.
     */
    public static final void initSinTable() {
        TextScreen.halfCircle = TextScreen.fullCircle >> 1;
        TextScreen.quarterCircle = TextScreen.halfCircle >> 1;
        TextScreen.sinTable = new short[TextScreen.fullCircle];
        // With fullCircle 360 this is 3600000/2/31415 = 57, the steps per radian. Starting from
        // cosSum = 1024*57 = 58368, the integer rotation gives entry 1 as 1024/57 = 17.
        final int steps = TextScreen.fullCircle * 10000 / 2 / 31415;
        int cosSum = 1024 * steps;
        int sinSum = 0;
        // Always fills 360 entries, whatever fullCircle holds.
        for (int i = 0; i < 360; ++i) {
            final int value = sinSum / steps;
            TextScreen.sinTable[i] = (short)value;
            cosSum -= value;
            sinSum += cosSum / steps;
        }
        // Sets these two entries to exact values, whatever the integer accumulation produced.
        TextScreen.sinTable[180] = 0;
        TextScreen.sinTable[270] = -1024;
    }
    
    public static final short sin(final int n) {
        // The angle is taken modulo 360, so 370 reads entry 10.
        return TextScreen.sinTable[n % 360];
    }
    
    public static final short cos(final int n) {
        // After initSinTable this shifts by 90, so cos(0) reads entry 90, which is 1024; before
        // that quarterCircle is 0 and cos returns the sine.
        return TextScreen.sinTable[(n + TextScreen.quarterCircle) % 360];
    }
    
    public static void initStatics() {
        TextScreen.sinTable = null;
        TextScreen.fullCircle = 360;
        TextScreen.halfCircle = 0;
        TextScreen.quarterCircle = 0;
    }
    
    /**
     * After this, call initStatics again before initSinTable, or fullCircle 0 makes the divisor
     * steps zero.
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
        // Runs at class load, so fullCircle is 360 before any call to initSinTable.
        initStatics();
    }
}
