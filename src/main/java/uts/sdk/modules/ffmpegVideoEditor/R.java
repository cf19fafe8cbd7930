package uts.sdk.modules.ffmpegVideoEditor;

public final class R {
    private R() {}
}
