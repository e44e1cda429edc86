/*
 * Diagnostics screen that runs the device's ping against the host the user typed and streams its
 * output into a text view. One button toggles between starting and stopping, and leaving through
 * Back or onPause stops a running test. PingTask starts the process on its background thread and
 * copies the merged output into a pipe. Each publishProgress call then has the UI thread drain the
 * pipe's reader into the view. onPreExecute must create the pipe before doInBackground writes to
 * it.
 */
package com.cytalia.via;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cytalia.via.vpn.ViaVpnConnectionControl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;

public class ViaConnectivityTestActivity extends ViaVpnConnectionControl
{
    private TextView mHostAddressTv;
    private Button mStartTestBtn;
    private TextView mResultsFieldTv;
    /**
     * Set by startTest and cleared only by stopTest; startTestBtnClick uses it to choose between
     * the two. After ping ends by itself the button still offers stop until it is clicked.
     */
    private PingTask mTask;

    private void startTest()
    {
        // A new task is created each time because an AsyncTask instance can be executed only once.
        mTask = new PingTask(mResultsFieldTv);
        mTask.execute(mHostAddressTv.getText().toString());
        mStartTestBtn.setText(R.string.via_connect_test_stop_button);
    }

    private void stopTest()
    {
        // Kills the ping process if it is still running and cancels the task. Clearing mTask lets
        // the next click start afresh.
        mTask.stop();
        mTask = null;
        mStartTestBtn.setText(R.string.via_connect_test_start_button);
    }

    private void returnToDiagnosticsActivity()
    {
        if(mTask != null)
        {
            stopTest();
        }
        startActivity(new Intent(this, ViaOptionsActivity.class)
                .putExtra("com.cytalia.via.intent.extra.OptionsMenu", ViaOptionsActivity.OptionsMenu.DIAGNOSTICS.name()));
        finish();
    }

    private void startTestBtnClick()
    {
        if(mTask == null)
        {
            startTest();
        }
        else
        {
            stopTest();
        }
    }

    @Override
    public void onBackPressed()
    {
        returnToDiagnosticsActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // When the app is not initialized the views are never bound, so mTask stays null and
        // onPause skips stopTest.
        if(!ViaApplication.getInstance().isInited())
        {
            startActivity(new Intent(this, ViaStartupActivity.class));
            finish();
        }
        else
        {
            setContentView(R.layout.via_connectivity_test);
            mHostAddressTv = findViewById(R.id.hostAddress);
            mStartTestBtn = findViewById(R.id.start_test_button);
            mStartTestBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    startTestBtnClick();
                }
            });
            mResultsFieldTv = findViewById(R.id.resultsField);
            findViewById(R.id.send_logs_button).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Logger.sendLogs(ViaConnectivityTestActivity.this);
                }
            });
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Stopping here keeps ping from running on while the screen is hidden.
        if(mTask != null)
        {
            stopTest();
        }
    }

    //PING
    private static class PingTask extends AsyncTask<String, Void, Void>
    {
        // The device's ping; a host without one names its stand-in in the via.ping property.
        public static final String PING_CMD = System.getProperty("via.ping", "/system/bin/ping");
        private final TextView mResultText;
        private Process mProcess = null;
        private PipedInputStream mPIn;
        private PipedOutputStream mPOut;
        private LineNumberReader mReader;

        public PingTask(TextView resultText)
        {
            mResultText = resultText;
        }

        @Override
        protected void onPreExecute()
        {
            mResultText.setText("");
            // The pipe is built on the UI thread before doInBackground runs, linking the
            // background writer to mReader, which onProgressUpdate reads.
            mPOut = new PipedOutputStream();
            try
            {
                mPIn = new PipedInputStream(mPOut);
                mReader = new LineNumberReader(new InputStreamReader(mPIn, StandardCharsets.UTF_8));
            }
            catch(IOException e)
            {
                Log.e("ArubaVia", "ConnectivityTest streams constructing failed", e);
                // If the pipe cannot be built, the task is cancelled.
                cancel(true);
            }
        }

        @Override
        protected Void doInBackground(String... params)
        {
            try
            {
                // redirectErrorStream merges ping's error output into the same stream, so its
                // error messages also reach the view.
                mProcess = new ProcessBuilder().command(PING_CMD, params[0]).redirectErrorStream(true).start();
                // Closing mPOut at the end of this block marks the pipe finished for the reader.
                // The process's output stream is closed without being used.
                try(InputStream pIn = mProcess.getInputStream();
                    OutputStream pOut = mProcess.getOutputStream();
                    PipedOutputStream ppOut = this.mPOut)
                {
                    byte[] buf = new byte[1024];
                    int rcount;
                    while ((rcount = pIn.read(buf)) != -1)
                    {
                        // PipedOutputStream.write blocks while the pipe's buffer is full, so the
                        // background thread runs only as fast as the UI thread drains it.
                        mPOut.write(buf, 0, rcount);
                        // publishProgress carries no values; it only tells the UI thread that new
                        // bytes are in the pipe.
                        publishProgress();
                    }
                }
            }
            catch(IOException e)
            {
                Log.e("ArubaVia", "ConnectivityTest failed", e);
            }
            finally
            {
                // Whether ping ended or the read failed, a process that is still running gets
                // destroyed.
                stopProcess();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values)
        {
            try
            {
                // Only what has arrived is read, a line's end included, so a chunk that ends
                // mid-line does not wait on the pipe for the rest.
                char[] chunk = new char[1024];
                while(mReader.ready())
                {
                    // Each pass reads up to 1024 chars. One update may drain the bytes of several
                    // writes, which leaves later updates nothing to read.
                    mResultText.append(new String(chunk, 0, mReader.read(chunk)));
                }
            }
            catch(IOException e)
            {
                Log.e("ArubaVia", "ConnectivityTest failed", e);
            }
        }

        private void stopProcess()
        {
            if(mProcess != null)
            {
                try
                {
                    // exitValue throws IllegalThreadStateException while the process is still
                    // running, so only a live process is destroyed.
                    mProcess.exitValue();
                }
                catch(IllegalThreadStateException ise)
                {
                    mProcess.destroy();
                }
                finally
                {
                    // Clearing the field makes a later call do nothing, whether it comes from stop
                    // on the UI thread or from the background finally block.
                    mProcess = null;
                }
            }
        }

        public void stop()
        {
            stopProcess();
            // cancel(true) also interrupts the background thread and makes the task finish through
            // onCancelled instead of onPostExecute.
            cancel(true);
        }
    }

    /**
     * The activity takes no action on these VPN events.
     */
    @Override
    public void onVpnConnecting()
    {
    }

    @Override
    public void onVpnDisconnecting()
    {
    }

    @Override
    public void onMaxConnection(Message msg)
    {
    }
}
