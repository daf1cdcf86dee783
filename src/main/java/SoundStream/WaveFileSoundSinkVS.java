package SoundStream;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.ShortBuffer;
import java.nio.channels.FileChannel;

/**
 * Writes 16-bit little-endian interleaved samples, with the header sizes patched on close.
 */
public class WaveFileSoundSinkVS{

	SoundFileFormat sff;
	private FileChannel ourFileChannel;
	private MappedByteBuffer mbb;
	private ByteBuffer bb;
	private ShortBuffer short_buffer;


	private int samplesWritten=0;

	public WaveFileSoundSinkVS(String filename,SoundFileFormat s,int BlockSize)
		throws Exception{
			sff=s;
			if(sff.bitsPerSample!=16){
				System.out.println("Youre trying to put data into a sound sink that isnt 16 bits\n This probably wont work");
			}

			// One block is 4 bytes per frame, two channels of 16 bits; blocks with more channels
			// or bytes overflow the buffer.
			bb=ByteBuffer.wrap(new byte[4*BlockSize]);

			// mode is "r" or "rw" (read-only / read-write)
			ourFileChannel=new RandomAccessFile(filename,"rw").getChannel();
			// Must come before the header write so that every multi-byte field goes out
			// little-endian.
			bb.order(ByteOrder.LITTLE_ENDIAN);

			sff.writeFormatToBuffer(bb);
			// The header is written first as a placeholder because the sample count is unknown
			// until close.
			bb.flip();
			ourFileChannel.write(bb);

	}


	/**
	 * You'd better know what you're doing if you use this
	 */
	public void setSFF(SoundFileFormat s) {
		sff = s;
	}





	public void putBlock(int [][]data) throws Exception{

		bb.clear();

		// Interleaves frame by frame: every channel's sample for frame i, then frame i+1.
		for(int i=0;i<data[0].length;i++)
			for(int c=0;c<data.length;c++)
				bb.putShort((short)data[c][i]);

		bb.flip();
		try{
			ourFileChannel.write(bb);
		}catch(Exception e){
			System.out.println(e.toString());
			throw e;
		}
		// Counts frames rather than individual samples, matching setNumberSamples.
		samplesWritten+=data[0].length;

	}

/** only put the first "cap" samples of each channel of the data array **/
	public void putBlock(int[][]data,int cap) throws Exception{
		bb.clear();

		for(int i=0;i<cap;i++)
			for(int c=0;c<data.length;c++)
				bb.putShort((short)data[c][i]);

		bb.flip();
		try{
			ourFileChannel.write(bb);
		}catch(Exception e){
			System.out.println(e.toString());
			throw e;
		}
		samplesWritten+=cap;
	}


	public void putBlock(int[]data) throws Exception{

		bb.clear();

		for(int i=0;i<data.length;i++)
				bb.putShort((short)data[i]);

		bb.flip();
		try{
		ourFileChannel.write(bb);
		}catch(Exception e){
			System.out.println(e.toString());
			throw e;
		}
		// data holds interleaved frames, so each frame is numberChannels samples.
		samplesWritten+=data.length/sff.numberChannels;

	}



	public void putBlock(int[]data,int cap) throws Exception{

		bb.clear();

		for(int i=0;i<cap;i++)
				bb.putShort((short)data[i]);

		bb.flip();
		try{
			ourFileChannel.write(bb);
		}catch(Exception e){
			System.out.println(e.toString());
			throw e;
		}
		samplesWritten+=cap/sff.numberChannels;
		bb.clear();
	}


	public void close() throws Exception{
		// fix up header
		SoundFileFormat tempformat=sff.makeCopy();
		tempformat.setNumberSamples(samplesWritten);
		bb.clear();
		tempformat.writeFormatToBuffer(bb);
		bb.flip();
		// write out file; the channel is closed whether or not the header write succeeds
		try(FileChannel fc=ourFileChannel){
			// Positional write at offset 0 overwrites the placeholder header without moving the
			// channel's append position.
			fc.write(bb,0);
		}catch(Exception e){
			System.out.println(e.toString());
			throw e;
		}
	}



}
