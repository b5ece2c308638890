package com.talvovik.DataProcessor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Writes into one local file, replacing any file already at that path when it is opened.
 */
class FileDataWriter implements DataSourceWriter {
	

	RandomAccessFile fileWriteHandle;
	FileChannel outChannel;
	File file;
	int startPosition;
	ByteBuffer dataBuffer;
	
	/**
	 * Initializes data source buffer and data source file.
	 */
	@Override
	public void Intialize(String dataSrcName, int dataSrcSize) {
		
		file = new File( dataSrcName );
		
		dataBuffer = ByteBuffer.allocate(dataSrcSize);
		startPosition = 0;
	}

	/**
	 * Open data soruce handle or file handled in case file is used as a dataSrc and reinitializes the fileHandle and channel
	 */
	@Override
	public void OpenDataSrcFile() {
		
		if(file.exists()) {
			// RandomAccessFile in "rw" mode does not truncate, so without the delete, old bytes
			// past the end of the new data would stay in the file.
			file.delete();
		}
		try {
			fileWriteHandle = new RandomAccessFile( file, "rw" );
			outChannel = fileWriteHandle.getChannel();
		} catch ( FileNotFoundException e ) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * writes the populated buffer to the data source file.
	 * 
	 * @param writeBuffer
	 * @return writeStatus
	 */
	@Override
	public boolean WriteDatainDataSrc(ByteBuffer writeBuffer) {
		
		boolean writeStatus = false;
		try {

			outChannel.write(writeBuffer);
			// Clears the caller's buffer after the write so it can be refilled; the bytes
			// themselves are not erased.
			writeBuffer.clear();
			writeStatus = true;
		} 
		catch( IOException ex) {
			ex.printStackTrace();
			// IOException is rethrown unchecked, so when this method returns, the result is always
			// true.
			throw new RuntimeException(ex);
		}
		return writeStatus;
	}

	/**
	 * Intended for closing all the file handles and memory mapped objects instantiated during the buffer allocation.
	 * 
	 */
	@Override
	public void Finalize() {
		
		try {
			if (fileWriteHandle != null) {
				// Closing the RandomAccessFile also closes its channel.
				fileWriteHandle.close();
				fileWriteHandle = null;
				outChannel = null;
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
}
