import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.ShortBuffer;
import java.nio.channels.FileChannel;

/*
 * This is a set of things that will accept data into a a file.
 * It is just like WaveFile, only we dont know how big it will be.
 * So it will grow a file by writing blocks through a byte buffer
 * and finally you call close when done, to finish it up.
 */
public class WaveFileSoundSinkVS
{
    SoundFileFormat sff;

    private FileChannel ourFileChannel;
    private MappedByteBuffer mbb;
    private ByteBuffer bb;
    private ShortBuffer short_buffer;
    private int samplesWritten = 0;

    /**
     * Here's the deal:  we get the filename of the file to create.
     * It will use it to create a file.  It then creates a byte buffer
     * of 4*BlockSize bytes, writes the header through it to the front
     * of the file.  The final header is written when close is called.
     *@param filename is a String which must define a legal file to be created
     *@param s is the SoundFileFormat to use
     *@param BlockSize is an int which sets the size of the buffer to allocate...
     */
    public WaveFileSoundSinkVS(String filename, SoundFileFormat s, int BlockSize) throws Exception
    {
      sff = s;
      if (sff.bitsPerSample != 16)
        System.out.println("Youre trying to put data into a sound sink that isnt 16 bits\n This probably wont work");

      // Each putBlock call must fit in this buffer: 4*BlockSize bytes holds BlockSize stereo 16
      // bit frames, because each is 2 channels of 2 bytes.
      bb = ByteBuffer.wrap(new byte[4*BlockSize]);
      ourFileChannel = (new RandomAccessFile(filename, "rw")).getChannel();
      bb.order(ByteOrder.LITTLE_ENDIAN);
      // The header written here uses the sample count from s; close() writes it again with the
      // count that was really written.
      sff.writeFormatToBuffer(bb); // start with an empty but correct header
      bb.flip();
      ourFileChannel.write(bb);
    }
    public void     setSFF(SoundFileFormat s)
    {
      sff = s;
    }

    /**
     * Given a block of data, write the data presuming that there is room for it.
     * @param data is a 2 dimensional array int[number_of_channels][number_of_samples]
     * we assume that the array length and sizes have been set properly for this data, so that
     * the data[] array has length sff.numberChannels and data[0] has length sff.numberSamples.
     * The samples are written interleaved.
     */
    public void putBlock(int[][] data) throws Exception
    {
      bb.clear();
      for (int i=0;i<data[0].length;i++)
      {
        for (int c=0;c<data.length;c++)
        {
          bb.putShort((short) data[c][i]);
        }
      }
      bb.flip();
      try
      {
        ourFileChannel.write(bb);
      }
      catch (Exception e)
      { System.out.println(e.toString()); throw e; }
      samplesWritten += data[0].length;
    }
    /**
     * Given a block of data, write the data presuming that there is room for it.
     * This version takes a final parameter which imposes a maximum number of samples
     * per channel to take from the array.  It can only be used to reduce the number of
     * samples written, not increase it.
     * @param data is a 2 dimensional array int[number_of_channels][number_of_samples]
     * we assume that the array length and sizes have been set properly for this data, so that
     * the data[] array has length sff.numberChannels and data[0] has length sff.numberSamples.
     * The samples are written interleaved.
     */
    public void putBlock(int[][] data, int cap) throws Exception
    {
      bb.clear();
      for (int i=0;i<cap;i++)
      {
        for (int c=0;c<data.length;c++)
        {
          bb.putShort((short) data[c][i]);
        }
      }
      bb.flip();
      try
      {
        ourFileChannel.write(bb);
      }
      catch (Exception e)
      { System.out.println(e.toString()); throw e; }
      samplesWritten += cap;
    }
    /**
     * Given a block of data, write the data presuming that there is room for it.
     * @param data is a 1 dimensional array int[number_of_samples], and it contains only
     * a single channel of data.  This really only makes sense for mono sound.
     */
    public void putBlock(int[] data) throws Exception
    {
      bb.clear();
      for (int i=0;i<data.length;i++)
      {
          bb.putShort((short) data[i]);
      }
      bb.flip();
      try
      {
        ourFileChannel.write(bb);
      }
      catch (Exception e)
      { System.out.println(e.toString()); throw e; }
      samplesWritten += data.length;
    }
    /**
     * Given a block of data, write the data presuming that there is room for it.
     * This version can be used to write a only part of the given array out to the file.
     * It will write at most cap samples, which can be used to reduce the number of
     * samples written from the array.
     * @param data is a 1 dimensional array int[number_of_samples], and it contains only
     * a single channel of data.  This really only makes sense for mono sound.
     */
    public void putBlock(int[] data, int cap) throws Exception
    {
      bb.clear();
      for (int i=0;i<cap;i++)
      {
          bb.putShort((short) data[i]);
      }
      bb.flip();
      try
      {
        ourFileChannel.write(bb);
      }
      catch (Exception e)
      { System.out.println(e.toString()); throw e; }
      // Counts samples per channel, the unit setNumberSamples expects in close(), once written.
      samplesWritten += cap;
      bb.clear();
    }
    /**
     * Close the format.  Write the final header which might have changed
     * NumberSamples to the correct number.
     */
    public void close() throws Exception
    {
      SoundFileFormat tempformat = sff.makeCopy();
      tempformat.setNumberSamples(samplesWritten);
      bb.clear();
      tempformat.writeFormatToBuffer(bb); // final header with the real sample count
      bb.flip();
      // The channel is closed whether or not the header write succeeds.
      try (FileChannel fc = ourFileChannel)
      {
        fc.write(bb, 0);
      }
      catch (Exception e)
      { System.out.println(e.toString()); throw e; }
    }
}
