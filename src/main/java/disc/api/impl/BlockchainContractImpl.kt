/*
 * Wraps one backend contract with the payload it came from: the id comes from that contract, and
 * the packed bytes are the BOSS encoding of the whole payload, which DISC.unpackBlockchainContract
 * turns back into a wrapper. Each subclass takes the contract out of its own payload case. Advance
 * payments have a wrapper but no public interface of their own.
 */
package disc.api.impl

import com.icodici.disc.i2.dip.model.Contract

import disc.BlockchainContract
import disc.InitialEmissionContract
import disc.Party

import net.sergeych.boss_serialization.BossEncoder

abstract class BlockchainContractImpl(
    val di: DiscImpl,
    val payload: BCPayload,
    val contract: Contract
) : BlockchainContract {
    override val blockchainId: String get() = contract.id.toBase64String()
    override val packed: ByteArray get() = BossEncoder.encode(payload)
}

class EmissionContractImpl(di: DiscImpl, p: BCPayload.InitialEmission) :
    BlockchainContractImpl(di, p, p.pc.contract), InitialEmissionContract

class PartyImpl(di: DiscImpl, p: BCPayload.Party) : BlockchainContractImpl(di, p, p.pc.contract), Party

class AdvancePaymentContractImpl(di: DiscImpl, p: BCPayload.AdvancePayment) :
    BlockchainContractImpl(di, p, p.apc.contract)
