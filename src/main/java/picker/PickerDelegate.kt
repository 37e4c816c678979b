/*
 * Drives a video pick through the activity. setPendingCall claims the single slot, the gallery or
 * camera intent runs, and a result ends the call through finish, which empties the slot. Picked
 * content is copied into the cache directory before its path is answered. ImageResizer scales
 * images to the bounds in ImageOptions.
 */
package picker

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import app.channel.ChannelHandler
import java.io.File

/** Runs one pick at a time for [activity] and answers its callback. */
class PickerDelegate(@JvmField val activity: Activity) {
    fun interface PathListener {
        fun onPathResolved(path: String)
    }

    class ActivityPermissions(@JvmField val activity: Activity)

    class PendingCall(
        @JvmField val imageOptions: PickerApi.ImageOptions?,
        @JvmField val videoOptions: PickerApi.VideoOptions?,
        @JvmField val callback: VideoReplyCallback
    )

    @JvmField val permissionManager: ActivityPermissions? = ActivityPermissions(activity)
    @JvmField val pendingLock = Any()
    @JvmField var pendingCall: PendingCall? = null
    @JvmField val resizer = ImageResizer(activity.cacheDir)

    /** 1 rear, 2 front. */
    @JvmField var cameraFacing = 1

    /** False while another call is pending. */
    fun setPendingCall(imageOptions: PickerApi.ImageOptions?, videoOptions: PickerApi.VideoOptions?, callback: VideoReplyCallback) =
        synchronized(pendingLock) {
            (pendingCall == null).also { if (it) pendingCall = PendingCall(imageOptions, videoOptions, callback) }
        }

    /**
     * A null path answers an empty list, which is what a cancelled pick returns.
     */
    fun finishWithPath(path: String?) = finish { it.success(listOfNotNull(path)) }

    private fun finish(answer: (VideoReplyCallback) -> Unit) {
        // The call is taken and cleared under the lock but answered outside it, so a second finish
        // finds nothing and does nothing.
        synchronized(pendingLock) { pendingCall.also { pendingCall = null } }?.let { answer(it.callback) }
    }

    /**
     * cameraFacing 2 becomes extra value 1 and anything else becomes 0; the result comes back
     * under request code 2353.
     */
    fun launchVideoCamera() = activity.startActivityForResult(
        Intent(MediaStore.ACTION_VIDEO_CAPTURE).putExtra("android.intent.extras.CAMERA_FACING", if (cameraFacing == 2) 1 else 0), 2353)

    /** Gallery (2352) and camera (2353) results: the picked video is copied into the cache. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != 2352 && requestCode != 2353) return
        val uri = data?.data
        // A cancelled result or one with no data ends the call with no path; otherwise the path of
        // the cached copy goes on.
        if (resultCode != Activity.RESULT_OK || uri == null) finishWithPath(null) else ChannelHandler(1, this).onPathResolved(copyToCache(uri))
    }

    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
        if (requestCode != 2355) return
        // An empty grantResults counts as denied, because firstOrNull then returns null.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) launchVideoCamera()
        else finish { it.error(PickerApi.PickerError("camera_access_denied", "The user did not allow camera access.")) }
    }

    private fun copyToCache(uri: Uri): String {
        // The file name ends with _ and the source's last path segment, and createTempFile keeps
        // the name unique.
        val file = File.createTempFile("picked", "_" + uri.lastPathSegment, activity.cacheDir)
        // The !! throws when the resolver gives no stream.
        activity.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        return file.path
    }

    companion object {
        fun reportAlreadyActive(callback: VideoReplyCallback) =
            callback.error(PickerApi.PickerError("already_active", "Image picker is already active"))
    }
}

object PermissionUtils {
    /**
     * Returns false when the manifest requests no permissions at all, since the array is then
     * null.
     */
    fun declaresCameraPermission(activity: Activity) = activity.packageManager
        .getPackageInfo(activity.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
        ?.contains(Manifest.permission.CAMERA) == true
}

/** Scales images down into new files in [folder]. */
class ImageResizer(private val folder: File) {
    /** A new file when the image is larger than the bounds, else [path]. */
    fun resizeIfNeeded(path: String, maxWidth: Double?, maxHeight: Double?, quality: Int): String? {
        val image = BitmapFactory.decodeFile(path) ?: return path
        // Example: a 400 by 200 image with maxWidth 100 and no maxHeight gives min(1.0, 0.25,
        // huge) = 0.25; a missing bound never limits the scale.
        val scale = minOf(1.0, (maxWidth ?: Double.MAX_VALUE) / image.width, (maxHeight ?: Double.MAX_VALUE) / image.height)
        // An image already inside both bounds keeps its path and is not rewritten.
        if (scale == 1.0) return path
        val scaled = Bitmap.createScaledBitmap(image, (image.width * scale).toInt(), (image.height * scale).toInt(), true)
        val file = File.createTempFile("scaled", ".jpg", folder)
        file.outputStream().use { scaled.compress(Bitmap.CompressFormat.JPEG, quality, it) }
        return file.path
    }
}
