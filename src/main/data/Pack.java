import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Build tool: packs the readable data files into the game's resource files.
 * Usage: java Pack.java <dataDir> <outDir>
 *
 * <name>.s.txt -> <outDir>/<name>.s, a string table as GameCanvas.loadStringTable reads it:
 *   2-byte little-endian count, then per string a 2-byte little-endian byte length and the UTF-8 bytes.
 *   Every line of the text file is one string, kept as it is (an empty line is an empty string).
 *
 * <name>.lib -> <outDir>/<name>, a library as GameCanvas.loadLibrary reads it:
 *   2-byte little-endian count N+1, then N+1 4-byte little-endian offsets (offsets[0] = 0, the last one
 *   marks the end), then the data; entry i spans offsets[i]..offsets[i+1].
 *   Each non-blank line not starting with '#' is one entry: whitespace-separated byte values
 *   (-128..255), or '-' for an empty entry. Text after " #" is a comment.
 */
public class Pack {
    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java Pack.java <dataDir> <outDir>");
            System.exit(2);
        }
        File dataDir = new File(args[0]);
        File outDir = new File(args[1]);
        outDir.mkdirs();
        File[] files = dataDir.listFiles();
        // listFiles returns null when the path is not a readable folder.
        if (files == null) {
            throw new IOException("no such folder: " + dataDir);
        }
        for (File f : files) {
            String name = f.getName();
            if (name.endsWith(".s.txt")) {
                // Dropping the last 4 characters removes only ".txt", so "menu.s.txt" is written
                // as "menu.s".
                write(new File(outDir, name.substring(0, name.length() - 4)), stringTable(f));
            } else if (name.endsWith(".lib")) {
                // Dropping ".lib" leaves the bare name, so "menu.lib" is written as "menu".
                write(new File(outDir, name.substring(0, name.length() - 4)), library(f));
            }
        }
    }

    static List<String> lines(File f) throws IOException {
        String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        List<String> lines = new ArrayList<>();
        int start = 0;
        // A final '\n' ends the last line without adding an empty one: "a\n\nb\n" gives "a", "",
        // "b". An empty file gives no lines.
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            // Strips the '\r' of a CRLF line ending so it is not packed into the string.
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            lines.add(line);
            start = end + 1;
        }
        return lines;
    }

    static byte[] stringTable(File f) throws IOException {
        List<String> strings = lines(f);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An oversized count throws before anything is written, so no partial file is left behind.
        short16(out, strings.size(), f + ": too many strings");
        for (int i = 0; i < strings.size(); i++) {
            byte[] b = strings.get(i).getBytes(StandardCharsets.UTF_8);
            short16(out, b.length, f + ": string " + i + " is too long");
            out.write(b);
        }
        return out.toByteArray();
    }

    static byte[] library(File f) throws IOException {
        List<byte[]> entries = new ArrayList<>();
        int lineNo = 0;
        for (String line : lines(f)) {
            lineNo++;
            // Only " #" with a space before it starts a comment, so a '#' stuck to a token reaches
            // parseInt and fails there.
            int hash = line.indexOf(" #");
            if (hash >= 0) {
                line = line.substring(0, hash);
            }
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.equals("-")) {
                entries.add(new byte[0]);
                continue;
            }
            String[] tokens = line.split("\\s+");
            byte[] entry = new byte[tokens.length];
            for (int i = 0; i < tokens.length; i++) {
                int v;
                try {
                    v = Integer.parseInt(tokens[i]);
                } catch (NumberFormatException e) {
                    throw new IOException(f + ":" + lineNo + ": not a byte: " + tokens[i]);
                }
                if (v < -128 || v > 255) {
                    throw new IOException(f + ":" + lineNo + ": byte out of range: " + v);
                }
                // The cast keeps the low 8 bits, so 200 and -56 pack to the same byte.
                entry[i] = (byte) v;
            }
            entries.add(entry);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // N entries need N+1 offsets, and that count must fit in 16 bits, so at most 65534
        // entries.
        short16(out, entries.size() + 1, f + ": too many entries");
        int offset = 0;
        // The loop runs once more than there are entries to write the end offset; entries of
        // lengths 3, 0 and 2 give offsets 0, 3, 3, 5.
        for (int i = 0; i <= entries.size(); i++) {
            int32(out, offset);
            if (i < entries.size()) {
                offset += entries.get(i).length;
            }
        }
        for (byte[] entry : entries) {
            out.write(entry);
        }
        return out.toByteArray();
    }

    static void short16(ByteArrayOutputStream out, int v, String error) throws IOException {
        if (v > 0xFFFF) {
            throw new IOException(error);
        }
        out.write(v & 0xFF);
        out.write((v >> 8) & 0xFF);
    }

    static void int32(ByteArrayOutputStream out, int v) {
        out.write(v & 0xFF);
        out.write((v >> 8) & 0xFF);
        out.write((v >> 16) & 0xFF);
        out.write((v >> 24) & 0xFF);
    }

    static void write(File f, byte[] data) throws IOException {
        // An existing output file is overwritten.
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }
}
