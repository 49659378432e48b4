/*
 * Carries the credentials, identifiers, phone numbers, push data and certificate strings that one
 * network request needs, in a mutable holder that can be serialized. Every field starts as null.
 * Fields are set one at a time through the setters, all at once through overwrite, or reset
 * through clear. Getters return the stored reference unchanged, so a field that was never set
 * reads as null.
 */
package jp.co.telvezo.smartfield.net;

import java.io.Serializable;

public class RequestInfo implements Serializable {

	public static final String KEY = "RequestInfo";
	
	private String _regId = null;
	private String _code = null;
	private String _userId = null;
	private String _passwd = null;
	private String _uniqueId = null;
	private String _cookie = null;
	private String _apiKey = null;
	/**
	 * Backs both the SrcNumber and the ConnectionNumber accessors, so writing through either name
	 * changes what both getters return.
	 */
	private String _srcNumber = null;
	private String _destNumber = null;
	private String _rcptNumber = null;
	private String _pushType = null;
	private String _pushContent = null;
	private String _winServerUrl = null;
	private String _winSessionId = null;
	private String _certifKey = null;
	private String _relayCertif = null;	
	private String _directCertif = null;

	// コンストラクタ
	public RequestInfo() {
	};

	// コンストラクタ
	public RequestInfo( String code,  String user, String passwd) {
		// Only these three fields are set here; the other fourteen stay null until their setters
		// or overwrite are called.
		_code 	= code;
		_userId = user;
		_passwd = passwd;
	};

	/**
	 * Builds a separate holder by delegating to overwrite; a null argument throws
	 * NullPointerException on the first getter call.
	 */
	public RequestInfo(RequestInfo requestInfo) {
		overwrite( requestInfo );
	}

	/**
	 * Replaces all seventeen fields with the source's values, nulls included, so nothing from the
	 * previous state survives. The strings are shared by reference, but String is immutable, so
	 * later setter calls on either object do not affect the other.
	 */
	public void overwrite( RequestInfo requestInfo )
	{
		_regId = requestInfo.getRegistrationId();
		_code = requestInfo.getCompanyCode();
		_userId = requestInfo.getUserId();
		_passwd = requestInfo.getPassword();
		_uniqueId = requestInfo.getUniqueId();
		_cookie = requestInfo.getCookie();
		_apiKey = requestInfo.getApiKey();
		_srcNumber = requestInfo.getSrcNumber();
		_destNumber = requestInfo.getDestNumber();
		_rcptNumber = requestInfo.getReceiptNumber();
		_pushType = requestInfo.getPushType();
		_pushContent = requestInfo.getPushContent();
		_winServerUrl = requestInfo.getWindowsServerUrl();
		_winSessionId = requestInfo.getWindowsSessionId();
		_certifKey = requestInfo.getCertificateKey();
		_relayCertif = requestInfo.getRelayCertificate();
		_directCertif = requestInfo.getDirectCertificate();
		
	}
	
	/**
	 * Returns the holder to its freshly constructed state by nulling all seventeen fields,
	 * including the password, cookie and certificate values.
	 */
	public void clear()
	{
		_regId = null;
		_code = null;
		_userId = null;
		_passwd = null;
		_uniqueId = null;
		_cookie = null;
		_apiKey = null;
		_srcNumber = null;
		_destNumber = null;
		_rcptNumber = null;
		_pushType = null;
		_pushContent = null;
		_winServerUrl = null;
		_winSessionId = null;
		_certifKey = null;
		_relayCertif = null;
		_directCertif = null;
	}
	
	public void setRegistrationId( String regId )
	{
		_regId = regId;
	}
	
	public void setCompanyCode( String code )
	{
		_code = code;
	}
	
	public void setUserId( String userId )
	{
		_userId = userId;
	}


	public void setPassword( String passwd )
	{
		_passwd = passwd;
	}

	public void setUniqueId( String uniqueId )
	{
		_uniqueId = uniqueId;
	}
	
	public void setCookie( String cookie )
	{
		_cookie = cookie;
	}
	
	public void setApiKey( String apiKey )
	{
		_apiKey = apiKey;
	}
	
	/**
	 * Alias of setSrcNumber: both assign _srcNumber, so the last call to either one wins.
	 */
	public void setConnectionNumber( String number )
	{
		_srcNumber  = number;
	}
	
	public void setSrcNumber( String number )
	{
		_srcNumber  = number;
	}
	
	public void setDestNumber( String number )
	{
		_destNumber  = number;
	}

	public void setReceiptNumber( String number )
	{
		_rcptNumber  = number;
	}
	
	public void setPushType( String type )
	{
		_pushType  = type;
	}

	public void setPushContent( String content )
	{
		_pushContent  = content;
	}
	
	public void setWindowsServerUrl( String url )
	{
		_winServerUrl = url;
	}
	
	public void setWindowsSessionId( String sessionId )
	{
		_winSessionId = sessionId;
	}
	
	public void setCertificateKey( String cKey )
	{
		_certifKey = cKey;
	}
	
	public void setRelayCertificate( String cRelay )
	{
		_relayCertif = cRelay;
	}
	
	public void setDirectCertificate( String cDirect )
	{
		_directCertif = cDirect;
	}
	
	/*
	 * Get Methods
	 */
	public String getRegistrationId()
	{
		return _regId;
	}
	
	public String getCompanyCode()
	{
		return _code;
	}
	
	public String getUserId()
	{
		return _userId;
	}

	public String getPassword()
	{
		return _passwd;
	}
	
	public String getUniqueId()
	{
		return _uniqueId;
	}
	
	public String getCookie()
	{
		return _cookie;
	}
	
	public String getApiKey()
	{
		return _apiKey;
	}
	
	public String getSrcNumber()
	{
		return _srcNumber;
	}
	/**
	 * Alias of getSrcNumber, returning the same _srcNumber value.
	 */
	public String getConnectionNumber()
	{
		return _srcNumber;
	}
	
	public String getDestNumber()
	{
		return _destNumber;
	}

	public String getReceiptNumber()
	{
		return _rcptNumber;
	}	

	public String getPushType()
	{
		return _pushType;
	}	

	public String getPushContent()
	{
		return _pushContent;
	}	

	public String getWindowsServerUrl()
	{
		return _winServerUrl;
	}
	
	public String getWindowsSessionId()
	{
		return _winSessionId;
	}
	
	public String getCertificateKey()
	{
		return _certifKey;
	}
	
	public String getRelayCertificate()
	{
		return _relayCertif;
	}
	
	public String getDirectCertificate()
	{
		return _directCertif;
	}
}// end of class RequestInfo
