package app.scanner

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.preference.PreferenceManager
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import com.datalogic.decode.BarcodeManager
import com.datalogic.decode.configuration.ScannerProperties
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import corp.logistics.matrix.core.DomainObjects.MobileLanguageDoc
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * A collection of utility functions for scanner setup, unit conversion, localized text,
 * file access, alerting the user with a ringtone and vibration, and showing and hiding
 * views while data is being updated.
 */
@Suppress("unused")
object AppUtils {

    /**
     * Children are deleted before the directory because File.delete fails on a non-empty
     * directory. Only the result for this file is returned, and failures on children are ignored.
     */
    private fun deleteRecursively(file: File): Boolean {
        if (file.exists()) {
            val children = file.listFiles()
            if (children != null) {
                for (child in children) {
                    if (child.isDirectory) {
                        deleteRecursively(child)
                    } else {
                        child.delete()
                    }
                }
            }
        }
        return file.delete()
    }

    fun formatDate(date: Date): String {
        // The pattern gives month/day/year and 24-hour time in the default locale. With three 'y'
        // letters the full year is printed.
        val format = SimpleDateFormat("MM/dd/yyy HH:mm", Locale.getDefault())
        return format.format(date)
    }

    /**
     * Installs the DataWedge profile on Zebra, Motorola and GIGABYTE devices, or disables
     * the keyboard wedge scanning on Datalogic devices.
     */
    fun configureScanner(context: Context){
        if (Build.MANUFACTURER.contains("Zebra Technologies")
                || Build.MANUFACTURER.contains("Motorola Solutions")
                || Build.MANUFACTURER.contains("GIGABYTE")) {
            //DataWedge
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            // The profile is copied when no version is stored or the stored one is below 3.
            // Raising both 3s forces one more copy.
            if (!sharedPreferences.contains("DATA_WEDGE")
                    || sharedPreferences.getInt("DATA_WEDGE", 0) < 3) {
                try {
                    val input = context.assets.open("dwprofile_CEVAscanner.db")
                    val outDir = File("/enterprise/device/settings/datawedge/autoimport/")
                    // The data is written under a .tmp name and renamed afterwards, so the .db
                    // name appears only once the copy is complete.
                    val output = File(outDir, "dwprofile_CEVAscanner.tmp")
                    val realFile = File(outDir, "dwprofile_CEVAscanner.db")
                    val foStream = FileOutputStream(output)
                    var read: Int
                    val buf = ByteArray(1024)
                    var total = 0
                    read = input.read(buf)
                    // read returns -1 at end of stream, which ends the loop.
                    while (read > 0) {
                        foStream.write(buf, 0, read)
                        total += read
                        read = input.read(buf)
                    }
                    input.close()
                    Log.d(
                        "ScannerController",
                        "$total bytes copied for DataWedge"
                    )
                    foStream.flush()
                    try {
                        foStream.close()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    } finally {
                        //it now exists so we need to set the permissions
                        // to allow Datawedge to read and execute the file
                        output.setExecutable(true, false)
                        output.setReadable(true, false)
                        output.setWritable(true, false)
                        output.renameTo(realFile)
                        // The version is stored even when close throws, so later calls skip the
                        // copy.
                        sharedPreferences.edit()
                            .putInt(
                                "DATA_WEDGE", 3
                            ).apply()
                    }
                } catch (e: Exception) {
                    // A failure before the finally block, such as a missing asset or an unwritable
                    // directory, is only logged. The version stays unset and the copy is retried
                    // on the next call.
                    e.printStackTrace()
                }
            }
        } else if (Build.MANUFACTURER == "Datalogic") {
            val bcManager = BarcodeManager()
            //Scanner properties
            val properties = ScannerProperties.edit(bcManager)
            properties.keyboardWedge.enable.set(false)
            properties.store(bcManager, true)
        }
    }

    fun formatVolume(language: Int, volumeCft: Double, valueDisplay: StringBuilder) : Double {
        // The builder is cleared first so it holds only the unit of this call.
        valueDisplay.delete(0, valueDisplay.length)
        return when(language) {
            // For the listed codes the volume is returned unchanged with "ft3". Any other code
            // converts it, so 10 ft3 gives 0.28316846592 m3.
            1033, 1089, 4096, 4100, 8201, 9225, 12297, 13321 -> {
                valueDisplay.append("ft3")
                volumeCft
            }
            else -> {
                valueDisplay.append("m3")
                cubicFeetToCubicMeters(volumeCft)
            }
        }
    }

    fun formatWeight(language: Int, valueDisplay: StringBuilder, weight: Double): Double {
        valueDisplay.delete(0, valueDisplay.length)
        return when(language) {
            // For the listed codes the weight is returned unchanged with "lbs". Any other code
            // converts it, so 100 lbs gives 45.359237 kg.
            1033, 1089, 4096, 4100, 8201, 9225, 12297, 13321 -> {
                valueDisplay.append("lbs")
                weight
            }
            else -> {
                valueDisplay.append("kg")
                poundsToKilograms(weight)
            }
        }
    }

    /**
     * @param pounds is the number of pounds
     * @return the number of kilograms
     */
    private fun poundsToKilograms(pounds: Double): Double {
        val multiplier = 0.45359237
        return pounds * multiplier
    }

    /**
     * @param cubicFeet is the number of cubic feet
     * @return the number of cubic meters
     */
    private fun cubicFeetToCubicMeters(cubicFeet: Double): Double {
        //Liters in 1 cubic foot
        val ftToM = 28.316846592
        val result = cubicFeet * ftToM
        // The number of litres divided by 1000 gives cubic metres.
        return result / 1000.0
    }

    fun readFile(context: Context, fileName: String, appCache: Boolean): String {
        val file: File = if(appCache) {
            createCacheFile(context, fileName)
        } else {
            resolveFile(context, fileName)
        }
        // A missing file throws FileNotFoundException to the caller.
        val br = BufferedReader(FileReader(file))
        val sb = StringBuilder()
        var line: String?
        while (br.readLine().also { line = it } != null) {
            // readLine drops line terminators, so the lines are joined with no separator.
            sb.append(line)
        }
        br.close()
        return sb.toString()
    }

    fun writeFile(context: Context, fileName: String, data: String) {
        val file = resolveFile(context, fileName)
        // Parent directories are created only for names containing '/'.
        if (!file.exists() && fileName.contains('/')) {
            File(fileName.substring(0, fileName.lastIndexOf('/'))).also {
                Log.d("Core Utils", it.absolutePath)
                it.mkdirs()
            }
        }
        if (fileName.contains('/')) {
            // FileWriter replaces any existing contents of the file at that path.
            val writer = FileWriter(fileName)
            val bufferedWriter = BufferedWriter(writer)
            bufferedWriter.write(data)
            bufferedWriter.close()
            writer.close()
        } else {
            // MODE_PRIVATE also replaces any existing contents.
            context.openFileOutput(fileName, Context.MODE_PRIVATE).use {
                it.write(data.toByteArray())
            }
        }
    }

    fun hideKeyboard(context: Context, textView: TextView) {
        val inputMethodManager = context.getSystemService(
            Context.INPUT_METHOD_SERVICE
        ) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(textView.windowToken, 0)
    }

    fun deleteFile(context: Context, fileName: String, appCache: Boolean) {
        val file: File = if(appCache) {
            createCacheFile(context, fileName)
        } else {
            resolveFile(context, fileName)
        }
        //check the file just to be safe
        if (file.exists() && file.isFile) {
            file.delete()
        } else if (file.exists() && file.isDirectory) {
            // Directories are removed with all their contents. A path that does not exist is left
            // alone.
            deleteRecursively(file)
        }
    }

    /**
     * @param ctx is the current context
     * @param mainFormView is the form view to hide while the progress is shown
     * @param progressView is the progress view to show
     * @param showProgress is whether to show or hide the progress
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    fun crossfadeProgress(
        ctx: Context?, mainFormView: View,
        progressView: View, showProgress: Boolean
    ) {
        // With no context both views keep their current visibility.
        if (ctx == null) return
        // Use the system short animation time
        val shortAnimTime = ctx.resources.getInteger(android.R.integer.config_shortAnimTime)
        mainFormView.visibility = if (showProgress) View.GONE else View.VISIBLE
        // Alpha animates to 0 or 1. The end listener reapplies the final visibility, and
        // setListener replaces any listener left by an earlier call on this view.
        mainFormView.animate().setDuration(shortAnimTime.toLong())
            .alpha((if (showProgress) 0 else 1).toFloat())
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    mainFormView.visibility = if (showProgress) View.GONE else View.VISIBLE
                }
            })
        progressView.visibility = if (showProgress) View.VISIBLE else View.GONE
        progressView.animate().setDuration(shortAnimTime.toLong())
            .alpha((if (showProgress) 1 else 0).toFloat())
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    progressView.visibility =
                        if (showProgress) View.VISIBLE else View.GONE
                }
            })
    }

    @SuppressLint("MissingPermission")
    fun alertUser(context: Context) {
        try {
            // Play ringtone
            val ringtone =
                RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            // getRingtone can return null, in which case no sound plays and the vibration below
            // still runs.
            ringtone?.play()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // Vibrate the mobile device
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        // The pattern waits 0 ms, then gives three 200 ms pulses with 100 ms pauses between them,
        // 800 ms in all. An index of -1 means no repeat.
        val pattern = longArrayOf(0, 200, 100, 200, 100, 200)
        // VibrationEffect exists only from API 26; older devices use the long-array overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1))
        } else {
            vibrator.vibrate(pattern, -1)
        }
    }

    /**
     * @param context is the context whose files directory holds relative file names
     * @param fileName is an absolute path when it contains '/', else a name in the files directory
     */
    private fun resolveFile(context: Context, fileName: String): File {
        return if (fileName.contains('/')) {
            File(fileName)
        } else {
            File(context.filesDir, fileName)
        }
    }

    /**
     * @param context is the context whose cache directory holds the file
     * @param fileName is the file's name in the cache directory
     */
    private fun createCacheFile(context: Context, fileName: String): File {
        // The file of that name in the cache directory, so a cached file is read or deleted again.
        return File(context.cacheDir, fileName)
    }

    fun getLocalizedText(context: Context?, resourceId: Int, defaultText: String): String {
        var result = defaultText
        val app = MatrixApplication.instance
        // The default text is returned when there is no context, no application, no user, or a
        // locale of 1033. Any lookup exception also falls back to the default text.
        if (context != null && app != null) {
            try {
                if (app.user != null && app.user!!.locale != 1033) {
                    result = getLanguageString(context, resourceId)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return result
    }

    fun getLanguageString(ctx: Context, languageResourceId: Int): String {
        val app = MatrixApplication.instance
        if (app.language == null) {
            try {
                // The document is read from "<locale>.txt" in the files directory once and cached
                // on the application. If loading fails it stays null, and the assertion below
                // throws.
                val fis = ctx.openFileInput(app.user!!.locale.toString() + ".txt")
                // available() is taken as the whole file size, and a single read fills the buffer.
                val buffer = ByteArray(fis.available())
                fis.read(buffer)
                fis.close()
                val json = String(buffer)
                app.language = MobileLanguageDoc(JSONObject(json))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // A resource id missing from the document throws NullPointerException.
        return app.language!!.languageResource[languageResourceId]!!
    }

    /**
     * @param filePath is the directory to list
     * @return a list of choices as the file names without their extensions
     */
    fun listFileBaseNames(filePath: String): List<String> {
        val fileListDir = File(filePath)
        val fileList: MutableList<String> = ArrayList()
        if (fileListDir.exists() && fileListDir.listFiles() != null) {
            for (file in fileListDir.listFiles()) {
                //remove the file extension for the display list
                fileList.add(file.name.substringBeforeLast('.'))
            }
        }
        return fileList
    }

    /**
     * Creates the GSON that is used to serialize or deserialize a business object class into JSON
     *
     * @return the GSON to use to serialize or deserialize JSON
     */
    fun createGson(): Gson {
        val gsonBuilder = GsonBuilder()
        // Dates are written and parsed without a time zone.
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
        // Byte arrays, including subclasses through the hierarchy adapter, are handled by
        // Base64ByteArrayAdapter.
        gsonBuilder.registerTypeHierarchyAdapter(ByteArray::class.java, Base64ByteArrayAdapter())
        return gsonBuilder.create()
    }

    /**
     * One GSON made by createGson, for the callers that read it as a property.
     */
    val gson: Gson = createGson()
}
