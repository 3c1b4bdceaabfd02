/*
 * Links the app to a remote measurement service and fetches activity, body and sleep data from it,
 * keeping tokens and progress timestamps in the Settings store. Access works as a chain of
 * actions: a request token is fetched, the user approves it in a WebView, and the approved token
 * is exchanged for an access token and user id. Each action's canExecute checks the stored
 * settings. When they are missing, createPreliminaryAction returns the previous link of the chain,
 * so RetrieveAction leads back through AccessTokenAction, UserAuthAction and RequestTokenAction.
 * RetrieveAction starts one asynchronous GET per requested data kind and reports once every
 * requested reply has arrived. ClearAction removes the stored per-device state so the chain starts
 * over.
 */
package com.valtazo.devices.withings;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import com.valtazo.RESTLayer.RESTTasks;
import com.valtazo.RESTLayer.Request;
import com.valtazo.RESTLayer.Response;
import com.valtazo.RESTLayer.cache.persistence.Settings;
import com.valtazo.RESTLayer.cache.persistence.SettingsDBEntry;
import com.valtazo.RESTLayer.marshalling.model.Link;
import com.valtazo.RESTLayer.marshalling.model.Methods;
import com.valtazo.devices.BaseDevice;
import com.valtazo.devices.DefaultExecutable;
import com.valtazo.devices.ICatalog;
import com.valtazo.devices.IConsequences;
import com.valtazo.devices.IEventListener;
import com.valtazo.devices.IEventSource;
import com.valtazo.devices.IExecutable;
import com.valtazo.devices.Utils;
import com.valtazo.withings.DecodeBody;
import com.valtazo.withings.Withings;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Exposes clear, prepare and retrieve as executables; all of them read and write Settings through
 * mContext, so every action depends on the constructor having found a context.
 */
public class WithingsDevice extends BaseDevice {
    /**
     * Android context used to open a new Settings store in each check and action; the constructor
     * rejects null.
     */
    private Context mContext;
    /**
     * WebView in which UserAuthAction shows the authorization page.
     */
    private WebView mWww;
    /**
     * Event source that UserAuthAction listens to, treating each event's data as a URL string to
     * detect the redirect back.
     */
    private IEventSource mWwwDone;

    /**
     * Pulls its collaborators from the catalog by the keys "context", "www" and "wwwDone"; an
     * entry of another type makes the cast throw ClassCastException. Only the context is checked
     * for null, because every Settings access needs it.
     */
    public WithingsDevice(String name, ICatalog catalog) {
        super(name);
        mContext = (Context)catalog.require("context");
        mWww = (WebView)catalog.require("www");
        mWwwDone = (IEventSource)catalog.require("wwwDone");
        if (mContext == null) {
            Log.d("MCONTEXT", "is NULL!");
            throw new RuntimeException("mContext is null!");
        }
    }

    @Override
    public IExecutable getClearAction() {
        return new ClearAction();
    }

    @Override
    public IExecutable getPrepareAction() {
        // Preparing means obtaining an access token; that action brings in the earlier steps
        // through its own preliminary action when their settings are missing.
        return new AccessTokenAction();
    }

    @Override
    public IExecutable getRetrieveAction(String argument) {
        // The argument is a free-form string that RetrieveAction scans for data-kind keywords.
        return new RetrieveAction(argument);
    }

    /**
     * A request token counts as fresh when its generation time, stored in milliseconds by
     * RequestTokenAction, lies less than 100000 ms in the past. For example, stored 1,000,000 with
     * now 1,099,999 is valid, but now 1,100,000 is stale. A missing entry means invalid, and a
     * non-numeric value makes parseLong throw NumberFormatException.
     */
    private boolean isRequestTokenValid() {
        boolean bValid = false;
        Settings s = new Settings(mContext);
        SettingsDBEntry rec = s.getSettingFromKey(getPropertyName("RequestTokenSecret_GENTIME"));
        if (rec != null) {
            long millis = Long.parseLong(rec.value1);
            if (System.currentTimeMillis() - millis < 100000) { // valido per poco piu' di 1 minuto
                bValid = true;
            }
        }
        return bValid;
    }

    /**
     * True only when UserAuthAction has stored the string "true" after seeing the redirect;
     * ClearAction's deletion makes it false again.
     */
    private boolean isRequestTokenAuthorized() {
        Settings s = new Settings(mContext);
        SettingsDBEntry rec = s.getSettingFromKey(getPropertyName("RequestTokenSecret_AUTHORIZED"));
        return rec == null ? false : rec.value1.equals("true");
    }
    /**
     * Collects the raw reply body for each requested data kind into its own field; null in a field
     * means the reply is still awaited, which checkFire relies on.
     */
    private class RetrieveAction extends DefaultExecutable {
        private boolean mPastActivityReq = false;
        private boolean mCurrentActivityReq = false;
        private boolean mBodyReq = false;
        private boolean mSleepReq = false;
        private boolean mSleepSummaryReq = false;
        private String mPastActivity = null;
        private String mCurrentActivity = null;
        private String mBody = null;
        private String mSleep = null;
        private String mSleepSummary = null;
        /**
         * Flags are set by substring search, so one argument can enable several kinds:
         * "pastactivities body" sets mPastActivityReq and mBodyReq. An argument matching none
         * leads doExecute straight to an empty completion.
         */
        public RetrieveAction(String argument) {
            super("RETRIEVE");
            if (argument.contains("pastactivities")) mPastActivityReq = true;
            if (argument.contains("currentactivities")) mCurrentActivityReq = true;
            if (argument.contains("body")) mBodyReq = true;
            if (argument.contains("sleep")) mSleepReq = true;
            if (argument.contains("slipsummary")) mSleepSummaryReq = true;
        }
        @Override
        public boolean canExecute() {
            // Needs the API key pair plus the access token and user id that AccessTokenAction
            // stores; without them the access-token step must run first.
            Settings s = new Settings(mContext);
            return (s.getSettingFromKey("WITHINGS_API_KEY") != null) && (s.getSettingFromKey(getPropertyName("AccessTokenSecret")) != null) && (s.getSettingFromKey(getPropertyName("UserId")) != null);
        }
        @Override
        public IExecutable createPreliminaryAction() {
            return canExecute() ? null : new AccessTokenAction();
        }
        /**
         * Reads the credentials once, then fires an independent GET for each requested kind. The
         * callbacks may return in any order; each stores its body and calls checkFire. The
         * settings read here exist whenever canExecute holds.
         */
        @Override
        public void doExecute(IConsequences cons) {
            Log.d("ACTION", getName());
            Settings s = new Settings(mContext);
            SettingsDBEntry consumerKeySecret = s.getSettingFromKey("WITHINGS_API_KEY");
            String consumerKey = consumerKeySecret.value1;
            String consumerSecret = consumerKeySecret.value2;
            SettingsDBEntry accessTokenSecret = s.getSettingFromKey(getPropertyName("AccessTokenSecret"));
            String accessToken = accessTokenSecret.value1;
            String accessSecret = accessTokenSecret.value2;
            String userId = s.getSettingFromKey(getPropertyName("UserId")).value1;
            // With no kind requested, goes straight to checkFire, which then completes with an
            // empty map.
            if (mPastActivityReq || mCurrentActivityReq || mBodyReq || mSleepReq || mSleepSummaryReq) {
                if (mPastActivityReq) {
                    // The stored timestamp and Utils.yesterday() are in seconds, as the
                    // multiplication by 1000 for Date shows; the query covers the span from the
                    // last stored measure up to yesterday.
                    Long startTime = Long.parseLong(s.getSettingFromKey(getPropertyName("ACTIVITY_LAST_MEASURE_TIMESTAMP")).value1);
                    Date dStartTime = new Date(startTime*1000);

                    Long endTime = Utils.yesterday();
                    Date dEndTime = new Date(endTime*1000);

                    Log.d("TEST_TIMESTAMP","Past query Start: " + dStartTime.toString());
                    Log.d("TEST_TIMESTAMP","Past query End: " + dEndTime.toString());


                    // Each branch wraps its URL in a GET Link on a fresh Request and hands it to a
                    // RESTTask, whose callback runs when the reply arrives.
                    String url = Withings.getInstance().getURLActivityMeasures(consumerKey, consumerSecret, accessToken, accessSecret, userId, startTime, endTime);
                    Request req = new Request();
                    Link link = new Link();
                    link.setMethod(Methods.GET);
                    link.setHref(url);
                    req.setLink(link);
                    RESTTasks.RESTTask task = RESTTasks.getInstance().new RESTTask(req, Objects.requireNonNull(RESTTasks.getInstance()).new RestTaskCallback() {
                        @Override
                        public void onTaskComplete(Response response) {
                            mPastActivity = response.getBody();
                            checkFire();
                        }
                    });
                    task.execute(new Request[0]);
                }
                if (mCurrentActivityReq) {
                    // Start and end are both Utils.today(), so this query asks for today's
                    // activity only.
                    Long startTime = Utils.today();
                    Log.d("ACTIVITY", "Current query " + startTime);
                    Long endTime = Utils.today();
                    String url = Withings.getInstance().getURLActivityMeasures(consumerKey, consumerSecret, accessToken, accessSecret, userId, startTime, endTime);
                    Request req = new Request();
                    Link link = new Link();
                    link.setMethod(Methods.GET);
                    link.setHref(url);
                    req.setLink(link);
                    RESTTasks.RESTTask task = RESTTasks.getInstance().new RESTTask(req, Objects.requireNonNull(RESTTasks.getInstance()).new RestTaskCallback() {
                        @Override
                        public void onTaskComplete(Response response) {
                            mCurrentActivity = response.getBody();
                            checkFire();
                        }
                    });
                    task.execute(new Request[0]);
                }
                if (mBodyReq) {
                    SettingsDBEntry sr = s.getSettingFromKey(getPropertyName("BODY_LAST_MEASURE_TIMESTAMP"));
                    // With no stored timestamp the body query starts at 0, the Unix epoch, so it
                    // covers the full history.
                    Long startTime=0L;
                    if(sr!=null)
                        startTime = Long.parseLong(sr.value1);
                    Log.d("STARTIME", "Body " + startTime);
                    String url = Withings.getInstance().getURLBodyMeasures(consumerKey, consumerSecret, accessToken, accessSecret, userId, startTime);
                    Request req = new Request();
                    Link link = new Link();
                    link.setMethod(Methods.GET);
                    link.setHref(url);
                    req.setLink(link);
                    RESTTasks.RESTTask task = RESTTasks.getInstance().new RESTTask(req, Objects.requireNonNull(RESTTasks.getInstance()).new RestTaskCallback() {
                        @Override
                        public void onTaskComplete(Response response) {
                            mBody = response.getBody();
                            checkFire();
                        }
                    });
                    task.execute(new Request[0]);
                }
                if (mSleepReq) {
                    SettingsDBEntry sr = s.getSettingFromKey(getPropertyName("SLEEP_LAST_MEASURE_TIMESTAMP"));
                    Long startTime = 0L;
                    if(sr!=null)
                        startTime = Long.parseLong(sr.value1);

                    Log.d("STARTIME", "Sleep " + startTime);

                    // Current time in seconds, matching the unit of the stored timestamps. The
                    // window is then capped at 518400 s (6 days): start 0 and end 1,000,000 gives
                    // start 481,600.
                    Long endTime = System.currentTimeMillis() / 1000L;
                    //Limit query period to max 6 days
                    if(endTime - startTime > 6*24*60*60)
                        startTime = endTime - (6*24*60*60);


                    String url = Withings.getInstance().getURLSleepMeasures(consumerKey, consumerSecret, accessToken, accessSecret, userId, startTime, endTime);
                    Request req = new Request();
                    Link link = new Link();
                    link.setMethod(Methods.GET);
                    link.setHref(url);
                    req.setLink(link);
                    RESTTasks.RESTTask task = RESTTasks.getInstance().new RESTTask(req, Objects.requireNonNull(RESTTasks.getInstance()).new RestTaskCallback() {
                        @Override
                        public void onTaskComplete(Response response) {
                            mSleep = response.getBody();
                            checkFire();
                        }
                    });
                    task.execute(new Request[0]);
                }
                if (mSleepSummaryReq) {
                    SettingsDBEntry sr = s.getSettingFromKey(getPropertyName("SLEEP_SUMMARY_LAST_MEASURE_TIMESTAMP"));
                    Long startTime = 0L;
                    if(sr!=null)
                        startTime = Long.parseLong(sr.value1);

                    Log.d("SleepSummary", "STARTTIME " + startTime);

                    // End is yesterday rather than now, and the same 6-day cap follows: with end
                    // 1,000,000 and stored start 400,000, the start moves to 481,600.
                    Long endTime = Utils.yesterday();
                    Log.d("SleepSummary", "ENDTIME " + endTime);

                    //Limit query period to max 6 days
                    if(endTime - startTime > 6*24*60*60)
                        startTime = endTime - (6*24*60*60);


                    String url = Withings.getInstance().getURLSleepSummary(consumerKey, consumerSecret, accessToken, accessSecret, userId, startTime, endTime);
                    Request req = new Request();
                    Link link = new Link();
                    link.setMethod(Methods.GET);
                    link.setHref(url);
                    req.setLink(link);
                    // A stored start later than yesterday leaves an inverted window. In that case
                    // no request is sent and an empty string is stored instead, so checkFire still
                    // sees the slot filled and can complete.
                    if(endTime >= startTime) {
                        RESTTasks.RESTTask task = RESTTasks.getInstance().new RESTTask(req, Objects.requireNonNull(RESTTasks.getInstance()).new RestTaskCallback() {
                            @Override
                            public void onTaskComplete(Response response) {
                                mSleepSummary = response.getBody();
                                checkFire();
                            }
                        });
                        task.execute(new Request[0]);
                    }
                    else{
                        mSleepSummary = "";
                        checkFire();
                    }
                }
            }
            else{
                checkFire();
            }
        }
        /**
         * Runs after every reply and fires only when each requested slot is non-null, so the last
         * reply to arrive triggers completion. A reply whose getBody() returns null leaves its
         * slot waiting.
         */
        private void checkFire() {
            if ((!mPastActivityReq || mPastActivity!=null)              &&
                (!mCurrentActivityReq || mCurrentActivity!=null)        &&
                (!mBodyReq || mBody!=null)                              &&
                (!mSleepReq || mSleep!=null)                            &&
                (!mSleepSummaryReq || mSleepSummary!=null)) {

                // The map holds only the requested kinds, keyed "pastActivity", "currentActivity",
                // "body", "sleep" and "sleepSummary", with the raw body strings as values.
                Map<String,String> measures = new HashMap<String,String>();
                if(mPastActivityReq)
                    measures.put("pastActivity",mPastActivity);
                if(mCurrentActivityReq)
                    measures.put("currentActivity",mCurrentActivity);
                if(mBodyReq)
                    measures.put("body",mBody);
                if(mSleepReq)
                    measures.put("sleep",mSleep);
                if(mSleepSummaryReq)
                    measures.put("sleepSummary",mSleepSummary);

                fireCompleted(measures);
            }
        }
    }

    /**
     * Exchanges the approved request token for an access token and user id.
     */
    private class AccessTokenAction extends DefaultExecutable {
        public AccessTokenAction() {
            super("APPACCESSTOKEN");
        }
        @Override
        public boolean canExecute() {
            // Runs only with a request token that is both fresh (under 100 s old) and marked
            // authorized; otherwise UserAuthAction must run first.
            Settings s = new Settings(mContext);
            boolean irtv = isRequestTokenValid();
            boolean irta = isRequestTokenAuthorized();
            return (s.getSettingFromKey("WITHINGS_API_KEY") != null) && (s.getSettingFromKey(getPropertyName("RequestTokenSecret")) != null) && irtv && irta;
        }
        @Override
        public IExecutable createPreliminaryAction() {
            return canExecute() ? null : new UserAuthAction();
        }
        @Override
        protected void doExecute(IConsequences cons) {
            Log.d("ACTION", getName());
            Settings s =new Settings(mContext);
            SettingsDBEntry cks = s.getSettingFromKey("WITHINGS_API_KEY");
            SettingsDBEntry rts = s.getSettingFromKey(getPropertyName("RequestTokenSecret"));
            String consumerKey = cks.value1;
            String consumerSecret = cks.value2;
            String requestToken = rts.value1;
            String requestSecret = rts.value2;
            String url = Withings.getInstance().getURLAccessToken(consumerKey, consumerSecret, requestToken, requestSecret);
            Request req = new Request();
            Link link = new Link();
            link.setMethod(Methods.GET);
            link.setHref(url);
            req.setLink(link);
            // The callback reuses the Settings instance s captured from doExecute.
            RESTTasks.RESTTask task = RESTTasks.getInstance().new RESTTask(req, Objects.requireNonNull(RESTTasks.getInstance()).new RestTaskCallback() {
                @Override
                public void onTaskComplete(Response response) {
                    try {
                        // Parses oauth_token, oauth_token_secret and userid from the reply body;
                        // any exception from parsing or storing is reported through fireFailed
                        // instead of completing.
                        String accessToken = DecodeBody.getValue(response.getBody(), "oauth_token");
                        String accessSecret = DecodeBody.getValue(response.getBody(), "oauth_token_secret");
                        s.newSetting(getPropertyName("AccessTokenSecret"), accessToken, accessSecret);
                        String userId = DecodeBody.getValue(response.getBody(), "userid");
                        // This user id replaces the one stored earlier by UserAuthAction from the
                        // redirect URL.
                        s.newSetting(getPropertyName("UserId"), userId, "");
                        fireCompleted(response.getBody());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        fireFailed(ex);
                    }
                }
            });
            task.execute(new Request[0]);
        }
    }
 
    /**
     * Shows the authorization page in the WebView and waits for the page to navigate to the
     * configured redirect URL.
     */
    private class UserAuthAction extends DefaultExecutable {
        public UserAuthAction() {
            super("USERAUTH");
        }
        @Override
        public boolean canExecute() {
            Settings s = new Settings(mContext);
            // Needs only a fresh request token, not authorization, because granting authorization
            // is this action's own job.
            return (s.getSettingFromKey("WITHINGS_API_KEY") != null) && (s.getSettingFromKey(getPropertyName("RequestTokenSecret")) != null) && isRequestTokenValid();
        }
        @Override
        public IExecutable createPreliminaryAction() {
            return canExecute() ? null : new RequestTokenAction();
        }
        @Override
        protected void doExecute(IConsequences cons) {
            Settings s = new Settings(mContext);
            SettingsDBEntry cks = s.getSettingFromKey("WITHINGS_API_KEY");
            SettingsDBEntry rts = s.getSettingFromKey(getPropertyName("RequestTokenSecret"));
            String consumerKey = cks.value1;
            String consumerSecret = cks.value2;
            String requestToken = rts.value1;
            String requestSecret = rts.value2;
            String url = Withings.getInstance().getURLUserAuthorization(consumerKey,consumerSecret,requestToken,requestSecret);
            // Checks each URL event for the stored WITHINGS_REDIRECT_URL value as a substring.
            // Other navigations are ignored, so the action completes only when the redirect
            // arrives.
            mWwwDone.addListener(new IEventListener() {
                @Override
                public void happened(Object source, Object data) {
                    String url = data.toString();
                    Settings s = new Settings(mContext); 
                    if(url.contains(s.getSettingFromKey("WITHINGS_REDIRECT_URL").value1)) {
                        // The user id comes from the "userid" field of the redirect URL itself.
                        String userId = DecodeBody.getValue(url, "userid");
                        s.newSetting(getPropertyName("RequestTokenSecret_AUTHORIZED"), "true", "");
                        s.newSetting(getPropertyName("UserId"), userId, "");
                        UserAuthAction.this.fireCompleted(null);
                    }
                }
            });
            mWww.loadUrl(url);
        }
    }

    /**
     * First link of the chain: asks for a new request token using the API key pair and the
     * redirect URL.
     */
    private class RequestTokenAction extends DefaultExecutable {
        public RequestTokenAction() {
            super("REQUESTTOKEN");
        }
        @Override
        public boolean canExecute() {
            Settings s = new Settings(mContext);
            // Only the API key is checked here, so with a key stored this step can always run and
            // never needs a preliminary action.
            return (s.getSettingFromKey("WITHINGS_API_KEY") != null);
        }
        @Override
        public IExecutable createPreliminaryAction() {
            return null;
        }
        @Override
        protected void doExecute(IConsequences cons) {
            Settings s = new Settings(mContext);
            SettingsDBEntry cks = s.getSettingFromKey("WITHINGS_API_KEY");
            String consumerKey = cks.value1;
            String consumerSecret = cks.value2;
            SettingsDBEntry redirectURL = s.getSettingFromKey("WITHINGS_REDIRECT_URL");
            String url = Withings.getInstance().getURLRequestToken(consumerKey, consumerSecret, redirectURL.value1);
            Request req = new Request();
            Link link = new Link();
            link.setMethod(Methods.GET);
            link.setHref(url);
            req.setLink(link);
            RESTTasks.RESTTask task = RESTTasks.getInstance().new RESTTask(req, Objects.requireNonNull(RESTTasks.getInstance()).new RestTaskCallback() {
                @Override
                public void onTaskComplete(Response response) {
                    try {
                        String requestToken = DecodeBody.getValue(response.getBody(), "oauth_token");
                        String requestSecret = DecodeBody.getValue(response.getBody(), "oauth_token_secret");
                        s.newSetting(getPropertyName("RequestTokenSecret"), requestToken, requestSecret);
                        // The generation time is stored in milliseconds, the unit
                        // isRequestTokenValid compares against, which starts the 100 s freshness
                        // window.
                        s.newSetting(getPropertyName("RequestTokenSecret_GENTIME"), String.valueOf(System.currentTimeMillis()), "");
                        fireCompleted(response.getBody());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        fireFailed(ex);
                    }
                }
            });
            task.execute(new Request[0]);
        }
    }

    /**
     * Resets the device so that the next retrieve rebuilds the whole token chain.
     */
    private class ClearAction extends DefaultExecutable {
        public ClearAction() {
            super("CLEAR");
        }
        @Override
        public boolean canExecute() {
            return true;
        }
        @Override
        public IExecutable createPreliminaryAction() {
            return null;
        }
        @Override
        protected void doExecute(IConsequences cons) {
            Log.d("ACTION", getName());
            Settings s = new Settings(mContext);
            // Removes the token, authorization, user id and last-measure entries, so the body and
            // sleep queries restart from timestamp 0. WITHINGS_API_KEY and WITHINGS_REDIRECT_URL
            // are read without getPropertyName and are left in place.
            s.deleteSettingWithKey(getPropertyName("RequestTokenSecret"));
            s.deleteSettingWithKey(getPropertyName("RequestTokenSecret_GENTIME"));
            s.deleteSettingWithKey(getPropertyName("RequestTokenSecret_AUTHORIZED"));
            s.deleteSettingWithKey(getPropertyName("AccessTokenSecret"));
            s.deleteSettingWithKey(getPropertyName("UserId"));
            s.deleteSettingWithKey(getPropertyName("ACTIVITY_LAST_MEASURE_TIMESTAMP"));
            s.deleteSettingWithKey(getPropertyName("BODY_LAST_MEASURE_TIMESTAMP"));
            s.deleteSettingWithKey(getPropertyName("SLEEP_LAST_MEASURE_TIMESTAMP"));
            s.deleteSettingWithKey(getPropertyName("SLEEP_SUMMARY_LAST_MEASURE_TIMESTAMP"));
            // Completes synchronously with no data, since no remote call is involved.
            fireCompleted(null);
        }
    }
}
