package ru.selrovan.smpp.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies bytes from one stream to the other until end of stream.
 */
public class Proxy {

  private InputStream in;
  private OutputStream out;

  public Proxy(InputStream in, OutputStream out) {
    this.in = in;
    this.out = out;
  }

  /**
   * Blocks until in ends and flushes after each read, so bytes are passed on at once. Neither
   * stream is closed here.
   */
  public void run() throws IOException {
    byte[] buf = new byte[4096];
    int n;
    while ((n = in.read(buf)) != -1) {
      out.write(buf, 0, n);
      out.flush();
    }
  }
}
