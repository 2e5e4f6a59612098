/*
 * Scans the local subnet for reachable hosts and reports them as one status string. DoScan takes
 * the address in myIPAddress, which must be set first, and asks myrangeFromCidr for the integer
 * bounds of its .0 to .110 block. It then walks that range, turning each integer back into dotted
 * text with InetRange and probing it. InetRange packs dotted IPv4 addresses into big-endian ints
 * and back, so a range can be walked by incrementing. Status is shared state, rebuilt on every
 * scan.
 */
package com.quamevio.rokuremote;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;

public class Scanners {
	
	NetworkInterface NI;
	int myIPPort;
	/**
	 * Dotted IPv4 address whose first three octets set the block DoScan probes.
	 */
	String myIPAddress;
	String Status;
	String address;
	Telnet tNetScan;

    
	/* ************************************************************ */
	/*        
	 *  Check which hosts in the local address range (.0 to .110)
	 *  are reachable and collect them in the status text.
	 */
	/************************************************************* */
    public String DoScan()
    {
        // Resetting first keeps hosts from an earlier scan out of the result.
        Status = "";
        int[] bounds = myrangeFromCidr(myIPAddress, 0, 110);
        Status = "range = " + bounds[0] + "-" +bounds[1] +". IP Start = " + myIPAddress + ". ";

        tNetScan = new Telnet();
        // Only the last octet changes across the range, so the signed int comparison stays in
        // order even when the first octet is 128 or above and both bounds are negative.
        for (int i = bounds[0]; i <= bounds[1]; i++)    {
            address = InetRange.intToIp(i);
            try {
            	InetAddress ip = InetAddress.getByName(address);
            	// Each unanswered probe waits up to 100 ms, so the 111 addresses can take about 11
            	// seconds.
            	boolean bConnected = ip.isReachable(100);
    		   
    		   	if (bConnected){
    		   		System.out.printf("Address %s is reachable\n", address);
    		   		// getHostName may do a reverse lookup and gives back the dotted address when
    		   		// no name resolves.
    		   		Status += address +"(" + ip.getHostName() + ") possible. ";}                  	

    		} catch (UnknownHostException e) {
    			e.printStackTrace();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
            
            
        }
        return Status;
    }

 
    public static int[] rangeFromCidr(String cidrIp) {
        int maskStub = 0x80000000;
        String[] atoms = cidrIp.split("/");
        int mask = Integer.parseInt(atoms[1]);
        System.out.println(mask);
        int[] result = new int[2];
        result[0] = InetRange.ipToInt(atoms[0]) & maskStub >> (mask -1);
        result[1] = InetRange.ipToInt(atoms[0]);
        System.out.println(InetRange.intToIp(result[0]));
        System.out.println(InetRange.intToIp(result[1]));
        return result;
    }
    
    public static int[] myrangeFromCidr(String cidrIp, int iRangeLow, int iRangeHigh) {
        int[] result = new int[2];
        int[] myInt = new int[3];
        
       try {
            InetAddress ip = InetAddress.getByName(cidrIp);
            byte[] bytes = ip.getAddress();
            myInt[0] = bytes[0] & 0xff;
            myInt[1] = bytes[1] & 0xff;
            myInt[2] = bytes[2] & 0xff;
            
            String s1 = String.valueOf(myInt[0]) + "."+ String.valueOf(myInt[1])+ "." + String.valueOf(myInt[2]) + "." + String.valueOf(iRangeLow);
            String s2 = String.valueOf(myInt[0]) + "."+ String.valueOf(myInt[1])+ "." + String.valueOf(myInt[2]) + "." + String.valueOf(iRangeHigh);
            
            result[0] = InetRange.ipToInt(s1);
            result[1] = InetRange.ipToInt(s2);
            SendToLog(InetRange.intToIp(result[0]));
            SendToLog(InetRange.intToIp(result[1]));
           
        } catch (UnknownHostException e) {
            // An unresolvable address yields bounds of 0 to 0, so DoScan probes only 0.0.0.0.
            result[0] = 0;
            result[1] = 0;
            e.printStackTrace();
        }
       
       return result;
   }
   
    private String callArpToolDefault(String ipAddress) throws IOException, InterruptedException {
       SendToLog("Sending arp...");
       String commandPath = "arp";
       String[] cmdArray = { commandPath, ipAddress };
       Process proc = Runtime.getRuntime().exec(cmdArray);
       SendToLog("Reading output...");
       BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
       String outputText = "";
       String line = "";
       // Reading to end of stream waits for arp to close its output; lines are joined with no
       // separator.
       while ((line = in.readLine()) != null){
           outputText += line;
       }
       SendToLog("Killing process...");
       proc.destroy();
       return outputText;
   }
   
   private static void SendToLog(String s)    {
	   System.out.println("Remote for Roku ====" +s);
   }

    
    static class InetRange {
        public static int ipToInt(String ipAddress) {
            int result = 0;
            try {
                InetAddress ip = InetAddress.getByName(ipAddress);
                byte[] bytes = ip.getAddress();
                result = ((bytes[0] & 0xff) << 24)
                        | ((bytes[1] & 0xff) << 16)
                        | ((bytes[2] & 0xff) << 8)
                        | (bytes[3] & 0xff);
            } catch (Exception e) {
                e.printStackTrace();

            }
            return result;
        }
        public static String intToIp(int ipAddress) {
            final StringBuffer buff = new StringBuffer();

            // The unsigned shift keeps each octet in 0 to 255 even for negative ints.
            int octet1 = ((ipAddress & 0xff000000) >>> 24);
            int octet2 = ((ipAddress & 0x00ff0000) >>> 16);
            int octet3 = ((ipAddress & 0x0000ff00) >>> 8);
            int octet4 = (ipAddress & 0x000000ff);
            buff.append(octet1).append('.').append(octet2).append('.')
                    .append(octet3).append('.').append(octet4);

            return buff.toString();
        }
    }
}
