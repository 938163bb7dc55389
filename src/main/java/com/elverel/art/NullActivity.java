/*
 * Implements IActivity as a do-nothing activity: it reports itself as the null activity, discards
 * every attribute, lifecycle and result call, and answers queries with fresh empty maps, a
 * constant id or the current time.
 */
package com.elverel.art;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final class NullActivity implements IActivity {

    /**
     * Computed once for the class, so every instance returns the same id from getId.
     */
    private static final String NO_UUID = ActivityUtils.uuidToBase64(new UUID(0,0));

    @Override
    public boolean isNullActivity() {
        return true;
    }

    @Override
    public void onActivate() {
    }

    @Override
    public void onDeactivate() {
    }

    @Override
    public void attachToThread() {
    }

    @Override
    public void detachFromThread() {
    }

    @Override
    public void addActivityAttributes(String... keyValuePairs) {

    }

    @Override
    public void addActivityAttributes(Map<String, String> keyValuePairs) {

    }

    @Override
    public Map<String, String> getActivityAttributes() {
        // A new map on each call, so changes a caller makes to it are never seen again.
        return new HashMap<>();
    }

    @Override
    public void addContextAttributes(String... keyValuePairs) {

    }

    @Override
    public void addContextAttributes(Map<String, String> keyValuePairs) {

    }

    @Override
    public Map<String, String> getContextAttributes() {
        return new HashMap<>();
    }

    @Override
    public ActivityContext getActivityContext() {
        // A new context object is built on every call rather than shared.
        return new ActivityContext("", true);
    }

    @Override
    public Instant getStartTime() {
        // No start is recorded, so this is the time of the call and differs between calls.
        return Instant.now();
    }

    @Override
    public String getResultCode() {
        return "-";
    }

    @Override
    public Map<String, String> getResultValues() {
        return new HashMap<>();
    }

    @Override
    public String getId() {
        return NO_UUID;
    }

    @Override
    public void failException(Exception exception) {

    }

    @Override
    public void cancel(String... resultValuePairs) {

    }

    @Override
    public void fail(String resultCode, String... resultValuePairs) {

    }

    @Override
    public void close() {

    }

    @Override
    public void finish() {

    }
}
