/*
 * Sends one purchase's product, token, price and currency to the URL given at construction and
 * turns the HTTP answer into exactly one Handler call. Each request runs on its own new thread and
 * starts from a default outcome, onValidatedAndIgnore, which is replaced only when a status and
 * body are read. The chosen Runnable is posted to the main looper, so the handler runs on the main
 * thread whatever the outcome.
 */
package com.lorsarix.extensions;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks the validation server whether a purchase is real. The server answers 200 with a number,
 * 0 for a test purchase, or 4xx for a purchase it rejects. Any other answer, or none, leaves the
 * purchase standing, not validated.
 */
public class ValidatePurchase
{
    public interface Handler {
        void onValidate(String purchaseId, int flag);
        void onValidatedAndIgnore(String purchaseId);
        void onFailed(String purchaseId);
    }

    private final String url;

    public ValidatePurchase(String url) {
        this.url = url;
    }

    /**
     * Posts the purchase form-encoded on a background thread; the handler is called on the main
     * thread.
     */
    public void requestValidatePurchase(final Handler handler, final String productId, final String token, final Double price, final String currency) {
        // Built on the calling thread before the worker starts; the final post through it is what
        // moves the callback onto the main thread.
        final android.os.Handler mainThread = new android.os.Handler(Looper.getMainLooper());
        new Thread(() -> {
            // The default stays for 5xx, 3xx or any other status, and for any exception thrown
            // before a later assignment, such as a refused connection or a body that is not a
            // number.
            Runnable result = () -> handler.onValidatedAndIgnore(productId);
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setDoOutput(true);
                // The price goes in unencoded through string concatenation, so 0.99 is sent as
                // 0.99 and a null price as the text null. The other three go through URLEncoder,
                // and a null one among them throws, which keeps the default outcome.
                String form = "productId=" + URLEncoder.encode(productId, "UTF-8")
                        + "&token=" + URLEncoder.encode(token, "UTF-8")
                        + "&price=" + price
                        + "&currency=" + URLEncoder.encode(currency, "UTF-8");
                // Closing the stream finishes the request body; getResponseCode afterwards waits
                // for the server's answer.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes("UTF-8"));
                }
                int status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK) {
                    BufferedReader body = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                    // Only the first line counts, trimmed: a body of " 1 " gives flag 1. An empty
                    // body makes readLine return null, and the NullPointerException is caught, so
                    // the default stays.
                    final int flag = Integer.parseInt(body.readLine().trim());
                    result = () -> handler.onValidate(productId, flag);
                } else if (status >= HttpURLConnection.HTTP_BAD_REQUEST && status < HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    // Reached only for statuses 400 to 499; 500 and above fall through to the
                    // default.
                    result = () -> handler.onFailed(productId);
                }
            } catch (Exception e) {
                // No answer, or not a number: the purchase stands.
            }
            // Posted once the try has finished, so the handler is never invoked on the worker
            // thread.
            mainThread.post(result);
        }).start();
    }
}
