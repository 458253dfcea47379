/*
 * Checks NewVersionDownloadDialog against Robolectric's DownloadManager shadow. Showing the dialog
 * enqueues the download and stores its id under the downloadId preference. Edits to the shadow
 * request reach the dialog after a notify on GMDownloadManager.CONTENT_URI. The install button
 * starts a package-install view of the APK's content Uri. The tests also cover a saved id with no
 * matching request, and an empty URL.
 */
package com.game.sdk.reconstract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.game.sdk.reconstract.model.VersionCheckResultEntity;
import com.game.sdk.reconstract.utils.GMDownloadManager;
import com.game.sdk.reconstract.utils.SharedPreferencesUtil;
import com.game.sdk.reconstract.widget.NewVersionDownloadDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DownloadDialogTest {

    private Activity activity;
    private DownloadManager downloadManager;

    @Before
    public void setUp() {
        activity = TestSupport.start("u1", "13800138000");
        // This is the shadowed service, whose requests the tests edit to fake progress.
        downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    private void show(String url) {
        VersionCheckResultEntity entity = new VersionCheckResultEntity();
        entity.downloadUrl = url;
        NewVersionDownloadDialog.getInstance().showDownloadView(activity, true, entity);
        // Idles the main looper so that the dialog is shown, and work it posted has run, before
        // any assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View dialogView(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    /**
     * Fakes a download step with the total fixed at 1000 bytes, so 400 bytes reads as 40%. The
     * notify and the idle let the dialog pick the change up.
     */
    private void progress(long id, int bytes, int status) {
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloadManager).getRequest(id));
        request.setTotalSize(1000);
        request.setBytesSoFar(bytes);
        request.setStatus(status);
        activity.getContentResolver().notifyChange(GMDownloadManager.CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadsWithProgressThenInstalls() {
        // The shadow counts ids from 0, a device from 1: take 0 first, as the device would.
        downloadManager.enqueue(new DownloadManager.Request(Uri.parse("http://localhost/other.apk")));
        show("http://localhost/game-2.0.apk");

        // The dialog saved the id it got, 1, because id 0 was taken above.
        assertEquals(1, SharedPreferencesUtil.getLong("downloadId", 0));
        assertEquals(Uri.parse("http://localhost/game-2.0.apk"), shadowOf(shadowOf(downloadManager).getRequest(1)).getUri());

        progress(1, 400, DownloadManager.STATUS_RUNNING);
        assertEquals("40%", ((TextView) dialogView(R.id.tv_downloading_progress_guaimao)).getText().toString());
        assertEquals(40, ((ProgressBar) dialogView(R.id.pb_downloading_progress_gm)).getProgress());

        progress(1, 1000, DownloadManager.STATUS_SUCCESSFUL);
        // The install button does not appear the moment the download succeeds. It appears after
        // two seconds of looper time, and by then the saved id reads 0.
        assertEquals(View.GONE, dialogView(R.id.iv_download_complete_install).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, dialogView(R.id.iv_download_complete_install).getVisibility());
        assertEquals(0, SharedPreferencesUtil.getLong("downloadId", -1));

        Dialog dialog = ShadowDialog.getLatestDialog();
        dialogView(R.id.iv_download_complete_install).performClick();
        // The click starts the installer view of the APK through a content Uri under the package's
        // gmfileprovider authority, then dismisses the dialog.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals(activity.getPackageName() + ".gmfileprovider", install.getData().getAuthority());
        assertTrue(install.getData().getPath().endsWith("/guaimao/guaimaoNew.apk"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void installOfARemovedDownloadClosesTheDialog() {
        // No request in the shadow has this id. With an id saved, showing the dialog puts up the
        // install button at once.
        SharedPreferencesUtil.saveLong("downloadId", 7);
        show("http://localhost/game-2.0.apk");
        assertEquals(View.VISIBLE, dialogView(R.id.iv_download_complete_install).getVisibility());

        Dialog dialog = ShadowDialog.getLatestDialog();
        dialogView(R.id.iv_download_complete_install).performClick();
        // Installing that unknown download starts nothing but still closes the dialog.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void emptyUrlOpensTheDialogAndDownloadsNothing() {
        show("");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, shadowOf(downloadManager).getRequestCount());
    }
}
