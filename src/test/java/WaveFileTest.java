/*
 * Checks WaveFile, which holds a file's samples in per-channel arrays of the storage type asked
 * for: floats in ourData by default, or short, int and long arrays under the s_, i_ and l_
 * prefixes. Files written by Waves test widening, truncated data, peaks, channel choice, slicing,
 * channel joining, writing back, and what main leaves in new.wav.
 */
import static SoundStream.Waves.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WaveFileTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Stereo 16-bit file of n frames: channel 0 is 0, 1, 2, ... and channel 1 is 0, -1, -2, ... */
    String stereo(int n) throws Exception {
        return write(tmp.newFile(), 16, 16, ramp(n, 1)).getPath();
    }

    @Test public void readsSixteenBitAsFloatAndWidensShortForTwentyFourBit() throws Exception {
        assertArrayEquals(new float[] {0, -1, -2, -3}, new WaveFile(stereo(4)).ourData[1], 0);
        String f24 = write(tmp.newFile(), 24, 16, new int[][] {{-5000000, 7}, {8388607, -1}}).getPath();
        // Short storage cannot hold 24-bit values near ±8 million, so WaveFile switches itself to
        // int.
        WaveFile wf = new WaveFile(f24, WaveFile.stype_short);
        assertEquals(WaveFile.stype_int, wf.our_storage_type);
        assertArrayEquals(new int[] {-5000000, 8388607}, wf.i_ourData[0]);
        assertArrayEquals(new int[] {7, -1}, wf.i_ourData[1]);
        // 8-bit PCM is unsigned with 128 as zero, so 128, 255 and 0 read as 0, 127 and -128.
        String u8 = write(tmp.newFile(), 8, 16, new int[][] {{128}, {255}, {0}}).getPath();
        assertArrayEquals(new short[] {0, 127, -128}, new WaveFile(u8, WaveFile.stype_short).s_ourData[0]);
    }

    @Test public void headerClaimingMoreSamplesThanTheFileHoldsThrows() throws Exception {
        String fn = stereo(10);
        // Two bytes cut leave the last frame short of the data size the header claims.
        try (RandomAccessFile f = new RandomAccessFile(fn, "rw")) { f.setLength(f.length() - 2); }
        assertThrows(Exception.class, () -> new WaveFile(fn));
        assertThrows(Exception.class, () -> new WaveFile(fn, WaveFile.stype_int));
    }

    @Test public void amplitudeInfoAndChannelSelection() throws Exception {
        WaveFile wf = new WaveFile(stereo(5));
        // Channel 0 reaches 4 and channel 1 reaches -4, so both peaks are 4.
        assertArrayEquals(new float[] {4, 4}, wf.amplitudeInfo(), 0);
        assertArrayEquals(new float[] {4, 4}, new WaveFile(stereo(5), WaveFile.stype_int).amplitudeInfo(), 0);
        wf.selectChannel(1);
        // wavedata becomes the channel's own array, not a copy.
        assertSame(wf.ourData[1], wf.wavedata);
        wf.selectChannel(2);
        // A stereo file has no channel 2, so the choice stays at 1.
        assertEquals(1, wf.getChannel());
    }

    @Test public void extractWaveFileTakesFirstToLastSample() throws Exception {
        // First and last are both kept: 2 to 4 gives three frames.
        WaveFile part = new WaveFile(stereo(6)).extractWaveFile(2, 4);
        assertEquals(3, part.sff.getNumberSamples());
        assertArrayEquals(new float[] {-2, -3, -4}, part.ourData[1], 0);
        assertArrayEquals(new short[] {-2, -3, -4}, new WaveFile(stereo(6), WaveFile.stype_short).extractWaveFile(2, 4).s_ourData[1]);
    }

    @Test public void extractMonoWaveFileWidensToTheRequestedTypeAndRejectsABadChannel() throws Exception {
        WaveFile wf = new WaveFile(stereo(3), WaveFile.stype_short);
        WaveFile mono = wf.extractMonoWaveFile(1, WaveFile.stype_int);
        assertEquals(1, mono.sff.numberChannels);
        // Three frames of one 16-bit channel are 6 data bytes, whatever the storage type.
        assertEquals(6, mono.sff.dataChunkSize);
        assertArrayEquals(new int[] {0, -1, -2}, mono.i_wavedata);
        // Channel 2 is out of range, so no file comes back.
        assertNull(wf.extractMonoWaveFile(2, WaveFile.stype_int));
        WaveFile fl = new WaveFile(stereo(3));
        assertArrayEquals(new short[] {0, -1, -2}, fl.extractMonoWaveFile(1, WaveFile.stype_short).s_wavedata);
        assertArrayEquals(new int[] {0, -1, -2}, fl.extractMonoWaveFile(1, WaveFile.stype_int).i_wavedata);
        assertArrayEquals(new long[] {0, -1, -2}, fl.extractMonoWaveFile(1, WaveFile.stype_long).l_wavedata);
    }

    @Test public void addChannelsPutsSourceChannelsAfterOwn() throws Exception {
        WaveFile mono = new WaveFile(write(tmp.newFile(), 16, 16, frames(3, 9)).getPath());
        // The mono file's channel comes first, then the stereo file's two.
        WaveFile all = mono.addChannels(new WaveFile(stereo(3), WaveFile.stype_int));
        String fn = tmp.newFile().getPath();
        all.writeToFile(fn);
        WaveFile back = new WaveFile(fn);
        assertEquals(3, back.sff.numberChannels);
        assertArrayEquals(new float[][] {{9, 9, 9}, {0, 1, 2}, {0, -1, -2}}, back.ourData);
    }

    @Test public void writesSixteenAndThirtyTwoBitFilesAndNeedsAFilename() throws Exception {
        WaveFile wf = new WaveFile(stereo(4), WaveFile.stype_int);
        String f16 = tmp.newFile().getPath();
        wf.writeToFile(f16);
        assertArrayEquals(new float[] {0, -1, -2, -3}, new WaveFile(f16).ourData[1], 0);
        WaveFile fl = new WaveFile(f16);
        // With 32 bits set on the format, writeToFile writes 32-bit samples.
        fl.sff.setBitsPerSample((short) 32);
        String f32 = tmp.newFile().getPath();
        fl.writeToFile(f32);
        WaveFile back = new WaveFile(f32, WaveFile.stype_int);
        assertEquals(32, back.sff.bitsPerSample);
        assertArrayEquals(new int[] {0, 1, 2, 3}, back.i_ourData[0]);
        // A WaveFile made without a file has no name to write to.
        assertThrows(Exception.class, () -> new WaveFile().writeToFile());
    }

    @Test public void mainRewritesNewWavWithItsFirst88001Frames() throws Exception {
        File dir = tmp.newFolder();
        // 88010 frames, of which main keeps the first 88001.
        write(new File(dir, "new.wav"), 16, 16, ramp(88010, 1));
        run(dir, "WaveFile");
        WaveFile back = new WaveFile(new File(dir, "new.wav").getPath());
        assertEquals(88001, back.sff.getNumberSamples());
        // A 44-byte header plus 4 bytes for each 16-bit stereo frame.
        assertEquals(44 + 88001 * 4, new File(dir, "new.wav").length());
        // Channel 1 of frame 88000 is -88000, which 16 bits wrap; the short cast gives the same
        // -22464 the file holds.
        assertEquals((short) -88000, back.ourData[1][88000], 0);
    }
}
