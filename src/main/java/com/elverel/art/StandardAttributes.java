package com.elverel.art;

/**
 * Holds attribute key names. Code refers to the constant, but the string is the key actually
 * stored, so changing a string changes the key.
 */
public final class StandardAttributes {

    /// <summary>
    ///     The name of the VizQL session id
    /// </summary>
    public static final String VIZQL_SESSION_ID = "vqlsessionid";

    /// <summary>
    ///     The identifier for the http local request identifier
    /// </summary>
    public static final String LOCAL_REQUEST_ID = "localRequestId";

    /// <summary>
    ///     The customized view identifier
    /// </summary>
    public static final String CUSTOMIZED_VIEW_ID = "cv-id";

    /// <summary>
    ///     The VizQL view local name
    /// </summary>
    public static final String VIEW_NAME = "vw";

    /// <summary>
    ///     The VizQL workbook local name
    /// </summary>
    public static final String WORKBOOK_NAME = "wb";

    /// <summary>
    ///     The VizQL datasource local name
    /// </summary>
    public static final String DATASOURCE_NAME = "ds";

    /// <summary>
    ///     The VizQL site name
    /// </summary>
    public static final String SITE_NAME = "siteName";

    /// <summary>
    ///     The VizQL site LUID
    /// </summary>
    public static final String SITE_LUID = "siteLuid";

    /// <summary>
    ///     The VizQL user name
    /// </summary>
    public static final String USER_NAME = "userName";

    /// <summary>
    ///     The VizQL user LUID
    /// </summary>
    public static final String USER_LUID = "userLuid";

    /// <summary>
    ///     The request description
    /// </summary>
    public static final String REQUEST_DESCRIPTION = "req-desc";

    /**
     * Private so this holder of constants is never instantiated.
     */
    private StandardAttributes() {
    }
}
