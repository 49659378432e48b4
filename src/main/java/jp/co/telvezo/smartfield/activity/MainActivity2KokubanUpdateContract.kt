/*
 * An Activity Result contract that opens EditKokubanActivity with a Kokuban's title, suffix,
 * subtitle and note, then reads an edited Kokuban back from the result. With a null input, or a
 * null field, each value falls back separately to the one stored in PreferenceHelper.
 */
package jp.co.telvezo.smartfield.activity

import android.app.Activity
import android.content.Context
import android.content.Intent

import androidx.activity.result.contract.ActivityResultContract

import jp.co.telvezo.smartfield.util.Kokuban
import jp.co.telvezo.smartfield.util.PreferenceHelper

internal class MainActivity2KokubanUpdateContract : ActivityResultContract<Kokuban?, Kokuban?>() {

    override fun createIntent(context: Context, input: Kokuban?): Intent {
        val intent = Intent(context, EditKokubanActivity::class.java)
        intent.putExtra("extra_kokuban_title", input?.title
                ?: PreferenceHelper.getKokubanTitle())
        intent.putExtra("extra_kokuban_suffix", input?.suffix
                ?: PreferenceHelper.getKokubanSuffix())
        intent.putExtra("extra_kokuban_sub_title", input?.subTitle
                ?: PreferenceHelper.getKokubanSubTitle())
        intent.putExtra("extra_kokuban_note", input?.note
                ?: PreferenceHelper.getKokubanNote())
        return intent
    }

    /**
     * A Kokuban is returned only when the result is RESULT_OK and all four extras are present; any
     * other result, such as a cancelled one, gives null.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): Kokuban? {
        return if (intent != null &&
                intent.hasExtra("extra_kokuban_title") &&
                intent.hasExtra("extra_kokuban_suffix") &&
                intent.hasExtra("extra_kokuban_sub_title") &&
                intent.hasExtra("extra_kokuban_note") &&
                resultCode == Activity.RESULT_OK) {
            // The suffix is read as an Int defaulting to 0. Each !! throws if a string extra is
            // present but was stored as null.
            Kokuban(intent.getStringExtra("extra_kokuban_title")!!,
                    intent.getIntExtra("extra_kokuban_suffix", 0),
                    intent.getStringExtra("extra_kokuban_sub_title")!!,
                    intent.getStringExtra("extra_kokuban_note")!!)
        } else {
            null
        }
    }
}
