package com.talvovik.DataProcessor;

import java.nio.ByteBuffer;

/**
 * This interface is required to be implemented inorder to be used by the DataSourceProcessor
 * for writing the data to the required data source.
 * Ex: Implement FileDataWriter to write all the data relavent to the backup to local cache or persistent storage
 */
public interface DataSourceWriter {

	/**
	 * Callers pass their own buffer to WriteDatainDataSrc; FileDataWriter clears it after the
	 * write.
	 */
	public void Intialize( String dataSrcName, int dataSrcSize);
	public void OpenDataSrcFile();
	public boolean WriteDatainDataSrc(ByteBuffer writeBuffer);
	public void Finalize();
}
