/*
 * HTTP for the engine and the file loader. A request runs at once, or waits in a queue, higher
 * priority first, for one of the worker threads; finished ones wait until Update hands them to the
 * engine on the GL thread. Hosts found in htHostTable are reached at the address given there.
 */
package com.zennobex.android.jgxcore;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.PriorityBlockingQueue;

public class JNIHttpHub {

	public Hashtable<String, String> htHostTable = new Hashtable<String, String>();

	private Proxy mProxy = Proxy.NO_PROXY;
	private PriorityBlockingQueue<Request> mQueue = new PriorityBlockingQueue<Request>();
	private Vector<Request> mDone = new Vector<Request>();
	private Vector<Thread> mThreads = new Vector<Thread>();

	public JNIHttpHub(JNIApp ma) {
	}

	public void initThread(int n) {
		for (int i = 0; i < n; i++) {
			Thread thread = new Thread(new Runnable() {
				public void run() {
					try {
						while (true) {
							mQueue.take().run();
						}
					} catch (InterruptedException e) {
					}
				}
			}, "JNIHttpHub");
			mThreads.add(thread);
			thread.start();
		}
	}

	public void freeThreads() {
		for (Thread thread : mThreads) {
			thread.interrupt();
		}
		mThreads.clear();
	}

	/**
	 * With async 0 the body comes back at once (null on failure); otherwise the queued request
	 * does, and Update hands its answer to the engine.
	 */
	public Object request(String url, int cobj, int async, int priority, int flag) {
		Request req = new Request(url, null, cobj, priority);
		if (async == 0) {
			req.fetch();
			return req.body;
		}
		queue(req);
		return req;
	}

	public void queue(Request req) {
		mQueue.add(req);
	}

	/** "host:port"; empty or null for none. Applies to later requests. */
	public void setProxy(String proxy) {
		if (proxy == null || proxy.length() == 0) {
			mProxy = Proxy.NO_PROXY;
		} else {
			int pos = proxy.lastIndexOf(':');
			mProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.substring(0, pos),
					Integer.parseInt(proxy.substring(pos + 1))));
		}
	}

	public void Update() {
		while (!mDone.isEmpty()) {
			Request req = mDone.remove(0);
			nativeOnHttpResponse(req.cobj, req.status, req.body);
		}
	}

	public class Request implements Comparable<Request> {
		public String url;
		public byte[] post;
		public int cobj, priority;
		/** The HTTP status, 0 when there was no answer; body is null unless the status is 2xx. */
		public int status = 0;
		public byte[] body = null;
		public boolean cancelled = false;

		public Request(String url, byte[] post, int cobj, int priority) {
			this.url = url;
			this.post = post;
			this.cobj = cobj;
			this.priority = priority;
		}

		public void fetch() {
			HttpURLConnection conn = null;
			try {
				URL u = new URL(url);
				String ip = htHostTable.get(u.getHost());
				if (ip != null) {
					u = new URL(u.getProtocol(), ip, u.getPort(), u.getFile());
				}
				conn = (HttpURLConnection) u.openConnection(mProxy);
				if (post != null) {
					conn.setDoOutput(true);
					OutputStream os = conn.getOutputStream();
					os.write(post);
					os.close();
				}
				status = conn.getResponseCode();
				if (status / 100 == 2) {
					InputStream is = conn.getInputStream();
					body = JNIFileLoader.readAll(is);
				}
			} catch (Exception e) {
				body = null;
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}

		public void run() {
			if (!cancelled) {
				fetch();
				done();
			}
		}

		/** Called on the worker thread once fetched. */
		protected void done() {
			mDone.add(this);
		}

		public int compareTo(Request req) {
			return req.priority - priority;
		}
	}

	private native void nativeOnHttpResponse(int cobj, int status, byte[] body);
}
