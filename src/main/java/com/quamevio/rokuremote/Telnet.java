package com.quamevio.rokuremote;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

/*
	Primary Input methods:

	Connect(String sAddrIn, int iPortIn)
	Close()
	Send											- Does its own connect/close around the send
  * SendKeepOpen                                     - Requires open socket to be already constructed
	SendAndBuffer
	SendReceive
	Read

	*** SendKeepOpen requires Socket and Streams to already be constructed - ***
	*** virtually no parameter verification or exception handling            ***
*/

public class Telnet
{
	public static final String LOGNAME = "Telnet";
	public static final int MAXBUFFER = 10000;

	// Private Attribute variables
	private Socket sock = null;
	private String sServerAddress = "";
	private int iPortNum = 23;

	private PrintWriter out = null;
	private BufferedInputStream in = null;

	private InetSocketAddress iNetAddress;

	// Public Attribute variables
	public String sErrorMessage;

	// Read buffer
	byte[] sInBuffer = new byte[MAXBUFFER];

	public Telnet()
	{
	}

	public boolean Connect(String sAddr, int iPort)
	{
		boolean iRet;

		sErrorMessage = "";
			
		iPortNum = iPort;
		sServerAddress = sAddr;

		// Close any previous connection first
		if (sock != null) Close();
		
		sock = new Socket();
		
		try
		{
			sock.bind(null);
			iNetAddress = new InetSocketAddress(sServerAddress, iPortNum);
			
			// Both the connect and each later read give up after 500 ms.
			sock.connect(iNetAddress, 500);
			sock.setSoTimeout(500);

		} catch (IOException e)
		{
			sErrorMessage = "Socket Connect Error";
		}

		// Success is judged by socket state rather than by a caught exception, so an error after
		// connecting still returns true with sErrorMessage set.
		iRet = sock.isConnected();
		
		if (iRet)
		{
			try
			{
				// Autoflush is on, so every println pushes its line to the socket.
				out = new PrintWriter( new BufferedWriter(new OutputStreamWriter(sock.getOutputStream()), 200), true);

				// Read takes what the server sends from here
				in = new BufferedInputStream(sock.getInputStream());
			} 
			catch (Exception e)
			{
				// TODO: catch more specific exceptions

				sErrorMessage = "I/O Setup Error";
				Log.e(LOGNAME, sErrorMessage, e);
			}
		}
		return iRet;
	}

	public void Close()
	{
		// Clearing here means a successful Send leaves sErrorMessage empty.
		sErrorMessage = "";
		try
		{
			if (in != null)
				in.close();

			if (out != null)
			{
				out.flush();
				out.close();
			}

			if (sock != null)
				sock.close();
		}
		catch (IOException e)
		{
			sErrorMessage = "Socket Close Error";
			Log.e(LOGNAME, sErrorMessage, e);
		}
		in = null;
		out = null;
		sock = null;
	}

	// Connect, send then close again
	public boolean Send(String s)
	{
		boolean ret;

		// Reuses the address and port from the last Connect call; before any Connect, that is an
		// empty address and port 23.
		ret = Connect(sServerAddress, iPortNum);
		if (ret)
		{
			sErrorMessage = "";

			try
			{
				out.println(s);
				out.flush(); //push buffered data to the socket
				// The print writer keeps write errors to itself until asked
				if (out.checkError()) throw new IOException("Write Error");
				DebugMsg("Sent (" + s + ")");
				Close();
			} catch (Exception e) 
			{
				sErrorMessage = "Send Error";
				Log.e(LOGNAME, sErrorMessage, e);
				Close();
				return false;
			}
		}
		return ret;
	}

	// Send with already being open.
	public boolean SendKeepOpen(String s)
	{
		sErrorMessage = "";

		try
		{
			// With no open connection out is null; the exception is caught and false returned.
			out.println(s);
			out.flush(); //push buffered data to the socket
			if (out.checkError()) throw new IOException("Write Error");
			DebugMsg("SendKeepOpen (" + s + ")");
		} catch (Exception e)
		{
			sErrorMessage = "SendKeepOpen Error";
			Log.e(LOGNAME, sErrorMessage, e);
			return false;
		}
		return true;
	}

	// Send without closing immediately - attempts to queue up messages for sending
	public boolean SendAndBuffer(String s)
	{
		boolean ret;

		// An open connection is reused and stays open until Close is called. A socket whose
		// connect failed has no writer, so it is connected anew.
		if (out == null)
		{
			ret = Connect(sServerAddress, iPortNum);

			if (!ret)
				return false;
		}

		sErrorMessage = "";

		try
		{
			out.println(s);
			if (out.checkError()) throw new IOException("Write Error");

		} catch (Exception e)
		{
			sErrorMessage = "SendAndBuffer Error";
			Log.e(LOGNAME, sErrorMessage, e);
			return false;
		}
		return true;
	}

	// Send and return the error message, this method closes the connection immediately
	public String SendReceive(String s)
	{
		boolean bResult;

		DebugMsg("Telnet.Send(SendReceive): " + s + ".");

		bResult = Send(s);
		if (!bResult)
		{
			sErrorMessage = "(Send error)";
		}

		// Empty text means the send succeeded.
		return sErrorMessage;
	}

	// Poll for socket input messages - this method closes the connection immediately
	public String Read()
	{
		String sReceived;
		int nBytes;

		DebugMsg("Read Start");

		boolean bResult;
		bResult = Connect(sServerAddress, iPortNum);
		if (!bResult)
			return "";

		sReceived = "";
		sErrorMessage = "";
		try
		{
			nBytes = in.read(sInBuffer, 0, MAXBUFFER - 1);
			sReceived = BuffToString(sInBuffer, nBytes);
			DebugMsg("Received (" + sReceived + ")");

			Close();
		}
		catch (Exception e)
		{
			// TODO: catch more specific exceptions
			// Close clears the message, so it goes first
			Close();
			sErrorMessage = "Read Error";
			Log.e(LOGNAME, sErrorMessage, e);
			sReceived = "";
		}
		return sReceived;

	}

	public String Info()
	{
		// Throws once Close has run, since sock is then null.
		return sock.toString();
	}

	//////////////////////
	/// HELPER METHODS	///
	//////////////////////
	private void ClearBuffer(byte[] buff, int cnt)
	{
		int i;
		for (i = 0; i < cnt; i++)
		{
			buff[i] = 0;
		}
	}

	private void FixBuffer(byte[] buff, int cnt)
	{
		byte b;
		int iVal;
		int i;
		for (i = 0; i < cnt; i++)
		{
			b = buff[i];
			iVal = b & 0xff;
			buff[i] = (byte) iVal;
		}
	}

	// Converts received bytes to text, skipping telnet IAC command sequences
	private String BuffToString(byte[] buff, int cnt)
	{
		int i;
		byte b;
		// Output always starts with this length tag, so even a zero-byte read gives non-empty
		// text; a count of -1 skips the loop entirely.
		String sRet = "(DEBUG: Len=" + String.valueOf(cnt) + ")";

		for (i = 0; i < cnt; i++)
		{
			b = buff[i];
			// Java bytes are signed, so this keeps only 1 to 127. Bytes up to 27 other than line
			// feed, and all bytes from 128 up, are dropped.
			if (b > 0)
			{
				if (b > 27)
				{
					sRet += (char) b;
				}
				else if (b == 10)
				{
					sRet += "\n";
				}
			}
			else
			{
				// 255 is the telnet IAC byte. It and the next byte are dropped, plus a third byte
				// when the second is 251 (WILL) or 253 (DO). Example: 255,251,1,65 yields just
				// "A".
				if ((b & 0xff) == 255)
				{
					i++;
					// An IAC in the last counted byte reads buff[cnt], which stays inside the
					// array only while cnt is below its length.
					b = buff[i];
					if ((b & 0xff) == 251 || (b & 0xff) == 253)
						i++;
				}
			}
		}
		return sRet;
	}

	public static void WaitSeconds(long s)
	{
		try
		{
			Thread.currentThread();
			// An interrupt ends the wait early and the method still returns normally.
			Thread.sleep(s * 1000);//sleep for s seconds
		}
		catch (InterruptedException ie)
		{
			ie.printStackTrace();
		}
	}

	public void DebugMsg(String s) 
	{
	}
}
