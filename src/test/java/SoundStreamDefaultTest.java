/*
 * Runs the same kinds of checks against the default package's reader, writer and format as the
 * SoundStream tests, with WaveFile as a second reader of sink output and of files with LIST
 * chunks. copy drives the sink through the putBlock form that the channel count and block fill
 * call for. With 40 frames in 16-frame blocks, the mono and stereo runs of the byte-for-byte test
 * use full and partial blocks in both.
 */
import static SoundStream.Waves.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The default package's WaveFileSoundSource, WaveFileSoundSinkVS and SoundFileFormat. */
public class SoundStreamDefaultTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test public void sourceReadsBlocksChannelsAndSamples() throws Exception {
        File fn = write(tmp.newFile(), 16, 16, ramp(10, 1));
        WaveFileSoundSource src = new WaveFileSoundSource(fn.getPath());
        src.setBlockSize(4);
        int[][] d = new int[2][4];
        assertEquals(4, src.nextBlock(d));
        // Channel 1 of ramp(10, 1) counts down, so the first block holds 0 to -3.
        assertArrayEquals(new int[] {0, -1, -2, -3}, d[1]);
        int[] ch = new int[4];
        // A single-channel read moves on to frames 4 to 7.
        assertEquals(4, src.nextBlock(ch, 0));
        assertArrayEquals(new int[] {4, 5, 6, 7}, ch);
        // Two frames remain, then 0 marks the end.
        assertEquals(2, src.nextBlock(d));
        assertEquals(0, src.nextBlock(d));
        float[] s = new float[5];
        // From frame 8, channel 1 yields its last two samples and three slots stay 0.
        assertEquals(2, src.getSamples(s, 1, 8, 5));
        assertArrayEquals(new float[] {-8, -9, 0, 0, 0}, s, 0);
        src.rewind();
        // Both channels peak at magnitude 9.
        assertArrayEquals(new float[] {9, 9}, src.amplitudeInfo(), 0);
        assertTrue(src.toString().contains(fn.getPath()));
        src.closeSource();
        File dir = tmp.newFolder();
        // With no new.wav in dir main prints EXCEPTION; once new.wav exists it prints nothing.
        assertTrue(run(dir, "WaveFileSoundSource").contains("EXCEPTION"));
        write(new File(dir, "new.wav"), 16, 16, ramp(3, 1));
        assertEquals("", run(dir, "WaveFileSoundSource"));
    }

    /** Copies a file through the sink with all four putBlock forms, using the format read from it. */
    static void copy(File in, File out, int nc) throws Exception {
        WaveFileSoundSource src = new WaveFileSoundSource(in.getPath());
        src.setBlockSize(16);
        WaveFileSoundSinkVS sink = new WaveFileSoundSinkVS(out.getPath(), src.sff.makeCopy(), 16);
        int[][] d = new int[nc][16];
        for (int n; (n = src.nextBlock(d)) > 0; )
            if (n == 16 && nc == 2) sink.putBlock(d); else if (nc == 2) sink.putBlock(d, n);
            else if (n == 16) sink.putBlock(d[0]); else sink.putBlock(d[0], n);
        sink.close();
        src.close();
    }

    @Test public void sinkCopiesAFileByteForByte() throws Exception {
        for (int nc = 1; nc <= 2; nc++) {
            // The mono file holds -5 throughout, so negative samples must survive the copy too.
            File in = write(tmp.newFile(), 16, 16, nc == 2 ? ramp(40, 300) : frames(40, -5)), out = tmp.newFile();
            copy(in, out, nc);
            assertArrayEquals(Files.readAllBytes(in.toPath()), Files.readAllBytes(out.toPath()));
        }
    }

    @Test public void sinkWritesTagsForANewFormat() throws Exception {
        SoundFileFormat f = new SoundFileFormat();
        f.setNumberChannels((short) 1);
        File out = tmp.newFile();
        WaveFileSoundSinkVS sink = new WaveFileSoundSinkVS(out.getPath(), f, 1024);
        int[] d = new int[1000];
        d[999] = -7;
        // 1000 values into a sink with block size 1024 must still give 1000 frames.
        sink.putBlock(d);
        sink.close();
        assertEquals("RIFF WAVEfmt  data", tags(out));
        WaveFile back = new WaveFile(out.getPath());
        assertEquals(1000, back.sff.getNumberSamples());
        // WaveFile reads the last value of the single channel back as -7.
        assertEquals(-7, back.ourData[0][999], 0);
    }

    @Test public void formatSkipsALongFmtChunkAndSettersKeepSizesConsistent() throws Exception {
        // A 16-bit file with an 18-byte fmt chunk.
        WaveFileSoundSource src = new WaveFileSoundSource(write(tmp.newFile(), 16, 18, ramp(3, 100)).getPath());
        assertEquals(3, src.sff.getNumberSamples());
        src.setBlockSize(3);
        int[][] d = new int[2][3];
        src.nextBlock(d);
        assertArrayEquals(new int[] {0, 100, 200}, d[0]);
        File listed = listed(write(tmp.newFile(), 16, 16, ramp(3, 100)));
        src = new WaveFileSoundSource(listed.getPath());
        src.setBlockSize(5);
        // LIST chunks around data must add no frames to the three.
        assertEquals(3, src.nextBlock(new int[2][5]));
        // WaveFile skips the same chunks and reads channel 1 as 0, -1, -2.
        assertArrayEquals(new float[] {0, -1, -2}, new WaveFile(listed.getPath()).ourData[1], 0);
        SoundFileFormat f = new SoundFileFormat();
        f.setNumberSamples(1000);
        f.setBitsPerSample((short) 24);
        f.setNumberChannels((short) 1);
        assertArrayEquals(new int[] {132300, 3, 3000, 3036}, new int[] {f.byteRate, f.blockAlign, f.dataChunkSize, f.chunkSize});
    }
}
