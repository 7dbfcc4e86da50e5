/*
 * Turns a dialog button click into confirming a WebView JavaScript result, whichever button it is
 * attached to.
 */
package common;

import android.content.DialogInterface;
import android.webkit.JsResult;

public class DialogResultListener implements DialogInterface.OnClickListener {
    private final JsResult result;

    public DialogResultListener(JsResult result) {
        this.result = result;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The button index is ignored, so even a negative button would confirm.
        result.confirm();
    }
}
