/*
 * Runs the passcode screens and the camera and gallery pager in one activity by swapping its whole
 * content view between layouts that are built once, each tied to a StateEnum value that
 * switchToState records in mCurrentState. A first run opens on passcode creation; later runs open
 * on a two-page pager holding a camera fragment and a gallery fragment. Passcode setup needs a key
 * that the application generates: the activity registers itself as the application's
 * GenerateKeyListener, and if OK is pressed before the key exists it shows a blocking dialog and
 * finishes setup in onKeyGenerateDone. The mChangePasswordFlow flag sends the change-password path
 * through verify, then create, then back to settings.
 */
package im.memori.hidely.app;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue.IdleHandler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import im.memori.hidely.R;
import im.memori.hidely.app.PasswordSecurityLevelChecker.SecurityLevel;
import im.memori.hidely.camera.CameraPickerFragment;
import im.memori.hidely.extras.HidelyAnalyticsDefine;
import im.memori.hidely.extras.HidelyAnalyticsTracker;
import im.memori.hidely.lib.SecretLib;
import im.memori.hidely.settings.HidelyProperties;
import im.memori.hidely.ui.HidelyTutorialActivity;
import im.memori.hidely.util.SettingsUtil;

import me.galvitix.GalvitixFont;

/**
 * Serves as the click listener for every button wired in switchToState, and as the key-generation
 * callback target registered in onCreate.
 */
public final class Gallery extends FragmentActivity implements OnClickListener, GenerateKeyListener {
    public static final String TAG = "GalleryActivity";

    public static final String KEY_GET_CONTENT = "get-content";
    public static final String KEY_GET_ALBUM = "get-album";
    public static final String KEY_TYPE_BITS = "type-bits";
    public static final String KEY_MEDIA_TYPES = "mediaTypes";
    public static final String ACTION_REVIEW = "com.android.camera.action.REVIEW";
    public static final String EXTRA_SLIDESHOW = "slideshow";
    public static final String EXTRA_CROP = "crop";
    public static final String EXTRA_DREAM = "dream";

    private CameraPickerFragment mCameraFragment;
    private GalleryFragment mGalleryFragment;
    /**
     * Created with both fragments on the first CAMERA_PICKER entry and null before that, which
     * toggleViewPagerScrollable checks for.
     */
    private CustomViewPager mViewPager;
    private SectionsPagerAdapter mSectionsPagerAdapter;

    private View mFirstRunIntroView;
    private View mCameraPickerView;
    private View mMainRoot;

    /**
     * These create-passcode views are set once, when that layout is first inflated, and reused on
     * every later entry.
     */
    private EditText mNewPasscode;
    private EditText mNewPasscodeConfirm;
    private EditText mVerifyPasscode;
    private View mNewPasscodePopup;
    private View mConfirmPasscodeView;
    private View mSettingsView;
    /**
     * Written by every switchToState call, starting with the one in onCreate; onBackPressed
     * switches on it.
     */
    private StateEnum mCurrentState;
    private PasswordSecurityLevelChecker mLevelChecker;
    /**
     * True only from a first-run onCreate until the first CAMERA_PICKER entry, which also clears
     * the persisted first-run mark.
     */
    private boolean mFirstRunFlow;
    private View mVerifyPasscodeView;
    /**
     * Set by the change-password button. It makes verify lead to create, and makes create's OK and
     * back lead to settings instead of the camera or the tutorial.
     */
    private boolean mChangePasswordFlow = false;
    /**
     * Holds the passcode that passed verification, so the OK handler can pass it to changePassword
     * together with the new one.
     */
    private String mOldPassword; // for change password flow
    /**
     * Set when OK is pressed before the key exists; onKeyGenerateDone acts only while this is
     * true.
     */
    private boolean mWaitingKeyGeneration = false;
    /**
     * Non-cancelable progress dialog for the key wait. It is built only when the field is null,
     * and onKeyGenerateDone nulls it after dismissing it.
     */
    private AlertDialog mWaitingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The start screen is chosen from the persisted first-run flag. Registering as key
        // listener comes last, after the first state is set.
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window's content out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        // requestWindowFeature must run before any setContentView, which is why it precedes
        // switchToState.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mMainRoot = findViewById(android.R.id.content);
        if (SettingsUtil.getIsFirstRun(this)) {
            mFirstRunFlow = true;
            switchToState(StateEnum.CREATE_PASSCODE);
        } else {
            mFirstRunFlow = false;
            switchToState(StateEnum.CAMERA_PICKER);
            // Only runs after the first may show the rating prompt.
            checkToShowVoteDialog();
        }
        // Paired with unregisterReceiver in onDestroy.
        registerScreenReceiver();
        ((GalleryAppImpl) getApplication()).setKeyListener(this);
    }

    /**
     * check to show vote dialog
     */
    private void checkToShowVoteDialog() {
        // Defers the rating check until the main thread's queue first goes idle, so the dialog
        // appears after the start screen's pending work has run.
        IdleHandler idleHandler = new IdleHandler() {

            @Override
            public boolean queueIdle() {
                if (SettingsUtil.isShowRatingDialog(Gallery.this)) {
                    showVoteDialog(Gallery.this);
                }
                // Returning false removes the handler after one run, so the check happens once per
                // onCreate.
                return false;
            }
        };
        Looper.myQueue().addIdleHandler(idleHandler);
    }

    /**
     *  A common method to show the rate app dialog
     */
    public static void showVoteDialog(final Context ctx) {
        View rateAlertView = LayoutInflater.from(ctx).inflate(R.layout.rating_dialog, null);
        AlertDialog.Builder rateAlert = new AlertDialog.Builder(ctx, AlertDialog.THEME_HOLO_LIGHT);
        rateAlert.setView(rateAlertView);
        final AlertDialog theAlertDialog = rateAlert.create();
        final Button cancelBtn = (Button) rateAlertView.findViewById(R.id.no);
        Button acceptBtn = (Button) rateAlertView.findViewById(R.id.yes);
        Button goAway = (Button) rateAlertView.findViewById(R.id.never);
        GalvitixFont.setTypeface(GalvitixFont.getProximaNovaReg(), rateAlertView);
        goAway.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                theAlertDialog.dismiss();
                SettingsUtil.neverShowRateDialog(ctx);
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                theAlertDialog.dismiss();
                SettingsUtil.resetAppOpenCount(ctx);
            }
        });
        acceptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingsUtil.goToRate(ctx);
                theAlertDialog.dismiss();
            }
        });
        theAlertDialog.setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                SettingsUtil.resetAppOpenCount(ctx);
            }
        });
        theAlertDialog.show();
    }

    /**
     * Only the screen-off broadcast changes anything: it sets the application's
     * back-from-background flag.
     */
    private final BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {

            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                ((GalleryAppImpl) getApplication()).setIsBackFromBg(true);
            }
        }
    };

    /**
     * Screen on and off broadcasts reach only receivers registered in code, so registration
     * happens here at runtime. A failure is only printed, and the activity carries on without
     * these updates.
     */
    private void registerScreenReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        try {
            registerReceiver(mScreenReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes the setKeyListener(this) from onCreate. The unregister call is guarded because it
        // throws if the receiver is not registered, for example when registration failed.
        super.onDestroy();
        ((GalleryAppImpl) getApplication()).setKeyListener(null);
        try {
            unregisterReceiver(mScreenReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //=================================
    // Generate Key Listener callback
    //=================================
    @Override
    public void onKeyGenerateDone() {
        Log.i(TAG, "key generated done");
        // The work is posted to the UI thread because it touches views and dialogs; runOnUiThread
        // runs it at once if already there. Nothing happens unless a wait was started by pressing
        // OK before the key existed.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mWaitingKeyGeneration) {
                    // Sets up the key from the current text of the new-passcode field, then closes
                    // the wait dialog and opens the camera screen.
                    String password = mNewPasscode.getText().toString();
                    SecretLib.setupKeyByPassword(password);
                    if (mWaitingDialog != null) {
                        mWaitingDialog.dismiss();
                        mWaitingDialog = null;
                    }
                    switchToState(StateEnum.CAMERA_PICKER);
                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        switch (mCurrentState) {
        case CREATE_PASSCODE:
            // In change-password mode, back returns to old-passcode verification.
            if (mChangePasswordFlow) {
                HidelyAnalyticsTracker.getInstance().trackPage(HidelyAnalyticsDefine.PAGE_CHANGE_PWD_VERIFY_OLD_PWD);
                switchToState(StateEnum.VERIFY_PASSCODE);
            } else {
                // Back is ignored while the key-wait dialog is showing. Otherwise it opens the
                // tutorial and finishes this activity.
                if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
                    break;
                }
                Intent intent = new Intent(getApplicationContext(), HidelyTutorialActivity.class);
                startActivity(intent);
                finish();
            }
            break;
        case HIDELY_SETTINGS:
            switchToState(StateEnum.CAMERA_PICKER);
            break;
        case VERIFY_PASSCODE:
            mChangePasswordFlow = false;
            switchToState(StateEnum.HIDELY_SETTINGS);
            break;
        case CAMERA_PICKER:
            // On the gallery page (index 1) the fragment handles back. On the camera page the case
            // falls through to default, and the activity handles back normally.
            if (mViewPager.getCurrentItem() == 1) {
                mGalleryFragment.onBackPressed();
                break;
            }
        default:
            super.onBackPressed();
        }
    }

    /**
     * Writes nothing and skips super, so the bundle stays empty. On recreation, onCreate picks the
     * screen from the first-run flag alone.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Each state's layout is inflated and wired only on its first entry. After that the same view
     * object is passed to setContentView on every entry, so field text and listeners persist
     * between visits. The state is recorded only after the switch, so code run inside a branch
     * still sees the previous state. HIDELY_VIEW_IMAGE leaves the content as it is and only
     * changes the recorded state.
     */
    public void switchToState(StateEnum state) {
        switch (state) {
        case CREATE_PASSCODE:
            if (mConfirmPasscodeView == null) {
                if (mLevelChecker == null) {
                    mLevelChecker = new PasswordSecurityLevelChecker(this);
                }
                // Inflated with no parent; setContentView attaches it later.
                mConfirmPasscodeView = LayoutInflater.from(this).inflate(R.layout.hidely_create_new_passcode, null);
                mNewPasscode = (EditText) mConfirmPasscodeView.findViewById(R.id.hidely_new_passcode);
                mNewPasscodeConfirm = (EditText) mConfirmPasscodeView.findViewById(R.id.hidely_new_passcode_confirm);
                mConfirmPasscodeView.findViewById(R.id.hidely_create_new_passcode_btn).setOnClickListener(this);
                mConfirmPasscodeView.findViewById(R.id.hidely_create_password_back).setOnClickListener(this);
                mNewPasscodePopup = mConfirmPasscodeView.findViewById(R.id.hidely_new_passcode_popup);
                mNewPasscodePopup.findViewById(R.id.hidely_new_passcode_ok).setOnClickListener(this);
                mNewPasscodePopup.findViewById(R.id.hidely_new_passcode_cancel).setOnClickListener(this);
                GalvitixFont.setTypeface(GalvitixFont.getProximaNovaReg(), mNewPasscodePopup);
                GalvitixFont.setTypeface(GalvitixFont.getProximaNovaLight(), mConfirmPasscodeView.findViewById(R.id.hidely_create_new_passcode_title));
                GalvitixFont.setTypeface(GalvitixFont.getProximaNovaReg(), mConfirmPasscodeView.findViewById(R.id.hidely_create_new_passcode_requirement));
                GalvitixFont.setTypeface(GalvitixFont.getProximaNovaLight(), mNewPasscode);
                GalvitixFont.setTypeface(GalvitixFont.getProximaNovaLight(), mNewPasscodeConfirm);
                GalvitixFont.setTypeface(GalvitixFont.getProximaNovaReg(), mConfirmPasscodeView.findViewById(R.id.hidely_create_new_passcode_btn));

                mNewPasscode.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Every edit to the first field rescores it. Anything below GOOD wipes the
                        // confirmation, which fires the confirm watcher too. For example, if an
                        // edit drops the passcode to SHORT, both check marks hide, the button
                        // disables and the confirm text is cleared.
                        SecurityLevel level = mLevelChecker.getPasswordLevel(s.toString());
                        updatePasswordCheckStatus(level);
                        if (level != SecurityLevel.GOOD) {
                            mNewPasscodeConfirm.setText("");
                        }
                    }
                });
                mNewPasscodeConfirm.setOnFocusChangeListener(new OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Entering the confirm field with a passcode below GOOD shows the reason
                        // in the strength hint and sends focus back to the first field, so the
                        // confirmation is typed against a GOOD passcode.
                        if (hasFocus) {
                            String password = mNewPasscode.getText().toString();
                            SecurityLevel level = mLevelChecker.getPasswordLevel(password);
                            updatePasswordStrengthHint(level);
                            if (level != SecurityLevel.GOOD) {
                                mNewPasscode.requestFocus();
                            }
                        }
                    }
                });
                mNewPasscodeConfirm.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Rescores the first field, not the confirmation, and lets
                        // updatePasswordCheckStatus compare the two texts after each confirm edit.
                        String password = mNewPasscode.getText().toString();
                        SecurityLevel level = mLevelChecker.getPasswordLevel(password);
                        updatePasswordCheckStatus(level);
                    }
                });
            }
            // setContentView must come before these clears: the clears fire the watchers, and
            // updatePasswordCheckStatus finds its views through the activity's findViewById, which
            // only resolves them while this view is the content. Clearing on every entry also
            // hides the check marks and disables the create button; the confirm popup of an
            // earlier entry is hidden too.
            setContentView(mConfirmPasscodeView);
            mNewPasscode.setText("");
            mNewPasscodeConfirm.setText("");
            mNewPasscodePopup.setVisibility(View.INVISIBLE);
            break;
        case HIDELY_SETTINGS:
            Log.i("setting", "switch setting is working");
            if (mSettingsView == null) {
                mSettingsView = LayoutInflater.from(this).inflate(R.layout.hidely_settings_layout, null);
                mSettingsView.findViewById(R.id.hidely_settings_back).setOnClickListener(this);
                mSettingsView.findViewById(R.id.hidely_change_password).setOnClickListener(this);
                mSettingsView.findViewById(R.id.hidely_invite_friend_btn).setOnClickListener(this);
                GalvitixFont.setTypeface(GalvitixFont.getProximaNovaReg(), mSettingsView);
                GalvitixFont.setTypeface(GalvitixFont.getProximaNovaSemibold(), mSettingsView.findViewById(R.id.hidely_settings_title));
                mSettingsView.findViewById(R.id.hidely_feedback_btn).setOnClickListener(this);
                // The template gets the version name and version code as its two format arguments;
                // they are filled in once, at first inflation.
                String versionStringTemplate = getResources().getString(R.string.options_menu_about_build_version);
                String versionString = String.format(versionStringTemplate, HidelyProperties.APPLICATION_VERSION_NAME,
                        HidelyProperties.APPLICATION_VERSION_CODE);
                TextView version = (TextView) mSettingsView.findViewById(R.id.version);
                version.setText(versionString);
            }
            // The settings page is tracked on every entry, not just the first.
            HidelyAnalyticsTracker.getInstance().trackPage(HidelyAnalyticsDefine.PAGE_SETTINGS);
            setContentView(mSettingsView);
            break;
        case VERIFY_PASSCODE:
            if (mVerifyPasscodeView == null) {
                mVerifyPasscodeView = LayoutInflater.from(this).inflate(R.layout.hidely_verify_passcode, null);
                mVerifyPasscode = (EditText) mVerifyPasscodeView.findViewById(R.id.hidely_verify_passcode);
                mVerifyPasscodeView.findViewById(R.id.hidely_verify_passcode_btn).setOnClickListener(this);
                mVerifyPasscodeView.findViewById(R.id.hidely_verify_back).setOnClickListener(this);
                GalvitixFont.setTypeface(GalvitixFont.getProximaNovaReg(), mVerifyPasscodeView);
                GalvitixFont.setTypeface(GalvitixFont.getProximaNovaLight(), mVerifyPasscode);
                // The keyboard's Done key verifies in any flow, while the on-screen button
                // verifies only in change-password mode. Returning false leaves the default Done
                // handling in place.
                mVerifyPasscode.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            verifyPassword();
                        }
                        return false;
                    }
                });
            }
            // In change-password mode the callers track their own page before switching, so it is
            // tracked here only outside that mode.
            if (!mChangePasswordFlow) {
                HidelyAnalyticsTracker.getInstance().trackPage(HidelyAnalyticsDefine.PAGE_VERIFY_PASSWORD);
            }
            setContentView(mVerifyPasscodeView);
            break;
        case CAMERA_PICKER:
            if (mCameraPickerView == null) {
                mCameraPickerView = LayoutInflater.from(this).inflate(R.layout.main, null);
                // Both fragments and the adapter are built once; the adapter hands out these same
                // two instances.
                mCameraFragment = new CameraPickerFragment();
                mGalleryFragment = new GalleryFragment();
                mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
                mViewPager = (CustomViewPager) mCameraPickerView.findViewById(R.id.pager);
                mViewPager.setAdapter(mSectionsPagerAdapter);
                mViewPager.setOnPageChangeListener(new SectionPagerChangeListener());
                mViewPager.setHorizontalFadingEdgeEnabled(false);
            }
            // The mark is cleared only on reaching the camera screen, so a first run that never
            // gets there starts at passcode creation again next time.
            if (mFirstRunFlow) {
                // not first run flow anymore
                SettingsUtil.invalidFirstRun(this);
                mFirstRunFlow = false;
            }
            // Tracked on every camera entry, including returns from settings.
            HidelyAnalyticsTracker.getInstance().trackPage(HidelyAnalyticsDefine.PAGE_CAMERA);
            setContentView(mCameraPickerView);
            break;
        case HIDELY_VIEW_IMAGE:
            break;
        }
        mCurrentState = state;
    }

    /**
     * On a match, the old passcode is kept for changePassword, the keyboard is hidden and the
     * create screen opens. The field is cleared either way, so a wrong entry just empties it and
     * shows no message.
     */
    private void verifyPassword() {
        String passcode = mVerifyPasscode.getText().toString();
        if (SecretLib.verifyPassword(passcode)) {
            mOldPassword = passcode;
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mVerifyPasscode.getWindowToken(), 0);
            HidelyAnalyticsTracker.getInstance().trackPage(HidelyAnalyticsDefine.PAGE_CHANGE_PWD_SET_NEW_PWD);
            switchToState(StateEnum.CREATE_PASSCODE);
        }
        mVerifyPasscode.setText("");
        mVerifyPasscode.clearFocus();
    }

    public void inviteFriends() {
        String shareText = getResources().getString(R.string.hidely_invite_friend);
        String appName = getResources().getString(R.string.app_name);
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/*");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
        shareIntent.putExtra("sms_body", shareText);
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, appName);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(shareIntent);
    }

    /**
     * Does nothing before the pager is first created; otherwise it writes the pager's mCamScroll
     * field directly.
     */
    public void toggleViewPagerScrollable(boolean scrollable) {
        if (mViewPager != null)
            mViewPager.mCamScroll = scrollable;
    }

    /**
     * Returns true only when the level is GOOD and both fields hold the same text, the only case
     * that enables the create button. The first mark shows strength and the second shows the
     * match. For example, a GOOD passcode with an empty confirm shows the first mark, hides the
     * second, disables the button and returns false. The views are found through the activity, so
     * the create layout must be the content.
     */
    private boolean updatePasswordCheckStatus(SecurityLevel level) {
        String password = mNewPasscode.getText().toString();
        String passwordConfirm = mNewPasscodeConfirm.getText().toString();
        View passwordCheck = findViewById(R.id.hidely_passcode_check);
        View passwordCheck2 = findViewById(R.id.hidely_passcode_check_2);
        View createNewBtn = findViewById(R.id.hidely_create_new_passcode_btn);
        if (level == SecurityLevel.GOOD) {
            passwordCheck.setVisibility(View.VISIBLE);
            if (password.equals(passwordConfirm)) {
                passwordCheck2.setVisibility(View.VISIBLE);
                createNewBtn.setEnabled(true);
                return true;
            } else {
                createNewBtn.setEnabled(false);
                passwordCheck2.setVisibility(View.GONE);
            }
        } else {
            passwordCheck.setVisibility(View.GONE);
            passwordCheck2.setVisibility(View.GONE);
            createNewBtn.setEnabled(false);
        }
        return false;
    }

    /**
     * SIMPLE and COMMON share one message, and GOOD clears the hint. The lookup also needs the
     * create layout as the content view.
     */
    private void updatePasswordStrengthHint(SecurityLevel level) {
        TextView hint = (TextView) findViewById(R.id.hidely_passcode_strength_hint);
        switch (level) {
        case SHORT:
            hint.setText(R.string.hidely_passcode_too_short);
            break;
        case SIMPLE:
        case COMMON:
            hint.setText(R.string.hidely_passcode_too_simple);
            break;
        case GOOD:
            hint.setText("");
            break;
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id across buttons from all layouts; ids not listed here are ignored.
        // The pager ids need mViewPager, which exists only once CAMERA_PICKER has been entered.
        switch (v.getId()) {
        case R.id.thumb:
        case R.id.home:
            mViewPager.setCurrentItem(1, true);
            break;
        case R.id.hidely_back_to_camera:
            mViewPager.setCurrentItem(0, true);
            break;
        case R.id.hidely_feedback_btn:
            break;

        case R.id.hidely_intro_enter_passcode_btn:
            HidelyAnalyticsTracker.getInstance().trackPage(HidelyAnalyticsDefine.PAGE_VERIFY_PASSWORD);
            switchToState(StateEnum.VERIFY_PASSCODE);
            break;

        case R.id.hidely_intro_create_passcode_btn:
            HidelyAnalyticsTracker.getInstance().trackPage(HidelyAnalyticsDefine.PAGE_SET_PASSWORD);
            switchToState(StateEnum.CREATE_PASSCODE);
            break;

        case R.id.hidely_verify_passcode_btn:
            // Outside change-password mode the press is ignored; the Done key still verifies.
            if (mChangePasswordFlow) {
                verifyPassword();
            }
            break;

        case R.id.hidely_create_new_passcode_btn:
            // Opens the confirm popup and hides the keyboard. The passcode is used only when the
            // popup's OK is pressed.
            if (v.isEnabled()) {
                mNewPasscodePopup.setVisibility(View.VISIBLE);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
            break;
        case R.id.hidely_new_passcode_cancel:
            mNewPasscodePopup.setVisibility(View.INVISIBLE);
            break;
        case R.id.hidely_new_passcode_ok:
            // Takes one of two paths, depending on whether the application has finished generating
            // the key.
            if (((GalleryApp) getApplication()).isKeyGenerated()) {
                String password = mNewPasscode.getText().toString();
                // Change mode re-keys from the verified old passcode to the new one, then returns
                // to settings.
                if (mChangePasswordFlow) {
                    SecretLib.changePassword(mOldPassword, password);
                    mChangePasswordFlow = false;
                    switchToState(StateEnum.HIDELY_SETTINGS);
                } else {
                    SecretLib.setupKeyByPassword(password);
                    // If an earlier OK started a wait, moving on is left to onKeyGenerateDone and
                    // only a toast is shown.
                    if (!mWaitingKeyGeneration) {
                        switchToState(StateEnum.CAMERA_PICKER);
                    } else {
                        Toast.makeText(this, R.string.hidely_generating_private_key, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                // With no key yet, this flags the wait, hides the popup and shows a non-cancelable
                // progress dialog; onKeyGenerateDone completes setup later. Tapping again while
                // the dialog exists does not build another.
                mWaitingKeyGeneration = true;
                if (mWaitingDialog == null) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
                    dialog.setCancelable(false);
                    View view = LayoutInflater.from(this).inflate(R.layout.hidely_progress_layout, null);
                    GalvitixFont.setTypeface(GalvitixFont.getProximaNovaSemibold(), view);
                    dialog.setView(view);
                    mWaitingDialog = dialog.create();
                    mNewPasscodePopup.setVisibility(View.GONE);
                    mWaitingDialog.show();
                }
            }
            break;

        case R.id.hidely_create_password_back:
            // Change mode returns to settings. Otherwise the tutorial opens, and this activity is
            // not finished here.
            if (mChangePasswordFlow) {
                mChangePasswordFlow = false;
                switchToState(StateEnum.HIDELY_SETTINGS);
            } else {
                Intent intent = new Intent(getApplicationContext(), HidelyTutorialActivity.class);
                startActivity(intent);
            }
            break;

        case R.id.hidely_verify_back:
            // This id is shared: from verify it returns to settings, and on the camera screen it
            // moves the pager to the camera page.
            if (mCurrentState == StateEnum.VERIFY_PASSCODE) {
                mChangePasswordFlow = false;
                switchToState(StateEnum.HIDELY_SETTINGS);
            } else if (mCurrentState == StateEnum.CAMERA_PICKER) {
                mViewPager.setCurrentItem(0, true);
            }
            break;

        case R.id.hidely_settings_back:
            switchToState(StateEnum.CAMERA_PICKER);
            // After the camera content is restored, tells the gallery fragment to show itself if
            // it has been created.
            if (mGalleryFragment != null) {
                mGalleryFragment.showGallery();
            }
            break;

        case R.id.hidely_invite_friend_btn:
            inviteFriends();
            break;

        case R.id.hidely_change_password:
            // Changing the passcode starts by verifying the current one.
            mChangePasswordFlow = true;
            HidelyAnalyticsTracker.getInstance().trackPage(HidelyAnalyticsDefine.PAGE_CHANGE_PWD_VERIFY_OLD_PWD);
            switchToState(StateEnum.VERIFY_PASSCODE);
            break;
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // TRIM_MEMORY_UI_HIDDEN arrives when all of the app's UI is no longer visible, so the
        // back-from-background flag is set here as it is on screen-off.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            ((GalleryAppImpl) getApplication()).setIsBackFromBg(true);
        }
    }

    /**
     * Tells both fragments which tab is current. It works from onPageScrolled rather than
     * onPageSelected, so the fragments hear only once the pager rests exactly on a page (offset 0)
     * that differs from the last one. For example, a half swipe that snaps back to page 0 produces
     * no call.
     */
    public class SectionPagerChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * Starts at 0 because the pager opens on the camera page.
         */
        private int mLastSelectedPage = 0;

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int page, float offset, int offsetPixel) {
            if (offset == 0 && mLastSelectedPage != page) {
                mCameraFragment.onTabChanged(page == 0);
                mGalleryFragment.onTabChanged(page == 1);
                mLastSelectedPage = page;
            }
        }

        @Override
        public void onPageSelected(int page) {
        }
    }

    /**
     * getItem is asked for a position only when the fragment manager holds no fragment for it. It
     * returns the two fragments built in switchToState rather than new ones, so the activity's
     * fields and the pager refer to the same objects.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }

        @Override
        public Fragment getItem(int position) {

            return position == 0 ? mCameraFragment : position == 1 ? mGalleryFragment : null;
        }

        @Override
        public int getCount() {
            // Two fixed pages, 0 for camera and 1 for gallery, matching the indices used by
            // onClick and onBackPressed.
            return 2;
        }
    }

    public enum StateEnum {
        /**
         * HIDELY_VIEW_IMAGE is accepted by switchToState but changes no content.
         */
        CREATE_PASSCODE, VERIFY_PASSCODE, CAMERA_PICKER, HIDELY_SETTINGS, HIDELY_VIEW_IMAGE
    }
}
