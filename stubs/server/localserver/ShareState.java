/*
 * Stand-in state of the share server and of jsmedia (stubs/server): jsmedia device accounts, the
 * one-time sign-in codes jsmedia hands out, share accounts, transaction keys, albums and notices,
 * all in memory. JsMediaService and ShareService share one instance and call it one at a time
 * (they hold its lock).
 */
package localserver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ShareState {

	/** The service type the share server goes by at jsmedia. */
	public static final String SHARE_SERVICE = "net.jsShare";

	/** A jsmedia device account. */
	public static final class Device {
		public final String devid;
		public final String token;
		/** The share account this device signed in to; null before it did. */
		public Long accountId;

		Device(String devid, String token) {
			this.devid = devid;
			this.token = token;
		}
	}

	/** A share account; the non-transient fields are the share API's Account JSON. */
	public static final class Account {
		public long accountId;
		public String accountToken;
		public String deviceType;
		public String registrationId;
		public int iconNum;
		public String iconUri;
		public String nickname;
		public String locale;
		/** Grows with every change of what the account sees (album/currentVersion). */
		transient long version;
		/** Notices not yet completed (account/noticeList). */
		final transient List<Notice> notices = new ArrayList<Notice>();
	}

	/** A notice to an account; the fields are the share API's NotificationCache JSON. */
	public static final class Notice {
		public long notificationCacheId;
		public int noticeType;
		public String albumName;
		public String comment;
		public String message;
		public String fromNickname;
		public int fromIconNum;
		public String fromIconUri;
		public List<Map<String, String>> noticeMediaList = new ArrayList<Map<String, String>>();
	}

	/** A request to join an album, answered by its owner (share/requestResult). */
	public static final class JoinRequest {
		public final long notificationCacheId;
		public final long albumId;
		public final long accountId;

		JoinRequest(long notificationCacheId, long albumId, long accountId) {
			this.notificationCacheId = notificationCacheId;
			this.albumId = albumId;
			this.accountId = accountId;
		}
	}

	/** A shared album. */
	public static final class Album {
		public long albumId;
		public String albumToken;
		public String albumName;
		public String message;
		public int shareType;
		public long ownerId;
		public final List<Long> sharerIds = new ArrayList<Long>();
		public long insertDatetime;
		public long updateDatetime;
		public long syncVersion;
		public long expired;
		public long mediaCapacity;
		public int mediaCount;

		public boolean isVisibleTo(Account account) {
			return ownerId == account.accountId || sharerIds.contains(account.accountId);
		}
	}

	private final SecureRandom mRandom = new SecureRandom();

	final Map<String, Device> devices = new HashMap<String, Device>();
	/** One-time sign-in code -> device id. */
	final Map<String, String> codes = new HashMap<String, String>();
	final Map<Long, Account> accounts = new LinkedHashMap<Long, Account>();
	/** Transaction id -> account id; a key stays valid for the whole operation and its retries. */
	final Map<Long, Long> transactions = new HashMap<Long, Long>();
	final Map<Long, Album> albums = new LinkedHashMap<Long, Album>();
	/** Pending join requests by the id of the owner's REQUEST notice. */
	final Map<Long, JoinRequest> joinRequests = new LinkedHashMap<Long, JoinRequest>();

	private long mNextId = 1;

	public synchronized void reset() {
		devices.clear();
		codes.clear();
		accounts.clear();
		transactions.clear();
		albums.clear();
		joinRequests.clear();
		mNextId = 1;
	}

	/** A new number for accounts, albums, transactions and notices. */
	long nextId() {
		return mNextId++;
	}

	String randomToken() {
		byte[] bytes = new byte[16];
		mRandom.nextBytes(bytes);
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	Device newDevice() {
		Device device = new Device(randomToken(), randomToken());
		devices.put(device.devid, device);
		return device;
	}

	/** The device with this id and token, or null. */
	Device device(String devid, String token) {
		Device device = devid == null ? null : devices.get(devid);
		return device != null && device.token.equals(token) ? device : null;
	}

	/** A new one-time code that signs the device in to the share server. */
	String newCode(Device device) {
		String code = randomToken();
		codes.put(code, device.devid);
		return code;
	}

	/** The device the code was handed to, or null; the code is used up. */
	Device takeCode(String code) {
		String devid = code == null ? null : codes.remove(code);
		return devid == null ? null : devices.get(devid);
	}

	Account newAccount(String nickname) {
		Account account = new Account();
		account.accountId = nextId();
		account.accountToken = randomToken();
		account.nickname = nickname;
		accounts.put(account.accountId, account);
		return account;
	}

	Account account(Long accountId) {
		return accountId == null ? null : accounts.get(accountId);
	}

	Account accountByToken(String accountToken) {
		for (Account account : accounts.values()) {
			if (account.accountToken.equals(accountToken)) {
				return account;
			}
		}
		return null;
	}

	long newTransaction(Account account) {
		long id = nextId();
		transactions.put(id, account.accountId);
		return id;
	}

	Album albumByToken(String albumToken) {
		for (Album album : albums.values()) {
			if (album.albumToken.equals(albumToken)) {
				return album;
			}
		}
		return null;
	}

	List<Album> albumsOf(Account account) {
		List<Album> list = new ArrayList<Album>();
		for (Album album : albums.values()) {
			if (album.isVisibleTo(account)) {
				list.add(album);
			}
		}
		return list;
	}

	JoinRequest joinRequest(Album album, Account account) {
		for (JoinRequest request : joinRequests.values()) {
			if (request.albumId == album.albumId && request.accountId == account.accountId) {
				return request;
			}
		}
		return null;
	}

	/** Files the request and puts a REQUEST notice (type 0) before the album's owner. */
	JoinRequest requestJoin(Album album, Account account, String comment) {
		Notice notice = new Notice();
		notice.notificationCacheId = nextId();
		notice.noticeType = 0;
		notice.albumName = album.albumName;
		notice.comment = comment;
		notice.fromNickname = account.nickname;
		notice.fromIconNum = account.iconNum;
		notice.fromIconUri = account.iconUri;
		account(album.ownerId).notices.add(notice);
		JoinRequest request = new JoinRequest(notice.notificationCacheId, album.albumId, account.accountId);
		joinRequests.put(request.notificationCacheId, request);
		return request;
	}
}
