/*
 * Robolectric tests drive the forgotten-password and first-login flows through the app's
 * activities, one screen at a time with AppHost.next, after AppHost.freshServer runs before each
 * test. The SMS code is read from BackendServer's state, as the user would read it from the phone.
 * codeStep is the shared start: it goes from Login to the Register2 code step. The tests then
 * check the screen reached, a toast, or the password the server stored.
 */
package com.elneto.bureau.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.elneto.bureau.AppHost;
import com.elneto.bureau.Main;
import com.elneto.bureau.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

/** Forgotten password and first login: phone, SMS code, new password, logged in. */
@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest {

    @Before
    public void setUp() {
        AppHost.freshServer();
    }

    /** The code the server sent to the phone, as its log shows it. */
    private static String smsCode(String phone) {
        // Looks up the phone in the server's smsCodes object and returns its "code" member. With
        // Gson, a phone that got no code gives a null object here, so the chain throws instead of
        // returning a value.
        return BackendServer.state("smsCodes").getAsJsonObject().getAsJsonObject(phone).get("code").getAsString();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The phone on Login, its "forgot password" (which keeps the phone), the code step; returns the code step. */
    private static Activity codeStep() {
        Activity login = AppHost.start(new Intent(AppHost.app(), LoginActivity.class));
        type(login, R.id.mi_login_name, AppHost.PHONE);
        // Only the phone is filled in before "forget" is tapped. The next screen must show that
        // same phone prefilled.
        login.findViewById(R.id.mi_longin_forget).performClick();
        Activity phone = AppHost.next(login);
        assertEquals(AppHost.PHONE, ((TextView) phone.findViewById(R.id.reset_phone_edit)).getText().toString());
        phone.findViewById(R.id.reset_next_btn).performClick();
        // The callers read the SMS code right after this step. So by the time the code step is
        // reached, the server must hold a code for AppHost.PHONE.
        Activity code = AppHost.next(phone);
        assertTrue(code instanceof Register2);
        assertEquals(AppHost.PHONE, ((TextView) code.findViewById(R.id.register2_phone)).getText().toString());
        return code;
    }

    @Test
    public void forgottenPasswordIsResetByTheSmsCodeAndLogsIn() {
        Activity code = codeStep();
        type(code, R.id.register2_code, smsCode(AppHost.PHONE));
        code.findViewById(R.id.register2_next).performClick();
        Activity pwd = AppHost.next(code);
        assertTrue(pwd instanceof MiResetpwd4);
        type(pwd, R.id.reset_pwd, "newpass99");
        type(pwd, R.id.reset_pwd_ok, "newpass99");
        pwd.findViewById(R.id.reset_finish_btn).performClick();
        assertTrue(AppHost.next(pwd) instanceof Main);
        // Only entry 0 of the users array is read. The test relies on the user for AppHost.PHONE
        // being the first stored user.
        assertEquals("newpass99", BackendServer.state("users").getAsJsonArray().get(0)
                .getAsJsonObject().get("password").getAsString());
    }

    @Test
    public void aWrongCodeStaysOnTheCodeStep() {
        Activity code = codeStep();
        String right = smsCode(AppHost.PHONE);
        // Flips the first digit between '1' and '2', so the typed code differs from the right one
        // in exactly one place. For example, 135790 becomes 235790, and 246810 becomes 146810.
        type(code, R.id.register2_code, (right.charAt(0) == '1' ? "2" : "1") + right.substring(1));
        code.findViewById(R.id.register2_next).performClick();
        AppHost.waitUntil(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // No screen was started and the code step is not finishing, so the user stays on it and
        // can type again.
        assertNull(shadowOf(code).getNextStartedActivity());
        assertFalse(code.isFinishing());
    }

    @Test
    public void aFirstLoginTakesTheCodeStepWhoseButtonSendsTheCode() {
        // The test expects logging in with this number and abc123 to lead to Register2 rather than
        // Main.
        String phone = "13800000003";
        Activity login = AppHost.start(new Intent(AppHost.app(), LoginActivity.class));
        type(login, R.id.mi_login_name, phone);
        type(login, R.id.mi_login_pwd, "abc123");
        login.findViewById(R.id.mi_login_bt_longin).performClick();
        Activity code = AppHost.next(login);
        assertTrue(code instanceof Register2);
        // Unlike the reset flow, this test taps the send button itself. Waiting for the button to
        // turn disabled lets the tap take effect before smsCode reads the server state.
        code.findViewById(R.id.register2_resend).performClick();
        AppHost.waitUntil(() -> !code.findViewById(R.id.register2_resend).isEnabled());
        type(code, R.id.register2_code, smsCode(phone));
        code.findViewById(R.id.register2_next).performClick();
        Activity pwd = AppHost.next(code);
        // The password screen must carry the phone typed on Login through the code step.
        assertEquals(phone, ((TextView) pwd.findViewById(R.id.reset_pwd_phone)).getText().toString());
    }
}
