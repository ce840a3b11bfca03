/*
 * Keeps a local SQLite copy of app promotions, their localized strings and a key/value config,
 * filled from a server and read by the rest of the app. update() opens the database and starts two
 * background tasks. Each task reads its stored update id on the main thread, downloads and parses
 * JSON off it, then writes rows back on the main thread under the cache lock and notifies weakly
 * held listeners. Public reads and writes set an accessed flag, and a main-thread handler closes
 * the database once a full delay passes with no access and no download running; open() reopens it
 * on demand.
 */
package com.selrovio.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromoConfigCache {

    /**
     * Callback fired after a write-back or markPromosShown changes cached data; it runs on
     * whichever thread did the write.
     */
    public interface CacheListener {
        void onDataChanged();
    }

    /**
     * One promotion row as parsed from the server; the name and description are ids into the
     * STRINGS table, not text.
     */
    static class PromotedApp {
        int appId;
        String packageName;
        int nameStrId;
        int descriptionStrId;
        String logoUrl;
        /**
         * Filled from the JSON key "last_ver" and stored in the app_ver column.
         */
        int appVer;
        /**
         * How many times the promo should count as unseen; compared against promo_cnt_shown in the
         * database.
         */
        int promoCount;
        int priority;
    }

    /**
     * One localized text; the pair of id and language is unique in STRINGS, so a later entry
     * replaces an earlier one.
     */
    static class StringEntry {
        int strId;
        String langId;
        String value;
    }

    /**
     * Parsed promo response, held in memory between the background download and the main-thread
     * write-back.
     */
    static class PromoUpdate {
        int updateId;
        Vector<PromotedApp> promotedApps = new Vector<PromotedApp>();
        Vector<StringEntry> strings = new Vector<StringEntry>();
    }

    /**
     * Parsed config response; common and app-specific values are written to the same CONFIGS
     * table, so a name in both ends with the app value.
     */
    static class ConfigUpdate {
        int updateId;
        Vector<ConfigValue> commonConfigs = new Vector<ConfigValue>();
        Vector<ConfigValue> appConfigs = new Vector<ConfigValue>();
    }

    public static class ConfigValue {
        String name;
        /**
         * Holds an Integer, a Double or a String, which selects the column storeConfig writes.
         */
        Object value;

        ConfigValue() {}

        ConfigValue(String name, Object value) {
            this.name = name;
            this.value = value;
        }
    }

    /**
     * Created when the class loads, so getInstance normally returns this object without locking.
     */
    private static PromoConfigCache instance = new PromoConfigCache();
    private SQLiteDatabase database = null;
    /**
     * Set by each access and cleared by the idle check; a set flag postpones closing by one more
     * delay.
     */
    private boolean accessed = false;
    /**
     * Delay in milliseconds between idle checks; the database closes after one whole interval
     * passes untouched.
     */
    private int closeDelayMs = 1000;

    private PromoFetchTask promoTask = null;
    private ConfigFetchTask configTask = null;

    /**
     * Weak references let listeners be collected without unregistering; cleared entries are pruned
     * during notification.
     */
    private ArrayList<WeakReference<CacheListener>> promoListeners = new ArrayList<>();
    private ArrayList<WeakReference<CacheListener>> configListeners = new ArrayList<>();
    /**
     * Bound to the main looper, so idle checks run on the main thread and take the cache lock like
     * the public methods.
     */
    private UpdateHandler handler = new UpdateHandler(Looper.getMainLooper());

    private class UpdateHandler extends Handler {

        public UpdateHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Locks the cache so the idle decision cannot interleave with a read, write or
            // write-back in progress.
            synchronized (PromoConfigCache.this) {
                // 10001: close the database once it is idle
                if (msg.what == 10001) {
                    handler.removeMessages(10001);
                    // A task counts as running until its status is FINISHED; while either download
                    // runs the database is kept open so its results can be stored.
                    boolean downloadInProgress = (promoTask != null && promoTask.getStatus() != AsyncTask.Status.FINISHED) ||
                            configTask != null && configTask.getStatus() != AsyncTask.Status.FINISHED;
                    // Example: opened at 0 ms, read again at 500 ms; the check at 1000 ms sees
                    // accessed, clears it and re-arms for 2000 ms, and with no use in between the
                    // database closes then.
                    if (downloadInProgress || accessed) {
                        accessed = false;
                        sendEmptyMessageDelayed(10001, closeDelayMs);
                    } else {
                        closeDatabase();
                    }
                }
            }
        }
    }

    /**
     * Returns the shared cache; the null branch recreates it under a class lock if the field is
     * ever empty.
     */
    public static PromoConfigCache getInstance() {
        if (instance == null) {
            synchronized (PromoConfigCache.class) {
                if (instance == null) {
                    instance = new PromoConfigCache();
                }
            }
        }
        return instance;
    }

    private PromoConfigCache() {
    }

    public void addPromoListener(CacheListener listener) {
        addListener(promoListeners, listener);
    }

    public void removePromoListener(CacheListener listener) {
        removeListener(promoListeners, listener);
    }

    public void addConfigListener(CacheListener listener) {
        addListener(configListeners, listener);
    }

    /**
     * Matches by identity and removes only the first matching reference.
     */
    private void removeListener(ArrayList<WeakReference<CacheListener>> list, CacheListener listener) {
        Iterator<WeakReference<CacheListener>> iter = list.iterator();
        while (iter.hasNext()) {
            WeakReference<CacheListener> current = iter.next();
            if (current.get() == listener) {
                iter.remove();
                break;
            }
        }
    }

    /**
     * Identity check keeps a listener from being registered twice in the same list.
     */
    private void addListener(ArrayList<WeakReference<CacheListener>> list, CacheListener listener) {
        for (WeakReference<CacheListener> ref : list) {
            if (ref.get() == listener) {
                return;
            }
        }
        list.add(new WeakReference<>(listener));
    }

    /**
     * Walks with an iterator so entries whose listener was collected can be removed during the
     * same pass.
     */
    private void notifyListeners(ArrayList<WeakReference<CacheListener>> listeners) {
        Iterator<WeakReference<CacheListener>> iter = listeners.iterator();
        while (iter.hasNext()) {
            CacheListener current = iter.next().get();
            if (current == null) {
                iter.remove();
            } else {
                current.onDataChanged();
            }
        }
    }

    /**
     * Opens the database, creating the tables the queries use, unless it is open already, and arms
     * the idle close.
     */
    public synchronized void open() {
        if (database == null || !database.isOpen()) {
            // Reopening after an idle close returns the same file, so stored rows and the
            // promo_cnt_shown counts persist.
            database = ARLabsApp.getAppContext().openOrCreateDatabase("promo_config.db", Context.MODE_PRIVATE, null);
            database.execSQL("CREATE TABLE IF NOT EXISTS APP_PROMOTION (_id INTEGER PRIMARY KEY AUTOINCREMENT, app_id INTEGER UNIQUE, " +
                    "package_name TEXT, app_ver INTEGER, name_strid INTEGER, description_strid INTEGER, logo_url TEXT, " +
                    "promo_cnt INTEGER, promo_cnt_shown INTEGER DEFAULT 0, priority INTEGER)");
            database.execSQL("CREATE TABLE IF NOT EXISTS STRINGS (str_id INTEGER, lang_id TEXT, str_value TEXT, UNIQUE (str_id, lang_id))");
            database.execSQL("CREATE TABLE IF NOT EXISTS CONFIGS (cfg_name TEXT UNIQUE, value_i INTEGER, value_f REAL, value_s TEXT)");
            // The idle check is armed only when the database is actually opened; later calls just
            // set accessed, which the running check keeps re-arming for.
            handler.sendEmptyMessageDelayed(10001, closeDelayMs);
        }
        accessed = true;
    }

    /**
     * Fetches the promotions and the config of the package from the server, newer than the stored
     * update ids.
     */
    public synchronized void update(String packageName) {
        // Opening first ensures the tasks' onPreExecute, which runs inside execute() on this
        // thread, can read the stored update ids.
        open();
        configTask = new ConfigFetchTask();
        configTask.cache = this;
        configTask.execute(packageName);
        promoTask = new PromoFetchTask();
        promoTask.cache = this;
        promoTask.execute(packageName);
    }

    /**
     * Pending idle checks are dropped first so none runs against the closed database; the next
     * open() arms a new one.
     */
    private void closeDatabase() {
        handler.removeMessages(10001);
        database.close();
    }

    /**
     * Runs the same query the list uses and reports whether it has any row; a failed query yields
     * false.
     */
    public synchronized boolean hasPromos(boolean onlyUnreadPromos) {
        boolean result = false;
        open();
        if (database.isOpen()) {
            Cursor cursor = queryPromotions(onlyUnreadPromos);
            if (cursor != null) {
                result = (cursor.getCount() > 0);
            }
            if (cursor != null) {
                cursor.close();
            }
            accessed = true;
        }
        return result;
    }

    public synchronized boolean hasUnseenPromos() {
        return hasPromos(true);
    }

    /**
     * The caller owns the returned cursor and must close it; it is null if SQLite rejects the
     * query.
     */
    public synchronized Cursor queryPromotions(boolean onlyUnreadPromos) {
        Cursor cursor = null;
        open();
        try {
            Locale locale = Locale.getDefault();
            // Language only, e.g. "pt" for a Portuguese default locale.
            String lang = locale.getLanguage().toLowerCase(Locale.ENGLISH);
            // Full tag in lowercase with a hyphen, e.g. pt_BR becomes "pt-br", to match the
            // lowercased lang_id values stored by the parser.
            String localeString = locale.toString().replace('_', '-').toLowerCase(Locale.ENGLISH);

            String query = "SELECT A._id, A.package_name AS package_name, A.app_ver AS app_ver, S1.str_value AS name, S2.str_value AS description, A.logo_url AS logo_url " +
                    "FROM APP_PROMOTION as A " +
                    "JOIN STRINGS AS S1 ON S1.str_id = A.name_strid " +
                    "JOIN STRINGS AS S2 ON S2.str_id = A.description_strid " +
                    "WHERE " + (onlyUnreadPromos ? "A.promo_cnt > A.promo_cnt_shown AND " : "") + "S1.lang_id = S2.lang_id AND " +
                    "S1.lang_id IN ( ?, ?, ? ) AND " +
                    "S1.lang_id = (SELECT S3.lang_id " +
                    "FROM STRINGS AS S3 " +
                    "WHERE S3.str_id = S1.str_id " +
                    "ORDER BY (CASE S3.lang_id " +
                    "WHEN ? THEN 1 " +
                    "WHEN ? THEN 2 " +
                    "WHEN ? THEN 3 " +
                    "ELSE 4 " +
                    "END) " +
                    "LIMIT 1 " +
                    ");";

            // The three locale values are bound twice, once for the IN list and once for the
            // ranking CASE, in the same order.
            cursor = database.rawQuery(query, new String[]{localeString, lang, "en", localeString, lang, "en"});
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        accessed = true;
        return cursor;
    }

    /**
     * Sets every row's shown count to its promo count, so the unread filter matches nothing until
     * the server raises a promo_cnt.
     */
    public synchronized void markPromosShown() {
        open();
        database.execSQL("UPDATE APP_PROMOTION SET promo_cnt_shown=promo_cnt");
        accessed = true;
        notifyListeners(promoListeners);
    }

    /**
     * Reads value_i for the name, falling back to the default when the name has no row or the
     * database is not open; this method does not open it.
     */
    public synchronized int getConfigInt(String configName, int defaultValue) {
        int result = defaultValue;
        try {
            if (database != null && database.isOpen()) {
                String[] projection = new String[]{"value_i"};
                String selection = "cfg_name=?";
                String[] selectionArgs = new String[]{configName};
                Cursor cursor = database.query("CONFIGS", projection, selection, selectionArgs, null, null, null);
                if (cursor.moveToFirst()) {
                    result = cursor.getInt(0);
                }
                if (cursor != null) {
                    cursor.close();
                }
                accessed = true;
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same lookup as getConfigInt on value_s; a missing row or a stored null both give the
     * default.
     */
    public synchronized String getConfigString(String configName, String defaultValue) {
        String result = null;
        try {
            if (database != null && database.isOpen()) {
                String[] projection = new String[]{"value_s"};
                String selection = "cfg_name=?";
                String[] selectionArgs = new String[]{configName};
                Cursor cursor = database.query("CONFIGS", projection, selection, selectionArgs, null, null, null);
                if (cursor.moveToFirst()) {
                    result = cursor.getString(0);
                }
                if (cursor != null) {
                    cursor.close();
                }
                accessed = true;
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return (result != null) ? result : defaultValue;
    }

    /**
     * Update-then-insert keeps promo_cnt_shown on existing rows. Example: a stored row with
     * promo_cnt 3 and shown 3 that arrives with promo_cnt 4 becomes unseen again; a new row starts
     * at shown 0.
     */
    private void storePromo(PromotedApp app) {
        ContentValues cv = new ContentValues();
        cv.put("app_id", app.appId);
        cv.put("package_name", app.packageName);
        cv.put("app_ver", app.appVer);
        cv.put("name_strid", app.nameStrId);
        cv.put("description_strid", app.descriptionStrId);
        cv.put("logo_url", app.logoUrl);
        cv.put("promo_cnt", app.promoCount);
        cv.put("priority", app.priority);
        // The row is keyed by the server's app_id, which is UNIQUE, not by the local _id.
        int rows = database.update("APP_PROMOTION", cv, "app_id=?", new String[]{Integer.valueOf(app.appId).toString()});
        if (rows == 0) {
            database.insert("APP_PROMOTION", null, cv);
        }

        // pre-cache the icon
        Picasso.with(ARLabsApp.getAppContext()).load(app.logoUrl)
                .resizeDimen(R.dimen.promo_app_icon_size, R.dimen.promo_app_icon_size)
                .fetch();
    }

    /**
     * Upsert on the (str_id, lang_id) unique pair: a repeated pair overwrites the old text.
     */
    private void storeString(StringEntry entry) {
        ContentValues cv = new ContentValues();
        cv.put("str_id", entry.strId);
        cv.put("lang_id", entry.langId);
        cv.put("str_value", entry.value);
        database.insertWithOnConflict("STRINGS", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The value's runtime type picks one column; the others are left null.
     */
    private void storeConfig(ConfigValue configValue) {
        ContentValues cv = new ContentValues();
        cv.put("cfg_name", configValue.name);
        if (configValue.value instanceof Integer) {
            cv.put("value_i", (Integer) configValue.value);
        } else if (configValue.value instanceof Double) {
            cv.put("value_f", (Double) configValue.value);
        } else {
            cv.put("value_s", (String) configValue.value);
        }
        // REPLACE on the unique cfg_name drops the old row, so a value changing type does not
        // leave a stale value in another column.
        database.insertWithOnConflict("CONFIGS", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns null for malformed JSON, an "error" key, a missing update_id or a negative one;
     * missing fields inside items default to 0 or an empty string.
     */
    PromoUpdate parsePromoResponse(String stringAnswer) {
        PromoUpdate update = null;
        try {
            JSONObject jsonAnswer = new JSONObject(stringAnswer);

            int updateId = -1;
            // An error key discards the whole response even if update_id is also present.
            boolean error = jsonAnswer.has("error");
            if (!error && jsonAnswer.has("update_id")) {
                updateId = jsonAnswer.optInt("update_id");
            }

            // An empty response with a valid id still yields an update, so the new id gets stored.
            if (updateId >= 0) {
                update = new PromoUpdate();
                update.updateId = updateId;

                JSONArray jsonPromotedApps = jsonAnswer.optJSONArray("promoted_apps");
                if (jsonPromotedApps != null) {
                    for (int i = 0; i < jsonPromotedApps.length(); i++) {
                        JSONObject obj = jsonPromotedApps.getJSONObject(i);

                        PromotedApp app = new PromotedApp();
                        app.appId = obj.optInt("app_id");
                        app.packageName = obj.optString("package_name");
                        app.nameStrId = obj.optInt("name_strid");
                        app.descriptionStrId = obj.optInt("description_strid");
                        app.logoUrl = obj.optString("logo_url");
                        app.appVer = obj.optInt("last_ver");
                        app.promoCount = obj.optInt("promo_cnt");
                        app.priority = obj.optInt("priority");

                        update.promotedApps.add(app);
                    }
                }

                JSONArray jsonStrings = jsonAnswer.optJSONArray("strings");
                if (jsonStrings != null) {
                    for (int i = 0; i < jsonStrings.length(); i++) {
                        JSONObject obj = jsonStrings.getJSONObject(i);

                        StringEntry entry = new StringEntry();
                        entry.strId = obj.optInt("str_id");
                        // Lowercased here so stored language ids match the lowercased locale
                        // values bound in queryPromotions.
                        entry.langId = obj.optString("lang_id").toLowerCase(Locale.ENGLISH);
                        entry.value = obj.optString("string");

                        update.strings.add(entry);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return update;
    }

    /**
     * A null array is treated as empty; an element that is not an object throws and the caller
     * drops the whole response.
     */
    private void parseConfigArray(JSONArray array, Vector<ConfigValue> results) throws JSONException {
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);

                ConfigValue value = new ConfigValue();
                value.name = obj.optString("cfg_name");
                // Type precedence is integer, then double, then string; a value_f next to a
                // non-null value_i is ignored.
                if (obj.has("value_i") && !obj.isNull("value_i")) {
                    value.value = obj.optInt("value_i");
                } else if (obj.has("value_f") && !obj.isNull("value_f")) {
                    value.value = obj.optDouble("value_f");
                } else {
                    value.value = obj.optString("value_s");
                }

                results.add(value);
            }
        }
    }

    /**
     * Same acceptance rules as parsePromoResponse: an error key, or a missing or negative
     * update_id, gives null.
     */
    private ConfigUpdate parseConfigResponse(String stringAnswer) {
        ConfigUpdate update = null;
        try {
            JSONObject jsonAnswer = new JSONObject(stringAnswer);

            int updateId = -1;
            boolean error = jsonAnswer.has("error");
            if (!error && jsonAnswer.has("update_id")) {
                updateId = jsonAnswer.optInt("update_id");
            }

            if (updateId >= 0) {
                update = new ConfigUpdate();
                update.updateId = updateId;

                parseConfigArray(jsonAnswer.optJSONArray("common_config"), update.commonConfigs);
                parseConfigArray(jsonAnswer.optJSONArray("app_config"), update.appConfigs);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return update;
    }

    /**
     * Downloads the config on a worker thread and stores it on the main thread; onPreExecute must
     * run before fetchConfig because it supplies the context and the stored id.
     */
    private class ConfigFetchTask extends AsyncTask<String, Void, ConfigUpdate> {
        /**
         * Stored id read before the download; -1 means nothing stored, which selects the full
         * query instead of the incremental one.
         */
        int updateId;
        Context context;
        PromoConfigCache cache;

        @Override
        protected ConfigUpdate doInBackground(String... params) {
            return fetchConfig(params);
        }

        @Override
        protected void onPostExecute(ConfigUpdate update) {
            applyConfig(update);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            context = ARLabsApp.getAppContext();
            updateId = cache.getConfigInt("UpdateId_Cfg", -1);
        }

        protected ConfigUpdate fetchConfig(String... params) {
            ConfigUpdate update = null;

            ARLabsApp app = ARLabsApp.getInstance();

            String packageName = params[0];
            String url;
            // The two URL formats come from string resources; only the incremental one takes the
            // update id as a second argument.
            if (updateId == -1) {
                url = String.format((Locale) null, context.getResources().getString(R.string.db_configquery_url), packageName);
            } else {
                url = String.format((Locale) null, context.getResources().getString(R.string.db_configquery_update_url),
                        packageName, updateId);
            }

            InputStream in = null;
            String stringAnswer = null;
            HttpURLConnection urlConnection = null;
            try {
                URL urlConv;
                urlConv = new URL(url);
                urlConnection = (HttpURLConnection) urlConv.openConnection();
                urlConnection.setConnectTimeout(10000);

                // The answer is read and parsed only when the connection's host equals the
                // requested host; otherwise the redirected event is logged and null is returned.
                if (urlConv.getHost().equals(urlConnection.getURL().getHost())) {
                    in = new BufferedInputStream(urlConnection.getInputStream());
                    stringAnswer = IoUtils.readStream(in);

                    update = cache.parseConfigResponse(stringAnswer);

                    if (app.analyticsType == ARLabsApp.AnalyticsType.FirebaseAnalytics) {
                        app.logEventWithType("Log_ConfigDB", "UpdateCfg");
                    }
                } else {
                    if (app.analyticsType == ARLabsApp.AnalyticsType.FirebaseAnalytics) {
                        app.logEvent("Log_ConfigDB", "UpdateCfg_Redirected");
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (app.analyticsType == ARLabsApp.AnalyticsType.FirebaseAnalytics) {
                    app.logEvent("Log_ConfigDB", "UpdateCfg_Fail");
                }
                Crashlytics.logException(e);
                if (stringAnswer != null) {
                    Crashlytics.log("ANSWER: " + stringAnswer);
                }
                Crashlytics.logException(new Exception("UpdateCfg_Fail"));
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return update;
        }

        /**
         * Writes all values, then the new update id if it differs, then the time of the update in
         * preferences; all of it happens under the cache lock.
         */
        protected void applyConfig(ConfigUpdate update) {
            super.onPostExecute(update);

            if (update != null) {
                boolean change = false;
                synchronized (cache) {
                    // If the database was closed meanwhile, the results are not written.
                    if (!cache.database.isOpen()) {
                        return;
                    }

                    for (ConfigValue entry : update.commonConfigs) {
                        cache.storeConfig(entry);
                        change = true;
                    }

                    for (ConfigValue entry : update.appConfigs) {
                        cache.storeConfig(entry);
                        change = true;
                    }

                    // Storing the new id makes the next update() request only changes since this
                    // one.
                    if (updateId != update.updateId) {
                        cache.storeConfig(new ConfigValue("UpdateId_Cfg", new Integer(update.updateId)));
                    }

                    // Storing configDB last_update time
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ARLabsApp.getAppContext());
                    SharedPreferences.Editor edit = sp.edit();
                    edit.putLong("configDb_last_update_config", Calendar.getInstance().getTimeInMillis());
                    edit.commit();
                }

                // Listeners are told only when at least one value was written, not when just the
                // id or time changed.
                if (change) {
                    cache.notifyListeners(cache.configListeners);
                }
            }
            // Clearing the task lets the idle check stop counting it as a running download.
            cache.configTask = null;
        }
    }

    /**
     * Promo counterpart of ConfigFetchTask with the same stages, writing promotions and strings
     * instead of config values.
     */
    private class PromoFetchTask extends AsyncTask<String, Void, PromoUpdate> {
        int updateId;
        Context context;
        PromoConfigCache cache;

        @Override
        protected PromoUpdate doInBackground(String... params) {
            return fetchPromo(params);
        }

        @Override
        protected void onPostExecute(PromoUpdate update) {
            applyPromo(update);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            context = ARLabsApp.getAppContext();
            // The promo id is kept in the CONFIGS table under its own name, separate from the
            // config id.
            updateId = cache.getConfigInt("UpdateId_Promo", -1);
        }

        /**
         * Same request flow as fetchConfig, on the promo URLs; a failure here only logs the
         * failure event.
         */
        protected PromoUpdate fetchPromo(String... params) {
            PromoUpdate update = null;

            ARLabsApp app = ARLabsApp.getInstance();

            String packageName = params[0];
            String url;
            if (updateId == -1) {
                url = String.format((Locale) null, context.getResources().getString(R.string.db_promoquery_url), packageName);
            } else {
                url = String.format((Locale) null, context.getResources().getString(R.string.db_promoquery_update_url),
                        packageName, updateId);
            }

            InputStream in = null;
            String stringAnswer = null;
            HttpURLConnection urlConnection = null;
            try {
                URL urlConv;
                urlConv = new URL(url);
                urlConnection = (HttpURLConnection) urlConv.openConnection();

                // Same host comparison as the config task; a mismatch logs a redirected event and
                // returns null.
                if (urlConv.getHost().equals(urlConnection.getURL().getHost())) {
                    in = new BufferedInputStream(urlConnection.getInputStream());
                    stringAnswer = IoUtils.readStream(in);

                    update = cache.parsePromoResponse(stringAnswer);

                    if (app.analyticsType == ARLabsApp.AnalyticsType.FirebaseAnalytics) {
                        app.logEventWithType("Log_ConfigDB", "UpdatePromo");
                    }
                } else {
                    if (app.analyticsType == ARLabsApp.AnalyticsType.FirebaseAnalytics) {
                        app.logEvent("Log_ConfigDB", "UpdatePromo_Redirected");
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (app.analyticsType == ARLabsApp.AnalyticsType.FirebaseAnalytics) {
                    app.logEvent("Log_ConfigDB", "UpdatePromo_Fail");
                }
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return update;
        }

        /**
         * Promotions are written before strings; both trigger a promo-listener notification, and
         * the id and time are stored as for config.
         */
        protected void applyPromo(PromoUpdate update) {
            super.onPostExecute(update);

            if (update != null) {
                boolean change = false;
                synchronized (cache) {
                    if (!cache.database.isOpen()) {
                        return;
                    }

                    // Each promo also starts a background image fetch of its logo at the icon
                    // size.
                    for (PromotedApp app : update.promotedApps) {
                        cache.storePromo(app);
                        change = true;
                    }

                    for (StringEntry entry : update.strings) {
                        cache.storeString(entry);
                        change = true;
                    }

                    // Only a changed id is written, so an unchanged response leaves UpdateId_Promo
                    // as it was.
                    if (updateId != update.updateId) {
                        cache.storeConfig(new ConfigValue("UpdateId_Promo", new Integer(update.updateId)));
                    }

                    // Storing Promo_DB last_update time
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ARLabsApp.getAppContext());
                    SharedPreferences.Editor edit = sp.edit();
                    edit.putLong("configDb_last_update_promo", Calendar.getInstance().getTimeInMillis());
                    edit.commit();
                }

                if (change) {
                    cache.notifyListeners(cache.promoListeners);
                }
            }
            // Reached whenever the database was open for the write-back or the response was null.
            cache.promoTask = null;
        }
    }
}
