/*
 * Starts the settings screen as the launcher does, prints its texts, taps the views and dialog
 * buttons named in -Dtaps (comma-separated) one after another, and writes target/screen.png and
 * target/icon.png. Not a test: run it by name (see README).
 */
package io.github.sydalor.magiccapsule;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Native graphics make the decor view and the icon draw real pixels into bitmaps. The qualifiers
 * fix a 360 × 720 dp screen at xhdpi, which is 720 × 1440 px, so screen.png always has the same
 * size.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class ScreenRunner {

    /** The activity that the launcher resolves from the manifest, started as the launcher does. */
    static Activity launch() throws ClassNotFoundException {
        // getLaunchIntentForPackage resolves the launcher activity from the manifest, so callers
        // get whichever activity the manifest marks for launch.
        String app = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(app);
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible, so its views are
        // laid out and ready for clicks.
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** Lets the screen run, through the restart's worker thread if one is on. */
    static void settle(Activity activity) throws InterruptedException {
        // Idles once for plain UI work. While the restart button stays disabled, it polls every 50
        // ms up to 300 times (about 15 s), idling each round so that results posted from the
        // worker thread run.
        View button = activity.findViewById(R.id.btn_restart_systemui);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 300 && !button.isEnabled(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void run() throws Exception {
        Activity activity = launch();
        print(activity.findViewById(R.id.root_scroll));
        TextView status = activity.findViewById(R.id.status);
        // Splitting the empty default gives one empty entry, which is skipped, so no taps run
        // unless -Dtaps is set. Empty items, as in a,,b, are skipped as well.
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (tap.isEmpty()) {
                continue;
            }
            // An id of 0 means the name is no view id in this app; the tap is then compared with
            // the labels of the showing dialog's two buttons. For example, a first entry
            // btn_restart_systemui clicks that button, and a second entry equal to the positive
            // button's text confirms the dialog it opened.
            int id = activity.getResources().getIdentifier(tap, "id", activity.getPackageName());
            // The dialog is fetched before the tap, so a label is matched against the dialog that
            // is already showing.
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            if (id != 0) {
                activity.findViewById(id).performClick();
            } else if (dialog != null && dialog.isShowing()) {
                for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                    if (tap.contentEquals(dialog.getButton(which).getText())) {
                        dialog.getButton(which).performClick();
                    }
                }
            }
            settle(activity);
            System.out.println("tap " + tap + " -> status: " + status.getText());
            // The dialog is fetched again after the tap, because the click may have opened a new
            // dialog.
            dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / "
                        + shadowOf(dialog).getMessage() + " ["
                        + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] ["
                        + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
            }
        }
        // The decor view's laid-out size sets the screenshot size, while the icon is drawn into a
        // fixed 192 × 192 square.
        View screen = activity.getWindow().getDecorView();
        Drawable icon = activity.getApplicationInfo().loadIcon(activity.getPackageManager());
        icon.setBounds(0, 0, 192, 192);
        write("target/screen.png", screen.getWidth(), screen.getHeight(), screen::draw);
        write("target/icon.png", 192, 192, icon::draw);
        System.out.println("wrote target/screen.png and target/icon.png");
    }

    /**
     * Walks the view tree depth-first, printing each TextView's entry name and text.
     * CompoundButton is tested before Button because a switch is also a Button; a CompoundButton
     * gets one mark when checked and another when unchecked, and a disabled plain Button gets a
     * third mark.
     */
    private static void print(View view) {
        if (view instanceof TextView) {
            String state = view instanceof CompoundButton
                    ? (((CompoundButton) view).isChecked() ? " [开]" : " [关]")
                    : view instanceof Button && !view.isEnabled() ? " [停用]" : "";
            System.out.println(view.getResources().getResourceEntryName(view.getId()) + ": "
                    + ((TextView) view).getText() + state);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void write(String file, int width, int height,
            java.util.function.Consumer<Canvas> draw) throws Exception {
        // ARGB_8888 keeps an alpha channel, so areas that nothing draws stay transparent in the
        // PNG. The file path is relative to the working directory, and FileOutputStream fails if
        // the target directory does not exist there.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        draw.accept(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
