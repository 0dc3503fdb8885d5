/*
 * Tracks, for each consent topic, which agreement version the user accepted by storing an int
 * under a key specific to that topic. Each constant subclass supplies only the current version and
 * the key, and the shared methods compare the stored value with the current version. A stored
 * value equal to the current version means agreed, zero or less means refused, and a missing key
 * means the user was never asked.
 */
package jp.co.milarix.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import jp.co.milarix.util.Util;

public abstract class AgreementManager {
    public static final AgreementManager CRASHLOG = new AgreementManager() {

        @Override
        protected int getCurrentVersion() {
            return 2;
        }

        @Override
        protected String getAgreedVersionKey() {
            return "optin_agreement_ver";
        }
    };

    public static final AgreementManager MESSAGE_2_2_4 = new AgreementManager() {

        @Override
        protected int getCurrentVersion() {
            return 1;
        }

        @Override
        protected String getAgreedVersionKey() {
            return "pref.key.message.2.2.4";
        }
    };
    
    public static final AgreementManager KPI = new AgreementManager() {

        @Override
        protected int getCurrentVersion() {
            return 1;
        }

        @Override
        protected String getAgreedVersionKey() {
            return "optin_kpi_agreement_ver";
        }
    };

    public boolean isAgreed(Context context) throws PackageManager.NameNotFoundException {
        // A missing key reads as the default 0, which never matches, because every current version
        // shown here is positive.
        return Util.getPref(context).getInt(getAgreedVersionKey(), 0) == getCurrentVersion();
    }
    
    public boolean needConfirm(Context context) throws PackageManager.NameNotFoundException {
        
        boolean ret = false;
        
        SharedPreferences pref = Util.getPref(context);
        // 初めて呼んだ時は存在すらしない
        if (pref.contains(getAgreedVersionKey())) {
            
            // 拒否した場合は0以下の値が入っている。その場合は確認しない
            if (pref.getInt(getAgreedVersionKey(), 0) <= 0) {
                ret = false;
            // 承認したバージョンが最新バージョンと同じ場合は確認する必要はない
            } else if (pref.getInt(getAgreedVersionKey(), 0) == getCurrentVersion()) {
                ret = false;
            // 承認したバージョンと最新バージョンが異なる場合は
            // 新しいバージョンを承認させるために確認を行う
            } else {
                ret = true;
            }
        } else {
            ret = true;
        }
        
        return ret;
    }

    public void agree(Context context) throws PackageManager.NameNotFoundException {
        Util.getPref(context).edit().putInt(getAgreedVersionKey(), getCurrentVersion()).commit();
    }

    public void disagree(Context context) throws PackageManager.NameNotFoundException {
        // Writing 0 rather than removing the key stops needConfirm from asking again, while
        // isAgreed stays false.
        Util.getPref(context).edit().putInt(getAgreedVersionKey(), 0).commit();
    }

    public void purgeAgreement(Context context) throws PackageManager.NameNotFoundException {
        // With the key removed, the topic is reset, so needConfirm returns true on its next call.
        Util.getPref(context).edit().remove(getAgreedVersionKey()).commit();
    }

    protected abstract int getCurrentVersion();

    protected abstract String getAgreedVersionKey();
}
