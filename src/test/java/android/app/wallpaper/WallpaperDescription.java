package android.app.wallpaper;

/**
 * Robolectric 4.18.1's ShadowWallpaperManager names this Android 16 class in some methods; it is
 * not in the SDK 35 android-all jar, so WallpaperManager fails to load without it. Empty: only
 * Android 16 code uses it.
 */
public final class WallpaperDescription {
}
