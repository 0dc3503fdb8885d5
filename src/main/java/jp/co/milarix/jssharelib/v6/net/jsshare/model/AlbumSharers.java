/*
 * Plain holder for one sharer of an album, with account, mail address, nickname and icon fields.
 */
package jp.co.milarix.jssharelib.v6.net.jsshare.model;

public class AlbumSharers {

    public Long albumSharerId;
    
    public Long accountId;
    
    public String mailAddress;
    
    public String nickname;
    public String iconUri;
    public Integer iconNum;
}
