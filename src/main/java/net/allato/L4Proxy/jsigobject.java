/*
 * Plain holder of an int result, signed bytes and a length.
 */
package net.allato.L4Proxy;

public class jsigobject 
{
	public int signRet;
    public byte[] csigned;
    public int signLen;
}
