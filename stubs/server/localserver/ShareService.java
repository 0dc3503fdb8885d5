/*
 * Stand-in for the share server ("jsshare", stubs/server), under /jsshare, as the share library's
 * JsShareClient calls it (paths below its base, each ending in '/'). The state lives in ShareState,
 * shared with JsMediaService: sign-in goes through the one-time code jsmedia puts in the authUrl.
 * Every call names its account by the accountToken parameter; an unknown one answers 401.
 */
package localserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
		ShareState.Album album = albumToken == null ? null : mState.albumByToken(albumToken);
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
		return json;
	}
}
