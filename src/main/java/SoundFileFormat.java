/*
 * Holds the fields of a canonical 44-byte RIFF wave header and moves them to and from a
 * ByteBuffer. readFormatFromBuffer parses a header at the buffer's start, warns on unexpected
 * tags, and skips a format chunk of any size and any chunks after it to find the data chunk;
 * writeFormatToBuffer writes back a fixed 44-byte layout. The setters keep the derived sizes
 * consistent: changing channels, bits per sample or sample count recomputes byteRate,
 * blockAlign, dataChunkSize and chunkSize from the other fields. Multi-byte values use the
 * buffer's byte order, so the buffer must be set to little-endian, as the RIFF format uses.
 */
import java.nio.ByteBuffer;

    /* SoundFileFormat provides a representation for the information in the
     * RIFF header of a wave file.
     */
    public class SoundFileFormat {
       static final boolean DEBUG = false;
       /**
        * Size of the header as written: 12 bytes of RIFF chunk, 24 bytes of format chunk, and 8
        * bytes of data tag and size.
        */
       static final int totalWaveHeaderSize = 44;
       /* names of the audio formats, indexed by audioFormat */
       final static String[] AudioFormats = { "unknown", "Standard PCM", "Custom" };

     /* chunk 0 */
       byte[] RIFF_header = RIFFChunkName.getBytes(); /* contains "RIFF" */
       static final String RIFFChunkName = "RIFF";
       int chunkSize = 0;            /* remaining bytes in chunk */
       byte[] WAVE_header = WaveHeaderName.getBytes(); /* contains "WAVE" */
       static final String WaveHeaderName = "WAVE";
     /* chunk 1 -- format chunk*/
       byte[] fmt_header = FMTHeaderName.getBytes(); /* contains "fmt " */
       static final String FMTHeaderName = "fmt ";
       int formatChunkSize = 16;     /* size of rest of Format chunk
                                        normally 16, but could be 18 for some formats*/
       int audioFormat = 1;          /* what kind of audio format */
       short numberChannels = 2;      /* number  channels */
       int sampleRate = 44100;       /* 8000, 44100, etc. */
       int byteRate = 176400;        /* sample rate * channels * bits/8 */
       short blockAlign = 4;          /* channels * bits/8 */
       short bitsPerSample = 16;      /* 8, 16, 32 (?, etc. */
     /* chunk 2 -- data chunk or "fact" chunk? assume data*/
       byte[] data_header = DataHeaderName.getBytes(); /* contains "data" */
       static final String DataHeaderName = "data";
       int dataChunkSize = 0;        /*number data bytes in data section */
    
       /**
        * Frame count (one sample per channel), set by setNumberSamples or derived from
        * dataChunkSize when a header is read.
        */
       int numberSamples;

       public void setNumberChannels( short c)
       { numberChannels = c;
         // bitsPerSample/8 is integer division, so depths below 8 bits yield zero here. For
         // example, 1 channel of 16-bit audio at 44100 gives byteRate 88200 and blockAlign 2.
         byteRate = bitsPerSample / 8 * numberChannels * sampleRate;
         blockAlign = (short) (numberChannels * (bitsPerSample/8));
         dataChunkSize = numberSamples * blockAlign;
         // The RIFF size excludes its own 4-byte tag and 4-byte size field, hence 44 - 8. For
         // example, 1000 frames of 4 bytes give dataChunkSize 4000 and chunkSize 4036.
         chunkSize = dataChunkSize + totalWaveHeaderSize - 8;
       }
       /**
        * Same derivation as setNumberChannels, so the two setters may be called in either order
        * and the last call leaves all sizes consistent.
        */
       public void setBitsPerSample( short bps) {
         bitsPerSample = bps;
         byteRate = bitsPerSample / 8 * numberChannels * sampleRate;
         blockAlign = (short) (numberChannels * (bitsPerSample/8));
         dataChunkSize = numberSamples * blockAlign;
         chunkSize = dataChunkSize + totalWaveHeaderSize - 8;
       }
  
     SoundFileFormat makeCopy()
     /* return copy of self */
     { SoundFileFormat sff = new SoundFileFormat();
       sff.audioFormat = audioFormat;
       sff.bitsPerSample = bitsPerSample;
       sff.blockAlign = blockAlign;
       sff.byteRate = byteRate;
       sff.chunkSize = chunkSize;
       sff.dataChunkSize = dataChunkSize;
       sff.formatChunkSize = formatChunkSize;
       sff.numberChannels = numberChannels;
       sff.formatChunkSize = formatChunkSize;
       sff.sampleRate = sampleRate;
       sff.numberSamples = numberSamples;
       sff.data_header = new byte[4]; sff.RIFF_header = new byte[4];
       sff.WAVE_header = new byte[4]; sff.fmt_header = new byte[4];
       sff.data_header = new byte[4];
       for (int i=0; i<4; ++i)
       {  sff.data_header[i] = data_header[i];sff.RIFF_header[i] = RIFF_header[i];;
          sff.WAVE_header[i] = WAVE_header[i]; sff.fmt_header[i] = fmt_header[i];
       }
       return sff;
    }
    
    /**
     * Counts frames from the data size: 176400 bytes with blockAlign 4 gives 44100. blockAlign
     * must be nonzero.
     */
    int getNumberSamples() { return dataChunkSize / blockAlign; }
    int getNumberChannels() { return numberChannels; }

    void setNumberSamples( int s) {
        numberSamples = s;
        dataChunkSize = s * blockAlign;
        chunkSize = dataChunkSize + totalWaveHeaderSize - 8;
    }
    
    public String toString()
    { StringBuffer sb = new StringBuffer();
      String t = "'" + new String( RIFF_header) + "'";
      sb.append( "RIFF_header= " + t);
      sb.append( "\n" + "chunkSize =" + chunkSize);
      t = "'" + new String( WAVE_header) + "'";
      sb.append( " WAVE_header =" + t);
      t = "'" + new String( fmt_header) + "'";
      sb.append( "\n" + "fmt_header =" + t);
      sb.append( " formatChunkSize =" + formatChunkSize);
      // audioFormat picks its name from AudioFormats, which has entries for codes 0, 1 and 2 only;
      // other codes (3 for float, -2 for extensible) are named "unknown".
      sb.append( "\n" + "audioFormat = " + audioFormat + " format= '" + 
                 AudioFormats[ audioFormat > 0 && audioFormat < AudioFormats.length ? audioFormat : 0] + "'\n");
      sb.append( " numberChannels =" + numberChannels);
      sb.append( "\n" + "sampleRate =" + sampleRate);
      sb.append( " byteRate =" + byteRate);
      sb.append( "\n" + "blockAlign =" + blockAlign);
      sb.append( " bitsPerSample =" + bitsPerSample);
      t = "'" + new String( data_header) + "'";
      sb.append( "\n" + "data_header =" + t);
      sb.append( " dataChunkSize =" + dataChunkSize);
      sb.append( "\n" + "Number Samples =" + getNumberSamples());
      sb.append( "\n" + "totalWaveHeaderSize =" + totalWaveHeaderSize);
      return sb.toString();
    }
    
    void readFormatFromBuffer( ByteBuffer buff) {
       String t;
       int i;
       // Fields are read in header order; a wrong tag only prints a warning, and reading continues
       // with the bytes as found.
       for (i=0; i<4; ++i) RIFF_header[i] = buff.get();
       t = new String( RIFF_header);
       if (!RIFFChunkName.equals( t)) {
          System.out.println( "Header says " + t + " not " + RIFFChunkName);
       }
       chunkSize = buff.getInt();
       for (i=0; i<4; ++i) WAVE_header[i] = buff.get();
       t = new String( WAVE_header);
       if (!WaveHeaderName.equals( t)) {
          System.out.println( "Wave Header says " + t + " not " + WaveHeaderName);
       }
       for (i=0; i<4; ++i) fmt_header[i] = buff.get();
       
       t = new String( fmt_header);
       if (!FMTHeaderName.equals( t))
         System.out.println( "format header says " + t + " not" + FMTHeaderName);

      // Any size is accepted here; it is used below to locate the data chunk.
      formatChunkSize = buff.getInt();
      if (formatChunkSize != 16)
         System.out.println( "formatChunkSize " + formatChunkSize + 
                             " is not standard\n will compute where to look for data chunk");
       
       audioFormat = buff.getShort();
       numberChannels = buff.getShort();
       sampleRate = buff.getInt();
       byteRate = buff.getInt();
       blockAlign = buff.getShort();
       bitsPerSample = buff.getShort();
       // the data chunk follows the format chunk, whatever its size; other chunks before it (fact,
       // LIST) are skipped, each padded to an even size
       buff.position( 20+formatChunkSize);
       do {
          for ( int k=0; k<4; ++k)
             data_header[ k] = buff.get();
          t = new String( data_header);
          dataChunkSize = buff.getInt();
          if (!DataHeaderName.equals( t)) {
             System.out.println( "Skipping chunk " + t + " to find data");
             buff.position( buff.position() + dataChunkSize + (dataChunkSize & 1));
          }
       } while (!DataHeaderName.equals( t));
       // numberSamples is not stored in the file; it is derived from the data size.
       numberSamples = getNumberSamples();
       // Reset after the data chunk has been located, so that writeFormatToBuffer, which writes
       // exactly 16 bytes of format fields, declares a size matching what it writes.
       if (formatChunkSize != 16) {
          System.out.println( "Adjusting formatChunkSize to 16");
          formatChunkSize = 16;
       }
   }
   
   /**
    * Writes exactly totalWaveHeaderSize bytes at the buffer's position, so at least 44 bytes must
    * remain. audioFormat is narrowed to a short because the header stores it in two bytes.
    */
   void writeFormatToBuffer( ByteBuffer buff) {
       buff.put( RIFF_header);
       buff.putInt( chunkSize);
       buff.put( WAVE_header);
       buff.put( fmt_header);
       buff.putInt( formatChunkSize);
       buff.putShort( (short) audioFormat);
       buff.putShort( numberChannels);
       buff.putInt( sampleRate);
       buff.putInt( byteRate);
       buff.putShort( blockAlign);
       buff.putShort( bitsPerSample);
       buff.put( data_header);
       buff.putInt( dataChunkSize);
   }
   
}
