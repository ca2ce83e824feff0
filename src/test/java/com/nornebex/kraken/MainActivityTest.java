/*
 * Tests the app under Robolectric by starting it through the TV launcher intent, taking the
 * WebView it shows and driving the NornebexNet bridge registered on it. A local DatagramSocket
 * serves as the UDP peer, and launch sets the web field that tests read.
 */
package com.nornebex.kraken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private WebView web;

  // Starts the app as the TV launcher does and returns the bridge its page sees.
  private NornebexNet launch() throws Exception {
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
    List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
    // Fails unless the manifest routes the leanback launcher intent to MainActivity first.
    assertEquals(MainActivity.class.getName(), found.get(0).activityInfo.name);
    Activity activity = Robolectric.buildActivity(
        Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class), intent).setup().get();
    // The WebView is the content view's only child because onCreate passes it to setContentView.
    web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    return (NornebexNet) shadowOf(web).getJavascriptInterface("NornebexNet");
  }

  /**
   * Gets an unused UDP port from the OS, then releases it so NornebexNet can bind it.
   */
  private static int freePort() throws Exception {
    DatagramSocket s = new DatagramSocket(0);
    int port = s.getLocalPort();
    s.close();
    return port;
  }

  @Test
  public void start() throws Exception {
    launch();
    assertTrue(web.getSettings().getJavaScriptEnabled());
    assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
    // read returns -1 on an empty file, so this also proves index.html has content.
    assertTrue(web.getContext().getAssets().open("index.html").read() > 0);
  }

  @Test
  public void sendAndReceive() throws Exception {
    NornebexNet net = launch();
    int port = freePort();
    assertEquals(port, net.open(port));
    DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
    peer.setSoTimeout(2000);
    assertTrue(net.send("grüß", "127.0.0.1", peer.getLocalPort()));
    DatagramPacket got = new DatagramPacket(new byte[100], 100);
    peer.receive(got);
    assertEquals("grüß", new String(got.getData(), 0, got.getLength(), "UTF-8"));
    for (String m : new String[] {"hi", "grüß"}) {
      byte[] data = m.getBytes("UTF-8");
      peer.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), port));
    }
    // Gives NornebexNet time to take in both datagrams before polling.
    Thread.sleep(300);
    String from = "[\"127.0.0.1\"," + peer.getLocalPort() + ",";
    // Each entry is [address, port, text] in arrival order with UTF-8 text intact; the second poll
    // shows the inbox was drained.
    assertEquals("[" + from + "\"hi\"]," + from + "\"grüß\"]]", net.poll());
    assertEquals("[]", net.poll());
    peer.close();
  }

  @Test
  public void rules() throws Exception {
    NornebexNet net = launch();
    // Ports 0 and 65536 are refused with a return of 0.
    assertEquals(0, net.open(0));
    assertEquals(0, net.open(65536));
    int port = freePort();
    assertEquals(port, net.open(port));
    assertFalse(net.send("", "127.0.0.1", port));
    assertFalse(net.send(new String(new char[4097]).replace('\0', 'x'), "127.0.0.1", port));
    assertFalse(net.send("x", "127.0.0.1", 0));

    // 130 datagrams: the inbox keeps the newest 128, and each poll hands on at most 64.
    for (int i = 0; i < 130; i++) assertTrue(net.send("" + i, "127.0.0.1", port));
    Thread.sleep(500);
    JSONArray first = new JSONArray(net.poll());
    JSONArray second = new JSONArray(net.poll());
    assertEquals(64, first.length());
    // Entries 0 and 1 were dropped, so the first poll holds 2 to 65 and the second 66 to 129.
    assertEquals("2", first.getJSONArray(0).getString(2));
    assertEquals("129", second.getJSONArray(63).getString(2));
    assertEquals("[]", net.poll());

    net.send("x", "127.0.0.1", port);
    Thread.sleep(200);
    net.close();
    // close discards the pending x, and send fails until open binds the port again.
    assertEquals("[]", net.poll());
    assertFalse(net.send("x", "127.0.0.1", port));
    assertEquals(port, net.open(port));
    net.close();

    String ip = net.localIp();
    // An empty string is accepted; otherwise the address must be site-local.
    assertTrue(ip, ip.isEmpty() || InetAddress.getByName(ip).isSiteLocalAddress());
  }
}
