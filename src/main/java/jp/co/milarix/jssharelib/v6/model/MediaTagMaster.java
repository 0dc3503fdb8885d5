/*
 * Tag record whose filter and hide values are nullable Integers.
 */
package jp.co.milarix.jssharelib.v6.model;

public class MediaTagMaster {

	public String name;
	public Integer filter;
	public Integer hide;
}
