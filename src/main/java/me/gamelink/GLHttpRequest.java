/*
 * Describes one HTTP GET, POST or PUT call, fixed by Builder, and runs it on a shared cached
 * thread pool when submit is called, reporting back through Callback from the worker side. The
 * worker opens the connection, may install a TLS context, adds headers, writes a body taken from
 * either the upload file or the params, and accepts only status 200. A 200 body is then either
 * read into a string or streamed into the download file, and wrapped in a GLHttpResponse. Files
 * whose name is exactly 64 characters with no dot go through GLXTool: uploads are read from the
 * .eftmp file that GLXTool.encryptAudio reports having prepared, and downloads have a three-block
 * header stripped and handed to GLXTool.decryptAudio.
 */
package me.gamelink;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class GLHttpRequest {
    private String mUrl;
    private String mMethod;
    /**
     * When non-empty the body is this file's bytes and mParams are not sent.
     */
    private String mUploadFile;
    /**
     * When non-empty the response body goes to this path, the response string stays null, and the
     * longer read timeout applies.
     */
    private String mDownloadFile;
    /**
     * When true and the URL is https, submit installs a TLS context whose trust manager and
     * hostname verifier both delegate to the platform defaults.
     */
    private boolean mAllowInvalidCertificates;
    private Map<String, Object> mUserInfo;
    private Map<String, Object> mParams;
    private Map<String, String> mHeaders;
    /**
     * Replaced by each submit, so only the latest task is held.
     */
    private FutureTask<GLHttpResponse> mFutureTask;
    /**
     * Assigned inside the worker's call, so it is null until the task starts running.
     */
    private HttpURLConnection mConnection;
    
    public static final String GET = "GET";
    public static final String POST = "POST";
    public static final String PUT = "PUT";

    /**
     * Shared by every request; a cached pool starts a new thread when none is idle, so concurrent
     * submits do not queue behind each other.
     */
    private static ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Milliseconds: 30 s for connecting and for reading ordinary responses.
     */
    private static final int DEFAULT_TIMEOUT = 30 * 1000;
    /**
     * 60 s read timeout, used only when downloading to a file.
     */
    private static final int DOWNLOAD_TIMEOUT = 60 * 1000;
    
    /**
     * Copies the builder's three maps, so adding to the builder after build() leaves this request
     * unchanged; the map values themselves are shared.
     */
    private GLHttpRequest(Builder builder) {
        mUrl = builder.mUrl;
        mMethod = builder.mMethod;
        mUploadFile = builder.mUploadFile;
        mDownloadFile = builder.mDownloadFile;
        mAllowInvalidCertificates = builder.mAllowInvalidCertificates;
        mUserInfo = new HashMap<String, Object>(builder.mUserInfo);
        mParams = new HashMap<String, Object>(builder.mParams);
        mHeaders = new HashMap<String, String>(builder.mHeaders);
    }

    /**
     * Wraps the whole exchange in a FutureTask and returns at once. Any exception thrown in call,
     * including the non-200 check, reaches the callback's onFailure wrapped in an
     * ExecutionException; with a null callback the outcome is dropped.
     */
    public void submit(final Callback callback) {
        mFutureTask = new FutureTask<GLHttpResponse>(new Callable<GLHttpResponse>() {

            @Override
            public GLHttpResponse call() throws Exception {
                URL url = new URL(mUrl);
                boolean isDownload = !TextUtils.isEmpty(mDownloadFile);
                mConnection = (HttpURLConnection) url.openConnection();
                // The protocol check guards the HttpsURLConnection casts below.
                if (url.getProtocol().equalsIgnoreCase("https") && mAllowInvalidCertificates) {
                    SSLContext sc = SSLContext.getInstance("TLS");
                    // Null key managers and null SecureRandom leave those at their defaults; only
                    // the trust manager is replaced.
                    sc.init(null, new TrustManager[] { new DefaultTrustManager() }, null);

                    ((HttpsURLConnection) mConnection).setSSLSocketFactory(sc.getSocketFactory());
                    ((HttpsURLConnection) mConnection).setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);
                }
                mConnection.setRequestMethod(mMethod);
                mConnection.setConnectTimeout(DEFAULT_TIMEOUT);
                // Downloads may stream large bodies, so they get 60 s between reads instead of 30
                // s.
                if (isDownload) {
                    mConnection.setReadTimeout(DOWNLOAD_TIMEOUT);
                } else {
                    mConnection.setReadTimeout(DEFAULT_TIMEOUT);
                }
                mConnection.setDoInput(true);
                // GET sends no body; POST and PUT always open the output stream, even when the
                // body turns out empty.
                mConnection.setDoOutput(!GET.equals(mMethod));
                mConnection.setUseCaches(false);
                
                for (String key : mHeaders.keySet()) {
                    mConnection.addRequestProperty(key, mHeaders.get(key));
                }

                // The body is written after connecting and before getResponseCode, which finishes
                // the request and waits for the status line.
                mConnection.connect();
                if (mConnection.getDoOutput()) {
                    OutputStream outputStream = mConnection.getOutputStream();
                    // An empty params map gives a zero-length array, which is skipped rather than
                    // written.
                    byte[] buffer = constructRequestBody();
                    if (buffer != null && buffer.length > 0) {
                        outputStream.write(buffer, 0, buffer.length);
                    }
                }

                final int code = mConnection.getResponseCode();
                // Any status other than 200, including 201 or 204, is treated as failure.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new RuntimeException("http failed. " + code);
                }
                InputStream input = mConnection.getInputStream();
                String responseString = null;
                if (isDownload) {
                    saveInputStreamToFile(input);
                } else {
                    responseString = getStringFromInputStream(input);
                }
                // For downloads responseString is null, so the caller gets the code with no body
                // text.
                return new GLHttpResponse(code, responseString);
            }
        }) {
            // Runs on the thread that completed the task, normally the pool thread; get() then
            // returns at once or rethrows call's exception inside an ExecutionException.
            @Override
            protected void done() {
                super.done();
                if (callback == null) {
                    return;
                }
                try {
                    GLHttpResponse resp = get();
                    callback.onSuccess(GLHttpRequest.this, resp);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    callback.onFailure(GLHttpRequest.this, e);
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    callback.onFailure(GLHttpRequest.this, e);
                }
            }
        };
        executor.submit(mFutureTask);
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * Returns the request's own map rather than a copy.
     */
    public Map<String, Object> getParams() {
        return mParams;
    }

    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    /**
     * Never read by the request itself; callbacks receive the request and can read it here.
     */
    public Map<String, Object> getUserInfo() {
        return mUserInfo;
    }

    public String getDownloadFile() {
        return mDownloadFile;
    }

    public String getUploadFile() {
        return mUploadFile;
    }

    /**
     * Reads line by line in the platform default charset and joins lines with no separator, so a
     * body of "a", newline, "b" comes back as "ab"; an empty body gives "".
     */
    private static String getStringFromInputStream(InputStream input) throws Exception {
        BufferedReader bufferedReader = null;
        InputStreamReader inputStreamReader = null;
        String result = null;

        try {
            inputStreamReader = new InputStreamReader(input);
            bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder resultBuilder = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                resultBuilder.append(line);
            }
            result = resultBuilder.toString();
        } finally {
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (Exception e) {
                }
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception e) {
                }
            }
        }

        return result;
    }

    /**
     * Copies length bytes starting at src[index] to the start of dst; dst must hold at least
     * length bytes.
     */
    private void arrayCopy(byte[] src, int index, int length, byte[] dst) {
        for (int i = 0; i < length; i++) {
            dst[i] = src[index + i];
        }
    }
    
    /**
     * Streams the body to mDownloadFile in 4096-byte reads; for a 64-character dot-free name it
     * writes to mDownloadFile plus ".eftmp", strips the header from the first buffer, and after
     * closing passes the two header strings, the third block and the target path to
     * GLXTool.decryptAudio.
     */
    private void saveInputStreamToFile(InputStream input) throws Exception {
        Log.e("GameLink", "saving input file to "+mDownloadFile);
        // An empty or null path fails before any file is opened.
        if (TextUtils.isEmpty(mDownloadFile))
        {
            throw new FileNotFoundException("empty file path");
        }
        File file = new File(mDownloadFile);
        String fileName = file.getName();
        
        Boolean safeModeVoice = false;
        // A name of exactly 64 characters with no dot selects the header path; a 64-letter name
        // qualifies, the same name plus ".mp3" does not.
        if ((fileName.length() == 64) && (!fileName.contains("."))) {
            safeModeVoice = true;
        }
        
       
        OutputStream output = null;
        try {
            String key1 = "";
            String key2 = "";
            byte blockbuf[] = null;
            
            String outputPath = mDownloadFile + (safeModeVoice ? ".eftmp" : "");
            output = new FileOutputStream(outputPath);
            int length;
            byte[] buffer = new byte[4096];
            Boolean readHeader = false;
            // A read returning 0 also ends the loop, not only -1 at end of stream.
            while ((length = input.read(buffer)) > 0) {
                
                // the first chunk of an encrypted voice file starts with three length-prefixed header blocks
                if (safeModeVoice && !readHeader) {
                    // one read may return less than the header: fill the buffer first
                    int more;
                    // Stops once the 4096-byte buffer is full or the stream ends, so the whole
                    // header must lie within the first 4096 bytes.
                    while (length < buffer.length && (more = input.read(buffer, length, buffer.length - length)) > 0) {
                        length += more;
                    }
                    int index = 0;
                    // Each block is a 4-byte length read by GLXTool.byteArrayToInt followed by
                    // that many bytes; lengths 16, 16 and 32 put the body at offset 4+16+4+16+4+32
                    // = 76.
                    int bufflen1 = GLXTool.byteArrayToInt(buffer, index); index += 4;
                    byte buf1[] = new byte[bufflen1];arrayCopy(buffer, index, bufflen1, buf1); index+=bufflen1;
                    int bufflen2 = GLXTool.byteArrayToInt(buffer, index); index += 4;
                    byte buf2[] = new byte[bufflen2];arrayCopy(buffer, index, bufflen2, buf2); index+=bufflen2;
                    int bufflen3 = GLXTool.byteArrayToInt(buffer, index); index += 4;
                    blockbuf = new byte[bufflen3];arrayCopy(buffer, index, bufflen3, blockbuf); index+=bufflen3;
                    // The first two blocks become strings in the platform default charset; the
                    // third stays raw bytes.
                    key1 = new String(buf1);
                    key2 = new String(buf2);
                    // Writes only what follows the header; with a 76-byte header and 4096 bytes
                    // read, 4020 bytes are written.
                    output.write(buffer, index, length-index);
                    readHeader = true;
                } else {
                    output.write(buffer, 0, length);
                }
            }

            // Closed and nulled first so the file is complete on disk before decryptAudio and the
            // finally block does not close it again.
            output.close(); output = null;
            if (safeModeVoice) {
                // Receives mDownloadFile, not the .eftmp path the bytes were written to.
                GLXTool.decryptAudio(key1, key2, blockbuf, mDownloadFile);
            }
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * An upload path takes precedence over params.
     */
    private byte[] constructRequestBody() throws Exception {
        if (TextUtils.isEmpty(mUploadFile)) {
            return requestBodyFromParams();
        }
        return requestBodyFromFile();
    }

    /**
     * Joins params as key=value pairs separated by &, in HashMap iteration order, with no URL
     * encoding; {a=1, b=x} gives a=1&b=x or b=x&a=1, and an empty map gives an empty array.
     */
    private byte[] requestBodyFromParams() throws Exception {
        StringBuilder paramBuilder = new StringBuilder();
        for (String key : mParams.keySet()) {
            paramBuilder.append(key + "=" + mParams.get(key));
            paramBuilder.append("&");
        }
        if (paramBuilder.length() > 0) {
            // Drops the trailing & left by the last pair.
            paramBuilder.deleteCharAt(paramBuilder.length() - 1);
        }
        return paramBuilder.toString().getBytes("utf-8");
    }

    /**
     * Loads the whole file into one array sized from File.length().
     */
    private byte[] requestBodyFromFile() throws Exception {
        File file = new File(mUploadFile);
        FileInputStream stream = null;
        BufferedInputStream bufferedInputStream = null;
        byte[] buffer;
        
        Boolean safeModeVoice = false;
        String fileName = file.getName();
        Log.e("GameLink", "file name is "+fileName);
        if ((fileName.length() == 64) && (!fileName.contains("."))) {
            safeModeVoice = true;
        }
        

        // When encryptAudio returns false the plain file is read instead.
        if (!safeModeVoice) {
            file = new File(mUploadFile);
        } else if (GLXTool.encryptAudio(mUploadFile)) {
            file = new File(mUploadFile + ".eftmp");
        } else {
            file = new File(mUploadFile);
        }
        
        try {
            stream = new FileInputStream(file);
            bufferedInputStream = new BufferedInputStream(stream);
            int remaining = (int) file.length();
            buffer = new byte[remaining];
            int index = 0;
            int read;
            // A single read may return fewer bytes than asked, so it loops until the array is
            // filled.
            while (index < remaining) {
                read = bufferedInputStream.read(buffer, index, remaining - index);
                index += read;
            }
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Runs after a failed read too, and for every 64-character name even when encryptAudio
            // returned false.
            if (safeModeVoice) {
                new File(mUploadFile + ".eftmp").delete();
            }
        }

        return buffer;
    }
    
    /**
     * Checks each hostname with whatever HttpsURLConnection currently holds as its default
     * verifier.
     */
    private static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };
    
    /**
     * Forwards every call to the first X509TrustManager of the default factory, initialised with a
     * null KeyStore so it uses the system's trusted certificates.
     */
    private static class DefaultTrustManager implements X509TrustManager {
        private final X509TrustManager mDefaultManager;

        DefaultTrustManager() throws GeneralSecurityException {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            X509TrustManager found = null;
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    found = (X509TrustManager) manager;
                    break;
                }
            }
            // Without an X509 trust manager the TLS setup fails, and with it the request.
            if (found == null) {
                throw new KeyStoreException("no X509TrustManager available");
            }
            mDefaultManager = found;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            mDefaultManager.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            mDefaultManager.checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return mDefaultManager.getAcceptedIssuers();
        }

    }

    /**
     * Called once per completed task; onFailure gets the ExecutionException or
     * InterruptedException, so a non-200 status is in getCause().
     */
    public interface Callback {
        public void onSuccess(GLHttpRequest request, GLHttpResponse response);

        public void onFailure(GLHttpRequest request, Throwable exception);
    }

    /**
     * get, post or put must be called to set both URL and method, and the last one wins; repeated
     * map keys keep their latest value.
     */
    public static class Builder {
        private String mUrl;
        private String mMethod;
        private String mUploadFile;
        private String mDownloadFile;

        private boolean mAllowInvalidCertificates;

        private Map<String, Object> mUserInfo = new HashMap<String, Object>();
        private Map<String, Object> mParams = new HashMap<String, Object>();
        private Map<String, String> mHeaders = new HashMap<String, String>();

        public Builder get(String url) {
            mUrl = url;
            mMethod = GET;
            return this;
        }

        public Builder post(String url) {
            mUrl = url;
            mMethod = POST;
            return this;
        }

        public Builder put(String url) {
            mUrl = url;
            mMethod = PUT;
            return this;
        }

        public Builder addParam(String key, Object value) {
            mParams.put(key, value);
            return this;
        }

        public Builder addParams(Map<String, Object> params) {
            mParams.putAll(params);
            return this;
        }

        public Builder addHeader(String key, String value) {
            mHeaders.put(key, value);
            return this;
        }

        public Builder addHeaders(Map<String, String> headers) {
            mHeaders.putAll(headers);
            return this;
        }

        public Builder addUserInfo(String key, Object obj) {
            mUserInfo.put(key, obj);
            return this;
        }

        public Builder addUserInfos(Map<String, Object> userInfos) {
            mUserInfo.putAll(userInfos);
            return this;
        }

        /**
         * Combined with GET, the file is never sent because GET writes no body.
         */
        public Builder upload(String filePath) {
            mUploadFile = filePath;
            return this;
        }

        public Builder download(String filePath) {
            mDownloadFile = filePath;
            return this;
        }

        /**
         * Only takes effect for https URLs.
         */
        public Builder allowInvalidCertificates() {
            mAllowInvalidCertificates = true;
            return this;
        }

        public GLHttpRequest build() {
            return new GLHttpRequest(this);
        }
    }
}
