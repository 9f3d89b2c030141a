/*
 * Event codes 0 to 9, grouped as recording, playback, file transfer and HTTP response.
 */
package me.gamelink;

/**
 *  @desc   info: c callback java
 **/

public class GLJNIEventCode {           // args explanation
    public static final int START_RECORD = 0;
    public static final int RECORDING = 1;
    public static final int STOP_RECORD = 2;
    /**
     * GLSpeechRecognizer sends this with the joined text and the key from startRecognizing.
     */
    public static final int RECOGNIZATION_FINISH = 3;      //voice recognization result(string)
    
    public static final int START_PLAY = 4;
    public static final int PLAYING = 5;
    public static final int STOP_PLAY = 6;
    
    public static final int UPLOAD_FILE = 7;
    public static final int DOWNLOAD_FILE = 8;
    
    public static final int HTTP_RESPONSE = 9;
}
