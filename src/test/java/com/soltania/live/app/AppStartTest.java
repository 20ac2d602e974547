/*
 * Launches the app's main activity through AppHost, with or without permissions granted, and
 * checks the first screens. These are the permission help flow, the stream source stored in
 * preferences, and the settings pickers applied to the native streamer. The help and support
 * screens are checked too. AppHost.run takes semicolon-separated steps such as click:id and
 * type:id=text. The tests then inspect Robolectric shadows, preferences and logs.
 */
package com.soltania.live.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.soltania.avlib.VideoBitrate;
import com.soltania.avlib.core.NativeCalls;
import com.soltania.live.R;
import com.soltania.live.activity.HelpBroadcastActivity;
import com.soltania.live.activity.SupportActivity;
import com.soltania.live.data.Prefs;
import com.soltania.live.data.Settings;
import com.soltania.live.data.StreamSource;
import com.soltania.live.fragment.CamStreamFragment;
import com.soltania.live.fragment.PermissionHelpFragment;
import com.soltania.live.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import androidx.fragment.app.FragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final AppHost host = new AppHost();

    /**
     * The fragment in the activity's container; the cast assumes the launched activity is a
     * FragmentActivity.
     */
    private Object shownFragment(Activity activity) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void withoutPermissionsHelpAsksAndADenialShowsTheAlert() throws Exception {
        Activity activity = host.launch(false);
        // Without the permissions, the help fragment is shown instead of a camera screen.
        assertTrue(shownFragment(activity) instanceof PermissionHelpFragment);

        host.run("click:allow");
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // containsAll allows extra permissions in the request; only these four are required.
        assertTrue(Arrays.asList(asked).containsAll(Arrays.asList(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)));

        // Denies every requested permission. The answer uses the last request's code, so the
        // activity matches it to its request.
        int[] denied = new int[asked.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked, denied);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        // The help fragment stays in place behind the alert.
        assertTrue(shownFragment(activity) instanceof PermissionHelpFragment);
    }

    @Test
    public void grantedShowsTheStoredSourceAndSwitchingIsRemembered() throws Exception {
        Activity activity = host.launch(true);
        assertTrue(shownFragment(activity) instanceof CamStreamFragment);
        assertNotNull(activity.findViewById(R.id.broadcast_name));

        host.run("click:frontal");
        // The choice is stored as the enum ordinal; the default of -1 makes a missing value fail
        // the check.
        assertEquals(StreamSource.FRONT_CAM.ordinal(), Prefs.getInt("PREF_STREAM_SOURCE", -1));
        assertTrue(shownFragment(activity) instanceof CamStreamFragment);
    }

    @Test
    public void settingsPickersChangeTheStreamerAndOpenHelpAndSupport() throws Exception {
        Activity activity = host.launch(true);
        host.run("click:settings_button;click:video_bitrate");
        // The bitrate picker opens as a popup, so its list is found through the application's
        // latest popup window.
        ListView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.list);
        // Clicks the position of B2048K in the same list that Settings supplies, so the index
        // follows any reordering.
        shadowOf(list).performItemClick(Settings.getVideoBitrates().indexOf(VideoBitrate.B2048K));
        assertEquals(VideoBitrate.B2048K.toString(), ((TextView) activity.findViewById(R.id.video_bitrate_view)).getText().toString());
        // Checks that the picked value reached the native side, not only the label.
        assertEquals(VideoBitrate.B2048K.get(), NativeCalls.getVideoBitrate());

        host.run("click:save_video");
        // A default of true means the check passes only if the click stored false.
        assertFalse(Prefs.getBoolean("PREFS_SAVE_VIDEO", true));

        host.run("click:enable_help_container");
        assertEquals(HelpBroadcastActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        host.run("click:support_help_container");
        // peek is used here because getNextStartedActivity above already consumed the help
        // activity.
        assertEquals(SupportActivity.class.getName(), shadowOf(activity).peekNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void supportIgnoresEmptyFeedbackAndSendsText() throws Exception {
        host.launch(true);
        host.run("click:support_help_container;open");
        host.run("click:send");
        // Empty feedback sends nothing: there is no ACTION_FEEDBACK entry under the Answers log
        // tag and no toast.
        assertTrue(ShadowLog.getLogsForTag("Answers").stream().noneMatch(l -> l.msg.contains("ACTION_FEEDBACK")));
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        host.run("type:suggestions=More filters please;click:send");
        assertTrue(ShadowLog.getLogsForTag("Answers").stream().anyMatch(l -> l.msg.contains("ACTION_FEEDBACK {feedback=More filters please}")));
        // The field is emptied after a successful send.
        assertEquals("", ((EditText) host.view("suggestions")).getText().toString());
    }

    @Test
    public void helpLinkOpensTheLiveDashboard() throws Exception {
        host.launch(true);
        host.run("click:enable_help_container;open;click:link_container");
        Intent view = shadowOf(host.activity).getNextStartedActivity();
        // The help link is opened as a view intent to the live dashboard page.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.youtube.com/live_dashboard", view.getDataString());
    }
}
