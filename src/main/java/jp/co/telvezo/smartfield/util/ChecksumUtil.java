/*
 * Computes the SHA-256 digest of a file or stream and returns it as a lowercase hex string.
 * createChecksum opens the file and passes it to readInputStreamToHash, which reads through a
 * DigestInputStream in 256-byte chunks and converts the digest with byteToString. Errors are
 * printed and give a null result.
 */
package jp.co.telvezo.smartfield.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ChecksumUtil {

	private static final int BUFFER_SIZE = 256;

	// 変換アルゴリズム
	private static final String ALGORITHM = "SHA-256";

	/**
	 * ファイルのハッシュ値を生成する
	 *
	 * @param file チェックサムを生成するファイル
	 * @return ファイルのハッシュ値
	 */
	public static String createChecksum(File file) {
		// Stays null when the file cannot be opened.
		String hash = null;
		InputStream is = null;
		try {
			is = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		if (is != null) {
			hash = readInputStreamToHash(is);
		}
		return hash;
	}

	public static String readInputStreamToHash(InputStream is) {
		String hash = null;
		DigestInputStream dis = null;
		MessageDigest digest = null;
		try {
			try {
				digest = MessageDigest.getInstance(ALGORITHM);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			// Every read through the DigestInputStream updates the digest, so the loop body below
			// is empty by design.
			dis = new DigestInputStream(is, digest);
			byte[] buffer = new byte[BUFFER_SIZE];
			while (dis.read(buffer, 0, BUFFER_SIZE) != -1) {
			}
			hash = byteToString(digest.digest());
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closing the DigestInputStream also closes the wrapped stream; the stream is closed
			// directly only when the wrapper was never built, so the caller's stream is closed
			// either way.
			try {
				if (dis != null)
					dis.close();

			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (dis == null && is != null)
					is.close();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return hash;
	}

	/**
	 * 2進数データを16進数に変換
	 *
	 * @param b 2進数データ
	 * @return 16進数に変換した文字列
	 */
	public static String byteToString(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			// Bytes below 0x10 get a leading zero so every byte gives two hex digits; e.g. 0x0a
			// becomes "0a" and 0xff "ff", making 64 characters for SHA-256.
			if ((0xff & b[i]) < 0x10) {
				sb.append("0" + Integer.toHexString((0xFF & b[i])));
			} else {
				sb.append(Integer.toHexString(0xFF & b[i]));
			}
		}
		return sb.toString();
	}
}
