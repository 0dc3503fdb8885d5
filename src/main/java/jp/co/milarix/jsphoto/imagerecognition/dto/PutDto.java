/*
 * Builds the JSON body for an edit request: a numeric id from cloudId and, only when albumName is
 * non-empty, editTitle escaped by JSONObject.quote.
 */
package jp.co.milarix.jsphoto.imagerecognition.dto;

import android.text.TextUtils;

import org.json.JSONObject;

public class PutDto extends ImageRecognitionDto {
	
	public String toServerDto() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("{");
		sb.append(String.format("\"id\": %d", cloudId));
		if (!TextUtils.isEmpty(albumName)) {
			sb.append(String.format(", \"editTitle\":%s", JSONObject.quote(albumName)));
		}
		sb.append("}");
		
		return sb.toString();
	}
}
