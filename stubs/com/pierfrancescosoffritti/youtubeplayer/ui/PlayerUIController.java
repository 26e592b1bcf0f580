// Stand-in for com.pierfrancescosoffritti.youtubeplayer.ui.PlayerUIController: the player view's
// controls settings.
package com.pierfrancescosoffritti.youtubeplayer.ui;

public class PlayerUIController {
    private boolean fullscreenButtonShown = true;

    /**
     * Only stores the flag read back by isFullscreenButtonShown; no button is shown or hidden
     * here, unlike the library, where this changes the player's on-screen controls.
     */
    public void showFullscreenButton(boolean show) {
        fullscreenButtonShown = show;
    }

    public boolean isFullscreenButtonShown() {
        return fullscreenButtonShown;
    }
}
