/*
 * Holds connection settings that the whole program shares. Every field is static, so all instances
 * read and write the same values, through plain getters and setters with no synchronization.
 */
package com.galsadex.cPhoneTool.manager;

import java.net.DatagramSocket;

//记录当前UDP链接的信息，包括连接的状态、用户名、连接、多线程消息传输的状态
public class ConnectSocket {
	/**
	 * Defaults until set: action is "1", SendData is true and send is false, while the socket,
	 * username and IP fields start null.
	 */
	private static String select;
	private static DatagramSocket ds = null;
	private static String action = "1";
	private static String connect;
	private static String username = null;
	
	private static String PCconnect;
	private static String PcAddressIp = null;
	private static String AddressIp = null;
	private static String ServerIp = null;
	private static boolean SendData = true;
	private static boolean send = false;
    public void SetAddressIp(String IpAddress)
    {		
 	  AddressIp = IpAddress;
    }
    public String getAddressIp()
    {
    	return	 AddressIp;
    }
    public void SetServerIp(String IpAddress)
    {		
 	  AddressIp = IpAddress;
    }
    public String getServerIp()
    {
    	return	 AddressIp;
    }
    
	public void setString(String getselect)
	{
		select = getselect;
	}
	
	public String getString()
	{
		return	 select;
	}
    
    /**
     * The stored socket is shared by every instance and stays null until one is set.
     */
    public void setDatagramSocket(DatagramSocket datasocket)
	{

		ds = datasocket;

	}

	public DatagramSocket getDatagramSocket()
	{
		return ds;
	}
	
	public void setConnect(String getconnect)
	{
		connect = getconnect;
	}
	
	public String getConnect()
	{
		return	 connect;
	}
	public void setUsername(String name)
	{
		username = name;
	}
	public String getUsername()
	{
		return	username;
	}
	/**
	 * The PC connection value is kept apart from the one set by setConnect.
	 */
	public void setPC(String connect)
	{
		PCconnect = connect;
	}
	
	public String getPC()
	{
		return	 PCconnect;
	}
	
	
	public void setPcAddressIp(String address)
	{
		PcAddressIp = address;
	}
	
	public String getPcAddressIp()
	{
		return	 PcAddressIp;
	}
	public void setAction(String getaction)
	{
		action = getaction;
	}
	public String getAction()
	{
		return action;
	}
	public void setSendData(boolean b){
		SendData = b;
	}
	public boolean getSendData(){
		return SendData;
	}
    /**
     * The COR flag is kept in the send field.
     */
    public void setCOR(boolean b){
    	send = b;	
    }
    public boolean getCOR(){
    	return send;	
    }
}
