/*
 * Plain holder for a share account's ids, nickname, icon, mail address and update time, with no
 * behavior.
 */
package jp.co.milarix.jssharelib.v6.net.jsshare.model;

public class ShareAccount {
    public Long id;
    public Long shareAccountId;
    public String nickname;
    
    public Integer iconNum;
    public String iconUri;
    public String mailAddress;
    
    public Long updateDatetime;
    public Long sharerId;
}
