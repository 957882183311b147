/*
 * Shows a full-screen, non-cancelable consent dialog whose layout, background and views are looked
 * up by name through ResourceLoader. The body text is built from colored spans, and two of its
 * phrases open web pages. The constructor sizes the window, inflates the layout, then finds views,
 * attaches listeners and fills text in that order. Agree and Disagree both dismiss the dialog and
 * then report true or false to the callback, if one is set.
 */
package hw.jokebm;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torvenix.android.support.annotation.NonNull;
import com.torvenix.sdk.NativeWebViewActivity;
import com.torvenix.sdk.OnBackListener;

public class PrivacyDialog extends Dialog {
    public TextView contentView;
    public TextView confirmButton;
    public TextView cancelButton;
    public TextView titleView;
    public ScrollView scrollView;
    public View rootView;
    public int screenWidth;
    public int screenHeight;
    public OnBackListener<Boolean> callback;

    /**
     * requestFeature must come before setContentView, which this constructor calls near its end.
     * The Window throws if a feature is requested after content has been set.
     */
    public PrivacyDialog(@NonNull Context context, OnBackListener<Boolean> callback) {
        super(context);
        // 去除系统顶部的蓝条
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        // A ColorDrawable with value 0 is fully transparent, so only the layout's own background
        // shows.
        window.setBackgroundDrawable(new ColorDrawable(0));
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display mDisplay = wm.getDefaultDisplay();
        // Raw display size in pixels becomes the window size. For example, a 1080x2340 display
        // gives a 1080x2340 window.
        screenWidth = mDisplay.getWidth();
        screenHeight = mDisplay.getHeight();
        Log.i("com.torvenix.bm", screenWidth + "::" + screenHeight);
        layoutParams.width = screenWidth;
        layoutParams.height = screenHeight;
        window.setAttributes(layoutParams);
        this.callback = callback;
        rootView = ResourceLoader.getInstance(context).inflateLayout("bm_host_dialog_privacy.xml");
        Drawable drawable = ResourceLoader.getInstance(context).loadDrawable("bm_host_joke_dialog_bg.xml");
        // The background is replaced only when the drawable lookup returns non-null; otherwise the
        // layout keeps its own.
        if (drawable != null) {
            rootView.setBackground(drawable);
        }
        // Neither the back key nor outside touches close it, so the user has to press one of the
        // two buttons.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setContentView(rootView);
        // findViews fills the fields that setListeners and setupContent dereference, so it must
        // run first.
        findViews();
        setListeners();
        setupContent(context);
    }

    /**
     * Each result is cast. A view under that name with a different type throws ClassCastException
     * here.
     */
    private void findViews() {
        titleView = (TextView) ResourceLoader.getInstance(getContext()).findViewByName(rootView, "bm_host_privacy_title");
        cancelButton = (TextView) ResourceLoader.getInstance(getContext()).findViewByName(rootView, "bm_host_privacy_cancel");
        confirmButton = (TextView) ResourceLoader.getInstance(getContext()).findViewByName(rootView, "bm_host_privacy_confirm");
        contentView = (TextView) ResourceLoader.getInstance(getContext()).findViewByName(rootView, "bm_host_privacy_tv_content");
        scrollView = (ScrollView) ResourceLoader.getInstance(getContext()).findViewByName(rootView, "bm_host_privacy_scrollview");

    }

    /**
     * Appends five pieces in order: the intro sentence, the blue agreement link, a grey "and", the
     * blue privacy link, and the grey closing sentence. The only spaces between pieces are those
     * inside the two link strings.
     */
    private void setupContent(final Context context) {

        contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        SpannableString privacy = new SpannableString("Thank you for using \"Game Killer\"! We highly value your privacy and personal information protection. Before using \"Game Killer\", please carefully read the");
        SpannableString privacy1 = new SpannableString("and");
        SpannableString privacy2 = new SpannableString("You must agree to and accept all terms before you can start using it.");
        ForegroundColorSpan privacyColorSpan = new ForegroundColorSpan(Color.parseColor("#0089FF"));
        ForegroundColorSpan privacyColorSpan2 = new ForegroundColorSpan(Color.parseColor("#0089FF"));
        ForegroundColorSpan privacyColorSpan1 = new ForegroundColorSpan(Color.parseColor("#909090"));
        ForegroundColorSpan privacyColorSpan22 = new ForegroundColorSpan(Color.parseColor("#909090"));

        builder.append(privacy);
        SpannableString clickSpannableString = new SpannableString(" \"User Agreement\" ");
        clickSpannableString.setSpan(privacyColorSpan, 0, clickSpannableString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Not calling super in updateDrawState skips ClickableSpan's default link color and
        // underline. The text color therefore comes only from the ForegroundColorSpan, here blue.
        clickSpannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                // The intent has no FLAG_ACTIVITY_NEW_TASK. Android needs that flag to start an
                // activity from a non-Activity context, so the dialog should be built with an
                // Activity.
                Intent intent = new Intent(getContext(), NativeWebViewActivity.class);
                intent.putExtra("url", "https://app.example/agreement/en/user-agreement.html");
                intent.putExtra("title", "User Agreement");
                getContext().startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setUnderlineText(false);
            }
        }, 0, clickSpannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(clickSpannableString);
        // 把几个没点击的字体设置一下颜色
        privacy1.setSpan(privacyColorSpan1, 0, privacy1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Covers all three characters of "and". Its handler only logs, so a tap does nothing
        // visible, and the grey color stays because updateDrawState skips super.
        privacy1.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Log.w("lxy", "");
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setUnderlineText(false);
            }
        }, 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        builder.append(privacy1);

        SpannableString clickSpannableString1 = new SpannableString(" \"Privacy Policy.\" ");
        clickSpannableString1.setSpan(privacyColorSpan2, 0, clickSpannableString1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Same pattern as the agreement link, but with the privacy policy page and title as
        // extras.
        clickSpannableString1.setSpan(new ClickableSpan() {
                                          @Override
                                          public void onClick(@NonNull View widget) {
                                              Intent intent = new Intent(getContext(), NativeWebViewActivity.class);
                                              intent.putExtra("url", "https://app.example/agreement/en/policy.html");
                                              intent.putExtra("title", "Privacy Policy");
                                              getContext().startActivity(intent);
                                          }

                                          @Override
                                          public void updateDrawState(@NonNull TextPaint ds) {
                                              ds.setUnderlineText(false);
                                          }
                                      }
                , 0, clickSpannableString1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        builder.append(clickSpannableString1);
        privacy2.setSpan(privacyColorSpan22, 0, privacy2.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(privacy2);
        // LinkMovementMethod is what routes taps to the ClickableSpans. Without it the text still
        // renders, but clicks are ignored.
        contentView.setText(builder);
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
        // These texts replace whatever the layout defines for the buttons and title.
        confirmButton.setText("Agree");
        cancelButton.setText("Disagree");
        titleView.setText("Privacy Policy Notice");
    }

    private void setListeners() {

        // The dialog is dismissed before the callback runs, so anything the callback shows appears
        // after this dialog has closed.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PrivacyDialog.this.dismiss();
                if (getCallback(PrivacyDialog.this) != null) {
                    getCallback(PrivacyDialog.this).onBack(true);
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PrivacyDialog.this.dismiss();
                if (getCallback(PrivacyDialog.this) != null) {
                    getCallback(PrivacyDialog.this).onBack(false);
                }
            }
        });
    }

    /**
     * Returns the raw OnBackListener type, so onBack(true) compiles as an unchecked call. The
     * callback is null when the constructor received null, which is why both listeners check it.
     */
    public static OnBackListener getCallback(PrivacyDialog dialog) {
        return dialog.callback;
    }
}
