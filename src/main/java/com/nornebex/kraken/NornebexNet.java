package com.nornebex.kraken;

import android.webkit.JavascriptInterface;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;

// Raw UDP exposed to the web layer. Everything is best-effort and fail-soft:
// a failed open/send just returns 0/false.
public class NornebexNet {
  private static final int MAX_PACKET = 4096;
  private static final int MAX_QUEUE = 128;
  private static final int MAX_ROWS = 64;

  private final ConcurrentLinkedQueue<String> inbox = new ConcurrentLinkedQueue<String>();
  private volatile DatagramSocket socket = null;
  private volatile Thread rx = null;
  private volatile boolean running = false;

  // Bind the listening socket. Returns the actual bound port (0 on failure
  // or when the port is outside 1..65535).
  @JavascriptInterface
  public synchronized int open(int port) {
    // Reopening first tears down the previous socket and thread and empties the inbox.
    close();
    try {
      if (port < 1 || port > 65535) return 0;
      // An unbound socket lets SO_REUSEADDR take effect, since it must be set before bind.
      DatagramSocket ds = new DatagramSocket(null);
      ds.setReuseAddress(true);
      ds.setBroadcast(true);
      ds.bind(new InetSocketAddress(port));
      ds.setSoTimeout(250);  // so the rx loop can notice close() promptly
      socket = ds;
      running = true;
      rx = new Thread(new Runnable() {
        @Override
        public void run() { loop(); }
      }, "nornebex-net");
      rx.setDaemon(true);
      rx.start();
      return ds.getLocalPort();
    } catch (Exception e) {
      close();
      return 0;
    }
  }

  private void loop() {
    byte[] buf = new byte[MAX_PACKET];
    DatagramPacket pkt = new DatagramPacket(buf, buf.length);
    while (running) {
      // A local copy is used because close() may null the field concurrently.
      DatagramSocket ds = socket;
      if (ds == null) break;
      try {
        // receive() shrinks the packet length to each datagram's size, so it is reset each time or
        // later, larger datagrams would be cut short.
        pkt.setLength(buf.length);
        ds.receive(pkt);
        InetAddress src = pkt.getAddress();
        // Zero-length datagrams are dropped.
        if (src == null || pkt.getLength() <= 0) continue;
        JSONArray row = new JSONArray();
        row.put(src.getHostAddress());
        row.put(pkt.getPort());
        // Datagrams over MAX_PACKET bytes arrive truncated, and a multi-byte character split at
        // the cut decodes as a replacement character.
        row.put(new String(buf, 0, pkt.getLength(), "UTF-8"));
        // When full, the oldest rows are dropped, so the queue holds at most MAX_QUEUE rows.
        while (inbox.size() >= MAX_QUEUE) {
          inbox.poll();
        }
        inbox.add(row.toString());
      } catch (SocketTimeoutException e) {
        // normal; lets us re-check running/socket regularly
      } catch (Exception e) {
        // close() makes a blocked receive() throw, and running is already false, so the loop
        // exits. Other errors are ignored and receiving continues.
        if (!running) break;
      }
    }
  }

  // UTF-8, then raw bytes, exactly one datagram.  Returns false on any error.
  @JavascriptInterface
  public boolean send(String payload, String ip, int port) {
    DatagramSocket ds = socket;
    if (ds == null || payload == null || ip == null) return false;
    if (port < 1 || port > 65535) return false;
    byte[] data;
    try {
      data = payload.getBytes("UTF-8");
    } catch (Exception e) {
      return false;
    }
    if (data.length == 0 || data.length > MAX_PACKET) return false;
    try {
      InetAddress dest = InetAddress.getByName(ip);
      ds.send(new DatagramPacket(data, data.length, dest, port));
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  // Drains up to MAX_ROWS queued inbound datagrams as a JSON array of
  // [ip,port,payload] triples; returns "[]" rather than null when idle.
  @JavascriptInterface
  public String poll() {
    StringBuilder out = new StringBuilder("[");
    for (int i = 0; i < MAX_ROWS; i++) {
      String row = inbox.poll();
      if (row == null) break;
      if (i > 0) out.append(',');
      out.append(row);
    }
    out.append(']');
    return out.toString();
  }

  // Best-effort: first site-local IPv4 address on an up, non-loopback
  // interface. "" if none.
  @JavascriptInterface
  public String localIp() {
    try {
      for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        if (!ni.isUp() || ni.isLoopback()) continue;
        for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
          if (addr instanceof Inet4Address && addr.isSiteLocalAddress()) {
            return addr.getHostAddress();
          }
        }
      }
    } catch (Exception e) {
    }
    return "";
  }

  @JavascriptInterface
  public synchronized void close() {
    running = false;
    DatagramSocket ds = socket;
    socket = null;
    if (ds != null) {
      try { ds.close(); } catch (Exception e) {}
    }
    Thread t = rx;
    rx = null;
    // Joining the current thread would only stall for the full timeout.
    if (t != null && t != Thread.currentThread()) {
      // A 400 ms wait covers one 250 ms receive timeout.
      try { t.join(400); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }
    inbox.clear();
  }
}
