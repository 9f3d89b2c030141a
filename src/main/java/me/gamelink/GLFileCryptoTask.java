/*
 * Runs one AES/CBC file encryption or decryption on its own thread, choosing the direction by
 * whichever prepare method was called before start. Encryption makes a random key and IV and packs
 * them, after 32 random chars and followed by the output file name, into a text block. It encrypts
 * that block with a key and IV derived from the account and target, then encrypts the file with
 * the random key to the same path plus a dot and an 8-char suffix, and passes the path and block
 * to GameLink.invoke as an upload command. Decryption reads the key, IV and name back from a plain
 * block at fixed offsets and decrypts the downloaded file to the name without the suffix. The
 * steps share state through the fields, so processEncrypt must call them in its fixed order.
 */
package me.gamelink;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class GLFileCryptoTask extends Thread
{
    Boolean mIsEncrypting = true; // 是否是加密流程，否则是解密
    private String mAccount;
    private String mTarget;
    private String mPath;  // 文件路径
    private String mAesKey; // 随机16位AES Key
    private String mAesIv; // 随机16位AES IV
    private String mTextBlock; // XBLock
    private String mCryptedFilename; // 加密完成后的文件名
    private String mRandomSuffix; // 8位随机文件名后缀

    public void prepareEncryptInfo(String account, String target, String filepath)
    {
        mAccount = account;
        mTarget = target;
        // The path joins the upload directory and the given relative path, and encryptFile writes
        // the encrypted copy next to this file.
        mPath = GLXTool.getUploadPath() + filepath;
        mIsEncrypting = true;
    }

    public void prepareDecryptInfo(String block)
    {
        mTextBlock = block;
        mIsEncrypting = false;
    }

    static final String KEY_ALGORITHM = "AES";

    @Override
    public void run()
    {
        if(mIsEncrypting)
            processEncrypt();
        else
            processDecrypt();
    }

    void processDecrypt()
    {
        // These offsets follow the layout built in generateXBlock: chars 0-31 are random, 32-47
        // the key, 48-63 the IV and 64 onward the encrypted file name, as long as each random
        // piece has its requested length.
        mAesKey = mTextBlock.substring(32, 48);
        mAesIv = mTextBlock.substring(48, 64);
        // getName drops any directory part of the name. For example, a block tail of
        // "a/b.txt.x1y2z3w4" gives the download directory plus "b.txt.x1y2z3w4".
        mPath = GLXTool.getDownloadPath() + new File(mTextBlock.substring(64)).getName();

        try
        {
            File file = new File(mPath);
            InputStream in = new FileInputStream(file);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] rawkey = mAesKey.getBytes();
            SecretKeySpec skeySpec = new SecretKeySpec(rawkey, KEY_ALGORITHM);
            IvParameterSpec iv = new IvParameterSpec(mAesIv.getBytes());
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

            // 去掉 "." + 8位随机后缀
            File destFile = new File(mPath.substring(0, mPath.length() - 9));
            // createNewFile returns false when the file already exists; the FileOutputStream below
            // then truncates it anyway.
            destFile.createNewFile();

            FileOutputStream out = new FileOutputStream(destFile);
            // The CipherOutputStream decrypts as bytes are written, but it handles the last block
            // and strips padding only when closed at the end, so the output is incomplete until
            // close runs.
            CipherOutputStream cout = new CipherOutputStream(out, cipher);

            byte[] cache = new byte[4096];
            int nRead = 0;
            while((nRead = in.read(cache)) != -1)
            {
                cout.write(cache, 0, nRead);
                cout.flush();
            }

            cout.close();
            out.close();
            in.close();
        }
        catch (Exception e)
        {
            // Any failure while opening, initialising or decrypting is reported as a download
            // failure, with the name from the block as the param and the whole block as ukey.
            GameLink.getInstance().dispatchEvent(GLJNIEventCode.DOWNLOAD_FILE, GLJNIErrorCode.DOWNLOAD_FAILED, 0, mTextBlock.substring(64), e.toString(), mTextBlock);
        }
    }

    /* 生成随机加密Key */
    void generateRandomKey()
    {
        // This must run before generateXBlock, which copies both values into the block, and before
        // encryptFile, which encrypts with them.
        mAesIv = GLXTool.generateRandomString(16);
        mAesKey = GLXTool.generateRandomString(16);
    }

    /* 生成XBlock用于通知给接收方 */
    Boolean generateXBlock()
    {
        File tempFile = new File(mPath.trim());

        String fileName = tempFile.getName();

        // The 32 leading random chars are why processDecrypt starts reading the key at offset 32.
        String original = GLXTool.generateRandomString(32);
        original += mAesKey;
        original += mAesIv;

        mRandomSuffix = GLXTool.generateRandomString(8);
        // For example, "photo.png" with suffix "ab12cd34" gives "photo.png.ab12cd34".
        // processDecrypt removes the last 9 chars (the dot and the 8-char suffix) to get the name
        // back.
        mCryptedFilename = fileName + "." + mRandomSuffix;
        original += mCryptedFilename;

        try
        {
            // 32字节的aes key
            byte[] rawkey = GLXTool.generateSHA512(mAccount, mTarget, 32);
            // 16字节的aes iv
            byte[] rawiv = GLXTool.generateSHA512(mTarget, mAccount, 16);

            // Returning false here makes processEncrypt stop before any file is read or written.
            if(rawkey == null || rawiv == null)
                return false;

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec skeySpec = new SecretKeySpec(rawkey, KEY_ALGORITHM);
            IvParameterSpec iv = new IvParameterSpec(rawiv);
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
            byte[] encrypted = cipher.doFinal(original.getBytes("utf-8"));

            // Another 32 random chars go in front of the hex ciphertext. GameLink's download
            // handler drops them with substring(32) before hex-decoding, and it treats only text
            // longer than 64 chars as a block.
            mTextBlock = GLXTool.generateRandomString(32); // 32位随机字符串
            String realBlock = GLXTool.byte2Hex(encrypted);
            mTextBlock += realBlock; // 32位随机字符串 + 具体的block内容

            // 打印一下
            Log.e("GameLink", "encrypted block is " + realBlock);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    Boolean encryptFile()
    {
        try
        {
            File file = new File(mPath);
            InputStream in = new FileInputStream(file);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The file is encrypted with the random key and IV that the block carries, so a
            // receiver that decrypts the block can decrypt the file.
            byte[] rawkey = mAesKey.getBytes();
            SecretKeySpec skeySpec = new SecretKeySpec(rawkey, KEY_ALGORITHM);
            IvParameterSpec iv = new IvParameterSpec(mAesIv.getBytes());
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);

            // path就是最终生成文件的路径
            String tmpPath = mPath + "." + mRandomSuffix; // path使用全路径
            // This path must equal cryptPath in processEncrypt, which is sent for upload.
            File destFile = new File(tmpPath);
            destFile.createNewFile();

            FileOutputStream fos = new FileOutputStream(destFile);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            // The cipher runs on the read side; when the source reaches EOF it adds PKCS5 padding,
            // so the output is 1 to 16 bytes longer than the input.
            CipherInputStream cin = new CipherInputStream(in, cipher);

            byte[] cache = new byte[4096];
            int nRead = 0;
            while((nRead = cin.read(cache)) != -1)
            {
                bos.write(cache, 0, nRead);
                bos.flush();
            }

            bos.flush();
            bos.close();
            cin.close();
            in.close();
        }
        catch (Exception e)
        {
            Log.e("GameLink", "crypt file exception:" + e.getMessage());
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * The order is key, then block, then file, then upload; a failed step logs and stops, and
     * nothing is reported to native code.
     */
    void processEncrypt()
    {
        generateRandomKey();

        if(!generateXBlock())
        {
            Log.e("GameLink", "gen xblock failed");
            return;
        }

        if(!encryptFile())
        {
            Log.e("GameLink", "crypt file failed");
            return;
        }

        String cryptPath = mPath + "." + mRandomSuffix;
        try
        {
            // The upload command goes back through invoke to the UI handler, which calls
            // OssClient.uploadFile with this path and the block as ukey. A ukey longer than 32
            // chars makes the uploader delete the encrypted copy afterwards.
            GameLink.invoke(GLJNICommand.UPLOAD_FILE, 0, 0, cryptPath.getBytes("utf-8"), null, mTextBlock.getBytes("utf-8"));
        }
        catch(Exception ex) {}
    }
}
