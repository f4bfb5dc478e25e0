/*
 * Drives the account screens end to end under Robolectric: each action is a real click, and each
 * reply comes from the HTTP server that AppTest starts before every test. The tests check what a
 * user would see: visible error texts, toasts, the next screen started, and the values TinyDB ends
 * up holding. Steps that wait on a network reply are polled with waitFor, while local checks are
 * asserted right after the click.
 */
package com.quadalix.impella;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.quadalix.impella.avtivitiy.CategorySelectionActivity;
import com.quadalix.impella.avtivitiy.ChangePasswordActivity;
import com.quadalix.impella.avtivitiy.Impella;
import com.quadalix.impella.avtivitiy.OnboardingActivity;
import com.quadalix.impella.avtivitiy.SignInActivity;
import com.quadalix.impella.avtivitiy.SignUpActivity;
import com.quadalix.impella.utility.CountryCodes;
import com.quadalix.impella.utility.StateProvince;
import com.quadalix.impella.utility.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTest {

    /**
     * Reads a view's text only when the view is visible, so a hidden error reads as "", which lets
     * an assertion tell a shown message from a stale one.
     */
    private static String text(android.app.Activity a, int id) {
        TextView view = a.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void onboardingFinishesToSignInOrOnlyClosesFromHelp() throws Exception {
        OnboardingActivity help = Robolectric.buildActivity(OnboardingActivity.class,
                new Intent().putExtra("isFromMain", true)).setup().get();
        // Three taps: two page turns, then the finishing tap on the last page.
        for (int i = 0; i < 3; i++) help.findViewById(R.id.onboarding_next_button).performClick();
        assertTrue(help.isFinishing());
        // From Help the completed flag must stay unset, because finishOnboarding skips TinyDB
        // entirely in that mode.
        assertFalse(tinyDB.getBoolean(Util.Onboarding_Complete));

        OnboardingActivity first = Robolectric.setupActivity(OnboardingActivity.class);
        for (int i = 0; i < 3; i++) first.findViewById(R.id.onboarding_next_button).performClick();
        assertTrue(tinyDB.getBoolean(Util.Onboarding_Complete));
        // No token has been stored in this test, so finishing routes to sign-in.
        opened(first, SignInActivity.class);
    }

    @Test
    public void signInChecksFieldsThenStoresTheAccount() throws Exception {
        SignInActivity signIn = Robolectric.setupActivity(SignInActivity.class);
        // Skip and sign-up are local navigations, so started reads the next intent at once,
        // without waiting.
        signIn.findViewById(R.id.skip_button).performClick();
        assertEquals(CategorySelectionActivity.class.getName(), started(signIn));
        // The skip tap finished the activity, but its views still respond, so the same instance
        // can be clicked again.
        signIn.findViewById(R.id.sign_up_button).performClick();
        assertEquals(SignUpActivity.class.getName(), started(signIn));
        signIn.findViewById(R.id.sign_in_button).performClick();
        assertEquals("Please fill the fields.", text(signIn, R.id.sign_in_error_textView));
        // This address has no dot after the @, so with both fields filled it fails only the email
        // pattern.
        type(signIn, R.id.sign_in_email_editText, "doctor@example");
        type(signIn, R.id.sign_in_password_editText, "heart123");
        signIn.findViewById(R.id.sign_in_button).performClick();
        assertEquals("Invalid email address.", text(signIn, R.id.sign_in_error_textView));

        type(signIn, R.id.sign_in_email_editText, "doctor@example.com");
        type(signIn, R.id.sign_in_password_editText, "wrong");
        signIn.findViewById(R.id.sign_in_button).performClick();
        // The refusal text comes from the server's reply and appears as a toast once the task's
        // onPostExecute runs on the main looper.
        waitFor(() -> "Invalid user name or password.".equals(ShadowToast.getTextOfLatestToast()));
        // A refused sign-in must leave no token stored.
        assertEquals("", tinyDB.getString(Impella.AUTH_TOKEN));

        type(signIn, R.id.sign_in_password_editText, "heart123");
        signIn.findViewById(R.id.sign_in_button).performClick();
        opened(signIn, CategorySelectionActivity.class);
        // The token's value is chosen by the server, so only that it is non-empty is checked.
        assertFalse(tinyDB.getString(Impella.AUTH_TOKEN).isEmpty());
        assertEquals("doctor@example.com", tinyDB.getString(Impella.User_Name));
        assertTrue(tinyDB.getBoolean(Impella.AUTHORIZED));
    }

    /**
     * Fills every text field and the clinical toggle but not country or state; the callers pass
     * different email and password pairs to reach each check.
     */
    private static void fillSignUp(SignUpActivity a, String email, String password, String retype) {
        type(a, R.id.first_name_editText, "Ann");
        type(a, R.id.last_name_editText, "Lee");
        type(a, R.id.title_editText, "MD");
        type(a, R.id.hosp_inst_editText, "General");
        type(a, R.id.city_editText, "Boston");
        type(a, R.id.email_editText, email);
        type(a, R.id.password_editText, password);
        type(a, R.id.retype_password_editText, retype);
        ((ToggleButton) a.findViewById(R.id.clinical_toggleButton)).setChecked(true);
    }

    /**
     * Clicks a row in the list of the most recent dialog, which is how the country and state
     * pickers are shown.
     */
    private static void pick(int position) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.listView);
        list.performItemClick(null, position, position);
    }

    @Test
    public void signUpChecksFieldsPicksPlacesAndOpensSignInPrefilled() throws Exception {
        SignUpActivity signUp = Robolectric.setupActivity(SignUpActivity.class);
        fillSignUp(signUp, "new@example.com", "secret1", "secret2");
        signUp.findViewById(R.id.done_textView).performClick();
        // Country is left empty by fillSignUp, so its error shows in the same pass as the password
        // mismatch.
        assertEquals("Please fill the fields.", text(signUp, R.id.country_error_textView));
        assertEquals("Password and Re-type Password are not the same.", text(signUp, R.id.retype_password_error_textView));

        signUp.findViewById(R.id.country_editText).performClick();
        int us = 0;
        while (!CountryCodes.AllLocales().get(us).getCountry().equals("US")) us++;
        pick(us);
        assertEquals("United States", ((EditText) signUp.findViewById(R.id.country_editText)).getText().toString());
        signUp.findViewById(R.id.state_editText).performClick();
        // With the US picked, the first entry of StateProvince.US_STATES is expected to land in
        // the state field.
        pick(0);
        assertEquals(StateProvince.US_STATES().get(0).stPr, ((EditText) signUp.findViewById(R.id.state_editText)).getText().toString());

        type(signUp, R.id.retype_password_editText, "secret1");
        type(signUp, R.id.email_editText, "nurse@example.com");
        signUp.findViewById(R.id.done_textView).performClick();
        // The server answers that this address is already registered, and the message names the
        // address as typed.
        waitFor(() -> "The user name nurse@example.com is already taken.".equals(ShadowToast.getTextOfLatestToast()));

        fillSignUp(signUp, "dana.kim@mail.mercy-hospital.org", "secret1", "secret1");
        signUp.findViewById(R.id.done_textView).performClick();
        // A successful sign-up opens sign-in with the new address and password as extras, which
        // the assertions below read back from the fields.
        SignInActivity signIn = opened(signUp, SignInActivity.class);
        assertEquals("dana.kim@mail.mercy-hospital.org", ((EditText) signIn.findViewById(R.id.sign_in_email_editText)).getText().toString());
        assertEquals("secret1", ((EditText) signIn.findViewById(R.id.sign_in_password_editText)).getText().toString());
        // Signing in with those prefilled values shows that the account now exists on the server.
        signIn.findViewById(R.id.sign_in_button).performClick();
        opened(signIn, CategorySelectionActivity.class);
        assertEquals("dana.kim@mail.mercy-hospital.org", tinyDB.getString(Impella.User_Name));
    }

    @Test
    public void signUpCancelAsksThenReturnsToSignIn() throws Exception {
        SignUpActivity signUp = Robolectric.setupActivity(SignUpActivity.class);
        signUp.findViewById(R.id.cancel_textView).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.registration_no_button).performClick();
        // Answering no keeps the screen open; Back then raises the same question, and yes leads to
        // sign-in.
        assertFalse(signUp.isFinishing());
        signUp.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.registration_yes_button).performClick();
        opened(signUp, SignInActivity.class);
    }

    private ChangePasswordActivity signedInChangePassword() throws Exception {
        // Signs in first so that a token and user name are stored before the screen opens.
        signIn("nurse@example.com", "pump1234");
        return Robolectric.setupActivity(ChangePasswordActivity.class);
    }

    @Test
    public void changePasswordChecksFieldsAndOldPasswordThenCloses() throws Exception {
        ChangePasswordActivity change = signedInChangePassword();
        type(change, R.id.ch_pw_old_editText, "pump1234");
        type(change, R.id.ch_pw_new_editText, "abc");
        type(change, R.id.ch_pw_retype_editText, "abc");
        change.findViewById(R.id.ch_pw_done_textView).performClick();
        // This is asserted without waitFor, so the five-character rule must be checked locally,
        // right on the click.
        assertEquals("Length must not be less than 5 characters.", text(change, R.id.ch_pw_new_error_textView));

        type(change, R.id.ch_pw_old_editText, "wrong1");
        type(change, R.id.ch_pw_new_editText, "newpass1");
        type(change, R.id.ch_pw_retype_editText, "newpass1");
        change.findViewById(R.id.ch_pw_done_textView).performClick();
        // A wrong old password is only known after the server replies, hence waitFor; the message
        // shows under the retype field.
        waitFor(() -> "The old password is incorrect.".equals(text(change, R.id.ch_pw_retype_error_textView)));

        type(change, R.id.ch_pw_old_editText, "pump1234");
        type(change, R.id.ch_pw_new_editText, "newpass1");
        type(change, R.id.ch_pw_retype_editText, "newpass1");
        change.findViewById(R.id.ch_pw_done_textView).performClick();
        // On success the screen closes itself, and the confirming toast is read after that.
        waitFor(change::isFinishing);
        assertEquals("Your password has been changed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forgotPasswordSendsInstructionsForTheStoredUser() throws Exception {
        ChangePasswordActivity change = signedInChangePassword();
        change.findViewById(R.id.btn_forgot_password).performClick();
        // Confirms the dialog; the toast must name the address stored at sign-in, since nothing is
        // typed on this screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Instructions to reset your password have been sent to nurse@example.com.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
