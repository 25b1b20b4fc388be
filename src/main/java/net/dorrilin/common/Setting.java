package net.dorrilin.common;

/**
 * The keys of the app's stored settings; each is kept under its name by SettingsManager.
 */
public enum Setting {
    /**
     * Each constant's name is its stored key, so renaming one loses the value already saved under
     * it.
     */
    Market,
    DeveloperMode,
    OrgName,
    VirtualHost,
    LoginID,
    AuthToken,
    LanguageID,
    LoginOrgTimezone,
    /** The API's base URL, e.g. "https://host/api/". */
    ApiBaseUrl,
    /** A JSON object from resource key to the time it was last fetched. */
    ResourceUpdateTimes,
    /** The push token last registered with the server. */
    PushToken,
    DirectoryRecentStaff,
    MyEvents
}
