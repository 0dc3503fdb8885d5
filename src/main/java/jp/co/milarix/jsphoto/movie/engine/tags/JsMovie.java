/*
 * Simple XML root mapping a movie as one Meta element plus an array of Frame elements.
 */
package jp.co.milarix.jsphoto.movie.engine.tags;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementArray;
import org.simpleframework.xml.Root;

@Root
public class JsMovie {
	@Element
	public Meta meta;
	@ElementArray
	public Frame[] frames;
}
