/*
 * Integer codes 0 to 7, one per command; the class holds only static constants and has no
 * behaviour.
 */
package me.gamelink;

/**
 *  @desc   info: java call c api
 **/

public class GLJNICommand {
    public static final int START_RECORD = 0;
    public static final int START_PLAY = 1;
    public static final int INIT_RECOGNITION = 2;
    public static final int INIT_FILETRANSFER = 3;
    public static final int UPLOAD_FILE = 4;
    public static final int DOWNLOAD_FILE = 5;
    public static final int HTTP_REQUEST = 6;
    public static final int SEND_ENCRYPTED_FILE = 7;
}
