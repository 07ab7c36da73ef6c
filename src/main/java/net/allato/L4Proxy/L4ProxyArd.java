/*
 * Java front for the native L4Proxy library, loaded once at class initialization and reached
 * through a lazily created singleton. Most public wrappers turn String arguments into
 * platform-default byte arrays before calling a native method. L4ProxyConnectVPN reads a JSON
 * config under the platform path, stores the platform address and cookie in static fields,
 * decrypts the certificate password and runs the VPN handshake. getSSoInfo later reads those
 * static fields to open a local proxy port and post through it, so it needs that config read
 * first. setUseHook must run before the first getInstance for the native hook to be installed.
 */
package net.allato.L4Proxy;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import net.allato.L4Proxy.utils.AESEncryptor;
import net.allato.L4Proxy.utils.HttpClient;

import org.json.JSONObject;

public class L4ProxyArd 
{

	private native int nLoginWithPass(byte[] address,int port,byte[] uid,byte[] pwd);
	
	private native int nL4ProxyShakeHandsWithVPN(byte[] address,int port,byte[] certPath,byte[] libPath,byte[] pass);
	
	private native String nL4ProxyGetCertificate(byte certPath[]);
	
	private native SubjectInfo nL4ProxyGetCertificateSubject(byte certPath[]);
	
	private native int nL4ProxyGetPolicyFromSafeGate();
	
	private native int nL4ProxyServiceRun(byte[] appDes);
	
	private native void  nHook(byte[] libDir);
	
	/**
	 * Read only by the constructor, so setting it after the singleton exists changes nothing.
	 */
	private static Context ctx = null;
	
	public static void setUseHook(Context context )
	{
		ctx = context;
	}
	
	private L4ProxyArd()
	{
		// Without a context nHook is skipped; otherwise the native library directory path goes
		// down as bytes.
		if (ctx != null ) {
			nHook(ctx.getApplicationInfo().nativeLibraryDir.getBytes());
		}
	}
	
	public static String platIp = "";
	public static String platPort = "";
	public static String cookie  = "";
	
	/**
	 * Used both as the certificate path for native calls and as the directory holding
	 * ipConfig.txt.
	 */
	private static String certFilePath = Environment.getExternalStorageDirectory().getPath()
			+ "/platform";
	
	private static L4ProxyArd instance = null;
	
	static {
		System.loadLibrary("L4Proxy");
	}
	
	/**
	 * Synchronized so concurrent first calls build the instance, and install the hook, only once.
	 */
	public synchronized static L4ProxyArd getInstance() {
		if (instance == null) {
			instance = new L4ProxyArd();
		}
		return instance;
	}

	public String getCertBase64 (String path) {
		return nL4ProxyGetCertificate(path.getBytes());
	}
	
	public SubjectInfo getCertSubject(String path) {
		return nL4ProxyGetCertificateSubject(path.getBytes());
	}
	
	public String getCertCN (String path) {
		SubjectInfo sbinfo = nL4ProxyGetCertificateSubject(path.getBytes());
		if (sbinfo == null ) {
			return null;
		}
		String dn = new String(sbinfo.bDN);
		System.out.println("dn="+dn);
		// Splits on every comma and returns the first part containing CN= with that text removed,
		// untrimmed: "C=x, CN=abc" yields " abc" with its leading space.
		String[] dns = dn.split(",");
		for (int i=0;i<dns.length;i++) {
			if (dns[i].contains("CN=")) {
				return dns[i].replace("CN=", "");
			}
		}
		return null;
	}
	
	public String getTitle() {
		SubjectInfo sbinfo = nL4ProxyGetCertificateSubject(certFilePath.getBytes());
		if (sbinfo == null ) {
			return null;
		}
		String dn = new String(sbinfo.bDN);
		String[] dns = dn.split(",");
		for (int i=0;i<dns.length;i++) {
			// Trims only for the match, so " T=foo" passes yet " foo" is returned with its space.
			if (dns[i].trim().startsWith("T=")) {
				System.out.println("T="+dns[i].replace("T=", ""));
				return dns[i].replace("T=", "");
			}
		}
		return null;
	}
	
	public String getSSoInfo(String appId,String type) {
		// platIp and platPort stay empty until L4ProxyConnectVPN has read them, leaving just ":"
		// as the descriptor.
		int port = L4ProxyServiceRun(platIp+":"+platPort);
		return HttpClient.getInstance().post_getSSoInfo("127.0.0.1", String.valueOf(port),
				getTitle(),appId,type,cookie);
	}
	
	public boolean L4ProxyConnectVPN() {
		AESEncryptor gAes = new AESEncryptor();
		  try{
			  
              File configFile = new File(certFilePath+"/ipConfig.txt");
              BufferedReader br = new BufferedReader(new FileReader(configFile));
              
              String readline = "";
              StringBuffer sb = new StringBuffer();
              // Lines are joined without separators before JSON parsing.
              while ((readline = br.readLine()) != null) {
                  sb.append(readline);
              }
              br.close();

              JSONObject json = new JSONObject(sb.toString());

              String strIp = json.getString("vpnIp");
              String port = json.getString("vpnPort");
              platIp = json.getString("platIp");
              platPort = json.getString("platPort");
              cookie = json.getString("cookie");
              
              String en_pass = json.getString("cerPass");
              // A missing key, bad JSON, bad port number or decrypt failure lands in the catch and
              // yields false.
              String strPass = gAes.decrypt(en_pass);
              
              // libPath goes down empty; success means the native handshake returned 0.
              return L4ProxyShakeHandsWithVPN(strIp,
  					Integer.parseInt(port), certFilePath, "", strPass) == 0;
              
		  }catch(Exception ex) {
			  ex.printStackTrace();
		  }
		  return false;
	}
	

	public int L4ProxyShakeHandsWithVPN(String strIp,int port,String certPath,String libPath,String strPass) {
		byte[] byAddress = strIp.getBytes();
		byte[] bycertPath = certPath.getBytes();
		byte[] bylibPath = libPath.getBytes();
		byte[] bypass = strPass.getBytes();
		return nL4ProxyShakeHandsWithVPN(byAddress, port, bycertPath, bylibPath, bypass);
	}
	

	/**
	 * 获取安全策略
	 * @return
	 */
	public int L4ProxyGetPolicyFromSafeGate() {
		return nL4ProxyGetPolicyFromSafeGate();
	}
	
	/**
	 * 打开代理端口
	 * @param appDes
	 * @return
	 */
	public int L4ProxyServiceRun(String appDes) {
	    byte[] byAppDes = appDes.getBytes();
		return nL4ProxyServiceRun(byAppDes);
	}
	
	
	/**
	 * Builds host:port text from whatever int the native call returned.
	 */
	public String L4ProxyConnectServer(String appDes) {
		int port =  L4ProxyServiceRun(appDes);
		return "127.0.0.1:"+port;
	}
	
	public int L4ProxyLoginWithPass(String strIp,int port,String uid,String pwd) {
		
		byte[] bAddress = strIp.getBytes();
        byte[] bUid = uid.getBytes();
        byte[] bPwd = pwd.getBytes();
		return nLoginWithPass(bAddress, port, bUid, bPwd);
		
	}
}
