package SoundStream;

import java.nio.ByteBuffer;

/**
  * This is a java class that defines the structure of sound files.
  * Currently this is based on the WAVE file standard--a member of the
  * RIFF family of file formats.
  */
public final class SoundFileFormat{

	static final boolean DEBUG=false;

	/**
	 * Bytes before the sample data in a canonical header: 12 for the RIFF part, 8 plus 16 for the
	 * fmt chunk, and 8 for the data chunk header.
	 */
	static final int totalWaveHeaderSize=44;

	/**
	 * Indexed by audioFormat in toString; other codes (3 for float, -2 for extensible) are named
	 * "unknown".
	 */
	static final String [] AudioFormats={"unknown","Standard PCM","Custom", };

	/** Format of our header--these are written into the file as 4 byte values. **/
	byte [] RIFF_header = RIFFChunkName.getBytes();
	static final String RIFFChunkName="RIFF";
	int chunkSize = 0; /* length of the entire sound file in bytes, minus the first 8 bytes */

	byte [] WAVE_header = WaveHeaderName.getBytes();
	static final String WaveHeaderName="WAVE";

	byte [] fmt_header = FMTHeaderName.getBytes();
	static final String FMTHeaderName="fmt ";
	/**
	 * The writer emits exactly 16 bytes of fmt fields, so this must stay 16 for a written header
	 * to match totalWaveHeaderSize.
	 */
	int formatChunkSize=16;
	int  audioFormat = 1;
	short numberChannels=2;
	int sampleRate=44100;
	/**
	 * Must equal sampleRate*numberChannels*bitsPerSample/8; for example 44100*2*2 = 176400.
	 */
	int byteRate=176400;
	/**
	 * Bytes per sample frame, numberChannels*bitsPerSample/8; for example 2*2 = 4.
	 */
	short blockAlign=4;
	public short bitsPerSample=16;

	byte [] data_header=DataHeaderName.getBytes();
	static final String DataHeaderName="data";
	int dataChunkSize=0;

	int numberSamples;

	/**
	  * Set the number of Channels (e.g. a stereo sound file as two channels).
	  * Automatically adjusts chunkSize, blockAlign, byteRate, dataChunkSize */

	public void setNumberChannels(short c){
		numberChannels=c;
		// Integer division means bitsPerSample values under 8 give a byteRate and blockAlign of 0.
		byteRate=(bitsPerSample/8)*numberChannels*sampleRate;
		blockAlign=(short)(numberChannels*(bitsPerSample/8));
		dataChunkSize=numberSamples*blockAlign;
		// The RIFF size excludes the 8 bytes of "RIFF" and the size field; for example 1000 stereo
		// 16-bit samples give 4000+44-8 = 4036.
		chunkSize=dataChunkSize+totalWaveHeaderSize-8;
	}

	/**
	 * Set the number of bits per sample (e.g. 16 or 8).
	  * */
	public void setBitsPerSample(short bps){
		bitsPerSample=bps;
		byteRate=(bitsPerSample/8)*numberChannels*sampleRate;
		blockAlign=(short)(numberChannels*(bitsPerSample/8));
		dataChunkSize=numberSamples*blockAlign;
		chunkSize=dataChunkSize+totalWaveHeaderSize-8;

	}



	/**
	 * Copies the header bytes into new arrays, so changing the copy's headers never touches this
	 * object's arrays.
	 */
	SoundFileFormat makeCopy(){
		SoundFileFormat sff=new SoundFileFormat();
		sff.audioFormat=audioFormat;
		sff.bitsPerSample=bitsPerSample;
		sff.blockAlign=blockAlign;
		sff.byteRate=byteRate;
		sff.chunkSize=chunkSize;
		sff.dataChunkSize=dataChunkSize;
		sff.formatChunkSize=formatChunkSize;
		sff.numberChannels=numberChannels;
		sff.formatChunkSize=formatChunkSize;
		sff.sampleRate=sampleRate;

		sff.numberSamples=numberSamples;

		sff.data_header=new byte[4];
  		sff.RIFF_header=new byte[4];
  		sff.WAVE_header=new byte[4];
  		sff.fmt_header=new byte[4];
  		sff.data_header=new byte[4];
  		for(int i=0;i<4;i++){
  			sff.data_header[i]=data_header[i];
  			sff.RIFF_header[i]=RIFF_header[i];
  			sff.WAVE_header[i]=WAVE_header[i];
  			sff.fmt_header[i]=fmt_header[i];
  		}
		return sff;

	}



	/**
	 * Derived from the data chunk rather than numberSamples; a blockAlign of 0 throws
	 * ArithmeticException.
	 */
	public int getNumberSamples() { return dataChunkSize/blockAlign;}

	public int getSampleRate(){return(sampleRate);}

	public int getNumberChannels(){return(numberChannels);}


	/**
	 * Needs blockAlign set first, because the data size is samples times bytes per frame.
	 */
	void setNumberSamples(int s){
		numberSamples=s;
		dataChunkSize=s*blockAlign;
		chunkSize=dataChunkSize+totalWaveHeaderSize-8;
	}



	public String toString(){
			StringBuffer sb=new StringBuffer();
			String t="'"+new String(RIFF_header)+"'";
			sb.append("RIFF_header= "+t);
			sb.append("\nchunkSize ="+chunkSize);
			t="'"+new String(WAVE_header)+"'";
			sb.append(" WAVE_header ="+t);
			t="'"+new String(fmt_header)+"'";
			sb.append("\nfmt_header ="+t);
			sb.append(" formatChunkSize ="+this.formatChunkSize);
			sb.append("\naudioFormat = "+audioFormat+" format= '"+AudioFormats[audioFormat>0 && audioFormat<AudioFormats.length ? audioFormat : 0]+"'\n");
			sb.append(" numberChannels ="+numberChannels);
			sb.append("\nsampleRate ="+sampleRate);
			sb.append(" byteRate ="+byteRate);
			sb.append("\nblockAlign =" +blockAlign);
			sb.append(" bitsPerSample ="+bitsPerSample);
			t ="'"+new String(data_header)+"'";
			sb.append("\ndata_header ="+t);
			sb.append(" dataChunkSize ="+dataChunkSize);
			sb.append("\nNumber Samples ="+getNumberSamples());
			sb.append("\ntotalWaveHeaderSize ="+totalWaveHeaderSize);

			return sb.toString();
	}

	void readFormatFromBuffer(ByteBuffer buff){
		int i;
		for(i=0;i<4;i++) RIFF_header[i]=buff.get();
		String t=new String(RIFF_header);
		if(!(RIFFChunkName.equals(t))){
			System.out.println("Header says "+t+" not "+RIFFChunkName);
		}

		chunkSize=buff.getInt();

		for (i=0;i<4;i++) WAVE_header[i]=buff.get();
		t=new String(WAVE_header);
		if(!(WaveHeaderName.equals(t))){
			System.out.println("Wave Header says "+t+" not "+WaveHeaderName);
		}

		for (i=0;i<4;i++) fmt_header[i]=buff.get();
		t=new String(fmt_header);
		if(!(FMTHeaderName.equals(t))){
			System.out.println("format header says "+t+" not" +
				FMTHeaderName);
		}
		formatChunkSize=buff.getInt();
		if(formatChunkSize!=16){
			System.out.println("formatChunkSize "+formatChunkSize+
			" is not standard\n will compute where to look for data chunk");
		}

		audioFormat=buff.getShort();
		numberChannels=buff.getShort();
		sampleRate=buff.getInt();
		byteRate=buff.getInt();
		blockAlign=buff.getShort();
		bitsPerSample=buff.getShort();

		// The fmt chunk body starts at 20 (12 bytes of RIFF header plus 8 of fmt header), so
		// skipping its declared size lands on the next chunk even when it holds extra bytes.
		// Chunks other than data (fact, LIST) are skipped, each padded to an even size.
		buff.position(8+12+formatChunkSize);
		do{
			for(i=0;i<4;i++) data_header[i]=buff.get();
			t= new String(data_header);
			dataChunkSize=buff.getInt();

			if(!(DataHeaderName.equals(t))){
				System.out.println("Skipping chunk "+t+" to find data");
				buff.position(buff.position()+dataChunkSize+(dataChunkSize&1));
			}
		}while(!(DataHeaderName.equals(t)));
		// Taken from dataChunkSize/blockAlign here, because numberSamples is not stored in the
		// file.
		numberSamples=getNumberSamples();

		if(DEBUG){
			System.out.println(toString());
		}

		/* headers written from this format always use the standard format chunk size */
		if(formatChunkSize!=16) {
			System.out.println("Adjusting formatChunkSize to 16");
			formatChunkSize=16;
		}




	}


	/**
	 * Writes exactly totalWaveHeaderSize bytes in file order; the buffer's byte order must already
	 * be little-endian for a valid WAVE header.
	 */
	void writeFormatToBuffer(ByteBuffer buff){
		buff.put(RIFF_header);
		buff.putInt(chunkSize);
		buff.put(WAVE_header);
		buff.put(fmt_header);
		buff.putInt(formatChunkSize);
		buff.putShort((short)audioFormat);
		buff.putShort(numberChannels);
		buff.putInt(sampleRate);
		buff.putInt(byteRate);
		buff.putShort(blockAlign);
		buff.putShort(bitsPerSample);
		buff.put(data_header);
		buff.putInt(dataChunkSize);
	}






}
