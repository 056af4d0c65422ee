package com.zendeno.agent.java;

import com.zendeno.agent.util.ChecksumOutputStream;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Stream and file helpers for sending data.
 */
public class Util {

	/**
	 * Copy at most bytesToTransfer bytes from the input stream to the output stream
	 * @return the number of bytes copied
	 */
	static long pumpStream(InputStream is, OutputStream os, long bytesToTransfer) throws IOException {
		// 40 KB per read.
		byte[] buffer = new byte[40 * 1024];
		long bytesTransferred = 0;
		int inCurrentBuffer;
		// Stops at the limit or at end of stream, so the result can be less than requested. A
		// limit of 0 or less copies nothing. Bytes read past the limit are consumed and dropped.
		while (bytesTransferred < bytesToTransfer) {
			inCurrentBuffer = is.read(buffer);
			if (inCurrentBuffer == -1) {
				break;
			}
			// The cast cannot overflow because the value never exceeds the buffer length.
			inCurrentBuffer = (int) Math.min(inCurrentBuffer, bytesToTransfer - bytesTransferred);
			os.write(buffer, 0, inCurrentBuffer);
			bytesTransferred += inCurrentBuffer;
		}
		return bytesTransferred;
	}

	/**
	 * Returns null for a null file. With Windows and unicode, the path is UTF-16LE and the
	 * terminator takes two zero bytes ("C:\a" gives 10 bytes). Otherwise the platform default
	 * charset is used.
	 */
	public static byte[] getNullTerminatedBytes(File file, boolean unicode) {
		String pathname;
		byte[] pathBytes = null;
		try {
			if (file == null) {
				return null;
			}
			String osName = System.getProperty("os.name").toLowerCase();
			if (osName.startsWith("win") && unicode) {
				pathname = (new StringBuffer(file.getAbsolutePath())).append('\0').toString();
				pathBytes = pathname.getBytes("UTF-16LE");
			} else {
				pathname = (new StringBuffer(file.getAbsolutePath())).append('\0').toString();
				pathBytes = pathname.getBytes();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return pathBytes;
	}

	// writes the length, the file content through the checksum stream, and the checksum; the file is deleted afterwards
	static void writeFile(DataOutputStream os, File f) throws IOException {
		// The length is fixed before copying. If the file grows, the extra bytes are cut off by
		// the limit.
		long jpsns = f.length();
		os.writeLong(jpsns);
		ChecksumOutputStream crc = new ChecksumOutputStream(os);
		FileInputStream fis = new FileInputStream(f);
		long bytesTransferred = pumpStream(fis, crc, jpsns);
		fis.close();
		crc.flush();
		// pad with 0 up to the announced length
		while (bytesTransferred < jpsns) {
			os.write(0);
			bytesTransferred++;
		}
		os.writeInt((int) crc.getChecksum());
		f.delete();
	}

}
