/*
 * Being a function object, it can be passed wherever a (Participant?) -> Boolean predicate is
 * expected.
 */
package jp.co.telvezo.smartfield.activity

import jp.co.telvezo.omp.Participant

/** Participant が null かどうかを判定するフィルター */
internal object MainActivity2SendDataFilter : (Participant?) -> Boolean {

    override fun invoke(participant: Participant?): Boolean {
        return participant == null
    }
}
