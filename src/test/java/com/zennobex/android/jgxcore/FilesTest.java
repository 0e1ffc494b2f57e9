/*
 * Robolectric tests of file loading, caching, HTTP requests and cookies against a local
 * HttpServer. The server logs each request as method, URI and body. It answers "answer " followed
 * by the path and body, or 404 with no body for paths starting with /missing. Tests count its
 * requests to tell cache hits from fetches, and check asynchronous loads through the engine
 * callbacks in EngineLog.
 */
package com.zennobex.android.jgxcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
	private HttpServer server;
	/** The request lines that reached the server: method, URI and body. */
	private List<String> requests = new Vector<String>();
	private String base;
	private Host host;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which is then read back into base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes());
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
			byte[] answer = ("answer " + exchange.getRequestURI().getPath() + body).getBytes();
			boolean missing = exchange.getRequestURI().getPath().startsWith("/missing");
			exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : answer.length);
			exchange.getResponseBody().write(missing ? new byte[0] : answer);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		host = Host.start(true);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private byte[] load(String url, int version) {
		// Synchronous load, with the fourth argument 0; the last argument is the cache version.
		return (byte[]) host.app.loadFile(url, 0, 0, 0, 0, version);
	}

	@Test
	public void loadFileFromAssetsDktFilesAndMissingOnes() throws Exception {
		byte[] bg = Files.readAllBytes(Paths.get("src/main/assets/res/logo/bg.png"));
		assertArrayEquals(bg, load("res://logo/bg.png?v=2#top", 0));
		host.app.mFileLoader.mDKTPath = null;
		assertArrayEquals(bg, load("dkt://logo/bg.png", 0));
		File dkt = Files.createTempDirectory("dkt").toFile();
		Files.write(new File(dkt, "level.dat").toPath(), "level".getBytes());
		host.app.mFileLoader.mDKTPath = dkt.getAbsolutePath() + "/";
		assertEquals("level", new String(load("dkt://level.dat", 0)));
		assertNull(load("dkt://none.dat", 0));

		// With the fourth argument 1, the result goes to nativeOnFileLoaded with the given id and
		// a byte count: 5 for level, -1 for a missing file.
		host.app.loadFile("dkt://level.dat", 11, 0, 1, 0, 0);
		host.app.loadFile("res://none.png", 12, 0, 1, 0, 0);
		assertTrue(host.frames(() -> EngineLog.lines().containsAll(List.of("nativeOnFileLoaded 11 5", "nativeOnFileLoaded 12 -1"))));
	}

	@Test
	public void httpFilesAreCachedByVersionAndPostsAreNot() throws Exception {
		String url = base + "/f";
		// Two loads at version 1 cost one request and version 2 fetches again; the 404 is request
		// three and returns null.
		assertEquals("answer /f", new String(load(url, 1)));
		assertEquals("answer /f", new String(load(url, 1)));
		assertEquals(1, requests.size());
		assertEquals("answer /f", new String(load(url, 2)));
		assertEquals(2, requests.size());
		assertNull(load(base + "/missing", 1));

		// The POST is request four and returns the echoed body. It does not replace the cached
		// version-2 file, which still loads with no fifth request.
		byte[] post = (byte[]) host.app.loadFileWithPost(url, 0, 0, 0, 0, 2, "x=1".getBytes());
		assertEquals("answer /fx=1", new String(post));
		assertEquals("POST /f x=1", requests.get(3));
		assertEquals("answer /f", new String(load(url, 2)));
		assertEquals(4, requests.size());
	}

	@Test
	public void asyncHttpFilesCallBackUnlessCancelled() throws Exception {
		host.app.loadFile(base + "/a", 21, 0, 1, 0, 1);
		// cancelFile takes the handle loadFile returned. The cancelled 22 never calls back, while
		// 21 reports the 9 bytes of "answer /a".
		host.app.cancelFile(host.app.loadFile(base + "/b", 22, 0, 1, 0, 1));
		host.app.loadFile(base + "/missing", 23, 0, 1, 0, 1);
		assertTrue(host.frames(() -> EngineLog.lines().containsAll(List.of("nativeOnFileLoaded 21 9", "nativeOnFileLoaded 23 -1"))));
		host.frames(() -> false);
		assertFalse(EngineLog.lines().stream().anyMatch(l -> l.startsWith("nativeOnFileLoaded 22")));
	}

	@Test
	public void httpBatchMapsUrlsToItsBase() throws Exception {
		// Urls under the first base are fetched from the second, so x.png is requested at
		// /mapped/x.png.
		host.app.setHttpBatch("http://assets.test/", base + "/mapped/");
		assertEquals("answer /mapped/x.png", new String(load("http://assets.test/x.png", 0)));
	}

	@Test
	public void appCacheAndSystemCacheAreClearedApart() throws Exception {
		String url = base + "/c";
		// While an app cache is set, the cache name gets its name as a prefix, so level1 and the
		// plain cache hold separate copies. The first load fetches (1), one fetch after
		// closeAppCache fills the plain cache (2), and the next load hits it.
		host.app.setAppCache("level1");
		load(url, 0);
		host.app.closeAppCache();
		load(url, 0);
		load(url, 0);
		assertEquals(2, requests.size());
		// Clearing the plain entry forces fetch 3, reopening level1 finds its copy still there,
		// and clearing that copy forces fetch 4.
		host.app.clearSystemCache(url);
		load(url, 0);
		assertEquals(3, requests.size());
		host.app.setAppCache("level1");
		load(url, 0);
		assertEquals(3, requests.size());
		host.app.clearAppCache(url);
		load(url, 0);
		assertEquals(4, requests.size());
	}

	@Test
	public void codeSegmentsAreSavedLoadedAndCleared() {
		// Saved code comes back by its url; an unsaved url, or any url after the cache is cleared,
		// gives null.
		host.app.saveCodeSeg("http://game.test/a.js", "code".getBytes());
		assertEquals("code", new String(host.app.loadCodeSeg("http://game.test/a.js")));
		assertNull(host.app.loadCodeSeg("http://game.test/b.js"));
		host.app.clearCodeSegCache();
		assertNull(host.app.loadCodeSeg("http://game.test/a.js"));
	}

	@Test
	public void fileStreamReadsCachedHttpFileToItsEnd() throws Exception {
		String url = base + "/stream";
		// The file is loaded first so the stream reads the cached copy; a 4-byte buffer takes the
		// 14 bytes in reads of 4, 4, 4 and 2 until read returns 0 or less.
		load(url, 3);
		JNIStream stream = (JNIStream) host.app.openFileStream(url, 0);
		byte[] buf = new byte[4];
		StringBuilder text = new StringBuilder();
		for (int n; (n = stream.read(buf)) > 0;) {
			text.append(new String(buf, 0, n));
		}
		stream.close();
		assertEquals("answer /stream", text.toString());
		// A url with no cached file gives no stream.
		assertNull(host.app.openFileStream(base + "/none", 0));
	}

	@Test
	public void httpRequestsSyncAsyncThroughHostTableAndProxy() throws Exception {
		assertEquals("answer /r", new String((byte[]) host.app.httpRequest(base + "/r", 0, 0, 0, 0)));
		assertNull(host.app.httpRequest(base + "/missing", 0, 0, 0, 0));
		int port = server.getAddress().getPort();
		assertEquals("answer /h", new String((byte[]) host.app.httpRequest("http://game.test:" + port + "/h", 0, 0, 0, 0)));
		// Async requests report id, status and size: 31 200 9 for "answer /r", and 32 404 -1.
		host.app.httpRequest(base + "/r", 31, 0, 1, 0);
		host.app.httpRequest(base + "/missing", 32, 0, 1, 0);
		assertTrue(host.frames(() -> EngineLog.lines().containsAll(List.of("nativeOnHttpResponse 31 200 9", "nativeOnHttpResponse 32 404 -1"))));

		// Through the proxy, the request line carries the full url, as the server's log shows.
		host.app.setHttpProxy("127.0.0.1:" + port);
		assertEquals("answer /p", new String((byte[]) host.app.httpRequest("http://proxied.test/p", 0, 0, 0, 0)));
		assertEquals("GET http://proxied.test/p ", requests.get(requests.size() - 1));
	}

	@Test
	public void queuedRequestsRunHigherPriorityFirst() throws Exception {
		long threads = Host.hubThreads();
		// All three hub threads are stopped first, so both requests are queued before the single
		// new thread starts; it must take priority 9 before priority 1.
		host.app.mHttpHub.freeThreads();
		assertTrue(host.frames(() -> Host.hubThreads() == threads - 3));
		host.app.httpRequest(base + "/low", 1, 1, 1, 0);
		host.app.httpRequest(base + "/high", 2, 9, 1, 0);
		host.app.mHttpHub.initThread(1);
		assertTrue(host.frames(() -> requests.size() == 2));
		assertEquals(List.of("GET /high ", "GET /low "), requests);
	}

	@Test
	public void cookiesAreSavedExpiredAndLocalOnesKeptOutOfUri() {
		JNIDomain domain = (JNIDomain) host.app.createDomain("http://game.test/");
		// sid holds a space, old has already expired and pref is flagged local. After release and
		// re-create, sid and pref read back while old is gone, and only sid appears in the cookie
		// uri, with its space as %20.
		domain.setCookie("sid", "a b", 0, false);
		domain.setCookie("old", "1", System.currentTimeMillis() - 1000, false);
		domain.setCookie("pref", "2", 0, true);
		host.app.releaseDomain(domain);
		domain = (JNIDomain) host.app.createDomain("http://game.test/");
		assertEquals("a b", domain.getCookie("sid"));
		assertNull(domain.getCookie("old"));
		assertEquals("2", domain.getCookie("pref"));
		assertEquals("sid=a%20b", domain.getCookieURI(";"));
		// deleteDomains drops the stored cookies.
		host.app.deleteDomains();
		domain = (JNIDomain) host.app.createDomain("http://game.test/");
		assertNull(domain.getCookie("sid"));
		// an emoji, then surrogates cut from theirs
		domain.setCookie("name", "\uD83D\uDE00\uD83Dx\uD83D", 0, false);
		// The emoji becomes its four UTF-8 bytes, and each lone surrogate becomes ?, encoded as
		// %3f.
		assertEquals("name=%f0%9f%98%80%3fx%3f", domain.getCookieURI(";"));
	}

	@Test
	public void decryptFileUndoesDesCbcAndFailsWithWrongKey() throws Exception {
		byte[] key = "8bytekey".getBytes(), iv = "initvect".getBytes();
		// The data is encrypted here with DES/CBC/PKCS5Padding; decryptFile must undo it with the
		// same key and IV, and return null with a different key.
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)), new IvParameterSpec(iv));
		byte[] data = cipher.doFinal("secret level".getBytes());
		assertEquals("secret level", new String(host.app.decryptFile(data, key, iv)));
		assertNull(host.app.decryptFile(data, "otherkey".getBytes(), iv));
	}
}
