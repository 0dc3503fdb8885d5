/*
 * Holds one service's authentication settings: auth and clear URLs, active and expired flags, and
 * the set of accounts already authenticated. It can tell whether authorization is still needed and
 * can compare two settings for equality.
 */
package jp.co.milarix.jssharelib.v6.net.clients.model;

import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

public class AuthPreference {
    public Boolean active;
    public String service;
    /**
     * 認証URL
     */
    public String authUrl;
    /**
     * クリアURL
     */
    public String clearUrl;
    /**
     * 認証が済んでいるアカウントのリスト
     */
    public Set<String> accounts = new HashSet<String>();
    /**
     * 強制的に再認証が必要であることを表すフラグ
     */
    public Boolean expired;
    
    /**
     * True when no account has been authenticated yet, or when expired is set to true; a null
     * expired counts as not expired.
     */
    public boolean needAuthorization() {
        return accounts.isEmpty() ||
               (expired != null && expired);
    }
    
    @Override
    public boolean equals(Object o) {
        if(o == this) return true;
        if(o == null) return false;
        if(!(o instanceof AuthPreference)) return false;
        AuthPreference other = (AuthPreference) o;
        // The accounts set takes no part in equality.
        return TextUtils.equals(service, other.service) &&
               TextUtils.equals(authUrl, other.authUrl) &&
               TextUtils.equals(clearUrl, other.clearUrl) &&
               active == other.active &&
               expired == other.expired;
    }

}
