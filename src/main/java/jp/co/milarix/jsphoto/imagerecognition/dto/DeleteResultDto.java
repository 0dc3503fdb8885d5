/*
 * Carries only a boolean outcome flag.
 */
package jp.co.milarix.jsphoto.imagerecognition.dto;

public class DeleteResultDto {
	public boolean result;
}
