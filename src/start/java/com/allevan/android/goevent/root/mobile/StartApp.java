/*
 * Runs the app's launch inside Robolectric from a plain main method. main passes its argument on
 * through a system property and runs the nested Run.start as the only JUnit method, so
 * Robolectric's runner builds the Android environment. start launches the activity and loops
 * rounds of idling the main looper, running queued services and answering onboarding steps until a
 * round changes nothing. It then picks an optional left-menu entry and hands the activity and the
 * shared log list to write, which puts the log at the head of home.txt.
 */
package com.allevan.android.goevent.root.mobile;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.allevan.android.goevent.R;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command, not a test: it starts MainMobileActivity from the launcher in
 * Robolectric and writes what the home screen shows (home.txt, home.png) under the folder of the
 * system property goevent.start.out. The first argument, if any, names a left-menu feature that
 * is chosen from the left menu first.
 *
 * It plays the host's part: it runs the services the app starts (Robolectric only records them)
 * and lets the clock run. At a first start it goes through the onboarding as a user who declines
 * what the steps offer.
 */
public class StartApp {

    public static void main(String[] args) {
        // Turns off Robolectric's preinstrumented framework jars; it is set before JUnitCore runs
        // because the runner reads it when it starts.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // A test method takes no arguments, so the feature name reaches Run.start through this
        // property; an empty string means no menu choice.
        System.setProperty("goevent.start.feature", args.length > 0 ? args[0] : "");
        // Request.method runs only Run.start, under the RobolectricTestRunner named on Run.
        Result result = new JUnitCore().run(Request.method(Run.class, "start"));
        // Each failure's full trace goes to standard error so a failed start shows where it broke.
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit status is 0 on success and 1 on any failure; System.exit also ends any threads the
        // app left running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Native graphics mode gives home.png real pixels; the qualifiers give a 360 by 640 dp screen
     * at xhdpi, that is 720 by 1280 pixels.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static class Run {

        /**
         * At two simulated seconds per round, the app gets at most 40 seconds to settle; after
         * that the screen is written as it stands.
         */
        private static final int MAX_ROUNDS = 20;

        @Test
        public void start() throws Exception {
            // The same action and category a home-screen tap sends, so the activity sees a real
            // launch.
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(RuntimeEnvironment.getApplication(), MainMobileActivity.class);
            // setup() runs create, start, post-create, resume and visible, so the window and its
            // views exist before the loop searches them.
            ActivityController<MainMobileActivity> controller = Robolectric.buildActivity(MainMobileActivity.class, launcher).setup();
            MainMobileActivity activity = controller.get();
            // Every step appends a line here, in the order it happened.
            List<String> log = new ArrayList<>();

            // Let the start-up states run: time passes, started services run, onboarding is skipped.
            for (int round = 0; round < MAX_ROUNDS; round++) {
                // Runs the main looper's posted tasks and advances its clock two seconds, so tasks
                // posted with a delay come due.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
                // acted records whether this round changed anything; it starts as whether any
                // queued service ran.
                boolean acted = runStartedServices(log);
                // Looked up anew each round, since the last button press may have shown the next
                // step or removed the view.
                View onboarding = activity.getWindow().getDecorView().findViewById(R.id.onboarding_view);
                if (onboarding != null) {
                    passOnBoardingStep(onboarding, log);
                    acted = true;
                }
                // Ends only after a quiet round in which isStarted also holds; a round that acted
                // always goes round again, because its clicks may have queued more work.
                if (!acted && isStarted(activity)) {
                    break;
                }
            }

            // The empty default keeps a run started without main from choosing anything.
            String feature = System.getProperty("goevent.start.feature", "");
            if (!feature.isEmpty()) {
                chooseLeftMenuFeature(activity, feature, log);
                // Gives the chosen screen time to load and runs any service it started before the
                // screen is written.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
                runStartedServices(log);
            }

            // The screen is written while the activity is still resumed; only then does the
            // teardown run its pause, stop and destroy callbacks.
            write(activity, log);
            controller.pause().stop().destroy();
        }

        /**
         * Writes the onboarding step's texts and goes on as a user who declines what it offers:
         * its checked boxes unchecked, then its skip button, or else its action button.
         */
        private void passOnBoardingStep(View onboarding, List<String> log) {
            // The step's texts are gathered before any click can change the step.
            StringBuilder texts = new StringBuilder();
            collectTexts(onboarding, texts);
            log.add("onboarding:" + texts);
            // Boxes are clicked before the button, so the step is left with every offer turned
            // down; performClick toggles each one off.
            for (CompoundButton box : findCheckedBoxes(onboarding, new ArrayList<CompoundButton>())) {
                log.add("  unchecked a box");
                box.performClick();
            }
            // Skip is used only when it is shown and has a label; otherwise the action button
            // moves the step on.
            TextView skip = (TextView) onboarding.findViewById(R.id.onboarding_skip_button);
            TextView button = skip != null && skip.isShown() && skip.length() > 0
                    ? skip : (TextView) onboarding.findViewById(R.id.onboarding_cta_button);
            log.add("  pressed \"" + button.getText() + "\"");
            button.performClick();
        }

        /**
         * Walks the tree depth first and adds every shown, checked CompoundButton in layout order;
         * isShown also requires all ancestors to be visible. It returns the list it was given, so
         * each call starts with a new one.
         */
        private static List<CompoundButton> findCheckedBoxes(View view, List<CompoundButton> found) {
            if (view instanceof CompoundButton && ((CompoundButton) view).isChecked() && view.isShown()) {
                found.add((CompoundButton) view);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    findCheckedBoxes(((ViewGroup) view).getChildAt(i), found);
                }
            }
            return found;
        }

        /**
         * Appends each non-empty TextView text in quotes, depth first; a view that is not VISIBLE
         * is skipped with all its children. For example, a title "Welcome" and a button "Skip"
         * give the text ' "Welcome" "Skip"'.
         */
        private static void collectTexts(View view, StringBuilder out) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).length() > 0) {
                out.append(" \"").append(((TextView) view).getText()).append('"');
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    collectTexts(((ViewGroup) view).getChildAt(i), out);
                }
            }
        }

        /**
         * Start-up counts as over when the splash view is absent or detached from its parent and
         * no onboarding view is in the window.
         */
        private static boolean isStarted(MainMobileActivity activity) {
            View decor = activity.getWindow().getDecorView();
            return (activity.getSplashscreenView() == null || activity.getSplashscreenView().getParent() == null)
                    && decor.findViewById(R.id.onboarding_view) == null;
        }

        /**
         * Runs each service the app started, as Android would, until it stops itself.
         */
        @SuppressWarnings("unchecked")
        private boolean runStartedServices(List<String> log) throws Exception {
            // Robolectric only records startService calls; this takes each recorded intent in
            // turn, builds the class it names, and calls onCreate and onStartCommand with flags 0
            // and start id 1.
            ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
            boolean ran = false;
            Intent intent;
            // The queue is read again after each service, so services started by a running service
            // are run too.
            while ((intent = app.getNextStartedService()) != null) {
                // The component must name a class on this classpath; otherwise Class.forName
                // throws and the whole run fails.
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                log.add("service: " + type.getSimpleName());
                ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
                // Waits up to a minute of wall-clock time, not looper time, because the service
                // may work on its own thread; the main looper is idled in between so results
                // posted back to it get handled.
                long end = System.currentTimeMillis() + 60_000;
                while (!shadowOf(service.get()).isStoppedBySelf() && System.currentTimeMillis() < end) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(50);
                }
                // A last idle runs what the service posted while stopping; destroy then calls
                // onDestroy whether or not it stopped within the minute.
                shadowOf(Looper.getMainLooper()).idle();
                service.destroy();
                ran = true;
            }
            // True if at least one service ran, which makes the caller's round count as active.
            return ran;
        }

        /**
         * Opens the left drawer and clicks the entry whose feature equals the argument, as a tap
         * would. An unknown name fails the run with the list of known feature names.
         */
        private void chooseLeftMenuFeature(MainMobileActivity activity, String feature, List<String> log) {
            activity.showLeftMenu();
            // Runs tasks the drawer posted, so its list is filled before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            // The menu list is taken as the drawer's first child, and the cast expects exactly
            // that layout.
            ListView menu = (ListView) ((ViewGroup) activity.findViewById(R.id.left_drawer)).getChildAt(0);
            List<String> features = new ArrayList<>();
            for (int i = 0; i < menu.getCount(); i++) {
                String item = ((LeftMenuFragment.Item) menu.getItemAtPosition(i)).feature;
                features.add(item);
                if (item.equals(feature)) {
                    log.add("left menu: chose " + feature);
                    // performItemClick needs a row view; getView with no recycled view builds one,
                    // and the row id comes from the list.
                    menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, menu.getItemIdAtPosition(i));
                    return;
                }
            }
            throw new IllegalArgumentException("No left-menu feature " + feature + "; the left menu has " + features);
        }

        /**
         * Renders the whole window into home.png, then writes home.txt: the log, the screen's
         * texts, then the left menu's feature and title pairs. The folder defaults to
         * target/start, relative to the working directory.
         */
        private void write(MainMobileActivity activity, List<String> log) throws Exception {
            File out = new File(System.getProperty("goevent.start.out", "target/start"));
            // The result of mkdirs is ignored; if the folder cannot be made, the FileOutputStream
            // below throws.
            out.mkdirs();

            View decor = activity.getWindow().getDecorView();
            // The window is measured and laid out at exactly the display size, 720 by 1280 pixels
            // here, so the bitmap is filled edge to edge.
            int width = decor.getResources().getDisplayMetrics().widthPixels;
            int height = decor.getResources().getDisplayMetrics().heightPixels;
            decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, width, height);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Real drawing relies on the NATIVE graphics mode set on Run.
            decor.draw(new Canvas(bitmap));
            try (FileOutputStream png = new FileOutputStream(new File(out, "home.png"))) {
                // PNG is lossless and ignores the quality argument.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            }

            try (PrintWriter text = new PrintWriter(new File(out, "home.txt"), "UTF-8")) {
                for (String line : log) {
                    text.println(line);
                }
                text.println("screen:");
                // Starting at the drawer layout lets printTexts leave out both drawers by their
                // ids.
                printTexts(activity.findViewById(R.id.drawer_layout), text, "  ");
                text.println("left menu:");
                ListView menu = (ListView) ((ViewGroup) activity.findViewById(R.id.left_drawer)).getChildAt(0);
                // A null list writes just the heading.
                for (int i = 0; menu != null && i < menu.getCount(); i++) {
                    LeftMenuFragment.Item item = (LeftMenuFragment.Item) menu.getItemAtPosition(i);
                    text.println("  " + item.feature + ": " + item.title);
                }
            }
            System.out.println("Start: wrote " + new File(out, "home.txt") + " and " + new File(out, "home.png"));
        }

        /**
         * Writes the texts and button descriptions shown on the screen, the drawers left out.
         */
        private void printTexts(View view, PrintWriter out, String indent) {
            // A null view, a view that is not VISIBLE, and both drawers are skipped together with
            // everything under them.
            if (view == null || view.getVisibility() != View.VISIBLE
                    || view.getId() == R.id.left_drawer || view.getId() == R.id.right_drawer) {
                return;
            }
            // A TextView with text prints that text; an ImageView prints only when it has a
            // content description, shown in brackets, so icon buttons still appear.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                out.println(indent + ((TextView) view).getText());
            } else if (view instanceof ImageView && view.getContentDescription() != null) {
                out.println(indent + "[" + view.getContentDescription() + "]");
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    // indent never grows, so the output is a flat list in layout order rather than
                    // a tree.
                    printTexts(group.getChildAt(i), out, indent);
                }
            }
        }
    }
}
