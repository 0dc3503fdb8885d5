/*
 * Contract for one migration step: migrate runs the whole step.
 */
package jp.quaretix.android.milarix.jsphoto.v6.v5;

public interface IMigrator {
	public void migrate();
}
