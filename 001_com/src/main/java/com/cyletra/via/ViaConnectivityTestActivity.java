/*
 * Runs the system ping binary against the host typed on this screen and streams its output into a
 * results text view. One button starts a PingTask or stops it. Pausing the screen or pressing back
 * also stops a running task, and back returns to the options screen with the diagnostics menu
 * extra. The task copies the process output into a pipe on a background thread, and each progress
 * update drains the pipe on the UI thread, so the pipe is the only state both threads share. A
 * non-null mTask marks a running test and decides what the button does.
 */
package com.cyletra.via;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cyletra.via.vpn.ViaVpnConnectionControl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * The VPN callbacks required by the base class are implemented as no-ops, so VPN state changes do
 * not affect a running test.
 */
public class ViaConnectivityTestActivity extends ViaVpnConnectionControl
{
    private Button mStartTestBtn;
    private TextView mHostAddressTv;
    private TextView mResultsFieldTv;
    /**
     * The running ping task, or null when idle. startTest sets it, stopTest clears it, and the
     * button, onPause and back all check it.
     */
    private PingTask mTask;
    
    /**
     * Process return back command
     */
    private void returnToDiagnosticsActivity()
    {
        // A running ping is stopped first so its child process does not outlive the screen.
        if ( mTask != null )
        {
            stopTest();
        }
        // Passes the DIAGNOSTICS enum name as the options menu extra.
        startActivity( new Intent( this, ViaOptionsActivity.class ).putExtra( "com.cyletra.via.intent.extra.OptionsMenu",
                                                                              ViaOptionsActivity.OptionsMenu.DIAGNOSTICS.name() ) );
        finish();
    }
    
    private void startTest()
    {
        // A new task is built for each run because an AsyncTask instance can be executed only
        // once.
        mTask = new PingTask( mResultsFieldTv );
        // The host is read once at start, so edits made while ping runs do not change the target.
        mTask.execute( mHostAddressTv.getText().toString() );
        mStartTestBtn.setText( R.string.via_connect_test_stop_button );
    }
    
    private void startTestBtnClick()
    {
        // The same button both starts and stops a test; mTask decides which.
        if ( mTask == null )
        {
            startTest();
        }
        else
        {
            stopTest();
        }
    }
    
    private void stopTest()
    {
        // stop() ends the ping process and cancels the task. The reference is then dropped so the
        // next click starts a fresh task.
        mTask.stop();
        mTask = null;
        mStartTestBtn.setText( R.string.via_connect_test_start_button );
    }
    
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        
        // Without initialized app state the screen hands over to startup and returns before any
        // layout or views are set.
        if ( !ViaApplication.getInstance().isInited() )
        {
            startActivity( new Intent( this, ViaStartupActivity.class ) );
            finish();
            return;
        }
        
        setContentView( R.layout.via_connectivity_test );
        mHostAddressTv = (TextView)findViewById( R.id.hostAddress );
        
        mStartTestBtn = (Button)findViewById( R.id.start_test_button );
        mStartTestBtn.setOnClickListener( new View.OnClickListener() {
            
            @Override
            public void onClick( View v )
            {
                startTestBtnClick();
            }
        } );
        
        mResultsFieldTv = (TextView)findViewById( R.id.resultsField );
        
        Button sendLogsBtn = (Button)findViewById( R.id.send_logs_button );
        sendLogsBtn.setOnClickListener( new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Logger.sendLogs( ViaConnectivityTestActivity.this );
            }
        } );
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        // Pausing ends the test so ping does not keep running while the screen is hidden.
        if ( mTask != null )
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
    public void onVpnConnecting()
    {
    }
    
    @Override
    public void onMaxConnection( Message msg )
    {
    }
    
    @Override
    public void onVpnDisconnecting()
    {
    }
    
    private class PingTask extends AsyncTask< String, Void, Void >
    {
        /**
         * Absolute path of the ping binary. It runs as a child process with the host as its only
         * argument.
         */
        public static final String PING_CMD = "/system/bin/ping";
        
        /**
         * Pipe pair that links the two threads: doInBackground writes ping output into mPOut, and
         * onProgressUpdate reads it from mPIn through mReader.
         */
        private PipedOutputStream mPOut;
        private PipedInputStream mPIn;
        private LineNumberReader mReader;
        /**
         * Set when the process starts and cleared by stopProcess.
         */
        private Process mProcess = null;
        private final TextView mResultText;
        
        public PingTask( TextView resultText )
        {
            mResultText = resultText;
        }
        
        private void stopProcess()
        {
            if ( mProcess != null )
            {
                try
                {
                    // exitValue throws IllegalThreadStateException while the process is still
                    // running, so destroy runs only for a live process; an exited one is simply
                    // released.
                    mProcess.exitValue();
                }
                catch ( IllegalThreadStateException e )
                {
                    mProcess.destroy();
                }
                finally
                {
                    // Clearing the field makes a second call a no-op, whether that call comes from
                    // stop() or from doInBackground's finally block.
                    mProcess = null;
                }
            }
        }
        
        @Override
        protected void onPreExecute()
        {
            // Clears output left from a previous run.
            mResultText.setText( "" );
            mPOut = new PipedOutputStream();
            try
            {
                mPIn = new PipedInputStream( mPOut );
                mReader = new LineNumberReader( new InputStreamReader( mPIn ) );
            }
            catch ( IOException e )
            {
                Log.e( "ArubaVia", "ConnectivityTest streams constructing failed", e );
                // If the pipe cannot be built, the task is cancelled because it would have nowhere
                // to send output.
                cancel( true );
            }
        }
        
        public void stop()
        {
            stopProcess();
            cancel( true );
        }
        
        @Override
        protected Void doInBackground(
                    String... args )
        {
            try
            {
                // Error output is merged into the same stream so ping's error messages appear in
                // the results too.
                ProcessBuilder pb = new ProcessBuilder().command( PING_CMD, args[0] ).redirectErrorStream( true );
                mProcess = pb.start();
                try
                {
                    InputStream in = mProcess.getInputStream();
                    OutputStream out = mProcess.getOutputStream();
                    
                    int read;
                    final byte[] buffer = new byte[1024];
                    // read returns -1 once ping exits and closes its output. Until then each chunk
                    // of up to 1024 bytes is forwarded as soon as it arrives.
                    while ( (read = in.read( buffer )) != -1 )
                    {
                        // Forward the ping output to the reader used on the UI thread
                        mPOut.write( buffer, 0, read );
                        // publishProgress carries no data; it only signals the UI thread that the
                        // pipe has new bytes.
                        publishProgress();
                    }
                    out.close();
                    in.close();
                    // Closing the write end lets the reading side see end of stream.
                    mPOut.close();
                }
                finally
                {
                    // Runs even when reading throws, so the process is destroyed or released
                    // however the loop ends.
                    stopProcess();
                }
            }
            catch ( IOException e )
            {
                Log.e( "ArubaVia", "ConnectivityTest failed", e );
            }
            
            return null;
        }
        
        /**
         * Runs after the progress updates queued before it, so they can still read the pipe.
         */
        @Override
        protected void onPostExecute( Void result )
        {
            try
            {
                mPIn.close();
            }
            catch ( IOException e )
            {
                Log.e( "ArubaVia", "ConnectivityTest failed", e );
            }
        }

        @Override
        protected void onProgressUpdate( Void... progress )
        {
            try
            {
                // Only what has arrived is read, so a partial line does not block the UI thread;
                // the rest of the line is shown on a later update.
                char[] chunk = new char[1024];
                // ready() stays true only while characters are waiting, so the loop stops when the
                // pipe is drained. Each pass takes up to 1024 chars, so 2500 waiting chars need at
                // least three passes.
                while ( mReader.ready() )
                {
                    mResultText.append( new String( chunk, 0, mReader.read( chunk ) ) );
                }
            }
            catch ( IOException e )
            {
                Log.e( "ArubaVia", "ConnectivityTest failed", e );
            }
        }
    }
}
