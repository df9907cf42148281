/*
 * Carries out TCP commands for a GingaNcl player: it connects sockets, sends one line and reads
 * one reply line, and closes sockets. Open sockets live in a map keyed by a numeric id string.
 * That id goes back to the player with the connect result and later names the connection for data
 * and disconnect. Results and errors go through the player's tcp_response only while its state is
 * 1, and the loop ends once the state is anything else.
 */
package com.bellavia.mtv.ginga;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;

/**
 * Worker thread. tcpclient() posts one pending command, mType (volatile) written after its fields,
 * and run() polls it every 200 ms, executes it, then clears it.
 */
public class GingaTCPClient extends Thread{
    private volatile String   mType = null;
    private String            mHost = null;
    private String            mPort = null;
    private String            mValue = null;
    private String            mTimeout = null;
    private String            mConnection = null;

    private Socket            socket = null;
    /**
     * Ids run 1, 2 and so on up to 100, then 0, then start over at 1. A reused id replaces the
     * earlier map entry.
     */
    private HashMap<String, Socket> sockets = new HashMap<String, Socket>();
    private int               SocCount = 0;

    private GingaNcl          mPlayer = null;

    public GingaTCPClient(GingaNcl player){
        mPlayer = player;
    }

    /**
     * For data, host carries the connection id and port carries the text to send; for disconnect,
     * only host is used. type must be non-null, and unknown types are ignored. Only one command is
     * pending at a time.
     */
    public void tcpclient(String type, String host, String port, String timeout){

        if(type.equals("connect"))
        {
            mHost = host;
            mPort = port;
            mTimeout = timeout;
            mType = type;
        }
        else if(type.equals("data"))
        {
            mConnection = host;
            mValue = port;
            mTimeout = timeout;
            mType = type;
        }
        else if(type.equals("disconnect"))
        {
            mConnection = host;
            mType = type;
        }
    }

    /**
     * Converts the timeout from seconds to milliseconds, so "5" gives 5000. A null or unparsable
     * value gives 10000.
     */
    private int getTimeout(){
        int iTimeout = 10000;
        try{
            iTimeout = Integer.parseInt(mTimeout)*1000;
        }
        catch(Exception ex){}
        return iTimeout;
    }

    /**
     * The monitor is held for the thread's whole life. tcpclient is not synchronized, so it can
     * still post commands.
     */
    public synchronized void run() {
        while(true) {
            if( mType!=null && mType.equals("connect"))
            {
                Log.d("GingaTCPClient", "tcpConnect run, host = " + mHost
                        + ", port = " + mPort + ", timeout = " + mTimeout);
                try {
                    socket = new Socket();
                    // The same value serves as both the connect timeout and the read timeout.
                    socket.connect(new InetSocketAddress(InetAddress.getByName(mHost), Integer.parseInt(mPort)), getTimeout());
                    socket.setSoTimeout(getTimeout());

                    if(SocCount<100)
                        SocCount += 1;
                    else
                        SocCount = 0;
                    sockets.put(String.valueOf(SocCount), socket);
                    Log.e("GingaTCPClient", "tcpConnect success");
                    if(1 == mPlayer.getState()) {
                        mPlayer.tcp_response(mType, mHost, mPort, String.valueOf(SocCount), null, null, mTimeout);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if(1 == mPlayer.getState()) {
                        mPlayer.tcp_response(mType, mHost, mPort, null, null, "connecting error", mTimeout);
                    }
                    Log.d("GingaTCPClient", "tcpConnect error");
                } finally {
                    // mType is cleared after the command, whether it succeeded or failed, so it
                    // runs only once.
                    if (mType != null && mType.equals("connect"))
                        mType = null;
                }
            }
            else if( mType!=null && mType.equals("data")){
                // Each read attempt adds 100 to iDelay however long it actually blocked. A timeout
                // of "2" therefore allows at most 20 readLine calls, each waiting up to the socket
                // read timeout.
                int iMaxTimeout = getTimeout();
                int iDelay = 0;
                Log.e("GingaTCPClient", "tcpData  run");
                try {

                    // An unknown connection id makes the lookup return null. The resulting
                    // exception is reported as "data error".
                    PrintWriter out = new PrintWriter(new BufferedWriter( new OutputStreamWriter(sockets.get(mConnection).getOutputStream())), true);
                    // The writer autoflushes, so println sends the line straight away.
                    out.println(mValue);
                    // the sent value is cleared so the loop below reads the reply
                    mValue = null;

                    BufferedReader br = new BufferedReader(new InputStreamReader(sockets.get(mConnection).getInputStream()));

                    while(br!=null && mValue==null && (iDelay<iMaxTimeout))
                    {
                        iDelay += 100;
                        // readLine returns null at end of stream, so the loop tries again. A read
                        // timeout throws instead and goes to the error response.
                        mValue = br.readLine();
                        Log.d("GingaTCPClient", "tcpData count = " + iDelay);
                    }

                    Log.d("GingaTCPClient", "tcpData = " + mValue);
                    Log.e("GingaTCPClient", "tcpData success");
                    if(1 == mPlayer.getState()) {
                        mPlayer.tcp_response(mType, null, null, mConnection, mValue, null, mTimeout);
                    }
                } catch (Exception ex) {
                    Log.d("GingaTCPClient", "tcpData error");
                    if(1 == mPlayer.getState()) {
                        // The error response carries the host and port from the most recent
                        // connect.
                        mPlayer.tcp_response(mType, mHost, mPort, mConnection, null, "data error", mTimeout);
                    }
                } finally {
                    if(mType!=null && mType.equals("data"))
                        mType = null;
                }
            }
            else if( mType!=null && mType.equals("disconnect")){
                Log.d("GingaTCPClient", "tcpDisconnect  run");
                try{
                    // An unknown id makes remove return null, and the exception is only logged. A
                    // disconnect never sends a response.
                    sockets.remove(mConnection).close();
                    Log.d("GingaTCPClient", "tcpDisconnect success");
                }catch(Exception ex){
                    Log.d("GingaTCPClient", "tcpDisconnect error");
                }
                finally {
                    if(mType!=null && mType.equals("disconnect"))
                        mType = null;
                }
            }

            // This check runs after every pass, including idle ones, so the thread stops within
            // about 200 ms of the player leaving state 1.
            if(1 != mPlayer.getState()) {
                break;
            }

            try {
                // An interrupt is logged and the loop carries on.
                sleep(200);

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

}
