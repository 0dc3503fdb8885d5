/*
 * Simple XML root mapping for one frame: image source, original size, a placement rectangle, an
 * integer length and an array of Camera child elements.
 */
package jp.co.milarix.jsphoto.movie.engine.tags;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementArray;
import org.simpleframework.xml.Root;

@Root
public class Frame {
	@Attribute
	public String src;
	@Attribute
	public float originalWidth;
	@Attribute
	public float originalHeight;
	@Attribute
	public float x;
	@Attribute
	public float y;
	@Attribute
	public float width;
	@Attribute
	public float height;
	@Attribute
	public int length;
	@ElementArray
	public Camera[] cameras;
}
