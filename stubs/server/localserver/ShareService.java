/*
 * Stand-in for the share server ("jsshare", stubs/server), under /jsshare, as the share library's
 * JsShareClient calls it (paths below its base, each ending in '/'). The state lives in ShareState,
 * shared with JsMediaService: sign-in goes through the one-time code jsmedia puts in the authUrl.
 * Every call names its account by the accountToken parameter; an unknown one answers 401 (only
 * album/uriAlbumInfo, for anyone with a share URL, needs none). A share URL is
 * <base>/share/<albumId>?albumToken=<link token>: the link token is the album's own, apart from
 * the albumToken members use, so that share/shareUriUpdate can end an old URL. Media, thumbnails,
 * icons and videos are served by FileService; push messages wait in ShareState's outbox.
 */
package localserver;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class ShareService extends EndpointService {

	public static final String PREFIX = "/jsshare";

	/** The base URL (resources jssl__jsshare_root + jssl__jsshare_api_path). */
	public static final String BASE = LocalServer.ROOT + PREFIX;

	private final ShareState mState;

	private final FileService mFiles;

	public ShareService(ShareState state, FileService files) {
		super(PREFIX, state);
		mState = state;
		mFiles = files;
		on("auth/certify/", this::certify);
		on("account/account/", this::account);
		on("account/accountUpdate/", this::accountUpdate);
		on("account/noticeList/", this::noticeList);
		on("share/transactionKey/", this::transactionKey);
		on("album/currentVersion/", this::currentVersion);
		on("album/albumList/", this::albumList);
		on("share/createAlbum/", this::createAlbum);
		on("share/mediaUpload/", this::mediaUpload);
		on("share/mediaDelete/", this::mediaDelete);
		on("share/albumUpdate/", this::albumUpdate);
		on("share/albumDelete/", this::albumDelete);
		on("share/sharerAdding/", this::sharerAdding);
		on("share/sharerDelete/", this::sharerDelete);
		on("share/requestResult/", this::requestResult);
		on("share/noticeComp/", this::noticeComp);
		on("share/shareUriUpdate/", this::shareUriUpdate);
		on("album/shareUri/", this::shareUri);
		on("album/mediaList/", this::mediaList);
		on("album/mediaDownload/", this::mediaDownload);
		on("album/historyList/", this::historyList);
		on("album/shareAccountList/", this::shareAccountList);
		on("album/uriAlbumInfo/", this::uriAlbumInfo);
		on("auth/firstShareCheck/", this::firstShareCheck);
		on("movie/videoMediaUpload/", this::videoMediaUpload);
	}

	@Override
	public void reset() {
		mState.reset();
	}

	/** The accounts the server holds, for tests to read. */
	public List<ShareState.Account> accounts() {
		synchronized (mState) {
			return new ArrayList<ShareState.Account>(mState.accounts.values());
		}
	}

	/** The state behind the service, for tests to read. */
	public ShareState state() {
		return mState;
	}

	/** The account of the call's accountToken, or null after answering 401. */
	private ShareState.Account caller(Call call) throws IOException {
		ShareState.Account account = mState.accountByToken(call.param("accountToken"));
		if (account == null) {
			call.text(401, "unknown accountToken");
		}
		return account;
	}

	private boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/** Keeps the "accountIcon" part, if sent, as the account's icon. */
	private void putIcon(Call call, ShareState.Account account) {
		Http.Part icon = call.parts.get("accountIcon");
		if (icon != null) {
			account.iconUri = mFiles.put("jsshare/icons/" + account.accountId + "-" + mState.nextId(),
					icon.contentType, icon.data);
		}
	}

	/**
	 * POST multipart at the authUrl jsmedia handed out (?code=...): signs the code's device in to
	 * its account, or to a new account with the nickname, and with an albumToken asks the album's
	 * owner to let the account join (202 while that request is pending); answers
	 * {"devid","token"(accountToken)}.
	 */
	private void certify(Call call) throws IOException {
		ShareState.Device device = mState.takeCode(call.param("code"));
		if (device == null) {
			call.text(401, "unknown or used code");
			return;
		}
		ShareState.Account account;
		if (!isEmpty(call.param("accountToken"))) {
			account = caller(call);
			if (account == null) {
				return;
			}
		} else {
			account = mState.account(device.accountId);
		}
		String albumToken = call.param("albumToken");
		ShareState.Album album = albumToken == null ? null : mState.albumByLinkToken(albumToken);
		if (albumToken != null && album == null) {
			call.text(404, "no album " + albumToken);
			return;
		}
		String nickname = call.param("nickname");
		if (account == null) {
			if (isEmpty(nickname)) {
				call.text(400, "nickname required");
				return;
			}
			account = mState.newAccount(nickname);
		} else if (!isEmpty(nickname)) {
			account.nickname = nickname;
		}
		if (call.param("registrationId") != null) {
			account.registrationId = call.param("registrationId");
		}
		if (call.param("deviceType") != null) {
			account.deviceType = call.param("deviceType");
		}
		if (call.param("locale") != null) {
			account.locale = call.param("locale");
		}
		putIcon(call, account);
		device.accountId = account.accountId;
		if (album != null && !album.isVisibleTo(account)) {
			if (mState.joinRequest(album, account) != null) {
				call.text(202, "request pending");
				return;
			}
			mState.requestJoin(album, account, call.param("comment"));
		}
		Map<String, String> answer = new LinkedHashMap<String, String>();
		answer.put("devid", device.devid);
		answer.put("token", account.accountToken);
		call.json(answer);
	}

	private void account(Call call) throws IOException {
		ShareState.Account account = caller(call);
		if (account != null) {
			call.json(account);
		}
	}

	/**
	 * POST multipart: nickname, locale, deviceType, iconDeleteFlag, accountIcon; answers the Account.
	 * The GCM id comes as a form field named registractionId (sic, as the client sends it).
	 */
	private void accountUpdate(Call call) throws IOException {
		if (isEmpty(call.param("accountToken"))) {
			call.text(400, "accountToken required");
			return;
		}
		ShareState.Account account = caller(call);
		if (account == null) {
			return;
		}
		if (isEmpty(call.param("nickname"))) {
			call.text(400, "nickname required");
			return;
		}
		account.nickname = call.param("nickname");
		if (call.param("deviceType") != null) {
			account.deviceType = call.param("deviceType");
		}
		if (call.param("locale") != null) {
			account.locale = call.param("locale");
		}
		if (call.param("registractionId") != null) {
			account.registrationId = call.param("registractionId");
		}
		if ("1".equals(call.param("iconDeleteFlag"))) {
			account.iconUri = null;
			account.iconNum = 0;
		}
		putIcon(call, account);
		call.json(account);
	}

	private void noticeList(Call call) throws IOException {
		ShareState.Account account = caller(call);
		if (account != null) {
			call.json(account.notices);
		}
	}

	private void transactionKey(Call call) throws IOException {
		ShareState.Account account = caller(call);
		if (account != null) {
			Map<String, Long> answer = new LinkedHashMap<String, Long>();
			answer.put("transactionId", mState.newTransaction(account));
			call.json(answer);
		}
	}

	private void currentVersion(Call call) throws IOException {
		ShareState.Account account = caller(call);
		if (account != null) {
			call.text(200, String.valueOf(account.version));
		}
	}

	/** Every album the account owns or shares, whatever from/to say (the client drops the others). */
	private void albumList(Call call) throws IOException {
		ShareState.Account account = caller(call);
		if (account == null) {
			return;
		}
		List<Map<String, Object>> answer = new ArrayList<Map<String, Object>>();
		for (ShareState.Album album : mState.albumsOf(account)) {
			answer.add(albumJson(album, account));
		}
		call.json(answer);
	}

	/** The share API's Album JSON of the album as the account sees it. */
	Map<String, Object> albumJson(ShareState.Album album, ShareState.Account viewer) {
		ShareState.Account owner = mState.account(album.ownerId);
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		json.put("albumId", album.albumId);
		json.put("albumName", album.albumName);
		json.put("insertDatetime", album.insertDatetime);
		json.put("albumToken", album.albumToken);
		json.put("message", album.message);
		json.put("updateDatetime", album.updateDatetime);
		json.put("syncVersion", album.syncVersion);
		json.put("shareType", album.shareType);
		json.put("expired", album.expired);
		json.put("ownerNickName", owner == null ? null : owner.nickname);
		json.put("ownerFlag", album.ownerId == viewer.accountId);
		json.put("mediaCapacity", album.mediaCapacity);
		json.put("mediaCount", album.mediaCount);
		json.put("sharerCount", album.sharerIds.size());
		json.put("sharerList", sharerList(album));
		return json;
	}

	/** The sharers of the album as the share API's AlbumSharers JSON. */
	private List<Map<String, Object>> sharerList(ShareState.Album album) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map.Entry<Long, Long> entry : album.sharerEntries.entrySet()) {
			ShareState.Account sharer = mState.account(entry.getValue());
			Map<String, Object> json = new LinkedHashMap<String, Object>();
			json.put("albumSharerId", entry.getKey());
			json.put("accountId", sharer.accountId);
			json.put("nickname", sharer.nickname);
			json.put("iconUri", sharer.iconUri);
			json.put("iconNum", sharer.iconNum);
			list.add(json);
		}
		return list;
	}

	/** The album of the call's albumToken that the account sees, or null after answering 404. */
	private ShareState.Album memberAlbum(Call call, ShareState.Account account) throws IOException {
		ShareState.Album album = mState.albumByToken(call.param("albumToken"));
		if (album == null || !album.isVisibleTo(account)) {
			call.text(404, "no album " + call.param("albumToken"));
			return null;
		}
		return album;
	}

	/** The call's transaction key if the account was given it, else null after answering 400. */
	private Long transaction(Call call, ShareState.Account account) throws IOException {
		String key = call.param("transactionKey");
		Long id = key == null ? null : Long.valueOf(key);
		if (id == null || !Long.valueOf(account.accountId).equals(mState.transactions.get(id))) {
			call.text(400, "unknown transactionKey");
			return null;
		}
		return id;
	}

	/** The share URL of the album: its id last, its link token as albumToken. */
	private static String shareUrl(ShareState.Album album) {
		return BASE + "/share/" + album.albumId + "?albumToken=" + album.linkToken;
	}

	/** Tells the other members of a change: the owner gets TO_OWNER (4), sharers TO_SHARER (3). */
	private void noticeMembers(ShareState.Album album, ShareState.Account from, String message) {
		for (ShareState.Account member : mState.members(album)) {
			if (member != from) {
				mState.notice(member, member.accountId == album.ownerId ? 4 : 3, album, from, null, message);
			}
		}
	}

	/** POST: a new album owned by the caller; 413 when the caller already owns five. */
	private void createAlbum(Call call) throws IOException {
		ShareState.Account account = caller(call);
		if (account == null || transaction(call, account) == null) {
			return;
		}
		int owned = 0;
		for (ShareState.Album album : mState.albumsOf(account)) {
			owned += album.ownerId == account.accountId ? 1 : 0;
		}
		if (owned >= 5) {
			call.text(413, "too many albums");
			return;
		}
		String shareType = call.param("shareType");
		ShareState.Album album = mState.newAlbum(account, call.param("albumName"), call.param("message"),
				shareType == null ? 1 : Integer.parseInt(shareType));
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("albumId", album.albumId);
		answer.put("albumToken", album.albumToken);
		call.json(answer);
	}

	/**
	 * POST multipart: keeps the "content" part with the "media" JSON as sent, adds the server's
	 * fields (id, URIs, thumbnails, times, size) and answers the Media; 413 past 5,000,000 bytes.
	 */
	private void mediaUpload(Call call) throws IOException {
		ShareState.Account account = caller(call);
		Long transactionId = account == null ? null : transaction(call, account);
		ShareState.Album album = transactionId == null ? null : memberAlbum(call, account);
		if (album == null) {
			return;
		}
		Http.Part content = call.parts.get("content");
		if (album.mediaCapacity + content.data.length > 5000000L) {
			call.text(413, "album full");
			return;
		}
		ShareState.Media media = GSON.fromJson(call.param("media"), ShareState.Media.class);
		long now = System.currentTimeMillis();
		media.albumId = album.albumId;
		media.mediaId = String.valueOf(mState.nextId());
		media.contentType = media.contentType != null ? media.contentType : content.contentType;
		media.fileSize = (long) content.data.length;
		media.mediaVersion = mState.nextId();
		media.deleteFlag = false;
		media.insertDatetime = now;
		media.updateDate = media.updateDate != null ? media.updateDate : now;
		media.productionDate = media.productionDate != null ? media.productionDate : now;
		media.data = content.data;
		String name = "jsshare/media/" + album.albumId + "/" + media.mediaId;
		media.mediaUri = mFiles.put(name, media.contentType, content.data);
		media.thumbnailData = GSON.toJson(thumbnails(name, content.data));
		album.media.add(media);
		album.mediaCount++;
		album.mediaCapacity += content.data.length;
		ShareState.History history = mState.history(album, transactionId, account);
		if (history.insertCount++ == 0) {
			noticeMembers(album, account, account.nickname + " added photos to " + album.albumName);
		}
		mState.changed(album);
		call.json(media);
	}

	/** Thumbnails of an image, 240 and 480 pixels on the long side at most, as [{uri,width,height}]. */
	private List<Map<String, Object>> thumbnails(String name, byte[] data) throws IOException {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
		if (image == null) {
			return list;
		}
		for (int size : new int[] { 240, 480 }) {
			double scale = Math.min(1.0, (double) size / Math.max(image.getWidth(), image.getHeight()));
			int width = Math.max(1, (int) (image.getWidth() * scale));
			int height = Math.max(1, (int) (image.getHeight() * scale));
			BufferedImage thumb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = thumb.createGraphics();
			g.drawImage(image, 0, 0, width, height, null);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(thumb, "jpg", out);
			Map<String, Object> json = new LinkedHashMap<String, Object>();
			json.put("uri", mFiles.put(name + "-" + size, "image/jpeg", out.toByteArray()));
			json.put("width", width);
			json.put("height", height);
			list.add(json);
		}
		return list;
	}

	/** POST: marks the media deleted (mediaList leaves it out) and counts it in the history. */
	private void mediaDelete(Call call) throws IOException {
		ShareState.Account account = caller(call);
		Long transactionId = account == null ? null : transaction(call, account);
		ShareState.Album album = transactionId == null ? null : memberAlbum(call, account);
		if (album == null) {
			return;
		}
		for (ShareState.Media media : album.media) {
			if (media.mediaId.equals(call.param("mediaId")) && !media.deleteFlag) {
				media.deleteFlag = true;
				album.mediaCount--;
				album.mediaCapacity -= media.fileSize;
				mState.history(album, transactionId, account).deleteCount++;
				mState.changed(album);
				call.text(200, "");
				return;
			}
		}
		call.text(404, "no media " + call.param("mediaId"));
	}

	/** POST: a new name and message; answers the Album. */
	private void albumUpdate(Call call) throws IOException {
		ShareState.Account account = caller(call);
		ShareState.Album album = account == null || transaction(call, account) == null ? null
				: memberAlbum(call, account);
		if (album == null) {
			return;
		}
		album.albumName = call.param("albumName");
		album.message = call.param("message");
		mState.changed(album);
		call.json(albumJson(album, account));
	}

	/** POST: the owner deletes the album for everyone; a sharer leaves it. */
	private void albumDelete(Call call) throws IOException {
		ShareState.Account account = caller(call);
		ShareState.Album album = account == null || transaction(call, account) == null ? null
				: memberAlbum(call, account);
		if (album == null) {
			return;
		}
		if (album.ownerId == account.accountId) {
			mState.changed(album);
			mState.albums.remove(album.albumId);
		} else {
			for (Map.Entry<Long, Long> entry : album.sharerEntries.entrySet()) {
				if (entry.getValue() == account.accountId) {
					mState.removeSharer(album, entry.getKey());
					break;
				}
			}
		}
		call.text(200, "");
	}

	/** POST: makes the account shareAccountId a sharer of the album, with a notice to it. */
	private void sharerAdding(Call call) throws IOException {
		ShareState.Account account = caller(call);
		ShareState.Album album = account == null || transaction(call, account) == null ? null
				: memberAlbum(call, account);
		if (album == null) {
			return;
		}
		ShareState.Account sharer = mState.account(Long.valueOf(call.param("shareAccountId")));
		if (sharer == null) {
			call.text(404, "no account " + call.param("shareAccountId"));
			return;
		}
		if (!album.isVisibleTo(sharer)) {
			mState.addSharer(album, sharer);
			mState.notice(sharer, 3, album, account, null,
					account.nickname + " shared " + album.albumName + " with you");
		}
		call.text(200, "");
	}

	/** POST: ends the membership albumSharerId of the album. */
	private void sharerDelete(Call call) throws IOException {
		ShareState.Account account = caller(call);
		ShareState.Album album = account == null || transaction(call, account) == null ? null
				: memberAlbum(call, account);
		if (album == null) {
			return;
		}
		Long albumSharerId = Long.valueOf(call.param("albumSharerId"));
		if (!album.sharerEntries.containsKey(albumSharerId)) {
			call.text(404, "no sharer " + albumSharerId);
			return;
		}
		mState.removeSharer(album, albumSharerId);
		call.text(200, "");
	}

	/**
	 * POST: the owner's answer to a join request (resultType "0" accept, "1" decline); an accepted
	 * requester becomes a sharer and gets an ACCEPT notice (1).
	 */
	private void requestResult(Call call) throws IOException {
		ShareState.Account account = caller(call);
		if (account == null || transaction(call, account) == null) {
			return;
		}
		ShareState.JoinRequest request = mState.joinRequests.get(Long.valueOf(call.param("notificationCacheId")));
		ShareState.Album album = request == null ? null : mState.albums.get(request.albumId);
		if (album == null || album.ownerId != account.accountId) {
			call.text(404, "no request " + call.param("notificationCacheId"));
			return;
		}
		mState.joinRequests.remove(request.notificationCacheId);
		ShareState.Account requester = mState.account(request.accountId);
		if ("0".equals(call.param("resultType")) && !album.isVisibleTo(requester)) {
			mState.addSharer(album, requester);
			mState.notice(requester, 1, album, account, null,
					account.nickname + " let you join " + album.albumName);
		}
		call.text(200, "");
	}

	/** POST: the notice is done with and leaves the list. */
	private void noticeComp(Call call) throws IOException {
		ShareState.Account account = caller(call);
		if (account == null) {
			return;
		}
		for (ShareState.Notice notice : account.notices) {
			if (String.valueOf(notice.notificationCacheId).equals(call.param("notificationCacheId"))) {
				account.notices.remove(notice);
				call.text(200, "");
				return;
			}
		}
		call.text(404, "no notice " + call.param("notificationCacheId"));
	}

	/** POST: a new share URL; the old one stops working. */
	private void shareUriUpdate(Call call) throws IOException {
		ShareState.Account account = caller(call);
		ShareState.Album album = account == null || transaction(call, account) == null ? null
				: memberAlbum(call, account);
		if (album != null) {
			album.linkToken = mState.randomToken();
			call.text(200, shareUrl(album));
		}
	}

	private void shareUri(Call call) throws IOException {
		ShareState.Account account = caller(call);
		ShareState.Album album = account == null ? null : memberAlbum(call, account);
		if (album != null) {
			call.text(200, shareUrl(album));
		}
	}

	/** Every media of the album that is not deleted. */
	private void mediaList(Call call) throws IOException {
		ShareState.Account account = caller(call);
		ShareState.Album album = account == null ? null : memberAlbum(call, account);
		if (album == null) {
			return;
		}
		List<ShareState.Media> list = new ArrayList<ShareState.Media>();
		for (ShareState.Media media : album.media) {
			if (!media.deleteFlag) {
				list.add(media);
			}
		}
		call.json(list);
	}

	/** POST: the bytes of one media of the album. */
	private void mediaDownload(Call call) throws IOException {
		ShareState.Account account = caller(call);
		ShareState.Album album = account == null ? null : memberAlbum(call, account);
		if (album == null) {
			return;
		}
		for (ShareState.Media media : album.media) {
			if (media.mediaId.equals(call.param("mediaId")) && !media.deleteFlag) {
				Http.send(call.exchange, 200, media.contentType, media.data);
				return;
			}
		}
		call.text(404, "no media " + call.param("mediaId"));
	}

	private void historyList(Call call) throws IOException {
		ShareState.Account account = caller(call);
		ShareState.Album album = account == null ? null : memberAlbum(call, account);
		if (album != null) {
			call.json(album.histories);
		}
	}

	/** The accounts the caller has shared albums with, latest first, as ShareAccount JSON. */
	private void shareAccountList(Call call) throws IOException {
		ShareState.Account account = caller(call);
		if (account == null) {
			return;
		}
		List<Map.Entry<Long, Long>> entries = new ArrayList<Map.Entry<Long, Long>>(account.sharedWith.entrySet());
		entries.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map.Entry<Long, Long> entry : entries) {
			ShareState.Account other = mState.account(entry.getKey());
			Map<String, Object> json = new LinkedHashMap<String, Object>();
			json.put("id", other.accountId);
			json.put("shareAccountId", other.accountId);
			json.put("sharerId", other.accountId);
			json.put("nickname", other.nickname);
			json.put("iconNum", other.iconNum);
			json.put("iconUri", other.iconUri);
			json.put("updateDatetime", entry.getValue());
			list.add(json);
		}
		call.json(list);
	}

	/** The album of a share URL (albumToken = its link token, albumId), for anyone who has it. */
	private void uriAlbumInfo(Call call) throws IOException {
		ShareState.Album album = mState.albumByLinkToken(call.param("albumToken"));
		if (album == null || !String.valueOf(album.albumId).equals(call.param("albumId"))) {
			call.text(404, "no album");
			return;
		}
		ShareState.Account owner = mState.account(album.ownerId);
		List<Map<String, String>> previews = new ArrayList<Map<String, String>>();
		for (ShareState.Media media : album.media) {
			if (!media.deleteFlag && previews.size() < 3 && media.contentType.startsWith("image/")) {
				Map<String, String> preview = new LinkedHashMap<String, String>();
				preview.put("mediaUri", media.mediaUri);
				preview.put("thumbnailData", media.thumbnailData);
				previews.add(preview);
			}
		}
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("albumName", album.albumName);
		answer.put("ownerNickname", owner.nickname);
		answer.put("ownerIconNum", String.valueOf(owner.iconNum));
		answer.put("ownerIconUri", owner.iconUri);
		answer.put("message", album.message);
		answer.put("noticeMediaList", previews);
		call.json(answer);
	}

	/** POST: "1" while the caller neither sees the album of the link nor asked to join it, else "0". */
	private void firstShareCheck(Call call) throws IOException {
		ShareState.Account account = caller(call);
		if (account == null) {
			return;
		}
		ShareState.Album album = mState.albumByLinkToken(call.param("albumToken"));
		if (album == null) {
			call.text(404, "no album");
			return;
		}
		boolean first = !album.isVisibleTo(account) && mState.joinRequest(album, account) == null;
		call.text(200, first ? "1" : "0");
	}

	/**
	 * POST multipart, one image of a slideshow a call: with endFlag "1" the video is made (a
	 * stand-in MP4 that lasts three seconds an image), served at a videoUri, and pushed as
	 * videoCreateEnd notices 5 (started) and 6 (done, with the videoUri).
	 */
	private void videoMediaUpload(Call call) throws IOException {
		ShareState.Account account = caller(call);
		if (account == null) {
			return;
		}
		List<byte[]> images = mState.videoUploads.get(account.accountId);
		if (images == null) {
			images = new ArrayList<byte[]>();
			mState.videoUploads.put(account.accountId, images);
		}
		images.add(call.parts.get("content").data);
		if ("1".equals(call.param("endFlag"))) {
			mState.videoUploads.remove(account.accountId);
			long videoId = mState.nextId();
			int selectType = Integer.parseInt(call.param("selectType"));
			pushVideo(account, videoId, selectType, 5, null, "Making the video of " + call.param("albumName"));
			String videoUri = mFiles.put("jsshare/videos/" + videoId + ".mp4", "video/mp4", mp4(images.size() * 3));
			pushVideo(account, videoId, selectType, 6, videoUri, "The video of " + call.param("albumName") + " is ready");
		}
		call.text(200, "");
	}

	private void pushVideo(ShareState.Account account, long videoId, int selectType, int noticeType,
			String videoUri, String message) {
		Map<String, Object> video = new LinkedHashMap<String, Object>();
		video.put("videoId", videoId);
		video.put("selectType", selectType);
		video.put("noticeType", noticeType);
		video.put("videoUri", videoUri);
		Map<String, String> push = new LinkedHashMap<String, String>();
		push.put("message", message);
		push.put("videoCreateEnd", GSON.toJson(video));
		mState.push(account, push);
	}

	/** An MP4 file without tracks: its ftyp box and a movie header of the given length. */
	private static byte[] mp4(int seconds) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		data.writeInt(20);
		data.writeBytes("ftypisom");
		data.writeInt(0);
		data.writeBytes("isom");
		data.writeInt(8 + 108);
		data.writeBytes("moov");
		data.writeInt(108);
		data.writeBytes("mvhd");
		data.writeInt(0); // version, flags
		data.writeInt(0); // creation time
		data.writeInt(0); // modification time
		data.writeInt(1000); // time scale
		data.writeInt(seconds * 1000); // duration
		data.writeInt(0x00010000); // rate 1.0
		data.writeShort(0x0100); // volume 1.0
		data.write(new byte[10]); // reserved
		for (int v : new int[] { 0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000 }) {
			data.writeInt(v); // unity matrix
		}
		data.write(new byte[24]); // pre-defined
		data.writeInt(1); // next track id
		return out.toByteArray();
	}
}
