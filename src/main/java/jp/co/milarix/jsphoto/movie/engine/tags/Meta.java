/*
 * Simple XML mapping of movie metadata: integer version, width and height attributes, plus a bgm
 * string.
 */
package jp.co.milarix.jsphoto.movie.engine.tags;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root
public class Meta {
	@Attribute
	public int version;
	@Attribute
	public int width;
	@Attribute
	public int height;
	@Attribute
	public String bgm;
}
