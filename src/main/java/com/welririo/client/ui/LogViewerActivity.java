/*
 * Lists the lines of the log file named by the "extra_log_file" extra. onCreate starts a
 * LogReaderTask, which shows the title-bar spinner and reads the file line by line in the
 * background through the file store. It then attaches the adapter on the UI thread, scrolls to the
 * last line and hides the spinner. Without the extra, no task runs and the list stays empty.
 */
package com.welririo.client.ui;

import android.app.ListActivity;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.widget.ArrayAdapter;

import com.welririo.client.systemservices.files.FileOperationException;
import com.welririo.client.systemservices.files.FileStorage;
import com.welririo.client.v2.R;
import com.welririo.common.ServiceLocator;
import com.welririo.common.Utils;
import com.welririo.common.log.ArmLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class LogViewerActivity extends ListActivity {
  private ArrayAdapter<String> adapter;

  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    // Window features must be requested before setContentView, or the framework throws.
    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    setContentView(R.layout.log_viewer);
    String logFile = getIntent().getStringExtra("extra_log_file");
    if (logFile != null) {
      new LogReaderTask().execute(logFile);
    }
  }
  
  @Override
  public void onConfigurationChanged(Configuration aConfig) {
    super.onConfigurationChanged(aConfig);
  }
  
  private class LogReaderTask extends AsyncTask<String, Void, Void> {
    protected void onPreExecute() {
      super.onPreExecute();
      setProgressBarIndeterminateVisibility(true);
    }

    protected Void doInBackground(String... logFiles) {
      InputStream inputStream = null;
      InputStreamReader inputReader = null;
      BufferedReader reader = null;
      
      // If reading fails partway, the lines read so far are still shown and the error is only
      // logged.
      List<String> logList = new ArrayList<String>();
      try {
        FileStorage fileStore = ServiceLocator.getFileStore();
        inputStream = fileStore.openFileStream(logFiles[0]);
        inputReader = new InputStreamReader(inputStream);
        reader = new BufferedReader(inputReader);
        String logItem = "";
        while ((logItem = reader.readLine()) != null) {
            logList.add(logItem);           
        }
      } catch (IOException | FileOperationException e) {
        ArmLogger.debug("LogViewerActivity", e, "Error reading log file");
      } finally {
        // Each layer is closed on its own in finally, so the stream is released even when wrapping
        // it failed.
        Utils.closeQuietly(reader);
        Utils.closeQuietly(inputReader);
        Utils.closeQuietly(inputStream);
      }
      adapter = new ArrayAdapter<String>(LogViewerActivity.this, R.layout.log_viewer_item, logList);
      
      return null;
    }

    protected void onPostExecute(Void aNotUsed) {
      super.onPostExecute(aNotUsed);
      
      setListAdapter(adapter);
      // Selects the last line, for example index 119 of 120 lines; an empty list is skipped
      // because index -1 is invalid.
      if (adapter.getCount() > 0) {
        setSelection(adapter.getCount()-1);
      }
      setProgressBarIndeterminateVisibility(false);
    }
  }
  
}
