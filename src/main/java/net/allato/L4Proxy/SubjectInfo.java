/*
 * Holds a certificate's subject DN, creation and expiry times as bytes.
 */
package net.allato.L4Proxy;

public class SubjectInfo
{
    public byte[] bDN;
    public byte[] boriginatetime;    //证书产生时间
    public byte[] bendtime;          //证书过期时间
}
