/*
 * Exposes a repayment payload as a RepaymentContract: the amount and the paying party come from
 * the payload's token contract, while the approval time is fetched from the server. Approval
 * builds a new revision of that token contract, hands ownership to the server's archive address,
 * seals and signs it with the approver's key, then submits it. Every server call blocks the
 * calling thread through await.
 */
package disc.api.impl

import com.icodici.crypto.KeyAddress
import com.icodici.crypto.PrivateKey
import com.icodici.disc.i2.dip.model.RepaymentTokenContract
import com.icodici.disc.i2.dip.model.seal
import com.icodici.disc.i2.dip.model.signBy

import disc.Party
import disc.RepaymentContract

import java.math.BigDecimal
import java.time.ZonedDateTime

class RepaymentContractImpl(di: DiscImpl, val rpr: BCPayload.Repayment) : BlockchainContractImpl(di,rpr,rpr.rtc.contract), RepaymentContract {

    val rtc by lazy { rpr.rtc }
    override val amount: BigDecimal
        get() {
            return rtc.amount!!
        }

    override val approvedAt: ZonedDateTime?
        get() {
            // Not cached: each read makes a fresh blocking request for the repayment state of this
            // blockchain id.
            return await { API.getRepaymentState(di.adapter(), blockchainId).approvedAt }
        }

    override fun approve(key: PrivateKey) {
        await {
            val archive = KeyAddress(
                API.getArchiveAddress(
                    di.adapter()
                ))
            println("arch addr $archive")
            // The revision names the approver's key as creator and the archive as sole owner, and
            // it keeps the current transactional data.
            val c = RepaymentTokenContract(
                rtc.contract.createRevision()
            ).apply {
                contract.apply {
                    creatorKeys = arrayOf(key.publicKey.longAddress)
                    ownerKeys = arrayOf(archive)
                    transactionalData.putAll(rtc.contract.transactionalData)
                    approvedAt = ZonedDateTime.now()
                }
                // Sealed first, then signed by the same key that is listed as creator.
                seal()
                signBy(key)
            }

            API.approveRepaymentContract(
                di.adapter(), c
            )
        }
    }

    override val party: Party
        get() {
            // The paying party id is looked up by its Base64 string; a result that is not a Party
            // throws ClassCastException.
            return di.getContractById(rtc.payingPartyId!!.toBase64String()) as Party
        }
}
