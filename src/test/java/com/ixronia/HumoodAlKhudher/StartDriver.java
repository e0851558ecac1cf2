/*
 * Runs the whole app under Robolectric from a script of steps and prints a text picture of each
 * screen. run() reads steps from the start.args property, launches the app (or a named activity)
 * through Host, then applies each step through act() and lets 200 ms pass. After every step show()
 * prints host events, new toasts, the activity, title, views, list rows, menu and any dialog, then
 * draws the window to a PNG. Views are located by id name or by shown label through find(), and
 * need() turns a missing one into an error that ends the run after its screen is saved.
 */
package com.ixronia.HumoodAlKhudher;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.ActionProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsSpinner;
import android.widget.ActionMenuView;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.view.menu.MenuBuilder;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start: runs the app as a user would, step by step (see ./start), printing what the screen
 * shows after each step and saving it as target/start/NN-step.png. Not run by the plain test
 * command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Host.ContextShadow.class, Host.ActivityShadow.class}, qualifiers = "w360dp-h640dp-hdpi")
public class StartDriver {
    // Output folder, emptied at the start of each run.
    private final File folder = new File("target/start");
    private Host host;
    // How many shown toasts have been printed already, so each show() prints only the new ones.
    private int shownToasts;

    @Test
    public void run() throws Exception {
        // Steps are separated by '|'; empty entries are dropped, so an unset property yields only
        // the launch step.
        List<String> steps = new ArrayList<>(Arrays.asList(System.getProperty("start.args", "").split("\\|")));
        steps.removeIf(String::isEmpty);
        try {
            // The stub host is loaded by name and started reflectively; if it cannot start, the
            // run goes on without it.
            Class.forName("StubHost").getMethod("start", File.class).invoke(null, new File("stubs/www"));
        } catch (Exception e) {
            System.out.println("stub host not started: " + (e.getCause() != null ? e.getCause() : e));
        }
        host = new Host();
        String name = host.app.getPackageName();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(name);
        if (steps.size() > 1 && steps.get(0).equals("--activity")) {
            // A bare name gets the package prefix, e.g. "Foo" becomes "<package>.Foo"; index 1 is
            // removed before index 0 because removing 0 first would shift the name.
            launch = new Intent().setClassName(name, (steps.get(1).contains(".") ? "" : name + ".") + steps.remove(1));
            steps.remove(0);
        }
        folder.mkdirs();
        for (File file : folder.listFiles()) {
            file.delete();
        }
        // Step 00 is always the launch, so numbering and file names begin there.
        steps.add(0, "start");
        String failed = null;
        // The loop stops after the first failed step, but that step's screen is still shown and
        // saved.
        for (int n = 0; n < steps.size() && failed == null; n++) {
            String step = steps.get(n);
            System.out.printf("== %02d %s%n", n, step);
            try {
                if (n == 0) {
                    host.open(launch);
                } else {
                    act(step);
                }
                host.pass(200);
            } catch (Throwable e) {
                failed = step;
                // A stack trace is printed only when the error comes from outside this class; this
                // driver's own errors, such as need()'s, print just their message.
                boolean app = !e.getStackTrace()[0].getClassName().equals(getClass().getName());
                for (Throwable t = e; t != null; t = t.getCause()) {
                    System.out.println((t == e ? "error: " : "caused by: ") + t);
                    for (int i = 0; app && i < Math.min(8, t.getStackTrace().length); i++) {
                        System.out.println("    at " + t.getStackTrace()[i]);
                    }
                }
            }
            // Runs of other characters in the step become '_', e.g. step 3 "tap:play it" is saved
            // as "03-tap_play_it.png".
            show(String.format("%02d-%s.png", n, step.replaceAll("[^A-Za-z0-9._-]+", "_")));
        }
        if (failed != null) {
            // An empty marker file reports the failure to whatever ran the driver.
            new File(folder, "failed").createNewFile();
        }
    }

    private void act(String step) throws Exception {
        // The verb is the text before the first colon and the argument is the rest; "back" has the
        // argument "".
        String verb = step.replaceAll(":.*", "");
        String argument = step.substring(Math.min(step.length(), verb.length() + 1));
        Activity activity = host.top();
        if (activity == null) {
            throw new IllegalStateException("no screen is shown");
        }
        Dialog dialog = dialog();
        // An open dialog takes precedence, so taps, buttons and seeks go to it rather than the
        // screen beneath.
        View root = (dialog != null ? dialog.getWindow() : activity.getWindow()).getDecorView();
        switch (verb) {
        case "tap":
            View view = find(root, argument);
            // Climbs to the nearest clickable ancestor, e.g. from a label to the layout that
            // handles the click.
            while (!view.isClickable() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            view.performClick();
            break;
        case "row":
        case "hold":
            AbsListView list = need(find(root, AbsListView.class, null), "list");
            int position = Integer.parseInt(argument);
            // An off-screen row is scrolled to first, and 50 ms pass so the list lays it out.
            if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
                list.setSelection(position);
                host.pass(50);
            }
            // Children are indexed from the first visible position, not the adapter position.
            View row = list.getChildAt(position - list.getFirstVisiblePosition());
            need(row, "row " + position);
            if (verb.equals("row")) {
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
            } else {
                row.performLongClick();
            }
            break;
        case "menu":
            // A dialog's list, such as a context menu's, is tried first by each row's joined texts
            // ignoring case; without a match the options menu is searched.
            if (dialog != null) {
                AbsListView items = find(root, AbsListView.class, null);
                for (int i = 0; items != null && i < items.getChildCount(); i++) {
                    if (texts(items.getChildAt(i)).equalsIgnoreCase(argument)) {
                        items.performItemClick(items.getChildAt(i), items.getFirstVisiblePosition() + i, 0);
                        return;
                    }
                }
            }
            ActionMenuView bar = find(activity.getWindow().getDecorView(), ActionMenuView.class, null);
            // Without an action bar menu view, an empty popup menu serves as the container and the
            // activity fills it.
            Menu menu = bar != null ? bar.getMenu() : new PopupMenu(activity, root).getMenu();
            if (bar == null) {
                activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
            }
            activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
            boolean invoke = bar != null; // through the menu, as the system does, else to the activity
            // An argument like "A/B" walks from item A into its submenu and picks B there.
            String[] titles = argument.split("/");
            for (int level = 0; level < titles.length; level++) {
                MenuItem item = null;
                for (int i = 0; i < menu.size() && item == null; i++) {
                    MenuItem each = menu.getItem(i);
                    // Only a visible, enabled item with a matching title counts; the loop stops at
                    // the first one, else item stays null.
                    item = each.isVisible() && each.isEnabled() && titles[level].equalsIgnoreCase(String.valueOf(each.getTitle())) ? each : null;
                }
                need(item, "menu item " + titles[level]);
                if (level < titles.length - 1) {
                    menu = item.getSubMenu();
                    ActionProvider provider = item.getActionProvider();
                    if (provider != null && provider.hasSubMenu()) {
                        // The list that an action provider fills, as the system asks for it
                        menu = menu != null ? menu : new PopupMenu(activity, root).getMenu().addSubMenu(item.getTitle());
                        // The provider fills the submenu as the system would when it is opened,
                        // and items from it must then be invoked through the menu.
                        provider.onPrepareSubMenu((SubMenu) menu);
                        invoke = true;
                    }
                    need(menu, "submenu of " + titles[level]);
                } else if (invoke) {
                    ((MenuBuilder) menu).performItemAction(item, 0);
                } else {
                    activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                }
            }
            break;
        case "nav":
            AbsSpinner navigation = need(find(activity.getWindow().getDecorView(), AbsSpinner.class, null), "list navigation");
            for (int i = 0; i < navigation.getCount(); i++) {
                if (argument.equalsIgnoreCase(String.valueOf(navigation.getItemAtPosition(i)))) {
                    System.setProperty("robolectric.useRealSpinnerSelection", "true"); // told once, on layout
                    navigation.setSelection(i);
                    return;
                }
            }
            throw new IllegalArgumentException("no navigation entry " + argument);
        case "button":
            if (dialog == null) {
                throw new IllegalStateException("no dialog is open");
            }
            need(find(root, Button.class, argument), "button " + argument).performClick();
            break;
        case "seek":
            SeekBar seekBar = need(find(root, SeekBar.class, null), "seek bar");
            // The percentage maps onto the track between paddings, e.g. padding 10 each side and
            // width 220 with "50" gives 10 + 0.5 × 200 = 110.
            float x = seekBar.getPaddingLeft() + Float.parseFloat(argument) / 100
                    * (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight());
            long time = SystemClock.uptimeMillis();
            // Down, move and up at the same point and time make one tap at x.
            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
                MotionEvent event = MotionEvent.obtain(time, time, action, x, seekBar.getHeight() / 2f, 0);
                seekBar.dispatchTouchEvent(event);
                event.recycle();
            }
            break;
        case "back":
            if (dialog != null) {
                dialog.onBackPressed();
            } else {
                activity.onBackPressed();
            }
            break;
        case "wait":
            // The argument is seconds, e.g. "1.5" lets 1500 ms pass.
            host.pass((long) (Double.parseDouble(argument) * 1000));
            break;
        default:
            throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /** The open dialog of the shown activity (or of no activity, as a context menu's), if any. */
    private Dialog dialog() {
        Dialog open = null;
        // The last matching dialog in the shown list wins.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            // Unwraps context wrappers until an activity, or a context that wraps nothing, is
            // reached.
            while (!(context instanceof Activity) && context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (dialog.isShowing() && (context == host.top() || !(context instanceof Activity))) {
                open = dialog;
            }
        }
        return open;
    }

    /** The view with this id name, else the shown view with this text or description. */
    private View find(View root, String name) {
        Context context = root.getContext();
        // getIdentifier gives 0 for an unknown id name, and then the view is searched by its label
        // instead.
        int id = context.getResources().getIdentifier(name, "id", context.getPackageName());
        View view = id != 0 ? root.findViewById(id) : null;
        return need(view != null ? view : find(root, View.class, name), "view named " + name);
    }

    /** The first shown view under view that is of this type and, if a label is given, has it. */
    private static <T extends View> T find(View view, Class<T> type, String label) {
        // Hidden subtrees are skipped whole; the search is depth first, so the earliest match in
        // child order is returned.
        if (!view.isShown()) {
            return null;
        }
        if (type.isInstance(view) && (label == null || label.equalsIgnoreCase(label(view)))) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // Turns a missing view or item into an error naming what was looked for.
    private static <T> T need(T view, String what) {
        if (view == null) {
            throw new IllegalArgumentException("no " + what + " is shown");
        }
        return view;
    }

    private static String label(View view) {
        // Text views are labelled by their text, other views by their content description or "".
        if (view instanceof TextView) {
            return String.valueOf(((TextView) view).getText());
        }
        return view.getContentDescription() == null ? "" : view.getContentDescription().toString();
    }

    /** The texts of the shown views under view; lists are gathered apart. */
    private void collect(View view, List<String> texts, List<AbsListView> lists) {
        if (!view.isShown()) {
            return;
        }
        String label = label(view);
        // Lists are reported apart by print() and not descended; a spinner shows only its
        // selection.
        if (view instanceof AbsListView) {
            lists.add((AbsListView) view);
            return;
        } else if (view instanceof AbsSpinner) {
            texts.add("[" + ((AbsSpinner) view).getSelectedItem() + " v]");
            return;
        } else if (view instanceof SeekBar) {
            texts.add("seek " + ((SeekBar) view).getProgress() + "/" + ((SeekBar) view).getMax());
        } else if (!label.isEmpty()) {
            // A labelled view counts as a button when it or its parent, other than a list, is
            // clickable, and is printed in brackets.
            boolean button = view.isClickable() || view.getParent() instanceof View && !(view.getParent() instanceof AbsListView) && ((View) view.getParent()).isClickable();
            texts.add(button ? "[" + label + "]" : label);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts, lists);
        }
    }

    private String texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts, new ArrayList<AbsListView>());
        // A row's texts are joined with " / ", which is also the text that menu steps match.
        return String.join(" / ", texts);
    }

    private void print(String what, View root) {
        List<String> texts = new ArrayList<>();
        List<AbsListView> lists = new ArrayList<>();
        collect(root, texts, lists);
        System.out.println(what + String.join(" | ", texts));
        for (AbsListView list : lists) {
            System.out.println("  list of " + list.getCount() + " rows:");
            // Only laid-out rows are printed, numbered by adapter position; the count is the
            // adapter's total.
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("    row " + (list.getFirstVisiblePosition() + i) + ": " + texts(list.getChildAt(i)));
            }
        }
    }

    private void show(String file) throws Exception {
        for (String event : host.events) {
            System.out.println("host: " + event);
        }
        // Events are cleared once printed, so each step shows only its own.
        host.events.clear();
        List<Toast> toasts = shadowOf(host.app).getShownToasts();
        for (; shownToasts < toasts.size(); shownToasts++) {
            // The toast text is read from the shadow's "text" field.
            System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(toasts.get(shownToasts)), "text"));
        }
        Activity activity = host.top();
        if (activity == null) {
            System.out.println("screen: none, the app has closed");
            return;
        }
        ActionBar actionBar = activity.getActionBar();
        View decor = activity.getWindow().getDecorView();
        System.out.println("activity: " + activity.getClass().getSimpleName());
        if (actionBar != null && actionBar.isShowing()) {
            AbsSpinner navigation = find(decor, AbsSpinner.class, null);
            // In list navigation the title shown is the spinner's current selection.
            boolean list = actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST && navigation != null;
            System.out.println("title: " + (list ? "[" + navigation.getSelectedItem() + " v]" : actionBar.getTitle()));
        }
        print("views: ", decor);
        ActionMenuView bar = find(decor, ActionMenuView.class, null);
        List<String> items = new ArrayList<>();
        for (int i = 0; bar != null && i < bar.getMenu().size(); i++) {
            if (bar.getMenu().getItem(i).isVisible()) {
                items.add(String.valueOf(bar.getMenu().getItem(i).getTitle()));
            }
        }
        System.out.println("menu: " + String.join(" | ", items));
        Dialog dialog = dialog();
        if (dialog != null) {
            print("dialog: ", dialog.getWindow().getDecorView());
        }
        // A zero-width window has not been laid out, so no PNG is written.
        if (decor.getWidth() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (dialog != null) {
            View top = dialog.getWindow().getDecorView();
            // The screen is dimmed, then the dialog's window is drawn centred on top.
            canvas.drawColor(0x99000000);
            canvas.translate((decor.getWidth() - top.getWidth()) / 2f, (decor.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(new File(folder, file))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("png: target/start/" + file);
    }
}
