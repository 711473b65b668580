/*
 * A zero-argument function that returns the given activity's default ViewModelProvider.Factory
 * each time it is invoked.
 */
package corp.logistics.matrixmobilescan.crossdock

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import kotlin.jvm.internal.Lambda

class ReceivingLoadingFactoryLazy(private val activity: ComponentActivity) : Lambda<ViewModelProvider.Factory>(0),
    Function0<ViewModelProvider.Factory> {
    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
