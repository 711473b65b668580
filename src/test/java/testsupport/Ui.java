package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

/** Main-looper waits and the latest dialog, shared by the screens' tests. */
public final class Ui {
    public static void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); }

    /** Runs the main looper until the condition holds (background calls post their results there), at most 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    public static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    /** The message of the dialog shown last (a framework or an AndroidX one), or null. */
    public static String message() {
        Dialog shown = ShadowDialog.getLatestDialog();
        TextView text = shown == null ? null : shown.findViewById(android.R.id.message);
        return text == null ? null : text.getText().toString();
    }

    /** Taps the positive button of the latest dialog. */
    public static void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
