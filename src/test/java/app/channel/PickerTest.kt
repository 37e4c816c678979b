/*
 * Plays the Dart side of the picker channel under Robolectric. Each test starts a pick, reads the
 * intent or permission request the activity issued, feeds a result back through the shadow
 * activity and checks the reply list. Replies are read with getNow, because results delivered
 * through receiveResult answer them at once.
 */
package app.channel

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import java.io.File
import java.util.concurrent.CompletableFuture
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import picker.*
import picker.PickerApi.GeneralOptions
import picker.PickerApi.ImageOptions
import picker.PickerApi.SourceCamera
import picker.PickerApi.SourceSpec
import picker.PickerApi.SourceType
import picker.PickerApi.VideoOptions

class PickerTest : DartSide() {
    /**
     * Arguments go in the order source, video options, general options; photo picker use is always
     * off here.
     */
    private fun pick(type: SourceType, camera: SourceCamera? = null, allowMultiple: Boolean = false) =
        send("picker.pickVideo", SourceSpec(type, camera), VideoOptions(), GeneralOptions(allowMultiple, false))

    /** Answers the started pick with a video: the started intent and the text of the file that the reply names. */
    private fun answer(reply: CompletableFuture<Any?>): Pair<Intent, String> {
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        // The text written here is what the copied file must contain.
        val video = File(activity.filesDir, "clip.mp4").apply { writeText("video") }
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, Intent().setData(Uri.fromFile(video)))
        // The reply is [[path]], so head is taken twice.
        return started to File(head(head(reply.getNow(null))) as String).readText()
    }

    @Test fun picksFromGallery() {
        val (intent, text) = answer(pick(SourceType.GALLERY))
        assertEquals(listOf(Intent.ACTION_GET_CONTENT, "video/*", "video"), listOf(intent.action, intent.type, text))
    }

    @Test fun recordsWithCamera() {
        // With the permission already granted, no request is made and the camera starts at once.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        val (intent, text) = answer(pick(SourceType.CAMERA, SourceCamera.FRONT))
        // FRONT is expected as camera-facing extra 1.
        assertEquals(listOf(MediaStore.ACTION_VIDEO_CAPTURE, 1, "video"),
            listOf(intent.action, intent.getIntExtra("android.intent.extras.CAMERA_FACING", -1), text))
    }

    @Test fun cameraDeniedIsAnError() {
        val reply = pick(SourceType.CAMERA)
        assertEquals(2355, shadowOf(activity).lastRequestedPermission.requestCode)
        // -1 is PackageManager.PERMISSION_DENIED.
        activity.onRequestPermissionsResult(2355, arrayOf(Manifest.permission.CAMERA), intArrayOf(-1))
        assertEquals("camera_access_denied", head(reply.getNow(null)))
    }

    @Test fun refusals() {
        // A multiple pick is refused, with this message as the second reply entry.
        assertEquals("Multi-video selection is not implemented", (pick(SourceType.GALLERY, allowMultiple = true).getNow(null) as List<*>)[1])
        val first = pick(SourceType.GALLERY)
        // The first pick still holds the slot, so a second pick is refused.
        assertEquals("already_active", head(pick(SourceType.GALLERY).getNow(null)))
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // Cancelling answers the first pick with an empty path list.
        assertEquals(listOf(listOf<String>()), first.getNow(null))
        controller.destroy()
        // After destroy the plugin has no delegate.
        assertEquals("no_activity", head(pick(SourceType.GALLERY).getNow(null)))
    }

    @Test fun resizesLargerImage() {
        val delegate = (target("picker.pickVideo") as PickerPlugin).getActiveDelegate()!!
        val image = File(activity.cacheDir, "large.png")
        // A 400 by 200 image checked against maxWidth 100 scales by 0.25 to 100 by 50.
        image.outputStream().use { Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val reply = CompletableFuture<Any?>()
        delegate.setPendingCall(ImageOptions(100.0, null, 80), null, VideoReplyCallback(ArrayList()) { reply.complete(it) })
        // Uses the same handler that activity results use, but given the image path directly.
        ChannelHandler(1, delegate).onPathResolved(image.path)
        val resized = BitmapFactory.decodeFile(head(head(reply.getNow(null))) as String)
        // The test also expects the source file to be gone after resizing.
        assertEquals(listOf(100, 50, false), listOf(resized.width, resized.height, image.exists()))
    }
}
