/*
 * Measures a wave file's loudness per channel, block by block. The constructor opens the file
 * through WaveFileSoundSource, reads full blocks of BlockSize frames, turns each block into one
 * log-RMS value per channel, and keeps the minimum, maximum, mean and standard deviation of those
 * values across blocks. results then formats one CSV row, and dataLabels gives the matching
 * header. All analysis happens in the constructor; the no-argument constructor exists only so
 * dataLabels can be called.
 */
import java.text.NumberFormat;

    public class SoundMeter {
    NumberFormat nf;/* use nf when printing so that we don't have ridiculously long number
                      of decimal places */
    String ourFileName;
    SoundStream.WaveFileSoundSource wfss;
    int  BlockSize=4096;
    int NumberChannels;
    boolean normalize=false;
    float max_sample;
    double eps=1e-206; /* when taking square root and logarithms, avoid problems of zero */
    /**
     * Start values for min and max so the first block replaces both; a file with no full block
     * reports these values unchanged.
     */
    double big=1e78;
    double[] mean;
    
    double min[], max[];
    double[] sd;
    static final String versionInfo = "SoundMeter version 0.09 (15 March 2006)";
    static final boolean debug = false;
    
    /** Creates a new instance for dummy dataLabels methods
     */
    public SoundMeter() {
    }
    
    /** Creates a new instance of SoundMeter with default BlockSize of 1024*/
    public SoundMeter(String filename) {
        this( filename, 1024, false);
    }
    /** Creates a new instance of SoundMeter with specified BlockSize*/
    public SoundMeter(String filename, int BS, boolean norm) {
        wfss=null;
        normalize = norm;
        ourFileName= filename;
        BlockSize=BS;
        // A point for decimals and no grouping in any locale, so each value stays one CSV field.
        nf= NumberFormat.getInstance( java.util.Locale.US);
        nf.setMaximumFractionDigits( 3);
        nf.setGroupingUsed( false);
        // If the file cannot be opened, the exception is printed and thrown on to the caller.
        try {
            wfss = new SoundStream.WaveFileSoundSource( filename);
        }
        catch (Exception e) { System.out.println( e.toString()); throw new RuntimeException( e); }
        wfss.setBlockSize( BlockSize);
        int bps= wfss.sff.bitsPerSample;
        // For 16-bit data this is 2 to the 15th, 32768, the full-scale magnitude.
        max_sample= (float) Math.pow( 2, bps -1); //divide out norm sample values
        NumberChannels= wfss.sff.getNumberChannels();
        // data is indexed by channel, then frame, and is reused for every block.
        int[][] data= new int[ NumberChannels][BlockSize];
        mean= new double[ NumberChannels];
        sd=new double[ NumberChannels];
        
        min= new double[ NumberChannels];
        max= new double[ NumberChannels];

        for (int i=0; i< NumberChannels; ++i) {
           min[i] = big;
           max[i] = -big;
        }
        
        double block=0;// count # of blocks
        double[] sumx=new double[ NumberChannels];
        double[] sumsqx=new double[ NumberChannels];
        // Only full blocks count: the loop ends at the first read that returns fewer than
        // BlockSize frames, so a trailing partial block is ignored. A BlockSize of 0 reads no
        // block.
        while (BlockSize > 0 && wfss.nextBlock( data) == BlockSize) {
           double[] t=new double[ NumberChannels];// use t for temporary values
           for (int i=0; i < BlockSize; ++i)
              for (int c=0; c < NumberChannels; ++c)
                 t[c] += ((double) data[c][i] * data[c][i]); // sumsq
           
           for (int c=0; c < NumberChannels; ++c) {
              // Normalized values are 20 log10 of RMS over max_sample, in decibels below full
              // scale: 16-bit samples all equal to 16384 give RMS 16384, ratio 0.5, about -6.02.
              // Otherwise the value is half the natural log of the mean square, which equals ln of
              // RMS, about 9.70 for the same block. eps keeps the logarithm finite for silent
              // blocks.
              if (normalize)
                 t[c] = 20*Math.log10( Math.sqrt( (eps+t[c])/BlockSize) /max_sample);
              else // not normalize
                 t[c] = .5 * Math.log(eps+t[c]/BlockSize);
           }
           for (int c=0; c<NumberChannels; ++c) {
              if (min[c] > t[c]) min[c] = t[c];
              if (max[c] < t[c]) max[c] = t[c];
              sumx[c] += t[c];// sumx is sum of block-level values, not samples
              sumsqx[c] += t[c] * t[c];
           }
           ++block;
        }// end of loop over blocks
        
        for (int c=0; c < NumberChannels; ++c) {
           // With one block or none, mean and sd stay 0. Otherwise sd is the sample standard
           // deviation of the block values: the sum of squares minus the squared sum over n,
           // divided by n - 1. Rounding can leave that difference just below 0 for blocks of equal
           // value, whose sd is 0.
           if (block > 1) {// guard against divide by zero
              mean[c] = sumx[c] / block;
              sd[c] = Math.sqrt( Math.max( 0, (sumsqx[c] - 1/block* sumx[c] * sumx[c]) / (block-1)));
           }
        }
        wfss.closeSource();
    }
    
    public String results() {
       StringBuffer sb = new StringBuffer();
       // Row layout is file name and block size, then min, mean, sd and max for each channel. Each
       // value is followed by a comma and printed with at most three decimals.
       sb.append( ourFileName+","+BlockSize+ ",");
       for (int c=0; c< NumberChannels; ++c)
         sb.append( nf.format(min[c])+","+nf.format(mean[c])+","+nf.format(sd[c])+","+nf.format(max[c])+",");
       sb.append( "\n");
       return sb.toString();
    }
    
    public String dataLabels() {
      // A single channel gets named columns minR to maxR; otherwise there are four indexed columns
      // per channel, in the same order as results.
      if ( NumberChannels == 1) // backward compatibility
         return "Filename,BlockSize,minR,meanR,sdR,maxR\n";
      
      StringBuffer sb = new StringBuffer("Filename,BlockSize,");
      for (int c=0; c< NumberChannels; ++c)
         sb.append("min["+c+"],mean["+c+"],sd["+c+"],max["+c+"],");
       sb.append( "\n");
       return sb.toString();
    }
    
    /**
     * Same header for a given channel count, so it works without an analysed file.
     */
    public String dataLabels( int NC) {
       if ( NC == 1) // backward compatibility
          return "Filename,BlockSize,minR,meanR,sdR,maxR\n";
      
       StringBuffer sb = new StringBuffer("Filename,BlockSize,");
       for (int c=0; c< NC; ++c)
          sb.append("min["+c+"],mean["+c+"],sd["+c+"],max["+c+"],");
       sb.append( "\n");
       return sb.toString();
    }
    
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
      // Uses block size 1024 without normalization; the file path must be the first argument.
      SoundMeter sm = new SoundMeter( args[0]);
      System.out.println( sm.dataLabels() + sm.results());
    }
    
}
