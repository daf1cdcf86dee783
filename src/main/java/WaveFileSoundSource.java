import java.io.FileInputStream;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.ShortBuffer;
import java.nio.channels.FileChannel;

/**
 * A SoundSource that reads 16 bit samples from a wave file.
 * The file is mapped into memory and the samples are handed out in blocks.
 */

public class WaveFileSoundSource extends SoundSource
{
  /**
   * 64*1000 samples per channel; amplitudeInfo allocates one int array of this size per channel.
   */
  public static final int SuggestedBlockSize = 64*1000;
  public static final boolean DEBUG = false;
  /**
  * This is the file name, if no filename is given, this local filename is set to null.
  */
  public String filename;
  /**
  * This is the sound file format, which is a fmt chunk in a RIFF file, but is now
  * being used as a generic block of parameters describing the way a sound block is stored.
  */
  public SoundFileFormat sff;

  public int start_position;
  private FileChannel ourFileChannel;
  private MappedByteBuffer mbb;
  private ShortBuffer short_buffer;

  public int BlockSize;

  /**
   * Get the preferred number of samples to read at a time from this sound source.
   */
  @Override
  public int getBlockSize()
  {
    return BlockSize;
  }
  /**
   * Set the preferred number of samples to read at a time from this sound source.
   */
  @Override
  public void setBlockSize(int bs)
  {
    BlockSize = bs;
  }

  /**
  *  This is the constructor which creates a sound source that reads from a wave file.
  *  @param fn is a file name
  */
  public WaveFileSoundSource(String fn) throws Exception
  {
    this.filename = fn;
    ourFileChannel = (new FileInputStream(filename)).getChannel();
    try
    {
      mbb = ourFileChannel.map(FileChannel.MapMode.READ_ONLY,0,ourFileChannel.size());
      mbb.order(ByteOrder.LITTLE_ENDIAN);
      this.sff = new SoundFileFormat();
      this.sff.readFormatFromBuffer(mbb);
    }
    catch (Exception e)
    {
      ourFileChannel.close();
      throw e;
    }
    // Position right after the header, kept so rewind and getSamples can return to the first
    // sample.
    this.start_position = mbb.position();
    // Reading stops at the end of the data chunk, so a chunk after it is not read as samples.
    if (sff.dataChunkSize >= 0 && sff.dataChunkSize < mbb.remaining())
      mbb.limit(this.start_position + sff.dataChunkSize);
    short_buffer = mbb.asShortBuffer();
    can_rewind = true;
  }
  /**
   * Rewind to begin at the beginning again.
   */
  public void rewind()
  {
    mbb.position(this.start_position);
    // A new view is needed because a ShortBuffer keeps its own position and does not follow
    // mbb.position().
    short_buffer = mbb.asShortBuffer();
  }
  /**
   * A SoundSource provides data in blocks.  It doesnt really need to use the sff to describe the format
   * but I will here in a vain attempt to keep track of the fact that this implements the unstated but
   * obvious use.
   * @param data an int[][] containing [channel][sample].  This may not be filled if there is not enough
   * data left.
   * @return number of samples actually returned.  If the source has less
   * than a full block, then this will provide a partial block.
   */
  @Override
  public int nextBlock(int[][] data)
  {
    int i;
    for (i=0;i<this.BlockSize;i++)
    {
      for (int c = 0; c < this.sff.numberChannels; c++) {
        if (!short_buffer.hasRemaining()) return i;
        data[c][i] = short_buffer.get();
      }
    }
    return i;
  }
  /**
  * A SoundSource provides data in blocks.  This one just provides the data from a single channel
  * of the source data.
  * @param data an int[] to receive some samples
  * @param channel a single channel of data to return
  * @return number of samples actually returned.  If the source has less
  * than a full block, then this will provide a partial block.
  */
  @Override
  public int nextBlock(int[] data, int channel)
  {
    int i;
    for (i=0;i<this.BlockSize;i++)
    {
      for (int c = 0; c < this.sff.numberChannels; c++) {
        if (!short_buffer.hasRemaining()) return i;
        if (c == channel)
          data[i] = short_buffer.get();
        else short_buffer.get();
      }
    }
    return i;
  }
  /**
  * This can be used to retreive a sequence of samples from the given channel.  If the region
  * number_samples is too long, it returns as many as were gotten.
  * @param data a float[] is the desired value.  Samples will be put into it.
  * @param channel int channel number starting at 0
  * @param start_at 0 or bigger is sample number to start at
  * @param number_samples tells how many samples are wanted.
  * @return number of samples actually returned, always 0 or bigger
  */

  public int getSamples(float data[], int channel, int start_at, int number_samples)
  {
    int i;
    // reposition so that you can ask for a range of values more than once.
    mbb.position(this.start_position + start_at*this.sff.numberChannels*2);
    short_buffer = mbb.asShortBuffer();
    for (i=0;i<number_samples;i++)
    {
      for (int c = 0; c < this.sff.numberChannels; c++) {
        if (!short_buffer.hasRemaining()) return i;
        if (c == channel)
          data[i] = short_buffer.get();
        else short_buffer.get();
      }
    }
    return i;
  }
  /**
   * This routine returns the max abs value of all channels by reading all the
   * remaining data.
   * @return float[] containing max value for all channels
   */
  public float[] amplitudeInfo() {
    float amp[] = new float[this.sff.numberChannels];
    setBlockSize(WaveFileSoundSource.SuggestedBlockSize);
    int data[][] = new int [this.sff.numberChannels][WaveFileSoundSource.SuggestedBlockSize];
    int num;
    while( (num = nextBlock(data)) > 0) {
      for (int s = 0; s < num; s++) {
        for (int c = 0; c < this.sff.numberChannels; c++) {
          float t = Math.abs(data[c][s]);
          if (amp[c] < t) amp[c] = t;
        }
      }
    }

    return amp;
  }
  @Override
  public void close()
  {
    try
    {
      ourFileChannel.close();
    }
    catch (Exception e)
    { System.out.println(e.toString()); }
  }

  public void closeSource()
  {
    try
    {
      ourFileChannel.close();
    }
    catch (Exception e)
    { System.out.println(e.toString()); }
  }

  /**
  * Displays the information stored in this sound source.
  */
  @Override
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("Filename = "+filename+"\n");
    sb.append("SoundFileFormat: \n"+this.sff.toString());
    return sb.toString();
  }
  /**
  * Use this to test the routines.  It tries to open new.wav as a sound source.
  */
  public static void main(String[] args)
  {
    WaveFileSoundSource wf=null;
    try
    {
      wf = new WaveFileSoundSource("new.wav");
    }
    catch(Exception e)
    {
      System.out.println("EXCEPTION! " + e.toString());
    }
  }
}
