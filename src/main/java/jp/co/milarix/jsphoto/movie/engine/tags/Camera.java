/*
 * Simple XML mapping of one camera entry: an integer time plus a float rectangle.
 */
package jp.co.milarix.jsphoto.movie.engine.tags;

import org.simpleframework.xml.Attribute;

public class Camera {
	@Attribute
	public int time;
	@Attribute
	public float x;
	@Attribute
	public float y;
	@Attribute
	public float width;
	@Attribute
	public float height;
}
