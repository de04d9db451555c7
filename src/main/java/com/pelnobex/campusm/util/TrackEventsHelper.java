/*
 * Collects debug-log events in a shared static queue, uploads them as one JSON request to a logger
 * service, and forwards analytics and errors to App Center. setProperties(cmApp, Context) must run
 * first: it fills baseMessageParams, app and serviceUrl, and until app is set addEventLog and
 * uploadEventLogs return early. addEventLog filters each event by the level that
 * setStartupLogLevel chose, queues it and hands an upload to the debouncer. An upload builds the
 * body, flags the events it contains, and removes only flagged events after a successful response,
 * so events added while the request is in flight stay queued.
 */
package com.pelnobex.campusm.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.Nullable;

import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.attendanceV2.AttendanceV2WebViewClient;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.connection.ServiceConnect;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.altbeacon.beacon.Beacon;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackEventsHelper {
    /**
     * Set only by setProperties(cmApp, Context); null until then.
     */
    private static String serviceUrl;
    private static cmApp app;
    private static Context context;
    /**
     * A synchronizedList locks on itself, so the synchronized(events) blocks share its lock and
     * also guard iteration, which the wrapper alone does not.
     */
    private static final List<LogEvent> events = Collections.synchronizedList(new ArrayList<LogEvent>());
    private static Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    public static MessageParams baseMessageParams = null;
    private static final String logTag = AttendanceV2WebViewClient.class.getSimpleName();
    /**
     * One body reused for every upload: each build overwrites the identifier keys and replaces the
     * "events" array rather than starting a new object.
     */
    public static JSONObject request = new JSONObject();
    /**
     * Every addEventLog call passes the same key, Void.class, to this one debouncer.
     */
    static final Debouncer debouncer = new Debouncer();
    /**
     * Counts uploads that get past the early returns, including those whose events array turns out
     * to be empty.
     */
    public static Integer counter = 0;
    /**
     * Stays NOT_SET until setStartupLogLevel runs; while NOT_SET no event is queued and no upload
     * is sent.
     */
    private static LogLevel startupLogLevel = LogLevel.NOT_SET;
    /**
     * Custom properties attached to App Center error reports; trackError writes its "tag" entry
     * into this same map.
     */
    private static Map<String, String> properties;

    /**
     * Ordinal order is the filter: addEventLog keeps an event only when its ordinal is at most the
     * startup level's, so DEBUG (3) admits ERROR, INFO and DEBUG, while NONE (0) admits only
     * events logged at NONE; NOT_SET is rejected separately.
     */
    public enum LogLevel
    {
        NONE,
        ERROR,
        INFO,
        DEBUG,
        NOT_SET
    }

    /**
     * Run by the debounced runnable from event2Web; sends every queued event in one request and
     * drops them only once the service reports success.
     */
    static void uploadEventLogs()
    {
        trackAppCenterEvent("uploadEventLogs", "inside uploadEventLogs, startupLogLevel is " + TrackEventsHelper.startupLogLevel);
        if (app == null)
        {
            return;
        }
        if (TrackEventsHelper.startupLogLevel == LogLevel.NOT_SET)
        {
            return;
        }
        // Builds the body from every queued event, then flags those same events, holding the lock
        // so no event queued in between is flagged without being sent and then dropped.
        synchronized (events)
        {
            generateDebugLogRequestBody();
            flagEventsToRemove();
        }
        // Incremented before the empty check, so it also counts attempts that send nothing.
        counter++;
        try
        {
            // If the body builder failed before "events" was ever stored, getJSONArray throws
            // JSONException, which is only printed; with an empty array no request is made and
            // nothing is flagged for removal in a way that matters, since the queue is empty.
            if (request.getJSONArray("events").length() > 0)
            {
                ServiceConnect connector = new ServiceConnect(app, serviceUrl);
                JSONObject response = connector.callJSONService(request);
                LogEventResponse logEventResponse = LogEventResponseParseHelper.INSTANCE.parseFromJSON(response);
                trackAppCenterEvent("uploadEventLogs LogEventResponse","LogEventResponse is "+ response);
                // On failure the events stay queued and flagged; the next upload flags the whole
                // queue again and resends them together with newer events.
                if (logEventResponse.getSuccess())
                {
                    removeFlaggedEvents();
                    String message = logEventResponse.getMessage();
                }
                else
                {
                    String message = logEventResponse.getErrorMsg();
                    String responseMessage = logEventResponse.getMessage();
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        } catch (Exception e)
        {
            trackAppCenterEvent("uploadEventLogs", "inside uploadEventLogs, exception is: "+ e.toString());
            Log.e(logTag, "uploadEventLogs: failed", e);
        }
    }

    /**
     * Collects the org code, profile id and person id into baseMessageParams, then stores the app,
     * the context and the logger URL. It must run before events are queued, since app is the flag
     * that lets addEventLog and uploadEventLogs proceed.
     */
    public static  void setProperties(cmApp app, Context ctx) {
        MessageParams messageParams = new MessageParams();
        String brand = android.os.Build.BRAND;
        String deviceMake = android.os.Build.MODEL;
        TelephonyManager manager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        String carrierName = manager.getNetworkOperatorName();
        String languageCode = Locale.getDefault().getDisplayLanguage();
        String countryCode = Locale.getDefault().getDisplayCountry();
        String deviceOS = getOS();
        app.getLanguageIDByProfileID(app.profileId);
        messageParams.orgCode = cmApp.getMasterOrgCode(ctx);
        messageParams.profileId = app.profileId;
        messageParams.personId = app.personId;
        baseMessageParams = messageParams;
        Map<String,String> propertyMap = null;
        try {
            propertyMap = new HashMap<>();
            // Copies only the first declared MessageParams field, by name and value, into the
            // property map; when there are no fields or the read is refused, the map becomes null.
            Field[] fields = baseMessageParams.getClass().getDeclaredFields();
            if (fields.length > 0) {
                Field field = fields[0];
                field.setAccessible(true);
                String name = field.getName();
                String value = field.get(baseMessageParams).toString();
                propertyMap.put(name, value);
            } else {
                propertyMap = null;
            }
        } catch (IllegalAccessException exp) {
            Dbg.e("Field is not accessible", exp.getMessage());
            propertyMap = null;
        }

        TrackEventsHelper.properties = propertyMap;
        TrackEventsHelper.app = app;
        TrackEventsHelper.context = ctx;
        // URL is the startup data's webHost followed by the resource template with {orgCode}
        // replaced; the context field is assigned just above, so getOrgCode reads the new context.
        TrackEventsHelper.serviceUrl = (String)TrackEventsHelper.app.startupData.get("webHost") + app.getString(R.string.campusmUrlShcmeforDebugLogger).replace("{orgCode}", cmApp.getOrgCode(context));
    }

    /**
     * Replaces the App Center property map outright; app, context and the URL are left as they
     * were.
     */
    public static  void setProperties(Map<String,String> props) {
        TrackEventsHelper.properties = props;
    }

    public  static void trackAppCenterEvent(String eventName, @Nullable Map<String, String> properties){
        com.microsoft.appcenter.analytics.Analytics.trackEvent(eventName, properties);
    }

    /**
     * Copies each String field of the event into a JSON object under the field's own name, so an
     * event becomes {"message": ..., "timestamp": ...} and the boolean removal flag is left out; a
     * failing field read logs the error and returns what was filled so far.
     */
    private static JSONObject eventToJson(LogEvent logEvent)
    {
        JSONObject event = new JSONObject();
        try {
            for(Field field : logEvent.getClass().getDeclaredFields()) {
                field.setAccessible(true);
                Object value = null;
                String name = field.getName();
                Class type = field.getType();
                String typeName = type.getName();

                if (typeName == String.class.getName()) {
                    value = field.get(logEvent);
                    event.put(name, value);
                }
            }
        }
        catch (JSONException exp) {
            Dbg.e("Field is not accessible", exp.getMessage());
        } catch (IllegalAccessException exp) {
            Dbg.e("Field is not accessible", exp.getMessage());
        }

        return event;
    }

    /**
     * Runs while uploadEventLogs already holds the list lock; the lock is reentrant, so taking it
     * again here is allowed.
     */
    public static void flagEventsToRemove()
    {
        // mark every queued event, so it can be removed after a successful upload
        synchronized (events)
        {
            for (LogEvent event : events) {
                event.flaggedForRemoval = true;
            }
        }
    }

    public static void removeFlaggedEvents()
    {
        // remove the flagged events from the list
        synchronized (events)
        {
            Iterator<LogEvent> iter = events.iterator();
            while (iter.hasNext()) {
                LogEvent event = iter.next();
                if (event.flaggedForRemoval) {
                    iter.remove();
                }
            }
        }
    }

    public static void removeAllEventLogs()
    {
        // remove all logs
        synchronized (events)
        {
            events.clear();
        }
    }

    /**
     * Needs baseMessageParams from setProperties first. Each identifier is written as a string, so
     * a null id is sent as the text "null". The "events" key is then replaced with the JSON form
     * of every event queued at this moment.
     */
    public static void generateDebugLogRequestBody()
    {
        try {
            for(Field field : baseMessageParams.getClass().getDeclaredFields()) {
                field.setAccessible(true);
                String name = field.getName();
                Class type = field.getType();
                Object value = field.get(baseMessageParams);
                request.put(name, String.valueOf(value));
            }

            JSONArray jsonEvents = new JSONArray();
            synchronized (events)
            {
                for (LogEvent logEvent : events) {
                    JSONObject jsonEvent = eventToJson(logEvent);
                    jsonEvents.put(jsonEvent);
                }
            }

            request.put("events",jsonEvents);
        }
        catch (JSONException exp) {
            Dbg.e("Field is not accessible", exp.getMessage());
        } catch (IllegalAccessException exp) {
            Dbg.e("Field is not accessible", exp.getMessage());
        }
    }

    /**
     * Builds "android : <release>" and, for each VERSION_CODES constant equal to the running SDK
     * level n, appends " : NAME : sdk=n", giving for example "android : R : NAME : sdk=n".
     */
    public static String getOS(){
        StringBuilder builder = new StringBuilder("android : ").append(Build.VERSION.RELEASE);
        Field[] fields=Build.VERSION_CODES.class.getFields();
        for(Field field: fields){
            String fieldName = field.getName();
            int fieldValue=-1;
            try{
                // The constants are static, so the object passed to getInt is ignored; a constant
                // that cannot be read keeps -1 and never matches a real SDK level.
                fieldValue=field.getInt(new Object());
            } catch(IllegalArgumentException e){
                e.printStackTrace();
            } catch(IllegalAccessException e){
                e.printStackTrace();
            } catch(NullPointerException e){
                e.printStackTrace();
            }
            if(fieldValue==Build.VERSION.SDK_INT){
                builder.append(" : ");
                builder.append(fieldName).append(" : ");
                builder.append("sdk=").append(fieldValue);
            }
        }
        return builder.toString();
    }

    /**
     * Maps "1", "2" and "3" to ERROR, INFO and DEBUG; any other string, such as "0" or "", sets
     * NONE, and a null value makes the string switch throw NullPointerException.
     */
    public static void setStartupLogLevel(String value)
    {
        switch (value)
        {
            case "1":
                TrackEventsHelper.startupLogLevel = LogLevel.ERROR;
                break;
            case "2":
                TrackEventsHelper.startupLogLevel = LogLevel.INFO;
                break;
            case "3":
                TrackEventsHelper.startupLogLevel = LogLevel.DEBUG;
                break;
            default:
                TrackEventsHelper.startupLogLevel = LogLevel.NONE;
                break;
        }
    trackAppCenterEvent("inside setStartupLogLevel, startupLogLevel set to ",TrackEventsHelper.startupLogLevel.toString());
    }

    public static Map<String,String> getProperties(){
        return TrackEventsHelper.properties;
    }

    /**
     * Log a message for debug logger with an empty tag and sub-tag and no log-level
     *
     * @param message
     * @param description
     */
    public static void addEventLog(String message, String description)
    {
        addEventLog(message, "", "", description, null);
    }

    /**
     * Log a message for debug logger with log-level {@param level}
     *
     * @param message
     * @param description
     * @param level
     */
    public static void addEventLog(String message, String description, @Nullable LogLevel level)
    {
        addEventLog(message, null, null, description, level);
    }

    /**
     * Sends the value under a "value" key to App Center and to app.addHitToInsight; it does
     * nothing before setProperties stores app, and any failure is swallowed.
     */
    public static void trackAppCenterEvent(String eventName, String value) {
        try {
            if (app == null)
                return;

            Map<String, String> properties = new HashMap();
            properties.put("value", value);
            com.microsoft.appcenter.analytics.Analytics.trackEvent(eventName, properties);
            app.addHitToInsight(eventName, value);
        } catch (Exception e) { }
    }

    /**
     * Log a message for debug logger with tag {@param tag} and log-level {@param level}
     *
     * @param message
     * @param tag
     * @param description
     * @param level
     */
    public static void addEventLog(String message, @Nullable String tag, String description, @Nullable LogLevel level)
    {
        addEventLog(message, tag, null, description, level);
    }

    /**
     * Reuses the shared properties map and creates it if needed, so the "tag" written here stays
     * in that map for later reports until the next call overwrites it.
     */
    public static void trackError(Exception ex, String api) {
        try {
            if(TrackEventsHelper.properties == null)
                TrackEventsHelper.properties = new HashMap();

            TrackEventsHelper.properties.put("tag", api);
            com.microsoft.appcenter.crashes.Crashes.trackError(ex, TrackEventsHelper.properties, null);
        } catch (Exception e) {
            Dbg.e("trackEvent error: ", e.getMessage());
        }
    }

    /**
     * Queue a message for the debug logger when {@param level} is within the startup log-level,
     * and schedule an upload of the queued events.
     * If {@param level} is not passed, the event is treated as "DEBUG"
     *
     * @param message
     * @param tag
     * @param subtag
     * @param description
     * @param level
     */
    public static void addEventLog(String message, @Nullable String tag, @Nullable String subtag, String description, @Nullable LogLevel level)
    {
        boolean appIsNull = app == null;
        String value = appIsNull ? "true" : "false";
        trackAppCenterEvent("inside addEventLog, app is null?  ", value);
        // Returns before any filtering until setProperties(cmApp, Context) has stored the app.
        if ( app == null ) {
            return;
        }
        trackAppCenterEvent("inside addEventLog," + "lo startupLogLevel is " + TrackEventsHelper.startupLogLevel, value);
        if (level == null) {
            // no level given: treat the event as DEBUG
            level = LogLevel.DEBUG;
        }
        // Example: with a startup level of INFO (2), an event at DEBUG (3) fails 3 <= 2 and is
        // dropped, while an ERROR (1) event passes and is queued.
        if (!(TrackEventsHelper.startupLogLevel != LogLevel.NOT_SET && level.ordinal() <= TrackEventsHelper.startupLogLevel.ordinal())) {
            // start up log level was not set or the log level is greater than the set startup log level
            return;
        }
        LogEvent event = new LogEvent();
        event.message = message;

        Object eventValue = null;

        String uniqueEventId = "";
        if (app != null) {
            eventValue = String.valueOf(app.startupTime);
        }
        if (app != null) {
            eventValue = (cmApp.currentLocation != null) ? String.format("\"{\\\"position\\\":{\\\"longtitue\\\":\\\"%1$s\\\",\\\"latitude\\\":\\\":%2$s\\\"}}", cmApp.currentLocation.getLongitude(), cmApp.currentLocation.getLatitude()) : "";
        }
        eventValue = null;
        if (app != null) {
            eventValue = (app.rolesLastUpdated != null) ? app.rolesLastUpdated.toString() : "null";
        }
        eventValue = null;
        if (app != null) {
            eventValue = (app.profilesLastUpdated != null) ? app.profilesLastUpdated.toString() : "null";
        }
        eventValue = null;
        if (app != null) {
            if ((app.CMAUTHTokens != null) && (app.CMAUTHTokens.size() != 0)) {
                String cmAuthTokenStr = "";
                for (Map.Entry<String, Object> tokenKey : app.CMAUTHTokens.entrySet())
                {
                    String serviceAccessId = tokenKey.getKey().replace("_", "");
                    HashMap tokenValue = app.getCMAUTHToken(serviceAccessId);
                    cmAuthTokenStr = String.format("{\\\"serviceAccessId\\\":\\\"%1$s\\\",\\\"token\\\":\\\":%2$s\\\",\\\"expiryDate\\\":\\\"%3$s\\\"}", serviceAccessId,tokenValue.get("token"), tokenValue.get("expiryDate")) + ",";
                }
                cmAuthTokenStr = cmAuthTokenStr.substring(0, cmAuthTokenStr.length() - 1);
                cmAuthTokenStr = String.format("\"{\\\"cmAuthTokens\\\":%1$s}", cmAuthTokenStr);
            }
        }

        eventValue = null;
        if (app != null) {
            ArrayList<Beacon> interactedBeacons = app.getInteractiveBeacons();
            if ((interactedBeacons != null) && (interactedBeacons.size() != 0)) {
                String beaconsIdsString = "";
                for (Beacon b : interactedBeacons)
                {
                    beaconsIdsString = new StringBuilder(beaconsIdsString).append(b.getId1())
                            .append(b.getId2()).append(b.getId3()).append(",").toString();
                }
                beaconsIdsString = beaconsIdsString.substring(0, beaconsIdsString.length() - 1);
            }
        }
        String logLevelValue = String.valueOf(level.ordinal());
        // The timestamp is epoch milliseconds as a decimal string, matching the String type that
        // eventToJson copies into the upload.
        event.timestamp = String.valueOf(System.currentTimeMillis());
        String feedKey = baseMessageParams.orgCode + baseMessageParams.profileId + baseMessageParams.personId + event.message + event.timestamp;
        String feedKeyHash = String.valueOf(feedKey.hashCode());

        uniqueEventId = cmApp.getCurrentClientSessionId();
        // Added under the list lock so it cannot slip between an upload building its body and
        // flagging the same events.
        synchronized (events)
        {
            events.add(event);
        }

        // Each call hands the debouncer a new upload runnable with a one-second delay under the
        // shared key.
        debouncer.debounce(Void.class, event2Web(), 1000L, TimeUnit.MILLISECONDS);
    }
    /**
     * Wraps uploadEventLogs in a Runnable so the debouncer can run it later.
     */
    private static Runnable event2Web() {
        return new Runnable() {
            @Override
            public void run() {
                uploadEventLogs();
            }
        };
    }
}
