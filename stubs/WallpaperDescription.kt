// Stand-in for a class of the host, not of this app: Robolectric 4.18.1's ShadowWallpaperManager
// names android.app.wallpaper.WallpaperDescription (SDK 36), which the SDK 35 android-all lacks,
// so WallpaperManager fails to load under Robolectric without it. Nothing here creates or uses one.
package android.app.wallpaper

/**
 * This class has no members, unlike the platform's WallpaperDescription, which is a Parcelable
 * made through its Builder.
 */
class WallpaperDescription
