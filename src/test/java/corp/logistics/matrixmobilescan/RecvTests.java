package corp.logistics.matrixmobilescan;

import static testsupport.Ui.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import app.scanner.AppUtils;
import app.scanner.ScanActivity;
import corp.logistics.matrixmobilescan.DomainObjects.MatrixBraroFenConfigDataDoc;
import org.robolectric.Robolectric;
import stub.server.StandInServer;
import testsupport.StandIn;

/** Test steps for receiving, assets and finished goods: the signed-in state login leaves, lists. */
public final class RecvTests {
    public static BraroFenApplication app() { return BraroFenApplication.getInstance(); }

    /** User jdoe on business unit 101, customer 501 at DC01, with that unit's config. */
    public static StandInServer signIn() throws Exception {
        StandInServer s = StandIn.signInJdoe();
        Gson gson = AppUtils.INSTANCE.createGson();
        app().setConfigData(gson.fromJson(s.state().configs().get("101"), MatrixBraroFenConfigDataDoc.class));
        return s;
    }

    /** Shows the fragment in a ScanActivity, as the Dashboard (a ScanActivity) shows the asset ones. */
    public static <T extends Fragment> T hosted(T fragment) {
        ScanActivity host = Robolectric.buildActivity(ScanActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    /** Taps entry `item` of the latest dialog's list. */
    public static void choose(int item) {
        ListView list = dialog().getListView();
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        idle();
    }

    /** Taps the row of a ListView that shows `text`. */
    public static void tapRow(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        throw new AssertionError(text + " not listed");
    }

    /** True when a TextView under root (a snackbar too) shows the text. */
    public static boolean shown(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return true;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                if (shown(((ViewGroup) root).getChildAt(i), text)) return true;
        return false;
    }
}
