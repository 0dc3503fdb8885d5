/*
 * Adds a debug submenu to an options menu and dispatches its item ids to debug screens or actions.
 * The host must call appendMenu while building its menu and forward selections to
 * handleItemSelected, and both methods rely on the same id constants. Most items start an activity
 * with this wrapper as the context. The reminder item instead runs reminder searches inline and
 * logs whether any of them found something.
 */
package jp.co.milarix.jsphoto;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.text.format.Time;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import jp.co.milarix.jsphoto.batch.DebugBatch;
import jp.co.milarix.jsphoto.debug.app.DebugGoogleCalendarTableActivity;
import jp.co.milarix.jsphoto.debug.app.DebugMoveSharedAlbumActivity;
import jp.co.milarix.jsphoto.debug.app.DebugTableActivity;
import jp.co.milarix.jsphoto.debug.util.DebugUtil;
import jp.co.milarix.jsphoto.imagerecognition.DebugImageRecognizer;
import jp.quaretix.android.milarix.jsphoto.v6.accessor.ReminderAccessor;
import jp.quaretix.android.milarix.jsphoto.v6.remind.DateRemindSearcher;
import jp.quaretix.android.milarix.jsphoto.v6.remind.IRemindSearcher;
import jp.quaretix.android.milarix.jsphoto.v6.remind.KeywordRemindSearcher;

public class DebugManager extends ContextWrapper {

    /**
     * Item ids start at 1 because the submenu root is added with id 0, which falls to the default
     * branch.
     */
    private static final int SHOW_DATABASE = 1;
    private static final int EXPORT_DATABASE = 2;
    private static final int SHOW_GOOGLECALENDAR_TABLES = 3;
    private static final int MOVE_SHAREDALBUM = 4;
    private static final int REMINDER = 5;
    private static final int CREATE_SLIDESHOW = 6;
    private static final int IMAGE_RECOGNITION = 7;
    private static final int BATCH = 8;

    public DebugManager(Context base) {
        super(base);
    }

    public void appendMenu(Menu menu) {
        SubMenu root = menu.addSubMenu(0, 0, 0, "|*|*| DEBUG |*|*|");
        root.add(0, SHOW_DATABASE, 0, "Show database");
        root.add(0, EXPORT_DATABASE, 0, "Export database");
        root.add(0, SHOW_GOOGLECALENDAR_TABLES, 0, "Show googlecalrndar tables");
        root.add(0, MOVE_SHAREDALBUM, 0, "Move shared album");
        root.add(0, REMINDER, 0, "Reminder");
        root.add(0, CREATE_SLIDESHOW, 0, "Create slideshow");
        root.add(0, IMAGE_RECOGNITION, 0, "Image recognition");
        root.add(0, BATCH, 0, "Batch");
    }

    /**
     * Returns true for every id, including ones not added by appendMenu, so the host treats any
     * item routed here as handled.
     */
    public boolean handleItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case SHOW_DATABASE:
            startActivity(new Intent(DebugManager.this, DebugTableActivity.class));
            break;
        case EXPORT_DATABASE:
            DebugUtil.exportDatabases(DebugManager.this);
            break;
        case SHOW_GOOGLECALENDAR_TABLES:
            startActivity(new Intent(DebugManager.this, DebugGoogleCalendarTableActivity.class));
            break;
        case MOVE_SHAREDALBUM:
            startActivity(new Intent(DebugManager.this, DebugMoveSharedAlbumActivity.class));
            break;
        case REMINDER:
            {
                final IRemindSearcher[] SEARCHERS = {
                    new DateRemindSearcher(),
                    new KeywordRemindSearcher()
                };
                
                // Builds today's local midnight: setToNow followed by zeroing the time fields
                // turns 14:35:20 into 00:00:00 of the same day, and toMillis(false) uses the
                // Time's own DST flag.
                Time today = new Time();
                today.setToNow();
                today.hour = 0;
                today.minute = 0;
                today.second = 0;
                long todayInMillis = today.toMillis(false);
                // Both accessor calls take the same midnight cutoff and finish before any searcher
                // runs, so the searches see the state they leave behind.
                ReminderAccessor.moveToIgnore(this, todayInMillis);
                ReminderAccessor.deleteReminder(this, todayInMillis);
                
                boolean existRemind = false;
                // The loop never breaks, so every searcher runs even after one returns true;
                // existRemind ends up as the OR of all results.
                for (IRemindSearcher searcher : SEARCHERS) {
                    boolean result = searcher.search(this);
                    if (result) {
                        existRemind = true;
                    }
                }
                // Logs "true" or "false" under the REMIND tag; the result is not used anywhere
                // else.
                Log.d("REMIND", "" + existRemind);
            }
            break;
        case CREATE_SLIDESHOW:
            break;
        case IMAGE_RECOGNITION:
            startActivity(
                    new Intent(DebugManager.this, DebugImageRecognizer.class));
            break;
        case BATCH:
            startActivity(
                    new Intent(DebugManager.this, DebugBatch.class));
            break;
        default:
            break;
        }
        return true;
    }

}
