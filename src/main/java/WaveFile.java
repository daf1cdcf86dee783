import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.MappedByteBuffer;
import java.nio.ShortBuffer;
import java.nio.channels.FileChannel;

/*
 * This is a set of convenience routines to help in handling wave files.
 * Actually, it only uses RIFF files which may or may not have a wave format,
 * though I dont imagine things would work out too well if it isnt a wave file :-)
 * A RIFF is a chunk of len ">l" bytes consisting of a type tag (like "WAVE" or "DATA")
 * followed by len-4 bytes of data.  The format of this data depends on the type tag.
 * If the data length is odd, one additional dead byte is appended to the data.
 *
 * The WaveFile may have more than one channel of data.  For now, I assume that
 * each channel is the same number of samples long.  The wavedata fields hold a reference to
 * the data from the current channel only.  You can select the current channel by calling
 * the selectChannel() method.
 *
 */

public class WaveFile
{
  public static final int stype_float = 0;
  public static final int stype_short = 1;
  public static final int stype_int   = 2;
  public static final int stype_long  = 3;

  /**
   * Bytes each storage type can hold, indexed by the stype_ constants; float is 0 because the
   * widening loop in the constructor never enlarges it.
   */
  public static final int bytes_for_storage[] = new int[]
  {0,2,4,8};
  /*
   * This value describes how we store (in memory) the data read from the file.
   * Some applications are fine with the float data.  Others want to read shorts
   * or integers.  A requested integer type is enlarged when it cannot hold the
   * samples stored in the soundfile.
   */
  public int our_storage_type = stype_float;

  public static final boolean DEBUG = true;
  public static final boolean ByteDebug = false;
  /**
  * This is the file name, if no filename is given, this local filename is set to null.
  */
  public String filename;
  /**
  * This is the sound file format, which is a fmt chunk in a RIFF file, but is now
  * being used as a generic block of parameters describing the way a sound block is stored.
  */
  public SoundFileFormat sff;
  /**
  * This is a data holder for the wave file data.  It is organized as
  * ourData[channel][sample], where channels are things like left and right.
  */
  public float ourData[][];
  public long l_ourData[][];
  public short s_ourData[][];
  public int i_ourData[][];
  public int ourChannel = 0;
  /**
  * this is ourData[ourChannel] so that you dont have to remember to do this lookup any time you
  * want wave function.  Change this when you change ourChannel...
  */
  public float wavedata[];
  public short s_wavedata[];
  public int i_wavedata[];
  public long l_wavedata[];
  /**
  *  This is the constructor which creates an empty WaveFile object.
  */
  public WaveFile()
  {
    this.filename = null;
    this.sff = new SoundFileFormat();
  }
  /**
   * Reads the whole file into memory in the requested storage type, widening an integer type until
   * it can hold one sample of the file.
   */
  public WaveFile(String fn, int stype) throws Exception
  {
    System.out.println("new WaveFile("+fn+","+stype+")\n");
    our_storage_type = stype;
    this.filename = new File(fn).getAbsolutePath();
    if (!(new File(filename).exists()))
    {
       System.out.println("The file "+filename+" doesnt seem to exist");
       throw new Exception("The file "+filename+"doesnt seem to exist");
    }
    if (!(new File(filename).exists()))
    {
       throw new Exception("The file "+filename+"doesnt seem to exist");
    }
    FileChannel ourFileChannel = (new FileInputStream(filename)).getChannel();
    MappedByteBuffer mbb = ourFileChannel.map(FileChannel.MapMode.READ_ONLY,0,ourFileChannel.size());
    // The mapping stays valid without the channel, so it is closed before anything can throw.
    ourFileChannel.close();
    mbb.order(ByteOrder.LITTLE_ENDIAN);
    this.sff = new SoundFileFormat();
    this.sff.readFormatFromBuffer(mbb);
    // Only whole bytes are counted, so 12 bits per sample gives 1 byte and 24 bits gives 3 bytes.
    int bytes_per_sample = this.sff.bitsPerSample/8;
    // Must run before the arrays are allocated so a header that claims more samples than the file
    // holds fails here instead of during the read loops.
    checkSampleData(mbb, bytes_per_sample);
    // Float (0) is never changed; short, int and long step upward until their size covers the
    // sample. For 3 byte samples a short request becomes int, because bytes_for_storage[2] is 4
    // and 4 >= 3.
    while ((our_storage_type > stype_float) && (our_storage_type <= stype_long) && (bytes_for_storage[our_storage_type] < bytes_per_sample))
    {
      our_storage_type++;
    }
    System.out.println(this.toString());
    switch (our_storage_type)
    {
       case stype_short:
         this.s_ourData = new short[this.sff.numberChannels][this.sff.numberSamples];
         break;
       case stype_int:
         this.i_ourData = new int[this.sff.numberChannels][this.sff.numberSamples];
         break;
       case stype_long:
         this.l_ourData = new long[this.sff.numberChannels][this.sff.numberSamples];
         break;
       default:
         this.ourData = new float[this.sff.numberChannels][this.sff.numberSamples];
    }
    // Samples in the file are interleaved, all channels of sample 0 then all channels of sample 1,
    // so the channel loop is the inner one.
    switch (our_storage_type)
    {
      case stype_short:
        for(int i=0;i<this.sff.numberSamples;i++)
        {
          for (int c = 0; c < this.sff.numberChannels; c++) {
            // The narrowing cast keeps the value because the widening loop has already made sure a
            // short can hold bytes_per_sample.
            this.s_ourData[c][i] =  (short) get_number(mbb,bytes_per_sample);
          }
        }
        this.s_wavedata = this.s_ourData[this.ourChannel];
        break;
      case stype_int:
        for(int i=0;i<this.sff.numberSamples;i++)
        {
          for (int c = 0; c < this.sff.numberChannels; c++) {
            this.i_ourData[c][i] = (int) get_number(mbb,bytes_per_sample);
          }
        }
        this.i_wavedata = this.i_ourData[this.ourChannel];
        break;
      case stype_long:
        for(int i=0;i<this.sff.numberSamples;i++)
        {
          for (int c = 0; c < this.sff.numberChannels; c++) {
            this.l_ourData[c][i] = get_number(mbb,bytes_per_sample);
          }
        }
        this.l_wavedata = this.l_ourData[this.ourChannel];
        break;
      default:
        for(int i=0;i<this.sff.numberSamples;i++)
        {
          for (int c = 0; c < this.sff.numberChannels; c++) {
            this.ourData[c][i] = get_number(mbb,bytes_per_sample);
          }
        }
        this.wavedata = this.ourData[this.ourChannel];

    }
  }
  /**
   * Always reads 16 bit samples as floats whatever bitsPerSample says, since the check and the
   * ShortBuffer both use 2 bytes per sample.
   */
  public WaveFile(String fn) throws Exception
  {
    this.filename = fn;
    FileChannel ourFileChannel = (new FileInputStream(filename)).getChannel();
    MappedByteBuffer mbb = ourFileChannel.map(FileChannel.MapMode.READ_ONLY,0,ourFileChannel.size());
    ourFileChannel.close();
    mbb.order(ByteOrder.LITTLE_ENDIAN);
    this.sff = new SoundFileFormat();
    this.sff.readFormatFromBuffer(mbb);
    checkSampleData(mbb, 2);
    System.out.println(this.toString());
    this.ourData = new float[this.sff.numberChannels][this.sff.numberSamples];
    // The ShortBuffer starts at the current position of mbb, which readFormatFromBuffer has left
    // after the header.
    ShortBuffer sb = mbb.asShortBuffer();
    for(int i=0;i<this.sff.numberSamples;i++)
    {
      for (int c = 0; c < this.sff.numberChannels; c++) {
        this.ourData[c][i] = sb.get();
      }
    }
    this.wavedata = this.ourData[this.ourChannel];
  }
  /**
   * This routine returns the max abs value of all channels
   * @return float[] containing max value for all channels
   */
  public float[] amplitudeInfo() {
    float amp[] = new float[this.sff.numberChannels];

    for (int s = 0; s < this.sff.numberSamples; s++) {
      for (int c = 0; c < this.sff.numberChannels; c++) {
        float t = (float) Math.abs(getSample(c, s));
        if (amp[c] < t) amp[c] = t;
      }
    }
    return amp;
  }

  /**
   * Sample i of channel c, from the array that our_storage_type fills.
   */
  private double getSample(int c, int i)
  {
    switch (our_storage_type)
    {
      case stype_short: return this.s_ourData[c][i];
      case stype_int:   return this.i_ourData[c][i];
      case stype_long:  return this.l_ourData[c][i];
      default:          return this.ourData[c][i];
    }
  }

  /**
   * Makes sure the header's channel and sample counts fit the data left in the buffer.
   */
  private void checkSampleData(ByteBuffer bb, int bytes_per_sample) throws Exception
  {
    // Computed in long so that a large header count cannot overflow before it is compared with the
    // bytes left.
    long needed = (long) this.sff.numberChannels * this.sff.numberSamples * bytes_per_sample;
    if (this.sff.numberChannels < 0 || this.sff.numberSamples < 0 || bytes_per_sample < 1
        || needed > bb.remaining())
    {
      throw new Exception("The file "+filename+" holds fewer samples than its header declares");
    }
  }

  /**
   * Reads a little endian signed number of the given number of bytes.
   */
  private long get_number(ByteBuffer bb,int bytes)
  {
    if (bytes < 1 || bytes > 4)
      System.out.println("get_number() with strange storage type: " + bytes);

    long temp = 0;
    byte b[] = new byte[bytes];
    for(int i=0;i<bytes;i++)
      b[i] = bb.get();
    // 8 bit samples are unsigned with 128 as zero; flipping the top bit makes them signed
    if (bytes == 1) b[0] ^= 0x80;
    // start with the sign of the most significant byte
    temp = ((b[bytes-1] >> 7));
    for (int j = bytes-1;j>=0;j--) {
      temp = (temp<<8) + (0xff & b[j]);
    }
    return temp;
  }

  /**
  * Creates a new WaveFile object which is only the selected region of the original file.
  * @param firstSample is a sample number which is the first sample of the region to extract.
  * @param lastSample is a sample number which is the last sample of the region to extract.
  * @return WaveFile holding the selected region of samples.
  */
  public WaveFile extractWaveFile(int firstSample, int lastSample)
  {
    WaveFile nwf = new WaveFile();
    nwf.sff = this.sff.makeCopy();
    nwf.sff.setNumberSamples(lastSample-firstSample+1);
    int ns = nwf.sff.getNumberSamples();
    int nc = nwf.sff.numberChannels;
    // The region keeps this file's storage type and copies the array that type fills.
    nwf.our_storage_type = our_storage_type;
    switch (our_storage_type)
    {
      case stype_short: nwf.s_ourData = new short[nc][ns]; break;
      case stype_int:   nwf.i_ourData = new int[nc][ns]; break;
      case stype_long:  nwf.l_ourData = new long[nc][ns]; break;
      default:          nwf.ourData = new float[nwf.sff.numberChannels][ns];
    }
    for (int c = 0; c < nc; c++) {
      for(int i=0;i<ns;i++)
      {
        switch (our_storage_type)
        {
          case stype_short: nwf.s_ourData[c][i] = this.s_ourData[c][i+firstSample]; break;
          case stype_int:   nwf.i_ourData[c][i] = this.i_ourData[c][i+firstSample]; break;
          case stype_long:  nwf.l_ourData[c][i] = this.l_ourData[c][i+firstSample]; break;
          default:          nwf.ourData[c][i] = this.ourData[c][i+firstSample];
        }
      }
    }

    nwf.selectChannel(0);
    return nwf;
  }
  /**
  * Creates a new WaveFile with only one channel and datatype stype
  * @param chan channel number to be extracted
  * @param stype storage_type to use for data (could enlarge or keep same as current...)
   * @return new WaveFile with only the indicated channel extracted.
   */
  public WaveFile extractMonoWaveFile(int chan, int stype)
  {
    int i;
    if ((chan >= 0) && (chan < this.sff.numberChannels)) {
      WaveFile nwf = new WaveFile();
      // A requested integer type narrower than the current one is raised to the current one so
      // values are not cut down. A float request (0) is kept.
      if ((stype > stype_float) && (stype < our_storage_type)) stype = our_storage_type;
      nwf.our_storage_type = stype;
      System.out.println("extractMonoWaveFile("+chan+","+stype+")\n");
      System.out.println("new storage type = " + nwf.our_storage_type+"\nold storage type = "+our_storage_type+"\n");
      nwf.sff = this.sff.makeCopy();
      nwf.sff.numberChannels = 1;
      nwf.sff.setNumberChannels((short) 1);
      int ns = nwf.sff.numberSamples;
      nwf.sff.setNumberSamples(ns);
      switch (nwf.our_storage_type)
      {
        case stype_short:
          nwf.s_ourData = new short[1][ns];
          break;
        case stype_int:
          nwf.i_ourData = new int[1][ns];
          break;
        case stype_long:
          nwf.l_ourData = new long[1][ns];
          break;
        default:
          nwf.ourData = new float[1][ns];
      }
      switch (nwf.our_storage_type) {
          case stype_short:
            for(i=0;i<ns;i++)
            {
              nwf.s_ourData[0][i] = (short) Math.round(getSample(chan, i));
            }
          break;
          case stype_int:
            // The source arrays that are filled depend on this object's storage type, so each
            // target type checks it before choosing which array to read, or reads through
            // getSample, which checks it; a float source is rounded to the integer type.
            if (this.our_storage_type==stype_short) {
              for(i=0;i<ns;i++)
              {
                nwf.i_ourData[0][i] = this.s_ourData[chan][i];
              }
            } else {
              for(i=0;i<ns;i++)
              {
                nwf.i_ourData[0][i] = (int) Math.round(getSample(chan, i));
              }
            }
            break;
        case stype_long:
            if (this.our_storage_type==stype_short) {
              for(i=0;i<ns;i++)
              {
                nwf.l_ourData[0][i] = this.s_ourData[chan][i];
              }
            } else if (this.our_storage_type==stype_int) {
              for(i=0;i<ns;i++)
              {
                nwf.l_ourData[0][i] = this.i_ourData[chan][i];
              }
            } else {
              for(i=0;i<ns;i++)
              {
                nwf.l_ourData[0][i] = Math.round(getSample(chan, i));
              }
            }
            break;
        default:
            if (this.our_storage_type==stype_short) {
              for(i=0;i<ns;i++)
              {
                nwf.ourData[0][i] = this.s_ourData[chan][i];
              }
            } else if (this.our_storage_type==stype_int) {
              for(i=0;i<ns;i++)
              {
                nwf.ourData[0][i] = this.i_ourData[chan][i];
              }
            } else if (this.our_storage_type==stype_long) {
              for(i=0;i<ns;i++)
              {
                nwf.ourData[0][i] = this.l_ourData[chan][i];
              }
            } else {
              for(i=0;i<ns;i++)
              {
                nwf.ourData[0][i] = this.ourData[chan][i];
              }
            }
            break;
      }
      nwf.selectChannel(0);
      return nwf;
    } else
    {
      System.out.println("Bad channel number in WaveFile.extractMonoWaveFile(int c)\nc="+chan);
      System.out.println(this.toString());
      return null;
    }
  }

  /**
  * Creates a new WaveFile holding the channels of this file followed by those of source.
  * Both files must have the same number of samples in each channel.
  * @param source is another WaveFile.
  * @return WaveFile holding the channels of both files.
  */
  public WaveFile addChannels(WaveFile source)
  {
    WaveFile nwf = new WaveFile();
    nwf.sff = this.sff.makeCopy();
    int nc = this.sff.numberChannels;
    nwf.sff.setNumberChannels((short) (nc + source.sff.numberChannels));
    int ns = nwf.sff.numberSamples;
    nwf.ourData = new float[nwf.sff.numberChannels][ns];
    for (int c = 0; c < nwf.sff.numberChannels; c++) {
      for(int i=0;i<ns;i++)
      {
        nwf.ourData[c][i] = (float) ((c < nc) ? this.getSample(c, i) : source.getSample(c-nc, i));
      }
    }

    nwf.selectChannel(0);
    return nwf;
  }
  /**
  * Writes the current file to the given filename.  It will not do any filename conversion
  * nor look for a valid path.  Note that your filename contains the extension (if needed).
  * @param fn should be a legal name for the file.
  */
  public void writeToFile(String fn) throws Exception
  {
    this.setFilename(fn);
    this.writeToFile();
  }
  /**
  * Writes the current waveu file to the file specified by the last call
  * of setFilename().
  */
  public void writeToFile() throws Exception
  {
    int i,c;
    if (this.filename==null)
    {
      String msg="filename not defined in writeToFile()\n";
      msg+=this.toString()+"\n";
      throw new Exception(msg);
    }
    System.out.println("Writing wave file to "+this.filename+"\n");
    System.out.println(this.sff.toString());
    FileChannel ourFileChannel =  (new RandomAccessFile(this.filename, "rw")).getChannel();
    int oursize = SoundFileFormat.totalWaveHeaderSize+sff.dataChunkSize;
    // A longer file that is written over is cut to the new size, so no old samples follow the data.
    ourFileChannel.truncate(oursize);
    MappedByteBuffer mbb = ourFileChannel.map(FileChannel.MapMode.READ_WRITE,0L,oursize);
    mbb.order(ByteOrder.LITTLE_ENDIAN);
    sff.writeFormatToBuffer(mbb);
    int bytespersample = sff.bitsPerSample/8;
    switch (bytespersample)
    {
      case 2:
      {
      // asShortBuffer starts at the position left by writeFormatToBuffer, so samples go right
      // after the header.
      ShortBuffer sb = mbb.asShortBuffer();
      switch (our_storage_type)
      {
        case stype_short:         System.out.println("Writing short data to 2 bytes per sample\n");
                          for(i=0;i<this.sff.numberSamples;i++)
                           for (c=0;c<this.sff.numberChannels;c++)
                            sb.put(this.s_ourData[c][i]);
                          break;
        case stype_int:
                          System.out.println("Writing int data to 2 bytes per sample\nThis may truncate some values!\n");
                          for(i=0;i<this.sff.numberSamples;i++)
                           for (c=0;c<this.sff.numberChannels;c++)
                            sb.put((short) this.i_ourData[c][i]);
                          break;
        case stype_long:
                          System.out.println("Writing long data to 2 bytes per sample\nThis may truncate some values!\n");
                          for(i=0;i<this.sff.numberSamples;i++)
                           for (c=0;c<this.sff.numberChannels;c++)
                            sb.put((short) this.l_ourData[c][i]);
                          break;
        default:
          System.out.println("Writing float data to 2 bytes per sample\nThis may truncate some values!\n");
                            for(i=0;i<this.sff.numberSamples;i++)
                             for (c=0;c<this.sff.numberChannels;c++)
                              sb.put((short) Math.round(this.ourData[c][i]));
                            break;
      }
      break;
      }
      // Nothing is written for 3 byte samples, and the data area stays as the mapping leaves it.
      case 3:
        System.out.println("Dont yet know how to write out 3 bytes per sample\n");
        break;
      case 4:
      {
        IntBuffer sb = mbb.asIntBuffer();
        switch (our_storage_type) {
          case stype_short:
            System.out.println("Writing short data to 4 bytes per sample\n");
            for(i=0;i<this.sff.numberSamples;i++)
             for (c=0;c<this.sff.numberChannels;c++)
              sb.put(this.s_ourData[c][i]);
            break;
          case stype_int:
            System.out.println("Writing int data to 4 bytes per sample\n");
            for(i=0;i<this.sff.numberSamples;i++)
             for (c=0;c<this.sff.numberChannels;c++)
              sb.put(this.i_ourData[c][i]);
            break;
          case stype_long:
            System.out.println("Writing long data to 4 bytes per sample\n");
            for(i=0;i<this.sff.numberSamples;i++)
             for (c=0;c<this.sff.numberChannels;c++)
              sb.put((int) this.l_ourData[c][i]);
            break;
          default:
            System.out.println("Writing float data to 4 bytes per sample\n");
            for(i=0;i<this.sff.numberSamples;i++)
              for (c=0;c<this.sff.numberChannels;c++)
                  sb.put(Math.round(this.ourData[c][i]));
            break;
        }
        break;
      }
      default:
        System.out.println("Unusual bytes per sample value:\n"+this.sff.toString());
    }
    mbb.force();
    ourFileChannel.close();
  }
  /**
  * Displays the information stored in this WaveFile object.
  */
  @Override
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("Filename = "+filename+"\n");
    sb.append("our_storage_type = " + our_storage_type);
    sb.append("\nSoundFileFormat: \n"+this.sff.toString());
    return sb.toString();
  }
  /**
  * Sets the filename for this object
  * @param f is a legal filename.  This routine performs no validity checks on it nor does
  * it do any expansion on it.
  */
  public void setFilename(String f)
  {
    this.filename = f;
  }
  /**
  * Selects the current channel for display and changes the this.wavedata appropriately.
  * @param c is an int and should be between 0 and sff.numberChannels-1
  */
  public void selectChannel(int c)
  {
    if ((c >= 0) && (c < this.sff.numberChannels))
    {
      this.ourChannel = c;
      switch (our_storage_type)
      {
        case stype_short:         this.s_wavedata = this.s_ourData[this.ourChannel];
                                  break;
        case stype_int:           this.i_wavedata = this.i_ourData[this.ourChannel];
                                  break;
        case stype_long:          this.l_wavedata = this.l_ourData[this.ourChannel];
                                  break;
        default:                  this.wavedata = this.ourData[this.ourChannel];
      }
    } else
    {
      System.out.println("Bad channel number in WaveFile.selectChannel(int c)\nc="+c);
      System.out.println(this.toString());
    }
  }
  /**
  * Returns the current channel.
  * @return int containing current channel, between 0 and sff.numberChannels-1
  */
  public int getChannel()
  {
    return this.ourChannel;
  }
  /**
  * Use this to test the routines.  It reads new.wav, extracts the first samples
  * and writes them back to new.wav.
  */
  public static void main(String[] args)
  {
    WaveFile wf=null;
    try
    {
      wf = new WaveFile("new.wav");
    }
    catch(Exception e)
    {
      System.out.println("EXCEPTION! " + e.toString());
      return;
    }
    // 0..88000 is 88001 samples, so new.wav must have at least that many per channel.
    WaveFile newwave = wf.extractWaveFile(0,88000);
    newwave.setFilename("new.wav");
    try
    {
      newwave.writeToFile();
    }
    catch(Exception e)
    {
      System.out.println("EXCEPTION! " + e.toString());
    }
  }
}
