/*
 * Exercises the SoundStream package's wave reader, writer and format on files that Waves writes.
 * Covered are block reads of both channels or one, sample reads from any frame, seeking, copying
 * through the sink, and headers with a long fmt chunk, an extensible format tag or extra LIST
 * chunks. The sink tests read their output back through WaveFileSoundSource, so reader and writer
 * are checked against each other as well as against raw bytes.
 */
package SoundStream;

import static SoundStream.Waves.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SoundStreamTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test public void sourceReadsSixteenTwentyFourAndThirtyTwoBitSamples() throws Exception {
        // Negative scales indexed by bits/8 keep each five-frame ramp in range: 4 × -500000000 is
        // -2000000000, above the 32-bit minimum, and 4 × -8000 is -32000 for 16 bits.
        int[] scale = {0, 0, -8000, -2000000, -500000000};
        for (int bits = 16; bits <= 32; bits += 8) {
            int s = scale[bits / 8];
            // Channel 0 holds 0, s, 2s, 3s, 4s and channel 1 holds 0, -1, ..., -4.
            WaveFileSoundSource src = new WaveFileSoundSource(write(tmp.newFile(), bits, 16, ramp(5, s)).getPath());
            src.setBlockSize(2);
            int[][] d = new int[2][2];
            assertEquals(2, src.nextBlock(d));
            assertArrayEquals(new int[] {0, s}, d[0]);
            int[] ch = new int[2];
            // A channel index fills that channel only, from the next two frames, frames 2 and 3.
            assertEquals(2, src.nextBlock(ch, 1));
            assertArrayEquals(new int[] {-2, -3}, ch);
            // One frame is left, so the block read returns 1 with frame 4 first.
            assertEquals(1, src.nextBlock(d));
            assertEquals(4 * s, d[0][0]);
            float[] f = new float[3];
            // Three samples of channel 0 asked for from frame 3 give two, and the third slot stays
            // 0.
            assertEquals(2, src.getSamples(f, 0, 3, 3));
            assertArrayEquals(new float[] {3 * s, 4 * s, 0}, f, 0);
            src.seekSample(1);
            assertEquals(2, src.nextBlock(ch, 0));
            assertArrayEquals(new int[] {s, 2 * s}, ch);
            src.rewind();
            // After rewind amplitudeInfo gives each channel's largest magnitude: |4s| and 4.
            assertArrayEquals(new float[] {Math.abs(4f * s), 4}, src.amplitudeInfo(), 0);
            src.close();
        }
        File dir = tmp.newFolder();
        write(new File(dir, "test.wav"), 16, 16, ramp(3, 1));
        // main runs as its own process in dir, reading test.wav there, and its printed header
        // fields are checked.
        String out = run(dir, "SoundStream.WaveFileSoundSource");
        assertTrue(out, out.contains("RIFF_header= 'RIFF'") && out.contains("numberChannels =2") && out.contains("Number Samples =3"));
    }

    @Test public void sinkCopiesAFileByteForByte() throws Exception {
        File in = write(tmp.newFile(), 16, 16, ramp(40, 300)), out = tmp.newFile();
        WaveFileSoundSource src = new WaveFileSoundSource(in.getPath());
        src.setBlockSize(16);
        // makeCopy gives the sink the read file's header, so a copy in 16-frame blocks must match
        // the input bytes.
        WaveFileSoundSinkVS sink = new WaveFileSoundSinkVS(out.getPath(), src.sff.makeCopy(), 16);
        int[][] d = new int[2][16];
        for (int n; (n = src.nextBlock(d)) > 0; )
            if (n == 16) sink.putBlock(d); else sink.putBlock(d, n);
        sink.close();
        assertArrayEquals(Files.readAllBytes(in.toPath()), Files.readAllBytes(out.toPath()));
    }

    @Test public void sinkWritesTagsForANewFormat() throws Exception {
        SoundFileFormat f = new SoundFileFormat();
        f.setNumberChannels((short) 1);
        File out = tmp.newFile();
        WaveFileSoundSinkVS sink = new WaveFileSoundSinkVS(out.getPath(), f, 1024);
        int[] d = new int[1000];
        d[999] = -7;
        // 600 samples from one array, then the other 400 as a whole array: the file must hold 1000
        // frames with -7 last.
        sink.putBlock(d, 600);
        sink.putBlock(java.util.Arrays.copyOfRange(d, 600, 1000));
        sink.close();
        assertEquals("RIFF WAVEfmt  data", tags(out));
        WaveFileSoundSource back = new WaveFileSoundSource(out.getPath());
        assertEquals(1000, back.sff.getNumberSamples());
        float[] last = new float[1];
        assertEquals(1, back.getSamples(last, 0, 999, 1));
        assertEquals(-7, last[0], 0);
        File st = tmp.newFile();
        // A fresh format, four values, then a count of 2 must give three frames.
        WaveFileSoundSinkVS stereo = new WaveFileSoundSinkVS(st.getPath(), new SoundFileFormat(), 16);
        stereo.putBlock(new int[] {1, -1, 2, -2});
        stereo.putBlock(new int[] {3, -3, 9, 9}, 2);
        stereo.close();
        assertEquals(3, new WaveFileSoundSource(st.getPath()).sff.getNumberSamples());
    }

    @Test public void sourceReadsOnlyTheDataChunkOfAnExtensibleFileWithOtherChunks() throws Exception {
        // 24-bit with a 40-byte fmt chunk, and LIST chunks before and after data.
        File f = listed(write(tmp.newFile(), 24, 40, ramp(3, 100)));
        // Offset 20 is the format tag; writeShort is big-endian, so FE FF is read little-endian as
        // the extensible tag 0xFFFE.
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) { r.seek(20); r.writeShort(0xFEFF); }
        WaveFileSoundSource src = new WaveFileSoundSource(f.getPath());
        src.setBlockSize(5);
        int[][] d = new int[2][5];
        // Only the three data frames are read; the LIST after data must add none.
        assertEquals(3, src.nextBlock(d));
        assertArrayEquals(new int[] {0, 100, 200, 0, 0}, d[0]);
    }

    @Test public void formatSkipsALongFmtChunkAndSettersKeepSizesConsistent() throws Exception {
        WaveFileSoundSource src = new WaveFileSoundSource(write(tmp.newFile(), 24, 18, ramp(3, 100)).getPath());
        assertEquals(3, src.sff.getNumberSamples());
        // An 18-byte fmt chunk is held as 16, and its two extra bytes are skipped before data.
        assertEquals(16, src.sff.formatChunkSize);
        float[] f = new float[3];
        src.getSamples(f, 0, 0, 3);
        assertArrayEquals(new float[] {0, 100, 200}, f, 0);
        SoundFileFormat s = new SoundFileFormat();
        s.setNumberSamples(1000);
        s.setBitsPerSample((short) 24);
        s.setNumberChannels((short) 1);
        // All four follow the last setters: byteRate 44100 × 3 = 132300, blockAlign 3, data 1000 ×
        // 3 = 3000, chunkSize 3000 + 36 = 3036.
        assertArrayEquals(new int[] {132300, 3, 3000, 3036}, new int[] {s.byteRate, s.blockAlign, s.dataChunkSize, s.chunkSize});
    }
}
