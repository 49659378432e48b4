/*
 * Holds one push message as a Serializable value: operator name, message text, member type, room
 * id, company id and receiver id, with -1 as the default for the ints and null for the strings. An
 * instance is built from the individual fields or copied field by field from another through
 * overwrite.
 */
package jp.co.telvezo.smartfield.net;

import java.io.Serializable;

//
// プッシュメッセージの内容をまとめて保持
//
public class PushMessageInfo implements Serializable {
    public static final String KEY = "PushMessageInfo";

    private String _operatorName = null;
    private String _message = null;
    private String _memberType = null;
    private int _appRoomId = -1;
    private String _companyId = null;
    private int _receiverId = -1;

    public PushMessageInfo(PushMessageInfo pushMessage) {
        // The copy reads through the other object's getters, so a null argument throws
        // NullPointerException.
        overwrite(pushMessage);
    }

    public PushMessageInfo(String operatorName, String message, String memberType, int appRoomId, String companyId, int receiverId) {
        _operatorName = operatorName;
        _message = message;
        _memberType = memberType;
        _appRoomId = appRoomId;
        _companyId = companyId;
        _receiverId = receiverId;
    }

    public void overwrite(PushMessageInfo pushMessage) {
        _operatorName = pushMessage.getOperatorName();
        _message = pushMessage.getMessage();
        _memberType = pushMessage.getMemberType();
        _appRoomId = pushMessage.getAppRoomId();
        _companyId = pushMessage.getCompanyId();
        _receiverId = pushMessage.getRceiverId();
    }

    /**
     * Resets the message, member type and company id to null and both ids to -1; the operator name
     * keeps its value.
     */
    public void clear() {
        _message = null;
        _memberType = null;
        _appRoomId = -1;
        _companyId = null;
        _receiverId = -1;
    }

    //
    // 送信者名を取得
    //
    public String getOperatorName() {
        return _operatorName;
    }
    //
    // 送信者名を設定
    //
    public void setOperatorName(final String operatorName) {
        _operatorName = operatorName;
    }
    //
    // メッセージ内容を取得
    //
    public String getMessage() {
        return _message;
    }
    //
    // メッセージ内容を設定
    //
    public void setMessage(final String message) {
        _message = message;
    }
    //
    // 送信者の種別を取得
    //
    public String getMemberType() {
        return _memberType;
    }
    //
    // 送信者の種別を設定
    //
    public void setMemberType(final String memberType) {
        _memberType = memberType;
    }
    //
    // 送信者のAppRoomIdを取得
    //
    public int getAppRoomId() {
        return _appRoomId;
    }
    //
    // 送信者のCompanyIdを取得
    //
    public String getCompanyId() {
        return _companyId;
    }
    //
    // 受信者のReceiverIdを取得
    //
    public int getRceiverId() {
        return _receiverId;
    }
}
