/*
 * Exercises the welcome screen and the sign-up form against the backend that the @Before step
 * starts after signing out. One test walks the three pager pages and the sign-up, log-in and terms
 * links. Another signs up a new user and checks the login state, the auth uid and the stored
 * nickname. A third feeds the form bad and taken values, one rule at a time.
 */
package com.evnerel.dieselist;

import static com.evnerel.dieselist.LogInTest.createAccount;
import static com.evnerel.dieselist.LogInTest.preferences;
import static com.evnerel.dieselist.LogInTest.shownDialog;
import static com.evnerel.dieselist.LogInTest.type;
import static com.evnerel.dieselist.LogInTest.unique;
import static com.evnerel.dieselist.LogInTest.valueAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDatePickerDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * The welcome screen's pages and links, and signing up with an e-mail address and a password, with its rules.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeAndSignUpTest
{

  @Before
  public void signOut()
      throws Exception
  {
    // Signing out first makes Screens.start land on the welcome screen, whatever a previous test
    // left logged in.
    FirebaseAuth.getInstance().signOut();
    Screens.startBackend();
  }

  @Test
  public void theWelcomeScreenShowsItsPagesAndLeadsToSignUpLogInAndTheTerms()
      throws Exception
  {
    final Activity disclaimer = Screens.start();
    final ViewPager pager = disclaimer.findViewById(R.id.tutorialViewPager);
    assertEquals(3, pager.getAdapter().getCount());
    final Set<String> labels = new HashSet<>();
    // A ViewPager keeps only the current page and its neighbours as children, so each page is made
    // current in turn, and the labels of every kept child are gathered in a set, which drops
    // repeats.
    for (int page = 0; page < 3; page++)
    {
      pager.setCurrentItem(page, false);
      ShadowLooper.idleMainLooper();
      for (int index = 0; index < pager.getChildCount(); index++)
      {
        labels.add(((TextView) pager.getChildAt(index).findViewById(fr.evnerel.dieselist.R.id.label)).getText().toString());
      }
    }
    assertTrue(labels.contains(disclaimer.getString(R.string.Tutorial_action)));
    assertTrue(labels.contains(disclaimer.getString(R.string.Tutorial_dieselist)));
    assertTrue(labels.contains(disclaimer.getString(R.string.Tutorial_chat)));

    // Each click's started intent is taken at once, so the three links are checked in the order
    // they are clicked.
    disclaimer.findViewById(R.id.signup).performClick();
    assertEquals(SignUpActivity.class.getName(), shadowOf(disclaimer).getNextStartedActivity().getComponent().getClassName());
    disclaimer.findViewById(R.id.login).performClick();
    assertEquals(LogInActivity.class.getName(), shadowOf(disclaimer).getNextStartedActivity().getComponent().getClassName());
    disclaimer.findViewById(R.id.termAndConditionLabel).performClick();
    final Activity about = Screens.open(shadowOf(disclaimer).getNextStartedActivity());
    assertTrue(about instanceof AboutActivity);
    assertFalse(about.isFinishing());
    assertTrue(Screens.texts(about.getWindow().getDecorView()).contains(about.getString(R.string.About_terms)));
  }

  @Test
  public void aNewUserSignsUpWithAnEmailAndAPasswordAndReachesHome()
      throws Exception
  {
    final Activity disclaimer = Screens.start();
    disclaimer.findViewById(R.id.signup).performClick();
    final SignUpActivity signUp = (SignUpActivity) Screens.open(shadowOf(disclaimer).getNextStartedActivity());
    final String nickname = unique("new");
    final String mail = nickname + "@example.com";

    // The nickname is padded and in capitals, yet the final assertion expects the stored nickname
    // to equal nickname, so the spaces and capitals must not reach the database.
    fillForm(signUp, " " + nickname.toUpperCase() + " ", mail, "secret1");
    pickBirthday(signUp, 1990);
    ((CheckBox) signUp.findViewById(R.id.termAndCondition)).setChecked(true);
    signUp.findViewById(R.id.done).performClick();
    // Accepting the success dialog is what leads on to the home screen here.
    shownDialog(signUp.getString(R.string.SignIn_toast_successFulyRegistered)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

    Screens.waitUntil(() -> shadowOf(signUp).peekNextStartedActivity() != null);
    assertEquals(HomeActivity.class.getName(), shadowOf(signUp).getNextStartedActivity().getComponent().getClassName());
    assertTrue(signUp.isFinishing());
    final long id = LogInActivity.getCurrentDieserId(preferences());
    assertTrue(LogInActivity.hasLoggedIn(preferences()));
    // The auth user's uid is the stored dieser id as a string.
    assertEquals(String.valueOf(id), FirebaseAuth.getInstance().getCurrentUser().getUid());
    assertEquals(nickname, valueAt("chat", "users", String.valueOf(id), "nickname"));
  }

  @Test
  public void theSignUpFormChecksTheNicknameTheAddressThePasswordTheAgeAndTheTerms()
      throws Exception
  {
    final String taken = unique("tkn");
    final String usedMail = unique("used") + "@example.com";
    // An existing account holds the taken nickname and the used address for the later checks.
    createAccount(usedMail, "secret1", taken, false);
    final SignUpActivity signUp = (SignUpActivity) Screens.open(new Intent(RuntimeEnvironment.getApplication(), SignUpActivity.class));
    final View done = signUp.findViewById(R.id.done);
    final EditText nickName = signUp.findViewById(fr.evnerel.dieselist.R.id.nickname);
    final EditText mail = signUp.findViewById(R.id.email);
    final EditText password = signUp.findViewById(R.id.password);
    final String freeNickname = unique("ok");
    final String freeMail = freeNickname + "@example.com";

    // The e-mail pattern turns the button off
    fillForm(signUp, freeNickname, "not-an-address", "abc");
    assertFalse(done.isEnabled());
    type(signUp, R.id.email, freeMail);
    assertTrue(done.isEnabled());

    // Under 18 the birthday is refused, and the picker offers no later date than 18 years ago
    signUp.findViewById(R.id.birthDate).performClick();
    final DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
    final Calendar eighteenYearsAgo = Calendar.getInstance();
    eighteenYearsAgo.add(Calendar.YEAR, -18);
    // The picker's max date must be within one minute of eighteen years ago, which allows for time
    // passing between the two clocks.
    assertTrue(Math.abs(picker.getDatePicker().getMaxDate() - eighteenYearsAgo.getTimeInMillis()) < 60000);
    ((ShadowDatePickerDialog) shadowOf(picker)).getOnDateSetListenerCallback().onDateSet(picker.getDatePicker(), eighteenYearsAgo.get(Calendar.YEAR) + 1, 0, 1);
    shownDialog(signUp.getString(R.string.AddDieser_birthday_ageLegal_error)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // The picker was not closed by a button, so it is dismissed before a new one is opened.
    picker.dismiss();
    pickBirthday(signUp, 1985);

    // Unticked terms: nothing is sent
    final android.app.Dialog before = ShadowDialog.getLatestDialog();
    done.performClick();
    assertSame(before, ShadowDialog.getLatestDialog());
    ((CheckBox) signUp.findViewById(R.id.termAndCondition)).setChecked(true);

    // A password under 5 characters
    done.performClick();
    assertEquals(signUp.getString(R.string.EditPassword_invalid_size), password.getError().toString());
    type(signUp, R.id.password, "secret1");

    // The nickname pattern, then a nickname already taken
    type(signUp, fr.evnerel.dieselist.R.id.nickname, "no spaces!");
    done.performClick();
    // This is polled because the error may be set after the click returns.
    Screens.waitUntil(() -> nickName.getError() != null && signUp.getString(R.string.SignUp_error_pseudo_regex).equals(nickName.getError().toString()));
    // The taken nickname in capitals is still refused, so the check ignores case.
    type(signUp, fr.evnerel.dieselist.R.id.nickname, taken.toUpperCase());
    done.performClick();
    Screens.waitUntil(() -> nickName.getError() != null && signUp.getString(R.string.SignUp_error_pseudo_already_taken).equals(nickName.getError().toString()));

    // An address already used by an account
    type(signUp, fr.evnerel.dieselist.R.id.nickname, freeNickname);
    type(signUp, R.id.email, usedMail);
    done.performClick();
    Screens.waitUntil(() -> signUp.getString(R.string.AddDieser_toast_error_dieser_with_same_email).equals(ShadowToast.getTextOfLatestToast()));
    // A refused address is also cleared from its field, and nobody is logged in.
    assertEquals("", mail.getText().toString());
    assertFalse(LogInActivity.hasLoggedIn(preferences()));
  }

  /**
   * Types the three text fields by id; the birthday and the terms are left to the caller.
   */
  static void fillForm(Activity signUp, String nickname, String mail, String password)
  {
    type(signUp, fr.evnerel.dieselist.R.id.nickname, nickname);
    type(signUp, R.id.email, mail);
    type(signUp, R.id.password, password);
  }

  /** Picks the 17th of May of the year in the birthday's date picker. */
  static void pickBirthday(Activity signUp, int year)
  {
    signUp.findViewById(R.id.birthDate).performClick();
    final DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
    // Months start at 0, so 4 is May; the positive button then delivers the date to the picker's
    // listener.
    picker.updateDate(year, 4, 17);
    picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
  }

}
