package com.talvovik.DataProcessor;

import java.nio.ByteBuffer;

class SharedMemoryDataReader implements DataSourceReader {

	private ByteBuffer dataBuffer;
	SharedMemoryHandler sharedMemory;
	
	/**
	 * Creates the shared memory handler for the given data source.
	 */
	@Override
	public void Intialize( String dataSrcName, int dataSrcSize ) {
		// Only builds the handler; no shared memory is opened until OpenDataSrcFile.
		sharedMemory = new SharedMemoryHandler(dataSrcName, dataSrcSize);
	}

	/**
	 * Opens the shared memory and loads its buffer.
	 */
	@Override
	public void OpenDataSrcFile() {
		// The boolean result is not checked here. A failed open shows up later as
		// IllegalStateException from getSharedMemoryBuffer.
		sharedMemory.initializeSharedMemory();
	}

	/**
	 * Returns the shared memory buffer rewound to its start.
	 * 
	 * @return dataBuffer;
	 */
	@Override
	public ByteBuffer ReadDataFromDataSrc() {
		dataBuffer = sharedMemory.getSharedMemoryBuffer();
		// Rewinding matters because getWrittenSize and readData move the shared position;
		// deserializers then start at byte 0.
		dataBuffer.rewind();
		return dataBuffer;
	}

	/**
	 * 
	 * Releases the buffer and closes the shared memory
	 *
	 */
	@Override
	public void Finalize() {
		if (dataBuffer != null) {
			dataBuffer.clear();
			dataBuffer = null;
		}
		sharedMemory.closeSharedMemory();
	}
}
