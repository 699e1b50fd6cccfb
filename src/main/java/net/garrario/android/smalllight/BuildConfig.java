package net.garrario.android.smalllight;

public final class BuildConfig {

    public static final boolean DEBUG = false;

}
