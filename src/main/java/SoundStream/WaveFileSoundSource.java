/*
 * Streams samples out of a WAVE file by memory-mapping it read-only, parsing the header with
 * SoundFileFormat and then reading interleaved frames from the data chunk as they are asked for.
 * The constructor fixes start_position and builds the buffer view that matches the sample width.
 * rewind, seekSample and getSamples move the mapped buffer and rebuild that view, and the
 * nextBlock methods read onward from wherever the last of these left it. Samples of 2 and 4 bytes
 * go through ShortBuffer or IntBuffer views, while 3-byte samples are pulled from the mapped
 * buffer into byte_array and converted by convertByteArraytoInt.
 */
package SoundStream;

import java.io.FileInputStream;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.MappedByteBuffer;
import java.nio.ShortBuffer;
import java.nio.channels.FileChannel;

/**
  * Class to read WAVE files.
  * There is little error checking
  *
  */
public final class WaveFileSoundSource extends SoundSource{
	/**
	  *  This class will read in a WAVE file and return info about it. It should not read the
	  * whole file into memory, but instead supply samples from it as they are asked for...
	  */

	static final boolean DEBUG=true;

	/**
	 * Block length, in frames, that amplitudeInfo reads with.
	 */
	public static final int SuggestedBlockSize =64000;
	public String filename;
	public SoundFileFormat sff;

	/**
	 * Byte offset of the first sample of the data chunk, as left by readFormatFromBuffer; every
	 * seek is measured from it.
	 */
	public int start_position;

	private FileChannel ourFileChannel;
	private MappedByteBuffer mbb;
	private ShortBuffer short_buffer;
	private IntBuffer int_buffer;
	private byte [] byte_array;




	/**
	 * Frames returned per nextBlock call; it starts at zero, and nextBlock then returns 0, so it
	 * must be set before reading.
	 */
	public int BlockSize;

	public final int getBlockSize(){return BlockSize;}

	public final void setBlockSize(int bs){
		BlockSize=bs;

	}


	int bytesPerSample;



	public WaveFileSoundSource(String fn) throws Exception{
		filename=fn;
		ourFileChannel=(new FileInputStream(filename)).getChannel();

		try{
			// The whole file is mapped, and little-endian order is needed because the getInt and
			// getShort calls in readFormatFromBuffer and the views below take their byte order
			// from it.
			mbb=ourFileChannel.map(FileChannel.MapMode.READ_ONLY,0,ourFileChannel.size());
			mbb.order(ByteOrder.LITTLE_ENDIAN);

			sff=new SoundFileFormat();
			sff.readFormatFromBuffer(mbb);
			/* after this we're ready to read in data.*/
			start_position=mbb.position();
			// Reading stops at the end of the data chunk, so a chunk after it is not read as samples.
			if(sff.dataChunkSize>=0 && sff.dataChunkSize<mbb.remaining()) mbb.limit(start_position+sff.dataChunkSize);

			System.out.println(sff.toString());
		}catch(Exception e){
			// The channel is closed if header parsing fails and the exception is rethrown, so no
			// half-built source is returned.
			ourFileChannel.close();
			throw e;
		}
		can_rewind=true;

		// For example, 24-bit audio gives 3; widths other than 2, 3 and 4 get no reader, and
		// nextBlock returns 0 for them.
		bytesPerSample=sff.bitsPerSample/8;

		switch(bytesPerSample){
		// A view starts at the mapped buffer's current position (start_position here), ends at its
		// limit and keeps its byte order.
		case 2: short_buffer=mbb.asShortBuffer();break;
		case 4:int_buffer=mbb.asIntBuffer();
			case 3:byte_array=new byte[bytesPerSample];break;

		}



	}

	public final void rewind(){
		mbb.position(start_position);
		// The views keep their own positions, so moving mbb alone would not move them and each is
		// rebuilt; 3-byte samples read mbb directly and need nothing more.
		switch(bytesPerSample){
		case 2: short_buffer=mbb.asShortBuffer();break;
		case 4:int_buffer=mbb.asIntBuffer();break;
		}
	}

	public void seekSample(int sample){
		// sample counts frames: stereo 16-bit sample 100 lands 100*2*2 = 400 bytes past
		// start_position.
		mbb.position(start_position+sample*sff.numberChannels*bytesPerSample);
		switch(bytesPerSample){
		case 2: short_buffer=mbb.asShortBuffer();break;
		case 4:int_buffer=mbb.asIntBuffer();break;
		}

	}


	/**
	 * Fills data[c][i] for channel c and frame i and returns the count of complete frames,
	 * BlockSize when full; if the data ends mid-frame, the earlier channels of that frame are
	 * written but not counted.
	 */
	public int nextBlock(int [][]data){

		// This only warns; a too-small array still throws ArrayIndexOutOfBoundsException in the
		// loops.
		if(data[0].length<BlockSize|| data.length<sff.numberChannels){
			System.out.println("Problem in nextBlock(int [][]). Array data is too small "
				+data.length +" by "+data[0].length);
		}

		int i=0;
		switch(bytesPerSample){
		case 2:
			for(i=0;i<BlockSize;i++){
				for(int c=0;c<sff.numberChannels;c++){
					if(!short_buffer.hasRemaining()) return i;
					data[c][i]=short_buffer.get();
				}
			}break;
		case 3:
			for(i=0;i<BlockSize;i++){
				for(int c=0;c<sff.numberChannels;c++){
					if(!mbb.hasRemaining()) return i;
					mbb.get(byte_array);
					data[c][i]=convertByteArraytoInt(byte_array);
				}
			}break;
		case 4:
			for(i=0;i<BlockSize;i++){
				for(int c=0;c<sff.numberChannels;c++){
					if(!int_buffer.hasRemaining()) return i;
					data[c][i]=int_buffer.get();
				}
			}break;
		}
		return i;
	}



	/**
	 * Whole frames are read, but only the chosen channel is kept; the other channels are still
	 * consumed so the next frame stays aligned.
	 */
	public final int nextBlock(int [] data, int channel){

		if(data.length<BlockSize){
			System.out.println("Problem in nextBlock(int [],int). Array data is too small " +data.length);
		}

		int i=0;
		switch(bytesPerSample){
		case 2:
			for(i=0;i<BlockSize;i++){
				for(int c=0;c<sff.numberChannels;c++){
					if(!short_buffer.hasRemaining()) return i;
					if(c==channel){data[i]=short_buffer.get();}
					else{short_buffer.get();}
				}
			}break;
		case 3:
			for(i=0;i<BlockSize;i++){
				for(int c=0;c<sff.numberChannels;c++){
					if(!mbb.hasRemaining()) return i;
					if(c==channel){
						mbb.get(byte_array);
						data[i]=convertByteArraytoInt(byte_array);
					}
					else mbb.get(byte_array);
				}
			}break;
		case 4:
			for(i=0;i<BlockSize;i++){
				for(int c=0;c<sff.numberChannels;c++){
					if(!int_buffer.hasRemaining()) return i;
					if(c==channel){data[i]=int_buffer.get();}
					else{int_buffer.get();}
				}
			}break;
		}
		return i;
	}


	/**
	 * start_at counts frames from start_position, whatever was read before, and data is filled
	 * from index 0 without scaling; the stream is left after the last frame read, so a later
	 * nextBlock continues from there.
	 */
	public final int getSamples(float [] data,int channel,int start_at,int number_samples){
		mbb.position(start_position+start_at*sff.numberChannels*bytesPerSample);
		int i=0;
		if(bytesPerSample==2){
			short_buffer=mbb.asShortBuffer();
			for(i=0;i<number_samples;i++){
				for(int c=0;c<sff.numberChannels;c++){
					if(!short_buffer.hasRemaining()) return i;
					if(c==channel){data[i]=short_buffer.get();}
					else{short_buffer.get();}
				}
			}
		}else if(bytesPerSample==4){
			int_buffer=mbb.asIntBuffer();
			for(i=0;i<number_samples;i++){
				for(int c=0;c<sff.numberChannels;c++){
					if(!int_buffer.hasRemaining()) return i;
					if(c==channel){data[i]=int_buffer.get();}
					else{int_buffer.get();}
				}
			}
		}else if(bytesPerSample==3){
			for(i=0;i<number_samples;i++){
				for(int c=0;c<sff.numberChannels;c++){
					if(!mbb.hasRemaining()) return i;
					if(c==channel){
						mbb.get(byte_array);
						data[i]=convertByteArraytoInt(byte_array);
					}
					else{mbb.get(byte_array);}
				}
			}
		}else{
			System.out.println("Problem in getSamples(): bad value of bytesPerSample:"+bytesPerSample);
		}

		return i;
	}


	/**
	  * Converts little-endian two's complement bytes to a signed int.
	  **/
	int convertByteArraytoInt(byte [] b){
		if(b.length<1 || b.length>4){
			System.out.println("Bad length of byte array in convertByteArray():"+b.length);
		}
		// A negative value has every byte inverted and is then negated after adding one:
		// {0x00,0x00,0x80} inverts to 0x7FFFFF = 8388607 and returns -8388608, while
		// {0xFF,0xFF,0xFF} inverts to 0 and returns -1.
		int sign=1;
		// see if the high order bit is 1 or not.
		if((b[b.length-1]&0x80)!=0) sign=-1;

		// cast things to ints to get around java's missing unsigned types.
		int ans=0;
        for (int j=b.length-1;j>=0;j--) {
        	if(sign==-1) ans=(ans<<8)|(~b[j]&0xff);
        	else ans=(ans<<8)|(b[j]&0xff);
        }

        if(sign==-1) return sign*(ans+1); // result is negative

        return ans;
    }


  /**
   * Works like convertByteArraytoInt with a long accumulator, so up to 8 bytes fit.
   */
  long convertByteArraytoLong(byte [] b){
		if(b.length<1 || b.length>8){
			System.out.println("Bad length of byte array in convertByteArraytoLong():"+b.length);
		}
		int sign=1;
		// see if the high order bit is 1 or not.
		if((b[b.length-1]&0x80)!=0) sign=-1;

		// cast things to ints to get around java's missing unsigned types.
		long ans=0;
        for (int j=b.length-1;j>=0;j--) {
        	if(sign==-1) ans=(ans<<8)|(~b[j]&0xff);
        	else ans=(ans<<8)|(b[j]&0xff);
        }

        if(sign==-1) return sign* (ans+1); // result is negative
        return ans;

    }


	/**
	  * Read throught the entire file and return max amplitude per channel
	  **/
	public final float []amplitudeInfo(){
		float[]amp=new float [sff.numberChannels];
		int num;
		// This changes BlockSize for later callers, and reading starts at the current position, so
		// call rewind first to cover the whole file.
		setBlockSize(SuggestedBlockSize);
		int [][] data = new int[sff.numberChannels][SuggestedBlockSize];
		while((num=nextBlock(data))>0){
			for(int s=0;s<num;s++){
				for(int c=0;c<sff.numberChannels;c++){
					float t=Math.abs(data[c][s]);
					if(amp[c]<t) amp[c]=t;
				}
			}

		}
	return amp;

	}


	public final void close(){

		try{
			ourFileChannel.close();
		}catch(Exception e){
			System.out.println(e.toString());
		}
	}


	/**
	 * Does the same as close.
	 */
	public final void closeSource(){
		try{
			ourFileChannel.close();
		}catch(Exception e){
			System.out.println(e.toString());
		}
	}




	public String toString(){
		StringBuffer sb=new StringBuffer();
		sb.append("Filename = "+filename+"\n");
		sb.append("SoundFileFormat: \n"+sff.toString());
		return sb.toString();
	}




	/**
	 * Opens test.wav from the working directory; the constructor prints its header.
	 */
	public static void main(String [] args){
		WaveFileSoundSource wf=null;
		try{
			wf=new WaveFileSoundSource("test.wav");
		}
		catch(Exception e){
			System.out.println("EXCEPTION! "+e.toString());
		}
	}

}
