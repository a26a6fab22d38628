package com.mivero.bridge;

/**
 * Holds the callbacks through which an ad reports to the host app.
 */
public final class Banner {
    private Banner() {}

    public interface BannerListener {
        void onShow();

        void onRewarded();

        void onFinishSuccess();

        void onFinishError(int errorCode);
    }
}
