/*
 * Checks the lines SoundMeter's main prints for one file: measure captures System.out around main,
 * and row rebuilds the expected CSV row from the constant sample each block holds. A constant
 * block's RMS is that sample's magnitude, so each block's value per channel is its natural log,
 * and min, mean, sd and max are taken over full blocks only.
 */
import static SoundStream.Waves.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.text.NumberFormat;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SoundMeterTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** What `java SoundMeter f` prints. */
    static String measure(File f) {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush puts all text in out before it is read; System.out is put back in finally even
        // when main throws.
        System.setOut(new PrintStream(out, true));
        try { SoundMeter.main(new String[] {f.getPath()}); } finally { System.setOut(old); }
        return out.toString();
    }

    /** The row for a file of two full blocks whose channel c holds constant samples rms[c][0], then rms[c][1]. */
    static String row(File f, double[]... rms) {
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        // US locale with at most three fraction digits, so ln 3 ≈ 1.0986 prints as 1.099 and 0
        // prints without a point.
        nf.setMaximumFractionDigits(3);
        StringBuilder sb = new StringBuilder(f.getPath() + ",1024,");
        for (double[] r : rms) {
            double a = Math.log(r[0]), b = Math.log(r[1]);
            // For two values the n-1 standard deviation is |a-b|/√2: with a = ln 1000 ≈ 6.908 and
            // b = ln 3000 ≈ 8.006 it gives 0.777.
            sb.append(nf.format(Math.min(a, b)) + "," + nf.format((a + b) / 2) + "," + nf.format(Math.abs(a - b) / Math.sqrt(2))
                + "," + nf.format(Math.max(a, b)) + ",");
        }
        // The row ends its line and main prints one more empty line.
        return sb + "\n\n";
    }

    static final String STEREO = "Filename,BlockSize,min[0],mean[0],sd[0],max[0],min[1],mean[1],sd[1],max[1],\n";

    /** Two full blocks and a partial one that is left out; two blocks give a mean and sd. */
    @Test public void commandLinePrintsHeaderAndRowForTwoBlockFiles() throws Exception {
        // Channel 0 blocks hold 1000 and 3000, channel 1 blocks -2000 and 4000; the 100-frame tail
        // of 30000 is a partial block and must move no value.
        File st = write(tmp.newFile("st.wav"), 16, 16, join(join(frames(1024, 1000, -2000), frames(1024, 3000, 4000)), frames(100, 30000, 30000)));
        assertTrue(measure(st).endsWith(STEREO + row(st, new double[] {1000, 3000}, new double[] {2000, 4000})));
        File mono = write(tmp.newFile("mono.wav"), 16, 16, join(frames(1024, 2000), frames(1024, 6000)));
        // The mono header names its one channel R and has no trailing comma.
        assertTrue(measure(mono).endsWith("Filename,BlockSize,minR,meanR,sdR,maxR\n" + row(mono, new double[] {2000, 6000})));
    }

    @Test public void commandLineMeasuresTwentyFourAndThirtyTwoBitSamples() throws Exception {
        // 24-bit values up to 8000000 stay within the signed 8388607; a negative sample gives the
        // log of its magnitude.
        File f24 = write(tmp.newFile("f24.wav"), 24, 16, join(frames(1024, -5000000, 8000000), frames(1024, 300000, -100000)));
        assertTrue(measure(f24).endsWith(STEREO + row(f24, new double[] {5000000, 300000}, new double[] {8000000, 100000})));
        File f32 = write(tmp.newFile("f32.wav"), 32, 16, join(frames(1024, 2000000000), frames(1024, -70000)));
        assertTrue(measure(f32).endsWith(row(f32, new double[] {2000000000, 70000})));
    }

    /** Each value is one CSV field, as many as the header names, in any locale and with no full block. */
    @Test public void rowHasOneFieldPerValueInAnyLocale() throws Exception {
        Locale old = Locale.getDefault();
        try {
            for (Locale l : new Locale[] {Locale.GERMANY, Locale.US})
                for (int n : new int[] {100, 2048}) {
                    // Under GERMANY a decimal comma would split a field in two, so each locale is
                    // tried.
                    Locale.setDefault(l);
                    // 100 frames give no full block; 2048 give two.
                    String[] lines = measure(write(tmp.newFile(), 16, 16, frames(n, 5, 7))).split("\n");
                    // split drops the trailing empty lines, so the last two are the header and the
                    // row, compared by field count.
                    assertEquals(lines[lines.length - 2].split(",").length, lines[lines.length - 1].split(",").length);
                }
        } finally {
            Locale.setDefault(old);
        }
    }

    /**
     * The timeout fails the test if the constructor with block size 0 never returns.
     */
    @Test(timeout = 20000) public void equalBlocksHaveSdZeroAndBlockSizeZeroReadsNoBlock() throws Exception {
        File f = write(tmp.newFile("c.wav"), 16, 16, frames(7 * 1024, 3));
        // Seven equal blocks of 3 give ln 3 ≈ 1.099 for min, mean and max and sd 0.
        assertTrue(measure(f).endsWith(",1024,1.099,1.099,0,1.099,\n\n"));
        new SoundMeter(f.getPath(), 0, false); // returns, with no block read
    }
}
