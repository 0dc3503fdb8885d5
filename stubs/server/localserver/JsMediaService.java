/*
 * Stand-in for jsmedia, the device-account broker in front of the share server (stubs/server;
 * protocol defined by this project, see the share library's net.jsmedia client). Under /jsmedia:
 *   POST account/create/          -> {"devid","token"}: a new device account
 *   GET  auth/preferences/        -> [AuthPreference]: the share service's authUrl carries a one-time
 *                                    code bound to the calling device (ShareService certifies there)
 *   GET  auth/credentials/?service=net.jsShare
 *                                 -> {"<accountId>": "{\"token\":\"<accountToken>\"}"} once signed in
 *   GET  media/currentVersion/?service=net.jsShare&account=<accountId> -> the account's version
 * Every call but account/create needs "Authorization: JsMedia devid=<devid>, token=<token>";
 * without a known device it answers 401.
 */
package localserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JsMediaService extends EndpointService {

	public static final String PREFIX = "/jsmedia";

	private final ShareState mState;

	public JsMediaService(ShareState state) {
		super(PREFIX, state);
		mState = state;
		on("account/create/", this::createAccount);
		on("auth/preferences/", this::preferences);
		on("auth/credentials/", this::credentials);
		on("media/currentVersion/", this::currentVersion);
	}

	@Override
	public void reset() {
		mState.reset();
	}

	/** The calling device, or null after answering 401. */
	private ShareState.Device device(Call call) throws IOException {
		String header = call.exchange.getRequestHeaders().getFirst("Authorization");
		Map<String, String> values = new HashMap<String, String>();
		if (header != null && header.startsWith("JsMedia ")) {
			for (String pair : header.substring(8).split(",")) {
				String[] kv = pair.trim().split("=", 2);
				if (kv.length == 2) {
					values.put(kv[0], kv[1]);
				}
			}
		}
		ShareState.Device device = mState.device(values.get("devid"), values.get("token"));
		if (device == null) {
			call.text(401, "unknown device");
		}
		return device;
	}

	private void createAccount(Call call) throws IOException {
		ShareState.Device device = mState.newDevice();
		Map<String, String> answer = new LinkedHashMap<String, String>();
		answer.put("devid", device.devid);
		answer.put("token", device.token);
		call.json(answer);
	}

	private void preferences(Call call) throws IOException {
		ShareState.Device device = device(call);
		if (device == null) {
			return;
		}
		Map<String, Object> share = new LinkedHashMap<String, Object>();
		share.put("active", true);
		share.put("service", ShareState.SHARE_SERVICE);
		share.put("authUrl", ShareService.BASE + "/auth/certify/?code=" + mState.newCode(device));
		List<String> accounts = new ArrayList<String>();
		if (device.accountId != null) {
			accounts.add(String.valueOf(device.accountId));
		}
		share.put("accounts", accounts);
		share.put("expired", false);
		List<Object> answer = new ArrayList<Object>();
		answer.add(share);
		call.json(answer);
	}

	private void credentials(Call call) throws IOException {
		ShareState.Device device = device(call);
		if (device == null) {
			return;
		}
		Map<String, String> answer = new LinkedHashMap<String, String>();
		ShareState.Account account = mState.account(device.accountId);
		if (ShareState.SHARE_SERVICE.equals(call.param("service")) && account != null) {
			Map<String, String> credential = new LinkedHashMap<String, String>();
			credential.put("token", account.accountToken);
			answer.put(String.valueOf(account.accountId), GSON.toJson(credential));
		}
		call.json(answer);
	}

	private void currentVersion(Call call) throws IOException {
		ShareState.Device device = device(call);
		if (device == null) {
			return;
		}
		ShareState.Account account = mState.account(device.accountId);
		if (!ShareState.SHARE_SERVICE.equals(call.param("service")) || account == null
				|| !String.valueOf(account.accountId).equals(call.param("account"))) {
			call.text(404, "no such account on this device");
			return;
		}
		call.text(200, String.valueOf(account.version));
	}
}
