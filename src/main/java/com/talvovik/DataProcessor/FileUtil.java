package com.talvovik.DataProcessor;

import com.talvovik.ConfigurationFileParser.SGFSConfigParser;
import com.talvovik.Constants.Constants;

/**
 * Utility methods for deriving metadata file names and maximum file sizes.
 */
public class FileUtil {
	
	/**
	 * The configuration is parsed once, when FileUtil is loaded, and shared by all instances. A
	 * failure here surfaces as a class initialization error.
	 */
	private static final SGFSConfigParser sgfsConfigParser = new SGFSConfigParser().parseAndGetSGConfiguration();
	
	/**
	 * Method used for fetching metadata filename from a chunk/index/info/temporary info filename
	 * 
	 * @param fileName
	 * @param metaFileType
	 * @return
	 */
	public String GetMetaFileNameFromFileName( String fileName, int metaFileType ) {
		
		// Chunk is the default source extension; a name containing the block-info extension is
		// treated as block-info instead.
		String srcFileExtention = Constants.FILE_EXTENTIONS.CHUNK_FILE_EXTENTION.getValue();
		String targetFileExtention = "";

		if( fileName.contains(Constants.FILE_EXTENTIONS.BLOCK_INFO_EXTENTION.getValue()) ){
			srcFileExtention = Constants.FILE_EXTENTIONS.BLOCK_INFO_EXTENTION.getValue();
		}
		
		if( metaFileType == Constants.META_FILE_TYPE.BLOCK_INFO_FILE.getValue() ){
			targetFileExtention = Constants.FILE_EXTENTIONS.BLOCK_INFO_EXTENTION.getValue();
		}
		else if( metaFileType == Constants.META_FILE_TYPE.TEMP_BLK_INFO_FILE.getValue() ) {
			targetFileExtention = Constants.FILE_EXTENTIONS.TEMPORARY_BLOCK_INFO_EXTENTION.getValue();
		}
		else if( metaFileType == Constants.META_FILE_TYPE.DB_FLAT_FILE.getValue() ) {
			targetFileExtention = Constants.FILE_EXTENTIONS.FLAT_FILE_EXTENTION.getValue();
		}
		else if( metaFileType == Constants.META_FILE_TYPE.DELETE_BLK_FLAT_FILE.getValue() ) {
			targetFileExtention = Constants.FILE_EXTENTIONS.DEL_BLK_FLAT_FILE_EXTENTION.getValue();
		}
		// String.replace swaps every occurrence. A name without the source extension comes back
		// unchanged, and an unknown metaFileType leaves the target empty, which strips the
		// extension.
		return fileName.replace(srcFileExtention, targetFileExtention);
	}

	/**
	 * Method used for getting file Size from plugin information.
	 * 
	 * @param pluginType
	 * @return
	 */
	public int GetMaxFileSize(int pluginType) {
		long pluginSize = sgfsConfigParser.getPluginSize(pluginType);
		// The narrowing cast keeps only the low 32 bits, so configured sizes are expected to fit
		// in an int.
		return (int) pluginSize;
	}
}
