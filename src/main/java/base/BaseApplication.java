package base;

import android.app.Application;

/**
 * Base of the application objects.
 */
public class BaseApplication extends Application {
}
