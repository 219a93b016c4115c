package disc.api.impl

import com.icodici.disc.i2.dip.model.AdvancePaymentContract
import com.icodici.disc.i2.dip.model.PartyContract
import com.icodici.disc.i2.dip.model.RepaymentTokenContract

import kotlinx.serialization.Serializable

/**
 * What a packed blockchain contract holds: the contract and the kind of wrapper it unpacks to.
 */
@Serializable
sealed class BCPayload {
    @Serializable
    class InitialEmission(val pc: PartyContract) : BCPayload()

    @Serializable
    class Party(val pc: PartyContract) : BCPayload()

    @Serializable
    class AdvancePayment(val apc: AdvancePaymentContract) : BCPayload()

    @Serializable
    class Repayment(val rtc: RepaymentTokenContract) : BCPayload()
}
