    /**
     * Abstract source of multichannel frames read in blocks: subclasses supply nextBlock, which
     * returns how many frames were delivered, and close, while this class only stores the block
     * size.
     */
    abstract class SoundSource {
       /* we will try to read or write BlockSize blocks of frames, but may be
        * called for less and should either block or return an available number
        * of frames
        */
       boolean can_rewind;
       private int BlockSize;

       void setBlockSize( int bs) { BlockSize = bs; }
       int getBlockSize() {return BlockSize; }
       
       abstract void close();
       abstract int nextBlock( int[][] data);
       abstract int nextBlock( int[] buffer, int channel);
    }
