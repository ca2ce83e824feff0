/*
 * Loads the bundled index.html into a JavaScript-enabled WebView and registers one NornebexNet
 * instance, which page scripts reach under the name NornebexNet.
 */
package com.nornebex.kraken;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

// The app's one screen: a full-screen WebView whose page drives NornebexNet.
public class MainActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WebView web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    web.addJavascriptInterface(new NornebexNet(), "NornebexNet");
    web.loadUrl("file:///android_asset/index.html");
    setContentView(web);
  }
}
