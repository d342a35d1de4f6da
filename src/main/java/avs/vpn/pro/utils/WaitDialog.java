/*
 * Builds a dialog with no title and no cancel, whose only content is a ProgressBar, so Back cannot
 * close it; only code can dismiss it.
 */
package avs.vpn.pro.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

// A small spinner shown while a request runs.
public class WaitDialog extends Dialog {

    public WaitDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        setContentView(new ProgressBar(context));
    }
}
