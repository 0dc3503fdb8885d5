/*
 * Declares no members, so it behaves exactly like BaseActivity.
 */
package jp.co.milarix.jsphoto.app;

public class BaseActionBarActivity extends BaseActivity {
}
