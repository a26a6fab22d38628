/*
 * Plays an audio ad from the URL in the ad bundle, shows a companion banner in a popup window,
 * fires tracking URLs at playback milestones and tells a listener how the ad ended. The
 * constructor maps the position to a gravity, requests audio focus, registers a volume observer,
 * builds the banner window and the muted-volume warning popup, then starts async preparation in
 * Show. onPrepared starts playback and a 100 ms CountDownTimer. Each tick fires quartile tracking
 * and counts how much was heard with sound on. Completion, player errors and the close button all
 * lead to finishWithSuccess, which picks the callback, dismisses both windows and releases
 * resources through onDestroy, while the host forwards onPause and onResume.
 */
package com.mivero.bridge;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;

import java.util.ArrayList;

/**
 * A plain object, not an Android component, that registers itself as the media player, audio focus
 * and volume listener, so all of those callbacks arrive on this instance.
 */
public final class BannerActivity implements
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        AudioManager.OnAudioFocusChangeListener,
        OnAudioVolumeChangedListener {

    private final static String TAG = Log.makeTag("BannerActivity");

    /**
     * Ad bundle read for the keys url, mime_type, banners, media_tracking_events and
     * impression_tracking_urls; initAudioAdLayout may write a patched banners list back into it.
     */
    private Bundle mAd;
    private BannerView mAudioAdBanner;
    private MediaPlayer mAudioPlayer;

    private AudioManager mAudioManager;
    private AudioVolumeObserver mAudioVolumeObserver;

    /**
     * Receives onShow from onPrepared, plus onRewarded and then one of onFinishError or
     * onFinishSuccess on each finishWithSuccess call.
     */
    private Banner.BannerListener mListener; // Reference to the App Code
    private FrameLayout.LayoutParams mWrapContentCenteredLayoutParam;

    private FrameLayout frameLayout;
    private Button closeBtn;
    private PopupWindow mPopupWindow;
    /**
     * True from the start of Show until finishWithSuccess runs.
     */
    public boolean mActive;
    /**
     * Zero means no error was recorded; finishWithSuccess treats a positive value as an error and
     * turns zero into -1.
     */
    private int mErrorCode;
    /**
     * Requested banner sizes in order of preference; sizes[0] is read unconditionally as the
     * default, so the array must not be empty.
     */
    public PlayOnManager.maxAdSize[] sizes;
    /**
     * Banner width and height in dp, set by hasBannerSize and used for the window's pixel size,
     * the background drawable name and the progress bar width.
     */
    private int width = 0;
    private int height = 0;
    private ProgressBar mProgressBar;
    /**
     * Gravity for the banner window; it stays 0 for any position not handled in the constructor's
     * switch.
     */
    private int mPosition;
    /**
     * May be null; every tracking call in the timer checks it before reading a list.
     */
    Bundle mediaTracks;
    ArrayList<String> impression;

    /**
     * When false, Show hides the banner window and onPrepared never shows it, but audio still
     * plays.
     */
    private boolean isCompanionEnabled;

    /**
     * Warning window shown while the music stream volume is zero, built by ShowPoPup and toggled
     * by checkVolume.
     */
    private PopupWindow popUp;
    private FrameLayout popUpFrameLayout;
    /**
     * Updated by checkVolume and read at each milestone to decide whether that stretch counts as
     * heard.
     */
    private boolean isVolumeOn = false;
    private boolean isPopupEnabled = false;
    /**
     * Grows by 25 for each internal milestone reached while isVolumeOn is true, up to 125 over
     * five milestones; finishWithSuccess rewards at 50 or more.
     */
    private int soundPercentProceed = 0;

    public BannerActivity(Bundle ad, PlayOnManager.maxAdSize[] adSizes, PlayOnManager.adPosition position,
                          boolean isCompanionEnabled,
                          boolean isPopEnabled,
                          Banner.BannerListener listener) {
        sizes = adSizes;
        // Converts the ad position into window gravity; Centered combines CENTER_HORIZONTAL with
        // CENTER, which already centers on both axes.
        switch (position){
            case TopLeft:
                mPosition = Gravity.START | Gravity.TOP;
                break;
            case Centered:
                mPosition = Gravity.CENTER_HORIZONTAL | Gravity.CENTER;
                break;
            case TopRight:
                mPosition = Gravity.END | Gravity.TOP;
                break;
            case TopCenter:
                mPosition = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                break;
            case BottomLeft:
                mPosition = Gravity.START | Gravity.BOTTOM;
                break;
            case BottomRight:
                mPosition = Gravity.END | Gravity.BOTTOM;
                break;
            case BottomCenter:
                mPosition = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                break;
        }

        mAd = ad;
        // Either value may be null; mediaTracks is checked at each use, while impression is handed
        // directly to Ad.trackUrls in onPrepared.
        mediaTracks = ad.getBundle("media_tracking_events");
        impression = ad.getStringArrayList("impression_tracking_urls");
        this.isCompanionEnabled = isCompanionEnabled;
        isPopupEnabled = isPopEnabled;
        mListener = listener; // Communicate events back to the app code
        // Order matters here. ShowPoPup must build popUp before Show runs, because Show's
        // checkVolume reads it. initLayout must create the banner window and close button, because
        // Show hides them when the companion is disabled. If initLayout rejects the MIME type, the
        // listener is told about the error from inside this constructor and the ad ends there.
        initAudioManager(); // Prepare the audio manager
        initLayout(); // Initialize the ad layout
        // mPopupWindow is still null only when initLayout returned early after reporting the MIME
        // error.
        if (mPopupWindow == null) return;
        ShowPoPup();
        Show();
    }

    // Starts preparing the audio player and shows the volume popup if the sound is muted
    protected void Show() {
        // Set before the player is created, so it stays true even if setup fails and
        // finishWithError clears it again.
        mActive = true;

        String mediaUrl = mAd.getString("url");

        // Prepare the audio player
        if (mAudioPlayer == null) {
            try {
                // Created only once; prepareAsync returns at once and the outcome arrives later in
                // onPrepared or onError.
                mAudioPlayer = new MediaPlayer();
                mAudioPlayer.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build());
                mAudioPlayer.setOnCompletionListener(this);
                mAudioPlayer.setOnErrorListener(this);
                mAudioPlayer.setOnPreparedListener(this);
                mAudioPlayer.setDataSource(mediaUrl);
                mAudioPlayer.prepareAsync();
            } catch (Exception e) {
                Log.e(TAG, e, "MediaPlayer.setDataSource() exception");
                // Returning here skips both the companion hiding and the first volume check,
                // because the ad has already been finished and released.
                finishWithError(8008);
                return;
            }
        }

        // The window is dismissed and made untouchable even though it has not been shown yet;
        // onPrepared checks the same flag before showing it.
        if(!isCompanionEnabled){
            frameLayout.setVisibility(View.GONE);
            closeBtn.setVisibility(View.GONE);
            mPopupWindow.dismiss();
            mPopupWindow.setTouchable(false);
            mPopupWindow.update();
        }

        // Reads the music volume once, so a muted device shows the warning right away; later
        // changes arrive through onAudioVolumeChanged.
        AudioManager audio = (AudioManager) PlayOnManager.getInstance().getActivity().getSystemService(Context.AUDIO_SERVICE);
        int streamVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

        checkVolume(streamVolume);
    }

    // Prepares the audio manager, requests audio focus and registers a volume observer
    private void initAudioManager() {
        // Change volume button controls music volume
        PlayOnManager.getInstance().getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Get application's audio manager
        mAudioManager = (AudioManager) PlayOnManager.getInstance().getActivity().getSystemService(Context.AUDIO_SERVICE);

        // Register for volume button change events
        if (mAudioVolumeObserver == null) {
            // Created once and reused, but registered for the music stream on every call.
            mAudioVolumeObserver = new AudioVolumeObserver(PlayOnManager.getInstance().getContext());
        }
        mAudioVolumeObserver.register(AudioManager.STREAM_MUSIC, this);

        // API 26 and later need an AudioFocusRequest; the returned grant result is ignored, and
        // onAudioFocusChange does nothing, so focus changes never pause playback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioFocusRequest focusRequest =
                    new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                            .setAudioAttributes(new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_GAME)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                    .build())
                            .setAcceptsDelayedFocusGain(true)
                            .setOnAudioFocusChangeListener(this)
                            .build();

            mAudioManager.requestAudioFocus(focusRequest);
        } else {
            // Pre-API 26 form of the same transient focus request on the music stream.
            mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
    }

    /**
     * Fixes the banner size through hasBannerSize, and if no offered banner matches, it appends an
     * entry of the first requested size with a fixed image URL. Example: sizes [Width320Height50]
     * with only a 300x50 offer adds a 320 by 50 entry, so the banners list the view reads contains
     * the chosen size. Then it creates the BannerView and adds it centered in the given layout.
     */
    private void initAudioAdLayout(FrameLayout audioLayout) {
        // Check that the hinted banner sizes are part of the
        // offered ad sizes (thus present in the ad).
        ArrayList<Bundle> offeredSizes = mAd.getParcelableArrayList("banners");
        if (!hasBannerSize(offeredSizes)) {
            // Ignore optional sizes, just use the first one
            offeredSizes = (offeredSizes == null) ? (new ArrayList<Bundle>()) : offeredSizes;
            Bundle fakeBanner = new Bundle();
            final String AWIZZ_PNG = "https://delivery-cdn-cf.adswizz.com/demo/aw_320x50_1_ad_d6d48279-914c-46e3-a74b-91fb3cdc10c1.png";
            // For a first size outside the two cases, the appended bundle stays empty.
            switch (sizes[0]) {
                case Width300Height50:
                    fakeBanner.putString("url", AWIZZ_PNG);
                    fakeBanner.putInt("width", 300);
                    fakeBanner.putInt("height", 50);
                    break;
                case Width320Height50:
                    fakeBanner.putString("url", AWIZZ_PNG);
                    fakeBanner.putInt("width", 320);
                    fakeBanner.putInt("height", 50);
                    break;
            }
            offeredSizes.add(fakeBanner);
            mAd.putParcelableArrayList("banners", offeredSizes);
        }

        // The view is sized in dp before showAd gets the ad, which now holds the possibly patched
        // banners list.
        mAudioAdBanner = new BannerView(PlayOnManager.getInstance().getContext());
        mAudioAdBanner.setBannerSize(this.width, this.height);
        mAudioAdBanner.showAd(mAd);
        audioLayout.addView(mAudioAdBanner, mWrapContentCenteredLayoutParam);
    }

    /**
     * Builds the banner window content: a transparent frame holding the audio banner, a close
     * button and a progress bar. Only audio MIME types are accepted; any other type, or none,
     * reports error 8009 and returns before mPopupWindow is assigned.
     */
    private void initLayout() {
        // Layout params for the centered banner view
        mWrapContentCenteredLayoutParam = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);

        //main frame layout with transparent background
        frameLayout = new FrameLayout(PlayOnManager.getInstance().getContext());
        frameLayout.setBackground(new ColorDrawable(Color.TRANSPARENT));
        int flags = PlayOnManager.getInstance().getActivity().getWindow().getAttributes().flags;
        frameLayout.setSystemUiVisibility(flags);
        frameLayout.setVisibility(View.VISIBLE);

        // Both the missing-type branch and the unsupported-type branch use code 8009.
        String mimeType = mAd.getString("mime_type");
        if (mimeType == null) {
            Log.e(TAG, "MIME type not set");
            finishWithError(8009);
            return;
        }

        if (mimeType.startsWith("audio")) {
            // Runs before the pixel sizes below, because hasBannerSize inside it sets width and
            // height.
            initAudioAdLayout(frameLayout);
        } else {
            Log.e(TAG, "Unsupported MIME type: " + mimeType);
            finishWithError(8009);
            return;
        }

        // width and height are in dp, while PopupWindow takes pixels.
        int widthPx = (int)PluginUtils.convertDpToPixel(this.width);
        int heightPx = (int)PluginUtils.convertDpToPixel(this.height);

        //Banner window to hold the banner frame layout
        mPopupWindow = new PopupWindow(
                frameLayout,
                widthPx,
                heightPx
        );

        mPopupWindow.getContentView().setSystemUiVisibility(PlayOnManager.getInstance().getActivity().getWindow().getAttributes().flags);
        PluginUtils.setPopUpWindowLayoutType(mPopupWindow, WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL);
        // Looks up a drawable named from the chosen size, for example banner_320_50 for 320 by 50,
        // in the host app's package and uses it as the window background.
        int id = PlayOnManager.getInstance().getActivity().getResources().getIdentifier("banner_" + this.width + "_" + this.height, "drawable", PlayOnManager.getInstance().getActivity().getPackageName());
        Drawable image = PlayOnManager.getInstance().getActivity().getResources().getDrawable(id);
        mPopupWindow.setBackgroundDrawable(image);
        mPopupWindow.setTouchable(true);
        mPopupWindow.update();

        // set close button on banner
        closeBtn = new Button(PlayOnManager.getInstance().getContext());
        closeBtn.setPadding(0, 0, 0, 0);
        closeBtn.setBackgroundColor(Color.TRANSPARENT);
        closeBtn.setText("\u00d7");
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithSuccess();
            }
        });
        float scale = DisplayUtil.getDeviceDensityPixelScale(PlayOnManager.getInstance().getActivity());
        // A 32 dp square placed at the end edge of the banner frame.
        int xButtonDpSize32 = DisplayUtil.densityPixelsToPixels(scale, 32);
        FrameLayout.LayoutParams xButtonParams = new FrameLayout.LayoutParams(
                xButtonDpSize32,
                xButtonDpSize32,
                Gravity.END);
        frameLayout.addView(closeBtn, xButtonParams);

        //progressBar
        FrameLayout.LayoutParams progBarParams = new FrameLayout.LayoutParams(
                DisplayUtil.densityPixelsToPixels(scale, this.width),
                DisplayUtil.densityPixelsToPixels(scale, 2),
                Gravity.TOP);
        mProgressBar = new ProgressBar(
                PlayOnManager.getInstance().getContext(),
                null,
                android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setBackgroundColor(Color.YELLOW);
        frameLayout.addView(mProgressBar,progBarParams);
    }

    /**
     * Builds the warning popup but does not show it; checkVolume decides when it appears. Its
     * invisible 64 dp close button at the right dismisses only this popup, and the ad keeps
     * playing.
     */
    public void ShowPoPup(){
        popUpFrameLayout = new FrameLayout(PlayOnManager.getInstance().getContext());
        popUpFrameLayout.setBackground(new ColorDrawable(Color.TRANSPARENT));
        int flags = PlayOnManager.getInstance().getActivity().getWindow().getAttributes().flags;
        popUpFrameLayout.setSystemUiVisibility(flags);
        popUpFrameLayout.setVisibility(View.VISIBLE);

        ImageView popupImageView = new ImageView(PlayOnManager.getInstance().getContext());
        popupImageView.setImageDrawable(PlayOnManager.getInstance().getSettings().getPopUpImage());
        Button closePopButton = new Button(PlayOnManager.getInstance().getActivity());
        closePopButton.setPadding(0, 0, 0, 0);
        closePopButton.setText("");
        closePopButton.setBackground(new ColorDrawable(Color.TRANSPARENT));
        closePopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popUp.dismiss();
            }
        });
        float scale = DisplayUtil.getDeviceDensityPixelScale(PlayOnManager.getInstance().getActivity());
        int xButtonDpSize64 = DisplayUtil.densityPixelsToPixels(scale, 64);
        FrameLayout.LayoutParams closePopButtonParams = new FrameLayout.LayoutParams(
                xButtonDpSize64,
                xButtonDpSize64,
                Gravity.RIGHT);

        popUpFrameLayout.addView(closePopButton, closePopButtonParams);
        // Added after the close button, so the FrameLayout draws the image above it.
        popUpFrameLayout.addView(popupImageView);

        // Without a popup image in the config the warning window is empty.
        Drawable popupImage = PlayOnManager.getInstance().getSettings().getPopUpImage();
        int w = popupImage == null ? 0 : DisplayUtil.densityPixelsToPixels(scale, popupImage.getMinimumWidth());
        int h = popupImage == null ? 0 : DisplayUtil.densityPixelsToPixels(scale, popupImage.getMinimumHeight());
        // The window size comes from the image's minimum width and height passed through
        // densityPixelsToPixels.
        popUp = new PopupWindow(
                popUpFrameLayout,
                w,
                h
        );
        popUp.getContentView().setSystemUiVisibility(PlayOnManager.getInstance().getActivity().getWindow().getAttributes().flags);
        PluginUtils.setPopUpWindowLayoutType(popUp, WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL);
        popUp.setTouchable(true);
    }

    /**
     * A volume of zero or less marks the sound as off and shows the warning if popups are enabled
     * and it is not already up; any positive volume marks it on and dismisses the warning.
     * isVolumeOn changes even when popups are disabled, so milestone counting still depends on
     * volume.
     */
    private void checkVolume(int streamVolume) {
        if (streamVolume <= 0){
            isVolumeOn = false;
            //show popup window
            if(!popUp.isShowing() &&  isPopupEnabled){
                popUp.showAtLocation(
                        PlayOnManager.getInstance().getActivity().getWindow().getDecorView().getRootView(),
                        Gravity.CENTER,
                        0, 0);
            }
        } else if (streamVolume > 0) {
            isVolumeOn = true;
            //dismiss popup window
            if(popUp.isShowing()) {
                popUp.dismiss();
            }
        }
    }

    // Ensures that one of the requested banner sizes is present in the list
    // of banners proposed in the offered creative.
    //
    // The first requested size is used by default; if a requested size is found
    // in the list, it is stored in 'width' and 'height'.
    private boolean hasBannerSize(@Nullable ArrayList<Bundle> offeredSizes) {
        // The first requested size is the fallback, and it stays when nothing matches.
        this.width = GetWidth(sizes[0]);
        this.height = GetHeight(sizes[0]);
        if (offeredSizes != null && !offeredSizes.isEmpty()) {
            // Requested sizes are tried in preference order against every offer, and the first
            // requested size with any match wins. Example: requested [300x50, 320x50] with offers
            // [320x50, 300x50] picks 300 by 50.
            for (int z = 0; z < sizes.length; z++) {
                for (int i = 0; i < offeredSizes.size(); i++) {
                    if (offeredSizes.get(i) != null
                            && offeredSizes.get(i).getInt("width") == GetWidth(sizes[z])
                            && offeredSizes.get(i).getInt("height") == GetHeight(sizes[z])) {
                        this.height = GetHeight(sizes[z]);
                        this.width = GetWidth(sizes[z]);
                        return true;
                    }
                }
            }
        }
        Log.i(TAG, "NO BANNER SIZE, USING DEFAULT FIRST");
        return false;
    }

    /**
     * Maps a size to its width in dp; any size not listed returns 0.
     */
    public int GetWidth(PlayOnManager.maxAdSize size) {
        int exp = 0;
        switch (size) {
            case Width300Height50:
                exp = 300;
                break;
            case Width320Height50:
                exp = 320;
                break;
        }
        return exp;
    }

    /**
     * Both supported sizes are 50 dp tall; any other returns 0.
     */
    public int GetHeight(PlayOnManager.maxAdSize size) {
        int exp = 0;
        switch (size) {
            case Width300Height50:
            case Width320Height50:
                exp = 50;
                break;
        }
        return exp;
    }

    /**
     * Releases focus, banner view and player, and nulls each one, so a second call skips them. In
     * this class it is reached only from finishWithSuccess; the observer is unregistered but the
     * reference is kept.
     */
    public void onDestroy() {
        if (mAudioManager != null) {
            mAudioManager.abandonAudioFocus(this);
            mAudioManager = null;
        }

        // Release the audio ad
        if (mAudioAdBanner != null) {
            mAudioAdBanner.release();
            mAudioAdBanner = null;
        }

        if (mAudioPlayer != null) {
            mAudioPlayer.release();
            mAudioPlayer = null;
        }

        if (mAudioVolumeObserver != null) {
            mAudioVolumeObserver.unregister();
        }
    }

    /**
     * Records the code and then takes the normal finish path, where the sound-progress check may
     * replace it with 8011.
     */
    public void finishWithError(int errorCode) {
        mErrorCode = errorCode;
        finishWithSuccess();
    }

    /**
     * Example: the close button tapped at 30 percent with sound on has added 25 at internal start
     * and 25 past 25 percent, giving 50, so onRewarded runs, the zero error code becomes -1 and
     * onFinishSuccess follows. Tapped at 10 percent, the count is 25, so the code becomes 8011 and
     * onFinishError(8011) is sent. A code passed to finishWithError is replaced by 8011 whenever
     * the count is below 50.
     */
    public void finishWithSuccess() {
        if (soundPercentProceed < 50) {
            mErrorCode = 8011;
        } else {
            // called rewarded callback if at least 50 percent was played with sound on
            mListener.onRewarded();
        }

        mActive = false;
        if (mErrorCode == 0) {
            mErrorCode = -1;
        }

        if (mErrorCode > 0) {
            mListener.onFinishError(mErrorCode);
        } else {
            mListener.onFinishSuccess();
        }

        // The null checks matter because a MIME failure reaches here from initLayout before either
        // window exists.
        if(mPopupWindow != null) {
            mPopupWindow.dismiss();
            frameLayout.setVisibility(View.GONE);
            mPopupWindow.setTouchable(false);
            mPopupWindow.update();
        }

        if(popUp != null) {
            popUp.dismiss();
            popUpFrameLayout.setVisibility(View.GONE);
            popUp.setTouchable(false);
            popUp.update();
        }

        // Stops further ticks and onFinish before the player is released by onDestroy.
        if (progressTick != null) {
            progressTick.cancel();
        }
        onDestroy();
    }

    /**
     * True while the timer is counting, so onResume restarts it only after onPause has stopped it.
     */
    boolean progressTickEnabled = false;

    CountDownTimer progressTick; //Progress counter every 100ms
    /**
     * Starts playback only if the prepared player is the current one, notifies the listener, then
     * builds and starts the milestone timer. It shows the banner window when the companion is
     * enabled and fires the impression URLs.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        // Start playing
        if (mAudioPlayer == mp) {
            mAudioPlayer.start();
        }

        mListener.onShow();

        mProgressBar.setProgress(0);
        mProgressBar.setMax(100);

        // The timer length is the media duration, while progress inside a tick comes from the
        // player position.
        final int duration = mAudioPlayer.getDuration();
        final int tickInterval = 100;
        // Milestone flags live in this timer object, so cancelling and restarting it in onPause
        // and onResume keeps them and no event repeats.
        progressTick = new CountDownTimer(duration, tickInterval)

        {
            // Two sets of milestones: tracked events with configurable thresholds, and internal
            // events at fixed percents that also count sound-on progress.
            boolean start = false;
            boolean firstQuartile = false;
            boolean midpoint = false;
            boolean thirdQuartile = false;
            boolean complete = false;

            boolean internalStart = false;
            boolean internalFirstQuartile = false;
            boolean internalMidpoint = false;
            boolean internalThirdQuartile = false;

            @Override

            public void onTick(long millisUntilFinished) {

                // This value is the player's position in milliseconds, so time spent paused does
                // not count. Example: a duration of 20000 at position 5000 gives a total of 25.
                long positionMs = mAudioPlayer.getCurrentPosition();
                final int total = (int)(((float)positionMs / (float)duration) * 100.0);
                mProgressBar.setProgress(total);

                // Each tracked event fires once. It fires when the position in ms reaches the
                // absolute setting (seconds times 1000), or when total reaches the relative setting
                // scaled to the milestone's percent. For start, thresholdPercent is always 0, so start
                // fires on the first tick.
                int absoluteMs = PlayOnManager.getInstance().getSettings().getStartAbsolute() * 1000;
                int relative = PlayOnManager.getInstance().getSettings().getStartRelative();
                int thresholdMs = absoluteMs != 0 ? absoluteMs : duration * 0;
                double thresholdPercent = relative / 100.0 * 0;
                if(!start && (positionMs >= thresholdMs || (total >= thresholdPercent))) {
                    //start!
                    Log.i(TAG, "START!");
                    start = true;
                    if(mediaTracks != null)
                        Ad.trackUrls(mediaTracks.getStringArrayList("start"));
                }
                // Needs total above zero after integer truncation. Example: with a duration of
                // 20000, position 199 gives 0.995, truncated to 0, so the first qualifying
                // position is 200 ms.
                if(!internalStart && total > 0) {
                    //start!
                    Log.i(TAG, "INTERNAL START!");
                    internalStart = true;
                    if(mediaTracks != null)
                        Ad.trackInternalUrls(mediaTracks.getStringArrayList("internal-start"));
                    if(isVolumeOn)
                        soundPercentProceed += 25;
                }

                absoluteMs = PlayOnManager.getInstance().getSettings().getFirstQuartileAbsolute() * 1000;
                relative = PlayOnManager.getInstance().getSettings().getFirstQuartileRelative();
                thresholdMs = absoluteMs != 0 ? absoluteMs : duration * 25 / 100;
                // Example: a relative setting of 100 gives thresholdPercent 25. A setting of 0 gives
                // thresholdPercent 0, so the event fires on the first tick.
                thresholdPercent = relative / 100.0 * 25;
                if(!firstQuartile && (positionMs >= thresholdMs || total >= thresholdPercent)) {
                    Log.i(TAG, "firstQuartile! " + total);
                    firstQuartile = true;
                    if(mediaTracks != null)
                        Ad.trackUrls(mediaTracks.getStringArrayList("firstQuartile"));
                }
                // Strictly greater than 25, so exactly 25 percent does not fire it.
                if(!internalFirstQuartile && total > 25) {
                    Log.i(TAG, "INTERNAL FirstQuartile! ");
                    internalFirstQuartile = true;
                    if(mediaTracks != null)
                        Ad.trackInternalUrls(mediaTracks.getStringArrayList("internal-firstQuartile"));
                    if(isVolumeOn)
                        soundPercentProceed += 25;
                }

                absoluteMs = PlayOnManager.getInstance().getSettings().getMidpointAbsolute() * 1000;
                relative = PlayOnManager.getInstance().getSettings().getMidpointRelative();
                // Example: duration 20000 with absolute 0 and relative 100 gives thresholdMs 10000
                // and thresholdPercent 50. An absolute setting of 8 gives 8000 ms, so the position
                // test fires it earlier.
                thresholdMs = absoluteMs != 0 ? absoluteMs : duration * 50 / 100;
                thresholdPercent = relative / 100.0 * 50;
                if(!midpoint && (positionMs >= thresholdMs || total >= thresholdPercent)) {
                    Log.i(TAG, "midpoint! " + total);
                    midpoint = true;
                    if(mediaTracks != null)
                        Ad.trackUrls(mediaTracks.getStringArrayList("midpoint"));
                }
                if(!internalMidpoint && total > 50) {
                    Log.i(TAG, "internalMidpoint!" );
                    internalMidpoint = true;
                    if(mediaTracks != null)
                        Ad.trackInternalUrls(mediaTracks.getStringArrayList("internal-midpoint"));
                    if(isVolumeOn)
                        soundPercentProceed += 25;
                }


                absoluteMs = PlayOnManager.getInstance().getSettings().getThirdQuartileAbsolute() * 1000;
                relative = PlayOnManager.getInstance().getSettings().getThirdQuartileRelative();
                thresholdMs = absoluteMs != 0 ? absoluteMs : duration * 75 / 100;
                thresholdPercent = relative / 100.0 * 75;
                if(!thirdQuartile && (positionMs >= thresholdMs || total >= thresholdPercent)) {
                    Log.i(TAG, "thirdQuartile! " + total);
                    thirdQuartile = true;
                    if(mediaTracks != null)
                        Ad.trackUrls(mediaTracks.getStringArrayList("thirdQuartile"));
                }
                // Internal milestones stop at 75 here; the fifth sound-on step comes from
                // onFinish.
                if(!internalThirdQuartile && total > 75) {
                    Log.i(TAG, "internalThirdQuartile!");
                    internalThirdQuartile = true;
                    if(mediaTracks != null)
                        Ad.trackInternalUrls(mediaTracks.getStringArrayList("internal-thirdQuartile"));
                    if(isVolumeOn)
                        soundPercentProceed += 25;
                }


                absoluteMs = PlayOnManager.getInstance().getSettings().getCompleteAbsolute() * 1000;
                relative = PlayOnManager.getInstance().getSettings().getCompleteRelative();
                // With absolute 0 the position must reach the full duration; with relative 100
                // total must reach 100. If neither happens during ticks, onFinish fires complete.
                thresholdMs = absoluteMs != 0 ? absoluteMs : duration * 100 / 100;
                thresholdPercent = relative / 100.0 * 100;
                if(!complete && (positionMs >= thresholdMs || total >= thresholdPercent)) {
                    Log.i(TAG, "complete! " + total);
                    complete = true;
                    if(mediaTracks != null)
                        Ad.trackUrls(mediaTracks.getStringArrayList("complete"));
                }
            }
            // Runs when the timer runs out, unless finishWithSuccess cancelled it first. It fires
            // complete if no tick did, fires internal-complete, adds the last sound-on step and
            // hides the progress bar.
            @Override
            public void onFinish() {
                if(!complete) {
                    Log.i(TAG, "complete! ");
                    complete = true;
                    if(mediaTracks != null)
                        Ad.trackUrls(mediaTracks.getStringArrayList("complete"));
                }
                Log.i(TAG, "internal-complete!");
                if(mediaTracks != null)
                    Ad.trackUrls(mediaTracks.getStringArrayList("internal-complete"));
                if(isVolumeOn)
                    soundPercentProceed += 25;
                mProgressBar.setVisibility(View.GONE);
            }
        };
        progressTickEnabled = true;
        progressTick.start();

        // The banner window first appears here, after playback has started.
        if(!mPopupWindow.isShowing() && isCompanionEnabled) {
            mPopupWindow.showAtLocation(
                    PlayOnManager.getInstance().getActivity().getWindow().getDecorView().getRootView(),
                    mPosition, 0, 0);
        }
        Ad.trackUrls(impression);
    }

    // Called when there was an error in the playback pipeline
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Inform Ad Manager about this error
        Log.w(TAG, "Media player error: " + what + "/" + extra);
        if (mAd != null) {
            Log.w(TAG, "   URL: " + mAd.getString("url"));
        }
        // Returning true keeps the player from also calling onCompletion, so the finish path does
        // not run a second time.
        finishWithError(8008);
        // Returning true marks the error as handled
        return true;
    }

    // Called when the playback has completed
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Inform Ad Manager that the playback is completed
        finishWithSuccess();
    }

    // Called by the audio volume observer upon volume change
    @Override
    public void onAudioVolumeChanged(int currentVolume, int maxVolume) {
        // Lets volume changes while the ad runs show or dismiss the warning and switch sound-on
        // counting.
        checkVolume(currentVolume);
    }

    /**
     * Left empty, so losing or regaining focus neither pauses nor resumes the ad.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
    }

    /**
     * Does nothing before Show has created the player; the flag check keeps a running timer from
     * being started twice.
     */
    public void onResume() {
        if(mAudioPlayer != null) {
            mAudioPlayer.start();
            // The timer restarts for its full duration, so playback completes before its onFinish
            // (see finishWithSuccess).
            if (progressTick != null && !progressTickEnabled) progressTick.start();
            progressTickEnabled = true;
        }
    }

    /**
     * Pauses playback and stops the timer so no ticks fire while paused; the timer object and its
     * milestone flags are kept for onResume.
     */
    public void onPause() {
        if(mAudioPlayer != null) {
            mAudioPlayer.pause();
            if (progressTick != null) progressTick.cancel();
            progressTickEnabled = false;
        }
    }
}
