package io.repro.android.actor;

import android.app.Application;

import androidx.annotation.Nullable;

import io.repro.android.DeviceID;
import io.repro.android.Environment;
import io.repro.android.L;
import io.repro.android.Log;
import io.repro.android.ReproException;
import io.repro.android.Static;
import io.repro.android.actor.util.Configuration;
import io.repro.android.actor.util.HttpNetworkRequest;
import io.repro.android.actor.util.HttpNetworkRequestJsonPost;
import io.repro.android.actor.util.SessionToken;
import io.repro.android.actor.util.UserAnnotation;
import io.repro.android.actorkit.foundation.AbstractActor;
import io.repro.android.util.BinaryData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Performs the actual communication with the Repro Configuration Endpoint. If it receives a valid configuration it hands
 * that configuration to the SystemMonitor.
 *
 * In the event of a communications failure or an invalid configuration delivered by the Configuration endpoint it
 * will retry.
 * 1st attempt is performed right away. After that it will retry up to 5 times. With a backoff in between.
 *
 * In the event of a valid configuration delivery it will remain in a configured state.
 * */
public class ActorConfigurator extends AbstractActor
implements ActorConfiguratorInterface
{
/**
 * State starts DISABLED from debut. enableWithSessionToken moves it to CONFIGURING from any state.
 * Only a parsed configuration sets CONFIGURED. disableAndUnconfigure returns it to DISABLED.
 */
private ConfiguratorState   state;
private SessionToken        sessionToken;

/**
 * Failures in the current round. It is reset by unconfigure and softReconfigure, never by a
 * successful configuration.
 */
private int                 failedAttempts;
/**
 * At most one retry timer and one network request are outstanding. While either is non-null,
 * internalReconfigure refuses to start another attempt. Callbacks are matched against these by
 * identifier, so stale ones are dropped.
 */
private Callback<Object>    waitingOnRetryTimerPromise;
private Promise<BinaryData> waitingOnNetworkResponsePromise;

private Application         application;
private ActorConfiguratorDelegateInterface
                            delegate;
private String              sdkApiAuthToken;
private String              userAnnotation;


public interface ActorConfiguratorDelegateInterface {
/**
 * Gets app's idfv.
 */
String        getIDFV(Application application);

/**
 * Receives the 1-based count after it has been incremented, so the first retry passes 1.
 */
long          retryWaitForFailedAttempt(int failedAttempts);

long          maxRetryCount();

String getSystemLocale(Application application);
}

private enum ConfiguratorState
{
DISABLED,
CONFIGURING,
CONFIGURED
}

public ActorConfigurator()
{
super();
}


static class ActorConfiguratorDefaultDelegate implements ActorConfiguratorDelegateInterface
{
public String getIDFV(final Application application)
{
return DeviceID.get(application);
}

/**
 * Waits are 1s, 3s, 5s and 15s for attempts 1 to 4, and 30s for any other count. With
 * maxRetryCount 5, the five retries wait 1+3+5+15+30 = 54s in total.
 */
public long retryWaitForFailedAttempt(final int failedAttempts)
{
switch (failedAttempts) {
case 1: return 1000; // 1.0 sec
case 2: return 3000; // 3.0 sec
case 3: return 5000; // 5.0 sec
case 4: return 15000; // 15.0sec
}
return 30000; // 30.0sec
}

/**
 * retry() gives up once failedAttempts exceeds this value. That allows the first attempt plus 5
 * retries, so 6 requests at most.
 */
public long maxRetryCount()
{
return 5;
}

@Override
public String getSystemLocale(Application application)
{
return Static.locale(application);
}
}


public void debut(ActorConfiguratorDelegateInterface delegate)
{
this.delegate                                               = delegate;
this.state                                                  = ConfiguratorState.DISABLED;
// Stays empty until injectApplication loads the stored annotation.
this.userAnnotation                                         = "";
}

public void injectApplication(
Application                             application)
{
this.application                                            = application;
// Replaces any annotation set through userAnnotationHasChangedTo before the application arrived.
this.userAnnotation                                         = UserAnnotation.getCurrentUserAnnotationWithLoadingFromUserProfile(application);
}

public void setAPIToken(String token)
{
sdkApiAuthToken                                             = token;
}

public void userAnnotationHasChangedTo(
String                                  userAnnotation)
{
this.userAnnotation                                         = userAnnotation;
}

/**
 * Enabling sends no request. A later softReconfigure or forceImmediateReconfigure starts it.
 * Because this leaves CONFIGURED, the next reconfigure fetches again.
 */
public void enableWithSessionToken(SessionToken sessionToken)
{
L.Trace("Enabled for session: %s", sessionToken);

// Set state to CONFIGURING
state                                                       = ConfiguratorState.CONFIGURING;

// Store session token
this.sessionToken                                           = sessionToken;
}

/**
 * Leaves state untouched; callers set it themselves if needed.
 */
private void unconfigure()
{
abortTimerPromise();
abortNetworkPromise();
failedAttempts                                              = 0;
}

public void disableAndUnconfigure()
{
L.Trace("Disable and Unconfigure");
unconfigure();
state                                                       = ConfiguratorState.DISABLED;
}

public void softReconfigure()
{
L.Trace("Soft reconfigure");
// Only the retry timer is dropped here. An in-flight network request survives, and
// internalReconfigure then returns without sending a second one. forceImmediateReconfigure aborts
// both.
failedAttempts                                              = 0;
abortTimerPromise();
internalReconfigure();
}

public void forceImmediateReconfigure()
{
L.Trace("Force reconfigure");
unconfigure();
internalReconfigure();
}

private void abortTimerPromise()
{
if (waitingOnRetryTimerPromise !=  null) {
waitingOnRetryTimerPromise.abort();
waitingOnRetryTimerPromise                                  = null;
}
}

private void abortNetworkPromise()
{
if (waitingOnNetworkResponsePromise !=  null) {
waitingOnNetworkResponsePromise.abort();
waitingOnNetworkResponsePromise                             = null;
}
}

/**
 * Is called when a configuration is needed.
 */
private void internalReconfigure()
{
// Every guard below returns without scheduling a retry. The configurator stays idle until another
// reconfigure call.
if (state == ConfiguratorState.DISABLED) {
L.Trace("Won't configure system. Configurator disabled");
return;
}

if (state == ConfiguratorState.CONFIGURED) {
L.Trace("Won't configure system. Already configured");
return;
}

if (sdkApiAuthToken == null) {
L.Trace("Repro token not set. Won't start configuration.");
return;
}

//in case of previously trying to set token before receiving application
if (application == null) {
L.Trace("Can't configure system. Never received application object");
return;
}

if (sessionToken == null) {
L.Trace("Session token not set. Won't start configuration.");
return;
}

// Validate idfv
if (delegate.getIDFV(application) == null) {
L.Assert("Failed to start configuration: Invalid IDFV");
return;
}

// Reconfiguration disabled while waiting for network callback
if (waitingOnNetworkResponsePromise != null) {
L.Trace("Won't reconfigure because waiting on configuration network callback");
return;
}

// Reconfiguration disabled while waiting for timer callback
if (waitingOnRetryTimerPromise != null) {
L.Trace("Won't reconfigure because waiting on configuration timer callback");
return;
}

// With a local configuration no request is sent. If it fails to parse, retry() reparses the same
// object on each timer tick until the retry limit.
if (Environment.localConfig == null) {
// Make asynchronous network request for configuration
performNetworkRequestForConfiguration();
} else {
Log.i("Using local configuration (from: repro.config.json)");
parseConfigurationResponse(Environment.localConfig);
}
}

private void parseConfigurationResponse(JSONObject rawConfiguration)
{
try {
Configuration cfg = new Configuration(rawConfiguration, sdkApiAuthToken);
configureSdkWithValidConfiguration(cfg);
}
catch(Exception e) {
// Catches any Exception from the Configuration constructor or the hand-off, and counts it as a
// failed attempt.
L.Warn("Failed to parse previously received configuration. Will retry. Reason: %s", e);
retry();
}
}

private void configureSdkWithValidConfiguration(Configuration cfg)
{
// Config received
state                                                       = ConfiguratorState.CONFIGURED;

// Cleanup pending async operations, just for maximum caution
abortTimerPromise();
abortNetworkPromise();

// Notify systemMonitor
Stage.stage().systemMonitor().mainConfigurationReceived(sessionToken, cfg);
}

private void performNetworkRequestForConfiguration()
{
HttpNetworkRequest request;
try {
request = createNetworkRequestForConfiguration();
} catch (ReproException e) {
// No promise was created, so no retry is scheduled and a later reconfigure may try again.
L.Assert("Failed to create Configuration Request. Aborting", e);
return;
}

// Stored before the request is issued, so the callback can be matched by identifier and
// internalReconfigure refuses a parallel request.
waitingOnNetworkResponsePromise = makePromise(new PromiseHandler<BinaryData>() {
public void onSuccess(CallbackIdentifier  networkCallbackID, BinaryData responseData)   { receivedNetworkResponseFor(networkCallbackID, responseData); }
public void onFailure(CallbackIdentifier  networkCallbackID, Throwable error)           { receivedNetworkErrorFor(networkCallbackID, error); }
});

Stage.stage().network().request(
request,
ActorNetwork.NetworkPriority.HIGH,
waitingOnNetworkResponsePromise);
}

private boolean validateNetworkCall(CallbackIdentifier networkCallbackID)
{
if (waitingOnNetworkResponsePromise == null) {
// Session ended while Network Callback was incoming.
// Or timer has already been called.
L.Trace("Received out of sync network callback. Was not waiting anymore. Probably the session just ended");
return false;
}

if (waitingOnNetworkResponsePromise.isIdentifiedBy(networkCallbackID) == false) {
L.Trace("Received out of sync network callback. Was waiting on different callback. Will ignore.");
return false;
}

if (state != ConfiguratorState.CONFIGURING) {
// This should never be possible, since no reconfiguration is allowed by
// internalReconfigure() while waitingOnNetworkResponsePromise is != nil.
L.Assert("Received configuration with valid callbacks while not in configuring state.");
return false;
}

// Clearing the promise lets retry() and internalReconfigure proceed for the next attempt.
waitingOnNetworkResponsePromise = null;

return true;
}

private void receivedNetworkResponseFor(CallbackIdentifier networkCallbackID, BinaryData responseData)
{
if (validateNetworkCall(networkCallbackID) == false) {
return;
}

// At this point, the network call is still in sync with the current system state

// Try to create a configuration object from the responseJson
// Note that for this, we only do some vaguely syntactic json tests. Since the detail parsing is done
// later. At this moment we only check if the response from the configuration endpoint
// is either error or valid configuration object.
JSONObject cfgResponse;
try {
cfgResponse                                                 = responseData.toJsonObject();
}
catch(JSONException e) {
L.Error("Failed to parse config response to JSON: Invalid JSON. Will retry", e);
retry();
return;
}

// An error response neither retries nor changes state. The configurator stays CONFIGURING with
// nothing pending until a reconfigure call arrives.
if (cfgResponse.has("error")) {
String errorMessage                                         = cfgResponse.optString("error", "(non string error)");
L.Error("Received error instead of configuration: '%s'", errorMessage);
return;
}

// At this point, the json object is coherent and got parsed properly
L.Trace("Received configuration. Will parse...");
parseConfigurationResponse(cfgResponse);
}

private void receivedNetworkErrorFor(CallbackIdentifier networkCallbackID, Throwable error)
{
if (validateNetworkCall(networkCallbackID) == false) {
return;
}

L.Error("Configurator received network error", error);

// Retry
retry();
}

private void retry()
{
failedAttempts++;

// Example: with a limit of 5, the sixth failure stops here. No timer is set, and state stays
// CONFIGURING until softReconfigure or forceImmediateReconfigure resets the count.
if (failedAttempts > delegate.maxRetryCount()) {
L.Debug("Configuration request retry reached max of '%d' retries.", delegate.maxRetryCount());
return;
}

long retryWait = delegate.retryWaitForFailedAttempt(failedAttempts);
// Example: 3000 ms is logged as 3.0 sec.
L.Debug("Configuration request retry '%d' out of '%d'. Next retry in %.1f sec.", failedAttempts, delegate.maxRetryCount(), (float)(retryWait/1000.0));

waitingOnRetryTimerPromise      = makeCallback(new CallbackHandler<Object>() {
public void onExecute(CallbackIdentifier timerCallbackID, Object moot)                  { timerEventCallbackEntry(timerCallbackID, moot); }
});
Stage.stage().timer().timedCallAfterDelay(retryWait, waitingOnRetryTimerPromise);
}

private void timerEventCallbackEntry(CallbackIdentifier timerCallbackID, Object moot)
{
// Rejects both the case with no pending timer and the case where a different timer is pending. A
// timer that fires after being aborted or replaced is therefore ignored.
if (waitingOnRetryTimerPromise == null || waitingOnRetryTimerPromise.isIdentifiedBy(timerCallbackID) == false) {
L.Trace("Out of sync configurator timer call detected. Ignoring.");
return;
}

// At this point we've got a valid timer callback

waitingOnRetryTimerPromise                                  = null;

// reconfigure and keep retrying until a valid configuration is received
internalReconfigure();
}

//////////////////////////////////////////////////////////////////////////////////////////////////////////
// NETWORK REQUEST CREATION
//////////////////////////////////////////////////////////////////////////////////////////////////////////
@Nullable
private HttpNetworkRequest createNetworkRequestForConfiguration()
throws ReproException
{
if (this.sdkApiAuthToken == null) {
L.Assert("API token should never be nil when creating a configuration request");
return null;
}

String idfv                                                 = delegate.getIDFV(application);

try {
JSONObject parameters                                       = new JSONObject();

parameters.put("token",             this.sdkApiAuthToken);
parameters.put("os",                "android");
parameters.put("sdk_version",       Static.reproVersion());
// internalReconfigure already rejects a null IDFV, so the empty string only covers a value that
// changes between the two calls.
parameters.put("idfv",          	idfv                    != null ? idfv : "");
parameters.put("device",            Static.device());
parameters.put("os_version", 		Static.osVersionString());
parameters.put("locale", 		    delegate.getSystemLocale(application));
parameters.put("user_annotation",   userAnnotation);
// sessionToken is non-null here because internalReconfigure checks it first.
parameters.put("is_first_launch",   sessionToken.isFirstLaunch());

L.Debug("Start configuration (retry: %d)", failedAttempts);

// Keep the API token out of the log output
JSONObject loggedParameters                                 = new JSONObject(parameters.toString());
loggedParameters.remove("token");
L.Trace("Parameters: %s", loggedParameters.toString(4));

return new HttpNetworkRequestJsonPost(Static.endpoint_configuration(), parameters);
} catch (JSONException ex) {
L.Assert("Creating json for configuration request should never fail.", ex);
return null;
}
}
}
