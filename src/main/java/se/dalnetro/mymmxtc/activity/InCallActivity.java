/*
 * Runs the in-call screen: on creation it wakes and unlocks the display when locked, wires the
 * hang-up, options and DTMF keys, sets up the remote and local video surfaces, applies text
 * colours and sizes, reports the device rotation to the shared Core and builds the call buttons.
 * The Core singleton holds the call state and the chat buffers, and the show/hide helpers read its
 * available, agreed and in-use flags to decide which video and text views are visible. Typing in a
 * sent-text view is streamed to the Core piece by piece through a TextWatcher, while received text
 * is redrawn from the Core whenever a listener event arrives. onResume and onPause stop and start
 * InCallService so the call keeps a floating view while another screen is in front, and hangup or
 * callClosed end the screen.
 */
package se.dalnetro.mymmxtc.activity;

import android.app.KeyguardManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.linphone.mediastream.video.AndroidVideoWindowImpl;
import org.linphone.mediastream.video.capture.hwconf.AndroidCameraConfiguration;

import se.dalnetro.mymmx.mobile.caag4.R;
import se.dalnetro.mymmxtc.asynctask.GetMessagesAsyncTask;
import se.dalnetro.mymmxtc.base.Core;
import se.dalnetro.mymmxtc.base.CoreEventListener;
import se.dalnetro.mymmxtc.base.InCallService;
import se.dalnetro.mymmxtc.base.Settings;
import se.dalnetro.mymmxtc.incall.InCallButton;
import se.dalnetro.mymmxtc.incall.InCallDtmfButton;
import se.dalnetro.mymmxtc.incall.InCallMuteMicButton;
import se.dalnetro.mymmxtc.incall.InCallSwitchCameraButton;
import se.dalnetro.mymmxtc.incall.InCallToggleMuteVideoButton;
import se.dalnetro.mymmxtc.incall.InCallToggleSpeakerButton;
import se.dalnetro.mymmxtc.incall.InCallToggleTextBackgroundButton;
import se.dalnetro.mymmxtc.ui.Dtmf;

public class InCallActivity extends BaseActivity {
    /**
     * Links the remote and capture SurfaceViews to the media library; its listener hands the
     * rendering window and the preview surface to the Core.
     */
    private AndroidVideoWindowImpl androidVideoImpl = null;
    /**
     * Set only once the rendering surface is ready, so it stays null until then; onResume and
     * onPause cast it to GLSurfaceView to resume and pause rendering.
     */
    private SurfaceView videoView = null; // Used to render the remote party Video
    /**
     * Guards the watcher setup in onResume so each sent-text EditText gets its listeners once; a
     * second set of watchers would send every edit twice.
     */
    private boolean isSendTextViewSetUp = false;
    // Set while the views are refilled from the core's buffers, whose text was already sent.
    private boolean isCopyingTextBuffers = false;
    /**
     * Buttons of the current call layout; setupButtons refills it, and the activity forwards
     * onCreate and onResume to each entry.
     */
    private List<InCallButton> buttonList = new ArrayList<InCallButton>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This activity needs to show even if the screen is off or locked
        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // Flags are added only when the keyguard blocks input; together they dismiss the keyguard,
        // let the window appear above the lock screen and turn the display on.
        if (km.inKeyguardRestrictedInputMode()) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        setContentView(R.layout.incall_activity);

        View.OnClickListener hangupListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hangup();
            }
        };
        findViewById(R.id.btn_incall_hangup).setOnClickListener(hangupListener);

        View btnToggleOptions = findViewById(R.id.btn_incall_toggle_options);
        if (btnToggleOptions != null) {
            btnToggleOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While the DTMF dialer is open the toggle acts as back: onBackPressed hides
                    // the dialer and also closes the options popup.
                    if (Core.getInstance().isCallDtmfActive()) {
                        // Check if it should close the dialogpad
                        onBackPressed();
                    }
                    else {
                        // Open/Close the Menu/popup with options
                        getCore().setIsShowingCallOptions(!getCore().isShowingCallOptions());
                        updateToggleOptionsButton();
                    }
                }
            });
        }

        updateToggleOptionsButton();

        // Assigns the inherited listener field; these callbacks are how the Core reports the end
        // of the call, incoming text and a re-negotiation to this screen.
        listener = new CoreEventListener() {
            @Override
            public void onCallClosed() {
                // callClosed touches views, so it is posted to the Core's UI handler instead of
                // running on the thread that delivered the callback.
                Core.getInstance().getUiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        callClosed();
                    }
                });
            }

            @Override
            public void onReceivedSafeText(String chattext, int lastmid) {
                // The chat text and message id arguments are not used; updateReceivedText rereads
                // the whole received buffer from the Core and posts its own view update.
                updateReceivedText();
            }

            @Override
            public void onReceivedText(String chattext) {
                updateReceivedText();
            }

            @Override
            public void onReInvite() {
                // After a re-invite the negotiated media may differ, so views and buttons are
                // rebuilt; setupButtons only calls onCreate, so onResume is called here to finish
                // each new button.
                Core.getInstance().getUiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        setupTextAndVideoViews(true);
                        setupButtons();
                        for (InCallButton b : buttonList) {
                            b.onResume(InCallActivity.this);
                        }
                    }
                });
            }
        };

        // By default, activate the front facing camera
        if (!getCore().isStreamsInitialized()) {
            setFrontFacingCameraActive();
        }
        // Called on every creation, even when the streams were already set up; only the camera
        // choice above depends on that flag.
        initStreams();

        // Set up the Video methods
        SurfaceView videoSurface = (SurfaceView) findViewById(R.id.video_surface);
        SurfaceView captureSurface = (SurfaceView) findViewById(R.id.video_capture_surface);

        // The local capture surface is drawn above the remote video surface so the preview stays
        // visible over it.
        videoSurface.setZOrderOnTop(false);
        captureSurface.setZOrderOnTop(true);

        androidVideoImpl = new AndroidVideoWindowImpl(videoSurface, captureSurface);
        androidVideoImpl.setListener(new AndroidVideoWindowImpl.VideoWindowListener() {
            @Override
            public void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface) {
                // The rendering window goes to the Core, and the surface is kept in videoView for
                // the GL pause and resume calls.
                getCore().setVideoWindow(vw);
                videoView = surface;
            }

            @Override
            public void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw) {
            }

            @Override
            public void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface) {
                getCore().setVideoPreviewWindow(surface);
                // For a video call this is where the media streams start, once the Core has a
                // preview surface for the camera.
                getCore().startMediaStreams();
            }

            @Override
            public void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw) {
            }
        });
        androidVideoImpl.init();

        // Start the media streams here if not using video, otherwise they are
        // started when the preview surface is ready
        if (!getCore().isCallUsingVideo()) {
            getCore().startMediaStreams();
        }

        // Shows the camera preview or the no-webcam image according to the camera mute state
        // before the buttons are built.
        updatePreviewView();
        updateReceivedText();

        // Each key sends its character as DTMF on touch down; the star and block keys send "*" and
        // "#".
        addDialerNumberKey(R.id.btn_ui_dialer_0, "0");
        addDialerNumberKey(R.id.btn_ui_dialer_1, "1");
        addDialerNumberKey(R.id.btn_ui_dialer_2, "2");
        addDialerNumberKey(R.id.btn_ui_dialer_3, "3");
        addDialerNumberKey(R.id.btn_ui_dialer_4, "4");
        addDialerNumberKey(R.id.btn_ui_dialer_5, "5");
        addDialerNumberKey(R.id.btn_ui_dialer_6, "6");
        addDialerNumberKey(R.id.btn_ui_dialer_7, "7");
        addDialerNumberKey(R.id.btn_ui_dialer_8, "8");
        addDialerNumberKey(R.id.btn_ui_dialer_9, "9");
        addDialerNumberKey(R.id.btn_ui_dialer_star, "*");
        addDialerNumberKey(R.id.btn_ui_dialer_block, "#");

        final Core core = getCore();
        // These Core flags mark that a call screen is in front; onPause clears the
        // inside-call-view flag again.
        core.setIsComingFromCall(true);
        core.setIsInsideCallView(true);

        Settings settings = Core.getInstance().getSettings();

        TextView receivedTextView = (TextView) findViewById(R.id.edit_incall_received_text);
        receivedTextView.setTextColor(settings.getReceivedTextColor());
        // Scale with current zoom level
        receivedTextView.setTextSize(settings.getTextSize(settings.getReceivedTextSize()));

        TextView sentTextView = (TextView) findViewById(R.id.edit_incall_sent_text);
        sentTextView.setTextColor(settings.getSentTextColor());
        // Scale with current zoom level
        sentTextView.setTextSize(settings.getTextSize(settings.getSentTextSize()));

        // Solid backgrounds from the settings go on the overlay text views only when the layout
        // has a separate no-video text container or the call has no video; otherwise they keep the
        // layout's own background over the video.
        if (findViewById(R.id.incall_text_view_no_video) != null || !Core.getInstance().isVideoAvailable()) {
            receivedTextView.setBackgroundColor(settings.getReceivedBackgroundColor());
            sentTextView.setBackgroundColor(settings.getSentBackgroundColor());
        }

        if (findViewById(R.id.incall_text_view_no_video) != null) {
            TextView noVideoReceivedTextView = (TextView) findViewById(R.id.edit_incall_received_text_no_video);
            noVideoReceivedTextView.setTextColor(settings.getReceivedTextColor());
            noVideoReceivedTextView.setBackgroundColor(settings.getReceivedBackgroundColor());
            // Scale with current zoom level
            noVideoReceivedTextView.setTextSize(settings.getTextSize(settings.getReceivedTextSize()));

            TextView noVideoSentTextView = (TextView) findViewById(R.id.edit_incall_sent_text_no_video);
            noVideoSentTextView.setTextColor(settings.getSentTextColor());
            noVideoSentTextView.setBackgroundColor(settings.getSentBackgroundColor());
            // Scale with current zoom level
            noVideoSentTextView.setTextSize(settings.getTextSize(settings.getSentTextSize()));
        }

        final View activityRootView = findViewById(R.id.video_view);
        // Runs on each layout pass and shows or hides the bottom menu depending on how much of the
        // root height the video view has lost, which is how the soft keyboard is detected.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Check the visibility of the bottom menu/keyboard
                int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                // On a phone in landscape with the bottom menu already hidden, the difference is
                // forced to 1000 so the menu stays hidden until the expand button shows it,
                // whatever the keyboard does.
                if (Core.getInstance().isLandscape() && !Core.getInstance().isTablet()
                    && findViewById(R.id.incall_bottom_menu).getVisibility() != View.VISIBLE) {
                    heightDiff = 1000;
                }
                // Example: a root of 1920 px with the video view at 1200 px gives 720, above the
                // 100 px threshold, so the menu is hidden and the options popup closed; a
                // difference of 60 px shows the menu again.
                if (heightDiff > 100) {
                    // if more than 100 pixels, its probably a keyboard...
                    findViewById(R.id.incall_bottom_menu).setVisibility(View.GONE);
                    getCore().setIsShowingCallOptions(false);
                    updateToggleOptionsButton();
                }
                else {
                    findViewById(R.id.incall_bottom_menu).setVisibility(View.VISIBLE);
                }
            }
        });

        // Set the rotation for the remote and local view
        int rotation = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        // Tablets may have a landscape natural orientation, so the rotation is translated
        // differently: such a tablet held in landscape maps ROTATION_180 to 180 and anything else
        // to 0, while one not held in landscape maps ROTATION_270 to 270 and anything else to 90.
        if (core.isTablet()) {
            boolean isOrientationLandscape = isDeviceDefaultOrientationLandscape();
            if (core.isLandscape() && isOrientationLandscape) {
                core.setDeviceRotation(rotation == Surface.ROTATION_180 ? 180 : 0);
            }
            else {
                if (isOrientationLandscape) {
                    core.setDeviceRotation(rotation == Surface.ROTATION_270 ? 270 : 90);
                }
                else {
                    // Portrait-natural tablets pass the display rotation through as degrees; a
                    // value outside the four constants leaves the Core rotation unchanged.
                    switch (rotation) {
                    case Surface.ROTATION_0:
                        core.setDeviceRotation(0);
                        break;
                    case Surface.ROTATION_90:
                        core.setDeviceRotation(90);
                        break;
                    case Surface.ROTATION_180:
                        core.setDeviceRotation(180);
                        break;
                    case Surface.ROTATION_270:
                        core.setDeviceRotation(270);
                        break;
                    }
                }
            }
        }
        else {
            // Phones use 90 or 270 in landscape and 0 or 180 in portrait; for example ROTATION_90
            // gives 90 in landscape and 0 in portrait.
            if (core.isLandscape()) {
                core.setDeviceRotation(rotation == Surface.ROTATION_270 ? 270 : 90);
            }
            else {
                core.setDeviceRotation(rotation == Surface.ROTATION_180 ? 180 : 0);
            }
        }
        // Called after the rotation is stored, so the Core's call update sees the new angle.
        core.updateCall();

        // Buttons are built last, after the Core flags and the views above are in place.
        setupButtons();
    }

    /**
     * Combines the display rotation with the current configuration: an unrotated or 180-degree
     * display showing landscape, or a 90- or 270-degree display showing portrait, means the
     * natural orientation is landscape. Example: rotation 90 with a portrait configuration returns
     * true.
     */
    private boolean isDeviceDefaultOrientationLandscape() {
        WindowManager windowManager = ((WindowManager) getSystemService(WINDOW_SERVICE));
        Configuration config = getResources().getConfiguration();
        int rotation = windowManager.getDefaultDisplay().getRotation();
        return ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
                && config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
                        && config.orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    /**
     * The empty click listener makes the view clickable so it keeps its pressed feedback; the tone
     * itself is sent from the touch listener on ACTION_DOWN, so it goes out on press rather than
     * on release.
     */
    private void addDialerNumberKey(int id, final String character) {
        View view = findViewById(id);
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // NOP
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    getCore().sendDtmf(character);
                }
                return false; // Do not consume event, the button will manage
                              // this
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back on the call screen: the floating call video ends.
        stopService(new Intent(this, InCallService.class));

        // If the call ended while the screen was away, the activity closes instead of rebuilding
        // its views.
        if (Core.getInstance().isCallNull()) {
            finish();
        }
        else {
            // A resume before the rendering surface was ready skips the GL call, as videoView is
            // still null.
            if (videoView != null) {
                ((GLSurfaceView) videoView).onResume();
            }

            // Setup Text and Video Views
            setupTextAndVideoViews(true);

            // The watchers are attached on the first resume only, so each edit is sent once.
            if (!isSendTextViewSetUp) {
                // The flag is set first so later resumes skip this block; the no-video sent view
                // gets watchers only when the layout contains it.
                isSendTextViewSetUp = true;
                EditText noVideoSentTextView = (EditText) findViewById(R.id.edit_incall_sent_text_no_video);
                EditText sentTextView = (EditText) findViewById(R.id.edit_incall_sent_text);

                if (findViewById(R.id.incall_text_view_no_video) != null) {
                    setupSendTextView(noVideoSentTextView);
                }
                setupSendTextView(sentTextView);
            }

            // Toggle the top menu on
            View topMenu = findViewById(R.id.incall_top_menu);
            if (topMenu != null) {
                topMenu.setVisibility(View.VISIBLE);
            }

            // Resize the layout for the keyboard and keep the keyboard hidden
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            // Each button refreshes its state; the list is the one built by the last setupButtons
            // call.
            for (InCallButton b : buttonList) {
                b.onResume(this);
            }

            // On phones in landscape the bottom menu starts collapsed; the expand and collapse
            // buttons swap visibility with each other and toggle the menu, matching the forced
            // hiding in the layout listener.
            if (Core.getInstance().isLandscape() && !Core.getInstance().isTablet()) {
                findViewById(R.id.btn_incall_landscape_collapse).setVisibility(View.GONE);
                findViewById(R.id.incall_bottom_menu).setVisibility(View.GONE);
                findViewById(R.id.btn_incall_landscape_expand).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        findViewById(R.id.incall_bottom_menu).setVisibility(View.VISIBLE);
                        findViewById(R.id.btn_incall_landscape_collapse).setVisibility(View.VISIBLE);
                        findViewById(R.id.btn_incall_landscape_expand).setVisibility(View.GONE);
                    }
                });

                findViewById(R.id.btn_incall_landscape_collapse).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        findViewById(R.id.incall_bottom_menu).setVisibility(View.GONE);
                        findViewById(R.id.btn_incall_landscape_collapse).setVisibility(View.GONE);
                        findViewById(R.id.btn_incall_landscape_expand).setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }

    /**
     * Attaches cursor and send logic to one sent-text EditText. Every edit is forwarded to the
     * Core as it happens, and the cursor is pushed to the end on focus, on each key and after each
     * change, keeping edits at the end of what was already sent.
     */
    public void setupSendTextView(final EditText textView) {
        textView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                EditText edittext = (EditText) v;
                edittext.setSelection(edittext.getText().length());
            }
        });

        textView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Always force the cursor to be on the end of the text
                textView.setSelection(textView.getText().length());
                // Returning false leaves the key to the EditText, which still inserts or deletes
                // the character.
                return false;
            }
        });

        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Skipped while copyTextFromBuffers refills the view, since that text is already
                // held by the Core.
                if (s == null || isCopyingTextBuffers) {
                    return;
                }

                // Worked examples: typing "a" after "hi" gives start 2, before 0, count 1, so the
                // substring 2 to 3, "a", is sent; replacing one character with one gives a change
                // of 0 and sends the empty range start+1 to start+1; deleting one or several
                // characters sends a single backspace character.
                int lengthChange = count - before;

                if (lengthChange >= 0) {
                    String changedText = s.subSequence(start + before, start + count).toString();
                    getCore().sendText(changedText, 0);
                }
                else {
                    if (lengthChange < 0) {
                        getCore().sendText("\b", 0);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Always force the cursor to be on the end of the text
                textView.setSelection(textView.getText().length());
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cleared on every pause so the Core knows the call view is no longer in front.
        getCore().setIsInsideCallView(false);

        if (videoView != null) {
            ((GLSurfaceView) videoView).onPause();
        }
        // The call goes on while its screen is left: its video floats over the other screens.
        if (!isFinishing()) {
            startService(new Intent(this, InCallService.class));
        }
    }

    /**
     * Never calls the superclass, so the back key never leaves the call screen; it only closes the
     * DTMF dialer if open and the options popup, then updates the toggle icon.
     */
    @Override
    public void onBackPressed() {
        if (getCore().isCallDtmfActive()) {
            // The dialer's menu is hidden along with the view, and the Core flag is cleared so the
            // toggle button goes back to opening options.
            final Dtmf dialer = (Dtmf) findViewById(R.id.dialer_incall_dtmf);
            dialer.hideMenu();
            dialer.setVisibility(View.GONE);
            getCore().setIsCallDtmfActive(false);
        }

        getCore().setIsShowingCallOptions(false);
        updateToggleOptionsButton();
    }

    /**
     * Video shows only when it is available, agreed and in use. Text needs to be available and
     * agreed; with video showing, the Core's text setting picks the layout, and without it the
     * no-video container or the overlay with background is used.
     */
    public void setupTextAndVideoViews(boolean copyTextBuffers) {
        final Core core = getCore();

        Log.d("myMMXtc", "Available v=" + core.isVideoAvailable() + ", " + "a=" + core.isAudioAvailable() + ", " + "t="
                + core.isTextAvailable() + ", " + "Agreed v=" + core.isVideoAgreed() + ", " + "a=" + core.isAudioAgreed()
                + ", " + "t=" + core.isTextAgreed() + ", " + "CallUsing "

                + "v=" + core.isCallUsingVideo() + ", " + "a=" + core.isCallUsingAudio() + ", " + "t="
                + core.isCallUsingText());

        boolean hasNoVideoTextView = findViewById(R.id.incall_text_view_no_video) != null;

        // Video
        if (core.isVideoAvailable() && core.isVideoAgreed() && core.isCallUsingVideo()) {
            // VIDEO visible and ON
            showVideo();
        }
        else {
            // VIDEO disabled
            hideVideo();
        }

        // Text
        if (core.isTextAvailable() && core.isTextAgreed()) {
            if (core.isVideoAvailable() && core.isVideoAgreed() && core.isCallUsingVideo()) {
                // Setting 0 shows the overlay text without its background image (on layouts with a
                // no-video container it hides that container and shows the overlay, leaving the
                // background alone), 1 shows the overlay with the background, 2 hides all text
                // views; any other value leaves text visibility as it was.
                switch (core.getTextSetting()) {
                case 0:
                    if (hasNoVideoTextView) {
                        hideTabletFullscreenTextView();
                        showTextView();
                    }
                    else {
                        showTextView();
                        hideTextBackground();
                    }
                    break;
                case 1:
                    showTextView();
                    showTextBackground();
                    break;
                case 2:
                    if (hasNoVideoTextView) {
                        hideTabletFullscreenTextView();
                    }
                    hideTextView();
                    hideTextBackground();
                    break;
                }
            }
            else if (hasNoVideoTextView) {
                // Without video, layouts with a separate no-video container use it full screen
                // instead of the overlay; other layouts show the overlay with its background.
                showTabletFullscreenTextView();
                hideTextView();
                hideTextBackground();
            }
            else {
                showTextView();
                showTextBackground();
            }
        }
        else {
            if (hasNoVideoTextView) {
                hideTabletFullscreenTextView();
            }
            hideTextView();
            hideTextBackground();
        }

        // onResume and the re-invite handler pass true, so the views are refilled whenever they
        // are rebuilt.
        if (copyTextBuffers) {
            copyTextFromBuffers();
        }
    }

    /**
     * Rebuilds the call buttons from the available media. The seven branches test distinct
     * combinations of the text, audio and video flags, so at most one adds buttons, and with none
     * of the three available the list stays empty. Each button gets a fixed slot id, and slot
     * order differs between tablets and phones and, on tablets with video, between landscape and
     * portrait.
     */
    public void setupButtons() {
        final Core core = getCore();

        // Clear, so the buttons can be rebuilt when the call changes
        buttonList.clear();

        // Text only accept
        if (core.isTextAvailable() && !core.isAudioAvailable() && !core.isVideoAvailable()) {
            // No buttons, looks bad
            buttonList.add(new InCallDtmfButton(R.id.btn_incall_number_1));
        }

        // Video only accept
        if (!core.isTextAvailable() && !core.isAudioAvailable() && core.isVideoAvailable()) {
            buttonList.add(new InCallToggleMuteVideoButton(R.id.btn_incall_number_1));
            buttonList.add(new InCallSwitchCameraButton(R.id.btn_incall_number_2));
            buttonList.add(new InCallDtmfButton(R.id.btn_incall_number_3));
        }

        // Audio only accept
        if (!core.isTextAvailable() && core.isAudioAvailable() && !core.isVideoAvailable()) {
            // Tablets get no speaker toggle; phones add it in every branch that has audio.
            if (core.isTablet()) {
                buttonList.add(new InCallDtmfButton(R.id.btn_incall_number_1));
                buttonList.add(new InCallMuteMicButton(R.id.btn_incall_number_2));
            }
            else {
                buttonList.add(new InCallMuteMicButton(R.id.btn_incall_number_1));
                buttonList.add(new InCallToggleSpeakerButton(R.id.btn_incall_number_2));
                buttonList.add(new InCallDtmfButton(R.id.btn_incall_number_3));
            }
        }

        // Audio + Text accept
        if (core.isTextAvailable() && core.isAudioAvailable() && !core.isVideoAvailable()) {
            if (core.isTablet()) {
                buttonList.add(new InCallDtmfButton(R.id.btn_incall_number_1));
                buttonList.add(new InCallMuteMicButton(R.id.btn_incall_number_2));
            }
            else {
                buttonList.add(new InCallMuteMicButton(R.id.btn_incall_number_1));
                buttonList.add(new InCallToggleSpeakerButton(R.id.btn_incall_number_2));
                buttonList.add(new InCallDtmfButton(R.id.btn_incall_number_3));
            }
        }

        // Text + Video accept
        if (core.isTextAvailable() && !core.isAudioAvailable() && core.isVideoAvailable()) {
            // Slots 6 and 7 are used here, leaving slots 3 to 5 without a button.
            buttonList.add(new InCallDtmfButton(R.id.btn_incall_number_1));
            buttonList.add(new InCallToggleMuteVideoButton(R.id.btn_incall_number_2));
            buttonList.add(new InCallToggleTextBackgroundButton(R.id.btn_incall_number_6));
            buttonList.add(new InCallSwitchCameraButton(R.id.btn_incall_number_7));
        }

        // Video + Audio accept
        if (!core.isTextAvailable() && core.isAudioAvailable() && core.isVideoAvailable()) {
            if (core.isTablet()) {
                buttonList.add(new InCallMuteMicButton(R.id.btn_incall_number_1));
                if (core.isLandscape()) {
                    buttonList.add(new InCallToggleMuteVideoButton(R.id.btn_incall_number_2));
                    buttonList.add(new InCallDtmfButton(R.id.btn_incall_number_3));
                }
                else {
                    buttonList.add(new InCallDtmfButton(R.id.btn_incall_number_2));
                    buttonList.add(new InCallToggleMuteVideoButton(R.id.btn_incall_number_3));
                }
                buttonList.add(new InCallSwitchCameraButton(R.id.btn_incall_number_4));
            }
            else {
                buttonList.add(new InCallMuteMicButton(R.id.btn_incall_number_1));
                buttonList.add(new InCallToggleSpeakerButton(R.id.btn_incall_number_2));
                buttonList.add(new InCallDtmfButton(R.id.btn_incall_number_3));
                buttonList.add(new InCallSwitchCameraButton(R.id.btn_incall_number_4));
                buttonList.add(new InCallToggleMuteVideoButton(R.id.btn_incall_number_5));
            }
        }

        // Audio + Text + Video accept
        if (core.isTextAvailable() && core.isAudioAvailable() && core.isVideoAvailable()) {
            if (core.isTablet()) {
                buttonList.add(new InCallMuteMicButton(R.id.btn_incall_number_1));
                if (core.isLandscape()) {
                    buttonList.add(new InCallToggleMuteVideoButton(R.id.btn_incall_number_2));
                    buttonList.add(new InCallDtmfButton(R.id.btn_incall_number_3));
                }
                else {
                    buttonList.add(new InCallDtmfButton(R.id.btn_incall_number_2));
                    buttonList.add(new InCallToggleMuteVideoButton(R.id.btn_incall_number_3));
                }
                buttonList.add(new InCallSwitchCameraButton(R.id.btn_incall_number_4));
                buttonList.add(new InCallToggleTextBackgroundButton(R.id.btn_incall_number_5));
            }
            else {
                buttonList.add(new InCallMuteMicButton(R.id.btn_incall_number_1));
                buttonList.add(new InCallToggleSpeakerButton(R.id.btn_incall_number_2));
                buttonList.add(new InCallDtmfButton(R.id.btn_incall_number_3));
                buttonList.add(new InCallSwitchCameraButton(R.id.btn_incall_number_4));
                buttonList.add(new InCallToggleMuteVideoButton(R.id.btn_incall_number_5));
                buttonList.add(new InCallToggleTextBackgroundButton(R.id.btn_incall_number_6));
            }
        }

        // Initiate buttons
        for (InCallButton b : buttonList) {
            // Only onCreate is called here; onResume comes separately from onResume and the
            // re-invite handler.
            b.onCreate(this);
        }
    }

    /**
     * The remote video is always shown; the camera preview and the no-webcam image are exclusive,
     * chosen by the Core's camera mute flag.
     */
    private void showVideo() {
        View videoView = findViewById(R.id.video_surface);
        View videoCaptureView = findViewById(R.id.video_capture_surface);
        View previewView = findViewById(R.id.image_incall_nowebcam_preview);

        videoView.setVisibility(View.VISIBLE);
        videoCaptureView.setVisibility(getCore().isCameraMuted() ? View.GONE : View.VISIBLE);
        previewView.setVisibility(!getCore().isCameraMuted() ? View.GONE : View.VISIBLE);
    }

    private void hideVideo() {
        View videoView = findViewById(R.id.video_surface);
        View videoCaptureView = findViewById(R.id.video_capture_surface);
        View previewView = findViewById(R.id.image_incall_nowebcam_preview);

        videoView.setVisibility(View.GONE);
        videoCaptureView.setVisibility(View.GONE);
        previewView.setVisibility(View.GONE);
    }

    /**
     * Used only when the layout contains the no-video text container; callers check that first,
     * since findViewById returns null for views the layout lacks.
     */
    private void showTabletFullscreenTextView() {
        EditText noVideoSentTextView = (EditText) findViewById(R.id.edit_incall_sent_text_no_video);
        EditText noVideoReceivedTextView = (EditText) findViewById(R.id.edit_incall_received_text_no_video);
        noVideoSentTextView.setVisibility(View.VISIBLE);
        noVideoReceivedTextView.setVisibility(View.VISIBLE);
        findViewById(R.id.incall_text_view_no_video).setVisibility(View.VISIBLE);
    }

    private void hideTabletFullscreenTextView() {
        EditText noVideoSentTextView = (EditText) findViewById(R.id.edit_incall_sent_text_no_video);
        EditText noVideoReceivedTextView = (EditText) findViewById(R.id.edit_incall_received_text_no_video);
        noVideoSentTextView.setVisibility(View.GONE);
        noVideoReceivedTextView.setVisibility(View.GONE);
        findViewById(R.id.incall_text_view_no_video).setVisibility(View.GONE);
    }

    private void showTextView() {
        EditText sentTextView = (EditText) findViewById(R.id.edit_incall_sent_text);
        EditText receivedTextView = (EditText) findViewById(R.id.edit_incall_received_text);
        sentTextView.setVisibility(View.VISIBLE);
        receivedTextView.setVisibility(View.VISIBLE);
        findViewById(R.id.incall_text_view).setVisibility(View.VISIBLE);
    }

    private void hideTextView() {
        EditText sentTextView = (EditText) findViewById(R.id.edit_incall_sent_text);
        EditText receivedTextView = (EditText) findViewById(R.id.edit_incall_received_text);
        sentTextView.setVisibility(View.GONE);
        receivedTextView.setVisibility(View.GONE);
        findViewById(R.id.incall_text_view).setVisibility(View.GONE);
    }

    private void showTextBackground() {
        findViewById(R.id.image_incall_textbackground).setVisibility(View.VISIBLE);
    }

    private void hideTextBackground() {
        findViewById(R.id.image_incall_textbackground).setVisibility(View.GONE);
    }

    /**
     * Only the sent views carry watchers, so only their setText calls are wrapped in
     * isCopyingTextBuffers; without it the whole sent buffer would go out again as new text. The
     * no-video views are skipped when the layout lacks them.
     */
    private void copyTextFromBuffers() {
        EditText sentTextView = (EditText) findViewById(R.id.edit_incall_sent_text);
        EditText receivedTextView = (EditText) findViewById(R.id.edit_incall_received_text);

        EditText noVideoSentTextView = (EditText) findViewById(R.id.edit_incall_sent_text_no_video);
        EditText noVideoReceivedTextView = (EditText) findViewById(R.id.edit_incall_received_text_no_video);

        // Reinitate buffers
        isCopyingTextBuffers = true;
        sentTextView.setText(getCore().getCurrentSentChat());
        if (noVideoSentTextView != null) {
            noVideoSentTextView.setText(getCore().getCurrentSentChat());
        }
        isCopyingTextBuffers = false;

        receivedTextView.setText(getCore().getCurrentReceivedChat());
        if (noVideoReceivedTextView != null) {
            noVideoReceivedTextView.setText(getCore().getCurrentReceivedChat());
        }
    }

    /**
     * While the dialer is visible the options popup is closed and, in landscape, the top menu
     * hidden to make room; when the dialer is hidden the top menu returns and the options flag is
     * cleared.
     */
    public void updateDtmfDialer() {
        final Dtmf dialer = (Dtmf) findViewById(R.id.dialer_incall_dtmf);
        dialer.hideMenu();
        dialer.setVisibility(getCore().isCallDtmfActive() ? View.VISIBLE : View.GONE);

        // Options Menu
        if (dialer.getVisibility() == View.VISIBLE) {
            View optionsMenu = findViewById(R.id.incall_options_menu);
            if (optionsMenu != null) {
                optionsMenu.setVisibility(View.GONE);
                Core.getInstance().setIsShowingCallOptions(false);
            }
            if (getCore().isLandscape()) {
                View topMenu = findViewById(R.id.incall_top_menu);
                if (topMenu != null) {
                    topMenu.setVisibility(View.GONE);
                }
            }
        }
        else {
            getCore().setIsShowingCallOptions(false);
            View topMenu = findViewById(R.id.incall_top_menu);
            if (topMenu != null) {
                topMenu.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Layouts without an options menu skip this; otherwise the menu's visibility and the toggle
     * icon, collapse when open and expand when closed, both follow the Core flag.
     */
    public void updateToggleOptionsButton() {
        View optionsMenu = findViewById(R.id.incall_options_menu);
        if (optionsMenu != null) {
            optionsMenu.setVisibility(getCore().isShowingCallOptions() ? View.VISIBLE : View.GONE);
            ImageButton toggleOptionsButton = (ImageButton) findViewById(R.id.btn_incall_toggle_options);
            toggleOptionsButton.setImageResource(getCore().isShowingCallOptions() ? R.drawable.incall_button_collapse : R.drawable.incall_button_expand);
        }
    }

    /**
     * Chooses the overlay received view if visible, otherwise the no-video one when the layout has
     * it, and redraws it with the whole received buffer. The update is posted to the view, so
     * setText runs on the view's thread even when a Core callback calls this.
     */
    public void updateReceivedText() {
        final EditText receiveTextView;
        if (findViewById(R.id.edit_incall_received_text).getVisibility() == View.VISIBLE) {
            receiveTextView = (EditText) findViewById(R.id.edit_incall_received_text);
        }
        else if (findViewById(R.id.incall_text_view_no_video) != null) {
            receiveTextView = (EditText) findViewById(R.id.edit_incall_received_text_no_video);
        }
        else {
            receiveTextView = null;
        }

        if (receiveTextView != null && receiveTextView.getVisibility() == View.VISIBLE) {
            receiveTextView.post(new Runnable() {
                @Override
                public void run() {
                    receiveTextView.setCursorVisible(false);
                    String text = getCore().getCurrentReceivedChat();
                    receiveTextView.setText(text);
                    // Empty text is skipped, since the selection index length minus one would be
                    // -1; for "hello" the selection is set at 4.
                    if (text.length() > 0) {
                        receiveTextView.setSelection(receiveTextView.getText().toString().length() - 1);
                    }
                }
            });
        }
    }

    /**
     * Only for the local side: without video in use, both the preview surface and the no-webcam
     * image are hidden.
     */
    public void updatePreviewView() {
        if (getCore().isCallUsingVideo()) {
            boolean muted = getCore().isCameraMuted();

            findViewById(R.id.image_incall_nowebcam_preview).setVisibility(muted ? View.VISIBLE : View.GONE);
            findViewById(R.id.video_capture_surface).setVisibility(!muted ? View.VISIBLE : View.GONE);
        }
        else {
            findViewById(R.id.image_incall_nowebcam_preview).setVisibility(View.GONE);
            findViewById(R.id.video_capture_surface).setVisibility(View.GONE);
        }
    }

    /**
     * Picks the first camera, in retrieval order, whose id differs from the current one; with a
     * single camera nothing changes.
     */
    public void switchCamera() {
        int currentCamera = getCore().getCameraDeviceId();
        AndroidCameraConfiguration.AndroidCamera[] cameras = AndroidCameraConfiguration.retrieveCameras();
        // Switch to the first camera that is not the current one
        for (AndroidCameraConfiguration.AndroidCamera camera : cameras) {
            if (camera.id != currentCamera) {
                getCore().setCameraDevice(camera.id);
                break;
            }
        }
    }

    /**
     * Uses the first front-facing camera and falls back to id 0 when none is found; a return of 0
     * from setCameraDevice is only logged.
     */
    public void setFrontFacingCameraActive() {
        AndroidCameraConfiguration.AndroidCamera[] cameras = AndroidCameraConfiguration.retrieveCameras();
        int cameraToUse = 0;
        for (AndroidCameraConfiguration.AndroidCamera camera : cameras) {
            if (camera.frontFacing) {
                cameraToUse = camera.id;
                break;
            }
        }

        if (Core.getInstance().setCameraDevice(cameraToUse) == 0) {
            Log.d("myMMXTc", "unable to set video device");
        }
    }

    public void initStreams() {
        getCore().initOutgoingStream();
    }

    /**
     * Speaker off, a message fetch started and the call terminated before finish; because finish
     * runs before onPause, isFinishing is true there and the floating service is not started.
     */
    public void hangup() {
        getCore().enableSpeaker(false);
        new GetMessagesAsyncTask().execute();
        getCore().terminateCall();
        finish();
    }

    /**
     * This is only called when the call is being terminated
     */
    public void callClosed() {
        // Unlike hangup it does not terminate the call itself; it disables the sent-text views so
        // no more text is typed, starts the message fetch, stops the floating service and closes
        // the screen.
        Log.d("myMMXTc", "-- call closed");

        // Text views
        findViewById(R.id.edit_incall_sent_text).setEnabled(false);
        if (findViewById(R.id.incall_text_view_no_video) != null) {
            findViewById(R.id.edit_incall_sent_text_no_video).setEnabled(false);
        }

        getCore().enableSpeaker(false);
        new GetMessagesAsyncTask().execute();
        stopService(new Intent(this, InCallService.class));
        finish();
    }
}
