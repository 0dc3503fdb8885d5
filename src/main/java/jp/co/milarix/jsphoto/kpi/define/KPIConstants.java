/*
 * Constants for KPI uploads; the interval is one day, 86,400,000 milliseconds.
 */
package jp.co.milarix.jsphoto.kpi.define;

public class KPIConstants {

    public static final long KPI_UPLOAD_INTERBAL = 24 * 60 * 60 * 1000;

    public static final String KPI_SERVER_WEBAPI = "api/usInsert/";

    public static final String KPI_CSV_VERSION = "1.1";

}
