/*
 * Shows a full-screen, non-cancelable update prompt with the same window setup as PrivacyDialog.
 * The layout and views are looked up by name. Text comes from the shared DownloadBean, which must
 * be filled before construction because its values are read only once. The content area's size
 * depends on orientation. Confirm and cancel both dismiss the dialog, then report true or false to
 * the callback, if one is set.
 */
package hw.jokebm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvenix.android.support.annotation.NonNull;
import com.torvenix.sdk.OnBackListener;

public class UpdateDialog extends Dialog {
    public TextView contentView;
    public TextView confirmButton;
    public TextView cancelButton;
    public TextView titleView;
    public TextView versionView;
    public View rootView;
    public int screenWidth;
    public int screenHeight;
    public OnBackListener<Boolean> callback;

    /**
     * context must be an Activity: the cast to Activity below throws ClassCastException for any
     * other Context.
     */
    public UpdateDialog(@NonNull Context context, OnBackListener<Boolean> callback) {
        super(context);
        // 去除系统顶部的蓝条
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(0));
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display mDisplay = wm.getDefaultDisplay();
        screenWidth = mDisplay.getWidth();
        screenHeight = mDisplay.getHeight();
        Log.i("com.torvenix.bm", screenWidth + "::" + screenHeight);
        layoutParams.width = screenWidth;
        layoutParams.height = screenHeight;
        window.setAttributes(layoutParams);
        this.callback = callback;
        rootView = ResourceLoader.getInstance(context).inflateLayout("bm_host_dialog_updata.xml");
        Drawable drawable = ResourceLoader.getInstance(context).loadDrawable("bm_host_joke_dialog_bg.xml");
        if (drawable != null) {
            rootView.setBackground(drawable);
        }
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setContentView(rootView);
        // findViews must run before setListeners and populate. It also reads screenWidth and
        // screenHeight, so those must be set above it first; otherwise the content area would be
        // sized 0 by 0.
        findViews();
        setListeners();
        populate();
    }

    /**
     * The version is shown with a "V" prefix, so "2.1" becomes "V2.1". When the version is empty
     * or null, the layout's version text stays as it is. The update content is parsed as HTML, so
     * tags such as br become line breaks; empty or null content clears the text.
     */
    private void populate() {
        titleView.setText("Gamekiller-SDK Update");
        if (!TextUtils.isEmpty(DownloadBean.getInstance().getVersion()))
            versionView.setText("V" + DownloadBean.getInstance().getVersion());
        if (!TextUtils.isEmpty(DownloadBean.getInstance().getUpdateContent())) {
            contentView.setText(Html.fromHtml(DownloadBean.getInstance().getUpdateContent()));
        } else {
            contentView.setText("");
        }
    }

    private void findViews() {
        titleView = (TextView) ResourceLoader.getInstance(getContext()).findViewByName(rootView, "joke_host_title");
        cancelButton = (TextView) ResourceLoader.getInstance(getContext()).findViewByName(rootView, "joke_host_cacel");
        confirmButton = (TextView) ResourceLoader.getInstance(getContext()).findViewByName(rootView, "joke_host_confirm");
        contentView = (TextView) ResourceLoader.getInstance(getContext()).findViewByName(rootView, "joke_host_content");
        versionView = (TextView) ResourceLoader.getInstance(getContext()).findViewByName(rootView, "joke_host_version");
        // Only the cancel button's text is set in code; the confirm button keeps the text from the
        // layout.
        cancelButton.setText("Talk to you next time");
        // 自适应
        if (screenWidth > screenHeight) {
            contentView.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 2, screenHeight / 3));
        } else {
            contentView.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 5 * 4, screenHeight / 4));
        }

    }

    private void setListeners() {
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before the callback runs; cancel below follows the same
                // order but reports false.
                UpdateDialog.this.dismiss();
                if (getCallback(UpdateDialog.this) != null) {
                    getCallback(UpdateDialog.this).onBack(true);
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UpdateDialog.this.dismiss();
                if (getCallback(UpdateDialog.this) != null) {
                    getCallback(UpdateDialog.this).onBack(false);
                }
            }
        });
    }

    /**
     * Returns the raw listener type, and it is null when the constructor received null, so both
     * listeners check it before calling onBack.
     */
    public static OnBackListener getCallback(UpdateDialog dialog) {
        return dialog.callback;
    }
}
