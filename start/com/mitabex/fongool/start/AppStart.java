/*
 * Runs the app inside Robolectric's simulated Android and drives it from the command line. main
 * sets the needed system properties and runs Session.run as a single JUnit test method. Session
 * launches MainActivity, then reads one command per line and dispatches it, and calls settle after
 * each command. settle runs the work the app posted and applies any activity starts, finishes or
 * orientation requests. Session keeps its own stack of ActivityControllers as the back stack, with
 * top() always the head. While systemScreen is set, commands that need the app's screen are
 * refused.
 */
package com.mitabex.fongool.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitabex.fongool.activity.MainActivity;
import com.mitabex.fongool.standin.PhoneStandIn;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the app as a phone's launcher would, with Robolectric as its host, and takes the user's
 * taps as lines from a file or standard input:
 * <pre>
 *   tap ID [N]      tap the (N-th, from 1) view with that id name, in the dialog on top or the screen
 *   link ID N       tap the N-th link (from 1) in the text of view ID
 *   back            press the back key
 *   wait SECONDS    let the app run
 *   texts           print the texts on screen
 *   png FILE        save the screen as a PNG (needs Robolectric's native graphics)
 *   wifi-lost       the phone's Wi-Fi reports DISCONNECTED
 * </pre>
 * It follows the activities and dialogs the app opens. The device's host is 127.0.0.1 unless
 * -Dfongool.device.host says otherwise. Not a test: the test run leaves it out.
 */
public class AppStart {
    /**
     * Name of the system property that carries the taps file path; it is needed because
     * Session.run is started by JUnit and takes no arguments.
     */
    private static final String TAPS = "appstart.taps";

    public static void main(String[] args) {
        // An empty first argument counts as none, so the taps come from standard input.
        if (args.length > 0 && !args[0].isEmpty()) System.setProperty(TAPS, args[0]);
        if (System.getProperty("fongool.device.host") == null) System.setProperty("fongool.device.host", "127.0.0.1");
        String os = System.getProperty("os.name").toLowerCase();
        // Native graphics is chosen only on macOS or x86-64 Linux: "Mac OS X" lowercases to
        // contain "mac", while Linux on aarch64 gets no native mode.
        boolean nativeGraphics = os.contains("mac") || (os.contains("linux") && System.getProperty("os.arch").matches("amd64|x86_64"));
        // A graphics mode the user set with -D is left as it is.
        if (nativeGraphics && System.getProperty("robolectric.graphicsMode") == null) {
            System.setProperty("robolectric.graphicsMode", "NATIVE");
        }
        // Any exception that leaves Session.run becomes a JUnit failure, and its trace is printed
        // below.
        Result result = new JUnitCore().run(Request.method(Session.class, "run"));
        for (Failure failure : result.getFailures()) {
            System.out.println("The app stopped: " + failure.getTrace());
        }
        // The exit status is 0 only when the run had no failure, so a crash in the app gives 1.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        /**
         * The head is the activity on screen. launch pushes and finishing removes, and
         * FLAG_ACTIVITY_CLEAR_TASK empties it; once it is empty, the read loop, run and settle all
         * stop.
         */
        private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
        /** Set while a screen outside the app (the system's Wi-Fi settings) is on top. */
        private String systemScreen;
        /**
         * How many toasts have been printed so far; printToasts compares it with Robolectric's
         * running count so each new toast prints once.
         */
        private int toastsSeen;
        /**
         * The orientation each activity was last shown in, keyed by instance; turn uses it to
         * decide whether the activity must hear of a turn.
         */
        private final Map<Activity, Integer> shownOrientation = new IdentityHashMap<>();
        private Application app;

        @Test
        public void run() throws Exception {
            app = RuntimeEnvironment.getApplication();
            PhoneStandIn.install(app);
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setComponent(new ComponentName(app, MainActivity.class));
            launch(launcher);
            // Settling before the first line is read lets the screens that MainActivity opens or
            // closes at start be followed.
            settle();
            String taps = System.getProperty(TAPS);
            BufferedReader in = new BufferedReader(taps == null ? new InputStreamReader(System.in) : new FileReader(taps));
            if (taps == null) System.out.println("Type taps, one a line (tap ID, link ID N, back, wait S, texts, png FILE, wifi-lost):");
            String line;
            while ((line = in.readLine()) != null && !stack.isEmpty()) {
                line = line.trim();
                // Blank lines and lines starting with # are skipped without echo or settle.
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                try {
                    command(line.split("\\s+"));
                } catch (IllegalArgumentException e) {
                    System.out.println("  " + e.getMessage());
                }
                // settle runs even after a refused command, because the command may have posted
                // work before it threw.
                settle();
            }
            if (stack.isEmpty()) System.out.println("The app has closed.");
            while (!stack.isEmpty()) stack.pop().pause().stop().destroy();
        }

        private void command(String[] words) throws Exception {
            switch (words[0]) {
                case "tap":
                    // A tap on a view that takes no clicks goes to the one beneath that does.
                    View view = find(arg(words, 1), words.length > 2 ? Integer.parseInt(words[2]) : 1);
                    while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
                    // If no ancestor takes clicks, the loop stops at the root of the view tree and
                    // the click goes there.
                    view.performClick();
                    break;
                case "link":
                    link(find(arg(words, 1), 1), Integer.parseInt(arg(words, 2)));
                    break;
                case "back":
                    back();
                    break;
                case "wait":
                    // Seconds become milliseconds: "wait 1.5" gives 1500 ms, which run spends in
                    // 75 steps of 20 ms.
                    run(Math.round(Double.parseDouble(arg(words, 1)) * 1000));
                    break;
                case "texts":
                    texts();
                    break;
                case "png":
                    png(arg(words, 1));
                    break;
                case "wifi-lost":
                    // A Wi-Fi NetworkInfo with subtype 0, available, in the DISCONNECTED state; it
                    // goes to the app's receivers under EXTRA_NETWORK_INFO with the Wi-Fi
                    // state-change action.
                    NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
                    app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
                    break;
                default:
                    // Unknown words end here and run prints the message.
                    throw new IllegalArgumentException("unknown: " + words[0]);
            }
        }

        private static String arg(String[] words, int index) {
            // The message names the command, for example "png: missing argument".
            if (words.length <= index) throw new IllegalArgumentException(words[0] + ": missing argument");
            return words[index];
        }

        private Activity top() {
            // The stack must not be empty; every caller runs only while it holds entries.
            return stack.peek().get();
        }

        private Dialog topDialog() {
            // A system screen hides the app's dialogs as well.
            if (systemScreen != null) return null;
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            // The list is searched newest first, so the last dialog shown wins. Dialogs that were
            // dismissed, or that have another owner activity or none, are skipped.
            for (int i = dialogs.size() - 1; i >= 0; i--) {
                Dialog dialog = dialogs.get(i);
                if (dialog.isShowing() && dialog.getOwnerActivity() == top()) return dialog;
            }
            return null;
        }

        private View find(String idName, int n) {
            if (systemScreen != null) throw new IllegalArgumentException("the system's " + systemScreen + " is on top; press back");
            // getIdentifier gives 0 when the app package has no id resource of that name.
            int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
            if (id == 0) throw new IllegalArgumentException("no id " + idName);
            Dialog dialog = topDialog();
            List<View> found = new ArrayList<>();
            // Only one tree is searched: the top dialog's if there is one, else the activity's.
            // Views under a dialog can't be tapped.
            collect(dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView(), id, found);
            if (found.size() < n) throw new IllegalArgumentException(idName + (n > 1 ? " " + n : "") + " is not on screen");
            return found.get(n - 1);
        }

        private static void collect(View view, int id, List<View> found) {
            // isShown is false when the view or any ancestor is hidden, so the whole subtree is
            // pruned. Views are gathered in pre-order, which fixes the meaning of N.
            if (!view.isShown()) return;
            if (view.getId() == id) found.add(view);
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }

        private void link(View view, int n) {
            CharSequence text = ((TextView) view).getText();
            if (!(text instanceof Spanned)) throw new IllegalArgumentException("no links there");
            Spanned spanned = (Spanned) text;
            // getSpans does not promise text order, so the spans are sorted by start. With links
            // starting at 10 and 3, link 1 is the one at 3.
            ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
            Arrays.sort(links, Comparator.comparingInt(spanned::getSpanStart));
            if (n < 1 || n > links.length) throw new IllegalArgumentException("there are " + links.length + " links");
            System.out.println("  link: " + spanned.subSequence(spanned.getSpanStart(links[n - 1]), spanned.getSpanEnd(links[n - 1])));
            links[n - 1].onClick(view);
        }

        private void back() {
            // Leaving a system screen undoes the pause and stop that launch made: the top
            // controller is restarted and resumed.
            if (systemScreen != null) {
                System.out.println("  left the system's " + systemScreen);
                systemScreen = null;
                stack.peek().restart().resume();
                return;
            }
            Dialog dialog = topDialog();
            // The press is sent as a down then an up event, like the hardware key. It goes to the
            // dialog if one is on top, else to the activity; an activity that finishes is picked
            // up by settle.
            KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
            KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
            if (dialog != null) {
                dialog.dispatchKeyEvent(down);
                dialog.dispatchKeyEvent(up);
            } else {
                top().dispatchKeyEvent(down);
                top().dispatchKeyEvent(up);
            }
        }

        /** Lets the app and its device links run for the given time. */
        private void run(long millis) throws InterruptedException {
            // Real sleep lets threads outside the main looper run in wall time, while idleFor
            // advances the looper clock by the same amount. Time is spent in 20 ms steps, so 30 ms
            // becomes two steps, or 40 ms. It stops early once the app closes.
            for (long passed = 0; passed < millis && !stack.isEmpty(); passed += 20) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
                settle();
            }
        }

        /** Runs what the app posted, then follows the screens it opened, closed or turned. */
        private void settle() {
            // At most 20 rounds, so screens that keep starting or turning one another can't hang a
            // command; what is left waits for the next settle. Each round handles one kind of
            // change, in a fixed order: a start, then finished activities, then a turn.
            for (int round = 0; round < 20 && !stack.isEmpty(); round++) {
                shadowOf(Looper.getMainLooper()).idle();
                printToasts();
                // getNextStartedActivity takes the intent off Robolectric's queue, so each start
                // is launched once.
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next != null) {
                    launch(next);
                } else if (!finishing() && !turn()) {
                    return;
                }
            }
        }

        private void launch(Intent intent) {
            ComponentName component = intent.getComponent();
            // The system's permission dialog is not shown; its request is answered at once by
            // granting.
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
                grant(intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
                return;
            }
            // Intents with no component, even implicit ones the app itself might handle, count as
            // another package's screen. The action is stored as its name.
            if (component == null || !component.getPackageName().equals(app.getPackageName())) {
                systemScreen = intent.getAction();
                System.out.println("  opened the system's " + systemScreen + " (back returns to the app)");
                if (!stack.isEmpty()) stack.peek().pause().stop().saveInstanceState(new Bundle());
                return;
            }
            // Every activity on the stack is destroyed, top first, before the new one is built, so
            // previous is then null.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                while (!stack.isEmpty()) stack.pop().pause().stop().destroy();
            }
            ActivityController<? extends Activity> previous = stack.peek();
            // The order mirrors a phone: the old activity pauses, the new one is created and
            // resumed, and only then is the old one stopped.
            if (previous != null) previous.pause();
            try {
                Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
                // setup() takes the new activity through create, start, postCreate, resume and
                // visible.
                stack.push(Robolectric.buildActivity(type, intent).setup());
                // The new activity counts as shown in the current orientation, so turn tells it
                // only of later turns.
                shownOrientation.put(top(), app.getResources().getConfiguration().orientation);
            } catch (ClassNotFoundException e) {
                // This is not an IllegalArgumentException, so an unknown class ends the session.
                throw new IllegalStateException(e);
            }
            // A phone saves the state of a screen that the user leaves.
            if (previous != null && !previous.get().isFinishing()) previous.stop().saveInstanceState(new Bundle());
            System.out.println("  screen: " + component.getShortClassName());
        }

        /** The user grants what the app asks for. */
        private void grant(String[] permissions) {
            // The request code comes from the top activity's last permission request, so the
            // request must have come from that activity.
            ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
            shadowOf(app).grantPermissions(permissions);
            int[] results = new int[permissions.length];
            // Every permission asked for is reported as granted, in the order asked.
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            System.out.println("  the user grants " + String.join(", ", permissions));
            top().onRequestPermissionsResult(request.requestCode, permissions, results);
        }

        /** Destroys the activities that finished; the one on top then comes back. */
        private boolean finishing() {
            boolean found = false;
            // The loop runs over a copy because the stack changes inside it. Iteration goes from
            // the top down; lower activities were already paused and stopped by launch, so only
            // the top one needs pause.
            for (ActivityController<? extends Activity> controller : stack.toArray(new ActivityController[0])) {
                if (!controller.get().isFinishing()) continue;
                boolean wasTop = controller == stack.peek();
                stack.remove(controller);
                if (wasTop) controller.pause();
                controller.stop().destroy();
                found = true;
                // With stack C, B, A and C finishing, C is destroyed and B is restarted, resumed
                // and printed. While a system screen is open, the new top stays stopped until
                // back.
                if (wasTop && !stack.isEmpty() && systemScreen == null) {
                    stack.peek().restart().resume();
                    System.out.println("  screen: " + top().getClass().getSimpleName());
                }
            }
            return found;
        }

        /** Turns the screen as the top activity asks, as the phone would. */
        private boolean turn() {
            int requested = top().getRequestedOrientation();
            // Only the exact LANDSCAPE and PORTRAIT requests turn the screen; sensor or
            // unspecified values give 0 and no turn.
            int wanted = requested == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? Configuration.ORIENTATION_LANDSCAPE
                    : requested == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? Configuration.ORIENTATION_PORTRAIT : 0;
            if (wanted == 0 || app.getResources().getConfiguration().orientation == wanted) return false;
            // A top activity that asks for landscape while the configuration is portrait gets
            // "+land". The true result makes settle run another round.
            RuntimeEnvironment.setQualifiers(wanted == Configuration.ORIENTATION_LANDSCAPE ? "+land" : "+port");
            System.out.println("  turned to " + (wanted == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait"));
            // An activity that was last shown this way round is not told of the turn.
            if (shownOrientation.get(top()) != wanted) stack.peek().configurationChange();
            shownOrientation.put(top(), wanted);
            return true;
        }

        private void printToasts() {
            // If several toasts appeared since the last check, only the latest text is printed,
            // but the count catches up on all of them.
            if (ShadowToast.shownToastCount() > toastsSeen) {
                toastsSeen = ShadowToast.shownToastCount();
                System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            }
        }

        private void texts() {
            if (systemScreen != null) {
                System.out.println("  (the system's " + systemScreen + ")");
                return;
            }
            // The activity's tree is printed even when a dialog covers it, and the dialog's tree
            // follows.
            System.out.println("  screen " + top().getClass().getSimpleName() + ":");
            print(top().getWindow().getDecorView(), "    ");
            Dialog dialog = topDialog();
            if (dialog != null) {
                System.out.println("  dialog:");
                print(dialog.getWindow().getDecorView(), "    ");
            }
        }

        private void print(View view, String indent) {
            if (!view.isShown()) return;
            // Only ids in the app's own package range, whose top byte is 0x7f, get a name.
            // Framework ids such as android.R.id.content, and views with no id, print without one.
            String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f ? app.getResources().getResourceEntryName(view.getId()) : null;
            // Only text views with text, web views and app-named image views print a line. Every
            // shown child is walked with the same indent, so the output is a flat list.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println(indent + (id != null ? "[" + id + "] " : "") + ((TextView) view).getText());
            } else if (view instanceof WebView) {
                System.out.println(indent + "[" + id + "] page " + shadowOf((WebView) view).getLastLoadedUrl());
            } else if (view instanceof ImageView && id != null) {
                System.out.println(indent + "[" + id + "] " + imageName((ImageView) view));
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent);
            }
        }

        private String imageName(ImageView view) {
            if (view.getDrawable() == null) return "(no image)";
            // Robolectric records the resource a drawable was loaded from; a drawable made any
            // other way gives no positive id and prints just "image".
            int res = shadowOf(view.getDrawable()).getCreatedFromResId();
            return res > 0 ? "image " + app.getResources().getResourceEntryName(res) : "image";
        }

        private void png(String file) throws Exception {
            if (systemScreen != null) throw new IllegalArgumentException("the system's screen is on top");
            View decor = top().getWindow().getDecorView();
            // The bitmap takes the decor's laid-out size; a zero size makes createBitmap throw
            // IllegalArgumentException, which run prints.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            decor.draw(canvas);
            Dialog dialog = topDialog();
            if (dialog != null) {
                View dialogDecor = dialog.getWindow().getDecorView();
                // A half-transparent black layer dims the screen under the dialog.
                canvas.drawARGB(0x80, 0, 0, 0);
                canvas.save();
                // The dialog is centred: a 1080x1920 decor and a 900x600 dialog give an offset of
                // (90, 660). save and restore keep the shift to the dialog alone.
                canvas.translate((decor.getWidth() - dialogDecor.getWidth()) / 2f, (decor.getHeight() - dialogDecor.getHeight()) / 2f);
                dialogDecor.draw(canvas);
                canvas.restore();
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality of 100 is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  saved " + file + (System.getProperty("robolectric.graphicsMode", "").equals("NATIVE")
                    ? "" : " (without native graphics the picture is blank)"));
        }
    }
}
