import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * One resource pack read from the JAR: a big-endian int entry count, then per entry its name as
 * writeUTF ("/" first, e.g. "/main.s"), a big-endian int length and that many bytes.
 * tools/mkpak.py writes this layout. A pack that cannot be read is empty.
 */
public class ResourceLoader {

    String[] names;
    byte[][] entries;

    public ResourceLoader(String pak) {
        names = new String[0];
        entries = new byte[0][];
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(pak));
            int count = in.readInt();
            String[] loadedNames = new String[count];
            byte[][] loadedEntries = new byte[count][];
            for (int i = 0; i < count; i++) {
                loadedNames[i] = in.readUTF();
                loadedEntries[i] = new byte[in.readInt()];
                in.readFully(loadedEntries[i]);
            }
            in.close();
            names = loadedNames;
            entries = loadedEntries;
        } catch (Exception ex) {
            System.out.println("pak " + pak + ": " + ex);
        }
    }

    /**
     * Index of the entry with exactly this name, or -1 when the pack has none (also for null).
     */
    public int indexOf(String name) {
        for (int i = 0; name != null && i < names.length; i++) {
            if (names[i].equals(name)) return i;
        }
        return -1;
    }

    /**
     * The entry decoded as PNG, or null when the pack has no such entry, so callers can try the
     * other pack.
     */
    public Image loadImage(String name) {
        int i = indexOf(name);
        if (i < 0) return null;
        return Image.createImage(entries[i], 0, entries[i].length);
    }

    /**
     * A fresh copy of the entry's bytes (callers write into map data), or null when absent.
     */
    public byte[] readBytes(String name) {
        int i = indexOf(name);
        if (i < 0) return null;
        byte[] copy = new byte[entries[i].length];
        System.arraycopy(entries[i], 0, copy, 0, copy.length);
        return copy;
    }

    /**
     * The entry as UTF-8 text without a leading byte-order mark, or null when absent. Lines end
     * in CR, fields of the string tables end in '|'.
     */
    public String loadText(String name) {
        int i = indexOf(name);
        if (i < 0) return null;
        String text;
        try {
            text = new String(entries[i], "UTF-8");
        } catch (IOException e) {
            text = new String(entries[i]);
        }
        if (text.length() > 0 && text.charAt(0) == '\uFEFF') text = text.substring(1);
        return text;
    }

    /**
     * A stream over the entry, for Manager.createPlayer; a missing entry throws instead of
     * giving null.
     */
    public InputStream getResourceStream(String name) throws IOException {
        int i = indexOf(name);
        if (i < 0) throw new IOException("no " + name);
        return new ByteArrayInputStream(entries[i]);
    }
}
