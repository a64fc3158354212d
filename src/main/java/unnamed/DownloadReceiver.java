/*
 * Handles download-complete broadcasts: for an id that the activity enqueued, it looks up the
 * final status with DownloadManager and sends an {id, status} map to the activity's event sink.
 */
package unnamed;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.dradatix.app.MainActivity;

import java.util.HashMap;
import java.util.Map;

public final class DownloadReceiver extends BroadcastReceiver {
    private final MainActivity activity;

    public DownloadReceiver(int kind, MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
        // remove runs first, so an owned id is forgotten even when no sink listens; unknown ids,
        // including -1 for a missing extra, are ignored.
        if (!activity.downloadIds.remove(id) || activity.eventSink == null) {
            return;
        }
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // A download that the query no longer finds is reported as STATUS_FAILED.
        int status = DownloadManager.STATUS_FAILED;
        try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id))) {
            if (cursor.moveToFirst()) {
                status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            }
        }
        Map<String, Object> event = new HashMap<>();
        event.put("id", id);
        event.put("status", status);
        activity.eventSink.success(event);
    }
}
