/*
 * Collects the outcome of one HTTP exchange: a status code, an error category taken from NORMAL,
 * NETWORK_ERROR or OTHER_ERROR, the raw header map, and one or more body strings stored by name.
 * The single-argument body methods read and write under DEFAULT_KEY, so setBody(s) followed by
 * getBody() returns s. The keyed forms let several named bodies sit side by side in the same map.
 */
package jp.co.telvezo.smartfield.net;

import java.util.HashMap;
import java.util.Map;

public class ResponseInfo {

	public static final int NORMAL = 0;			// 正常終了
	public static final int NETWORK_ERROR = 1;	// 通信エラー
	public static final int OTHER_ERROR = 2;	// その他エラー
	public static final String DEFAULT_KEY = "body";	// デフォルトキー
	
	/**
	 * Stays -1 until setStatusCode is called, which marks that no status has been recorded.
	 */
	private int    _status = -1;    // status code
	private int    _error = NORMAL; // error code
	@SuppressWarnings("rawtypes")
	private Map    _headers = null; // header field
	private Map<String, String>    _body = null;    // body
	
	// コンストラクタ
	public ResponseInfo() {
		_body = new HashMap<String, String >();
	}

	// ステータスコードの設定
	public void setStatusCode( int code )
	{
		_status = code;
	}
	
	// エラーコードの設定
	public void setErrorCode( int code )
	{
		_error = code;
	}

	// ヘッダーの設定
	@SuppressWarnings("rawtypes")
	public void setHeaders( Map headers )
	{
		_headers = headers;
		
	}
	// ボディーの設定
	public void setBody( String body )
	{
		_body.put( DEFAULT_KEY, body);
	}

	// ボディーの設定
	public void setBody( String key, String body )
	{
		_body.put( key, body);
	}

	// ステータスコードの取得
	public int getStatusCode()
	{
		return _status;
	}
	
	// エラーコードの取得
	public int getErrorCode()
	{
		return _error;
	}
	
	// ヘッダーの取得
	@SuppressWarnings("rawtypes")
	public String getHeaderField( String key )
	{
		if ( _headers == null ) return null;
		Object val = _headers.get( key );
		if ( val != null ) {
			String tmp = val.toString();
			// Drops the first and last characters, so a value whose toString is "[42]" comes back
			// as "42", and "[a, b]" comes back as "a, b".
			String rc = tmp.substring(1, tmp.length()-1);
			return rc;	// 前後の[]を外して返す
		}
		return null;
	}
	public int getHeaderFieldInteger( String key )
	{
		int rc = -1;
		String val = getHeaderField(key);
		// A missing header gives null here, and Integer.parseInt(null) throws
		// NumberFormatException, so both absent and non-numeric values end up as -1.
		try{
			rc = Integer.parseInt( val );
		}
		catch( NumberFormatException e ){
			rc = -1;
		}
		return rc;
	}
	
	// ボディーの取得
	public String getBody()
	{
		return _body.get( DEFAULT_KEY);
	}

	// ボディーの取得
	public String getBody(String key )
	{
		return _body.get( key );
	}

}
