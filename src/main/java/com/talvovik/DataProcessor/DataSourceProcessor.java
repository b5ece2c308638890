package com.talvovik.DataProcessor;

import com.talvovik.Constants.Constants;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * This is expected to be a interface file for reading and writing processor.
 * This will be responsible for reading writing based on the bufer received.
 */
public class DataSourceProcessor {

	DataSourceReader dataSourceReader;
	DataSourceWriter dataSourceWriter;
	BackupDataDeserializer backupDataDeserializer;
	BackupDataSerializer backupDataSerializer;
	ByteBuffer readBuffer;

	// Enables display of the backup metadata for debugging or verification purpose
	// Set this to true to display the fetched meta data of the block in console
	// This must be false while performing performance related verification
	boolean debugStatus = false;

	/** 
	 * InitializeWriter will be mostly called when we have data to be serialized and stored to the data source
	 * Ex:
	 *   Chunk file for all backup
	 *   Index file 
	 *   Metadata file 
	 * This method will take care of the type of data and type of datasource needs to be used.
	 * 
	 * @param dataSrcName
	 * @param dataSrcSize
	 * @param dataSrcType
	 */
	public void InitializeModuleToSerialize( String dataSrcName, int dataSrcSize, int dataSrcType ) {

		// Only LOCAL_CACHE selects a writer; any other type keeps whatever writer this instance
		// already holds. Each call replaces the writer and serializer.
		InitializeDataSourceWriter(dataSrcName, dataSrcSize, dataSrcType);
		IntializeDataSrcWriteHandler(dataSrcName);
	}

	/**
	 * This method will be used by Backup/Recover/Delete for reading the required
	 * chunk files for backup/recovery/migration
	 * 
	 * @param dataSrcName
	 * @param dataSrcSize
	 * @param dataSrcType
	 */
	public void InitializeModuleToDeserialize( String dataSrcName, int dataSrcSize, int dataSrcType ) {

		// The reader must be created and opened first, because IntializeDataSrcReadHandler reads
		// the whole source straight away to hand it to the deserializer.
		InitializeDataSourceReader(dataSrcName, dataSrcSize, dataSrcType);
		IntializeDataSrcReadHandler(dataSrcName);
	}

	/**
	 * This is used by upload manager to initialize data source reader and return populated buffer
	 * to the upload manager for uploading the data chunk files.
	 * 
	 * @param dataSrcName
	 * @param dataSrcSize
	 * @param dataSrcType
	 * @return
	 */
	public ByteBuffer InitializeAndGetChunkForUpload( String dataSrcName, int dataSrcSize, int dataSrcType ) {

		// No deserializer is set up here; the raw buffer from the reader goes back to the caller
		// as it was read.
		InitializeDataSourceReader(dataSrcName, dataSrcSize, dataSrcType);
		return dataSourceReader.ReadDataFromDataSrc();
	}

	/**
	 * This method is used to initialize the datasource reader for backup purpose.
	 * Supports files residing in LocalCache and shared memory.
	 * 
	 * @param dataSrcName
	 * @param dataSrcSize
	 * @param dataSrcType
	 */
	void InitializeDataSourceReader( String dataSrcName, int dataSrcSize, int dataSrcType ) {

		// Only LOCAL_CACHE and SHARED_MEMORY select a new reader; any other type reuses the reader
		// this instance already holds.
		if( dataSrcType == Constants.DATA_CONTEXT.LOCAL_CACHE.getValue()) {
			dataSourceReader = new FileDataReader();
		}
		else if( dataSrcType == Constants.DATA_CONTEXT.SHARED_MEMORY.getValue()){
			dataSourceReader = new SharedMemoryDataReader();
		}
		// Intialize must run before OpenDataSrcFile: the file reader builds its File there and the
		// shared memory reader builds its handler there.
		dataSourceReader.Intialize(dataSrcName, dataSrcSize);
		dataSourceReader.OpenDataSrcFile();
	}

	/**
	 * To initialize proper deserializer based on the data received.
	 * 
	 * @param dataSrcName
	 */
	void IntializeDataSrcReadHandler( String dataSrcName ) {

		// The whole source is read before the deserializer is chosen, and that one buffer is then
		// handed over for all later block reads.
		readBuffer = dataSourceReader.ReadDataFromDataSrc();
		// Names are matched with contains, so the extension may sit anywhere in the name. Chunk
		// and shared memory names share the chunk deserializer, and this check wins over the
		// block-info check when a name holds both.
		if( dataSrcName.contains(Constants.FILE_EXTENTIONS.CHUNK_FILE_EXTENTION.getValue()) || dataSrcName.contains(Constants.FILE_EXTENTIONS.SHARED_MEMORY_EXTENTION.getValue())) {
			backupDataDeserializer = new ChunkFileDeserializer();
		}
		else if(dataSrcName.contains(Constants.FILE_EXTENTIONS.BLOCK_INFO_EXTENTION.getValue())){
			backupDataDeserializer = new BlockInfoFileDeserializer();
		}

		// Initialize runs before SetDataBuffer so the buffer is attached to a freshly reset
		// deserializer.
		backupDataDeserializer.Initialize();
		backupDataDeserializer.SetDataBuffer(readBuffer);
	}

	/**
	 * Used to initialize data source writer for recover and deletion from cloud. This module will 
	 * be used for writing to the temporary directory created for recover and deletion.
	 * 
	 * @param dataSrcName
	 * @param dataSrcSize
	 * @param dataSrcType
	 */
	void InitializeDataSourceWriter( String dataSrcName, int dataSrcSize, int dataSrcType ) {

		// Only LOCAL_CACHE selects a writer here.
		if( dataSrcType == Constants.DATA_CONTEXT.LOCAL_CACHE.getValue()) {
			dataSourceWriter = new FileDataWriter();
		}
		dataSourceWriter.Intialize(dataSrcName, dataSrcSize);
		dataSourceWriter.OpenDataSrcFile();
	}

	/**
	 * To verify type of data and initialize the appropriate writing module from the backup data.
	 * 
	 * @param dataSrcName
	 */
	void IntializeDataSrcWriteHandler(String dataSrcName) {

		// Only chunk and block-info names get a serializer; any other name keeps the serializer
		// from an earlier call, if there was one. The chunk serializer copies the blocks of the
		// source opened with InitializeModuleToDeserialize.
		if( dataSrcName.contains(Constants.FILE_EXTENTIONS.CHUNK_FILE_EXTENTION.getValue()) ) {
			backupDataSerializer = new ChunkFileSerializer();
			((ChunkFileSerializer) backupDataSerializer).SetDataBuffer(readBuffer);
		}
		else if( dataSrcName.contains(Constants.FILE_EXTENTIONS.BLOCK_INFO_EXTENTION.getValue()) ) {
			backupDataSerializer = new BlockInfoFileSerializer();
		}
		backupDataSerializer.Initialize();
	}

	/**
	 * Used for getting the version block details.
	 * 
	 * @return
	 */
	public ByteBuffer GetVersionBlock() {

		// Needs InitializeModuleToDeserialize first so the deserializer and its buffer exist.
		return backupDataDeserializer.GetVersionBlock();
	}

	/**
	 * Writes the version block to the data source.
	 * @param data
	 */
	public void WriteVersionBlock(ByteBuffer data) {

		// FileDataWriter clears the given buffer after writing, so the caller must refill it
		// before using it again.
		dataSourceWriter.WriteDatainDataSrc(data);
	}

	/**
	 * Used to get the next block from data source.
	 */
	public void GetNextBlock( BlockMetaData blockMetaData) {

		// Fills the caller's blockMetaData in place rather than returning a new object.
		backupDataDeserializer.DeserializeNextBlock( blockMetaData );
		
		// Displays the fetched backup metadata when debugging is enabled. Please see the function for more details.
		if(debugStatus) {
			FetchBackupMetaData(blockMetaData);
		}
	}

	/**
	 * Used for writing the next block to backup destination.
	 */
	public void WriteNextBlock( BlockMetaData blockMetaData ) {

		// Needs InitializeModuleToSerialize first so the serializer and writer exist.
		ByteBuffer writebuf = backupDataSerializer.SerializeNextBlock(blockMetaData);

		dataSourceWriter.WriteDatainDataSrc(writebuf);
	}

	/**
	 * Used for finalizing the usage of the data sources and close resources.
	 */
	public void Finalize() throws IOException{

		// Releases the reader and the writer that this instance holds.
		if (dataSourceReader != null) {
			dataSourceReader.Finalize();
		}
		if (dataSourceWriter != null) {
			dataSourceWriter.Finalize();
		}
	}

	// Displays the fetched block meta data for debugging or verification purpose only.
	// This will be useful for cross checking the block meta data field values.
	// Set debugStatus to true if you need to display the fetched backup metadata.
	// This must be false while performing performance related verification
	public void FetchBackupMetaData(BlockMetaData blockMetaData) {

		// fileGUID.array() needs a heap buffer that is not read-only, and it decodes the whole
		// backing array as UTF-8, ignoring position and limit.
		System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");	
		System.out.println(":::::::::::::::: META DATA LENGTH " + "\t::::::::::::::::::::::::::::::::::::::::" + blockMetaData.metaDataLen); 
		System.out.println(":::::::::::::::: IS DUPLICATE     " + "\t::::::::::::::::::::::::::::::::::::::::" + blockMetaData.isDup); 
		System.out.println(":::::::::::::::: FULL BACKUP ID   " + "\t::::::::::::::::::::::::::::::::::::::::" + blockMetaData.fullBackupID); 
		System.out.println(":::::::::::::::: INCRE BACKUP ID  " + "\t::::::::::::::::::::::::::::::::::::::::" + blockMetaData.incrBackupID); 	
		System.out.println(":::::::::::::::: CLIENT GROUP ID  " + "\t::::::::::::::::::::::::::::::::::::::::" + blockMetaData.clientGroupID); 	
		System.out.println(":::::::::::::::: BACKUP GROUP ID  " + "\t::::::::::::::::::::::::::::::::::::::::" + blockMetaData.backupGroupID); 	
		System.out.println(":::::::::::::::: VERSION ID       " + "\t::::::::::::::::::::::::::::::::::::::::" + blockMetaData.versionID); 
		System.out.println(":::::::::::::::: FILE GUID" + "\t\t \t::::::::::::::::::::::::::::::::::::::::" + new String(blockMetaData.fileGUID.array(), StandardCharsets.UTF_8)); 
		System.out.println(":::::::::::::::: PLUGIN TYPE" + "\t\t::::::::::::::::::::::::::::::::::::::::" + blockMetaData.backupPluginType); 	
		System.out.println(":::::::::::::::: FILE ACK STATUS  " + "\t::::::::::::::::::::::::::::::::::::::::" + blockMetaData.filAckStatus); 
		System.out.println(":::::::::::::::: SBID " + "\t\t\t \t::::::::::::::::::::::::::::::::::::::::" + blockMetaData.StartBlockIndex); 
		System.out.println(":::::::::::::::: INDEX ID" + "\t\t \t::::::::::::::::::::::::::::::::::::::::" + blockMetaData.indexID); 
		System.out.println(":::::::::::::::: BLOCK LENGTH " + "\t \t::::::::::::::::::::::::::::::::::::::::" + blockMetaData.blockLen); 
		System.out.println(":::::::::::::::: CHUNK FILE ID " + "\t\t::::::::::::::::::::::::::::::::::::::::" + blockMetaData.chunkFID); 	
		System.out.println(":::::::::::::::: START POS(SPOS)" + "\t::::::::::::::::::::::::::::::::::::::::" + blockMetaData.seekPos); 	
		System.out.println(":::::::::::::::: SOURCE CFID " + "\t \t::::::::::::::::::::::::::::::::::::::::" + blockMetaData.sChunkFID); 
		System.out.println(":::::::::::::::: CHECK SUM" + "\t\t\t::::::::::::::::::::::::::::::::::::::::" + blockMetaData.chkSm); 
		System.out.println(":::::::::::::::: ABLEN" + "\t\t\t\t::::::::::::::::::::::::::::::::::::::::" + blockMetaData.actBlockLen); 
		System.out.println(":::::::::::::::: BLOCK ID " + "\t\t\t::::::::::::::::::::::::::::::::::::::::" + blockMetaData.blockID); 	
		System.out.println(":::::::::::::::: IS VALID " + "\t\t \t::::::::::::::::::::::::::::::::::::::::" + blockMetaData.isValid);
		System.out.println(":::::::::::::::: BLOCK DATA C-SUM " + "\t::::::::::::::::::::::::::::::::::::::::" + blockMetaData.blockCheckSum);
		System.out.println(":::::::::::::::: DISK NAME" + "\t\t \t::::::::::::::::::::::::::::::::::::::::" + blockMetaData.dskName);
		System.out.println(":::::::::::::::: BLOCK TO SKIP   " + "\t::::::::::::::::::::::::::::::::::::::::" + blockMetaData.blockstoskip);
		System.out.println("%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%%");
	}
}
