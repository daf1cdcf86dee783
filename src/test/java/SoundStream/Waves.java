package SoundStream;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/** Writes the wave files that the tests read, and runs a main class as its users do. */
public class Waves {
    /** Writes a PCM file whose frame i holds frames[i][c] in channel c, after a fmt chunk of fmtSize bytes. */
    public static File write(File f, int bits, int fmtSize, int[][] frames) throws Exception {
        int nc = frames[0].length, bps = bits / 8, size = frames.length * nc * bps;
        ByteBuffer b = ByteBuffer.allocate(28 + fmtSize + size).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(b.capacity() - 8).put("WAVEfmt ".getBytes()).putInt(fmtSize);
        b.putShort((short) 1).putShort((short) nc).putInt(44100).putInt(44100 * nc * bps);
        b.putShort((short) (nc * bps)).putShort((short) bits);
        b.position(20 + fmtSize);
        b.put("data".getBytes()).putInt(size);
        for (int[] frame : frames)
            for (int s : frame)
                for (int k = 0; k < bps; k++) b.put((byte) (s >> (8 * k)));
        Files.write(f.toPath(), b.array());
        return f;
    }

    /** Puts an odd-sized LIST chunk, padded, before the data chunk of f and another after it. */
    public static File listed(File f) throws Exception {
        byte[] b = Files.readAllBytes(f.toPath()), list = "LIST\3\0\0\0abc\0".getBytes();
        int at = new String(b, "ISO-8859-1").indexOf("data");
        java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
        o.write(b, 0, at);
        o.write(list);
        o.write(b, at, b.length - at);
        o.write(list);
        Files.write(f.toPath(), o.toByteArray());
        return f;
    }

    /** n frames, each holding values[c] in channel c. */
    public static int[][] frames(int n, int... values) {
        int[][] f = new int[n][];
        for (int i = 0; i < n; i++) f[i] = values.clone();
        return f;
    }

    /** Frames whose channel 0 counts up from 0 by scale and channel 1 down from 0 by 1. */
    public static int[][] ramp(int n, int scale) {
        int[][] f = new int[n][];
        for (int i = 0; i < n; i++) f[i] = new int[] {i * scale, -i};
        return f;
    }

    public static int[][] join(int[][] a, int[][] b) {
        int[][] f = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, f, a.length, b.length);
        return f;
    }

    /** The tags at the places of RIFF, WAVE and fmt, and data in a 44-byte header. */
    public static String tags(File f) throws Exception {
        String h = new String(Files.readAllBytes(f.toPath()), 0, 40);
        return h.substring(0, 4) + " " + h.substring(8, 16) + " " + h.substring(36, 40);
    }

    /** Runs `java -cp CLASSES mainClass` in dir and returns what it printed. */
    public static String run(File dir, String mainClass) throws Exception {
        String cp = new File(SoundFileFormat.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp, mainClass)
            .directory(dir).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }
}
