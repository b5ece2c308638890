package com.talvovik.DataProcessor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Utility class used for reading chunk files from local cache.
 * This also be used for reading the Indx/Info/MetaData files from local cache.
 */
class FileDataReader implements DataSourceReader {
	
	RandomAccessFile fileReadHandle;
	FileChannel inChannel;
	File file;
	int startPosition;
	private ByteBuffer dataBuffer;
	
	/**
	 * Initializes basic objects required for file data read operations.
	 * The buffer is sized from the actual file length.
	 * 
	 * @param dataSrcName, dataSrcSize
	 */
	@Override
	public void Intialize(String dataSrcName, int dataSrcSize) {
		file = new File( dataSrcName );
		// The dataSrcSize argument is overwritten, so the buffer always matches the file length.
		// File.length gives 0 for a missing file, which yields a zero-capacity buffer.
		dataSrcSize = ((int) (file.length()));
		dataBuffer = ByteBuffer.allocateDirect(dataSrcSize);
		startPosition = 0;
	}

	/**
	 * opens the data source file(Chunk File/Metadata file/ .. ), initializes the file reading handle and its channel
	 * 
	 */
	@Override
	public void OpenDataSrcFile() {

		try {
			fileReadHandle = new RandomAccessFile( file, "r" );
			inChannel = fileReadHandle.getChannel();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		
	}

	/**
	 * Reads the data from the data source file.
	 *
	 * @return
	 */
	@Override
	public ByteBuffer ReadDataFromDataSrc() {
		
		try {
			// startPosition is set only in Intialize, so every call rereads the file from its
			// start into the same buffer.
			fileReadHandle.seek(startPosition);
			inChannel = fileReadHandle.getChannel();
			dataBuffer.clear();
			inChannel.read(dataBuffer);
			// Flipped, so the caller reads the bytes from 0 up to the last byte read.
			dataBuffer.flip();
		}
		catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return dataBuffer;
		
	}

	/**
	 * Implemented for closing the file handles instanciated.
	 * 
	 */
	@Override
	public void Finalize() {
		
		try {
			if (fileReadHandle != null) {
				// Closing the RandomAccessFile also closes its channel, so the later channel close
				// has no further effect.
				fileReadHandle.close();
				fileReadHandle = null;
			}
			if (inChannel != null) {
				inChannel.close();
				inChannel = null;
			}
			
			if (dataBuffer != null) {
				dataBuffer.clear();
				dataBuffer = null;
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		
	}
}
