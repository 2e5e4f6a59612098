package com.quamevio.rokuremote;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;

/**
 * Searches the network for Roku devices and keeps the addresses and IDs found.
 */
public class DeviceManager {

	// Network constants
	private static final String BACKEND_UPNP_ID = "ST: roku:ecp";
	private static final String UPNP_ID         = "uuid:roku:ecp:";
	private static final String UPNP_LOCATION   = "Location: http://";
	
	// UPnP message
    private static final String UPNP_SEARCH =
    	"M-SEARCH * HTTP/1.1" + "\r\n" +
    	"Host: 239.255.255.250:1900" + "\r\n" +
    	"MAN: \"ssdp:discover\"" + "\r\n" +
    	"MX: 5" + "\r\n" +
    	"ST: roku:ecp" + "\r\n" +
    	"\r\n";

    /**
     * Replies from further Roku devices beyond this many are ignored.
     */
    public static final int MAX_DEVICES = 10;
    
	/**
	 * All results are static and shared by every instance. Both the constructor and locate reset
	 * the count to 0.
	 */
	public static int numDevices = 0;
	
	public static String[] deviceIPAddress = new String[ MAX_DEVICES ];
	public static String[] deviceID = new String[ MAX_DEVICES ];
    	
    /** 
     * @param host not used.
     */
    public DeviceManager( String host )  throws Exception {
   
        numDevices=0;
    	
    }

    /**
     * Sends an SSDP M-SEARCH and records the IP address and ID of each Roku that answers.
     */
    public static String locate() throws Exception {
        InetSocketAddress  isa = null;

        DatagramPacket    pkt = null;
        DatagramPacket    rpkt = null;
        MulticastSocket   sock = null;
        InetAddress       addr = null;

        boolean bMore = true;
        
        String host = "";
        
        numDevices=0;
        
        // Create the group address and socket
        isa = new InetSocketAddress( 1900 );
        // Created unbound so address reuse can be enabled before bind; setting it after binding
        // has no defined effect.
        sock = new MulticastSocket( null );
        // The setting rokuremote.ssdp.address points the search at one player instead of the group
        String group = System.getProperty( "rokuremote.ssdp.address", "239.255.255.250" );
        try {
            addr = InetAddress.getByName( group );
        } catch(UnknownHostException e) {
            // Will not happen - address is known in advance
        }

        // Create and send the packet
        pkt = new DatagramPacket( UPNP_SEARCH.getBytes(), UPNP_SEARCH.length(), addr, 1900 );
        // Replies longer than 1024 bytes are cut off. The same packet is reused for every reply.
        rpkt = new DatagramPacket( new byte[ 1024 ], 1024 );

        DebugMsg( "Sending UPNP M-SEARCH to " + group + ":1900" );

        // A failure to bind or send closes the socket, then goes on to the caller
        try {
            sock.setReuseAddress( true );
            sock.bind( isa );
            sock.setBroadcast( true );

            // Listen for responses until none arrives within the timeout
            sock.setSoTimeout(600);
            sock.send( pkt );
        } catch(IOException e) {
            sock.close();
            throw e;
        }
        // Each reply restarts the 600 ms wait. The loop ends on the first timeout, which arrives
        // as an IOException.
        while ( bMore ) {
            try {
                sock.receive( rpkt );
                String msg = new String( rpkt.getData(), 0, rpkt.getLength() );
                DebugMsg( "UPNP Response received: " + msg );

                // We found one!
                if( msg.contains( BACKEND_UPNP_ID ) && numDevices < MAX_DEVICES ) {
                    int begin = msg.indexOf( UPNP_LOCATION );
                    int end = ( begin < 0 ) ? -1 : msg.indexOf( ":", begin + UPNP_LOCATION.length() );
                    int idBegin = msg.indexOf( UPNP_ID );
                    if( end >= 0 && idBegin >= 0 ) {
                        host = msg.substring( begin + UPNP_LOCATION.length(), end );
                        deviceIPAddress[numDevices] = new String(host);
                        
                        begin = idBegin;
                        end = msg.indexOf( ":", begin + UPNP_ID.length() );
                        host = msg.substring( begin + UPNP_ID.length(), msg.length() );
                        
                        // The ID runs from after "uuid:roku:ecp:" to the end of its line. end-1
                        // drops the carriage return of CRLF, so "uuid:roku:ecp:ABC123\r\n" gives
                        // "ABC123".
                        end = host.indexOf("\n", 0);

                        if (end>0)
                        {
                        	host = host.substring(0, end-1);
                        }
                        
                        deviceID[numDevices] = new String(host).trim();

                        numDevices++;
                    }
                }
            } catch(IOException e) {
                // When we fall here, we want to stop the search
                bMore = false;
            }
        }

        sock.close();
        
        // Returns the last ID recorded, or "" when no device was recorded.
        return host;
    }

    
    /**
     * Returns the index into deviceID and deviceIPAddress from the latest scan, or NOT_FOUND (-1).
     * The comparison is exact.
     */
    public int findDevice(String sDeviceID)
    {
    	for (int i=0; i<numDevices; i++)
    	{
    		if (deviceID[i].equals(sDeviceID))
    		{
    			return i;
    		}
    	}
    	
    	return NOT_FOUND;
    }

    
	public static final int NOT_FOUND=-1;
    
	
    /** Print out a debug message. */
    public static void DebugMsg( String s ) {
        Log.d( "ROKUREMOTE DeviceManager: ", s );
    }

}
