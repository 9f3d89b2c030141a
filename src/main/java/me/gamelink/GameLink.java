/*
 * Bridges a native library and Android services. createInstance loads the library and queues init
 * on the UI thread; init builds a main-looper Handler, runs native init, sets the root path and
 * registers a connectivity receiver that reports the network type to native code. Native code
 * calls invoke with a command, two longs and three byte arrays, which become an Object[] of {long,
 * long, string, string, ukey} posted to the Handler. handleNativeMessage then starts audio,
 * speech, HTTP, storage transfer or file-encryption work. Results return to native code through
 * dispatchEvent, which sends each call under one lock.
 */
package me.gamelink;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class GameLink
{
    public static final String TAG = "GameLink";

    /**
     * This is set only after init has run on the UI thread; invoke drops every command until then,
     * including any sent between createInstance returning and that run.
     */
    private static volatile Boolean instanceInited = false; // 用于标识Java模块是否已初始化
    private Context mContext;
    private BroadcastReceiver mConnectReceiver; // 广播接收器
    private Handler mMainHandler; // 这里需要注意，注意这个Handler是UI线程的
    private OssClient mOssClient; // OSS客户端

    private GLAudioPlayTask audioPlayTask = null; // 音频播放任务
    private GLAudioRecordTask audioRecordTask = null; // 音频录制任务
    /**
     * One field holds the encryption task, so at most one encryption runs at a time; decryption
     * threads started by OssClient are not tracked here.
     */
    private GLFileCryptoTask fileCryptoTask = null; // 加密和解密识别 1个线程

    /**
     * Lock held around every native dispatchJNIEvent call.
     */
    private Object mSyncObj = new Object();

    private GameLink(){}

    private static void loadLibrary(String packageName, String dataCacheDir)
    {
        try
        {
            System.loadLibrary("GameLink");
            // The package name and cache directory are passed to native code only after the
            // library has loaded; an Exception from either call is swallowed.
            setPackageName(packageName, dataCacheDir);
        }
        catch(Exception ex) {}
    }

    public Context getContext(){
        return mContext;
    }

    private static GameLink mInstance = null;

    /**
     * Creates the single instance lazily on first use; callers share it from then on.
     */
    public static GameLink getInstance()
    {
        if(mInstance == null)
            mInstance = new GameLink();
        return mInstance;
    }

    public static String createInstance(final Activity activity)
    {
        // Both paths return the package name, so callers get the same value whether or not this
        // call did the setup.
        if (instanceInited)
            return activity.getPackageName(); // 已经初始化完成则直接返回

        // 在UI线程初始化
        loadLibrary(activity.getPackageName(), activity.getCacheDir().getAbsolutePath());
        // runOnUiThread runs the Runnable at once when already on the UI thread and otherwise
        // posts it, so instanceInited may still be false when this method returns.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                GameLink gl = GameLink.getInstance();
                gl.init(activity.getApplicationContext()); // 针对MainActivty，使用ApplicationContext来保证它的生命周期到应用进程死掉
                instanceInited = true;
            }
        });

        return activity.getPackageName(); // 实时返回应用包名，表示jni环境kick off成功
    }

    // 须在UI线程调用
    public void init(Context context)
    {
        if(mContext != null) return;    // 防止灾难性的重复初始化发生
        // The Handler is bound to the main looper, so handleNativeMessage always runs on the UI
        // thread, whatever thread invoke was called from.
        mMainHandler = new Handler(Looper.getMainLooper())
        {
            public void handleMessage(Message msg)
            {
                handleNativeMessage(msg);
            }
        };

        mContext = context.getApplicationContext(); // 必须是应用程序的Context才可以

        // Do init
        init(); // native init

        // 设置根目录为应用的files目录
        GLXTool.setRootPath(mContext.getFilesDir().getAbsolutePath() + "/", mContext);

        // 注册广播接收器
        mConnectReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                ConnectivityManager connectMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mobNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo wifiNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                // Mobile is checked first, so 2 is reported when both mobile and Wi-Fi are
                // connected, 1 for Wi-Fi only and 0 when neither is connected.
                if (mobNetInfo != null && mobNetInfo.isConnected())
                {
                    notifyNetworkChanged(2);
                }
                else if (wifiNetInfo != null && wifiNetInfo.isConnected())
                {
                    notifyNetworkChanged(1);
                }
                else
                {
                    notifyNetworkChanged(0);
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mContext.registerReceiver(mConnectReceiver, intentFilter);
    }

    /**
     * UI线程消息处理
     */
    private void handleNativeMessage(Message msg)
    {
        // The array layout comes from invoke: 0 and 1 are the longs, 2 and 3 the first two strings
        // and 4 the ukey.
        Object[] params = (Object[])msg.obj;
        switch (msg.what)
        {
            // 音频录制
            case GLJNICommand.START_RECORD:
                launchRecordTask((long)params[0], (String)params[2], (String)params[4]);
                break;
            // 播放任务
            case GLJNICommand.START_PLAY:
                launchPlayTask((String)params[2], (long)params[0], (String)params[4]);
                break;
            // 语音识别
            case GLJNICommand.INIT_RECOGNITION:
                GLSpeechRecognizer.getInstance().init((String)params[2]);
                break;
            case GLJNICommand.INIT_FILETRANSFER:   // 设定OSSKey与Secret
                // The split is on the literal "^_^". The string must give four parts in the order
                // of the OssClient constructor: domain, bucket, access key, secret.
                String[] splits = ((String)params[2]).split("\\^_\\^");
                mOssClient = new OssClient(splits[0], splits[1], splits[2], splits[3]);
                break;
            case GLJNICommand.UPLOAD_FILE:   // 上传文件
                // INIT_FILETRANSFER must have arrived first, because mOssClient is assigned only
                // there.
                mOssClient.uploadFile((String)params[2], (String)params[4]);
                break;
            case GLJNICommand.DOWNLOAD_FILE:   // 下载文件
                String blockText = (String)params[2];
                String accountInfo = (String)params[3];
                // Text longer than 64 chars is treated as an encrypted block; shorter text is used
                // directly as the file id with params[3] as the local path.
                if(blockText.length() > 64)
                {
                    // 先解密XBlock，取出文件路径后再下载
                    String[] accounts = accountInfo.split("0____0");
                    // This mirrors the derivation in GLFileCryptoTask.generateXBlock with the
                    // parts swapped. The key matches the sender's only when this side's first part
                    // equals the sender's second part and the other way round.
                    byte[] rawkey = GLXTool.generateSHA512(accounts[0], accounts[1], 32);
                    byte[] rawiv = GLXTool.generateSHA512(accounts[1], accounts[0], 16);
                    if(rawkey == null || rawiv == null)
                        break;

                    try
                    {
                        // The first 32 chars are the random prefix added in generateXBlock and are
                        // not part of the hex ciphertext.
                        byte[] encrypted = GLXTool.hex2Byte(blockText.substring(32));
                        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                        SecretKeySpec skeySpec = new SecretKeySpec(rawkey, "AES");
                        IvParameterSpec iv = new IvParameterSpec(rawiv);
                        cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
                        byte[] decrypted = cipher.doFinal(encrypted);
                        String textblock = new String(decrypted);
                        // Everything after offset 64 is the encrypted file name. The uploader used
                        // that file name as the object id, so it is also the download id.
                        String url = textblock.substring(64);
                        String path = GLXTool.getDownloadPath() + new File(url).getName(); // 返回给应用层的下载路径需要区分一下模块路径

                        // The decrypted block goes as ukey and is longer than 32 chars, so a
                        // successful download starts a GLFileCryptoTask decrypt instead of
                        // reporting success.
                        mOssClient.downloadFile(url, path, 0, textblock);
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                        dispatchEvent(GLJNIEventCode.DOWNLOAD_FILE, GLJNIErrorCode.DOWNLOAD_FAILED, 0, blockText, ex.toString(), (String)params[4]);
                    }
                }
                else
                    mOssClient.downloadFile((String)params[2], (String)params[3], (long)params[0], (String)params[4]);
                break;
            // HTTP
            case GLJNICommand.HTTP_REQUEST:
                launchHttpRequestTask((long)params[0], (String)params[2], (String)params[3], (String)params[4]);
                break;
            // 加密
            case GLJNICommand.SEND_ENCRYPTED_FILE:
                // The first string carries both accounts joined by "0____0", and the second string
                // is the file path relative to the upload directory.
                accountInfo = (String) params[2];
                String[] accounts = accountInfo.split("0____0");
                String file = (String) params[3];
                // The parts are passed in reversed order as account and target, matching the swap
                // in the DOWNLOAD_FILE case.
                launchEncryptTask(accounts[1], accounts[0], file); // 注意这里先是加密，加密完成后再通过命令4上传
                break;
        }
    }

    private void launchEncryptTask(String account, String target, String filepath)
    {
        // A request that arrives while a task is still running is dropped, not queued.
        if(fileCryptoTask != null && fileCryptoTask.isAlive())
        {
            // 已存在则直接返回
            return;
        }

        fileCryptoTask = new GLFileCryptoTask();
        fileCryptoTask.prepareEncryptInfo(account, target, filepath);
        fileCryptoTask.start();
    }

    /**
     * 音频录制
     * @param realtime 非0表示实时录制
     * @param path 音频路径
     * @param ukey UKey
     */
    private void launchRecordTask(long realtime, String path, String ukey)
    {
        // A new recording request is ignored while the previous recording thread is alive.
        if(audioRecordTask != null && audioRecordTask.isAlive())
        {
            // 已存在则直接返回
            return;
        }
        audioRecordTask = new GLAudioRecordTask();
        audioRecordTask.setRealtime(realtime != 0);
        audioRecordTask.setPath(path);
        audioRecordTask.setuKey(ukey);
        audioRecordTask.start();
    }

    private void launchPlayTask(String path, long tag, String ukey)
    {
        // The same single-task rule applies to playback; invoke has already cleared the voice
        // cache before this message was posted.
        if(audioPlayTask != null && audioPlayTask.isAlive())
        {
            // 已存在则直接返回
            return;
        }
        audioPlayTask = new GLAudioPlayTask();
        audioPlayTask.setuKey(ukey);
        audioPlayTask.setTag(tag);
        audioPlayTask.setPath(path);
        audioPlayTask.start();
    }

    /**
     * 启动HTTP任务
     * @param tag REQUEST TAG
     * @param fullUrl 完整的URL
     * @param headers REQUEST HEADER
     * @param ukey UKEY
     */
    private void launchHttpRequestTask(final long tag, final String fullUrl, String headers, final String ukey)
    {
        // For example, "u?a=1&b" gives the URL "u" and the params a=1 and b with an empty value.
        String[] urlSplit = fullUrl.split("\\?");
        String url = urlSplit[0];
        // Every request is a POST to the part before "?", and the query pairs become request
        // params.
        GLHttpRequest.Builder requestBuilder = new GLHttpRequest.Builder().post(url);

        final String paramString;
        if(urlSplit.length > 1)
        {
            // 解析URL
            paramString = urlSplit[1];
            String[] paramSplit = paramString.split("&");
            for(String pairText : paramSplit)
            {
                // A limit of 2 keeps any later '=' inside the value.
                String[] kvpair = pairText.split("=", 2);
                requestBuilder.addParam(kvpair[0], kvpair.length > 1 ? kvpair[1] : "");
            }
        }
        else
            paramString = "";

        // 解析Header
        String[] headerSplit = headers.split("&");
        for(String pairText : headerSplit){
            String[] kvpair = pairText.split("=", 2);
            // Header pairs without '=' are skipped; params without one keep an empty value.
            if(kvpair.length > 1)
                requestBuilder.addHeader(kvpair[0], kvpair[1]);
        }

        GLHttpRequest request = requestBuilder.addUserInfo("tag", tag).addUserInfo("ukey", ukey).build();
        // 发起请求，异步回调
        request.submit(new GLHttpRequest.Callback()
        {
            @Override
            public void onSuccess(GLHttpRequest request, GLHttpResponse resp)
            {
                JSONObject entity = resp.getResponseAsJSON();
                if(entity == null)
                {
                    dispatchEvent(GLJNIEventCode.HTTP_RESPONSE, GLJNIErrorCode.SERVER_EXCEPTION, tag, paramString, "parse json failed", ukey);
                    return;
                }

                // A JSON status of 200 is reported as code 0 with the whole body. Any other status
                // is used as the error code, with the "des" text as the message.
                int status = entity.optInt("status");
                if(status == 200)
                    dispatchEvent(GLJNIEventCode.HTTP_RESPONSE, 0, tag, paramString, resp.getResponseString(), ukey);
                else
                {
                    String des = entity.optString("des");
                    dispatchEvent(GLJNIEventCode.HTTP_RESPONSE, status, tag, paramString, des, ukey);
                }
            }

            @Override
            public void onFailure(GLHttpRequest request, Throwable exception)
            {
                String err = "";
                if (exception != null && exception.getMessage() != null){
                    err = exception.getMessage();
                }

                dispatchEvent(GLJNIEventCode.HTTP_RESPONSE, GLJNIErrorCode.SERVER_EXCEPTION, tag, paramString, err, ukey);
            }
        });
    }

    /**
     * Returns null for null input or a decoding failure; otherwise decodes the bytes as UTF-8.
     */
    static String byteArrayToString(byte[] bytes)
    {
        if(bytes == null)
            return null;
        try
        {
            return new String(bytes, "utf-8");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * 主要用于接收从native过来的消息
     * @param command 命令
     * @param longArg1 参数1长整形，用于头一个整型参数
     * @param longArg2 参数2长整型，用于第二个整型参数
     * @param byteArr1 第一个字符串参数
     * @param byteArr2 第二个字符串参数
     * @param byteArr3 第三个字符串参数
     */
    public static void invoke(int command, long longArg1, long longArg2, byte[] byteArr1, byte[] byteArr2, byte[] byteArr3)
    {
        // 1.语音输出时，如果缓存中有音频，立马中断
        // 2.其他逻辑操作
        if (!instanceInited){
            // Too early!
            Log.e(TAG, "Java module not inited.");
            return;
        }

        // All cached audio is cleared before the play command is queued, so a new play interrupts
        // the current one.
        if(command == GLJNICommand.START_PLAY)
            GLAudioPlayTask.clearVoiceCache(); // 暂时所有的播放全部中断掉

        String strArg1 = byteArrayToString(byteArr1);
        String strArg2 = byteArrayToString(byteArr2);
        String ukey = byteArrayToString(byteArr3);
        Object[] params = {longArg1, longArg2, strArg1, strArg2, ukey};

        // mInstance is already set here, because the init that set instanceInited got it through
        // getInstance.
        Message message = mInstance.mMainHandler.obtainMessage(command, params);
        mInstance.mMainHandler.sendMessage(message);
    }

    /**
     * 向播放模块填充语音数据
     */
    public static void FillVoiceData(byte[] opusdata)
    {
        // Passes the data straight to the playback module's static buffer.
        GLAudioPlayTask.FillOpusData(opusdata);
    }

    ////// jni call back ////////

    public void dispatchEvent(int commandID, String ukey)
    {
        // The short overloads fill the missing longs with 0 and the missing strings with "".
        dispatchEvent(commandID, 0, 0, "", "", ukey);
    }

    public void dispatchEvent(int commandID, long longarg, String param, String ukey)
    {
        dispatchEvent(commandID, longarg, 0, param, "", ukey);
    }

    public void dispatchEvent(int commandID, long longarg1, long longarg2, String param, String param2, String ukey)
    {
        // HTTP callbacks, crypto threads and the UI thread all call this method, and the lock
        // stops them entering native dispatch at the same time.
        synchronized (mSyncObj)
        {
            dispatchJNIEvent(commandID, longarg1, longarg2, param, param2, ukey);
        }
    }

    private native static int setPackageName(String packageName, String dataCacheDir);

    private native int init();

    private native void dispatchJNIEvent(int commandID, long longarg1, long longarg2, String param, String param2, String ukey);

    /**
     * Receives 0, 1 or 2 from the connectivity receiver in init.
     */
    private native void notifyNetworkChanged(int netType);

    protected native void notifyTimeSynced(long serverTm);
}
