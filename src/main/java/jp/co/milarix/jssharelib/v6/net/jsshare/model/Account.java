/*
 * Plain holder of account fields with no behavior; every field is public and starts out null.
 */
package jp.co.milarix.jssharelib.v6.net.jsshare.model;

public class Account {
    public Long accountId;
    public String accountToken;
    public String deviceType;
    public String registrationId;
    public Integer iconNum;
    public String iconUri;
    public String nickname;
    public String locale;
}
