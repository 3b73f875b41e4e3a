/*
 * Shows the login screen, plays a one-time intro over it, and checks the typed credentials with
 * the server through ApiClient. A login tap reads both fields, requires the terms dialog once per
 * activity instance, swaps the form for a spinner and sends the request. The reply either saves
 * the session and opens MenuActivity, or restores the form with an error, or offers a list of
 * devices whose token can be deactivated in a second request. termsPending, loggingIn and
 * firstLaunch carry this state between callbacks, and username and password are kept so that the
 * second request can reuse them.
 */
package hk.edu.garderio.aic.basic;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import animation.EaseOutInterpolator;

import hk.cuhk.edu.aic.basic.R;
import hk.edu.garderio.aic.basic.item.DatabaseHelper;
import hk.edu.garderio.aic.basic.model.LoginStatus;
import hk.edu.garderio.aic.basic.model.LoginWithDeactivateTokenStatus;
import hk.edu.garderio.aic.basic.model.TokenInfo;
import hk.edu.garderio.aic.basic.supportClass.ApiClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import app.util.AppUtils;

public class LoginActivity extends AppCompatActivity {

    // Views
    public RelativeLayout coverLayout;
    public ImageView appIcon;
    public LinearLayout usernameLayout, passwordLayout;
    public EditText usernameField, passwordField;
    public Button loginButton, findAccountButton;
    public TextView errorText;
    public ProgressBar loadingIndicator;
    public TextView disclaimerText;
    public TextView aboutUsText;

    /**
     * Copied from the text fields by loginApp. requestLoginWithToken reuses them, so it only works
     * after a loginApp call has filled them. fileSize holds the size reported by the server until
     * launchMenu passes it on.
     */
    public String username, password, fileSize;

    /**
     * termsPending stays true until the terms dialog is confirmed. loggingIn blocks the back key
     * while a request is shown as running. firstLaunch decides whether the intro cover animation
     * plays.
     */
    public boolean termsPending, loggingIn, firstLaunch;

    public LoginActivity() {
        fileSize = "";
        termsPending = true;
        loggingIn = false;
        firstLaunch = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the flag lets a recreated activity skip the intro instead of replaying it;
        // onCreate then removes the cover directly.
        outState.putBoolean("first_launch", firstLaunch);
    }

    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        if (savedInstanceState != null) {
            // Defaults to true when the key is absent, which matches a fresh start.
            firstLaunch = savedInstanceState.getBoolean("first_launch", true);
        }

        // Force device orientation to portrait if the device is not tablet
        if (!getResources().getBoolean(R.bool.isTablet)) {
            // When the isTablet resource is false the screen is locked to portrait; otherwise
            // orientation follows the device, and the saved first_launch flag covers the
            // recreation that a rotation causes.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Bind Views
        coverLayout = (RelativeLayout) findViewById(R.id.cover);
        appIcon = (ImageView) findViewById(R.id.app_icon);
        usernameLayout = (LinearLayout) findViewById(R.id.llUsername);
        passwordLayout = (LinearLayout) findViewById(R.id.llPassword);
        usernameField = (EditText) findViewById(R.id.etUsername);
        passwordField = (EditText) findViewById(R.id.etPassword);
        loginButton = (Button) findViewById(R.id.btnLogin);
        findAccountButton = (Button) findViewById(R.id.btnFindMyAccount);
        errorText = (TextView) findViewById(R.id.tvErrorMsg);
        loadingIndicator = (ProgressBar) findViewById(R.id.loading);
        disclaimerText = (TextView) findViewById(R.id.tvDisclaimer);
        aboutUsText = (TextView) findViewById(R.id.tvAboutUs);

        // Recreated after the intro: the cover that the intro removes is removed here
        if (!firstLaunch) {
            ((ViewGroup) coverLayout.getParent()).removeView(coverLayout);
        }

        // Setup listeners
        usernameLayout.setOnClickListener(this::focusUsername);

        passwordLayout.setOnClickListener(this::focusPassword);

        // Pressing the keyboard's Done action on the password field triggers the login button as
        // if it were tapped.
        passwordField.setOnEditorActionListener(this::onEditorAction);

        disclaimerText.setOnClickListener(this::showDisclaimer);

        aboutUsText.setOnClickListener(this::openAboutPage);
    }

    private void focusUsername(View view) {
        usernameField.requestFocus();
    }

    private void focusPassword(View view) {
        passwordField.requestFocus();
    }

    private boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // Returning true marks the action as handled; other actions fall through to the
            // default editor behaviour.
            loginButton.performClick();
            return true;
        }

        return false;
    }

    private void openAboutPage(View v) {
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Check if this is the first time launching this activity
        // If so, perform cover animation
        if (firstLaunch) {
            // Cleared right away so a later onStart, for example after returning from
            // AboutActivity, does not replay the cover; onSaveInstanceState keeps the cleared
            // value across recreation.
            animateCoverIn();
            firstLaunch = false;
        }
    }

    /**
     * Animate the cover when the activity starts (Fade out)
     */
    public final void animateCoverIn() {
        ImageView appIconCover = (ImageView) findViewById(R.id.app_icon_cover);

        // Stage one fades the cover icon from transparent to opaque over 1000 ms. The slide and
        // the cover fade start only from its end listener.
        ValueAnimator coverAlphaAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        coverAlphaAnimator.addUpdateListener(animation -> updateIconAlpha(appIconCover, animation));
        coverAlphaAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Offsets are measured when the fade ends, after layout has run. The icon moves up
                // by the gap between the two icons' tops: a cover icon at 900 px and the form icon
                // at 300 px give a target of -600, so it comes to rest over the real icon.
                ValueAnimator verticalTranslateAnim = ValueAnimator.ofFloat(0.0f,
                        -(computeTopOffset(appIconCover) - computeTopOffset(appIcon)));
                verticalTranslateAnim.addUpdateListener(coverTranslationAnimation -> {
                    appIconCover.setTranslationY((float) coverTranslationAnimation.getAnimatedValue());
                });
                verticalTranslateAnim.setDuration(1000);
                verticalTranslateAnim.setInterpolator(new EaseOutInterpolator());

                ValueAnimator verticalFadeOutAnim = ValueAnimator.ofFloat(1.0f, 0.0f);
                verticalFadeOutAnim.addUpdateListener(this::updateAlpha);
                verticalFadeOutAnim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        ViewGroup parent = (ViewGroup) coverLayout.getParent();
                        parent.removeView(coverLayout);
                    }
                });
                verticalFadeOutAnim.setDuration(750);

                AnimatorSet set = new AnimatorSet();
                // playSequentially holds the cover fade until the slide has finished. The cover
                // layout is then removed from its parent so it no longer sits over the form.
                set.playSequentially(verticalTranslateAnim, verticalFadeOutAnim);
                set.start();

            }

            private void updateAlpha(ValueAnimator animation) {
                coverLayout.setAlpha((float) animation.getAnimatedValue());
            }
        });
        coverAlphaAnimator.setDuration(1000);
        coverAlphaAnimator.start();
    }

    public static void updateIconAlpha(ImageView iconView,
                                       ValueAnimator animation) {
        iconView.setAlpha((float) animation.getAnimatedValue());
    }

    /**
     * Calculate the top offset of the passed in View.
     *
     * @param view The View to calculate the top offset
     * @return The top offset of {@code view}.
     */
    public final int computeTopOffset(View view) {
        // The recursion stops at the child of the root view, and each level adds its top relative
        // to its parent. A view at 40 inside a container at 100 that sits on the root yields 140.
        // The view must be attached to a hierarchy for the walk to reach the root.
        if (view.getParent() == view.getRootView()) {
            return view.getTop();
        }

        return view.getTop() + computeTopOffset((View) view.getParent());
    }

    // Open the web page for finding the account
    public void foundMyAccount(View v) {
        // Hands the fixed account lookup page to whichever app handles viewing web addresses.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://www.provider.example/basic/do_basic_provider_lessons.php?show_all=yes"));
        startActivity(i);
    }

    private void showDisclaimer(View v) {
        AlertDialog.Builder disclaimerBuilder = new AlertDialog.Builder(LoginActivity.this);
        disclaimerBuilder.setTitle(getString(R.string.disclaimer));
        disclaimerBuilder.setMessage(R.string.disclaimer_para);
        // onDisclaimerOk is empty; the button closes the dialog through the dialog's own default
        // handling.
        disclaimerBuilder.setPositiveButton(R.string.ok,
                LoginActivity::onDisclaimerOk);
        disclaimerBuilder.setCancelable(true);

        disclaimerBuilder.create().show();
    }

    public static void onDisclaimerOk(DialogInterface dialogInterface, int i) {

    }

    public void loginApp(View v) {
        // v is null when onTermsConfirmed re-enters this method, and the keyboard step is skipped
        // then.
        if (v != null) AppUtils.hideKeyboard(LoginActivity.this, v);

        // Read the username and password from the input fields
        username = usernameField.getText().toString();
        password = passwordField.getText().toString();

        // An empty username or password does nothing and shows no error message.
        if (username.isEmpty() || password.isEmpty()) return;

        // The first valid tap only shows the terms. Confirming clears termsPending and calls
        // loginApp again, which re-reads the fields and goes on. Exit runs the empty
        // onExitClicked, so the flag stays set and the next tap shows the dialog again.
        if (termsPending) {
            AlertDialog.Builder termsBuilder = new AlertDialog.Builder(
                    LoginActivity.this);
            termsBuilder.setTitle(getString(R.string.terms_and_conditions));

            // set dialog view
            termsBuilder.setView(R.layout.layout_term_condition_alert_view);
            termsBuilder.setPositiveButton(R.string.confirm,
                    this::onTermsConfirmed);
            termsBuilder.setNegativeButton(R.string.exit,
                    LoginActivity::onExitClicked);

            termsBuilder.create().show();

            return;
        }

        // Show the loading screen
        showLoggingInState();

        // The response callbacks restore the form on every failure path; only success leaves this
        // activity.
        requestLogin(username, password);
    }

    /**
     * Show the form for login.
     */
    public final void showLoginForm() {
        // Clearing loggingIn turns the back key on again. The error text is left as the caller set
        // it, so a message shown just before stays visible.
        loggingIn = false;

        // Show components
        usernameLayout.setVisibility(View.VISIBLE);
        passwordLayout.setVisibility(View.VISIBLE);
        loginButton.setVisibility(View.VISIBLE);
        findAccountButton.setVisibility(View.VISIBLE);
        loadingIndicator.setVisibility(View.GONE);
        disclaimerText.setVisibility(View.VISIBLE);
        aboutUsText.setVisibility(View.VISIBLE);
        loadingIndicator.setIndeterminate(false);
    }

    public static void onExitClicked(DialogInterface dialogInterface, int i) {

    }

    public final void showDeviceLimitDialog(TokenInfo[] tokens) {
        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);

        // Each row shows a device name, and the row indexes match the tokens array, so the chosen
        // row maps back to its token.
        CharSequence[] strings = new CharSequence[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            strings[i] = tokens[i].device_name;
        }

        // click event after choose item
        builder.setSingleChoiceItems(strings, -1, (DialogInterface dialog, int which) -> onDeviceSelected(tokens, dialog, which));

        // The checked index of -1 above means no row starts selected.
        builder.setTitle(R.string.exceed_activation_limit_message)
                .setNegativeButton("Cancel", this::onActivationLimitCancel);
        // Back and outside touches cannot dismiss the dialog, so it ends only by choosing a device
        // or pressing Cancel.
        builder.setCancelable(false);
        builder.create().show();
    }

    private void onDeviceSelected(TokenInfo[] tokens, DialogInterface dialog, int which) {

        try {
            // Picking a device sends the second request with that device's token while the spinner
            // stays up. The dialog is dismissed only if the call is queued without throwing.
            requestLoginWithToken(tokens[which].token);
            dialog.dismiss();
        } catch (Exception ex) {
            ex.printStackTrace();
            showUnexpectedError();
        }
    }

    private void onActivationLimitCancel(DialogInterface dialog, int which) {
        // Show error message
        errorText.setText(getResources().getString(
                R.string.exceed_activation_limit));
        errorText.setVisibility(View.VISIBLE);
        // Declining leaves the login unfinished and restores the form with the activation limit
        // message.
        showLoginForm();
    }

    private void onTermsConfirmed(DialogInterface dialogInterface, int i) {
        // Cleared before re-entry so the nested loginApp call passes the terms check instead of
        // showing the dialog again.
        termsPending = false;
        loginApp(null);
    }

    public final void showUnexpectedError() {
        // Show error message
        errorText.setText(getResources().getString(R.string.login_unexpected_problem));
        errorText.setVisibility(View.VISIBLE);
        showLoginForm();
    }

    /**
     * Show the loading state
     */
    public final void showLoggingInState() {
        // Set before the request goes out, so onBackPressed ignores the back key until
        // showLoginForm clears it. Any error from an earlier attempt is also hidden.
        loggingIn = true;

        usernameLayout.setVisibility(View.GONE);
        passwordLayout.setVisibility(View.GONE);
        loginButton.setVisibility(View.GONE);
        findAccountButton.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.VISIBLE);
        disclaimerText.setVisibility(View.GONE);
        aboutUsText.setVisibility(View.GONE);
        loadingIndicator.setIndeterminate(true);
    }

    /**
     * Work on login by sending Https request to Server
     */
    public final void requestLogin(String username, String password) {
        // The server receives the credentials together with the device name, the model and a
        // platform string such as "Android 30" built from the SDK level.
        Call<LoginStatus> call = ApiClient.getInstance().getApi().login(username, password, CommonFunction.getDeviceName(), android.os.Build.MODEL, "Android " + android.os.Build.VERSION.SDK_INT);
        call.enqueue(new Callback<LoginStatus>() {
            @Override
            public void onResponse(Call<LoginStatus> call, Response<LoginStatus> response) {
                // A reply without a parsed body is treated like an unreachable server.
                if (response.body() == null) {
                    runOnUiThread(() -> displayConnectionError());
                    return;
                }

                LoginStatus loginStatus = response.body();
                String loginStatusString = loginStatus.getRemoteResult();
                int tokenStatus = loginStatus.getToken_status();
                // Stored before branching so launchMenu can forward it on either success path.
                fileSize = loginStatus.getFileSize();
                System.out.println("fileSize: " + fileSize);

                // Order matters. "used" with token status 1 means this device already holds an
                // active token and counts as success, so it must be tested before the plain "used"
                // case, which instead asks the user to free a device slot. All comparisons ignore
                // case.
                if (loginStatusString.equalsIgnoreCase("yes")) {
                    // Login success
                    // 1. Save login data
                    // 2. Open main page
                    saveSession(loginStatus.getToken());
                    launchMenu();
                } else if (loginStatusString.equalsIgnoreCase("used") && tokenStatus == 1) {
                    // When there is a device token and this device is active
                    saveSession(loginStatus.getToken());
                    launchMenu();
                } else if (loginStatusString.equalsIgnoreCase("no")) {
                    // Password or username wrong
                    errorText.setText(getResources().getString(R.string.wrong_username_password));
                    errorText.setVisibility(View.VISIBLE);
                    showLoginForm();
                } else if (loginStatusString.equalsIgnoreCase("inactive")) {
                    // Account not active
                    errorText.setText(getResources().getString(R.string.account_not_active));
                    errorText.setVisibility(View.VISIBLE);
                    showLoginForm();
                } else if (loginStatusString.equalsIgnoreCase("used")) {
                    // The loading state stays on while the dialog is open; the user's choice or
                    // Cancel decides what follows.
                    showDeviceLimitDialog(loginStatus.getTokenInfoList());
                } else {
                    System.out.println("Here -> Show error");
                    // Any other result string gets the generic unexpected problem message.
                    showUnexpectedError();
                }
            }

            @Override
            public void onFailure(Call<LoginStatus> call, Throwable t) {
                System.out.println("Fail to connect server");
                runOnUiThread(() -> displayConnectionError());
            }
        });
    }

    /**
     * Process logging in with deactivate token
     */
    public final void requestLoginWithToken(String token) {
        // Reuses the username and password fields stored by loginApp, plus the token of the device
        // chosen in the limit dialog.
        Call<LoginWithDeactivateTokenStatus> call = ApiClient.getInstance().getApi().loginWithDeactivateToken(username, password, token, CommonFunction.getDeviceName(), android.os.Build.MODEL, "Android " + android.os.Build.VERSION.SDK_INT);

        call.enqueue(new Callback<LoginWithDeactivateTokenStatus>() {
            @Override
            public void onResponse(Call<LoginWithDeactivateTokenStatus> call, Response<LoginWithDeactivateTokenStatus> response) {
                if (response.body() == null) {
                    displayConnectionError();
                    return;
                }

                LoginWithDeactivateTokenStatus status = response.body();

                // Only "yes" counts as success here; any other status restores the form with the
                // unexpected problem message.
                if (status.getStatus().equalsIgnoreCase("yes")) {
                    // Login success
                    // 1. Save login data
                    // 2. Open main page
                    saveSession(status.getToken());
                    launchMenu();
                } else {
                    // Show error
                    errorText.setText(getResources().getString(R.string.login_unexpected_problem));
                    errorText.setVisibility(View.VISIBLE);
                    showLoginForm();
                }
            }

            @Override
            public void onFailure(Call<LoginWithDeactivateTokenStatus> call, Throwable t) {
                System.out.println("Fail to connect server");
                // A network failure here shows the generic problem message, not the connection
                // error that requestLogin uses.
                showUnexpectedError();
            }
        });
    }

    public final void launchMenu() {
        Intent newActivityIntent = new Intent(LoginActivity.this,
                MenuActivity.class);
        // MenuActivity receives a flag marking the arrival from login, the size string from the
        // server reply, and the English language setting.
        newActivityIntent.putExtra("fromLogin", true);
        newActivityIntent.putExtra("fileSize", fileSize);
        newActivityIntent.putExtra("lang", AppUtils.englishLanguage);

        startActivity(newActivityIntent);

        finish(); // disable back pressed
    }

    public final void saveSession(String token) {
        // Save configuration to storage
        MyApplication.setApiPath(username + password);
        MyApplication.setServerHost(username);
        MyApplication.setDownloadUrl(token);
        MyApplication.setListExpanded(true);
        MyApplication.setMobileNetworkAllowed(false);

        // Runs after the settings above are written, with this activity as the context.
        DatabaseHelper.updateDefault(this);
    }

    /**
     * Show a general error message when displaying connection error.
     */
    public final void displayConnectionError() {
        // Show error message
        errorText.setText(getResources().getString(R.string.cannot_connect_server));
        errorText.setVisibility(View.VISIBLE);

        showLoginForm();
    }

    @Override
    public void onBackPressed() {
        // disable back pressed, because a progress indicator bar is running
        if (loggingIn) return;
        // When no request is running, back closes this activity together with the activities below
        // it in the task that share its affinity.
        finishAffinity();
    }
}
