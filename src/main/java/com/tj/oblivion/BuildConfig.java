package com.tj.oblivion;

/**
 * Per-title build configuration.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;

    public static final String APPLICATION_ID = "com.tj.fallout";
    public static final String VERSION_NAME = "0.1.1";
    public static final int VERSION_CODE = 10;
    public static final String BUILD_TYPE = "release";
    public static final String GAME_NAME = "Fallout: New Vegas";
    public static final String LAUNCHER_TITLE = "Fallout Recompiled";
    /** known-good game .exe hashes, comma separated */
    public static final String GAME_SHA = "d068f394521a67c6e74fe572f59bd1be71e855f3,6c5dcb6173c8509272f83bacfb5b11b664e00012";
    public static final String GAME_EXE = "FalloutNV.exe";
    public static final String GAME_ESM = "FalloutNV.esm";
    public static final String GAME_INI = "FalloutPrefs.ini";
    public static final String GAME_INI_DIR = "FalloutNV";
    public static final String GAME_DLLS = "d3dx9_38.dll,binkw32.dll,libvorbis.dll,libvorbisfile.dll";
    public static final boolean DUAL = false;
}
