// Stand-in for a class of Android 16 (API 36) that the host's ShadowWallpaperManager names in its
// method signatures. Robolectric 4.18.1 on API 35 cannot load that shadow, and so no
// WallpaperManager, without it; nothing here uses it.
package android.app.wallpaper;

public final class WallpaperDescription {
}
