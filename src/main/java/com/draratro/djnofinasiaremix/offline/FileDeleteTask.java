package com.draratro.djnofinasiaremix.offline;

import android.os.AsyncTask;

// STUB: to be written
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        void onResult(boolean deleted);
    }

    FileDeleteTask(DeleteCallback callback) { }

    @Override
    protected Boolean doInBackground(String... paths) { return false; }
}
