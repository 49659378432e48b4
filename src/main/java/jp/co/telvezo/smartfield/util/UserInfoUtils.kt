/*
 * Fetches the user's companies, groups and operator details from the server, keeps them in the
 * local database and preferences, and checks the saved company and group choice. updateCompanyInfo
 * sends one asynchronous request per login key and routes every reply through a local onFinished.
 * That function counts replies under a lock, and the last reply writes the database, refreshes tag
 * masters and calls back. The selection checks read the database filled here and the preferences
 * written by saveSelectedCompanyGroup. updateOperatorInfo sends the active key saved by that
 * method, so it fails when no company has been chosen yet.
 */
package jp.co.telvezo.smartfield.util

import android.content.Context
import android.util.Log
import java.io.IOException
import jp.co.telvezo.smartfield.R
import jp.co.telvezo.smartfield.gadget.DatabaseAdapter
import jp.co.telvezo.smartfield.net.OkHttpManager
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

/**
 * 利用者の会社・グループ・オペレータ情報をサーバーから取得し、選択した会社とグループを保存する
 */
class UserInfoUtils {
    /*
    * Interface definitions
    */
    interface OnCompanyInfoUpdateCallback {
        /**
         * success is true only when every key's request returned a parsable company; it is false
         * at once when there are no login keys.
         */
        fun onFinished(success: Boolean)
    }

    interface OnOperatorInfoUpdateCallback {
        /**
         * Receives false for a missing active key, a network error, a non-success status, an empty
         * body or a reply missing any of the three fields.
         */
        fun onFinished(success: Boolean)
    }

    companion object {
        val TAG = "UserInfoUtils"

        /**
         * ログイン時に受け取った認証キーごとに会社とそのグループを取得し、DBに保存する。
         * 全社の取得に成功したときはDBの会社・グループを置き換え、一部でも失敗したときは取得できた分だけを追加する。
         * その後、会社ごとのタグマスターを更新してからコールバックする。
         */
        fun updateCompanyInfo(context: Context, callback: OnCompanyInfoUpdateCallback) {
            Log.d(TAG, LogUtils.getCurrentMethodName())

            // Each entry pairs a company code with its key, and the number of entries is how many
            // replies updateCompanyInfo waits for.
            val apiKeys = PreferenceHelper.getApiKeys()
            if (apiKeys.isEmpty()) {
                // With no keys no request is sent, so the database is left as it is.
                callback.onFinished(false)
                return
            }

            // Guards the two lists, count and isSuccessAll, because HTTP callbacks for different
            // keys may run at the same time on other threads.
            val lock = Any()
            val companies = ArrayList<DatabaseAdapter.Company>()
            val groups = ArrayList<DatabaseAdapter.Group>()
            var count = 0
            var isSuccessAll = true

            // 全社の応答が揃ったところで一度だけ保存する
            fun onFinished(company: DatabaseAdapter.Company?, companyGroups: List<DatabaseAdapter.Group>) {
                // Only the adding and counting are locked; the call whose increment reaches
                // apiKeys.size goes on to save, and earlier calls return. For example, with 3 keys
                // the first two replies return at counts 1 and 2, and the third saves at 3.
                synchronized(lock) {
                    if (company != null) {
                        companies.add(company)
                        groups.addAll(companyGroups)
                    } else {
                        isSuccessAll = false
                    }
                    if (++count < apiKeys.size) {
                        return
                    }
                }

                val dba = DatabaseAdapter(context)
                // A full success replaces the stored sets. After a partial failure only the
                // fetched rows are added, so a company whose request failed keeps its stored rows.
                if (isSuccessAll) {
                    dba.updateCompanies(companies)
                    dba.updateGroups(groups)
                } else {
                    dba.insertCompanies(companies)
                    dba.insertGroups(groups)
                }

                // Tags are refreshed for every stored company, including companies kept from
                // earlier runs, not only the ones fetched now.
                val storedCompanies = dba.companies
                if (storedCompanies.isEmpty()) {
                    callback.onFinished(isSuccessAll)
                    return
                }
                TagMasterUtil.updateTags(context, storedCompanies, object : TagMasterUtil.OnTagsUpdate {
                    override fun onFinished(success: Boolean) {
                        if (!success) {
                            Log.w(TAG, "failed to update tags of some companies.")
                        }
                        // A failed tag refresh is only logged; the callback reports the company
                        // fetch result alone.
                        callback.onFinished(isSuccessAll)
                    }
                })
            }

            // Every request goes to the same URL and differs only in the key header; the reply
            // gives the company for that key.
            for ((companyCode, apiKey) in apiKeys) {
                val headers = HashMap<String, String>()
                headers["X-Oss-Api-Key"] = apiKey

                OkHttpManager.Builder.newInstance()
                    .setUrl(PreferenceHelper.getSmartFieldServerUrl() + context.getString(R.string.api_company_info))
                    .setHeaders(headers)
                    .setTag("okhttp_get_company_info")
                    .setCallback(object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            Log.e(TAG, e.toString())
                            onFinished(null, emptyList())
                        }

                        override fun onResponse(call: Call, response: Response) {
                            Log.d(TAG, "${LogUtils.getCurrentMethodName()}, response = $response")
                            if (!response.isSuccessful || response.body() == null) {
                                Log.w(TAG, "failed to get company $companyCode: ${response.header("X-Oss-Error-Code", "")}")
                                // The body is closed to release the response. The reply still
                                // counts through onFinished(null), so count can reach apiKeys.size
                                // and the last reply saves.
                                response.body()?.close()
                                onFinished(null, emptyList())
                                return
                            }
                            try {
                                // A missing id, code, name or groups field, or a malformed group,
                                // throws JSONException and counts the whole company as failed.
                                val json = JSONObject(response.body()!!.string())
                                val company = DatabaseAdapter.Company(json.getString("id"), json.getString("code"), json.getString("name"))
                                val companyGroups = ArrayList<DatabaseAdapter.Group>()
                                val groupArray = json.getJSONArray("groups")
                                for (i in 0 until groupArray.length()) {
                                    val group = groupArray.getJSONObject(i)
                                    // Each group is linked to its company's id, which
                                    // isSelectedCompanyGroupValid compares against the selected
                                    // company.
                                    companyGroups.add(DatabaseAdapter.Group(group.getString("id"), group.getString("name"), company.id))
                                }
                                onFinished(company, companyGroups)
                            } catch (e: JSONException) {
                                e.printStackTrace()
                                onFinished(null, emptyList())
                            } catch (e: IOException) {
                                e.printStackTrace()
                                onFinished(null, emptyList())
                            }
                        }
                    }).build().getEnqueue()
            }
        }

        /**
         * 選択中の会社がDBにあり認証キーを持ち、選択中のグループがその会社のものかを返す。グループ未選択は有効とする。
         */
        fun isSelectedCompanyGroupValid(context: Context): Boolean {
            val dba = DatabaseAdapter(context)
            // A saved company id that is no longer in the database, for example after a full
            // replace, makes the selection invalid.
            val company = dba.getCompany(PreferenceHelper.getCompanyId()) ?: return false
            // The company must still have a key among the ones stored at login.
            if (PreferenceHelper.getApiKey(company.code) == null) {
                return false
            }
            if (!PreferenceHelper.groupSelected()) {
                return true
            }
            val group = dba.getGroup(PreferenceHelper.getGroupId()) ?: return false
            // A group that belongs to another company makes the pair invalid.
            return group.companyId == company.id
        }

        /**
         * 会社・グループの選択が必要か（未選択、または選択が無効になっている）を返す。
         */
        fun shouldSelect(context: Context): Boolean {
            // When no company is selected, the validity check is skipped.
            return !PreferenceHelper.companySelected() || !isSelectedCompanyGroupValid(context)
        }

        /**
         * 選択した会社とグループを保存し、その会社の認証キーをAPIキーとする。
         */
        fun saveSelectedCompanyGroup(context: Context, companyId: String, companyCode: String, groupId: String) {
            Log.d(TAG, "${LogUtils.getCurrentMethodName()}: companyId = $companyId, groupId = $groupId")
            PreferenceHelper.putCompanyGroup(companyId, groupId)
            PreferenceHelper.putCompanyCode(companyCode)
            // The company's own login key becomes the active key that updateOperatorInfo sends.
            PreferenceHelper.putApiKey(PreferenceHelper.getApiKey(companyCode))
        }

        /**
         * APIキーの利用者のオペレータID・ユーザID・ユーザ名を取得して保存する。
         */
        fun updateOperatorInfo(context: Context, callback: OnOperatorInfoUpdateCallback?) {
            Log.d(TAG, LogUtils.getCurrentMethodName())

            val apiKey = PreferenceHelper.getApiKey()
            if (apiKey == null) {
                callback?.onFinished(false)
                return
            }
            val headers = HashMap<String, String>()
            headers["X-Oss-Api-Key"] = apiKey

            OkHttpManager.Builder.newInstance()
                .setUrl(PreferenceHelper.getSmartFieldServerUrl() + context.getString(R.string.api_operator_info))
                .setHeaders(headers)
                .setTag("okhttp_get_operator_api")
                .setCallback(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        Log.e(TAG, e.toString())
                        callback?.onFinished(false)
                    }

                    override fun onResponse(call: Call, response: Response) {
                        Log.d(TAG, "${LogUtils.getCurrentMethodName()}, response = $response")
                        if (!response.isSuccessful || response.body() == null) {
                            response.body()?.close()
                            callback?.onFinished(false)
                            return
                        }
                        try {
                            val json = JSONObject(response.body()!!.string())
                            // The fields are saved one by one; if a later field is missing, the
                            // earlier values stay saved and the callback gets false.
                            PreferenceHelper.putOperatorId(json.getInt("operatorId"))
                            PreferenceHelper.putUserId(json.getString("userId"))
                            PreferenceHelper.putUserName(json.getString("userName"))
                            callback?.onFinished(true)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            callback?.onFinished(false)
                        } catch (e: IOException) {
                            e.printStackTrace()
                            callback?.onFinished(false)
                        }
                    }
                }).build().getEnqueue()
        }
    }
}
