/*
 * Drives the upload, download, encrypted-send and HTTP commands against a local ServerStandIn that
 * holds uploaded objects and answers /api/echo. Each test starts from a fresh SDK through
 * JobTestBase and configures transfer for this server. The helpers clear the event list before
 * each command. They must, because event returns the first match and would otherwise return an
 * earlier event of the same kind.
 */
package me.gamelink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.NativeLibrary;
import standin.NativeLibrary.Event;
import standin.ServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class TransferJobsTest extends JobTestBase {
	
	private static final byte[] CONTENT = "a voice message, or any other file".getBytes(StandardCharsets.UTF_8);
	private static final String HEADERS = "token=abc&lang=en";
	
	private ServerStandIn server;
	
	/**
	 * The SDK must be started before the transfer config is sent, because commands invoked before
	 * the start are ignored.
	 */
	@Before
	public void startWithTheServer() throws Exception {
		server = new ServerStandIn("bucket", "key", "secret");
		start();
		setUpTransfer(server.url(), "secret");
	}
	
	@After
	public void stopTheServer() {
		server.stop();
	}
	
	private static void setUpTransfer(String domain, String secret) {
		// The config joins domain, bucket, key and secret with "^_^". The tests reconfigure with a
		// wrong secret or an empty domain to make the next transfer fail.
		NativeLibrary.invoke(GLJNICommand.INIT_FILETRANSFER, 0, 0, domain + "^_^bucket^_^key^_^" + secret, null, null);
	}
	
	private static Event upload(String path, String ukey) {
		NativeLibrary.events.clear();
		NativeLibrary.invoke(GLJNICommand.UPLOAD_FILE, 0, 0, path, null, ukey);
		return NativeLibrary.awaitEvent(GLJNIEventCode.UPLOAD_FILE);
	}
	
	private static Event download(String objectId, String path, long tag) {
		NativeLibrary.events.clear();
		NativeLibrary.invoke(GLJNICommand.DOWNLOAD_FILE, tag, 0, objectId, path, "down");
		return NativeLibrary.awaitEvent(GLJNIEventCode.DOWNLOAD_FILE);
	}
	
	private static Event request(String url, String headers, long tag) {
		NativeLibrary.events.clear();
		NativeLibrary.invoke(GLJNICommand.HTTP_REQUEST, tag, 0, url, headers, "http");
		return NativeLibrary.awaitEvent(GLJNIEventCode.HTTP_RESPONSE);
	}
	
	/** The file's bytes, or null while it is missing. */
	private static byte[] contentOf(String path) {
		try {
			return Files.readAllBytes(new File(path).toPath());
		} catch(Exception ex) {
			return null;
		}
	}
	
	@Test
	public void uploadsAFileAndDownloadsItBack() throws Exception {
		Files.write(new File(filesPath("sent.bin")).toPath(), CONTENT);
		
		Event uploaded = upload(filesPath("sent.bin"), "up");
		// long1 of 0 means success, and param2 is the stored object id: the file's name.
		assertEquals(0, uploaded.long1);
		assertEquals("sent.bin", uploaded.param2);
		
		Event downloaded = download("sent.bin", filesPath("received.bin"), 5);
		assertEquals(0, downloaded.long1);
		// long2 carries the caller's tag, 5, back unchanged.
		assertEquals(5, downloaded.long2);
		assertArrayEquals(CONTENT, contentOf(filesPath("received.bin")));
	}
	
	@Test
	public void transferFailuresAreReported() throws Exception {
		Files.write(new File(filesPath("sent.bin")).toPath(), CONTENT);
		
		// A missing local file and a missing server object each give their own error code.
		assertEquals(GLJNIErrorCode.FILE_NOTEXIST, upload(filesPath("missing.bin"), "up").long1);
		assertEquals(GLJNIErrorCode.DOWNLOAD_FAILED, download("missing.bin", filesPath("received.bin"), 5).long1);
		setUpTransfer(server.url(), "wrong secret");
		assertEquals(GLJNIErrorCode.UPLOAD_FAILED, upload(filesPath("sent.bin"), "up").long1);
		setUpTransfer("", "secret");
		// An empty domain counts as transfer not being set up.
		assertEquals(GLJNIErrorCode.TRANSFER_NOTINITED, upload(filesPath("sent.bin"), "up").long1);
	}
	
	@Test
	public void sendsEncryptedAndTheReceiverDecrypts() throws Exception {
		// The encrypted send takes a file name relative to the upload folder, not a full path.
		Files.write(new File(GLXTool.getUploadPath() + "voice.dat").toPath(), CONTENT);
		
		NativeLibrary.invoke(GLJNICommand.SEND_ENCRYPTED_FILE, 0, 0, "alice0____0bob", "voice.dat", null);
		Event sent = NativeLibrary.awaitEvent(GLJNIEventCode.UPLOAD_FILE);
		assertEquals(0, sent.long1);
		// The server holds ciphertext, not the plain bytes.
		assertFalse(Arrays.equals(CONTENT, server.objects.get(sent.param2)));
		
		NativeLibrary.invoke(GLJNICommand.DOWNLOAD_FILE, 0, 0, sent.ukey, "bob0____0alice", "down");
		String received = GLXTool.getDownloadPath() + "voice.dat";
		// This download is awaited by polling the file, because the test waits on no event for it.
		NativeLibrary.await(() -> Arrays.equals(CONTENT, contentOf(received)), "the decrypted file");
		
		setUpTransfer(server.url(), "wrong secret");
		// The object is still there, so the failure comes from the wrong secret alone.
		assertEquals(GLJNIErrorCode.DOWNLOAD_FAILED, download(sent.ukey, "bob0____0alice", 0).long1);
	}
	
	@Test
	public void safeModeVoiceTravelsEncryptedAndArrivesPlain() {
		GLXTool.setSafeMode(true);
		String path = record(0, "safe");
		String name = new File(path).getName();
		// In safe mode the recording gets a 64-character name, against the 32-character names of
		// normal mode.
		assertEquals(64, name.length());
		byte[] voice = contentOf(path);
		
		assertEquals(0, upload(path, "up").long1);
		// The upload encrypts on the way out, so the stored object differs from the local file.
		assertFalse(Arrays.equals(voice, server.objects.get(name)));
		
		String received = GLXTool.getDownloadPath() + name;
		assertEquals(0, download(name, received, 4).long1);
		// The download decrypts, so the received file matches the recorded bytes.
		assertArrayEquals(voice, contentOf(received));
	}
	
	@Test
	public void httpRequestsAnswerBodyStatusOrFailure() throws Exception {
		Event echoed = request(server.url() + "/api/echo?player=alice&score=42", HEADERS, 11);
		assertEquals(0, echoed.long1);
		assertEquals(11, echoed.long2);
		// param echoes the query string, and param2 is the JSON body built from its pairs.
		assertEquals("player=alice&score=42", echoed.param);
		assertEquals("alice", new JSONObject(echoed.param2).getString("player"));
		
		JSONObject answer = new JSONObject(request(server.url() + "/api/echo?sign=c2lnbg==&note=&page", "", 14).param2);
		assertEquals("c2lnbg==", answer.getString("sign"));
		// "c2lnbg==" survives whole, so a pair splits only at its first "=". "page" has no "=" at
		// all and still maps to "".
		assertEquals("", answer.getString("page"));
		
		Event missing = request(server.url() + "/api/none?x=1", HEADERS, 12);
		assertEquals(404, missing.long1);
		// For an unknown API, long1 is the HTTP status and param2 is the response body.
		assertEquals("no such api: /api/none", missing.param2);
		
		ServerStandIn closed = new ServerStandIn("bucket", "key", "secret");
		// The server is stopped before the request, so the connection fails instead of returning a
		// status.
		closed.stop();
		assertEquals(GLJNIErrorCode.SERVER_EXCEPTION, request(closed.url() + "/api/echo?x=1", HEADERS, 13).long1);
	}
	
}
