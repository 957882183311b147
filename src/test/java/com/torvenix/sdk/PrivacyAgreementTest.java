/*
 * Drives BMApi.privacyAgreementDialog with a callback that appends to answers and checks the
 * outcome of each case. An agreement is kept and later answered without a dialog, and a refusal is
 * asked again. An application context gets a toast, and the User Agreement link opens
 * NativeWebViewActivity.
 */
package com.torvenix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.webkit.WebView;

import hw.jokebm.PrivacyDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrivacyAgreementTest {
    private final List<Boolean> answers = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        SdkTestSupport.resetSdk();
        // Built through setup so it is a resumed Activity to show the dialog from. An application
        // context only gets a toast, as the third test shows.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private PrivacyDialog ask() {
        BMApi.privacyAgreementDialog(activity, answers::add);
        // If no dialog was shown, this gives null, since casting null succeeds, and the caller
        // fails later instead.
        return (PrivacyDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void agreeIsStoredAndAnsweredAtOnceLater() {
        PrivacyDialog dialog = ask();
        assertTrue(dialog.isShowing());
        dialog.confirmButton.performClick();
        assertEquals(List.of(true), answers);

        // Clears the record of shown dialogs, so a null latest dialog below proves the second call
        // showed none.
        ShadowDialog.reset();
        // Nulling the static permissionPrefs keeps the second call from reusing what the first
        // call left in it.
        BMApi.permissionPrefs = null;
        BMApi.privacyAgreementDialog(activity, answers::add);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(List.of(true, true), answers);
    }

    @Test
    public void disagreeAsksAgainNextTime() {
        ask().cancelButton.performClick();
        assertEquals(List.of(false), answers);

        PrivacyDialog second = ask();
        assertTrue(second.isShowing());
        // The second dialog adds no answer until one of its buttons is clicked.
        assertEquals(List.of(false), answers);
    }

    @Test
    public void applicationContextGivesToastAndNoAnswer() {
        BMApi.privacyAgreementDialog(RuntimeEnvironment.getApplication(), answers::add);

        assertEquals("Failed to load Privacy Policy", ShadowToast.getTextOfLatestToast());
        assertTrue(answers.isEmpty());
    }

    @Test
    public void userAgreementLinkOpensWebPage() {
        Spanned text = (Spanned) ask().contentView.getText();
        int at = text.toString().indexOf("User Agreement");
        // getSpans(at, at) returns the spans covering the link's first character. The click is
        // passed no View.
        text.getSpans(at, at, ClickableSpan.class)[0].onClick(null);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(NativeWebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("User Agreement", intent.getStringExtra("title"));
        NativeWebViewActivity page = Robolectric.buildActivity(NativeWebViewActivity.class, intent).setup().get();
        ViewGroup content = page.findViewById(android.R.id.content);
        assertEquals("User Agreement", page.getTitle().toString());
        assertEquals(intent.getStringExtra("url"), shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
        // assertSame on the class requires a plain WebView, not a subclass, as the first content
        // child.
        assertSame(WebView.class, content.getChildAt(0).getClass());
    }
}
