/*
 * The start of the app on this machine: Robolectric hosts it as the phone. It sets up the phone
 * (Phone), launches StreamActivity as a launcher does, runs the user's steps, saves a screenshot and
 * prints the texts the screen shows. Run it as the README says (stubs/run.sh mvn -q test -Dtest=AppHost ...).
 *   -Dpermissions=granted|denied  -Dsteps="click:<id>;type:<id>=<text>;wait:<ms>;pick;allow;open;back;recreate;shot:<png>"
 */
package com.soltania.live.host;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.projection.MediaProjectionManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.soltania.live.activity.StreamActivity;
import com.soltania.live.data.ScreenStreamerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    public Activity activity;
    /** The app's screen streaming service, run by the system when the app starts or binds it. */
    public final ServiceController<ScreenStreamerService> screenService = Robolectric.buildService(ScreenStreamerService.class);
    private ActivityController<? extends Activity> controller;
    /**
     * serviceStarts gives each start command its id, from 1; the first start also creates the
     * service.
     */
    private int frames, serviceStarts;
    private Bitmap frame;

    @Test
    public void start() throws Exception {
        // Any value but "denied", including none, grants the permissions.
        launch(!"denied".equals(System.getProperty("permissions")));
        // A shot always ends the run; an empty steps property leaves an empty first step that only
        // idles.
        run(System.getProperty("steps", "") + ";shot:" + System.getProperty("shot", "target/screen.png"));
        printScreen();
    }

    /** Sets up the phone and launches StreamActivity as the launcher does. */
    public Activity launch(boolean permissionsGranted) {
        Phone.setUp(permissionsGranted);
        Application app = RuntimeEnvironment.getApplication();
        // Binding hands out the binder of screenService, so binds and start commands reach one
        // service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScreenStreamerService.class),
                screenService.get().onBind(null));
        return relaunch();
    }

    private Activity relaunch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.soltania.live", StreamActivity.class.getName());
        // setup takes the activity through create, start and resume until it is visible.
        controller = Robolectric.buildActivity(StreamActivity.class, launcher).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Runs the steps, separated by ';'. */
    public void run(String steps) throws Exception {
        for (String step : steps.split(";")) {
            // Only the first colon splits, so "shot:a:b.png" saves to "a:b.png"; a step without
            // one gets an empty argument.
            String[] kv = step.trim().split(":", 2);
            String arg = kv.length > 1 ? kv[1] : "";
            switch (kv[0]) {
                case "click": // the tap reaches the nearest clickable view under the finger
                    View target = view(arg);
                    // With no clickable ancestor the top view gets the click.
                    while (!target.isClickable() && target.getParent() instanceof View) {
                        target = (View) target.getParent();
                    }
                    target.performClick();
                    break;
                case "type":
                    ((TextView) view(arg.split("=", 2)[0])).setText(arg.split("=", 2)[1]);
                    break;
                case "wait":
                    waitFor(Long.parseLong(arg));
                    break;
                case "pick": // the system account picker: the user picks the phone's account
                    answer(new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, Phone.ACCOUNT));
                    break;
                case "allow": // a system consent screen: the user allows; the screen-capture dialog pauses the
                    // activity while it shows, and its answer carries the system's projection binder
                    ShadowActivity.IntentForResult asked = shadowOf(activity).peekNextStartedActivityForResult();
                    // filterEquals ignores extras, so matching the capture intent is enough to
                    // know the screen-capture request.
                    boolean screen = asked != null && asked.intent.filterEquals(
                            activity.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent());
                    if (screen) {
                        controller.pause();
                    }
                    // Other consent screens get an empty intent; every answer is RESULT_OK.
                    answer(screen ? Phone.screenCaptureResult() : new Intent());
                    if (screen) {
                        controller.resume();
                    }
                    break;
                case "recreate": // the system destroys the activity, and the user opens the app again
                    controller.pause().stop().destroy();
                    relaunch();
                    break;
                case "open": // the activity the app started comes to the front
                    Intent next = shadowOf(activity).getNextStartedActivity();
                    // The started intent needs an explicit component to name the class.
                    controller = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                            .asSubclass(Activity.class), next).setup();
                    activity = controller.get();
                    break;
                case "back":
                    activity.onBackPressed();
                    break;
                case "shot":
                    screenshot(arg);
                    break;
                default:
            }
            // Every step, unknown ones too, ends with the system's part.
            idle();
        }
    }

    /** Runs the steps, then lets time pass until done holds, for a minute at most. */
    public void until(String steps, BooleanSupplier done) throws Exception {
        run(steps);
        // The condition is checked before the clock, and each round lets 33 ms pass.
        for (long end = System.currentTimeMillis() + 60000; !done.getAsBoolean(); run("wait:33")) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + steps);
            }
        }
    }

    public View view(String idName) {
        // An unknown id name resolves to 0 and finds no view.
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog is searched first, so its view wins over the activity's with the same
        // id.
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        return view != null ? view : activity.findViewById(id);
    }

    private void answer(Intent data) {
        // This takes the next pending request off the list, so each answer goes to a different
        // request.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
    }

    /** The system's part after each step: surfaces shown, started services run, the main looper idle. */
    private void idle() {
        Phone.showSurfaces(activity.getWindow().getDecorView());
        ShadowLooper.idleMainLooper();
        // A started service may start another; the loop runs until none is left, idling after
        // each.
        for (Intent i; (i = shadowOf(activity.getApplication()).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            (serviceStarts++ == 0 ? screenService.create() : screenService).withIntent(i).startCommand(0, serviceStarts);
        }
    }

    /** Lets time pass: the camera delivers 30 frames a second, the main looper's clock goes on, the screen is drawn. */
    private void waitFor(long ms) throws InterruptedException {
        // Each round takes about 33 ms of real time, about 30 frames a second: 1000 ms gives some
        // 30 frames.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            HostCamera.deliverFrame(frames++);
            idle();
            Thread.sleep(33);
            // The looper clock moves the same 33 ms, so delayed posts come due.
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(33));
            View root = activity.getWindow().getDecorView();
            if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight()) {
                // A bitmap needs at least 1×1, and a view not yet laid out is 0 wide; it is only
                // remade when the size changes.
                frame = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            }
            root.draw(new Canvas(frame));
        }
    }

    private void screenshot(String file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // The dialog is drawn over the activity at the bitmap's origin.
            dialog.getWindow().getDecorView().draw(new Canvas(bitmap));
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }

    private void printScreen() {
        System.out.println("screen of " + activity.getClass().getSimpleName() + ":");
        printTexts(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            // Empty text falls back to the hint in parentheses; with no hint nothing is printed.
            String shown = text.getText().length() > 0 ? text.getText().toString() : text.getHint() == null ? "" : "(" + text.getHint() + ")";
            if (!shown.isEmpty()) {
                // Buttons are bracketed, and views with an id get its resource name.
                System.out.println((view instanceof Button ? "  [" + shown + "]" : "  " + shown)
                        + (view.getId() > 0 ? "  #" + view.getResources().getResourceEntryName(view.getId()) : ""));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
