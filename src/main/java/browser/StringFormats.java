package browser;

import app.ralbedor.UrlLaunchHandler;

import channel.Messenger;

/**
 * The launcher's five calls, one channel each, in the order of UrlLaunchHandler's cases.
 */
public final class StringFormats {
    public static final String[] CHANNELS = {"app.ralbedor.UrlLauncher.canLaunch", "app.ralbedor.UrlLauncher.launch",
            "app.ralbedor.UrlLauncher.openInApp", "app.ralbedor.UrlLauncher.checkSupport", "app.ralbedor.UrlLauncher.close"};

    /** Registers a handler per call for the launcher, or clears them all when it is null. */
    public static void setUp(Messenger messenger, UrlLauncher launcher) {
        for (int caseIndex = 0; caseIndex < CHANNELS.length; caseIndex++) {
            messenger.setMessageHandler(CHANNELS[caseIndex], launcher == null ? null : new UrlLaunchHandler(launcher, caseIndex));
        }
    }
}
