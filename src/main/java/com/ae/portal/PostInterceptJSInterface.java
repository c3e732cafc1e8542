/*
 * Bridge between page JavaScript and the app's WebView client, plus a helper that injects a script
 * header into HTML. Methods marked @JavascriptInterface can be called from the page and hand their
 * arguments to AeWebViewClient or to the shared currency value. enableIntercept prepends the asset
 * interceptheader.html to the first head element of a page and returns the rewritten markup.
 */
package com.ae.portal;

import android.content.Context;
import android.webkit.JavascriptInterface;

import java.util.concurrent.atomic.AtomicReference;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PostInterceptJSInterface {
    public static final String TAG = "PostJSInterface";
    private static String mInterceptHeader;

    private AeWebViewClient mWebViewClient;

    /**
     * Carries a page-supplied method and body to AeWebViewClient.queueAjaxRequest.
     */
    public class AjaxRequestContents {
        public String method;
        public String body;

        public AjaxRequestContents(String method, String body) {
            this.method = method;
            this.body = body;
        }
    }

    public class FormRequestContents {
        public String method;
        public String json;
        public String enctype;

        public FormRequestContents(String method, String json, String enctype) {
            this.method = method;
            this.json = json;
            this.enctype = enctype;
        }
    }

    public PostInterceptJSInterface(AeWebViewClient pWebViewClient) {
        this.mWebViewClient = pWebViewClient;
    }
    /**
     * Static and atomic: shared by all instances and written from the thread the WebView uses for
     * JavaScript calls, which is not the UI thread.
     */
    public static AtomicReference<String> currencyAtom = new AtomicReference<>("");


    @JavascriptInterface
    public void switchCurrency(String pCurrency) {
        currencyAtom.set(pCurrency);
    }


    @JavascriptInterface
    public void customAjax(String pDataUrl, String pDataType, String pDataBody)
    {
        // The request is queued under its URL; the method and body are passed on exactly as the
        // page sent them.
        mWebViewClient.queueAjaxRequest(pDataUrl, new AjaxRequestContents(pDataType, pDataBody));
    }


    @JavascriptInterface
    public void share(String pTitle, String pImageUrl, String pUrl)
    {
        this.mWebViewClient.share(pTitle, pImageUrl, pUrl);
    }

    public static String enableIntercept(Context context, byte[] pData) throws Exception {
        // The header is read from assets on the first call and then cached in the static field for
        // later calls.
        if (mInterceptHeader == null)
            mInterceptHeader = Utils.convertStreamToString(context.getAssets() .open("interceptheader.html"));

        // The bytes are decoded with the platform default charset.
        Document doc = Jsoup.parse(new String(pData));
        doc.outputSettings().prettyPrint(true);
        Elements headTags = doc.getElementsByTag("head");
        // If no head element is found, the markup is returned reformatted but without the header.
        if (headTags.size() > 0) { // the container element
            Element head = headTags.get(0);
            head.prepend(mInterceptHeader);
        }
        return doc.toString();
    }
}
