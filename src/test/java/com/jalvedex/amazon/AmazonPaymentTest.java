/*
 * Tests the Amazon single-use payment flow in two ways: one drives AmazonActivity against the
 * harness's server, from caller reference through token to a Pay call that fails, and the other
 * rebuilds the CBUI URL's HmacSHA256 signature by hand to check AmazonFPSSingleUsePipeline.
 */
package com.jalvedex.amazon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.jalvedex.base.RR;
import com.jalvedex.payment.AmazonActivity;
import com.jalvedex.standin.StandInServer;
import com.jalvedex.testing.*;
import com.jalvedex.web.ExternalWebActivity;

import java.net.URLDecoder;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSdkSandboxAuthority.class, ShadowTabChild.class})
public class AmazonPaymentTest {

  /**
   * The activity gets its caller reference from the web host and loads the signed CBUI URL; the
   * page's token then calls Pay, whose host does not resolve, and that is reported unpaid.
   */
  @Test
  public void singleUsePaymentReportsUnpaid() throws Exception {
    StandInServer server = AppHarness.server();
    try {
      AmazonActivity activity = Robolectric.buildActivity(AmazonActivity.class).setup().get();
      WebView webView = (WebView) activity.findViewById(RR.id("webview"));
      // The URL loads only after the caller reference has come back, so this polls; 15000 ms is
      // the most it will wait.
      assertTrue(AppHarness.idleUntil(() -> shadowOf(webView).getLastLoadedUrl() != null, 15000));
      String url = shadowOf(webView).getLastLoadedUrl();
      // The activity leaves the reference in the static AmazonConfig.CallerRE, and the test reads
      // it from there.
      String reference = AmazonConfig.CallerRE;
      assertTrue(reference, reference.startsWith("ppy-500-"));
      // Requiring '&' on both sides of callerReference proves the whole reference is the
      // parameter's value, not just a prefix of it.
      assertTrue(url, url.startsWith(AmazonConfig.CBUIServiceEndPoint + "?callerKey=")
          && url.contains("&callerReference=" + reference + "&") && url.contains("&signature="));
      ExternalWebActivity.ScriptHook hook = (ExternalWebActivity.ScriptHook) shadowOf(webView)
          .getJavascriptInterface("_papaya_script");
      // Script calls arrive off the main thread, so the hook runs on a thread of its own; join
      // holds the reads below until the call has returned.
      Thread page = new Thread(() -> hook.setAmazonToken("token-1")); // as the page's script thread
      page.start();
      page.join();
      JSONObject t = server.data.getJSONObject("amazonTransactions").getJSONObject(reference);
      assertEquals("token-1", t.getString("token"));
      // A Pay call that fails leaves an empty transaction id and the status "Failure" in the
      // server's record for this reference.
      assertEquals("", t.getString("transaction_id"));
      assertEquals("Failure", t.getString("status"));
      // The unpaid result is shown in a dialog while the activity stays open.
      assertTrue(AppHarness.idleUntil(() -> ShadowDialog.getLatestDialog() != null
          && ShadowDialog.getLatestDialog().isShowing(), 2000));
      assertFalse(activity.isFinishing());
    } finally {
      AppHarness.quit();
    }
  }

  /** The CBUI URL carries the sorted, RFC 3986 encoded parameters and their version 2 signature. */
  @Test
  public void signsCbuiUrl() throws Exception {
    AmazonFPSSingleUsePipeline pipeline = new AmazonFPSSingleUsePipeline("AKEY", "s3cret");
    // The reference "ref 1*~" holds a space, '*' and '~', which the query below expects as %20,
    // %2A and a bare '~'.
    pipeline.setMandatoryParameters("ref 1*~", "http://sdkhost.example/a/amazon_callback", "5.0");
    pipeline.addParameter("paymentReason", "get papayas");
    String url = pipeline.getUrl();

    // Parameters are sorted by name and include the ones the pipeline adds itself, such as
    // paymentMethod=ABT, pipelineName=SingleUse, the signature method and version, and the API
    // version.
    String query = "callerKey=AKEY&callerReference=ref%201%2A~&paymentMethod=ABT&paymentReason=get%20papayas"
        + "&pipelineName=SingleUse&returnURL=http%3A%2F%2Fsdkhost.example%2Fa%2Famazon_callback"
        + "&signatureMethod=HmacSHA256&signatureVersion=2&transactionAmount=5.0&version=2009-01-09";
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec("s3cret".getBytes("UTF-8"), "HmacSHA256"));
    // The signed string is the method, the host, the path and the query, one to a line, hashed
    // with the secret and Base64-encoded.
    String signature = Base64.getEncoder().encodeToString(mac.doFinal(
        ("GET\nauthorize.payments.amazon.com\n/cobranded-ui/actions/start\n" + query).getBytes("UTF-8")));

    String prefix = "https://authorize.payments.amazon.com/cobranded-ui/actions/start?" + query + "&signature=";
    assertEquals(prefix, url.substring(0, prefix.length()));
    // The Base64 signature can hold '+', '/' and '=', so it is URL-encoded in the URL and decoded
    // here before comparing.
    assertEquals(signature, URLDecoder.decode(url.substring(prefix.length()), "UTF-8"));
  }
}
