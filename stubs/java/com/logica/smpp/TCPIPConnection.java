// Stand-in for the outside SMPP library com.logica.smpp (written from its callers and SMPP 3.4).
package com.logica.smpp;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/** A TCP connection: to host:port (opened by open()), or around an accepted socket. */
public class TCPIPConnection extends Connection {
	private static final int CONNECT_TIMEOUT = 10000;

	private final String host;
	private final int port;
	private volatile Socket socket;
	private InputStream in;
	private OutputStream out;

	public TCPIPConnection(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public TCPIPConnection(Socket socket) throws IOException {
		this.host = null;
		this.port = -1;
		attach(socket);
	}

	private void attach(Socket s) throws IOException {
		s.setTcpNoDelay(true);
		in = new BufferedInputStream(s.getInputStream());
		out = s.getOutputStream();
		socket = s;
	}

	public synchronized void open() throws IOException {
		if (isOpened())
			return;
		if (host == null)
			throw new IOException("an accepted connection cannot be opened again");
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
			attach(s);
		} catch (IOException e) {
			s.close();
			throw e;
		}
	}

	public void close() throws IOException {
		Socket s = socket;
		if (s != null)
			s.close();
	}

	public boolean isOpened() {
		Socket s = socket;
		return s != null && !s.isClosed();
	}

	public void send(byte[] data) throws IOException {
		if (!isOpened())
			throw new IOException("connection not open");
		out.write(data);
		out.flush();
	}

	public InputStream getInputStream() throws IOException {
		if (socket == null)
			throw new IOException("connection not open");
		return in;
	}

	public void setReceiveTimeout(int millis) throws IOException {
		if (socket == null)
			throw new IOException("connection not open");
		socket.setSoTimeout(millis);
	}

	public String toString() {
		Socket s = socket;
		return "TCPIPConnection[" + (s != null ? s.getRemoteSocketAddress() : host + ":" + port) + "]";
	}
}
