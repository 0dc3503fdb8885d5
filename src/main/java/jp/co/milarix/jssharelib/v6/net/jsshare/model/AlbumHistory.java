/*
 * Plain holder for one album history entry, with counts of inserted and deleted items and no
 * behavior.
 */
package jp.co.milarix.jssharelib.v6.net.jsshare.model;

public class AlbumHistory {
	
    public Long albumId;
    public Long transactionId;
    public Long updateDate;
    public String nickname;
    public String iconUri;
    public Integer iconNum;
    public Integer insertCount;
    public Integer deleteCount;
}
