/*
 * Builds an indeterminate spinner progress dialog that shows a message. From API 14 it uses this
 * subclass with the holo light theme; below that it uses a plain ProgressDialog. The resource-id
 * overload resolves the string and delegates to the CharSequence version.
 */
package hw.jokebm;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class LoadingDialog extends ProgressDialog {

    /**
     * The message argument is ignored here; createDialog sets the text after construction.
     */
    public LoadingDialog(Context context, CharSequence message) {
        super(context, THEME_HOLO_LIGHT);
    }

    public static AlertDialog createDialog(Context context, int resourceMsg) {
        // resourceMsg must be a string resource id; getString throws Resources.NotFoundException
        // for an unknown id.
        return createDialog(context, context.getResources().getString(resourceMsg));
    }

    public static AlertDialog createDialog(Context context, CharSequence msg) {
        ProgressDialog mDialog;
        if (android.os.Build.VERSION.SDK_INT >= 14) {
            mDialog = new LoadingDialog(context, msg);
        } else {
            mDialog = new ProgressDialog(context);
        }
        mDialog.setMessage(msg);
        mDialog.setIndeterminate(true);
        mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        return mDialog;
    }

    /**
     * Walks the view tree depth-first and sets each TextView leaf to 10sp. ViewGroups are only
     * descended into.
     */
    private void setTextSizeRecursive(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            int childCount = vg.getChildCount();
            for (int i = 0; i < childCount; i++) {
                setTextSizeRecursive(vg.getChildAt(i));
            }
        } else if (view instanceof TextView) {
            ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        }
    }

}
