package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import androidx.test.core.app.ApplicationProvider;
import com.google.firebase.FirebaseApp;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the program as the launcher does, against the REST stand-in. */
public final class AppStart {

    /**
     * The manifest's launcher activity, started through its MAIN/LAUNCHER intent. Robolectric creates
     * manifest content providers only on first use, so FirebaseApp is initialized here from the
     * resources, as the manifest's FirebaseInitProvider does on a device.
     */
    public static Activity launch() throws Exception {
        StandIn.server();
        Context context = ApplicationProvider.getApplicationContext();
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(context);
        // as on a device where the user granted them earlier: no permission screens in between
        shadowOf((Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH_CONNECT);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        String name = context.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        return start(intent.setClassName(context, name)).get();
    }

    /** Creates, starts and resumes the activity that the intent names. */
    public static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
    }
}
