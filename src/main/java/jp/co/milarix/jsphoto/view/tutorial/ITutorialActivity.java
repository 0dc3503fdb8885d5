/*
 * Contract that Tutorial demands of its host activity, exposing its tutorial state.
 */
package jp.co.milarix.jsphoto.view.tutorial;

public interface ITutorialActivity {
	public abstract Tutorial getTutorial();
	public abstract boolean isTutorialShown();
}
