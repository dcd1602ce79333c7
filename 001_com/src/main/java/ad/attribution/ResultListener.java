/*
 * Callback for each request's label, success flag and response body text.
 */
package ad.attribution;

public interface ResultListener {

    void onResult(String tag, boolean successful, String content);
}
