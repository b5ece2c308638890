package com.talvovik.DataProcessor;

import java.nio.ByteBuffer;

/**
 * This interface is required to be implemented inorder to be used by the DataSourceProcessor
 * for reading resources of the required data source.
 * Ex:
 *   Implement FileDataReader to read all the data relavent to the backup from local cache
 *   Implement SharedMemoryDataReader to read all the data relavent to the backup from shared memory
 */
public interface DataSourceReader {

	/**
	 * DataSourceProcessor calls Intialize, then OpenDataSrcFile, then ReadDataFromDataSrc, and
	 * finally Finalize.
	 */
	public void Intialize( String dataSrcName, int dataSrcSize );
	public void OpenDataSrcFile();
	public ByteBuffer ReadDataFromDataSrc();
	public void Finalize();
}
