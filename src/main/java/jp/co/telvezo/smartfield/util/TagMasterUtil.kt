/*
 * Keeps a per-company tag master in the local database in step with a server. For one company
 * (updateTag) or a list of companies (updateTags), it first posts a tag-setting request and
 * compares the returned version with the stored one. Only when the server version is nonzero and
 * higher does it post a second request for the tags, and then it writes the tags before the info
 * item. Results reach the caller through the callback interfaces, from the okhttp3 Callback
 * methods. updateTags counts finished companies and, once all have reported, clears stored tags of
 * companies that are no longer listed.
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
 * Holds no instance state; all behaviour lives in the companion object, so callers never need an
 * instance.
 */
class TagMasterUtil {
    /*
    * Interface definitions
    */
    interface OnTagUpdate {
        fun onSuccess()
        fun onFailure()
    }

    interface OnTagsUpdate {
        /**
         * success is false when either request for any company failed.
         */
        fun onFinished(success: Boolean)
    }

    /**
     * Internal result channel of requestGetTagSettingApi, carrying the parsed info item.
     */
    internal interface OnGetTagSettingApiRequest {
        fun onSuccess(item: DatabaseAdapter.TagMasterInfoItem)
        fun onFailure()
    }

    /**
     * Internal result channel of requestGetTagsApi, carrying the flattened tag list.
     */
    internal interface OnGetTagsApiRequest {
        fun onSuccess(tags: List<DatabaseAdapter.TagMasterItem>)
        fun onFailure()
    }

    companion object {
        val TAG = "TagMasterUtil"

        /**
         * Missing or null fields default to 0, 0 and false, so {"version":3,"isUsable":true} gives
         * (3, 0, true, companyId). Malformed JSON, or a value of the wrong type, gives (0, 0,
         * false, "") instead of throwing, which callers treat as version 0.
         */
        fun parseToTagMasterInfoItem(json: String, companyId: String): DatabaseAdapter.TagMasterInfoItem {
            try {
                Log.d(TAG, "parseToTagMasterInfoItem json:$json")
                val jsonObject = JSONObject(json)
                val resultVersion = if (!jsonObject.isNull("version")) jsonObject.getInt("version") else 0
                val resultMaxDepth = if (!jsonObject.isNull("maxDepth")) jsonObject.getInt("maxDepth") else 0
                val resultValidity = if (!jsonObject.isNull("isUsable")) jsonObject.getBoolean("isUsable") else false
                return DatabaseAdapter.TagMasterInfoItem(resultVersion, resultMaxDepth, resultValidity, companyId)
            } catch (e: JSONException) {
                e.printStackTrace()
                return DatabaseAdapter.TagMasterInfoItem(0, 0, false, "")
            }
        }

        /**
         * True when isUsable is true or the tags array is non-empty, so isUsable false with tags
         * [] gives false. Throws JSONException if either key is missing.
         */
        fun checkGetTagSucceeded(json: String): Boolean {
            val jsonObject = JSONObject(json)
            val validity = jsonObject.getBoolean("isUsable")
            val tags = jsonObject.getJSONArray("tags")
            return validity || !(tags.length() == 0)
        }

        /**
         * Flattens depth groups into one list, and each data entry takes its group's depth:
         * [{depth:1,data:[a,b]},{depth:2,data:[c]}] gives a and b at depth 1, then c at depth 2.
         * Missing keys throw JSONException, and a non-object element throws ClassCastException.
         */
        fun parseToTagMasterItemArray(json: String, companyId: String): ArrayList<DatabaseAdapter.TagMasterItem> {
            val jsonObject = JSONObject(json)
            val tags = jsonObject.getJSONArray("tags")

            val size = tags.length()
            val result : ArrayList<DatabaseAdapter.TagMasterItem> = ArrayList<DatabaseAdapter.TagMasterItem>()
            for (i in 0 until size) {
                val tag = tags.get(i) as JSONObject
                val depth = tag.getInt("depth")

                val dataArray = tag.getJSONArray("data")
                val dataArraySize = dataArray.length()
                for (j in 0 until dataArraySize) {
                    val data = dataArray.get(j) as JSONObject
                    result.add(toTagMasterItem(depth, data, companyId))
                }
            }

            return result
        }

        /*
         * private methods
         */
        private fun toTagMasterItem(depth: Int, data: JSONObject, companyId: String) : DatabaseAdapter.TagMasterItem{
            // Absent or null fields default to 0 or an empty string; depth comes from the
            // enclosing group, not from data.
            val resultId = if (!data.isNull("id")) data.getLong("id") else 0L
            val resultParentId = if (!data.isNull("parentId")) data.getLong("parentId") else 0L
            val resultName = if (!data.isNull("name")) data.getString("name") else ""
            val resultSortId = if (!data.isNull("sortId")) data.getInt("sortId") else 0
            return DatabaseAdapter.TagMasterItem(resultId, resultParentId, depth, resultName, resultSortId, companyId)

        }

        /**
         * Steps run in sequence: setting request, version check, then an optional tag request,
         * with callback invoked from within the response handlers.
         */
        fun updateTag(context: Context, companyId: String, callback: OnTagUpdate) {
            requestGetTagSettingApi(context, companyId,
                object: OnGetTagSettingApiRequest {
                    override fun onSuccess(item: DatabaseAdapter.TagMasterInfoItem) {
                        val dba = DatabaseAdapter(context)
                        val orignialTagMasterInfo = dba.getTagMasterInfoItem(companyId)
                        // With no stored info the old version counts as 0, so any nonzero server
                        // version triggers a tag fetch.
                        var originalTagVersion = 0;
                        if (orignialTagMasterInfo != null) {
                            originalTagVersion = orignialTagMasterInfo.version
                        }
                        // The new info item is stored only after the tags are stored, or at once
                        // when no tag fetch is needed.

                        if (item.version != 0 && originalTagVersion < item.version) {
                            requestGetTagsApi(context, companyId,
                                object: OnGetTagsApiRequest {
                                    override fun onSuccess(tags: List<DatabaseAdapter.TagMasterItem>) {
                                        val dba = DatabaseAdapter(context)
                                        // If the tag request fails, nothing is written, so the
                                        // stored version stays old and the next call fetches
                                        // again.
                                        dba.updateTagMasterItems(tags, companyId)
                                        dba.updateTagMasterInfoItem(item, companyId)
                                        callback.onSuccess()
                                    }
                                    override fun onFailure() {
                                        callback.onFailure()
                                    }
                                })
                        } else {
                            dba.updateTagMasterInfoItem(item, companyId)
                            callback.onSuccess()
                        }


                    }
                    override fun onFailure() {
                        callback.onFailure()
                    }
                })
        }

        /**
         * Starts the requests for all companies at once; count and isSuccessAll are captured
         * locals shared by every response callback.
         */
        fun updateTags(context: Context, companies: List<DatabaseAdapter.Company>, callback: OnTagsUpdate) {
            val dba = DatabaseAdapter(context)
            var count = 0
            var isSuccessAll = true

            // Called from response threads; once every company is done, clears tags of companies no longer listed
            @Synchronized
            fun onFinished() {
                // Uses >= so an empty list (count 1 against size 0) still completes; with 3
                // companies the callback fires on the third call.
                if (++count >= companies.size) {
                    val companyIds = companies.map { it.id }
                    // For each company id with stored tags that is absent from the list, it
                    // empties the tags and sets the info item to null.
                    for (companyId in dba.getTagExistsCompanyIds()) {
                        if (!companyIds.contains(companyId)) {
                            dba.updateTagMasterItems(emptyList(), companyId)
                            dba.updateTagMasterInfoItem(null, companyId)
                        }
                    }
                    callback.onFinished(isSuccessAll)
                }
            }

            // With no companies there are no responses to count, so completion is triggered
            // directly to still run the cleanup and report true.
            if (companies.isEmpty()) onFinished()
            for (company in companies) {
                requestGetTagSettingApi(context, company.id,
                    object : OnGetTagSettingApiRequest {
                        override fun onSuccess(item: DatabaseAdapter.TagMasterInfoItem) {
                            val tagInfo = dba.getTagMasterInfoItem(company.id)
                            // A company with no stored info is treated as version 0.
                            val oldVersion = tagInfo?.version ?: 0

                            // Server version 0 clears this company's tags but leaves its stored
                            // info item as it was.
                            if (item.version != 0) {
                                // An equal or older server version writes nothing.
                                if (oldVersion < item.version) {
                                    requestGetTagsApi(context, company.id,
                                        object : OnGetTagsApiRequest {
                                            override fun onSuccess(tags: List<DatabaseAdapter.TagMasterItem>) {
                                                dba.updateTagMasterItems(tags, company.id)
                                                // Tags are stored before the info item, as in
                                                // updateTag.
                                                dba.updateTagMasterInfoItem(item, company.id)
                                                onFinished()
                                            }
                                            override fun onFailure() {
                                                Log.w(TAG, "failed to get tags of company $company.")
                                                // A failed company still counts toward completion,
                                                // so the final callback fires and reports false.
                                                isSuccessAll = false
                                                onFinished()
                                            }
                                        })
                                } else {
                                    onFinished()
                                }
                            } else {
                                dba.updateTagMasterItems(emptyList(), company.id)
                                onFinished()
                            }
                        }
                        override fun onFailure() {
                            Log.d(TAG, "failed to get tag settings of company $company.")
                            isSuccessAll = false
                            onFinished()
                        }
                    })
            }
        }

        /*
         * Requests to API
         */
        private fun requestGetTagSettingApi(context: Context, companyId: String, callback: OnGetTagSettingApiRequest) {
            // Posts the company code to the tag-setting endpoint and hands the parsed info item or
            // a failure to callback.
            Log.d(TAG, LogUtils.getCurrentMethodName())

            try {
                val dba = DatabaseAdapter(context)
                // A company id unknown to the database fails at once, without a request.
                val code = dba.getCompany(companyId)?.code
                val dba2 = DatabaseAdapter(context)
                if (code == null) {
                    Log.w(TAG, "failed to get company code.")
                    callback.onFailure()
                    return
                }

                val headers = HashMap<String, String>()
                // The API key header is looked up per company code.
                headers["X-Oss-Api-Key"] = PreferenceHelper.getApiKey(code)
                val params = JSONObject()
                try {
                    params.put("companyCode", code)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                // The URL is the server base plus a string resource; the request is enqueued, so
                // this method returns before either callback method runs.
                val okHttpMgr = OkHttpManager.Builder.newInstance()
                    .setUrl(PreferenceHelper.getSmartFieldServerUrl() + context.getString(R.string.get_tag_setting))
                    .setHeaders(headers)
                    .setParams(params)
                    .setTag("okhttp_get_tag_setting")
                    .setCallback(object: Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            Log.e(TAG, e.toString())
                            callback.onFailure()
                        }
                        override fun onResponse(call: Call, response: Response) {
                            Log.d(TAG, "${LogUtils.getCurrentMethodName()}, response = ${response}")
                            // Success needs a 2xx status and a non-null body.
                            if(response.isSuccessful && response.body() != null) {
                                // An error while reading the body ends onResponse with a failure.
                                val json = try { response.body()!!.string() } catch (e: IOException) { return callback.onFailure() }
                                // Parsing does not raise on bad JSON, so a malformed body arrives
                                // as a success with version 0.
                                callback.onSuccess(parseToTagMasterInfoItem(json, companyId))
                            } else {
                                // The body of a non-success response is closed before failure is
                                // reported.
                                response.body()?.close()
                                callback.onFailure()
                            }
                        }
                    }).build()
                okHttpMgr.postEnqueue()
            } catch (e: Exception) {
                // Any exception during setup, such as from preferences or the builder, is reported
                // as a failure.
                callback.onFailure()
            }
        }

        /**
         * Same request setup as the tag-setting call, but aimed at the tags endpoint.
         */
        private fun requestGetTagsApi(context: Context, companyId: String, callback: OnGetTagsApiRequest) {
            Log.d(TAG, LogUtils.getCurrentMethodName())

            try {
                val headers = HashMap<String, String>()
                val dba = DatabaseAdapter(context)
                // An unknown company reports failure and sends no request.
                val code = dba.getCompany(companyId)?.code ?: return callback.onFailure()
                headers["X-Oss-Api-Key"] = PreferenceHelper.getApiKey(code)
                val params = JSONObject().apply {
                    // The body filters the request to usable, non-deleted tags.
                    put("isUsable", true)
                    put("isDeleted", false)
                }

                val okHttpMgr = OkHttpManager.Builder.newInstance()
                    .setUrl(PreferenceHelper.getSmartFieldServerUrl() + context.getString(R.string.get_tags))
                    .setHeaders(headers)
                    .setParams(params)
                    .setTag("okhttp_get_tags")
                    .setCallback(object : Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            Log.e(TAG, e.toString())
                            callback.onFailure()
                        }

                        override fun onResponse(call: Call, response: Response) {
                            Log.d(TAG, "${LogUtils.getCurrentMethodName()}, response = $response")
                            // Builds the same flattened list as parseToTagMasterItemArray, using
                            // getJSONObject for each element.
                            val tagMasterList = ArrayList<DatabaseAdapter.TagMasterItem>()
                            // The HTTP status is not checked here: a null body, non-JSON text or a
                            // missing key all end in onFailure, and any body that parses ends in
                            // onSuccess.
                            try {
                                val responseBody = response.body()!!.string()
                                val resposeJson = JSONObject(responseBody)
                                val tags = resposeJson.getJSONArray("tags")

                                val size = tags.length()

                                for (i in 0 until size) {
                                    val curTags = tags.getJSONObject(i)
                                    val curDepth = curTags.getInt("depth")
                                    val dataJsonArray = curTags.getJSONArray("data")
                                    for (j in 0 until dataJsonArray.length()) {
                                        val data = dataJsonArray.getJSONObject(j)
                                        tagMasterList.add(toTagMasterItem(curDepth, data, companyId))
                                    }
                                }

                                // This call sits inside the try, so an exception thrown by the
                                // receiver's onSuccess also leads to onFailure.
                                callback.onSuccess(tagMasterList)
                            } catch (e: Exception) {
                                callback.onFailure()
                            }
                        }
                    }).build()
                // Enqueued asynchronously, like the tag-setting request.
                okHttpMgr.postEnqueue()
            } catch (e: Exception) {
                // Setup exceptions become a failure callback instead of propagating.
                callback.onFailure()
            }
        }
    }
}
