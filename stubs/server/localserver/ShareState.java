/*
 * Stand-in state of the share server and of jsmedia (stubs/server): jsmedia device accounts, the
 * one-time sign-in codes jsmedia hands out, share accounts (with whom each has shared), transaction
 * keys, albums (sharers, media with their bytes, histories), notices, join requests, slideshow
 * video uploads and the push messages waiting for each GCM registration id, all in memory. JsMediaService and ShareService share one instance and call it one at a time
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
		/** The accounts this one has shared an album with -> when they last did (album/shareAccountList). */
		final transient Map<Long, Long> sharedWith = new LinkedHashMap<Long, Long>();

		public List<Notice> notices() {
			return notices;
		}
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
		/** The token of the album's share URL (album/shareUri); share/shareUriUpdate issues a new one. */
		public String linkToken;
		/** albumSharerId -> account id of each sharer, beside sharerIds. */
		public final Map<Long, Long> sharerEntries = new LinkedHashMap<Long, Long>();
		public final List<Media> media = new ArrayList<Media>();
		public final List<History> histories = new ArrayList<History>();

		public boolean isVisibleTo(Account account) {
			return ownerId == account.accountId || sharerIds.contains(account.accountId);
		}
	}

	/** A media item as the share API's Media JSON: the fields the uploader sent, and the server's. */
	public static final class Media {
		public Long albumId;
		public String mediaId;
		public String fileName;
		public String contentType;
		public Long updateDate;
		public Long fileSize;
		public Long productionDate;
		public Long mediaVersion;
		public String metadata1, metadata2, metadata3, metadata4, metadata5;
		public String metadata6, metadata7, metadata8, metadata9, metadata10;
		public String mediaUri;
		public Boolean deleteFlag;
		public Long insertDatetime;
		public String thumbnailData;
		transient byte[] data;
	}

	/** What one transaction did to an album; the fields are the share API's AlbumHistory JSON. */
	public static final class History {
		public long albumId;
		public long transactionId;
		public long updateDate;
		public String nickname;
		public String iconUri;
		public int iconNum;
		public int insertCount;
		public int deleteCount;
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
	/** Push messages (String extras) not yet delivered, per GCM registration id. */
	final Map<String, List<Map<String, String>>> outbox = new LinkedHashMap<String, List<Map<String, String>>>();
	/** Accounts whose slideshow video is being uploaded -> the images received so far. */
	final Map<Long, List<byte[]>> videoUploads = new HashMap<Long, List<byte[]>>();

	private long mNextId = 1;

	public synchronized void reset() {
		devices.clear();
		codes.clear();
		accounts.clear();
		transactions.clear();
		albums.clear();
		joinRequests.clear();
		outbox.clear();
		videoUploads.clear();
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
		Notice notice = notice(account(album.ownerId), 0, album, account, comment,
				account.nickname + " asks to join " + album.albumName);
		JoinRequest request = new JoinRequest(notice.notificationCacheId, album.albumId, account.accountId);
		joinRequests.put(request.notificationCacheId, request);
		return request;
	}

	/** The account with the nickname, or null. */
	public synchronized Account account(String nickname) {
		for (Account account : accounts.values()) {
			if (account.nickname.equals(nickname)) {
				return account;
			}
		}
		return null;
	}

	/** The albums there are now, in the order they were made. */
	public synchronized List<Album> albums() {
		return new ArrayList<Album>(albums.values());
	}

	/** The album whose share URL carries this token, or null. */
	Album albumByLinkToken(String linkToken) {
		for (Album album : albums.values()) {
			if (album.linkToken.equals(linkToken)) {
				return album;
			}
		}
		return null;
	}

	Album newAlbum(Account owner, String albumName, String message, int shareType) {
		Album album = new Album();
		album.albumId = nextId();
		album.albumToken = randomToken();
		album.linkToken = randomToken();
		album.albumName = albumName;
		album.message = message;
		album.shareType = shareType;
		album.ownerId = owner.accountId;
		album.insertDatetime = System.currentTimeMillis();
		album.expired = album.insertDatetime + 30L * 24 * 60 * 60 * 1000;
		albums.put(album.albumId, album);
		changed(album);
		return album;
	}

	/** The owner and the sharers of the album. */
	List<Account> members(Album album) {
		List<Account> members = new ArrayList<Account>();
		members.add(account(album.ownerId));
		for (Long id : album.sharerIds) {
			members.add(account(id));
		}
		return members;
	}

	/** Marks the album changed for everyone who sees it: a new sync version, and theirs grow. */
	void changed(Album album) {
		album.updateDatetime = System.currentTimeMillis();
		album.syncVersion = nextId();
		for (Account member : members(album)) {
			member.version++;
		}
	}

	/** Makes the account a sharer of the album; the members now have shared with each other. */
	void addSharer(Album album, Account account) {
		long now = System.currentTimeMillis();
		for (Account member : members(album)) {
			member.sharedWith.put(account.accountId, now);
			account.sharedWith.put(member.accountId, now);
		}
		album.sharerEntries.put(nextId(), account.accountId);
		album.sharerIds.add(account.accountId);
		changed(album);
	}

	/** Ends the sharer's membership; everyone who saw the album before sees the change. */
	void removeSharer(Album album, long albumSharerId) {
		Account account = account(album.sharerEntries.remove(albumSharerId));
		changed(album);
		album.sharerIds.remove(account.accountId);
	}

	/** The history entry of the transaction on the album, made for the account on first use. */
	History history(Album album, long transactionId, Account account) {
		for (History history : album.histories) {
			if (history.transactionId == transactionId) {
				history.updateDate = System.currentTimeMillis();
				return history;
			}
		}
		History history = new History();
		history.albumId = album.albumId;
		history.transactionId = transactionId;
		history.updateDate = System.currentTimeMillis();
		history.nickname = account.nickname;
		history.iconUri = account.iconUri;
		history.iconNum = account.iconNum;
		album.histories.add(history);
		return history;
	}

	/** Puts a notice before the account and pushes it to the account's device. */
	Notice notice(Account to, int noticeType, Album album, Account from, String comment, String message) {
		Notice notice = new Notice();
		notice.notificationCacheId = nextId();
		notice.noticeType = noticeType;
		notice.albumName = album.albumName;
		notice.comment = comment;
		notice.message = message;
		notice.fromNickname = from.nickname;
		notice.fromIconNum = from.iconNum;
		notice.fromIconUri = from.iconUri;
		to.notices.add(notice);
		Map<String, String> push = new LinkedHashMap<String, String>();
		push.put("message", message);
		push.put("noticeCache", new com.google.gson.Gson().toJson(notice));
		push(to, push);
		return notice;
	}

	/** Queues a push message for the account's registration id (none without one). */
	void push(Account to, Map<String, String> extras) {
		if (to.registrationId == null) {
			return;
		}
		List<Map<String, String>> queue = outbox.get(to.registrationId);
		if (queue == null) {
			queue = new ArrayList<Map<String, String>>();
			outbox.put(to.registrationId, queue);
		}
		queue.add(extras);
	}

	/** The push messages queued for the registration id, which leave the outbox. */
	public synchronized List<Map<String, String>> takePushes(String registrationId) {
		List<Map<String, String>> queue = outbox.remove(registrationId);
		return queue == null ? new ArrayList<Map<String, String>>() : queue;
	}
}
