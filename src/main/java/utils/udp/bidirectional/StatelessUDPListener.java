/*
 * Keeps only the most recent message, as its uid and data, and overwrites any earlier one. The
 * getters return the message and clear it, while hasData checks without clearing.
 */
package utils.udp.bidirectional;

public class StatelessUDPListener implements UDPListener
{
	Object [] received;
	
	
	public void handleMessage(byte [] dat, Object uid, UDPResponder re, String remoteIPAddress)
	{
		received=new Object[]{uid, dat};
	}
	
	public Object [] getAndClearUidAndData()
	{
		final Object [] tmp=received;
		received=null;
		return tmp;
	}
	
	public byte [] getAndClearData()
	{
		if (received==null) return null;
		
		final Object [] tmp=received;
		received=null;
		return (byte [])tmp[1];
	}
	
	public boolean hasData()
	{
		if (received!=null) return true;
		return false;
	}
}
