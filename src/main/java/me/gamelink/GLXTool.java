/*
 * Keeps the root folder that the upload and download folders sit under, and a safe-mode flag that
 * any thread can read. It also has small helpers: SHA-512 hashing, random ASCII strings and hex
 * conversion. encryptAudio and decryptAudio share crypt. The AES-256 key is the first 32 bytes of
 * SHA-512 over key1 + key2, and the 16 random block bytes are the CBC IV. The encrypted file
 * carries those three values in front of the ciphertext, and the receiver must strip them before
 * calling decryptAudio. Call setRootPath before the path getters; until then they return the
 * relative "upload/" and "download/".
 */
package me.gamelink;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * @brief 文件目录、安全模式与加解密工具
 *
 */
public final class GLXTool {
	
	/**
	 * 随机字符串的字符集，只用ASCII：这些字符串会经 getBytes() 成为AES密钥
	 */
	private static final String RANDOM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	
	/**
	 * One generator is shared by the random strings and the IV bytes in encryptAudio.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();
	
	/**
	 * 根目录，以 "/" 结尾
	 */
	private static String mRootPath = "";
	
	/**
	 * 安全模式：录音文件名为64位，上传时加密
	 */
	private static volatile boolean mSafeMode = false;
	
	/**
	 * Paths are built by plain concatenation, so root must end with "/": "/files/" gives
	 * "/files/upload/", while "/files" would give "/filesupload/".
	 */
	public static void setRootPath(String root, Context context) {
		mRootPath = root;
		// mkdirs also creates missing parents. It returns false for a folder that already exists,
		// which is ignored here.
		new File(getUploadPath()).mkdirs();
		new File(getDownloadPath()).mkdirs();
	}
	
	public static String getUploadPath() {
		return mRootPath + "upload/";
	}
	
	public static String getDownloadPath() {
		return mRootPath + "download/";
	}
	
	public static boolean getSafeMode() {
		return mSafeMode;
	}
	
	/**
	 * The field is volatile, so a value set on one thread is seen by jobs that run on other
	 * threads.
	 */
	public static void setSafeMode(boolean safeMode) {
		mSafeMode = safeMode;
	}
	
	/**
	 * @brief a + b 的UTF-8字节做SHA-512，取前 length 个字节；失败返回null
	 */
	public static byte[] generateSHA512(String a, String b, int length) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-512");
			// A length above 64 pads the copy with zeros, and a negative length throws and yields
			// null. crypt asks for 32 bytes, which is an AES-256 key.
			return Arrays.copyOf(digest.digest((a + b).getBytes(StandardCharsets.UTF_8)), length);
		} catch(Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	public static String generateRandomString(int length) {
		StringBuilder builder = new StringBuilder(length);
		for(int i = 0; i < length; i++) {
			// Each character is one of 62 ASCII letters and digits, so its string encodes to
			// exactly length bytes. A length of 0 gives "".
			builder.append(RANDOM_CHARS.charAt(RANDOM.nextInt(RANDOM_CHARS.length())));
		}
		return builder.toString();
	}
	
	public static String byte2Hex(byte[] bytes) {
		StringBuilder builder = new StringBuilder(bytes.length * 2);
		for(byte b : bytes) {
			// Masking with 0xff keeps negative bytes in 0..255, so (byte)-1 becomes "ff" rather
			// than a sign-extended value.
			builder.append(String.format("%02x", b & 0xff));
		}
		return builder.toString();
	}
	
	public static byte[] hex2Byte(String hex) {
		// An odd-length string drops its last character. A non-hex pair throws
		// NumberFormatException. Example: "0aff" gives {10, -1}.
		byte[] bytes = new byte[hex.length() / 2];
		for(int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
	
	/**
	 * @brief buf 中 index 处4字节大端整数
	 */
	public static int byteArrayToInt(byte[] buf, int index) {
		// Example: {0, 0, 1, 2} at index 0 gives 258. buf needs at least index + 4 bytes.
		return ((buf[index] & 0xff) << 24) | ((buf[index + 1] & 0xff) << 16)
				| ((buf[index + 2] & 0xff) << 8) | (buf[index + 3] & 0xff);
	}
	
	/**
	 * @brief 加密语音文件到 path + ".eftmp"：key1、key2、block 三段（各为4字节大端长度加内容），
	 * 再接AES加密后的文件内容；失败返回false
	 */
	public static boolean encryptAudio(String path) {
		try {
			String key1 = generateRandomString(16);
			String key2 = generateRandomString(16);
			byte[] block = new byte[16];
			RANDOM.nextBytes(block);
			// The whole file is read into memory. PKCS5 padding rounds the length up to the next
			// multiple of 16, so a 34-byte file becomes 48 bytes.
			byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, key1, key2, block, Files.readAllBytes(new File(path).toPath()));
			
			DataOutputStream output = new DataOutputStream(new FileOutputStream(path + ".eftmp"));
			try {
				// The keys are ASCII, so getBytes gives 16 bytes for each. The header is therefore
				// 3 × (4 + 16) = 60 bytes before the ciphertext.
				for(byte[] header : new byte[][] {key1.getBytes(), key2.getBytes(), block}) {
					output.writeInt(header.length);
					output.write(header);
				}
				output.write(encrypted);
			} finally {
				// The stream is closed even when a write throws, and the outer catch then turns
				// the failure into false.
				output.close();
			}
			return true;
		} catch(Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}
	
	/**
	 * @brief 解密 path + ".eftmp"（已去掉三段头）到 path，然后删除 .eftmp
	 */
	public static void decryptAudio(String key1, String key2, byte[] block, String path) throws Exception {
		File encryptedFile = new File(path + ".eftmp");
		// Wrong keys usually make doFinal throw a padding error. That exception comes before the
		// write and the delete, so path is left unwritten and the .eftmp file stays.
		byte[] decrypted = crypt(Cipher.DECRYPT_MODE, key1, key2, block, Files.readAllBytes(encryptedFile.toPath()));
		Files.write(new File(path).toPath(), decrypted);
		encryptedFile.delete();
	}
	
	private static byte[] crypt(int mode, String key1, String key2, byte[] block, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The block must be exactly 16 bytes, or init throws.
		cipher.init(mode, new SecretKeySpec(generateSHA512(key1, key2, 32), "AES"), new IvParameterSpec(block));
		return cipher.doFinal(data);
	}
	
}
