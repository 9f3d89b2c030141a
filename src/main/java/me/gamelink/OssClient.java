/*
 * Uploads and downloads objects over signed HTTP through GLHttpRequest. An upload sends a local
 * file by PUT to domain/filename; a download fetches domain/fileId by GET into a local path. Each
 * request carries Date and Content-Type headers and an Authorization header of the form "OSS
 * key:signature", where the signature is a Base64 HMAC-SHA1 over the method, content type, date
 * and /bucket/key. Results go to GameLink.dispatchEvent. A ukey longer than 32 chars marks the
 * encrypted flow: an upload deletes the local file after either outcome, and a successful download
 * starts a decrypt thread instead of reporting success.
 */
package me.gamelink;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class OssClient
{
    private static final String MAC_NAME = "HmacSHA1";
    private static final String ENCODING = "UTF-8";

    private String mDomain;
    private String mBucket;
    private String mAccessKey;
    private String mAccessSecret;

    /**
     * The four values come from the four parts of the INIT_FILETRANSFER string.
     */
    public OssClient(String domain, String bucket, String accessKey, String accessSecret)
    {
        mDomain = domain;
        mBucket = bucket;
        mAccessKey = accessKey;
        mAccessSecret = accessSecret;
    }

    public void uploadFile(final String path, final String ukey)
    {
        // An empty or null domain is reported as not initialised before the file is checked.
        if(TextUtils.isEmpty(mDomain))
        {
            GameLink.getInstance().dispatchEvent(GLJNIEventCode.UPLOAD_FILE, GLJNIErrorCode.TRANSFER_NOTINITED, 0, path, "请稍候重试", ukey);
            return;
        }

        File file = new File(path);
        if(!file.exists())
        {
            GameLink.getInstance().dispatchEvent(GLJNIEventCode.UPLOAD_FILE, GLJNIErrorCode.FILE_NOTEXIST, 0, path, "请确认文件路径是否正确", ukey);
            return;
        }

        // Only the last path component is used, so two files with the same name map to the same
        // object. For encrypted uploads this name is the one carried in the block.
        final String objId = file.getName(); // 使用文件名作为OSS服务端文件名
        // For example, domain "D" and path "/x/a.bin" give "D/a.bin".
        String uploadUrl = String.format("%s/%s", mDomain, objId);

        GLHttpRequest.Builder requestBuilder = new GLHttpRequest.Builder();
        requestBuilder.put(uploadUrl)
                .upload(path)
                .addUserInfo("ukey", ukey)
                .addUserInfo("path", path)
                .addHeaders(createAuthHeaders("PUT", objId))
                .build()
                .submit(new GLHttpRequest.Callback()
                {
                    @Override
                    public void onSuccess(GLHttpRequest request, GLHttpResponse resp)
                    {
                        GameLink.getInstance().dispatchEvent(GLJNIEventCode.UPLOAD_FILE, 0, 0, path, objId, ukey);

                        // A ukey longer than 32 chars is the encrypted-file block, and only then
                        // is the local (encrypted) file removed.
                        if(ukey.length() > 32)
                        {
                            Log.e("GameLink", "uplad success, ukey is " + ukey + ", len = " + ukey.length());

                            // ukey长度大于32时，顺手删除一下源文件；否则不删除文件
                            File file = new File(path);
                            if (file.exists() && file.isFile())
                                file.delete();
                        }
                    }

                    @Override
                    public void onFailure(GLHttpRequest request, Throwable exception)
                    {
                        String err = "";
                        if (exception != null && exception.getMessage() != null){
                            err = exception.getMessage();
                        }
                        GameLink.getInstance().dispatchEvent(GLJNIEventCode.UPLOAD_FILE, GLJNIErrorCode.UPLOAD_FAILED, 0, path, err, ukey);

                        if(ukey.length() > 32)
                        {
                            Log.e("GameLink", "uplad failed, ukey is " + ukey + ", len = " + ukey.length());

                            // ukey长度大于32时，顺手删除一下源文件；否则不删除文件
                            File file = new File(path);
                            if (file.exists() && file.isFile())
                                file.delete();
                        }
                    }
                });
    }

    public void downloadFile(final String fileId, final String path, final long tag, final String ukey)
    {
        // 发起 HTTP请求
        final String url = String.format("%s/%s", mDomain, fileId);
        GLHttpRequest.Builder requestBuilder = new GLHttpRequest.Builder();
        requestBuilder.get(url)
                .download(path)
                .addUserInfo("ukey", ukey)
                .addUserInfo("fileId", fileId)
                .addUserInfo("tag", tag)
                .addHeaders(createAuthHeaders("GET", fileId))
                .build()
                .submit(new GLHttpRequest.Callback()
                {
                    @Override
                    public void onSuccess(GLHttpRequest request, GLHttpResponse resp)
                    {
                        // The decrypt runs on a new thread not tracked by GameLink. No success
                        // event is sent from here; processDecrypt reports only failures.
                        if(ukey.length() > 32)
                        {
                            // 开始解密
                            GLFileCryptoTask t = new GLFileCryptoTask();
                            t.prepareDecryptInfo(ukey);
                            t.start();
                        }
                        else
                            GameLink.getInstance().dispatchEvent(GLJNIEventCode.DOWNLOAD_FILE, 0, tag, fileId, fileId, ukey);
                    }

                    @Override
                    public void onFailure(GLHttpRequest request, Throwable exception)
                    {
                        String err = "";
                        if (exception != null && exception.getMessage() != null){
                            err = exception.getMessage();
                        }
                        // The failure event carries the file id and the request tag.
                        GameLink.getInstance().dispatchEvent(GLJNIEventCode.DOWNLOAD_FILE, GLJNIErrorCode.DOWNLOAD_FAILED, tag, fileId, err, ukey);
                    }
                });
    }

    /**
     * 构建鉴权请求头
     *
     * @param method  请求方法
     * @param fileKey 文件id
     */
    private Map<String, String> createAuthHeaders(final String method, final String fileKey)
    {
        // 获取时间
        final String gmtTime = getGMTTimeString();
        // 指定内容类型
        final String contentType = "application/octet-stream";

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Date", gmtTime);
        headers.put("Content-Type", contentType);

        // StringToSign格式 HTTP-Verb + "\n" + Content-MD5 + "\n" + Content-Type + "\n" + Date + "\n" + CanonicalizedOSSHeaders + CanonicalizedResource
        String original = String.format("%s\n\n%s\n%s\n/%s/%s", method, contentType, gmtTime, mBucket, fileKey);
        byte[] sha1;
        try
        {
            // 对StringToSign进行HmacSHA1签名计算
            sha1 = HmacSHA1Encrypt(original, mAccessSecret);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // If signing fails, the headers are returned without Authorization and the request is
            // still sent.
            return headers;
        }

        // NO_WRAP keeps line breaks out of the header value.
        String sign = Base64.encodeToString(sha1, Base64.NO_WRAP);
        String authorization = String.format("OSS %s:%s", mAccessKey, sign);
        headers.put("Authorization", authorization);
        return headers;
    }

    /**
     * 获取当前GMT时间
     */
    private static String getGMTTimeString()
    {
        // Locale.US keeps day and month names in English whatever the device locale, and the GMT
        // zone matches the literal 'GMT' suffix.
        SimpleDateFormat formater = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        formater.setTimeZone(TimeZone.getTimeZone("GMT"));
        return formater.format(new Date());
    }

    /**
     * 进行HmacSHA1签名计算
     *
     * @param encryptText 要加密的内容
     * @param encryptKey  加密密钥
     * @throws Exception
     */
    private static byte[] HmacSHA1Encrypt(String encryptText, String encryptKey) throws Exception
    {
        // The secret's UTF-8 bytes are used directly as the HMAC key.
        byte[] data = encryptKey.getBytes(ENCODING);
        SecretKey secretKey = new SecretKeySpec(data, MAC_NAME);
        Mac mac = Mac.getInstance(MAC_NAME);
        mac.init(secretKey);

        byte[] text = encryptText.getBytes(ENCODING);

        return mac.doFinal(text);
    }
}
