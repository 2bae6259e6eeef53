/*
 * Connects the migration activity to the running import service. When the binder arrives, the
 * service instance is stored on the activity and the activity's handler is registered for state
 * changes. On disconnect, that handler is unregistered again.
 */
package com.meltaria.ztextcore.core.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.ts.service.ApplicationMigrationService;

final class ImportServiceConnection implements ServiceConnection {
    final DatabaseMigrationActivity activity;

    private ImportServiceConnection(final DatabaseMigrationActivity activity) {
        this.activity = activity;
    }

    ImportServiceConnection(final DatabaseMigrationActivity activity, final byte unused) {
        this(activity);
    }

    @Override
    public final void onServiceConnected(final ComponentName name, 
            final IBinder service) {
        activity.importService = ((ApplicationMigrationService.ApplicationMigrationBinder) service).getService();
        activity.importService.setImportStateHandler(activity.importStateHandler);

        final ApplicationMigrationService.ImportState state = activity.importService.getState();
        // The current state and progress are posted at once so the screen catches up with work
        // that began before binding.
        activity.importStateHandler.obtainMessage(state.state, state.progress).sendToTarget();
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
        activity.importService.setImportStateHandler(null);
    }
}
