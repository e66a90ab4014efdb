/*
 * Gathers install facts such as the first-install id, the access and activation dates, and
 * first-install and first-run flags. The first getter call builds one static string map that later
 * calls reuse. That load reads a serialized HashMap from external storage when permission and
 * media allow, then overlays the default SharedPreferences. It then derives the two flags, or
 * fills in generated defaults when no fiu was found. The advertising id is fetched separately and
 * cached on its own.
 */
package com.localytics.android;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.eldatec.libs.core.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.UUID;

/**
 * <p>
 * This class provides information about a specific app's installation, read from the data stored by Topaz.
 * </p>
 */
public class TopazInfoRetriever
{
    /**
     * Stays null after a failed lookup, so the next call tries again.
     */
    private static String advertisingId = null;
    /**
     * Built once by loadTopazData and never rebuilt or cleared afterwards in this class.
     */
    private static Map<String, String> topazData = null;
    /** The classes that the serialized file holds: a HashMap of preference values. */
    private static final List<String> SERIALIZED_CLASSES = Arrays.asList(HashMap.class.getName(), String.class.getName(),
            Boolean.class.getName(), Integer.class.getName(), Long.class.getName(), Float.class.getName(),
            Number.class.getName(), HashSet.class.getName());

    /**
     * Format the given date in UTC
     *
     * @param date The date to be formatted
     * @return A String with the format
     */
    private static String formatDate(final Date date)
    {
        // A new formatter per call, since SimpleDateFormat instances are not thread-safe.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Forcing UTC means that, at 01:00 local time in a UTC+2 zone, the previous day's date is
        // returned.
        formatter.setTimeZone(new SimpleTimeZone(0, "UTC"));

        return formatter.format(date);
    }

    /**
     * Activation date
     *
     * @param context The context to get the information from
     * @return The stored activation date
     */
    public static String getActivationDate(Context context)
    {
        // Can return null when a fiu was found but no activation date was stored, because defaults
        // are only filled when fiu is absent.
        loadTopazData(context);
        return topazData.get("activation_date");
    }

    /**
     * It retrieves the advertising ID of the device
     *
     * @param context The context to get the information from
     * @return the advertising ID if it could be retrieved, otherwise null
     */
    public static String getAdvertisingId(Context context)
    {
        if (advertisingId == null)
        {
            try
            {
                // Any failure, such as Play services being unavailable, is caught and logged,
                // leaving the result null.
                advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
            }
            catch (Exception e)
            {
                Logger.warn(TopazInfoRetriever.class, "Couldn't get advertising ID", e);
            }
        }
        return advertisingId;
    }

    /**
     * The First Install Unique identifier of the app
     *
     * @param context The context to get the information from
     * @return the stored fiu, or a newly generated one if none is stored
     */
    public static String getFirstInstallId(Context context)
    {
        loadTopazData(context);
        // Never null after loading, since both branches of loadTopazData leave a fiu in the map.
        return topazData.get("fiu");
    }

    /**
     * The last access date.
     *
     * @param context The context to get the information from
     * @return The stored last access date
     */
    public static String getLastAccessDate(Context context)
    {
        loadTopazData(context);
        return topazData.get("last_access");
    }

    /**
     * Whether this is the first install: true when no fiu is stored, or when the stored fiu equals the last install id.
     *
     * @param context The context to get the information from
     * @return true if it is the first install, otherwise it returns false
     */
    public static boolean isFirstInstall(Context context)
    {
        loadTopazData(context);
        // Values are stored as strings, so the flag is compared against the literal "true".
        return "true".equals(topazData.get("FIRSTINSTALL"));
    }

    /**
     * Whether this is the first run: true when the preferences hold no fiu yet
     *
     * @param context The context to get the information from
     * @return true if it is the first run, otherwise it returns false
     */
    public static boolean isFirstRun(Context context)
    {
        loadTopazData(context);
        return "true".equals(topazData.get("FIRSTRUN"));
    }

    /**
     * Loads the saved topaz data for the app
     *
     * @param context context to be used to get preferences and update values
     */
    @SuppressWarnings("unchecked")
    private static synchronized void loadTopazData(Context context)
    {
        // Static synchronized on the class, so concurrent first calls build the map only once;
        // later calls return at this check.
        if (topazData == null)
        {
            topazData = new HashMap<>();
            Logger.log(TopazInfoRetriever.class, "Retrieving Topaz information");

            // Only these keys are copied from either source; other stored entries are ignored.
            String[] keys = {"fiu", "last_access", "activation_date", "FIRSTINSTALL", "FIRSTRUN"};

            try
            {
                boolean hasPermission = true;
                // Before Android M, the permission is granted at install time, so it is assumed
                // present.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    hasPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                String state = Environment.getExternalStorageState();
                if (hasPermission && (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)))
                {
                    // With package "com.example.app", the file read is
                    // "com-example-app/com-example-appshared-pref_topaz.ser" under the external
                    // storage root.
                    String packageName = context.getPackageName().replace('.', '-');
                    String internalPath = packageName + "/" + packageName + "shared-pref_topaz.ser";
                    File serializedFile = new File(Environment.getExternalStorageDirectory(), internalPath);

                    if (serializedFile.exists())
                    {
                        FileInputStream fis = new FileInputStream(serializedFile);
                        Map<String, Object> serializedValues;
                        try
                        {
                            ObjectInputStream ois = new ObjectInputStream(fis)
                            {
                                @Override
                                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
                                {
                                    // Any class outside the list aborts the read with
                                    // InvalidClassException; the outer catch handles it, so the
                                    // file contributes nothing.
                                    if (!SERIALIZED_CLASSES.contains(desc.getName()))
                                        throw new InvalidClassException(desc.getName(), "not a class of the Topaz data");
                                    return super.resolveClass(desc);
                                }
                            };
                            // If the top-level object is not a HashMap, the ClassCastException is
                            // caught below and the file is likewise skipped.
                            serializedValues = (HashMap<String, Object>) ois.readObject();
                        }
                        finally
                        {
                            // Closing the underlying stream in finally frees the file even when
                            // readObject throws.
                            fis.close();
                        }

                        for (String key : keys)
                        {
                            // String.valueOf turns Boolean true into "true", a HashSet into its
                            // toString form, and a stored null into "null".
                            if (serializedValues.containsKey(key))
                                topazData.put(key, String.valueOf(serializedValues.get(key)));
                        }
                    }
                    else
                    {
                        Logger.warn(TopazInfoRetriever.class, "Can't retrieve Topaz info: serialized file not available");
                    }
                }
                else
                {
                    Logger.warn(TopazInfoRetriever.class, "Can't retrieve Topaz info: no permission or SD card not available");
                }
            }
            catch (Exception e)
            {
                Logger.warn(TopazInfoRetriever.class, "Can't retrieve Topaz info", e);
            }

            // Values in the default preferences override those from the serialized file
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            Map<String, ?> allEntries = sharedPrefs.getAll();
            for (String key : keys)
            {
                if (allEntries.containsKey(key))
                    topazData.put(key, String.valueOf(allEntries.get(key)));
            }

            // Both branches overwrite any FIRSTINSTALL or FIRSTRUN value read from the file or the
            // preferences.
            if (topazData.containsKey("fiu"))
            {
                // Only the preferences count: with fiu "abc" and last_install "abc" the result is
                // true, and with last_install missing the differing default placeholder gives
                // false.
                boolean isFirstInstall = sharedPrefs.contains("fiu") && sharedPrefs.getString("fiu", "[fiu]").equals(sharedPrefs.getString("last_install", "[last_install]"));
                // A fiu that came only from the serialized file, not from the preferences, still
                // counts as a first run.
                boolean isFirstRun = !sharedPrefs.contains("fiu");
                topazData.put("FIRSTINSTALL", String.valueOf(isFirstInstall));
                topazData.put("FIRSTRUN", String.valueOf(isFirstRun));
            }
            else
            {
                // With no fiu anywhere, a random UUID and today's UTC date are generated; they
                // live only in this cache, because nothing here writes them back.
                topazData.put("fiu", UUID.randomUUID().toString());
                topazData.put("last_access", formatDate(new Date()));
                topazData.put("activation_date", formatDate(new Date()));
                topazData.put("FIRSTINSTALL", Boolean.TRUE.toString());
                topazData.put("FIRSTRUN", Boolean.TRUE.toString());
            }

            Logger.log(TopazInfoRetriever.class, "Retrieved Topaz data: %s", topazData);
        }
    }
}
