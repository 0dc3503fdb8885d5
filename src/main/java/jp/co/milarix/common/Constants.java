/*
 * Request codes for activities started for a result, plus the delay in milliseconds before the
 * consent agreement is shown.
 */
package jp.co.milarix.common;

public class Constants {

    public static final int REQUEST_PREFERENCE_REMIND = 3;

    public static final int REQUEST_OPTIN_AGREEMENT = 1;

    public static final long CONSENT_AGREEMENT_DISPLAY_DELAY_MILLS = 1000L;
    public static final int REQUEST_OPTIN_KPI_AGREEMENT = 2;
    
 // チュートリアルのID
    public static final int REQUEST_TUTORIAL_IMAGERECOGNITION = 4;


}
