// Stand-in for the contract model com.icodici.disc.i2.dip.model: a contract holds its state and
// transactional data as strings, is sealed to CBOR bytes whose SHA-256 is its id, and is signed
// with com.icodici.crypto keys. The typed contracts are views over it.
package com.icodici.disc.i2.dip.model

import com.icodici.crypto.KeyAddress
import com.icodici.crypto.PrivateKey
import com.icodici.crypto.PublicKey

import java.math.BigDecimal
import java.security.MessageDigest
import java.time.ZonedDateTime
import java.util.Base64

import kotlinx.serialization.Serializable
import kotlinx.serialization.cbor.Cbor
import kotlinx.serialization.encodeToByteArray

class HashId(private val base64: String) {
    fun toBase64String() = base64
}

@Serializable
class Contract(
    val state: MutableMap<String, String> = mutableMapOf(),
    var creatorKeys: Array<KeyAddress> = arrayOf(),
    var ownerKeys: Array<KeyAddress> = arrayOf(),
    /** Id of the first revision; null in the first revision itself. */
    val origin: String? = null,
    /** Id of the revision this one revises. */
    val parent: String? = null
) {
    val createdAt = ZonedDateTime.now().toString()
    val transactionalData = mutableMapOf<String, String>()
    var sealed: ByteArray? = null
    val signatures = mutableListOf<ByteArray>()

    /** Packs the contract's content into [sealed]; signatures of an earlier seal are dropped. */
    fun seal() {
        sealed = null
        signatures.clear()
        sealed = Cbor.encodeToByteArray(this)
    }

    val id: HashId
        get() = HashId(Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("SHA-256").digest(sealed ?: throw IllegalStateException("contract is not sealed"))))

    val originId: String get() = origin ?: id.toBase64String()

    /** A new revision of this sealed contract, with the same state and empty transactional data. */
    fun createRevision() = Contract(state.toMutableMap(), creatorKeys, ownerKeys, originId, id.toBase64String())
}

interface ContractView {
    val contract: Contract
}

fun ContractView.seal() = contract.seal()

fun ContractView.signBy(key: PrivateKey) {
    if (contract.sealed == null) contract.seal()
    contract.signatures += key.sign(contract.sealed!!)
}

/** A contract as the backend hands it out. */
class SmartContract(override val contract: Contract) : ContractView

val SmartContract.id get() = contract.id

val SmartContract.optType get() = contract.state["type"]

val SmartContract.type get() = optType ?: "untyped"

@Serializable
class PartyContract(override val contract: Contract) : ContractView {
    val isRoot get() = contract.state["isRoot"]?.toBoolean()

    companion object {
        val type = "PartyContract"

        fun createRoot(name: String, stateContractId: String, amount: BigDecimal, key: PublicKey) = PartyContract(
            Contract(
                mutableMapOf(
                    "type" to type, "name" to name, "stateContractId" to stateContractId,
                    "amount" to amount.toString(), "isRoot" to "true"
                ),
                arrayOf(key.longAddress), arrayOf(key.longAddress)
            )
        )
    }
}

@Serializable
class RepaymentTokenContract(override val contract: Contract) : ContractView {
    val amount get() = contract.state["amount"]?.let(::BigDecimal)
    val payingPartyId get() = contract.state["payingPartyId"]?.let(::HashId)
    var approvedAt: ZonedDateTime?
        get() = contract.state["approvedAt"]?.let(ZonedDateTime::parse)
        set(value) {
            if (value == null) contract.state.remove("approvedAt") else contract.state["approvedAt"] = value.toString()
        }
}

@Serializable
class AdvancePaymentContract(override val contract: Contract) : ContractView

class Push(val serial: Long, val createdAt: ZonedDateTime, val payload: Payload) {
    sealed class Payload {
        class AdvancePaymentCredited(val partyId: String, val payment: BigDecimal, val advancePaymentId: String) : Payload()
        class Trace(val text: String) : Payload()
    }
}
