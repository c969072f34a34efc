/*
 * Reads whole assets or cache files into memory and serves big- or little-endian primitive reads
 * from that array, or grows an in-memory array for writes that save() can flush to a cache file.
 * Static helpers work under rootDir/cacheFolder to make folders, delete files, copy assets and
 * unzip archives. Cache reads and writes pass through an XOR with pendingKey only while
 * encryptDepth is above zero, so loadKeys must run before a key scope opens. appContext and
 * rootDir must be set before assets or cache files are opened.
 */
package engine;

import android.content.Context;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/*字节流而已，应该做的跟IO stream一样，简单的读取和写入。 */

public final class ByteStream{
	/**
	 * Collects one "fileName:elapsedMillis" string per read stream released through save().
	 */
	public static ObjectList timingLog = new ObjectList();

	/**
	 * Nesting counter kept by beginKeyScope/endKeyScope; any value above zero turns on XOR in
	 * applyXorKey.
	 */
	public static int encryptDepth = 0;
	public static char[] activeKey = null;
	public static char[] pendingKey = null;
	public static char[] cacheKey = null;
	public static char[] fallbackKey = null;


	/*用于访问assets资源的Context*/
	public static Context appContext = null;
	public static String rootDir = null;
	public static String cacheFolder = "AppCosmos";

	/**
	 * Set only by openAsset; save() subtracts it from the current time for the timing log.
	 */
	public long startTime = 0;
	/* 流的数据缓冲区 */
	public byte[] data;

	/**
	 * 1 for a read stream, 2 for a write stream; save() branches on it.
	 */
	public byte streamType = 0;
	public byte accessMode = 0;
	public String charset = "UTF-8";
	/**
	 * 0 asset, 1 cache file, 2 memory only; save() writes to disk only for 1.
	 */
	public byte storageType = -1;
	public boolean bigEndian = true;
	public String fileName = null;
	/**
	 * For reads, the number of valid bytes; for writes, position is the count written and save()
	 * copies it here.
	 */
	public int length = 0;
	public int position = 0;
	/**
	 * Initial buffer size for new writers and the growth step in writeByte.
	 */
	int chunkSize = 512;

	DataInputStream dataReader = null;
	InputStream assetStream = null;

	/**
	 * extract a zip file from the cache folder into a sub folder of the cache folder
	 * @param zipName
	 * @param targetFolder
	 * @return 1 on success, 0 on failure
	 */
	public static int unzipInto(String zipName, String targetFolder){
		// Returns 1 only after every entry is written; any exception, including the folder check
		// below, returns 0.
		int result = 0;
		String cacheRoot = rootDir + File.separator + cacheFolder + File.separator;
		try{
			// makeDir resolves against rootDir, so the cache folder prefix is added here.
			makeDir(cacheFolder + File.separator + targetFolder);
			FileInputStream fio = new FileInputStream(cacheRoot+zipName);
			ZipInputStream zio = new ZipInputStream(fio);
			File targetDir = new File(cacheRoot + targetFolder);
			String targetPath = targetDir.getCanonicalPath() + File.separator;
			ZipEntry entry;
			while((entry = zio.getNextEntry()) != null){
				File outFile = new File(targetDir, entry.getName());
				// Canonical paths resolve "..", so an entry whose name leaves the target folder is
				// rejected before anything is written for it.
				if(!outFile.getCanonicalPath().startsWith(targetPath)){
					zio.close();
					throw new IOException("zip entry outside target folder: " + entry.getName());
				}
				FileOutputStream fos = new FileOutputStream(outFile);
				DataOutputStream dos = new DataOutputStream(fos);
				byte[] buffer = new byte[1024*1024];
				int len = 0;
				while((len = zio.read(buffer)) != -1 ){
					dos.write(buffer, 0, len);
				}
				dos.close(); 
				fos.close();
				zio.closeEntry();
			}
			zio.close();
			result = 1;
		}catch(Exception ex){

		}
		return result;
	}

	public static int writeAssetFile(String inAssetFileName, String outParentFolder, String outFileName){
		// Copies the asset bytes unchanged, with no XOR; outParentFolder must already exist under
		// the cache folder.
		int result = 0;
		ByteStream stream = openAsset(inAssetFileName);
		if(stream != null){
			try{
				String cacheRoot = rootDir + File.separator + cacheFolder + File.separator;
				FileOutputStream fos = new FileOutputStream(cacheRoot + outParentFolder + File.separator + outFileName);
				DataOutputStream dos = new DataOutputStream(fos);
				dos.write(stream.readBytes(stream.length));
				dos.close(); 
				fos.close();
				// Releases the read stream's array and records its load time.
				stream.save();
				result = 1;
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Returns 1 if the folder already exists or was created, 0 if mkdirs fails after logging it.
	 */
	public static byte makeDir(String folderName){
		boolean result = true;
		File f = new File(rootDir+File.separator+folderName);
		if(!f.exists()){
			if(!f.mkdirs()){
				result = false;
				try{
					throw new Exception("创建文件夹失败："+rootDir+File.separator+folderName);
				}catch(Exception e){
					e.printStackTrace();
					Log.v("COSMOS ERROR", "mkdir error:"+folderName);
				}
			}
		}
		return (byte)(result?1:0);
	}

	/**
	 * wrap an existing byte array into a readable stream
	 * @param buffer
	 * @return
	 */
	public static ByteStream wrapBytes(byte[] buffer){
		// The caller's array is used in place, so later reads see changes made to it.
		ByteStream result = new ByteStream();
		result.storageType = 2;
		result.position = 0;
		result.length = buffer.length;
		result.streamType = 1;
		result.data = buffer;
		return result;
	}

	/**
	 * Calls nest: two begins need two ends before XOR stops.
	 */
	public static void beginKeyScope(){
		encryptDepth ++;
	}

	public static void endKeyScope(){
		encryptDepth--;
	}

	public static ByteStream openAsset(String resFileName){
		// Always returns a stream; if the asset fails to open, data stays null and length 0.
		ByteStream ins = new ByteStream();
		ins.startTime = System.currentTimeMillis() ;
		ins.fileName = resFileName;
		System.out.println("open file:" + ins.fileName);
		// 读取资源文件
		try{
			ins.assetStream = appContext.getAssets().open(resFileName);
		}catch (IOException e) {
			System.out.println("======================OpenFromRes文件打开失败:" + resFileName);
		}
		ins.streamType = 1;
		ins.position = 0;
		if(ins.assetStream != null)
			try {
				// available() is taken as the full size, and readFully then fills exactly that
				// many bytes.
				ins.length = ins.assetStream.available();
				System.out.println("open file size :" + ins.length);
				ins.data = new byte[ins.length];
				new DataInputStream(ins.assetStream).readFully(ins.data);
				ins.assetStream.close();
			} catch (IOException e) {
				GeneralUtils.logIfEnabled(4, "读取资源:"+resFileName+"错误:"+e.getMessage());
			}
		else {
			GeneralUtils.logIfEnabled(4, "读取资源:"+resFileName+" 失败");
		}
		ins.storageType = 0;			
		return ins;
	}

	public static ByteStream createWriter(String fileName, int chunkSize){
		// The buffer starts at 512 bytes from the field default and grows as writes need it.
		ByteStream result = new ByteStream();
		result.storageType = 1;
		result.fileName = fileName;
		result.data = new byte[result.chunkSize];
		result.streamType = 2;
		result.accessMode = 1;
		return result;
	}

	/**
	 * create a new empty in-memory byte stream for writing.
	 */
	public static ByteStream createBuffer(){
		ByteStream result = new ByteStream();
		result.data = new byte[result.chunkSize ];
		result.storageType = 2;
		result.streamType = 2;
		return result;
	}

	public static int deleteFile(String fileName){
		// Returns 1 when the file existed and delete was attempted, 0 when it was absent.
		File f = new File(rootDir+File.separator+cacheFolder+File.separator+fileName);
		int result;
		if(!f.exists()){
			result = 0;
		}else{
			f.delete();
			result = 1;
		}
		return result;
	}

	/**
	 * Returns null if the file is missing or an IO error occurs.
	 */
	public static ByteStream openCacheFile(String fileName) {
		ByteStream ins = new ByteStream();
		ins.storageType = 1;
		ins.streamType = 1;
		ins.assetStream = null;
		try{
			String filePath = rootDir+File.separator+cacheFolder+File.separator+fileName;
			File testFile = new File(filePath);
			if(testFile.exists()){
				FileInputStream inputStream = new FileInputStream(testFile);	
				ins.length = inputStream.available(); 
				ins.data = new byte[ins.length];
				inputStream.read(ins.data);
				// Decodes in place when a key scope is open, mirroring the XOR save() applies on
				// write.
				ins.applyXorKey(ins.data);
				inputStream.close();
				return ins;
			}else{
				return null;
			}
		}catch( IOException e ) {
			ins.data = null;  
		}
		return null;
	}

	/**
	 * XOR is symmetric, so one routine both encodes and decodes; the key repeats, e.g. with a
	 * 3-char key byte 3 uses key[0] again.
	 */
	private void applyXorKey(byte[] bytes){
		if(encryptDepth > 0){
			activeKey = pendingKey;
			for(int i=0, k=0; i < bytes.length; i++){
				bytes[i] = (byte)(activeKey[k++] ^ bytes[i]);
				if(k >= activeKey.length){
					k = 0;
				}
			}
		}
	}

	/**
	 * Read streams drop their array and log timing; memory writers drop their array; file writers
	 * XOR the buffer in place and write position bytes.
	 */
	public final void save(){
		if(this.streamType == 1){
			this.data = null;
			long elapsedTime = System.currentTimeMillis() - startTime;
			String logTag = this.fileName+":"+elapsedTime;
			timingLog.add(logTag);
			Log.v("STREAM", logTag);
			this.fileName = null;
		}else if(this.streamType == 2){
			if(this.storageType == 1){
				try{
					File testFile = new File(rootDir+File.separator+cacheFolder+File.separator+this.fileName);
					if(!testFile.exists()){
						testFile.createNewFile(); 
					}
					FileOutputStream fos = new FileOutputStream(testFile);
					// Bytes past position are spare capacity and are not written.
					this.length = this.position;
					this.applyXorKey(this.data);
					fos.write(this.data, 0, this.position);
					fos.flush();
					fos.close();
				}catch(Exception e){
					e.printStackTrace();
				}
			}else{
				this.data = null;
			}

		}
	}

	/**
	 * return a copy of the bytes written so far; mode 1 applies the xor key first.
	 * @return
	 */
	public final byte[] toByteArray(byte mode){
		// Returns null when data was released; otherwise a copy of the first position bytes, so
		// the stream's buffer is never XORed here.
		byte[] result = null;
		if(this.data != null){
			result = new byte[this.position];
			System.arraycopy(this.data, 0, result, 0, this.position);
			if(mode == 1){
				this.applyXorKey(result);
			}
		}
		return result;
	}

	public final byte[] getBytes(){
		return toByteArray((byte) 0);
	}

	public final byte readByte()
	{
		return data[position++];
	}
	public final byte[] readBytes(int size)
	{
		byte[] result = new byte[size];
		// Out of range returns a zero-filled array of the requested size and leaves position
		// unchanged.
		if(this.position + size <= this.length){
			System.arraycopy(this.data, this.position, result, 0, size);
			this.position += size;
		}else{
			try{
				throw new Exception("NXStream readData 越界"+this.fileName);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return result;
	}
	public final short readUnsignedByte()
	{
		// Masking turns byte -1 (0xFF) into 255.
		return (short)((short)data[position++] &0xff);
	}

	public final short readShort()
	{
		if(bigEndian){
			// Java evaluates operands left to right, so bytes 0x12 0x34 give 0x1234 big-endian and
			// 0x3412 little-endian.
			return (short)(((data[position++]&0xff)<<8) | (  data[position++]&0xff));
		}else{
			return (short)(data[position++]&0xff | (((data[position++]&0xff)<<8)));
		}
	}

	/* read the unsigned short */
	public final int readUnsignedShort()
	{

		if(bigEndian){
			// The final mask keeps the result in 0..65535.
			return (int)(((data[position++]&0xff)<<8) | (data[position++] &0xff)) & 0xffff;
		}else{
			return (int)((data[position++]&0xff) | (((data[position++]&0xff)<<8))) & 0xffff;
		}

	}

	public final int readInt(){
		if(bigEndian){
			return (((data[position++]&0xff)<<24) | ((data[position++]&0xff)<<16) |
					((data[position++]&0xff)<<8) | (data[position++] &0xff));
		}else{
			return ((data[position++]&0xff) | ((data[position++]&0xff)<<8) |
					((data[position++]&0xff)<<16) | (((data[position++]&0xff)<<24)));
		}
	}

	/**
	 * Reads four bytes, not eight, and returns them as an unsigned 32-bit value, e.g. FF FF FF FF
	 * gives 4294967295.
	 */
	public final long readLong(){
		if(bigEndian){
			return ((( (data[position++]&0xff)<<24) | (( data[position++]&0xff)<<16) |
					(( data[position++]&0xff)<<8) | ((data[position++] &0xff)))) & 0xffffffffL;
		}else{
			return ((((data[position++]&0xff)) | (( data[position++]&0xff)<<8) |
					(( data[position++]&0xff)<<16) | ((( data[position++]&0xff)<<24)))) & 0xffffffffL;
		}
	}

	/*
	 * read the string from the current reader,
	 * string format like:[4length(int)] + [xlength(byte)]
	 */
	public final String readString()
	{
		// The 4-byte length prefix follows bigEndian, matching writeString.
		int length = readInt();
		byte[] bb = readBytes(length);
		String result = null;
		try {
			result = new String(bb, this.charset);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return result;
	}
	/* write a single byte into the stream */
	public final void writeByte(byte value){
		// Keeps at least one spare byte: with length 512 and position 511 the buffer grows to 1024
		// first.
		if(this.position+1 >= this.data.length){
			this.data = MathUtils.ensureCapacity(this.data, this.data.length + this.chunkSize);
		}

		this.data[this.position++] = (byte)value;
	}

	public final void writeString(String strValue){
		try{
			// Writes a 4-byte byte count, not a char count, so multi-byte characters round-trip
			// through readString.
			byte[] buffer = strValue.getBytes(this.charset);
			writeInt(buffer.length);
			writeBytes(buffer);
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
		}
	}

	public final void writeChars(char[] buffer){
		for(int i=0; i<buffer.length; i++){
			// Only the low 8 bits of each char are kept.
			writeByte((byte)buffer[i]);
		}
	}

	public final void writeInt(int value){
		// Grows by a fixed 512, which is always enough for 4 bytes.
		if(this.position+4 >= this.data.length){
			this.data = MathUtils.ensureCapacity(this.data, this.data.length + 512);
		}
		if(bigEndian){
			this.data[this.position++] = (byte)((value>>24)&0xff);
			this.data[this.position++] = (byte)((value>>16)&0xff);
			this.data[this.position++] = (byte)((value>>8)&0xff);
			this.data[this.position++] = (byte)(value&0xff);
		}else{
			this.data[this.position++] = (byte)(value&0xff);
			this.data[this.position++] = (byte)((value>>8)&0xff);
			this.data[this.position++] = (byte)((value>>16)&0xff);
			this.data[this.position++] = (byte)((value>>24)&0xff);
		}
	}

	public final void writeShort(short value){
		if(this.position+2 >= this.data.length){
			this.data = MathUtils.ensureCapacity(this.data, this.data.length + 512);
		}
		if(bigEndian){
			this.data[this.position++] = (byte)((value>>8)&0xff);
			this.data[this.position++] = (byte)(value&0xff);
		}else{
			this.data[this.position++] = (byte)(value&0xff);
			this.data[this.position++] = (byte)((value>>8)&0xff);
		}
	}

	public final void writeBytes(byte[] buffer){
		// Growth is at least 512: position 500, length 512 and 100 new bytes need 89, raised to
		// 512, giving 1024; the loop then re-checks.
		while(this.position+buffer.length >= this.data.length){
			int growth = this.position+buffer.length-this.data.length+1;
			if(growth < 512){
				growth = 512;
			}
			this.data = MathUtils.ensureCapacity(this.data, this.data.length + growth);
		}
		System.arraycopy(buffer, 0, this.data, this.position, buffer.length);
		this.position += buffer.length; 
	}

	/**
	 * Moves position without checking length; a negative count moves back.
	 */
	public final void skip(int bytes){
		this.position += bytes; 
	}

	public static void loadKeys(){
		
		// Sets the key applyXorKey copies into activeKey; fallbackKey is filled only when
		// encodedKeyA is present.
		pendingKey = GeneralUtils.encodedKeyB.toCharArray();
		
		if(GeneralUtils.encodedKeyA != null){
			fallbackKey = GeneralUtils.encodedKeyA.toCharArray();
		}
	}
}
