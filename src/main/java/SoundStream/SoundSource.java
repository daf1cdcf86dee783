package SoundStream;

/**
  *  An abstract class for dealing with streaming data sources. Can get NextBlock() that steps forward
  * through the sound.
  *  Typically make other sounds sources
  * extend this.
  *
  */
abstract class SoundSource{

	/** true if can rewind a Sound to beginning **/
	boolean can_rewind;

	/**
	 * Number of sample frames a nextBlock call fills.
	 */
	private int BlockSize;

	void setBlockSize(int bs){



		BlockSize=bs;
	}

	int getBlockSize(){return BlockSize;}

	/**
	 * Fills data[channel][frame] and returns the number of frames read; 0 means no data is left.
	 */
	abstract int nextBlock(int data[][]);

	/**
	 * Fills one channel's samples and skips the rest, returning the frame count.
	 */
	abstract int nextBlock(int data[],int channel);

	abstract void close();

}
